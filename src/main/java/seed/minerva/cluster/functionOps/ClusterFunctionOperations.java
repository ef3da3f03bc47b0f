/*
 * Farms out per-dimension evaluations of a log-probability function to cluster slaves and collects
 * the results. Each public operation calls startCycle to pick a fresh random cycle ID, stores its
 * parameters, then calls spinCycle, which records the start position and operation code, queues
 * every dimension index and tries to send each slave an init packet. Once a slave's init response
 * carries the current cycle ID, checkNextCalcRequest hands it batches of dimensions from the
 * shared queue. Result packets are checked against cycle, operation and dimension, then stored or
 * streamed and counted, while spinCycle blocks and polls every five seconds until the count
 * reaches the number of dimensions.
 */
package seed.minerva.cluster.functionOps;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.minerva.GraphicalModel;
import seed.minerva.LogPdfFunction;
import seed.minerva.RandomManager;
import seed.minerva.cluster.common.MasterModule;
import seed.minerva.cluster.common.MinervaClusterMaster;
import seed.minerva.cluster.common.SlaveInfo;
import seed.minerva.cluster.comms.CommsLine2;

import otherSupport.NotImplementedException;

public class ClusterFunctionOperations implements MasterModule
{

	private static final int DBG_LEVEL_NONE = 0;
	private static final int DBG_LEVEL_INIT = 1;
	private static final int DBG_LEVEL_COMMS = 2;
	private static final int DBG_LEVEL_TIMING = 3;

	/**
	 * Attaches an FOSlaveInfo to the slave on first use, replacing a moduleInfo of any other type;
	 * locking on the slave stops two threads from each creating their own instance.
	 */
	private FOSlaveInfo getFOSlaveInfo(SlaveInfo slave)
	{
		synchronized (slave)
		{
			if (slave.moduleInfo == null || (!(slave.moduleInfo instanceof FOSlaveInfo)))
			{
				slave.moduleInfo = new FOSlaveInfo();
			}
			return (FOSlaveInfo) slave.moduleInfo;
		}
	}

	private int dbgLevel = DBG_LEVEL_TIMING;

	/**
	 * Zero until the first cycle; startCycle then sets a random positive value that differs from
	 * the previous one, so responses from an older cycle fail checkResponseCycleID.
	 */
	private int currentCycleID = 0;
	private double[] currentCycleInitPos = null;
	/**
	 * Negative means no operation is running, and checkNextCalcRequest sends nothing; the public
	 * methods use 2 (ranges), 3 (scans) and 5 (Hessian).
	 */
	private byte currentCycleOperation = -1;
	private double currentCycleInitLogPLocal = Double.NaN;

	/**
	 * Dimension indices not yet handed to any slave; it is polled from response handling and
	 * refilled by slaveLost, so it needs a concurrent queue.
	 */
	private ConcurrentLinkedQueue<Integer> dimsUnassigned = new ConcurrentLinkedQueue<>();

	/**
	 * Layout depends on the operation: ranges use [2][n][2] (real, normalised), scans use [2][n][]
	 * (x, logP), the Hessian uses [1][n][n].
	 */
	private double[][][] cycleResults;

	private BinaryMatrixWriter onTheFlyWriterA = null;
	private BinaryMatrixWriter onTheFlyWriterB = null;

	/**
	 * Incremented under cycleLock by response handling but read without a lock by the spinCycle
	 * poll, so it is volatile.
	 */
	private volatile int nDoneThisCycle;

	private double normMin;
	private double normMax;
	private double normDiff;
	private double tolerence;
	private int nSteps;

	Object cycleLock = new Object();

	/**
	 * Recomputed by spinCycle for each cycle from the number of dimensions and slaves.
	 */
	private int rowsPerDispatch = 10;
	private int maxRowsPerDispatch = Integer.MAX_VALUE;

	private MinervaClusterMaster master;

	private byte[] graphData;

	private BinaryMatrixWriter dbgOut = null;

	private GraphicalModel g;
	private LogPdfFunction f;
	private OpFuncLinearTransform tf;

	public ClusterFunctionOperations(MinervaClusterMaster master, GraphicalModel g, LogPdfFunction f, OpFuncLinearTransform tf)
	{
		this.master = master;
		this.g = g;
		this.f = f;
		this.tf = tf;
		master.registerModule(this);
		master.setGraph(null);
	}

