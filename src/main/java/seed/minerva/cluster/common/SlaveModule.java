package seed.minerva.cluster.common;

import java.nio.ByteBuffer;

import seed.minerva.cluster.comms.CommsLine2;

public interface SlaveModule {

	/**
	 * Pass an instruction to execute, along with a byteBuffer containing any
	 * data. Module is responsible for sending its own replies directly to
	 * the comms line.
	 */
	public void moduleInstruction(byte instruction, CommsLine2 comms, ByteBuffer bb) throws Exception;

	/**
	 * The ID is a single byte, so at most 256 distinct module IDs exist.
	 */
	public byte getModuleID();
	
	/**
	 * Let module know we're about to exit so it can opt to flush().
	 */
	public void shutdown();
}
