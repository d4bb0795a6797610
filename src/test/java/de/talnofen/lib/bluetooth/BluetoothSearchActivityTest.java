/*
 * Tests the device search activity against Robolectric's Bluetooth adapter. It checks which bonded
 * and discovered devices are listed and in what order, that rows match their addresses, and that
 * the refresh item shows only after discovery ends. It also checks what a row tap stores, the
 * Bluetooth and refresh menu items, and the reaction when Bluetooth is off or changes state.
 * Before each test, phone() switches Bluetooth on with two bonded devices. Discovery events are
 * sent as broadcasts followed by an idle of the main looper so the activity's receivers run. One
 * test makes the whole trip from the hand set's menu through the search to a connection.
 */
package de.talnofen.lib.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import de.drarorex.serta.hs900.HandSetActivity;
import de.drarorex.serta.hs900.HandSetActivityTest;
import de.drarorex.serta.hs900.R;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSearchActivityTest
{
	/**
	 * adapter is set by phone() before each test, and activity by open or by the test itself.
	 */
	BluetoothAdapter adapter;
	BluetoothSearchActivityBaseClass activity;

	static BluetoothDevice device(String address, String name)
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Before
	public void phone()
	{
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// A LinkedHashSet keeps this order. Only "Box 1" is listed later, so "Speaker" is left out
		// because of its name.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
				device("00:00:00:00:00:01", "Box 1"), device("00:00:00:00:00:02", "Speaker"))));
	}

	void open()
	{
		activity = Robolectric.buildActivity(BluetoothSearchActivityBaseClass.class).setup().get();
	}

	static void broadcast(Intent intent)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Receivers run on the main looper, so idling lets them handle the broadcast before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void found(BluetoothDevice device)
	{
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	boolean refreshShown()
	{
		// A fresh menu filled by onCreateOptionsMenu shows which items the activity makes visible
		// at this moment.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(ResId.menu_bt_refresh).isVisible();
	}

	@Test
	public void listsKnownBondedThenFoundDevices()
	{
		open();
		// Row 0 is the demo row with an empty address, so row positions and address indexes stay
		// the same.
		assertEquals(Arrays.asList("", "00:00:00:00:00:01"), activity.deviceAddresses);
		assertEquals("demo-mode", activity.deviceAdapter.getItem(0));
		assertEquals("Box 1", activity.deviceAdapter.getItem(1));
		assertTrue(adapter.isDiscovering());

		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// The refresh item stays hidden while discovery is running.
		assertFalse(refreshShown());
		found(device("00:00:00:00:00:03", "Box 3"));
		found(device("00:00:00:00:00:04", "Headset"));
		// "Headset" is left out, and "Box 1" is not added twice, so the list ends with three rows.
		found(device("00:00:00:00:00:01", "Box 1"));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertTrue(refreshShown());
		assertEquals(3, activity.deviceAdapter.getCount());
		assertEquals("Box 3", activity.deviceAdapter.getItem(2));
		assertEquals("00:00:00:00:00:03", activity.deviceAddresses.get(2));
	}

	@Test
	public void pickedDeviceIsStoredAndConnectedByTheHandSet() throws Exception
	{
		// The box must be registered before the hand set tries to connect to it.
		HandSetActivityTest.boxAt("00:00:00:00:00:01");
		ActivityController<HandSetActivity> handSet = Robolectric.buildActivity(HandSetActivity.class).setup();
		shadowOf(handSet.get()).clickMenuItem(ResId.selectDevice);
		handSet.pause();
		// The search is built from the intent the hand set started, the same way the system would
		// launch it.
		activity = Robolectric.buildActivity(BluetoothSearchActivityBaseClass.class, shadowOf(handSet.get()).getNextStartedActivity()).setup().get();
		ListView list = (ListView) activity.findViewById(ResId.devicefound);
		// Position 1 is "Box 1", after the demo row at 0.
		list.performItemClick(null, 1, 1);
		assertTrue(activity.isFinishing());
		assertEquals("00:00:00:00:00:01", activity.getSharedPreferences("MyPrefsFile", 0).getString("lastMAC", null));

		// Resuming the hand set picks up the stored address and connects to it.
		handSet.resume();
		TextView message = (TextView) handSet.get().findViewById(R.id.textViewMessage);
		HandSetActivityTest.waitFor(() -> "connected".equals(message.getText().toString()));
		handSet.pause();
	}

	@Test
	public void demoRowStoresNothing()
	{
		open();
		((ListView) activity.findViewById(ResId.devicefound)).performItemClick(null, 0, 0);
		assertTrue(activity.isFinishing());
		assertFalse(activity.getSharedPreferences("MyPrefsFile", 0).contains("lastMAC"));
	}

	@Test
	public void menuSwitchesBluetoothRefreshesAndGoesHome()
	{
		open();
		// With Bluetooth on, the toggle switches it off and shows a dialog. With it off, the
		// toggle asks the system to enable it through ACTION_REQUEST_ENABLE.
		shadowOf(activity).clickMenuItem(ResId.menu_bt_on_off);
		assertFalse(adapter.isEnabled());
		assertEquals("Bluetooth is switched off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(activity).clickMenuItem(ResId.menu_bt_on_off);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:00:00:00:00:05", "Box 5")));
		// Refresh rebuilds the list from the bonded devices, leaving only Box 5's address, and
		// starts discovery again.
		shadowOf(activity).clickMenuItem(ResId.menu_bt_refresh);
		assertEquals(Arrays.asList("00:00:00:00:00:05"), activity.deviceAddresses);
		assertTrue(adapter.isDiscovering());

		// Home finishes the activity and cancels discovery.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void asksForBluetoothWhenOff()
	{
		shadowOf(adapter).setEnabled(false);
		open();
		// Starting with Bluetooth off shows the dialog and leaves the list empty, without even the
		// demo row.
		assertEquals("please switch Bluetooth on", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, activity.deviceAdapter.getCount());
	}

	@Test
	public void acceptsNamesStartingWithAKnownPrefix()
	{
		open();
		// The match is case-sensitive and must sit at the start of the name, so "box 1" and "My
		// Box" fail.
		assertTrue(activity.matchesKnownDeviceName("Box"));
		assertTrue(activity.matchesKnownDeviceName("Boxer 2"));
		assertFalse(activity.matchesKnownDeviceName("box 1"));
		assertFalse(activity.matchesKnownDeviceName("My Box"));
	}

	@Test
	public void bluetoothOffEmptiesTheListAndOnSearchesAgain()
	{
		open();
		shadowOf(adapter).setEnabled(false);
		// A state change to off empties the list.
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		assertEquals(0, activity.deviceAdapter.getCount());

		// Cancelled first, so that isDiscovering afterwards shows the state change started
		// discovery again.
		adapter.cancelDiscovery();
		shadowOf(adapter).setEnabled(true);
		broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		assertTrue(adapter.isDiscovering());
		// Rows and addresses stay in step: the first row found now is the one tapped
		found(device("00:00:00:00:00:03", "Box 3"));
		((ListView) activity.findViewById(ResId.devicefound)).performItemClick(null, 0, 0);
		assertEquals("00:00:00:00:00:03", activity.getSharedPreferences("MyPrefsFile", 0).getString("lastMAC", null));
	}
}