	/**
	 * On a mismatch the slave is marked as initialised for the response's cycle, not the current
	 * one, so checkCalcInitRequest sees it is out of date and resends the init for the current
	 * cycle.
	 */
	private boolean checkResponseCycleID(FOSlaveInfo foInfo, int cycleID)
	{
		if (cycleID == this.currentCycleID)
		{
			return true;
		}
		else
		{
			synchronized (foInfo)
			{
				foInfo.lastInitCycleIDSent = -1;
				foInfo.lastInitCycleID = cycleID;
			}
			return false;
		}
	}

	@Override
	public boolean moduleInstruction(byte insCode, SlaveInfo slave, ByteBuffer packet)
	{
		CommsLine2 comms = slave.comms;
		FOSlaveInfo foInfo = getFOSlaveInfo(slave);

		boolean handled = false;
		switch (insCode)
		{

		case 11:
			{
				// Init response payload: the cycle ID, then the slave's logP at the initial
				// position.
				int cycleID = packet.getInt();
				double initLogPRemote = packet.getDouble();

				handled = true;

				if (!checkResponseCycleID(foInfo, cycleID))
				{
					System.err.println(comms.idStr() + ": init response with cycleID " + cycleID + " but we're on " + currentCycleID);
					break;
				}

				// Relative difference against the mean of the two values, e.g. remote -100 and
				// local -101 give 2*1/201, about 0.00995; a large difference is only logged and
				// the init is still accepted.
				double fdiff = Math.abs(2 * (initLogPRemote - currentCycleInitLogPLocal) / (initLogPRemote + currentCycleInitLogPLocal));
				if (fdiff > MinervaClusterMaster.evalCheckMaxFractionalDifference)
				{
					System.out.println(slave.comms.idStr() + ": Slave init returned a different logP at same position. remote = " + initLogPRemote + ", local = "
							+ currentCycleInitLogPLocal + ", fdiff = " + fdiff);
				}

				synchronized (foInfo)
				{
					foInfo.lastInitCycleIDSent = -1;
					foInfo.lastInitCycleID = cycleID;
					// Requests from an earlier cycle are dropped so checkNextCalcRequest can
					// dispatch a fresh batch.
					foInfo.reqsSent.clear();
				}
				System.out.println(slave.comms.idStr() + ": Slave init done and eval init pos OK.");
			}
			break;

		case 12:
		case 13:
		case 14:
		case 15:

			// Every result carries the cycle ID and dimension; each payload field is read in full
			// before the checks below, so a rejected response has still been consumed.
			int cycleID = packet.getInt();
			int responseDim = packet.getInt();

			double xLeftReal = Double.NaN;
			double xLeftNorm = Double.NaN;
			double logPLeft = Double.NaN;
			double xRightReal = Double.NaN;
			double xRightNorm = Double.NaN;
			double logPRight = Double.NaN;

			double[] xRealScan = null;
			double[] logPScan = null;
			double[] hessianRow = null;

			int nBisects = -1;

			int op = -1;

			// each result instruction answers one operation type
			switch (insCode)
			{
			case 12:

				// Code 12 answers the range search: left and right bounds in real and normalised
				// coordinates, plus the number of bisections used.
				op = 2;

				xLeftReal = packet.getDouble();
				xLeftNorm = packet.getDouble();
				logPLeft = packet.getDouble();
				xRightReal = packet.getDouble();
				xRightNorm = packet.getDouble();
				logPRight = packet.getDouble();
				nBisects = packet.getInt();

				break;
			case 13:
				op = 3;

				double xReal0 = packet.getDouble();
				double xReal1 = packet.getDouble();
				int nScan = packet.getInt();

				// The scan's x values are rebuilt from its endpoints and count, e.g. 0, 1 and 5
				// give 0, 0.25, 0.5, 0.75, 1.
				xRealScan = OneLiners.linSpace(xReal0, xReal1, nScan);

				logPScan = (double[]) comms.getArray1D();

				break;

			case 14:
				op = 4;
				break;

			case 15:
				op = 5;
				hessianRow = (double[]) comms.getArray1D();
				break;

			}

			handled = true;

			if (!checkResponseCycleID(foInfo, cycleID))
			{
				System.err.println(comms.idStr() + ": op " + op + " response with cycleID " + cycleID + " but we're on " + currentCycleID);
				break;
			}

			// A response for the current cycle but another operation is discarded without being
			// counted.
			if (this.currentCycleOperation != op)
			{
				System.err.println(comms.idStr() + ": op " + op + " response with current cycleID but we're doing operation " + currentCycleOperation);
				break;
			}

			if (currentCycleInitPos == null || responseDim < 0 || responseDim >= currentCycleInitPos.length)
			{
				System.err.println(comms.idStr() + ": op " + op + " response for dim " + responseDim + " which is out of range.");
				break;
			}

			// The row for dimension d must hold at least n-d values, from the diagonal to the last
			// column.
			if (insCode == 15 && (hessianRow == null || hessianRow.length < currentCycleInitPos.length - responseDim))
			{
				System.err.println(comms.idStr() + ": op " + op + " response for dim " + responseDim + " has a hessian row of the wrong length.");
				break;
			}

			switch (insCode)
			{
			case 12:

				this.cycleResults[0][responseDim][0] = xLeftReal;
				this.cycleResults[0][responseDim][1] = xRightReal;
				this.cycleResults[1][responseDim][0] = xLeftNorm;
				this.cycleResults[1][responseDim][1] = xRightNorm;
				System.out.println(slave.comms.idStr() + ": range done for dim " + responseDim + " in " + nBisects + " bisects: left=" + xLeftReal + ", right=" + xRightReal + ".");
				break;

			case 13:
				// Null when writeConditionals streams rows to files instead of keeping them.
				if (this.cycleResults != null)
				{
					this.cycleResults[0][responseDim] = xRealScan;
					this.cycleResults[1][responseDim] = logPScan;
				}

				if (this.onTheFlyWriterA != null)
				{
					this.onTheFlyWriterA.writeRow(responseDim, xRealScan);
				}
				if (this.onTheFlyWriterB != null)
				{
					this.onTheFlyWriterB.writeRow(responseDim, logPScan);
				}

				System.out.println(slave.comms.idStr() + ": conditional scan done for dim " + responseDim + ".");
				break;

			// Code 14 stores nothing; the response is only counted.
			case 14:
				break;

			case 15:
				// row holds the upper triangle from the diagonal onwards, mirrored into the symmetric matrix
				int n = currentCycleInitPos.length - responseDim;
				// E.g. with 3 dimensions and dim 1, a row [h11, h12] fills (1,1), then both (2,1)
				// and (1,2).
				for (int i = 0; i < n; i++)
				{
					cycleResults[0][responseDim + i][responseDim] = hessianRow[i];
					cycleResults[0][responseDim][responseDim + i] = hessianRow[i];
				}
				break;
			}

			synchronized (cycleLock)
			{
				nDoneThisCycle++;
			}

			if (master.getDebugLevel() >= DBG_LEVEL_COMMS)
			{
				System.out.println(comms.idStr() + ": Done calc " + responseDim);
			}
			else
			{
				// Below the comms debug level, progress prints one mark per result and the running
				// total every 50th.
				if (nDoneThisCycle % 50 == 0)
				{
					System.out.println("[#" + nDoneThisCycle + "]");
				}
				else
				{
					System.out.print("#");
				}
			}

			synchronized (foInfo)
			{
				// Once every requested dimension has been answered, reqsSent is empty and the next
				// batch can be dispatched.
				for (int i = 0; i < foInfo.reqsSent.size(); i++)
				{
					if (foInfo.reqsSent.get(i) == responseDim)
					{
						foInfo.reqsSent.remove(i);
					}
				}
			}

			break;

		default:
			System.err.println("WARNING: Unrecognised command " + insCode + " from function operations module.");
			handled = false;
			break;
		}

		// Every instruction, handled or not, is followed by an attempt to send an init and the
		// next batch, which keeps the slave busy.
		slaveStatusUpdate(slave);

		return handled;
	}

