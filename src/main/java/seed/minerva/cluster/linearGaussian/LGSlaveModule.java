/*
 * Acts as one slave node's part of a linear Gaussian fit: it evaluates the model's observation
 * means at a centre parameter vector, then builds rows of a response matrix by finite differences,
 * one parameter dimension per instruction. moduleInstruction dispatches each incoming instruction
 * code to a handler, and rowCalcInit must run first because it sets lastInitCycleID, centerPos and
 * dataAtCenter, which every later handler checks or uses. On the dMath path, rows stay in
 * dMathRowStore instead of being sent back. dMathPrepare and dMathStartup then write the rows and
 * the remaining inputs to a staging directory, write an MPI app file, and hand the job to
 * LGSlaveDMathRunner. Each reply starts with the bytes 6, moduleID and a response code, followed
 * by the cycle ID.
 */
package seed.minerva.cluster.linearGaussian;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.mcmc.RandomManager;
import seed.minerva.MinervaSettings;
import seed.minerva.Multivariate;
import seed.minerva.MultivariateNormal;
import seed.minerva.Normal;
import seed.minerva.ProbabilityNode;
import seed.minerva.Univariate;
import seed.minerva.cluster.common.MinervaClusterServer;
import seed.minerva.cluster.common.SlaveModule;
import seed.minerva.cluster.comms.CommsLine2;

public class LGSlaveModule implements SlaveModule {
	public static final byte moduleID=3;
	public byte getModuleID() { return moduleID; }
	/**
	 * Instruction codes are matched in moduleInstruction, and the response codes below go in the
	 * third byte of each reply packet.
	 */
	public static final byte 
		INSTRUCTION_LG_ROW_CALC_INIT=2,
		INSTRUCTION_LG_CALC_ROW=3,
		INSTRUCTION_LG_DMATH_CALC_ROW=4,
		INSTRUCTION_LG_DMATH_PREPARE=5,
		INSTRUCTION_LG_DMATH_START=6;
	public static final byte
		RESPONSE_LG_ROWCALC_INIT_DONE=10,
		RESPONSE_LG_CALC_DONE=11,
		RESPONSE_LG_DMATH_CALC_DONE=12,
		RESPONSE_LG_DMATH_PREPARE_DONE=13,
		RESPONSE_LG_DMATH_STARTED=14,
		RESPONSE_LG_DMATH_COMPLETE=15,
		RESPONSE_LG_DMATH_POSTERIORCOV=16;
	/**
	 * Read from MinervaSettings on every rowCalcInit and reused by dMathStartup for the MPI app
	 * directory.
	 */
	private String dMathStagingPath=null;
	MinervaClusterServer base;
	/**
	 * Cycle ID of the last row calculation init
	 */
	int lastInitCycleID=-1;
	
	/**
	 * centerPos is the unperturbed parameter vector from the last init; dataAtCenter is the
	 * concatenated observation means there, which is subtracted from every perturbed evaluation.
	 */
	double[] centerPos, dataAtCenter;
	int nParams;
	boolean dMathEnabled;
	/**
	 * Each stored row holds the dimension index as a double at element 0, followed by that
	 * dimension's derivative values.
	 */
	ArrayList<double[]> dMathRowStore=new ArrayList<double[]>();
	String dMathOutPath;
	LGSlaveDMathRunner dMathRunner;
	
	/**
	 * Process incoming module instruction
	 */
	@Override
	public void moduleInstruction(byte insCode,CommsLine2 comms,ByteBuffer packet) throws Exception {
		// Any code not listed here throws, which aborts the instruction.
		switch(insCode) {
			case INSTRUCTION_LG_ROW_CALC_INIT:
				rowCalcInit(comms,packet);
				break;
			case INSTRUCTION_LG_CALC_ROW:
				doRowCalc(comms,packet,false);
				break;
			case INSTRUCTION_LG_DMATH_CALC_ROW:
				doRowCalc(comms,packet,true);
				break;
			case INSTRUCTION_LG_DMATH_PREPARE:
				dMathPrepare(comms,packet);
				break;
			case INSTRUCTION_LG_DMATH_START:
				dMathStartup(comms,packet);
				break;
			default:
				throw new RuntimeException("Unrecognised LG module instruction '"+insCode+"'.");
		}
	}
	public LGSlaveModule(MinervaClusterServer base) {
		this.base=base;
	}
	
