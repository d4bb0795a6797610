/*
 * Opens an RFCOMM client socket to the device whose MAC address was set last, and keeps it as the
 * single current socket. connect() checks the adapter, closes any earlier socket, may start
 * pairing, then tries an insecure socket for devices advertising the networking service before
 * falling back to a secure one. connect, close and getSocket lock this object, and
 * BluetoothStreams locks the same object, so socket replacement and its stream calls do not
 * interleave. Progress and errors reach the user through the activity's showMessage.
 */
package de.talnofen.lib.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnection {
	
    /**
     * Service UUID used for both the insecure and the secure RFCOMM socket.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private HandControlActivity callback;
	private BluetoothAdapter adapter = null;
	private BluetoothSocket socket = null;
	private String address = null;
	
	public BluetoothConnection(HandControlActivity activity) {
		super();
		callback = activity;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	
	public synchronized BluetoothSocket getSocket()
	{
		return socket;
	}
	
	public void setAddress(String mac)
	{
		address = mac;	
	}
	
	public synchronized BluetoothSocket connect()
	{
		
		// With Bluetooth off nothing is closed or changed; the caller just gets null.
		if (!adapter.isEnabled())
		{
			callback.showMessage(ResString.please_activate_bt, Toast.LENGTH_SHORT);
			return null;
		}
		
		if (address == null || address.length() == 0)
			callback.showMessage(ResString.noDevice, Toast.LENGTH_SHORT);
		else
			callback.showMessage(ResString.connecting, Toast.LENGTH_SHORT);

		// The earlier socket is closed before a new one is made, even when no address is set, so
		// at most one socket is open.
		close();

		adapter.cancelDiscovery();
		
		if (address == null || address.length() == 0)
			return (socket = null);
		
		BluetoothDevice device = adapter.getRemoteDevice(address);

		// start pairing through the hidden createBond() if the device is not bonded yet
		if (device.getBondState() == BluetoothDevice.BOND_NONE)
		{
			try {
				// Failures while starting the bond are ignored; the bond state checked next
				// decides what happens.
				Method createBond = device.getClass().getDeclaredMethod("createBond");
				createBond.setAccessible(true);
				createBond.invoke(device);
			}
			catch (Exception e) { }
		}
		// While pairing is in progress no socket is made: the call waits 200 ms and returns null,
		// so the caller must call connect again, as BluetoothStreams.write does on its next write.
		if (device.getBondState() == BluetoothDevice.BOND_BONDING)
		{
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			return (socket = null);
		}
		
		// Any exception in this branch leaves socket null, so the secure socket below is still
		// tried.
		if (device.getBluetoothClass().hasService(BluetoothClass.Service.NETWORKING))
		{
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
					socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid);
				else
				{
					// older platforms: create an unauthenticated RFCOMM socket via the hidden constructor
					Constructor<BluetoothSocket> c;
					c = BluetoothSocket.class.getDeclaredConstructor(
							int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class,
							int.class, ParcelUuid.class);
					if( c != null )
					{
						c.setAccessible(true);

						Field typeField = BluetoothSocket.class.getDeclaredField("TYPE_RFCOMM");
						typeField.setAccessible(true);					

						socket = c.newInstance(((Integer) typeField.get(null)).intValue(), -1, false, true, device, -1, new ParcelUuid(sppUuid));
					}
				}
			}
			catch (Exception e)
			{
	            Log.e("BluetoothVerbindung", "getConnect(): Socket creation failed 2");
	            socket = null;
			}
		}
		else
			socket = null;

		// Secure RFCOMM socket, used for every device without the networking service and as the
		// fallback when the insecure one could not be made.
		if (socket == null)
		{
			try
			{
				socket = device.createRfcommSocketToServiceRecord(sppUuid);
			}
			catch (IOException e)
			{
	            Log.e("BluetoothVerbindung", "getConnect(): Socket creation failed 1");
				socket = null;
			}
		}

		if (socket != null)
		{
			try
			{
				// Blocking connect; on failure the socket is closed, and null is both stored and
				// returned.
				socket.connect();
				Log.i("BluetoothVerbindung", "GET CONNECT: Bluetooth connection established");
				callback.showMessage(ResString.connected, 2000);
			}
			catch (IOException e)
			{
				Log.d("BluetoothVerbindung", "GET CONNECT: connect() failed", e);
				try
				{
					socket.close();
				}
				catch (IOException e2)
				{
					Log.e("BluetoothVerbindung", "GET CONNECT: Unable to close socket during connection failure", e2);
				}
				socket = null;
			}
		}
		return socket;
	}
	/**
	 * With no socket this only resets the field; close errors are logged and the field is still
	 * cleared.
	 */
	public synchronized void close()
	{
		
		if (null != socket)
		{
			try 
			{
				socket.close();
				Log.i("BluetoothVerbindung", "GET CLOSE: Bluetooth conncetion closed");
			}
			catch (IOException e2)
			{
				Log.d("BluetoothVerbindung", "GET CLOSE: Unable to close socket", e2);
			}
		}
		socket = null;
	}
}
