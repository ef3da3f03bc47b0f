/*
 * Runs one slave's GA on its own thread, which the constructor starts. The thread rebuilds the GA
 * from the serialized config, wraps it in a MAPInversion on the local graph and tells the master
 * with code 4 that it is ready. In each loop pass it either merges one queued incoming population
 * or refines once and then, when their triggers are due, sends its best members to its peers, to
 * the master and to a random peer. The loop ends on interrupt or when the master is gone, and
 * shutdown interrupts the thread and waits for it to end.
 */
package seed.minerva.cluster.genetic;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import seed.minerva.MAPInversion;
import seed.minerva.cluster.common.MinervaClusterServer;
import seed.minerva.cluster.comms.CommsLine2;
import seed.optimization.Optimizer;
import seed.optimization.genetic.GenericGenetic;
import seed.optimization.genetic.GenericGeneticConfig;
import seed.optimization.genetic.MSHGPPConfig;
import seed.optimization.genetic.MegaSuperHyperGeneticProblemPacifier;
import seed.optimization.genetic.SuperGeneticMk2;
import seed.optimization.genetic.SuperGeneticMk2Config;

public class GASlaveGARunner implements Runnable{
	MinervaClusterServer base;
	/**
	 * A concurrent queue, so other threads can add incoming transfers while the runner thread
	 * polls it.
	 */
	CommsLine2 initComms;	public ConcurrentLinkedQueue<GAPopulationCrossSection> incomingPopTransfers = new ConcurrentLinkedQueue<GAPopulationCrossSection>();

	private GenericGenetic ga;
	GAStartRequest initReq;
	Thread myThread;
	public boolean initDone;
	
	
	/**
	 * All fields are assigned before the thread starts, so run sees the start request and comms
	 * line.
	 */
	public GASlaveGARunner(MinervaClusterServer base, CommsLine2 initComms, GAStartRequest initReq) {
		this.initReq = initReq;
		this.base = base;
		this.initComms = initComms;
		initDone = false;

		myThread = new Thread(this);
		myThread.start();
	}

