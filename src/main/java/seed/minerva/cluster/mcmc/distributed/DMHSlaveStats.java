package seed.minerva.cluster.mcmc.distributed;

import java.io.Serializable;

/**
 * Slave stats message to send to master with the latest stats
 */

public class DMHSlaveStats implements Serializable
{
	public int sourceSlaveID; //Slave sending stats
	public double sourceSlaveHeat; //Heat of this slave chain
	
	public int nAcceptedTotal; //Total number accepted
	public int nAttemptedTotal; //Total number attempted
	public int nOutOfLimitsTotal;
	public int nAcceptedSinceLast; //How many accepted since last save info
	public int nAttemptedSinceLast; //How many attempted since last save info
	public int nOutOfLimitsSinceLast;
	public int nTransfersReceived; //Total number of transfers received from other slaves
	public int nTransfersAccepted; //Transfers accepted

}