	@Override
	public void slaveStatusUpdate(SlaveInfo slave)
	{
		checkCalcInitRequest(slave);
		checkNextCalcRequest(slave);
	}

	/**
	 * Sends at most one init per cycle, and only after the slave holds the current graph;
	 * lastInitCycleIDSent stops a resend while the response is awaited.
	 */
	private void checkCalcInitRequest(SlaveInfo slave)
	{
		FOSlaveInfo foInfo = getFOSlaveInfo(slave);
		synchronized (foInfo)
		{
			if (foInfo.initFailed)
			{
				return;
			}

			if (foInfo.lastInitCycleID == this.currentCycleID || foInfo.lastInitCycleIDSent == this.currentCycleID)
			{
				return;
			}
			if (!master.slaveHasCorrectGraph(slave))
			{
				return;
			}

			if (master.getDebugLevel() >= DBG_LEVEL_COMMS)
			{
				System.out.println("Sending LG row calc INIT request.");
			}

			double[] initPos = currentCycleInitPos;

			synchronized (slave.comms)
			{
				ByteBuffer out = slave.comms.packetStart(8 + 4 + 8 * initPos.length);
				// header: two module bytes, then the instruction
				out.put((byte) 6);
				out.put((byte) 6);
				out.put((byte) 1);
				out.putInt(this.currentCycleID);
				slave.comms.putArray1D(initPos);
				slave.comms.packetDone();
			}
			foInfo.lastInitCycleIDSent = this.currentCycleID;
		}
	}

