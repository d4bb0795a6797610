/*
 * Tests PacketCodec's frame format in both directions. For sending, it checks the header bytes,
 * the big-endian value and the complement checksum from buildPacket. For receiving, it checks the
 * result codes of receive and the payload and channel it keeps. receiving() gives the codec a
 * BluetoothStreams whose read takes bytes from an array, as many as the buffer holds.
 */
package de.talnofen.lib.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest
{
	/** A codec that receives the given bytes, read as they are available. */
	static PacketCodec receiving(int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte) bytes[i];
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		// The overridden read takes no data from the connection, so a connection built on null is
		// enough here.
		return new PacketCodec(new BluetoothStreams(new BluetoothConnection(null)) {
			@Override
			public int read(byte[] buffer)
			{
				// ByteArrayInputStream returns -1 at the end of the data, and max turns that into
				// 0, the result of a read that finds no data.
				return Math.max(0, in.read(buffer, 0, buffer.length));
			}
		});
	}

	@Test
	public void buildsHeaderMarkerValueAndChecksum()
	{
		// -27 - 2 + 22 + 1 + 2 + 3 + 4 = 3, and ~3 is 0xFC
		assertArrayEquals(new byte[] { (byte) 0xE5, (byte) 0xFE, 0x16, 1, 2, 3, 4, (byte) 0xFC },
				new PacketCodec(null).buildPacket(0x01020304));
		// The value is sent big-endian over all four bytes; the sum of signed bytes is -136, and ~-136 is 0x87
		assertArrayEquals(new byte[] { (byte) 0xE5, (byte) 0xFE, 0x16, (byte) 0x80, 0, 0, (byte) 0xFF, (byte) 0x87 },
				new PacketCodec(null).buildPacket(0x800000FF));
	}

	@Test
	public void receivesValueAndChannel()
	{
		// Header 0x06, then 0xAA 0xBB, value 0x01020304, channel 5, checksum ~(6 - 86 - 69 + 10 + 5)
		PacketCodec codec = receiving(0x06, 0xAA, 0xBB, 1, 2, 3, 4, 5, ~(6 - 86 - 69 + 10 + 5));
		assertEquals(0, codec.receive());
		assertEquals(0x01020304, codec.getPayload());
		assertEquals(5, codec.getChannel());

		// A shorter frame (n = 4): two value bytes, one more byte and no channel
		codec = receiving(0x04, 0, 0, 0x12, 0x34, 9, ~(4 + 0x12 + 0x34 + 9));
		assertEquals(0, codec.receive());
		assertEquals(0x1234, codec.getPayload());
		assertEquals(-1, codec.getChannel());
	}

	@Test
	public void reportsMissingShortAndCorruptFrames()
	{
		// -1 when no byte arrives at all, -2 when the frame stops after four of its eight bytes,
		// and -3 when the checksum is wrong. Here 6 + 1 + 2 = 9 but the last byte is 0, not ~9.
		assertEquals(-1, receiving().receive());
		assertEquals(-2, receiving(0x06, 0, 0, 1, 2).receive());
		PacketCodec codec = receiving(0x06, 0, 0, 0, 0, 0, 1, 2, 0);
		assertEquals(-3, codec.receive());
		// The last good values stay
		assertEquals(0, codec.getPayload());
		assertEquals(-1, codec.getChannel());
	}
}
