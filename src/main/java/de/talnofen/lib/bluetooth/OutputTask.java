package de.talnofen.lib.bluetooth;

/**
 * Periodical command data processing.
 * This loop sends the current command frame via bluetooth every 100 ms while a
 * command is set, and empty frames otherwise. After the loop is stopped, the
 * bluetooth connection is closed.
 */

public class OutputTask implements Runnable {
	/**
	 * BluetoothStreams object, provides the access to all serial Sending/Receiving functions
	 */
	private BluetoothStreams writer;
	
	/**
	 * Protocol (packet) encoder and decoder, wich interpretes the bluetooth stream and checks for the packet pattern
	 */
	private PacketCodec protocol;
	
	/**
	 * Command to send
	 */
	private volatile int command;

	/**
	 * Use this to stop the transmission loop
	 */
	private volatile boolean running;
	
	/**
	 * Count down button program hold 
	 */
	private int holdCounter;
	
	/** 
	 * Constructor
	 *   
	 * @param new_writer Serial stream object to send data
	 * @param new_protocol Object to handle protocol
	 */
	public OutputTask(BluetoothStreams new_writer, PacketCodec new_protocol) {	
		this.writer = new_writer;
		this.protocol = new_protocol;
		this.running = true;
	}
	
	/**
	 * Stopper function
	 */
	public void stop() {
		this.running = false;		
	}
	
	/**
	 * Sets a new command to be send periodically via bluetooth
	 * 
	 * @param new_command Command to send, 0 = no command
	 */
	public void setCommand(int new_command) {
		this.command = new_command;
	}
	
	/**
	 * Loop to permanently send sequenced commands
	 */
	@Override
	public void run() {
		// Permanent loop
		int clearCounter = 0;
		// Ticks every 100 ms. A non-zero command is sent every tick and reloads holdCounter to
		// 100. After release, an empty frame is sent every tick while holdCounter counts down
		// (about 10 s), then only every 20 ticks (about 2 s). The connection is closed only after
		// the loop ends.
		while(this.running) {
			try {
				// The interrupt from ViewTagHandler ends the sleep early. The exception is
				// swallowed, so the loop continues straight into sending.
				Thread.sleep(100);
			} catch(InterruptedException e) {/* nothing */}

			// Command?
			if (this.command != 0) {
				// Create frame and send
				this.writer.write(this.protocol.buildPacket(this.command));
				
				// Load hold counter
				this.holdCounter = 100;
				
				
			} else {
				// Decrement hold counter
				if (this.holdCounter > 0) {
					this.holdCounter -= 1;
					clearCounter = 0;
				}
				
				// Trigger empty frame?
				if (clearCounter == 0) {
					this.writer.write(this.protocol.buildPacket(0));
					clearCounter = 20;					
				}				
					
				clearCounter -= 1;

			}
		}
		
		// Close Bluetooth connection
		this.writer.disconnect();
	}
}
