package de.talnofen.lib.bluetooth;

/**
 * The input task is responsible to read out the bluetooth input buffer and to react on the received
 * messages. Each received packet updates the LED and status levels of the activity.
 * This function runs as a sole Thread.
 */

public class InputPollTask implements Runnable {
	
	/**
	 * Protocol (packet) encoder and decoder, wich interpretes the bluetooth stream and checks for the packet pattern
	 */
	private PacketCodec protocol;
	
	/**
	 * Reference to the Activity, to store some values to
	 */
	private HandControlActivity activity;
	
	/**
	 * Use this to stop the transmission loop
	 */
	private volatile boolean running;
	
	/** 
	 * Constructor
	 * 
	 * @param new_protocol Object to handle protocol
	 * @param new_activity Object to set data
	 */
	public InputPollTask(PacketCodec new_protocol, HandControlActivity new_activity) {	
		this.protocol = new_protocol;
		this.activity = new_activity;
		this.running = true;
	}
	
	/**
	 * Stopper function
	 */
	public void stop() {
		// The loop ends after the pass that is currently running.
		this.running = false;		
	}
	
	/**
	 * Loop to permanently check for a new packet inside the bluetooth stream, received by PacketCodec
	 */
	@Override
	public void run() {     
        // There is no sleep here. Each pass feeds the payload as LED state and the channel as
        // status state into setLevels, which posts UI work only on a change.
        while(this.running) {
        	// Check for a new received packet
        	this.protocol.receive();

        	// Update LED state
        	int ledState = this.protocol.getPayload();
        	// Update status
        	int statusState = this.protocol.getChannel();

    		this.activity.setLevels(ledState, statusState);
        }
	}
}