	/**
	 * Dispatches one batch at a time: nothing goes out while earlier requests are unanswered or
	 * before the slave has acknowledged this cycle's init.
	 */
	public void checkNextCalcRequest(SlaveInfo slave)
	{

		if (this.currentCycleOperation < 0)
		{
			return;
		}
		FOSlaveInfo foInfo = getFOSlaveInfo(slave);
		synchronized (foInfo)
		{
			if (foInfo.reqsSent.size() > 0)
			{
				return;
			}
			if (foInfo.lastInitCycleID != this.currentCycleID)
			{
				return;
			}

			for (int i = 0; i < rowsPerDispatch; i++)
			{
				Integer nextDim = dimsUnassigned.poll();
				if (nextDim == null)
				{
					// When the queue runs dry the batch stops early; dimensions already sent in
					// this batch stay recorded in reqsSent.
					return;
				}

				if (master.getDebugLevel() > DBG_LEVEL_COMMS)
				{
					System.out.println(slave.comms.idStr() + ": Sending calc request for dim " + nextDim);
				}

				// Request payloads follow the header: op 2 adds the normalised bounds, tolerance
				// and bisection limit, op 3 the bounds and scan count, op 4 only the dimension, op
				// 5 the step normDiff.
				switch (this.currentCycleOperation)
				{
				case 2:
					synchronized (slave.comms)
					{
						ByteBuffer out = slave.comms.packetStart(3 + 4 + 4 + 3 * 8 + 4);
						out.put((byte) 6);
						out.put((byte) 6);
						out.put((byte) 2);
						out.putInt(this.currentCycleID);
						out.putInt(nextDim);
						out.putDouble(normMin);
						out.putDouble(normMax);
						out.putDouble(tolerence);
						out.putInt(nSteps);
						slave.comms.packetDone();
					}
					break;
				case 3:
					synchronized (slave.comms)
					{
						ByteBuffer out = slave.comms.packetStart(3 + 4 + 4 + 2 * 8 + 4);
						out.put((byte) 6);
						out.put((byte) 6);
						out.put((byte) 3);
						out.putInt(this.currentCycleID);
						out.putInt(nextDim);
						out.putDouble(normMin);
						out.putDouble(normMax);
						out.putInt(nSteps);
						slave.comms.packetDone();
					}
					break;
				case 4:
					synchronized (slave.comms)
					{
						ByteBuffer out = slave.comms.packetStart(-1);
						out.put((byte) 6);
						out.put((byte) 6);
						out.put((byte) 4);
						out.putInt(this.currentCycleID);
						out.putInt(nextDim);
						slave.comms.packetDone();
					}
					break;
				case 5:
					synchronized (slave.comms)
					{
						ByteBuffer out = slave.comms.packetStart(3 + 4 + 4 + 8);
						out.put((byte) 6);
						out.put((byte) 6);
						out.put((byte) 5);
						out.putInt(this.currentCycleID);
						out.putInt(nextDim);
						out.putDouble(normDiff);

						slave.comms.packetDone();
					}
					break;
				case 6:
					throw new NotImplementedException();
				default:
					throw new IllegalArgumentException("Unreocgnised operation " + currentCycleOperation);

				}
				// Recorded per dimension so slaveLost can put it back in the queue.
				foInfo.reqsSent.add(nextDim);

			}

		}
	}