	/**
	 * Sets the parameters to pos and returns the concatenated observation means
	 */
	private double[] doDataCalc(double pos[]) {
		List<ProbabilityNode> observations = base.g.getObservedNodes();
		List<ProbabilityNode> parameters=base.g.getUnobservedNodes();

		// 1.Calculate dimensionality			
		int nDim=0,nData=0,index;
		for(ProbabilityNode n : parameters) nDim+=n.dim();
		for(ProbabilityNode n : observations) nData+=n.dim();
		
		// 2. Set the parameter values from pos
		index=0;
		// pos is consumed in node order: a univariate node takes one element and a multivariate
		// node takes dim() elements, so pos must hold at least the summed dimensions.
		for(ProbabilityNode n : parameters) {
			if(n.isUnivariate()) {
				((Univariate)n).setDouble(pos[index]);
				index++;
			} else {
				int dimp=n.dim();
				double[] pp=new double[dimp];
				for(int i=0;i<dimp;i++) { 
					pp[i] = pos[index];
					index++;
				}
				((Multivariate)n).setDoubleArray(pp);
			}			
		}
		
		// 3. Get the observations...
		double[] data=new double[nData];
		index=0;
		// Observed nodes are cast to Normal or MultivariateNormal, so any other node type raises a
		// ClassCastException here.
		for(ProbabilityNode n : observations) {			
			if(n.isUnivariate()) {
				data[index]=((Normal)n).mean1D();
				index++;
			} else {
				double[] v=((MultivariateNormal)n).mean();
				for(int i=0;i<v.length;i++) {
					data[index]=v[i];
					index++;
				}
			}
		}	
		return(data);		
	}
	
	private void rowCalcInit(CommsLine2 comms,ByteBuffer packet) throws IOException, ClassNotFoundException {
		// Reads must follow the sender's order: cycle ID, parameter count, the centre array
		// through comms, then the dMath-enabled and clear-staging flags.
		lastInitCycleID=packet.getInt();	
		nParams=packet.getInt();
		centerPos=(double[])comms.getArray1D();
		dMathEnabled=packet.get() != 0;
		boolean dMathClearStaging=packet.get() != 0;
		
		dMathStagingPath=MinervaSettings.instance().getProperty("minerva.cluster.linearGaussian.dMath.stagingPath","" + System.getProperty("java.io.tmpdir") + "/lgiStaging");

		// Do the initial full data calculation
		dataAtCenter=doDataCalc(centerPos);
		
		// Setup stagingPath, if needed
		if(dMathEnabled) {
			// Clearing deletes the whole staging tree before recreating the path, so output left
			// there by earlier cycles is lost.
			if(dMathClearStaging) {
				OneLiners.recursiveDelete(dMathStagingPath);
				OneLiners.makePath(dMathStagingPath + "/file");
			}
			
			// The row store is reset only when dMath is enabled, so rows from an older cycle
			// persist across inits without dMath.
			dMathRowStore.clear();
			// For example, 200 data values, 10 parameters and local ID 4 give ".../mats-200x10-4-"
			// followed by a random integer below 100000.
			dMathOutPath=dMathStagingPath + "/mats-" + dataAtCenter.length + "x" + nParams + "-" + base.localID + "-" + ((int)RandomManager.instance().nextUniform(0.0, 1e5));			
		}
			
		// ... and send results back to server
		synchronized (comms) {
			// The 12 bytes cover the 3 header bytes, the 4-byte cycle ID and spare room; 8 bytes
			// per value cover the array.
			ByteBuffer out=comms.packetStart(12+8*dataAtCenter.length);
			out.put((byte)6);
			out.put(moduleID);
			out.put(RESPONSE_LG_ROWCALC_INIT_DONE);
			out.putInt(lastInitCycleID);
			comms.putArray1D(dataAtCenter);
			comms.packetDone();
		}
		System.out.print("Row calc init done.");
	}

