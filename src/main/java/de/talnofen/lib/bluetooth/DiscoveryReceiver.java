/*
 * Handles the broadcasts the search activity registers and writes straight into its fields.
 * Discovery start and finish toggle the pre-Honeycomb progress bar and reload button, or from
 * Honeycomb on the window indicator and the discovering flag, followed by a menu refresh. Found
 * devices with a known name prefix are appended using the same address check the activity uses.
 * Each exception is logged with the action and then dropped.
 */
package de.talnofen.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

final class DiscoveryReceiver extends BroadcastReceiver
{
	final BluetoothSearchActivityBaseClass activity;

	DiscoveryReceiver(BluetoothSearchActivityBaseClass activity) 
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action;
		try
		{
			action = intent.getAction();
		}
		catch (Exception e)
		{
	    	Log.e("BluetoothSearchActivity", "onReceive failed");
			return;
		}
		try
		{
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
			{
			}
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
			{
			}
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
			{
				// A non-null progressBar marks the pre-Honeycomb layout, where reloadButton is
				// also set.
				if (activity.progressBar != null)
				{
					activity.reloadButton.setVisibility(View.GONE);
					activity.progressBar.setVisibility(View.VISIBLE);
				}
				else
				{
					activity.setProgressBarIndeterminateVisibility(true);
					// onPrepareOptionsMenu reads this after invalidateOptionsMenu to hide the
					// refresh item.
					activity.discovering = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						activity.invalidateOptionsMenu();
					}
				}
			}
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				if (activity.progressBar != null)
				{
					activity.progressBar.setVisibility(View.GONE);
					activity.reloadButton.setVisibility(View.VISIBLE);
				}
				else
				{
					activity.setProgressBarIndeterminateVisibility(false);
					activity.discovering = false;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						activity.invalidateOptionsMenu();
					}
				}
			}
					
			// Bluetooth turning on restarts discovery; turning off empties the list and its
			// addresses, so rows and addresses stay in step.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && activity.bluetoothAdapter.isEnabled())
				activity.bluetoothAdapter.startDiscovery();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && !activity.bluetoothAdapter.isEnabled())
			{
				activity.deviceAdapter.clear();
				activity.deviceAddresses.clear();
			}

			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// The found device arrives in EXTRA_DEVICE; a null name makes
				// matchesKnownDeviceName throw, and the outer catch logs it.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String name = device.getName();
				if (activity.matchesKnownDeviceName(name))
				{
					boolean found = false;
					for (int i = 0; i < activity.deviceAddresses.size(); i++)
					{
						if (activity.deviceAddresses.get(i).equals(device.getAddress()))
						{
							found = true;
							break;
						}
					}
					if (!found) 
					{
						// Appending name, row and address together keeps row positions aligned
						// with deviceAddresses for DeviceClickListener.
						activity.deviceNames.add(device.getName());
						activity.deviceAdapter.add(device.getName());
						activity.deviceAdapter.notifyDataSetChanged();
						activity.deviceAddresses.add(device.getAddress());
					}
				}
			}
		}
		catch (Exception e)
		{
	    	Log.e("BluetoothSearchActivity", "onReceive failed - " + action);
		}
	}
}
