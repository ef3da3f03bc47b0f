/*
 * Runs a genetic optimisation on the master side by driving GA slaves through the cluster master,
 * which it joins as module 2 after sending it the graph. Each refine call runs a comms cycle,
 * registers a reference point for slave evaluation checks the first time, and pushes a start
 * request to every active slave. Per-slave progress lives in a GASlaveInfo attached to the
 * SlaveInfo and locked on the slave object; a slave moves from not started, to start sent, to
 * running once it reports code 4. Population transfers that come back from slaves update the
 * inherited pos and best with the best incoming member.
 */
package seed.minerva.cluster.genetic;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import oneLiners.BinaryMatrixWriter;

import seed.digeom.Function;
import seed.digeom.IFunction;
import seed.digeom.INode;
import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.minerva.GraphicalModel;
import seed.minerva.NegLogPdfFunction;
import seed.minerva.cluster.common.MasterModule;
import seed.minerva.cluster.common.MinervaClusterMaster;
import seed.minerva.cluster.common.SlaveInfo;
import seed.minerva.cluster.comms.CommsLine2;
import seed.optimization.Optimizer;

public class ClusterGeneticAlgorithm extends Optimizer 
implements MasterModule{

	private final int keepAliveNOPPeriod = 1000; //Send NOP keep-alive every 1000ms

	MinervaClusterMaster master;
	GraphicalModel g;
	NegLogPdfFunction f;
	OpFuncLinearTransform tf;
	byte graphData[];
	private long t00 = 0; //For timing transfers
	private GAMasterConfig cfg;
	private BinaryMatrixWriter dbgOut;

	/**
	 * g must be assigned before setObjectiveFunction runs, because that method accepts the
	 * function only if its model is this same g and throws IllegalArgumentException otherwise.
	 */
	public ClusterGeneticAlgorithm(GraphicalModel g, MinervaClusterMaster master, GAMasterConfig cfg){
		this.cfg = cfg; 
		this.g = g;
		setObjectiveFunction(new NegLogPdfFunction(g).getTransformedFunction()); //sets f and tf
		this.master = master; 
		master.registerModule(this);

		master.setGraph(g);
		master.forceGraphDistributionCheck();
	}


	/**
	 * Creates the GA state for a slave on first use, and also replaces any moduleInfo left by a
	 * different module type; holding the slave lock means concurrent callers get the same
	 * instance.
	 */
	private GASlaveInfo getGASlaveInfo(SlaveInfo slave){
		GASlaveInfo moduleInfo;
		synchronized (slave) {
			if( slave.moduleInfo == null || !(slave.moduleInfo instanceof GASlaveInfo) )
				slave.moduleInfo = new GASlaveInfo();
			moduleInfo = (GASlaveInfo)slave.moduleInfo;
		}
		return moduleInfo;
	}


	/**
	 * Returns false for unknown codes, but every call, handled or not, still ends in
	 * slaveStatusUpdate.
	 */
	@Override
	public boolean moduleInstruction(byte insCode, SlaveInfo slave, ByteBuffer packet) {
		boolean handled = false;
		CommsLine2 comms = slave.comms; //For convenience

		switch(insCode){
		case 7: { //Population cross section transfer
			// The first byte is the ACK flag, matching the layout written by
			// sendGAPopulationUpload and by the slave's sendPopTransfer, so it must be read before
			// the population itself.
			boolean wantACK = packet.get() != 0;
			GAPopulationCrossSection popTransfer = new GAPopulationCrossSection();
			popTransfer.get(comms, packet);
			handled = true;

			if(wantACK) 
				System.err.println(comms.idStr() + ": Askes for a pop transfer ACK, which this master is ignoring" );

			if( master.getDebugLevel() >= 2 ) 
				System.out.print( comms.idStr() + ": Received population transfer from slave of " 
						+ popTransfer.pos.length + " members from slave" + "\n" 
						+ "	    with best logP=" + (-popTransfer.score[0]) );


			if( master.getDebugLevel() >= 2 ) 
				System.out.println();

			//For debug ...
			if( popTransfer.score[0] < best || cfg.forceAcceptNextIncoming){
				cfg.forceAcceptNextIncoming = false;
				pos = popTransfer.pos[0].clone();
				best = popTransfer.score[0];   
			}

			//For debug 
			if( dbgOut != null )
				dbgOut.writeRow(new double[]{
						System.currentTimeMillis(),
						comms.getRemoteID(), 
						popTransfer.score[0],
						best
				});
			break;
		}
		// Sent by the slave runner once its GA and MAPInversion are built; clearing gaStartSent
		// completes the move from "start sent" to "running".
		case 4: { //Slave have started GA? 		
			synchronized (slave) {
				GASlaveInfo gaInfo = getGASlaveInfo(slave);
				gaInfo.gaRunning = true;
				gaInfo.gaStartSent = false;
			}
			System.out.println( slave.comms.idStr() + ": Slave have started GA.");
			handled = true;
			break;
		}
		case 5: {
			System.out.println( slave.comms.idStr() + ": Slave acked transfer complete.");
			handled = true;
			break;
		}
		}

		// Every instruction re-runs the start check, so a slave that has passed its evaluation
		// check but has no GA yet is sent a start request straight away.
		slaveStatusUpdate(slave); //This will restart anything that needs restarting
		return handled;
	}





	/**
	 * A start request goes out only after the slave's evaluation check passed and while it is
	 * neither running nor already asked; setting gaStartSent at the end stops repeat requests
	 * until the slave answers with code 4.
	 */
	@Override
	public void slaveStatusUpdate(SlaveInfo slave) {
		synchronized (slave) {
			GASlaveInfo gaInfo = getGASlaveInfo(slave);

			if(!slave.evalCheckedOK) return;
			if(gaInfo.gaRunning || gaInfo.gaStartSent )
				return;

			//OK, guess we'll start on
			//TODO: Need to sync clients to best in set before staring ...
			System.out.println(slave.comms.idStr() + ": Sending GA start request.");
			GAStartRequest startReq = new GAStartRequest();
			startReq.initPos = pos;
			startReq.gensPerTransfer = cfg.gensPerInterconnectTransfer;
			startReq.timePerTransfer = cfg.timePerInterconnectTransfer;
			// With popFracInInterconnectTransfer 0.1 and populationSize 50 this gives 5 members;
			// with populationSize 5 the product 0.5 truncates to 0, and the max raises it to 1.
			startReq.nMembersInTransfer = Math.max( 1, (int)(cfg.popFracInInterconnectTransfer*cfg.slaveConfig.populationSize));

			startReq.gensPerDownloadToMaster = cfg.gensPerPopDownloadToMaster;
			startReq.timePerDownloadToMaster = cfg.timePerPopDownloadToMaster;
			startReq.nMembersInDownloadToMaster = 1;
			startReq.aggressiveBroadcastNewBest = false; //TODO: configurable

			try {
				// The slave config travels as serialized object bytes, which the slave runner
				// turns back into a GenericGeneticConfig; a serialization failure is rethrown
				// unchecked.
				startReq.cfgObjectData = CommsLine2.objectToData(cfg.slaveConfig);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			System.out.println(slave.comms.idStr() + ": Sending GA start request ... ");
			synchronized (slave.comms) {
				// The three header bytes below come before the request body, so the packet size is
				// 3 plus the request's own size.
				ByteBuffer out = slave.comms.packetStart( 3 + startReq.sizeInPacket() );
				out.put((byte)6); //Byte code for module instructions
				out.put((byte)2); //We are module 2 
				out.put((byte)1); //We are sending the start request 
				startReq.put(slave.comms, out);
				slave.comms.packetDone();
			}
			gaInfo.gaRunning = false;
			gaInfo.gaStartSent = true;
			return;
		}

	}




	@Override
	public void refine()  {
		refine(3000);
	}	
	/**
	 * Enter the master GA cycle. This runs the comms cycle of the master, checks 
	 * slaves for updates and then spins for returnTime before returning.
	 * @param returnTime
	 */
	public void refine(long returnTime)  {
		master.getCommsManager().doCycleInThread(false);

		if( master.getDebugLevel() >= 3)
		{
			System.out.println("MASTER: Time spent outside master.refine() = " + (System.nanoTime()-t00)/1000 + " us");
			t00 = System.nanoTime();
		}

		//Compare fitness to best eval
		if( master.getEvalCheckPos() == null ){
			f.forceIntoLimits(tf, pos, true, 0.001);
			master.setEvalCheckOnGraphComplete( pos.clone(), -tf.eval(pos), true );
		}

		List<SlaveInfo> slaves= master.getActiveSlaves(); //TMP think this needs to be bounded

		for(SlaveInfo slave : slaves)
			slaveStatusUpdate(slave);

		//Spin for returnTime
		double t0 = System.currentTimeMillis();
		// Sleeps in 100 ms steps, so the wait can run up to about one step past returnTime; an
		// interrupt restores the flag and ends the wait early.
		while( System.currentTimeMillis() - t0 < returnTime){  //Do a run
			try{
				Thread.sleep(100); 
			}catch(InterruptedException exc){
				Thread.currentThread().interrupt();
				break;
			}
		}

		// Measures from the last reset of t00, which is either the debug reset above or the end of
		// the previous refine call, so the comms cycle and slave updates are included.
		System.out.println("gaMaster: Spun for = " + (System.nanoTime()-t00)/1000 + " us.");
		t00 = System.nanoTime();		

		return;

	}


	/**
	 * Gives each slave a bracket with a graph letter (g none, {G} sent, G deserialised with the
	 * current CRC) and a GA letter (d, {D} start sent, D running), and adds a line break after
	 * every tenth slave, when i is 9, 19, and so on.
	 */
	public String getStatusInfoString(){
		String statusStr = "\nStatus:";
		List<SlaveInfo> slaves= master.getActiveSlaves();

		int i = 0, nGraphDone = 0, nGraphSent = 0, nInitDone = 0, nInitSent = 0, nPrepSent = 0;
		for(SlaveInfo slave : slaves){
			statusStr += "[";
			statusStr += slave.comms.idStr();
			statusStr += ":";
			GASlaveInfo gaInfo = getGASlaveInfo(slave);

			//Graphstatus
			if(master.getCurrentGraphCRC() == null) statusStr += "g";
			else if( slave.lastGraphDeserialsedCRC != null && slave.lastGraphDeserialsedCRC.getValue() == master.getCurrentGraphCRC().getValue() ){
				statusStr += "G";
				nGraphDone++;
			}else if( slave.lastGraphSentCRC != null && slave.lastGraphSentCRC.getValue() == master.getCurrentGraphCRC().getValue() ){
				statusStr += "{G}";
				nGraphSent++;
			}else
				statusStr += "g";

			//Init Status
			synchronized (slave) {
				if(gaInfo.gaRunning){
					statusStr += "D";
					nInitDone++;
				}else if(gaInfo.gaStartSent){
					statusStr += "{D}";
					nInitSent++;				
				}	else 
					statusStr += "d";		
			}

			statusStr += "] ";

			if(i % 10 == 9)
				statusStr += "\n";
			i++;
		}
		statusStr += "\nnTotal = " + slaves.size() + ", nGraphDone = " + nGraphDone + "(" + nGraphSent + " sent)" 
				+ ", nGAStartDone = " + nInitDone + "(" + nInitSent + " sent)";
		return statusStr;
	}






	/**
	 * The comms cycle thread is stopped first, then every connected slave is sent an end request,
	 * then doTimedCycle runs on this thread for up to timeout to take in the replies.
	 */
	public void stopAllGAs( long timeout){

		master.getCommsManager().shutdownCycleThread();

		System.out.print( "Signalling all active slaves to stop GA... " );
		List<SlaveInfo> slaves= master.getActiveSlaves();
		for(SlaveInfo slave : slaves){
			if(slave.comms.isConnected() && slave.comms.isConnected()){
				sendGAEndRequest(slave);
			}
		}
		System.out.print( "done.\nWaiting for stop done signals: " );

		
		master.getCommsManager().doTimedCycle(timeout);
	}


	/**
	 * Sends the given population to every active slave whose busyCount is zero; scores[0] is taken
	 * as the best member, so scores must not be empty.
	 */
	public void MergePopulationCrossSection(double[][] genome, double[] scores){

		GAPopulationCrossSection popUpload = new GAPopulationCrossSection();
		popUpload.pos = genome;
		popUpload.score = scores;
		List<SlaveInfo> slaves= master.getActiveSlaves();
		for(SlaveInfo slave : slaves){

			if(slave.busyCount > 0) //Don't send this one
				continue;

			sendGAPopulationUpload(slave, popUpload);
		}
		if( scores[0] < best ){ //TODO:For debug 
			pos = genome[0].clone();
			best = scores[0];        
		}

		if( master.getDebugLevel() >= 3){
			System.out.println("MASTER; Time to transmit population download to all slaves = " + (System.nanoTime()-t00)/1000 + " us");
			t00 = System.nanoTime();
		}
	}



	/**
	 * The header is module-instruction, module 2, code 7 and then an ACK flag of 1, which is the
	 * same layout the master reads in its own case 7.
	 */
	public void sendGAPopulationUpload(SlaveInfo slave, GAPopulationCrossSection popUpload){
		System.out.print( slave.comms.idStr() + ": Sending population crossection upload ... ");
		synchronized (slave.comms) {
			ByteBuffer out = slave.comms.packetStart(4 + popUpload.sizeInPacket());
			out.put((byte)6); //Byte code for module instructions
			out.put((byte)2); //We are module 2 
			out.put((byte)7); //We are sending up population cross-section
			//We want an ACK on completion
			out.put((byte)1);
			popUpload.put(slave.comms, out);
			slave.comms.packetDone();
		}
	}


	/**
	 * The packet has 7 bytes: three header bytes plus a 4-byte int for the member count.
	 */
	public void sendGAPopulationDownloadRequest( SlaveInfo slave, int nPop){
		System.out.print( slave.comms.idStr() + ": Sending population crossection downloload request... ");
		synchronized (slave.comms) {
			ByteBuffer out = slave.comms.packetStart(7);
			out.put((byte)6); //Byte code for module instructions
			out.put((byte)2); //We are module 2 
			out.put((byte)3); //We are requesting a population cross-section download
			//How many members? 
			out.putInt(nPop);
			slave.comms.packetDone();
		}
	}

	public void sendGAEndRequest(SlaveInfo slave){
		System.out.println(slave.comms.idStr() + ": Sending GA end request. ");
		synchronized (slave.comms) {
			ByteBuffer out = slave.comms.packetStart(3);
			out.put((byte)6); //Byte code for module instructions
			out.put((byte)2); //We are module 2 
			out.put((byte)2); //We are sending a stop GA request at a gen boundary
			slave.comms.packetDone();
		}
	}

	/**
	 * Accepted only when the objective is an OpFuncLinearTransform whose single parent is a
	 * NegLogPdfFunction built on g; tf and f are assigned while these checks run.
	 */
	@Override
	public void setObjectiveFunction(Function objective) {
		if( objective instanceof OpFuncLinearTransform ){
			tf = (OpFuncLinearTransform)objective;
			ArrayList<INode> parents = tf.parents();
			if( parents.size() == 1 ){
				IFunction f = (IFunction)parents.get(0);
				if( f instanceof NegLogPdfFunction ){
					this.f = (NegLogPdfFunction)f;
					if( this.f.getModel() == g){
						super.setObjectiveFunction(objective);
						return;
					}
				}
			}
		}

		throw new IllegalArgumentException("Cluster modules are Minerva specific and require the passed function to be an " +
		"OpFuncLinearTransform applied to a NegLogPDFFunction built on the graph given in the constructor.");
	}


	/**
	 * This id is the second byte of every packet this module sends.
	 */
	@Override
	public byte getModuleID() { return 2; }

	@Override
	public void slaveAdded(SlaveInfo slave) {}

	@Override
	public void slaveLost(SlaveInfo slave) {}

	/**
	 * Setting dbgOut to null after closing it means later calls close nothing, and the row writes
	 * in moduleInstruction stop.
	 */
	@Override
	public void shutdown() {
		if( dbgOut != null ){
			dbgOut.close();
			dbgOut = null;
		}
	}


	public void setSlaveInfoOutputFile( String fileName ){
		this.dbgOut = new BinaryMatrixWriter(fileName, 4);
	}

}
