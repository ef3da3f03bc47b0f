package seed.minerva.cluster.functionOps;

import java.nio.ByteBuffer;

import oneLiners.OneLiners;

import seed.minerva.cluster.common.MinervaClusterServer;
import seed.minerva.cluster.common.SlaveModule;
import seed.minerva.cluster.comms.CommsLine2;

/**Function Ops Slave Module - performs various custom operations on the Function
 * 
 * Slave: Receives various requests for function operations and returns the results to the master
 **/
public class FOSlaveModule implements SlaveModule{

	public static final byte moduleID = 6;
	
	MinervaClusterServer base;
	public byte getModuleID() {return moduleID;}
	
	//The last stored starting point
	int lastInitCycleID = -1;
	double[] lastInitPosReal = null;
	double[] lastInitPosNorm = null;
	double initPosLogP = Double.NaN;
	
	public FOSlaveModule(MinervaClusterServer base){
		this.base = base;
	}
	
	public static final byte CMD_FO_INIT = 1;
	public static final byte CMD_FO_RANGE = 2;
	public static final byte CMD_FO_CONDITIONAL = 3;
	public static final byte CMD_FO_GRADIENT = 4;
	public static final byte CMD_FO_HESSIAN_ROW = 5;
	public static final byte CMD_FO_MULTI_SECTION = 6;
	
