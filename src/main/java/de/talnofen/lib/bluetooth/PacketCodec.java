/*
 * Builds and parses short checksummed frames over BluetoothStreams. A frame is a header byte whose
 * low nibble n says that n+2 bytes follow, and the last of those is the complement of the sum of
 * all earlier bytes. receive stores the decoded value and channel, which getPayload and getChannel
 * return.
 */
package de.talnofen.lib.bluetooth;

public class PacketCodec {
	/**
	 * Sums every byte but the last as signed values and returns the bitwise complement; only its
	 * low byte is kept in frames.
	 */
	public int checksum(byte[] buffer)
	{
		int sum = 0;
		for (int i = 0; i < buffer.length-1; i++)
			sum += buffer[i];
		return ~sum;
	}
	
	public byte[] buildPacket( int value )
	{
		byte[] buffer = new byte[8];
		
		messageType = 4;
		
		// With messageType 4 this is -27, below 128, so buffer[0] becomes 0xE5, and its low nibble
		// 5 tells receive that 7 bytes follow.
		if (( messageType - 32 + 1) < 128)
			buffer[0] = (byte)(messageType - 32 + 1);
		else
			buffer[0] = (byte)(messageType - 32 + 1-256);

		buffer[1] = (byte)(0xfe);
		buffer[2] = (byte)(0x16);
		// The value goes out big-endian in bytes 3 to 6.
		buffer[3] = (byte)(value >>> 24);
		buffer[4] = (byte)(value >>> 16);
		buffer[5] = (byte)(value >>> 8);
		buffer[6] = (byte)value;
		buffer[7] = (byte)checksum(buffer);
		
		
		return buffer;
	}
	
	public int getPayload()
	{
		return value;
	}
	
	public int getChannel()
	{
		return channel;
	}
	
	/**
	 * Returns 0 on success, -1 when no header byte is available, -2 when fewer than payloadSize+2
	 * bytes arrive, and -3 on a checksum mismatch; value and channel change only on success.
	 */
	public int receive()
	{
		byte[] header = new byte[1];
		int ret = -1;
		
		if (stream.read(header) >= 1)
		{
			int checksum = header[0];
			
			// low nibble of the header byte gives the length of the rest of the frame
			int payloadSize = header[0] & 0x0f;
			byte[] payloadBuffer = new byte[payloadSize+2];
		
			if (stream.read(payloadBuffer) >= (payloadSize + 2))
			{
				for (int i =0; i < payloadSize+1; i++)
					checksum += payloadBuffer[i];

				if (payloadBuffer[payloadSize+1] != (byte)~checksum)
					return -3;

				int value = 0;
				// Takes payloadSize-2 bytes starting at index 2, at most four, big-endian;
				// payloadSize 5 yields three bytes.
				for (int i = 0; i < payloadSize-2; i++)
				{
					if (i < 4)
						value = (value << 8) + (payloadBuffer[i+2] & 0xff);
				}
				
				// A channel byte exists only when payloadSize is 6 or more; otherwise the channel
				// is -1.
				if (payloadSize > 5)
					channel = payloadBuffer[6];
				else
					channel = -1;
				
				this.value = value;
				ret = 0;
		    } 
		    else 
		    	ret = -2;
		}
		return ret;		
	}
	
	private byte messageType;
	
	public PacketCodec(BluetoothStreams stream) {
		super();
		this.stream = stream;
	}
	private BluetoothStreams stream;
	private int channel = -1;
	private int value = 0;
	
}
