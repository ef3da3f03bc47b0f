package seed.minerva.cluster.mcmc.distributed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.mcmc.AbstractProposalAdapter;
import seed.mcmc.AdaptiveMetropolisAdapter;
import seed.mcmc.GaussianProposalRMW;
import seed.mcmc.MetropolisHastingsSampler;
import seed.minerva.MinervaSettings;
import seed.minerva.RandomManager;
import seed.minerva.cluster.common.MinervaClusterServer;
import seed.minerva.cluster.comms.CommsLine2;

public class DMHSlaveMHRuner implements Runnable
{
	//Base and comms used to initiate connection
	private MinervaClusterServer base;
	private CommsLine2 initComms;
	
	//Handle to this run-loop thread
	private Thread myThread;
	
	//Copy of request sent from server
	private DMHStartRequest initReq;
	
	//Main sampler and related
	private MetropolisHastingsSampler sampler;
	private GaussianProposalRMW proposal;
	private AbstractProposalAdapter adapter;
	
	//In-coming transfer queue (thread safe)
	private ConcurrentLinkedQueue<DMHPosTransfer> incomingPositions = new ConcurrentLinkedQueue<DMHPosTransfer>();

	private double [][] lastIncomingProposalCov;
	
	//Incoming transfer stats
	private int nPosTransfersIn = 0;
	private int nPosTransfersOut = 0;
	private int nPosTransfersInAccepted = 0;

	//Buffer for storing local samples
	private BinaryMatrixWriter localSamplesWriter;
		
	public DMHSlaveMHRuner(MinervaClusterServer base , CommsLine2 initComms , DMHStartRequest initReq)
	{
		this.initReq = initReq;
		this.base = base;
		this.initComms = initComms;
		
		myThread = new Thread(this);
		myThread.start();
	}