	/**
	 * Builds a per-slave summary: G, {G} or g for graph done, sent or missing; I, {I} or i for the
	 * same states of the init; and the pending request count in parentheses.
	 */
	private String getStatusInfoString()
	{
		String statusStr = "\nStatus:";
		int nReqsDone;
		List<SlaveInfo> slaves = master.getActiveSlaves();
		int i = 0;
		int nGraphDone = 0;
		int nGraphSent = 0;
		int nInitDone = 0;
		int nInitSent = 0;
		int nReqsPending = 0;
		for (SlaveInfo slave : slaves)
		{
			statusStr += "[" + slave.comms.idStr() + ":";

			FOSlaveInfo foInfo = getFOSlaveInfo(slave);

			if (master.getCurrentGraphCRC() == null)
			{
				statusStr += "g";
			}
			else if (slave.lastGraphDeserialsedCRC != null && slave.lastGraphDeserialsedCRC.getValue() == master.getCurrentGraphCRC().getValue())
			{
				statusStr += "G";
				nGraphDone++;
			}
			else if (slave.lastGraphSentCRC != null && slave.lastGraphSentCRC.getValue() == master.getCurrentGraphCRC().getValue())
			{
				statusStr += "{G}";
				nGraphSent++;
			}
			else
			{
				statusStr += "g";
			}

			synchronized (foInfo)
			{

				if (foInfo.lastInitCycleID == this.currentCycleID)
				{
					statusStr += "I";
					nInitDone++;
				}
				else if (foInfo.lastInitCycleIDSent == this.currentCycleID)
				{
					statusStr += "{I}";
					nInitSent++;
				}
				else
				{
					statusStr += "i";
				}

				statusStr += "(" + foInfo.reqsSent.size() + ")";
				nReqsPending += foInfo.reqsSent.size();
			}

			statusStr += "] ";
			if (i % 10 == 9)
			{
				statusStr += "\n";
			}
			i++;
		}
		statusStr += "\n";
		statusStr += "nTotal = " + slaves.size() + ", nGraphDone = " + nGraphDone + "(" + nGraphSent + " pending)" + ", nInitDone = " + nInitDone + "(" + nInitSent + " pending)" + "\n";

		// Rows done are total minus queued minus pending, e.g. 100 dims with 20 queued and 10
		// pending gives 70.
		nReqsDone = this.currentCycleInitPos.length - dimsUnassigned.size() - nReqsPending;
		statusStr += "Rows done: " + nReqsDone + " / " + this.currentCycleInitPos.length + " (" + nReqsPending + " pending)" + "\n";

		return statusStr;
	}

	/**
	 * Clears the operation first so no requests go out with stale parameters while the caller sets
	 * up the new ones.
	 */
	private void startCycle()
	{
		this.currentCycleOperation = -1;
		dimsUnassigned.clear();

		master.getCommsManager().doCycleInThread(false);

		synchronized (this.cycleLock)
		{
			int newCycleID = 0;
			do
			{
				newCycleID = (int) RandomManager.instance().nextUniform(1, Integer.MAX_VALUE);
			} while (newCycleID == this.currentCycleID);

			this.currentCycleID = newCycleID;
		}
	}