	private void doRowCalc(CommsLine2 comms, ByteBuffer packet, boolean dMathStoreData) throws IOException, ClassNotFoundException {
		/*
		 * Packet format:
		 *   cycleID=getInt
	            dimension index (start at 0)=getInt
	            delta (change in parameter for fitting)=getDouble
		 */
		int cycleID, dimID;
		double delta;
		cycleID=packet.getInt();
		dimID=packet.getInt();
		delta=packet.getDouble();
		
		// A request for a stale cycle is dropped without any reply to the server.
		if(cycleID != lastInitCycleID) {
			System.err.println("Got a row request for cycleID " + cycleID + " but our last init was for " + lastInitCycleID);
			return;
		}
		System.out.println("Beginning responses matrix row calculation for dim " + dimID);
		
		// Calculation:
		double[] pos = centerPos.clone(); 
		pos[dimID] += delta;
		double[] data = doDataCalc(pos);
		
		double sum = 0;
		for(int i = 0; i < data.length; i++) {
			// This is a forward difference: a centre value of 2.0 that becomes 2.5 with delta 0.1
			// gives 5.0. A delta of zero yields infinite or NaN entries.
			data[i] = (data[i] - dataAtCenter[i]) / delta;
			sum += data[i];
		}
		System.out.println("sum(M[ row=" + dimID + " ])=" + sum);
		if(dMathStoreData) {
			double row[] = new double[data.length+1];
		    row[0]=dimID;
		    System.arraycopy(data,0,row,1,data.length);
		    dMathRowStore.add(row);			
		}
		
		System.out.print("LG row calculation done, sending done...");
		
		// The dMath reply carries only the cycle and dimension because the row stays local, while
		// the plain reply carries the whole row.
		if(dMathStoreData) {
			synchronized (comms) {
				ByteBuffer out=comms.packetStart(11);
				out.put((byte)6);
				out.put(moduleID);
				out.put(RESPONSE_LG_DMATH_CALC_DONE);
				out.putInt(lastInitCycleID);
				out.putInt(dimID);
				comms.packetDone();
			}					
		} else {
			synchronized (comms) {
				ByteBuffer out=comms.packetStart(16+8*data.length);
				out.put((byte)6);
				out.put(moduleID);
				out.put(RESPONSE_LG_CALC_DONE);
				out.putInt(lastInitCycleID);
				out.putInt(dimID);
				comms.putArray1D(data);
				comms.packetDone();
			}					
		}		
		
		System.out.println("OK, returning to idle.");
	}
	
	private void dMathPrepare(CommsLine2 comms, ByteBuffer packet) throws IOException, ClassNotFoundException {
		/*
		 * packet format:
			cycleID=getInt
		 */
		int cycleID=packet.getInt();
		if(cycleID != lastInitCycleID) {
			System.err.println("Got a dMath prep for cycleID " + cycleID + " but our last init was for " + lastInitCycleID);
			return;
		}
		
		// Rows keep their arrival order rather than dimension order, so column 0 identifies each
		// row's dimension.
		double[][] partM = new double[dMathRowStore.size()][];
		for(int i = 0; i < dMathRowStore.size(); i++) {
			partM[i] = dMathRowStore.get(i);
		}
		BinaryMatrixFile.mustWrite(dMathOutPath + "/partM.bin", partM, false);
		System.out.println("LG dMath written M part to '"+dMathOutPath+"/partM.bin'");
		// The line reads "-np 1 --host <canonical host> <program> <output dir>", with the program
		// name taken from settings and defaulting to lgidmath.
		String appFileEntry = "-np 1 --host " + InetAddress.getLocalHost().getCanonicalHostName() + 
				" " + MinervaSettings.instance().getProperty("minerva.cluster.linearGuassian.dMath.lgidmath","lgidmath") + 
				" " + dMathOutPath;

		System.out.println("Prep done, sending appEntry to server.");
	
		synchronized (comms) {
			// The buffer size counts one byte per character of the string.
			ByteBuffer out=comms.packetStart(11+appFileEntry.length());
			out.put((byte)6);
			out.put(moduleID);
			out.put(RESPONSE_LG_DMATH_PREPARE_DONE);
			out.putInt(lastInitCycleID);
			comms.putString(appFileEntry);
			comms.packetDone();
		}					
	}	

