/*
 * Wraps the streams of the connection's socket for polling reads and for writes that reconnect on
 * failure. The streams are static, so every instance shares the pair last taken from a socket, and
 * each stream access locks the connection object, the same monitor that connect and close use.
 * read does not block waiting for data: it takes only what is available, then sleeps for an
 * adaptive delay.
 */
package de.talnofen.lib.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothStreams {
	/**
	 * Static, so any instance's constructor or reconnect replaces them and all instances read
	 * them.
	 */
	private static InputStream inputStream;
	private static OutputStream outputStream;
	private BluetoothConnection connection;
	
	// polling delay in ms, grows while nothing arrives and shrinks when data is read
	protected int retryDelay = 10;

	public BluetoothStreams(BluetoothConnection connection)
	{
		this.connection = connection;
		synchronized (this.connection)
		{
			BluetoothSocket socket = connection.getSocket();
			// With no socket the shared streams are cleared, so the next write triggers a
			// reconnect.
			if (null != socket)
			{
				try {
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
				} catch (IOException e) {
					Log.e("BLUETOOTH_IO", "I/O: No Input/Output Stream");
				}
			}
			else
			{
				inputStream = null;
				outputStream = null;
			}
		}
	}
	
	
	public int read(byte[] buffer)
	{
		int length = 0;
		synchronized (connection)
		{
			try
			{
				if (inputStream != null)
				{
					// Reads at most min(available, buffer.length) bytes so the read cannot block:
					// with 12 bytes available and an 8-byte buffer it reads 8, and the rest waits
					// for the next call.
					if ((length = inputStream.available()) > buffer.length)
						length =buffer.length;
					if( length > 0)
					{
						length = inputStream.read(buffer, 0, length);
					}
					else
						length = 0;
						
				}
				else
				{
					// With no stream it waits 200 ms while holding the lock, then reports 0.
					try {
						Thread.sleep(200);
					} catch (InterruptedException e1) { }

				}
			}
			catch (IOException e)
			{
				Log.e("BLUETOOTH_IO", "I/O: Cannot read Buffer - " + e.getMessage());
				length = 0;
				try { Thread.sleep(50); } catch (InterruptedException e1) { }
			}
			catch (Exception e)
			{
				Log.e("BLUETOOTH_IO", "unknown Exception: Cannot read Buffer - " + e.getMessage());
				length = 0;
				try { Thread.sleep(50); } catch (InterruptedException e1) { }
			}
		}
		// This sleep is outside the lock, so write can run meanwhile. Starting from 10 ms, three
		// empty reads sleep 11, 12 and 13 ms, and a read with data then lowers the delay to 8
		// without sleeping. Empty reads cap the delay at 200 ms; reads with data keep it between 5
		// and 100.
		if (length == 0)
		{
			retryDelay++;
			if (retryDelay > 200)
				retryDelay = 200;
			try {
				Thread.sleep(retryDelay);
			} catch (InterruptedException e1) { }
		}
		else
		{
			retryDelay -= 5;
			if (retryDelay < 5)
				retryDelay = 5;
			if (retryDelay > 100)
				retryDelay = 100;
		}
		return length;
	}
	
	public void disconnect()
	{
		connection.close();
	}
	
	/**
	 * If the write fails or the streams are missing, waits 200 ms and reconnects through connect.
	 * The failed data is not sent again.
	 */
	public void write(byte[] data)
	{
		synchronized (connection)
		{
			try
			{
				if (outputStream != null)
				{
					outputStream.write(data);
				}
			}
			catch (IOException e)
			{
				Log.e("BLUETOOTH_IO", "I/O: Cannot write Bytes - trying to reconnect... - " + e.getMessage());
				inputStream = null;
				outputStream = null;
			}
			// Also reached when the streams were never set. Holding the lock through the wait and
			// connect keeps read from using the streams mid-reconnect.
			if (null == outputStream || null == inputStream)
			{
				try { Thread.sleep(200); } catch (InterruptedException e1) { }
				BluetoothSocket socket = connection.connect();
				if (socket != null)
				{
					try {
						inputStream = socket.getInputStream();
						outputStream = socket.getOutputStream();
					} catch (Exception e) {
						inputStream = null;
						outputStream = null;
					}
				}
			}
		}
	}
}
