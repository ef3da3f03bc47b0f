/*
 * Carries one chain position and its log probability between nodes. put and get handle the fields
 * in the same order: the position uses the comms array encoding and the rest are written directly
 * to the buffer. The acknowledge flag is sent as a byte of -1 or 0, and any nonzero byte reads
 * back as true. senderComms is never written or read by put and get.
 */
package seed.minerva.cluster.mcmc.distributed;

import java.io.Serializable;
import java.nio.ByteBuffer;

import seed.minerva.cluster.comms.CommsLine2;

public class DMHPosTransfer implements Serializable
{
  private static final long serialVersionUID = -4352963033478628385L;
  
  public double[] pos;
  public double logP;

  public int transferMode;
  public boolean requireAcknowledge;
  public double sourceChainHeat;
  public int sourceSlaveID;

  public CommsLine2 senderComms;

  public void put(CommsLine2 comms, ByteBuffer out)
  {
    comms.putArray1D(pos);
    out.putDouble(logP);
    out.putInt(transferMode);
    out.put((byte) (requireAcknowledge?-1:0));
    out.putDouble(sourceChainHeat);
    out.putInt(sourceSlaveID);
  }

  public void get(CommsLine2 comms, ByteBuffer packet)
  {
    pos = (double[]) comms.getArray1D();
    logP = packet.getDouble();
    transferMode = packet.getInt();
    requireAcknowledge = (packet.get()!=0);
    sourceChainHeat = packet.getDouble();
    sourceSlaveID = packet.getInt();
  }

  /**
   * Example for a 10-element pos: 5+80+8+4+1+8+4 = 110 bytes.
   */
  public int sizeInPacket()
  {
    // array header, pos, logP, transferMode, requireAcknowledge, sourceChainHeat, sourceSlaveID
    return 
    5+pos.length*8+
    8+
    4+
    1+
    8+
    4;
  }
}
