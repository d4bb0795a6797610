package de.talnofen.lib.bluetooth;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

/**
 * arg2 is the row position, which indexes deviceAddresses in step with the adapter. An empty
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
	public void onItemClick(AdapterView av, View v, int arg2, long arg3)
	{
		if (((String) activity.deviceAddresses.get(arg2)).length() != 0)
		{
			// Mode 0 is MODE_PRIVATE.
			SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", 0);
			SharedPreferences.Editor preferenceEditor = settings.edit();
			preferenceEditor.putString("lastMAC", (String)activity.deviceAddresses.get(arg2));
			preferenceEditor.commit();
		}
		activity.finish();
	}
}