	public void run()
	{
		try
		{

		//==== Init based on req

		//Set adapter
		adapter = initReq.adaptProposal ? new AdaptiveMetropolisAdapter() : null;
		
		//Get initial position from request
		double [] initPos = initReq.initPos;
		System.out.println("Init pos hashcode = "+Arrays.hashCode(initPos));
			
		//Check pos is valid for our target function
		base.f.forceIntoLimits(base.tf , initPos, true);//Note this checks local copy of target function
		int dim = base.f.domainDim();
		
		//Construct proposal
		System.out.println("\n----------------------------------------\nStarting Heated MH-MCMC with free params:");
		base.f.dumpParameterInformation(base.tf);
		
		proposal = new GaussianProposalRMW(initReq.proposalCov);
		
		//Initialise sampler
		sampler = new MetropolisHastingsSampler(base.tf , proposal , initPos , adapter , true);
		sampler.setSyncronizeFunctionState(false);
		sampler.setHeat(initReq.heat);
		
		// ==== Sort out refresh times
		double tOutputLocalStats = 5000;
		long t0 = System.currentTimeMillis();
		long tLastLocalStats = 0;
		long tLastStatsToMaster = 0;
		long tLastUpdateMaster = 0;
		long nAcceptsAtLastUpdateMaster = 0;
		long nAttemptsAtLastUpdateMaster = 0;
		
		long tLastPosTransfer = 0;
		long nAcceptsAtLastPosTransfer = 0;
		long nAttemptsAtLastPosTransfer = 0;
		
		//Set time since last stats update to be up to slave stats update time ago so all slaves dont do lots of I/O at same time
		if(initReq.timePerStatsToMaster > 0 )
			tLastStatsToMaster = t0-(long)RandomManager.instance().nextUniform(0 , (double)initReq.timePerStatsToMaster);		
		int nAttempsAtLastStatsToMaster = 0;
		int nAcceptsAtLastStatsToMaster = 0;
		int nPosTransfersInAtLastStatsToMaster = 0;
		int nPosTransfersOutAtLastStatsToMaster = 0;
		int nTransferInAcceptsAtLastStatsToMaster = 0;
		
		int nAttempsAtLastLocalStats = 0;
		int nAcceptsAtLastLocalStats = 0;
		int nPosTransfersInAtLastLocalStats = 0;
		int nPosTransfersOutAtLastLocalStats = 0;
		int nTransferInAcceptsAtLastLocalStats = 0;
		
		//Setup local sample writing		
		int nAcceptsAtLastLocalWrite = 0;
		if(initReq.localSamplesWritePrefix != null && initReq.samplesPerLocalWrite > 0 )
		{
			String idStr = Integer.toString(base.localID);

			// Replace %PARAM% in local prefix path with approriate stuff
			// so-called "macros":
			String samplesPrefix = initReq.localSamplesWritePrefix.replace("%TEMP%", System.getProperty("java.io.tmpdir"));
			samplesPrefix = samplesPrefix.replace("%RESULTSPATH%", MinervaSettings .getAppsOutputPath());
			samplesPrefix = samplesPrefix.replaceAll("%SLAVEID%", idStr);			
			OneLiners.TextToFile(samplesPrefix+"columns-"+idStr+".txt", base.f.freeParamPathList()+"\nnAttempts\nnAccepts\nTime\nlogP");
			localSamplesWriter = new BinaryMatrixWriter(samplesPrefix+"samples-"+idStr+".bin" , dim + 4);

		}
		else
			localSamplesWriter = null;
		
		System.out.println("------------------------ Inital logP = "+base.tf.eval(initPos)+" ----------------------------");
		
		//==== Main sampling loop
		int nAccepts=0;
		int nAttempts=0;

		//Notify server we've set up and are now running
		synchronized (initComms)
		{
			ByteBuffer out = initComms.packetStart(1 + 2);
			out.put((byte) 6);
			out.put(DMHSlaveModule.moduleID);
			out.put(DMHSlaveModule.CMD_DMH_STARTED);
			initComms.packetDone();
		}
		
		while(true)
		{			
			//Check for incoming positions and if there are any don't sample but act on incoming
			DMHPosTransfer nextPos = incomingPositions.poll();
			if(nextPos!=null)
			{
				tryIncomingPos(nextPos);
				continue;
			}

			//Iterate chain once
			sampler.iterate();
			
			//Get the current position (accepted/rejected)
			double [] pos = (double [])sampler.getPos().clone();
			double logP = sampler.getLogValue();
			boolean accepted = sampler.isAccepted();
			base.f.numFunctionEvaluations();
				
			//Count attempts/accepts
		    if(accepted)
		    	nAccepts++;
		    nAttempts++;
			long t = System.currentTimeMillis();
			
		    //Write a new row to the local sample stats
			if(localSamplesWriter!=null && nAccepts - nAcceptsAtLastLocalWrite > initReq.samplesPerLocalWrite )
			{
				//Write next row (pos , nAttempts , nAccepts , time , logP )
				localSamplesWriter.writeRow(pos, (double)nAttempts, (double)nAccepts, (double)(t-t0), (double)logP);
				
				//Update samples at last buffer write 
				nAcceptsAtLastLocalWrite = nAccepts;
			}

		    //Send current position to master?
			if( (initReq.timePerDownloadToMaster>0 && t-tLastUpdateMaster > initReq.timePerDownloadToMaster)
				|| (initReq.acceptsPerDownloadToMaster>0 && nAccepts-nAcceptsAtLastUpdateMaster > initReq.acceptsPerDownloadToMaster)
				|| (initReq.attemptsPerDownloadToMaster>0 && nAttempts-nAttemptsAtLastUpdateMaster > initReq.attemptsPerDownloadToMaster) )
			{
				sendPosTransfer(initComms, pos, logP);
				
				//Update threshold vars for locking rate of updates to master 
				tLastUpdateMaster = System.currentTimeMillis();
				nAcceptsAtLastUpdateMaster = nAccepts;
				nAttemptsAtLastUpdateMaster = nAttempts;				
			}

			//Transfer position to another slave?
			t = System.currentTimeMillis();
			if( (initReq.timePerTransfer>0 && t-tLastPosTransfer > initReq.timePerTransfer)
			|| (initReq.acceptsPerTransfer>0 && nAccepts-nAcceptsAtLastPosTransfer > initReq.acceptsPerTransfer)
			|| (initReq.attemptsPerTransfer>0 && nAttempts-nAttemptsAtLastPosTransfer > initReq.attemptsPerTransfer) )
			{
				CommsLine2 comms = base.getRandomSlaveComms();
				if(comms!=null)
				{
					sendPosTransfer(comms, pos, logP);
				}
				
				//Update threshold vars for locking rate of transfers to other slaves 
				tLastPosTransfer = System.currentTimeMillis();
				nAcceptsAtLastPosTransfer = nAccepts;
				nAttemptsAtLastPosTransfer = nAttempts;
			}
			
			//Update local stats?
			t = System.currentTimeMillis();
			if( t - tLastLocalStats > tOutputLocalStats )
			{
				System.out.println(					
					"t="+(((t-t0))/1000)
					+"\tlogP= "+logP
					+"\nlocal:"
					+"\tatt="+(nAttempts-nAttempsAtLastLocalStats)
					+"\tacc="+(nAccepts-nAcceptsAtLastLocalStats)
					+"\tacc/att="+((double)(nAccepts-nAcceptsAtLastLocalStats)/(double)(nAttempts-nAttempsAtLastLocalStats))
					+"\ntransfers:"
					+"\tin="+(nPosTransfersIn-nPosTransfersInAtLastLocalStats)
					+"\tacc="+(nPosTransfersInAccepted-nTransferInAcceptsAtLastLocalStats)
					+"\tacc/in="+((double)(nPosTransfersInAccepted-nTransferInAcceptsAtLastLocalStats)/(double)(nPosTransfersIn-nPosTransfersInAtLastLocalStats))
					+"\tout="+(nPosTransfersOut-nPosTransfersOutAtLastLocalStats)
					);
				nAttempsAtLastLocalStats = nAttempts;
				nAcceptsAtLastLocalStats = nAccepts;
				nPosTransfersInAtLastLocalStats = nPosTransfersIn;
				nPosTransfersOutAtLastLocalStats = nPosTransfersOut;
				nTransferInAcceptsAtLastLocalStats = nPosTransfersInAccepted;
				tLastLocalStats = System.currentTimeMillis();
			}
			
			//Update master's stats
			t = System.currentTimeMillis();
			if( initReq.timePerStatsToMaster>0 && t- tLastStatsToMaster > initReq.timePerStatsToMaster )
			{
				CommsLine2 masterComms = base.getMasterComms();
				synchronized(masterComms) //Synchronize on master comms to make sure that no other thread is trying to add a packet while we're halfway through
				{
					//Get packet
					ByteBuffer out = masterComms.packetStart( 1 + 2 + 8 + 8 + 20 + 20 );
					
					//Output stats
					out.put((byte) 6);
					out.put(DMHSlaveModule.moduleID);
					out.put(DMHSlaveModule.CMD_DMH_STATS_TRANSFER);

					out.putLong(t-t0);
					out.putDouble(logP);
					out.putInt(nAttempts);
					out.putInt(nAccepts);
					out.putInt(nPosTransfersIn);
					out.putInt(nPosTransfersOut);
					out.putInt(nPosTransfersInAccepted);
					
					out.putInt(nAttempts-nAttempsAtLastStatsToMaster);
					out.putInt(nAccepts-nAcceptsAtLastStatsToMaster);
					out.putInt(nPosTransfersIn-nPosTransfersInAtLastStatsToMaster);
					out.putInt(nPosTransfersOut-nPosTransfersOutAtLastStatsToMaster);
					out.putInt(nPosTransfersInAccepted-nTransferInAcceptsAtLastStatsToMaster);

					masterComms.packetDone();
				}

				
				nAttempsAtLastStatsToMaster = nAttempts;
				nAcceptsAtLastStatsToMaster = nAccepts;
				nPosTransfersInAtLastStatsToMaster = nPosTransfersIn;
				nPosTransfersOutAtLastStatsToMaster = nPosTransfersOut;
				nTransferInAcceptsAtLastStatsToMaster = nPosTransfersInAccepted;
				tLastStatsToMaster = System.currentTimeMillis();				
			}
			
			
			
			if(Thread.interrupted() || !base.hasMaster())
				break;
		}
		}
		catch(IOException e)
		{
			System.err.println("DMH Runner caught exception:");
			e.printStackTrace();
		}
		
	}

	
	

	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	