	/**
	 * Blocks the calling thread until every dimension of the cycle has been counted.
	 */
	private void spinCycle(double[] initPos, byte operationID)
	{
		this.currentCycleInitPos = initPos;
		this.currentCycleOperation = operationID;

		int nSlaves = master.getActiveSlaves().size();
		// E.g. 100 dims and 3 slaves give 100/13 = 7 rows per batch; the result is at least 1 and
		// at most maxRowsPerDispatch.
		rowsPerDispatch = Math.min(maxRowsPerDispatch, Math.max(1, initPos.length / (4 * nSlaves + 1)));
		dimsUnassigned.clear();

		// Local reference value that slave init responses are compared against.
		currentCycleInitLogPLocal = tf.eval(initPos);

		master.setGraph(this.g);

		master.forceGraphDistributionCheck();

		int nDims = initPos.length;

		dimsUnassigned.clear();

		for (int i = 0; i < nDims; i++)
		{
			dimsUnassigned.offer(i);
		}

		// Slaves that do not yet hold the graph are skipped here and picked up later through
		// slaveStatusUpdate.
		for (SlaveInfo slave : master.getActiveSlaves())
		{
			checkCalcInitRequest(slave);
		}

		nDoneThisCycle = 0;

		do
		{
			try
			{
				Thread.sleep(5000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new RuntimeException("FO master cycle '" + this.currentCycleID + "' interrupted.");
			}

			System.out.println(getStatusInfoString());

			// Once the count reaches the dimension total, nothing may remain queued or pending on
			// any slave, otherwise the cycle fails.
			if (nDoneThisCycle >= nDims)
			{
				if (!dimsUnassigned.isEmpty())
				{
					throw new RuntimeException(nDoneThisCycle + " of " + nDims + " dims have been calced, but there are " + dimsUnassigned.size() + " left to assign!?!");
				}
				for (SlaveInfo slave : master.getActiveSlaves())
				{
					FOSlaveInfo foInfo = getFOSlaveInfo(slave);
					synchronized (foInfo)
					{
						if (foInfo.reqsSent.size() > 0)
						{
							throw new RuntimeException(nDoneThisCycle + " of " + nDims + " dims have been calced, but there are " + foInfo.reqsSent.size() + " still assigned to "
									+ slave.comms.getRemoteID());
						}
					}
				}
			}

		} while (nDoneThisCycle < nDims);

		if (this.master.getDebugLevel() >= DBG_LEVEL_INIT)
		{
			System.out.println("FO Master cycle '" + this.currentCycleID + "' complete.");
		}
	}

	/**
	 * Returns [0][d] = {left, right} in real coordinates and [1][d] the same bounds normalised.
	 */
	public double[][][] getConditionalRanges(double[] initPos, double normMin, double normMax, double tolerence, int maxBisects)
	{
		startCycle();

		this.normMin = normMin;
		this.normMax = normMax;
		this.tolerence = tolerence;
		this.nSteps = maxBisects;
		this.onTheFlyWriterA = null;
		this.onTheFlyWriterB = null;

		cycleResults = new double[2][initPos.length][2];

		spinCycle(initPos, (byte) 2);

		return cycleResults;
	}

	/**
	 * Returns [0][d] the scanned x values and [1][d] the matching logP values.
	 */
	public double[][][] getConditionals(double[] initPos, double normMin, double normMax, int nScan)
	{
		startCycle();

		this.normMin = normMin;
		this.normMax = normMax;
		this.nSteps = nScan;
		this.onTheFlyWriterA = null;
		this.onTheFlyWriterB = null;

		cycleResults = new double[2][initPos.length][];

		spinCycle(initPos, (byte) 3);

		return cycleResults;
	}

	/**
	 * Rows are written to the two files as responses arrive, in arrival order, each tagged with
	 * its dimension index; nothing is kept in memory.
	 */
	public void writeConditionals(String writeAsYouGoPrefix, double[] initPos, double normMin, double normMax, int nScan)
	{
		startCycle();

		this.normMin = normMin;
		this.normMax = normMax;
		this.nSteps = nScan;
		this.onTheFlyWriterA = new BinaryMatrixWriter(writeAsYouGoPrefix + "xReal.bin", nScan + 1);
		this.onTheFlyWriterB = new BinaryMatrixWriter(writeAsYouGoPrefix + "logP.bin", nScan + 1);

		cycleResults = null;

		spinCycle(initPos, (byte) 3);

		this.onTheFlyWriterA.close();
		this.onTheFlyWriterB.close();
	}

	/**
	 * Each slave response fills one row and its mirrored column, so the returned matrix is
	 * symmetric.
	 */
	public double[][] getHessian(double[] initPos, double normDiff)
	{
		startCycle();

		this.normDiff = normDiff;
		this.cycleResults = new double[1][initPos.length][initPos.length];

		spinCycle(initPos, (byte) 5);

		return this.cycleResults[0];
	}

	@Override
	public byte getModuleID()
	{
		return 6;
	}

	@Override
	public void shutdown()
	{
	}

	@Override
	public void slaveAdded(SlaveInfo slave)
	{
	}

	/**
	 * Every dimension still pending on the lost slave goes back to the queue for another slave to
	 * take.
	 */
	@Override
	public void slaveLost(SlaveInfo slave)
	{
		int i = 0;
		FOSlaveInfo foInfo = getFOSlaveInfo(slave);
		synchronized (foInfo)
		{
			for (Integer dim : foInfo.reqsSent)
			{
				dimsUnassigned.offer(dim);
				i++;
			}
		}
		System.out.println("Lost slave " + slave.comms.idStr() + ", " + i + " assigned calcs will be reassigned.");
	}

	/**
	 * Takes effect when the next spinCycle computes rowsPerDispatch.
	 */
	public void setMaxRowsPerDispatch(int maxRowsPerDispatch)
	{
		this.maxRowsPerDispatch = maxRowsPerDispatch;
	}
}
