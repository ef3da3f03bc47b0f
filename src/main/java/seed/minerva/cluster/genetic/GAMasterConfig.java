/*
 * Sets what the master puts in each GA start request: how often slaves exchange members with each
 * other and with the master, and how many.
 */
package seed.minerva.cluster.genetic;

import seed.optimization.genetic.GenericGeneticConfig;

public class GAMasterConfig {
	public GenericGeneticConfig slaveConfig = null;

	public int gensPerInterconnectTransfer = 250;
	/**
	 * A value of 0 or less turns the time trigger off on the slave, so by default only the
	 * generation count starts peer transfers.
	 */
	public long timePerInterconnectTransfer = -1; 
	public double popFracInInterconnectTransfer = 0.1;

	public int gensPerPopDownloadToMaster = 1000;
	public long timePerPopDownloadToMaster = 10000;

	public boolean forceAcceptNextIncoming = false; //For debugging ...
}