	public void sendPosTransfer(CommsLine2 comms,double [] pos , double logP) throws IOException
	{
		
		if(comms==null || !comms.isConnected() || pos==null)
			return;
		
		DMHPosTransfer posTransfer = new DMHPosTransfer();
		posTransfer.pos = pos;
		posTransfer.logP = logP;
		posTransfer.transferMode = DMHSlaveModule.TRANSFER_ACCEPT_AS_YOU_LIKE;
		posTransfer.requireAcknowledge = false;
		posTransfer.sourceChainHeat = initReq.heat;
		posTransfer.sourceSlaveID = base.localID;
		
		
		synchronized (comms)
		{
			ByteBuffer out = comms.packetStart(1 + 2 + posTransfer.sizeInPacket());

			out.put((byte) 6);
			out.put(DMHSlaveModule.moduleID);
			out.put(DMHSlaveModule.CMD_DMH_TRANSFER_POSITION);
			
			posTransfer.put(comms, out);
			
			comms.packetDone();
		}
				

		
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	public void shutdown()
	{
		if(myThread!=null && myThread.isAlive())
		{
			System.out.println("Interrupting and waiting for death of DMH runner thread.");
			myThread.interrupt();
			do
			{
				Thread.yield();
			}while(myThread.isAlive());
			System.out.println("DMH runner thread has successfully died.");
		}
		myThread = null;		
		
		try
		{
			if(localSamplesWriter!=null)
				localSamplesWriter.close();
		}
		catch (RuntimeException e) { e.printStackTrace(); }

		System.out.println("DMH runner shutdown complete.");
	}

	public void incomingProposal(double[][] cov)
	{
		lastIncomingProposalCov = cov;		
	}

	public void addIncomingPos(DMHPosTransfer posTransfer)
	{
		incomingPositions.offer(posTransfer);
	}


	private void tryIncomingPos(DMHPosTransfer incoming)
	{
		//Get mode to use
		int acceptMode = incoming.transferMode;//Mode requested by the sender
		if( acceptMode == DMHSlaveModule.TRANSFER_ACCEPT_AS_YOU_LIKE )
			acceptMode = initReq.transferAcceptMode;//Use mode that applies to this runner
		
		nPosTransfersIn++;

		switch(acceptMode)
		{
			case DMHSlaveModule.TRANSFER_ACCEPT_ALWAYS:
			{
				
				sampler.setPos(incoming.pos);
				nPosTransfersInAccepted++;
			}
			break;

			case DMHSlaveModule.TRANSFER_ACCEPT_5050:
			{
				if( RandomManager.instance().nextUniform(0,1) < 0.5 )
					break;
				else
				{
					sampler.setPos(incoming.pos);
					nPosTransfersInAccepted++;
				}
			}
			break;
			
			case DMHSlaveModule.TRANSFER_ACCEPT_NORMAL:
			{
				double alpha = RandomManager.instance().nextUniform(0,1);
				if( sampler.proposePosition(incoming.pos, incoming.logP, alpha )) 
					nPosTransfersInAccepted++;
			}
			break;
			
			case DMHSlaveModule.TRANSFER_ACCEPT_HEATED:
			{
				//Get our vars
				double [] currentPos = sampler.getPos();
				double currentLogP = sampler.getLogValue();
				double ourHeat = sampler.getHeat();
				
				
				//Check for identical pos
				if(currentLogP==incoming.logP)
				{
					System.out.println("Ignoring identical incoming position.");
					break;
				}
				
				//Construct heated logP
				double acceptLogP =
					ourHeat * incoming.logP
					+ incoming.sourceChainHeat * currentLogP
					- ourHeat * currentLogP
					- incoming.sourceChainHeat * incoming.logP;
				
				double alpha = RandomManager.instance().nextUniform(0,1);
				if(alpha < Math.exp(acceptLogP))
				{
					//Send our pos to requestor
					DMHPosTransfer outgoing = new DMHPosTransfer();
					outgoing.pos = currentPos;
					outgoing.logP = currentLogP;
					outgoing.transferMode = DMHSlaveModule.TRANSFER_ACCEPT_ALWAYS; //HAS to be accept always, otherwise will be considered again!!!!
					outgoing.requireAcknowledge = false;
					outgoing.sourceChainHeat = ourHeat;
					outgoing.sourceSlaveID = base.localID;
					if( incoming.senderComms!=null && incoming.senderComms.isConnected() )
					{
						synchronized (incoming.senderComms)
						{
							ByteBuffer out = incoming.senderComms.packetStart(1 + 2 + outgoing.sizeInPacket());
							out.put((byte) 6);
							out.put(DMHSlaveModule.moduleID);
							out.put(DMHSlaveModule.CMD_DMH_TRANSFER_POSITION);
							
							outgoing.put(incoming.senderComms, out);
							incoming.senderComms.packetDone();
						}
					}
					
					//Accept incoming pos
					//Note that this could possibly mess up adaptation but should be OK since we have swapped with another slave doing exactly the same thing
					sampler.setPos(incoming.pos);					
					nPosTransfersInAccepted++;
				}
			}
			break;
		}

		
		
		
	}
	
}
