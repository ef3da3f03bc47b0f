package seed.minerva.cluster.mcmc.distributed;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

import seed.minerva.cluster.common.MinervaClusterServer;
import seed.minerva.cluster.common.SlaveModule;
import seed.minerva.cluster.comms.CommsLine2;

//Slaves use this to run DMH tasks when requested by master
public class DMHSlaveModule implements SlaveModule
{
	
	public static final byte moduleID = 4;
	
	MinervaClusterServer base;

	//DMH runner, if set then is running MCMC
	DMHSlaveMHRuner dmhRunner;

	public byte getModuleID()
	{ return moduleID; }
	

	//Last proposal covariance matrix received
	private double [][] lastTransmittedProposalCov;
	
	//Command codes
	public final static byte CMD_DMH_START = 1;
	public final static byte CMD_DMH_STOP = 2;
	public final static byte CMD_DMH_TRANSFER_POSITION = 3;
	public final static byte CMD_DMH_TRANSFER_PROPOSAL = 4;
	public final static byte CMD_DMH_STARTED = 10;
	public final static byte CMD_DMH_TERMINATE_DONE = 11;
	public final static byte CMD_DMH_POSITION_TRANSFER_COMPLETE = 12;
	public final static byte CMD_DMH_PROPOSAL_TRANSFER_COMPLETE = 13;
	public final static byte CMD_DMH_STATS_TRANSFER = 14;
	
	//Acceptance modes for position transfers
	public final static int TRANSFER_ACCEPT_ALWAYS = 1;
	public final static int TRANSFER_ACCEPT_NORMAL = 2;
	public final static int TRANSFER_ACCEPT_HEATED = 3;
	public final static int TRANSFER_ACCEPT_5050 = 4;
	public static final int TRANSFER_ACCEPT_AS_YOU_LIKE = 5;
	
	public DMHSlaveModule(MinervaClusterServer base)
	{
		this.base = base;
	}
	
	
	public void moduleInstruction(byte insCode, CommsLine2 comms, ByteBuffer packet)
	{
		
		switch (insCode)
		{
			case CMD_DMH_START:
			{
				runDMH(comms , packet);
			}
			break;

			case CMD_DMH_STOP:
			{
				System.out.println("Stopping DMH on request of server.");
				shutdown(); //shutdown kills local thread and closes samples file
				
				//Respond with 'OK'
				System.out.print("Sending OK ");				
				synchronized (comms)
				{
					ByteBuffer out = comms.packetStart(1 + 2);

					out.put((byte) 6);
					out.put(DMHSlaveModule.moduleID);
					out.put(DMHSlaveModule.CMD_DMH_TERMINATE_DONE);
		
					comms.packetDone();
				}
				System.out.println("and returning to main loop");
			}
			break;

			case CMD_DMH_TRANSFER_POSITION:
			{
				//Get incoming packet
				DMHPosTransfer posTransfer = new DMHPosTransfer();
				posTransfer.get(comms, packet);
				
				//Send to runner if we have one
				if(dmhRunner !=null )
					dmhRunner.addIncomingPos(posTransfer);
	
				//Send ack if requested
				if(posTransfer.requireAcknowledge)
				{
					//Send back acknoledgement
					System.out.println("Sending ACK.");
					synchronized (comms)
					{
	
						ByteBuffer out = comms.packetStart(1 + 2);
						out.put((byte) 6);
						out.put(DMHSlaveModule.moduleID);
						out.put(DMHSlaveModule.CMD_DMH_POSITION_TRANSFER_COMPLETE);
						
						comms.packetDone();
					}
				}
				
			}
			break;
			
			case CMD_DMH_TRANSFER_PROPOSAL:
			{
				//Read covariance matrix from packet
				int n = packet.getInt();
				if(n < 0 || (long)n * n * 8 > packet.remaining())
					throw new IllegalArgumentException("Invalid covariance matrix dimension: " + n);
				double [][] cov = new double[n][n];
				DoubleBuffer dblBuff = packet.asDoubleBuffer();
				for (int i = 0; i < n; i++)
					dblBuff.get(cov[i]);
				packet.position(packet.position() +n*n*8);

				//Update last transmitted
				lastTransmittedProposalCov = cov;
				
				//Send to runner if we have one
				if(dmhRunner!=null)
					dmhRunner.incomingProposal(cov);
				
				//Respond to master with ACK
				System.out.println("Sending ACK to master.");
				CommsLine2 masterComms = base.getMasterComms();
				synchronized (masterComms)
				{
					ByteBuffer out = masterComms.packetStart(1 + 2);

					out.put((byte) 6);
					out.put(DMHSlaveModule.moduleID);
					out.put(DMHSlaveModule.CMD_DMH_PROPOSAL_TRANSFER_COMPLETE);
		
					masterComms.packetDone();
				}

				
			}
			break;
			
		}//end switch(command)

	}


	private void runDMH(CommsLine2 comms , ByteBuffer packet)
	{
		if (dmhRunner != null)
			throw new RuntimeException("DMH already active.");

		//Get our request info
		System.out.print("Received DMH start request, getting request info... ");
		DMHStartRequest initReq = new DMHStartRequest();
		initReq.get(comms, packet);

		//Replace req proposal cov with last sent if it's been set to null so we don't need to transmit large covs all the time
		if( initReq.proposalCov == null )
		{
			System.out.println("Starting DMH with previously transmitted proposal COV.");
			initReq.proposalCov = lastTransmittedProposalCov;
		}
		
		//Construct sampler
		dmhRunner = new DMHSlaveMHRuner(base,comms,initReq);
	}


	
	
	
	
	
	
	public void shutdown()
	{
		if(dmhRunner!=null)
			dmhRunner.shutdown();
		dmhRunner = null;
	}
	
	
}
