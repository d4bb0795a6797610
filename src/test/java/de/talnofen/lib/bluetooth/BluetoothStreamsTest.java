/*
 * Checks how BluetoothStreams adjusts retryDelay between reads on a socket connected to the
 * registered box. The delay grows while reads return nothing, shrinks when data comes, and stays
 * within bounds. The test sets retryDelay directly to reach those bounds.
 */
package de.talnofen.lib.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.drarorex.serta.hs900.HandSetActivity;
import de.drarorex.serta.hs900.HandSetActivityTest;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStreamsTest
{
	@Test
	public void readDelayGrowsWhileIdleAndShrinksOnData() throws Exception
	{
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		HandSetActivityTest.boxAt("00:11:22:33:44:55");
		BluetoothConnection connection = new BluetoothConnection(Robolectric.buildActivity(HandSetActivity.class).create().get());
		connection.setAddress("00:11:22:33:44:55");
		BluetoothSocket socket = connection.connect();
		BluetoothStreams streams = new BluetoothStreams(connection);
		byte[] buffer = new byte[4];

		// Twenty empty reads bring the delay to 30. Each empty read adds 1, as the step from 100
		// to 101 below shows.
		for (int i = 0; i < 20; i++)
			assertEquals(0, streams.read(buffer));
		assertEquals(30, streams.retryDelay);
		// Five bytes are fed but the buffer holds four, so the fifth is left over for the read
		// that returns 1 below.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] { 1, 2, 3, 4, 5 });
		assertEquals(4, streams.read(buffer));
		// A read with data lowers the delay by 5, here from 30 to 25.
		assertEquals(25, streams.retryDelay);

		// Bounds: at most 200 while idle, 5 to 100 after data
		streams.retryDelay = 200;
		assertEquals(1, streams.read(buffer));
		// Data from 200 lands on 100, the upper bound after data, and an empty read then adds 1 to
		// make 101.
		assertEquals(100, streams.retryDelay);
		assertEquals(0, streams.read(buffer));
		assertEquals(101, streams.retryDelay);
		streams.retryDelay = 200;
		assertEquals(0, streams.read(buffer));
		// Empty reads never take the delay past 200.
		assertEquals(200, streams.retryDelay);
		streams.retryDelay = 8;
		shadowOf(socket).getInputStreamFeeder().write(6);
		assertEquals(1, streams.read(buffer));
		// From 8 the drop of 5 stops at 5, the lower bound.
		assertEquals(5, streams.retryDelay);
	}
}
