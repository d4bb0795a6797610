/*
 * Lets the user pick a device by listing bonded and discovered Bluetooth devices whose names start
 * with a configured prefix. deviceNames, deviceAddresses and the list adapter are appended
 * together, so a row position indexes its address; DeviceClickListener reads that address on a
 * tap, and DiscoveryReceiver adds found devices and updates the search indicator. Before Honeycomb
 * the layout's buttons and progress bar drive the search; from Honeycomb on, the action bar menu
 * and the window progress indicator do. The receiver is registered in onCreate and unregistered in
 * onDestroy, and discovery is cancelled on pause, on back and on home.
 */
package de.talnofen.lib.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothSearchActivityBaseClass extends Activity implements View.OnClickListener
{
	BluetoothAdapter bluetoothAdapter;
	ArrayAdapter<String> deviceAdapter;
	/**
	 * Addresses in row order: index i belongs to row i of deviceAdapter. The demo row has an empty
	 * address.
	 */
	ArrayList<String> deviceAddresses = new ArrayList<>();
	ArrayList<String> deviceNames = new ArrayList<>();
	/**
	 * Set by DiscoveryReceiver only from Honeycomb on; it hides the refresh menu item while
	 * discovery runs.
	 */
	protected boolean discovering = false;
    private ListView deviceList;
	private final BroadcastReceiver receiver = new DiscoveryReceiver(this);
	private Button connectButton;
	/**
	 * reloadButton and progressBar are both set before Honeycomb and both null from Honeycomb on,
	 * and DiscoveryReceiver relies on this pairing.
	 */
	Button reloadButton;
	ProgressBar progressBar;
	
    /**
     * Undoes the current rotation to find the natural orientation. At 0 or 180 degrees the current
     * size is the natural one; at 90 or 270 the sides are swapped. For example, 1280x800 at
     * ROTATION_90 gives w < h false, so the natural orientation is portrait. Unknown rotations
     * count as portrait.
     */
    static private boolean isNaturalLandscape(Display d)
    {
        final int w = d.getWidth();
        final int h = d.getHeight();
        switch (d.getOrientation())
        {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            return w > h;
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            return w < h;
        default:
            return false;
        }
    }
	
	/**
	 * Enabling goes through the system request screen, which the user may decline; disabling
	 * starts at once after the notice dialog is shown.
	 */
	protected void toggleBluetooth()
	{
		if (!bluetoothAdapter.isEnabled())
		{
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivity(enableIntent);
		}
		else
		{
			new AlertDialog.Builder(this).setMessage(ResString.bt_going_off).setNeutralButton(android.R.string.ok, null).show();			
			bluetoothAdapter.disable();
		}
	}
	
	/**
	 * Prefix match against the bt_names string array: with prefixes {"ABC"}, the name "ABC-7"
	 * matches and "xABC" does not. name must not be null, because startsWith is called on it.
	 */
	public boolean matchesKnownDeviceName(String name)
	{
		String[] list = getResources().getStringArray(ResArray.bt_names);
		boolean found = false;
		for (int i = 0; i < list.length; i++)
		{
			if (name.startsWith(list[i]))
			{
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Rebuilds the list from bonded devices with matching names, then starts discovery so
	 * DiscoveryReceiver appends the rest. Unlike onResume, it adds no demo row.
	 */
	protected void startSearch()
	{
		if (bluetoothAdapter.isEnabled())
		{
			deviceAdapter.clear();
			deviceAddresses.clear();
			deviceNames.clear();
			Set<BluetoothDevice> bondedSet = bluetoothAdapter.getBondedDevices();
			if (bondedSet.size() > 0)
			{
				for (BluetoothDevice device : bondedSet)
				{
					String name = device.getName();
					if (matchesKnownDeviceName(name))
					{
						boolean found = false;
						// A linear search by address keeps each address listed once; two devices
						// with the same name still get two rows.
						for (int i = 0; i < deviceAddresses.size(); i++)
						{
							if (deviceAddresses.get(i).equals(device.getAddress()))
							{
								found = true;
								break;
							}
						}
						if (!found)
						{
							// Name, row and address are appended in one step, so row and address
							// indexes stay equal.
							deviceNames.add(device.getName());
							deviceAdapter.add(device.getName());
							deviceAdapter.notifyDataSetChanged();
							deviceAddresses.add(device.getAddress());
						}
					}
				}
			}
			
			bluetoothAdapter.startDiscovery();
		}
		else
		{
			new AlertDialog.Builder(this).setMessage(getString(ResString.please_activate_bt)).setNeutralButton(android.R.string.ok, null).show();			
		}
	}

	@Override
	public void onBackPressed() {
		bluetoothAdapter.cancelDiscovery();
		finish();
	}

	@Override
	public void onClick(View v)
	{
		// Only the pre-Honeycomb buttons register this listener; from Honeycomb on, the menu
		// handles these actions.
		if (v == connectButton)
			toggleBluetooth();
		if (v == reloadButton)
			startSearch();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(ResLayout.bluetoothsuche);
        // Before Honeycomb the layout's own buttons and progress bar are used; afterwards they
        // stay null and the action bar takes their role.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
    		progressBar = (ProgressBar) findViewById(ResId.progressBar1);		
    		connectButton = (Button) findViewById(ResId.bt_connect);
    		connectButton.setOnClickListener(this);
    		reloadButton = (Button) findViewById(ResId.bt_reload);
    		reloadButton.setOnClickListener(this);
        }
        else
        {
        	progressBar = null;
        	connectButton = null;
        	reloadButton = null;
        }
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			getActionBar().setHomeButtonEnabled(true);
		}
		
	    // The window indicator starts hidden until DiscoveryReceiver sees discovery start.
	    setProgressBarIndeterminateVisibility(false);
	    
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		deviceList = (ListView) findViewById(ResId.devicefound);
		deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setClickable(true);
		deviceList.setOnItemClickListener(new DeviceClickListener(this));

		// Six registrations go to the same receiver, and the single unregisterReceiver in
		// onDestroy removes all of them.
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        
		deviceAdapter.clear();
		deviceAddresses.clear();
        deviceAdapter.notifyDataSetChanged();
        
		// 0 = follow the display's natural orientation, 1 = portrait, 2 = landscape
		int orientation = getResources().getInteger(ResInteger.orientation);
		// Any other value leaves the requested orientation unchanged.
		if (orientation == 0)
		{
			if (isNaturalLandscape(getWindowManager().getDefaultDisplay()))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (orientation == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (orientation == 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	boolean ret = super.onCreateOptionsMenu(menu);
        // The menu exists only from Honeycomb on, and its refresh item is hidden while discovering
        // is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
	    	MenuInflater inflater = getMenuInflater();
	        inflater.inflate(ResMenu.menu_btsearch, menu);
	        menu.findItem(ResId.menu_bt_refresh).setVisible(!discovering);
	        ret = true;
        }
        return ret;
    }

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the receiver registrations in onCreate.
		unregisterReceiver(receiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			int id = item.getItemId();
			if (id == ResId.menu_bt_on_off)
			{
				toggleBluetooth();
				return true;
			}
			else if (id == ResId.menu_bt_refresh)
			{
				startSearch();
				return true;
			}
			else if (id == android.R.id.home) {
				bluetoothAdapter.cancelDiscovery();
				finish();
				return true;
			}
		}
    	return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onPause() {
		// Scanning stops when the activity leaves the foreground; onResume starts it again.
		bluetoothAdapter.cancelDiscovery();
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
    	boolean ret = super.onPrepareOptionsMenu(menu);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
	        // Runs again after DiscoveryReceiver calls invalidateOptionsMenu, so the refresh item
	        // follows discovering.
	        menu.findItem(ResId.menu_bt_refresh).setVisible(!discovering);
        }
		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With Bluetooth off only a prompt is shown, and the list is left as it was.
		if (!bluetoothAdapter.isEnabled()) {
			new AlertDialog.Builder(this).setMessage(getString(ResString.please_activate_bt)).setNeutralButton(android.R.string.ok, null).show();
		} else {
			deviceAdapter.clear();
			deviceAddresses.clear();
			deviceNames.clear();
			// The demo row carries an empty address, which DeviceClickListener treats as nothing
			// to save.
			if (getResources().getBoolean(ResBool.demo_mode))
			{
				deviceNames.add("demo-mode");
				deviceAdapter.add("demo-mode");
				deviceAdapter.notifyDataSetChanged();
				deviceAddresses.add("");
			}
			Set<BluetoothDevice> bondedSet = bluetoothAdapter.getBondedDevices();
			if (bondedSet.size() > 0) {
				for (BluetoothDevice device : bondedSet) {
					String name = device.getName();
					if (matchesKnownDeviceName(name)) {
						boolean found = false;
						for (int i = 0; i < deviceAddresses.size(); i++)
						{
							if (deviceAddresses.get(i).equals(device.getAddress())) {
								found = true;
								break;
							}
						}
						if (!found) 
						{
							deviceNames.add(device.getName());
							deviceAdapter.add(device.getName());
							deviceAdapter.notifyDataSetChanged();
							deviceAddresses.add(device.getAddress());
						}
					}
				}
			}
			// A failing startDiscovery is reported, but the bonded devices already listed stay in
			// place.
			try
			{
				bluetoothAdapter.startDiscovery();
			}
			catch (Exception e)
			{
				Log.e("BluetoothSearchActivity", "startDiscovery failed");
				Toast.makeText(getBaseContext(), "internal error: startDiscovery failed", Toast.LENGTH_LONG).show();
			}
		}
	}

}
