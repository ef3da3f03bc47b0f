package seed.minerva.cluster.common;

import java.nio.ByteBuffer;

/**
 * Methods that must be implemented by standalone modules running locally on
 * Master.
 */
public interface MasterModule {
	/**
	 * Called when Slave sends instruction to this module.
	 */
	public boolean moduleInstruction(byte instruction, SlaveInfo si, ByteBuffer bb);

	/**
	 * Called when the system has new information about the status of this slave
	 * (could be used to make a progress bar). For full information model will have
	 * to access {@link SlaveInfo#moduleInfo}. 
	 */
	public void slaveStatusUpdate(SlaveInfo si);

	/**
	 * This slave has been added to the cluster.
	 */
	public void slaveAdded(SlaveInfo si);

	/**
	 * This slave has been removed from the cluster.
	 */
	public void slaveLost(SlaveInfo si);

	/**
	 * Module ID of this Module.
	 */
	public byte getModuleID();

	/**
	 * All clear to shutdown.
	 */
	public void shutdown();
}