	private void dMathStartup(CommsLine2 comms, ByteBuffer packet) throws IOException, ClassNotFoundException {
		/*
		 * Packet format:
		       cycleID = getInt
	        nSlaves = getInt, then per slave: slaveID=getInt, app-file line=string
	        covDInvDiag=getArray1D
	        priorMean=getArray1D
	        covPriorInvCompact=length getInt followed by raw bytes
	        D=getArray1D
	        nCols=getInt
	        nRows=getInt
	        matrixBlockSize=getInt
	        debug flag
	        collect posterior covariance flag
		 */
		int cycleID;
		cycleID=packet.getInt();		
		if(cycleID != lastInitCycleID) {
			System.err.println("Got a dMath start for cycleID " + cycleID + " but our last init was for " + lastInitCycleID);
			return;
		}
		
		// Each slave contributes an ID read from the packet and an app-file line read through
		// comms, in that interleaved order.
		int nSlaves=packet.getInt();
		String[] appEntries=new String[nSlaves];
		int[] slaveID=new int[nSlaves];
		for(int i=0;i<nSlaves;i++) {
			slaveID[i]=packet.getInt();
			appEntries[i]=comms.getString();
		}
		
		double[] covDInvDiag=(double[])comms.getArray1D();
		
		BinaryMatrixFile.mustWrite(dMathOutPath + "/covDInvDiag.bin", new double[][]{covDInvDiag}, true);

		double[] priorMean=(double[])comms.getArray1D();
		BinaryMatrixFile.mustWrite(dMathOutPath + "/priorMean.bin", new double[][]{priorMean}, false);
		
		// The compact prior inverse covariance arrives as n raw bytes. The slice shares content
		// with packet but has its own position, so packet is advanced by n afterwards to reach the
		// next field.
		int n=packet.getInt();
		ByteBuffer covPriorInvCompactData=packet.slice();
		covPriorInvCompactData.limit(n);
		FileChannel out=new FileOutputStream(dMathOutPath + "/covPriorInv-blockSparse.bin").getChannel();
		out.write(covPriorInvCompactData);
		out.close();
		packet.position(packet.position()+n);
		
		double D[]=(double[])comms.getArray1D();
		BinaryMatrixFile.mustWrite(dMathOutPath + "/D.bin", new double[][]{D}, false);
		// P0 and D0 record the centre parameters and the data at the centre from the last init.
		BinaryMatrixFile.mustWrite(dMathOutPath + "/P0.bin", new double[][]{centerPos}, false);
		BinaryMatrixFile.mustWrite(dMathOutPath + "/D0.bin", new double[][]{dataAtCenter}, false);

		int procGridNCols=packet.getInt();
		int procGridNRows=packet.getInt();
		int matrixBlockSize=packet.getInt();
		boolean debug=packet.get() != 0;
		boolean collectPosteriorCov=packet.get() != 0;
		
		// Rows come before columns here; for example, 4 columns, 2 rows and block size 64 with
		// both flags set give "2 4 64 debug getPostCov".
		String procGridSetup=procGridNRows + " " + procGridNCols + " " + matrixBlockSize;
		if(debug) procGridSetup+=" debug";
		if(collectPosteriorCov) procGridSetup+=" getPostCov";
		
		// Build the MPI app file, marking which entry is this slave
		String appFileText="";
		for(int i=0;i<nSlaves;i++) {
			// Every slave's line is written, and only the line whose ID matches base.localID is
			// marked Y.
			appFileText+=appEntries[i] + " " + (slaveID[i] == base.localID ? "Y" : "N") + " " + procGridSetup+"\n";
		}
		String mpiAppPath=dMathStagingPath + "/lgi-dmath-mpi-" + base.localID + "-" + ((int)RandomManager.instance().nextUniform(0.0, 1e5));
		String mpiAppFile="appfile.txt";
		OneLiners.TextToFile(mpiAppPath + "/" + mpiAppFile,appFileText);
		
		// The runner is kept in a field so that shutdown can stop it; a later start replaces the
		// reference.
		dMathRunner=new LGSlaveDMathRunner(base,comms,lastInitCycleID,dMathOutPath,mpiAppPath,mpiAppFile,collectPosteriorCov);
	}

	@Override
	public void shutdown() {
		if(dMathRunner!=null) dMathRunner.shutdown();			
	}

}