	//Reply CMD
public static final byte CMD_FO_INIT_DONE = 11;
public static final byte CMD_FO_RANGE_DONE = 12;
public static final byte CMD_FO_CONDITIONAL_DONE = 13;
public static final byte CMD_FO_GRADIENT_DONE = 14;
public static final byte CMD_FO_HESSIAN_ROW_DONE = 15;
public static final byte CMD_FO_MULTI_SECTION_DONE = 16;
	
public void moduleInstruction(byte insCode, CommsLine2 comms, ByteBuffer packet) {
	// Unknown instruction codes fall through and are ignored, with no reply.
	switch(insCode){
	case CMD_FO_INIT: cycleInit(comms,packet); break;
	case CMD_FO_RANGE: rangeReq(comms,packet); break;
	case CMD_FO_CONDITIONAL: conditionalReq(comms,packet); break;
	case CMD_FO_GRADIENT: gradientReq(comms,packet); break;
	case CMD_FO_HESSIAN_ROW: hessianRowReq(comms,packet); break;
	case CMD_FO_MULTI_SECTION: multiSectionReq(comms,packet); break;
	}
}

/**Starts a FOPicker cycle - reads in the initial position and computes the value at that point**/
private void cycleInit(CommsLine2 comms, ByteBuffer packet) {
	// The cycle ID is read from the packet before the array is read through comms. This must match
	// the order in which the master writes them.
	lastInitCycleID = packet.getInt();
	lastInitPosNorm = (double[])comms.getArray1D();
	
	//Evaluate and store the P at the initial pos
	initPosLogP = base.tf.eval(lastInitPosNorm);
	// The real-space copy is kept because later requests evaluate the function in real
	// coordinates.
	lastInitPosReal = base.tf.transformBack(lastInitPosNorm);
	
	//Return the logP of the initial position
	synchronized(comms){
		// The reply is 15 bytes: three header bytes, the 4-byte cycle ID and the 8-byte logP.
		ByteBuffer outPacket = comms.packetStart(15);
		outPacket.put((byte)6);
		outPacket.put(moduleID);
		outPacket.put(CMD_FO_INIT_DONE);
		outPacket.putInt(lastInitCycleID);
		outPacket.putDouble(initPosLogP);
		comms.packetDone();
	}
}

/**Range request - find the range around the current point by means of repeated bisections**/
private void rangeReq(CommsLine2 comms, ByteBuffer packet) {
	int cycleID = packet.getInt();
	int dim = packet.getInt();
	double initNormMin = packet.getDouble();
	double initNormMax = packet.getDouble();
	double tolerence = packet.getDouble();
	int maxNBisects = packet.getInt();

	// Requests must carry the ID of the last init. Stale ones are dropped with no reply.
	if(cycleID != lastInitCycleID){
		System.err.println("Got a range request for cycleID " + cycleID  + " but our last init was for " + lastInitCycleID);
		return;
	}
	if(!isValidDim(dim)){
		System.err.println("Got a range request for invalid dim " + dim);
		return;
	}
	
	String[] names = base.f.getParameterNames();
	System.out.print("Performing range seek for dim " + dim  + "(" + names[dim] + ") around " + lastInitPosReal[dim] + ": ");
	//Functions requires real positions
	double[] ret = base.f.getConditionalRangeInfo(lastInitPosReal, initPosLogP, dim, initNormMin, initNormMax, maxNBisects, tolerence);
	System.out.println("real=" + ret[0] + " - " + ret[3] + ", norm=" + ret[1] + " - " + ret[4]);
	
	
	//Send the results back to the master via the comms
	synchronized(comms){
		// The reply is 63 bytes: three header bytes, two ints, six doubles and the final count
		// sent as an int.
		ByteBuffer outPacket = comms.packetStart(3 + 4 + 4 + 8 + 8 + 8 + 8 + 8 + 8 + 4);
		outPacket.put((byte)6);
		outPacket.put(moduleID);
		outPacket.put(CMD_FO_RANGE_DONE);
		outPacket.putInt(lastInitCycleID);
		outPacket.putInt(dim);
		outPacket.putDouble(ret[0]);
		outPacket.putDouble(ret[1]);
		outPacket.putDouble(ret[2]);
		outPacket.putDouble(ret[3]);
		outPacket.putDouble(ret[4]);
		outPacket.putDouble(ret[5]);
		// ret[6] is truncated to an int on the wire.
		outPacket.putInt((int)ret[6]);
		comms.packetDone();
	}
}

/**Conditional request - evaluate the function over a conditional section **/
private void conditionalReq(CommsLine2 comms, ByteBuffer packet) {
	int cycleID = packet.getInt();
	int dim = packet.getInt();
	double normMin = packet.getDouble();
	double normMax = packet.getDouble();
	int nScan = packet.getInt();

	if(cycleID != lastInitCycleID){
		System.err.println("Got a conditionals request for cycleID " + cycleID  + " but our last init was for " + lastInitCycleID);
		return;
	}
	if(!isValidDim(dim)){
		System.err.println("Got a conditionals request for invalid dim " + dim);
		return;
	}
	// The bound keeps the reply size 36 + 8*nScan within int range, and a negative count is
	// rejected before it can size an array.
	if(nScan < 0 || nScan > (Integer.MAX_VALUE - 40) / 8){
		System.err.println("Got a conditionals request with invalid number of scan points " + nScan);
		return;
	}
	
	String[] names = base.f.getParameterNames();
	System.out.println("Performing conditional scan for dim " + dim  + "(" + names[dim] + ") around " + lastInitPosReal[dim] + ": ");
	
	// A NaN bound asks for a bisection search first. The found norm range is doubled about its
	// midpoint, so ret[1]=0.2 and ret[4]=0.6 give a scan over 0.0 to 0.8.
	if(Double.isNaN(normMin) || Double.isNaN(normMax)){
		System.out.print("Required todo a bisect scan first to find range... ");
		double[] ret = base.f.getConditionalRangeInfo(lastInitPosReal, initPosLogP, dim, -2, 2, 50, 0.1);
		double mid = (ret[4] + ret[1]) / 2;
		double span = ret[4] - ret[1];
		normMin = mid - span;
		normMax = mid + span;
		System.out.println("Done.");
	}
	
	double[][] ranges = base.f.getTypicalRanges();
	// This maps normalised to real values by min + norm*(max-min). A range of 10 to 20 with norm
	// 0.25 gives 12.5.
	double realMin = ranges[dim][0] + normMin * (ranges[dim][1] - ranges[dim][0]); 
	double realMax = ranges[dim][0] + normMax * (ranges[dim][1] - ranges[dim][0]);
	
	System.out.println("Conditional scan of " + nScan + " points over norm=" + normMin + " - " + normMax + ", real=" + realMin + " - " + realMax + ": ");

	double[] realScan = OneLiners.linSpace(realMin, realMax, nScan);
	double[] logPScan = new double[nScan];
	// The scan works on a copy, so the stored starting point stays the same for later requests.
	double[] p = lastInitPosReal.clone();
	for(int i=0;i<nScan;i++){
		p[dim] = realScan[i];
		logPScan[i] = base.f.eval(p);
		System.out.print(".");
	}
	System.out.println("Done.");
	
	//Send the results back to the master via the comms
	synchronized(comms){
		ByteBuffer outPacket = comms.packetStart(16 + 8 + 8 + 4 + 8*logPScan.length);
		outPacket.put((byte)6);
		outPacket.put(moduleID);
		outPacket.put(CMD_FO_CONDITIONAL_DONE);
		outPacket.putInt(lastInitCycleID);
		outPacket.putInt(dim);
		outPacket.putDouble(realMin);
		outPacket.putDouble(realMax);
		outPacket.putInt(nScan);
		comms.putArray1D(logPScan);
		
		comms.packetDone();
	}
}

/**Work out the local gradient by using a central difference approximation and return the gradient and the step used**/
private void gradientReq(CommsLine2 comms, ByteBuffer packet){
	int cycleID = packet.getInt();
	int dim = packet.getInt();
	double diffNorm = packet.getDouble();
	boolean findScale = packet.get() != 0;
	if(cycleID != lastInitCycleID){
		System.err.println("Got a gradient request for cycleID " + cycleID  + " but our last init was for " + lastInitCycleID);
		return;
	}
	if(!isValidDim(dim)){
		System.err.println("Got a gradient request for invalid dim " + dim);
		return;
	}
	
	String[] names = base.f.getParameterNames();
	System.out.println("Performing gradient calc for dim " + dim  + "(" + names[dim] + ") around " + lastInitPosReal[dim] + ": ");
	
	//Determine the real step size around the current location
	double diffReal;
	if(findScale){
		System.out.print("Required todo a bisect scan first to find range... ");
		double[] ret = base.f.getConditionalRangeInfo(lastInitPosReal, initPosLogP, dim, -2, 2, 50, 0.1);
		double mid = (ret[4] + ret[1]) / 2;
		double span = ret[3] - ret[0];
		// The step is a third of the found span times diffNorm. A span of 0.6 with diffNorm 0.1
		// gives 0.02.
		diffReal = diffNorm * span / 3;
		System.out.println("Done.");
	}else{
		//Make a real value from the provided normalised value
		double[][] ranges = base.f.getTypicalRanges();
		diffReal = diffNorm * (ranges[dim][1] - ranges[dim][0]);
	}
	
	double[] p = lastInitPosReal.clone();
	// This steps half forward, then a full step back, so the samples sit at +diffReal/2 and
	// -diffReal/2 around the start. Their difference divided by diffReal is the central gradient.
	p[dim] += diffReal/2;
	double logPForward = base.f.eval(p);
	p[dim] -= diffReal;
	double logPBackward = base.f.eval(p);
	
	
	double grad = (logPForward - logPBackward) / diffReal;
	
	//Send the results back to the master via the comms
	synchronized(comms){
		ByteBuffer outPacket = comms.packetStart(3 + 4 + 4 + 8 + 8);
		outPacket.put((byte)6);
		outPacket.put(moduleID);
		outPacket.put(CMD_FO_GRADIENT_DONE);
		outPacket.putInt(lastInitCycleID);
		outPacket.putInt(dim);
		outPacket.putDouble(diffReal);
		outPacket.putDouble(grad);
		comms.packetDone();
	}
}

/**Work out the local hessian by using a central difference approximation on the gradient of the peak**/
private void hessianRowReq(CommsLine2 comms, ByteBuffer packet){
	int cycleID = packet.getInt();
	int dim = packet.getInt();
	double diffNorm = packet.getDouble();
	if(cycleID != lastInitCycleID){
		System.err.println("Got an hessian request for cycleID " + cycleID  + " but our last init was for " + lastInitCycleID);
		return;
	}
	if(!isValidDim(dim)){
		System.err.println("Got an hessian request for invalid dim " + dim);
		return;
	}
	
	String[] names = base.f.getParameterNames();
	System.out.println("Performing hessian calc for dim " + dim  + "(" + names[dim] + ") around " + lastInitPosReal[dim] + " ");
	
	//Work out the hessian
	final int nRemaining = lastInitPosReal.length - dim;
	double[] hessRow = new double[nRemaining];
	
	//Make a real value from the provided normalised value
	double[][] ranges = base.f.getTypicalRanges();
	double diffRealDim = diffNorm * (ranges[dim][1] - ranges[dim][0]);
	
	System.out.print(nRemaining + " 4 point evals:");
	for(int i=0;i<nRemaining;i++){
		double[] p = lastInitPosReal.clone();
		double diffRealI = diffNorm * (ranges[dim+i][1] - ranges[dim+i][0]);
		// The four evaluations visit (+,+), (+,-), (-,-), (-,+) in dims (dim, dim+i). Each step
		// undoes only one axis, so this order must be kept. When i is 0 both offsets hit the same
		// dim, and the points collapse to +d, 0, -d, 0. That turns the formula into the plain
		// second difference (f(+d) - 2f(0) + f(-d)) / d^2.
		p[dim] += diffRealDim/2; //We add diffRealDim / 2
		p[dim+i] += diffRealI/2; //we add diffReal_i / 2
		double logPpp = base.f.eval(p);
		p[dim+i] -= diffRealI;
		double logPpm = base.f.eval(p);
		p[dim] -= diffRealDim;
		double logPmm = base.f.eval(p);
		p[dim+i] += diffRealI;
		double logPmp = base.f.eval(p);
			
		hessRow[i] =  (logPpp - logPpm - logPmp + logPmm) / diffRealI / diffRealDim;
		System.out.print(".");
		// The +1 stops a modulo by zero when nRemaining is under 10. With 25 columns, progress
		// prints every 3rd column.
		if(i % (nRemaining/10+1) == 0){
			System.out.println((100*i/nRemaining) + "% complete.");
		}
	}
	System.out.println("100% complete.");
	
	//Send the results back to the master via the comms
	synchronized(comms){
		ByteBuffer outPacket = comms.packetStart(16 + 8*nRemaining);
		outPacket.put((byte)6);
		outPacket.put(moduleID);
		outPacket.put(CMD_FO_HESSIAN_ROW_DONE);
		outPacket.putInt(lastInitCycleID);
		outPacket.putInt(dim);
		comms.putArray1D(hessRow);
		comms.packetDone();
	}
}

/**Perform a multi dimensional section search**/
private void multiSectionReq(CommsLine2 comms, ByteBuffer packet) {
	int cycleID = packet.getInt();
	int dim = packet.getInt();
	double[] centralPos = (double[]) comms.getArray1D();
	double[] vector = (double[]) comms.getArray1D();
	double normMin = packet.getDouble();
	double normMax = packet.getDouble();
	int nScan = packet.getInt();

	
}


/**Checks that a dimension index lies within the last stored starting point**/
private boolean isValidDim(int dim){
	// The start point is null until the first init, so every request before it is rejected here.
	return lastInitPosReal != null && dim >= 0 && dim < lastInitPosReal.length;
}

/**Shut down hook - does nothing **/
public void shutdown() { }
}
