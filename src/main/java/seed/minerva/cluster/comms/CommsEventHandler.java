package seed.minerva.cluster.comms;

import java.nio.ByteBuffer;

/**
 *  Receives communication events from a CommsManager.</p>
 *    
 */
public interface CommsEventHandler{
	/**
	 *  Called by CommsManager when a packet is received, to call user code.</p>
	 *    
	 *  @param line - The CommsLine that the packet was received from.</p>
	 *  @param packetBuffer - A ByteBuffer containing the packet. The packet
	 *    size at the start has been skipped. To get the size again use 
	 *    "packetBuffer.getInt(0)".</p>
	 *  @return true if the packet was handled, in which case the whole packet
	 *    must have been read. If false is returned the rest of the packet is
	 *    skipped.</p>
	 */
	public boolean packetReceived(CommsLine2 line, ByteBuffer packetBuffer);
	public void commsLineAdded(CommsLine2 commsLine);
	public void commsLineClosed(CommsLine2 commsLine);
	public void commsLineConnectFailed(CommsLine2 commsLine);
}