	public void run() {
		MAPInversion inv = null;
		incomingPopTransfers.clear();

		try{
			System.out.print("OK, Setting up GA and MAPInversion...");
			GenericGeneticConfig cfg = (GenericGeneticConfig)CommsLine2.dataToObject(initReq.cfgObjectData);

			// Without a start point the GA must build its own initial population rather than start
			// from the current state.
			if(initReq.initPos == null || initReq.initPos.length == 0) //Then we must init our own ...                
				cfg.initFromCurrent = false;

			// Any config that is not an MSHGPPConfig must be a SuperGeneticMk2Config, or the cast
			// throws.
			if( cfg instanceof MSHGPPConfig )
				ga = new MegaSuperHyperGeneticProblemPacifier((MSHGPPConfig)cfg);
			else
				ga =  new SuperGeneticMk2((SuperGeneticMk2Config)cfg);

			if(initReq.initPos != null && initReq.initPos.length > 0)  
				base.tf.eval(initReq.initPos);
			inv = new MAPInversion( base.g, (Optimizer)ga, true );

			System.out.println("done. Sending ready and beginning GA.");
			// Locks the comms line while each packet is built, as all the other senders here do,
			// so that packets from different threads are not interleaved.
			synchronized (initComms) {
				ByteBuffer out = initComms.packetStart(3);
				out.put((byte)6); //Byte code for module instructions
				out.put((byte)2); //We are module 2 
				out.put((byte)4); //We are sending up ready for GA

				initComms.packetDone();
			}

			long t0 = System.currentTimeMillis(), tLastUpdate = 0, tLastDownload = 0, tLastTransfer = 0;
			int iLastDownload = 0, iLastTransfer = 0;
			long tUpdate = 3000; //Prints data this often on screen
			// initDone becomes true only after the ready message has been sent.
			int i = 0; initDone = true;
			int nMerged = 0;

			while(true){

				// A pass that merges a transfer does no refine, yet i still counts up, so a
				// backlog of transfers holds up the optimisation.
				GAPopulationCrossSection popTransfer = incomingPopTransfers.poll();
				if( popTransfer != null ){		//received a population inject
					ga.MergePopulationCrossSection(popTransfer.pos, popTransfer.score);
					nMerged++;
				}else{
					//Do a run
					double oldBestLogP = -inv.getOptimizer().getCurrentValue();
					inv.refine();                                            
					double newBestLogP = -inv.getOptimizer().getCurrentValue();

					//If our best has improved, and we are configured for aggressive initSet broadcast ...     
					if ( initReq.aggressiveBroadcastNewBest && newBestLogP > oldBestLogP ){
						final int N_TO_BCAST = 1;
						GAPopulationCrossSection pop = createPopTransfer(N_TO_BCAST);                                   
						//Send it to all our mates
						List<CommsLine2> slaves = base.getAllSlaveComms();
						for( CommsLine2 slave : slaves )
							sendPopTransfer( slave, pop);
					}

                                   //Check for pop transfer back to master
                                   double t = System.currentTimeMillis();
                                   // tLastDownload starts at 0, so when a time period is set the
                                   // first download happens on the first pass; with the generation
                                   // trigger alone and a value of 1000, the first download happens
                                   // at i = 1001.
                                   if( (initReq.timePerDownloadToMaster > 0 && t - tLastDownload > initReq.timePerDownloadToMaster)
                                   || (initReq.gensPerDownloadToMaster > 0 && i - iLastDownload > initReq.gensPerDownloadToMaster)) {
                                   	GAPopulationCrossSection pop = createPopTransfer(initReq.nMembersInDownloadToMaster);
                                   	sendPopTransfer( initComms, pop);
                                   	tLastDownload = System.currentTimeMillis();
                                   	iLastDownload = i;
                                   }

				// t is read again because refine and any sending above take time.
				t = System.currentTimeMillis();
				if( (initReq.timePerTransfer > 0 && t - tLastTransfer > initReq.timePerTransfer)
				|| (initReq.gensPerTransfer > 0 && i - iLastTransfer > initReq.gensPerTransfer) ) {
					//Pick a random slave to send it to
					CommsLine2 comms = base.getRandomSlaveComms();
					if( comms != null ){
						GAPopulationCrossSection pop = createPopTransfer(initReq.nMembersInTransfer);
						sendPopTransfer( comms, pop);
					}
					tLastTransfer = System.currentTimeMillis();
					iLastTransfer = i;
				}

				//Output to std
				      if( t-tLastUpdate > tUpdate){
				      	ga.dumpStatus();
				      	System.out.println("i=" + i + "	t=" + (t-t0)/1e3 +"s	nEvals=" + inv.getObjectiveFunction().numFunctionEvaluations() 
				      	+ "	logP= " + (-inv.getOptimizer().getCurrentValue()) 
                        + "	nMerged = " + nMerged);
                        tLastUpdate = System.currentTimeMillis();
                                   }


                                   i++;
                                   // Thread.interrupted clears the flag, and it is checked only at
                                   // the end of a pass, so a refine already running always
                                   // finishes first.
                                   if( Thread.interrupted() || !base.hasMaster() )
                                   	break;
}
}
                      
}catch(IOException e){
	// Only IOException and ClassNotFoundException are caught here; the thread then ends after the
	// stack trace is printed, while other exceptions leave run uncaught.
	System.err.println("GA Runner caught exception:");
	e.printStackTrace();
}catch(ClassNotFoundException e){
	System.err.println("GA Runner caught exception:");
	e.printStackTrace();
}
                    }

/**
 * Allocates nPop rows of the GA's dimension and lets the GA fill in the genomes and their scores.
 */
private GAPopulationCrossSection createPopTransfer( int nPop ) throws IOException {
	if( nPop <= 0 )
		throw new RuntimeException("Invalid request: nPop <= 0");
	GAPopulationCrossSection popTransfer = new GAPopulationCrossSection();
	popTransfer.pos = new double[nPop][((Optimizer)ga).dim()];
	popTransfer.score = new double[nPop];
	ga.getPopulationCrossection(popTransfer.pos, popTransfer.score);        	
	return popTransfer;
}

/**
 * A null transfer, a null comms line or a disconnected one makes this return without sending
 * anything.
 */
private void sendPopTransfer( CommsLine2 comms, GAPopulationCrossSection popTransfer) throws IOException{
	if(popTransfer == null || comms == null || !comms.isConnected())
		return;
	synchronized (comms) {
		ByteBuffer out = comms.packetStart(4 + popTransfer.sizeInPacket() );
		out.put((byte)6); //Byte code for module instructions
		out.put((byte)2); //Module number
		out.put((byte)7); //Pop transfer 
		out.put((byte)0); //Never ask for ack

		popTransfer.put(comms, out);

		comms.packetDone();
	}
	System.out.println("Sent pop transfer to " + comms.idStr());
}

/**
 * Busy-waits with yield until the thread has ended, which can take up to one full loop pass;
 * myThread is cleared even when it was not running.
 */
public void shutdown(){
                    if( myThread != null && myThread.isAlive() ){
	System.out.println("Interrupting and waiting for death of GA runner thread.");
	myThread.interrupt();
	while(true){
		Thread.yield(); //Means no guarentee, but at least give threads their chance ...
		if( myThread.isAlive() == false )
			break;
	}
	System.out.println("GA runner thread has successfully died.");
}
myThread = null;
System.out.println("GA runner shutdown complete.");
}
}
