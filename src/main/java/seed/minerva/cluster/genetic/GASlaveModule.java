/*
 * Handles GA instructions sent to this slave by the master. A switch on the instruction code does
 * one of three things: it starts a GASlaveGARunner from a received GAStartRequest, shuts that
 * runner down on request, or queues a received population cross-section on it. The gaRunner field
 * is the shared state: null means no GA is active, a second start is rejected, and shutdown
 * returns it to null. Replies are three-byte packets written while holding the comms lock.
 */
package seed.minerva.cluster.genetic;

import java.io.IOException;
import java.nio.ByteBuffer;

import seed.minerva.cluster.common.MinervaClusterServer;
import seed.minerva.cluster.common.SlaveModule;
import seed.minerva.cluster.comms.CommsLine2;

/**
 * The slave side of the GA run controller.
 *
 */
public class GASlaveModule implements SlaveModule
{
	/**
	 * Returned by getModuleID and written as the second byte of every reply packet.
	 */
	public static final byte moduleID=2;
	public static final byte INSTRUCTION_GA_START=1;
	public static final byte INSTRUCTION_GA_END=2;
	public static final byte INSTRUCTION_GA_DOWNLOAD_POPULATION_REQUEST=3;
	
	public static final byte RESPONSE_GA_INIT_DONE=4;
	public static final byte RESPONSE_GA_POPULATION_TRANSFER_COMPLETE=5;
	public static final byte RESPONSE_GA_TERMINATE_DONE=6;
	
	public static final byte INSTRUCTION_GA_POPULATION_TRANSFER=7; 
	
	@Override
	public byte getModuleID()
	{
		return moduleID;
	}
	
	MinervaClusterServer base;
	/**
	 * The current GA run, or null when none is active; set only by runGA and cleared only by
	 * shutdown.
	 */
	GASlaveGARunner gaRunner;
	
	//Dodgey performance measures
	double t0,t1,t2;
	public GASlaveModule(MinervaClusterServer base)
	{
		this.base=base;
	}
	
	@Override
	public void moduleInstruction(byte insCode,CommsLine2 comms,ByteBuffer packet) throws Exception
	{
		switch(insCode)
		{
			case INSTRUCTION_GA_START:
				
				runGA(comms, packet);
			
				break;
				
			case INSTRUCTION_GA_END:
				
				System.out.println("Stopping GA on request of server.");
				shutdown();
				
				System.out.print("Sending OK ");
				// The lock is held from packetStart to packetDone so this reply's bytes cannot
				// interleave with other packets on the same line, which is also handed to the
				// runner.
				synchronized(comms)
				{
					ByteBuffer out=comms.packetStart(3);
					out.put((byte)6);
					out.put(moduleID);
					out.put(RESPONSE_GA_TERMINATE_DONE);
					comms.packetDone();
				}
				System.out.println("and returning to main loop");
				break;
				
			case INSTRUCTION_GA_DOWNLOAD_POPULATION_REQUEST:
				throw new IllegalArgumentException("INSTRUCTION_GA_DOWNLOAD_POPULATION_REQUEST no longer supported");
				
			case INSTRUCTION_GA_POPULATION_TRANSFER:
				
				System.out.print("Receiving population crossection upload.. ");
				// This flag byte is read before the cross-section; any nonzero value asks for an
				// ACK, which is sent below even when no GA is running.
				byte wantAck=packet.get();
				GAPopulationCrossSection popUpload=new GAPopulationCrossSection();
				popUpload.get(comms, packet);
				System.out.print("done, nPop="+popUpload.pos.length+", merging... ");
				
				if(gaRunner==null)
				{
					System.err.println("Received population transfer but GA is not started or starting.");
					System.out.println("failed.");
				}else
				{
					t1=System.nanoTime();
					// The upload is only queued for the runner here; the timing line reports the
					// gap since the previous queued upload ("outside") and the cost of this add.
					gaRunner.incomingPopTransfers.offer(popUpload);
					t2=System.nanoTime();
					System.out.println("done.");
					System.out.println("Time spent: outside="+((t1-t0)/1000.0)+"us, add="+((t2-t1)/1000.0)+"us.");
					t0=t2;
				}
				
				if(wantAck!=0)
				{
					System.out.println("Sending ACK.");
					synchronized(comms)
					{
						ByteBuffer out=comms.packetStart(3);
						out.put((byte)6);
						out.put(moduleID);
						out.put(RESPONSE_GA_POPULATION_TRANSFER_COMPLETE);
						comms.packetDone();
					}
				}
				break;
				
			default:
				throw new RuntimeException("Unrecognised GA module instruction '"+insCode+"'.");
		}
	}

	private void runGA(CommsLine2 comms, ByteBuffer packet) throws IOException,
			ClassNotFoundException {
		// A second start while a runner exists is rejected, so an END must come first.
		if(gaRunner!=null) throw new RuntimeException("GA already active.");
		
		System.out.print("Received GA start request, getting request info... ");
		GAStartRequest initReq=new GAStartRequest();
		initReq.get(comms, packet);
		
		gaRunner=new GASlaveGARunner(base, comms, initReq);
	}

	@Override
	public void shutdown()
	{
		if(gaRunner!=null) gaRunner.shutdown();
		gaRunner=null;
	}
}
