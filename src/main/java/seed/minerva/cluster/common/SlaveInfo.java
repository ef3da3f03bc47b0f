package seed.minerva.cluster.common;

import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

import seed.minerva.cluster.comms.CommsLine2;

/**
 * Record representing the information about a single Slave, including a couple of
 * helpful booleans. The communications line is held here.
 */
public class SlaveInfo {
	/**
	 * The same record is passed to every MasterModule callback for this slave, so busyCount and
	 * moduleInfo are shared by all modules.
	 */
	public CommsLine2 comms;
	
	public boolean hasRemoteID;
	
	//CRC of the graph last sent to this slave.
	public CRC32 lastGraphSentCRC;
	//CRC of the last graph at the time it was deserialised.
	public CRC32 lastGraphDeserialsedCRC;	
	//when we want a slave to do a check that the graph is working - last result
	public boolean evalCheckedOK;
	//what position was sent to the slave to check
	public double[] evalCheckSentPos;
	//when we want a slave to do a check - whether the result is normalised.
	public boolean evalCheckSentIsNormalised;
	//when we want a slave to do a check that the graph is working - logP of the check
	public double evalCheckSentLogP;
	
	//modules can use this for their own purpose, eg to see if the slave is busy.
	public int busyCount;
	
	//list of other slaves that this slave can contact directly.
	public List<SlaveInfo> interconnectedSlaves=new LinkedList<SlaveInfo>();
	
	//modules can use this to track whatever they want, eg what each slave is currently doing.
	public Object moduleInfo;
}
