package de.talnofen.lib.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/**
 * The clicked row position indexes deviceAddresses in step with the adapter. An empty
 * address, as in the demo row, saves nothing; the activity always finishes.
 */
final class DeviceClickListener implements AdapterView.OnItemClickListener
{
	final BluetoothSearchActivityBaseClass activity;
	
	DeviceClickListener(BluetoothSearchActivityBaseClass activity) 
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id)
	{
		if (activity.deviceAddresses.get(position).length() != 0)
		{
			SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor preferenceEditor = settings.edit();
			preferenceEditor.putString("lastMAC", activity.deviceAddresses.get(position));
			preferenceEditor.commit();
		}
		activity.finish();
	}
}
