/*
 * Per-slave bookkeeping: the last init and discrete math prep cycle IDs sent and received, the
 * rows sent to or held by the slave, and its app entry.
 */
package seed.minerva.cluster.linearGaussian;

import java.util.ArrayList;

/**
 * Stores the state of a slave in the cluster.
 * 
 *
 */
public class LGSlaveInfo 
{
	public int lastInitCycleIDSent;
	public int lastInitCycleID;
	public int lastDMathPrepCycleIDSent;
	public int lastDMathPrepCycleID;
	public ArrayList<Integer> rowsSentToSlave=new ArrayList<Integer>();
	public ArrayList<Integer> dMathRowsSlaveHolding=new ArrayList<Integer>();
	public String dMathAppEntry;
	
	public void clear()
	{
		// The IDs are -1 after clear; a new object holds 0 until clear is called.
		lastInitCycleIDSent=-1;
		lastInitCycleID=-1;
		lastDMathPrepCycleIDSent=-1;
		lastDMathPrepCycleID=-1;
		rowsSentToSlave.clear();
		dMathRowsSlaveHolding.clear();
		dMathAppEntry=null;
	}
}
