/*
 * Holds the settings for a GA run and serialises them. put writes initPos through the comms array
 * call, then the scalar fields, the flag and the length-prefixed config bytes in a fixed order.
 * get reads them back in exactly that order, so both methods must change together.
 */
package seed.minerva.cluster.genetic;

import java.nio.ByteBuffer;

import seed.minerva.cluster.comms.CommsLine2;

/**
 * Contains the starting position and other initialisation data for a GA run.
 * Basic storage class for cross computer communication.
 *
 */
public class GAStartRequest
{
	public double[] initPos;
	public int gensPerTransfer;
	public long timePerTransfer;
	public int nMembersInTransfer;
	public int gensPerDownloadToMaster;
	public long timePerDownloadToMaster;
	public int nMembersInDownloadToMaster;
	public boolean aggressiveBroadcastNewBest;
	public byte[] cfgObjectData;
	
	public void get(CommsLine2 comms, ByteBuffer buff)
	{
		initPos=(double[])comms.getArray1D();


		gensPerTransfer=buff.getInt();
		timePerTransfer=buff.getLong();
		nMembersInTransfer=buff.getInt();
		
		gensPerDownloadToMaster=buff.getInt();
		timePerDownloadToMaster=buff.getLong();
		nMembersInDownloadToMaster=buff.getInt();
		
		// Any nonzero byte reads as true; put writes -1 for true and 0 for false.
		aggressiveBroadcastNewBest=buff.get()!=0;
		
		int objectSize=buff.getInt();
		
		cfgObjectData=new byte[objectSize];
		buff.get(cfgObjectData);
	}
	
	public void put(CommsLine2 comms, ByteBuffer buff)
	{
		// A null start position is sent as an empty array, and the field stays replaced in this
		// object.
		if(initPos==null) initPos=new double[0];
		comms.putArray1D(initPos);


		buff.putInt(gensPerTransfer);
		buff.putLong(timePerTransfer);
		buff.putInt(nMembersInTransfer);
		
		buff.putInt(gensPerDownloadToMaster);
		buff.putLong(timePerDownloadToMaster);
		buff.putInt(nMembersInDownloadToMaster);
		
		buff.put(aggressiveBroadcastNewBest?(byte)-1:0);
		
		buff.putInt(cfgObjectData.length);
		buff.put(cfgObjectData);
	}
	
	public int sizeInPacket()
	{
		if(initPos==null) initPos=new double[0];
		return 1+4*4+8*2+1+4+initPos.length*8+4+cfgObjectData.length;
	}
	
	
}
