/*
 * Runs the master side of a compute cluster: it accepts slave connections through a CommsManager,
 * serialises a GraphicalModel and ships it to slaves, and checks that each slave evaluates the
 * model to the same logP as the master. Slave traffic arrives in packetReceived as a leading
 * instruction byte plus fields; replies change per-slave SlaveInfo state or are handed on to
 * registered MasterModule objects. Large payloads go through distributePacket, which asks one
 * slave to forward a copy to the other slaves it is linked to and re-routes the rest. The expected
 * order is setGraph, then transmitGraph or forceGraphDistributionCheck, then an optional
 * setEvalCheckOnGraphComplete; slaves that join later get the current graph and check when they
 * announce themselves.
 */
package seed.minerva.cluster.common;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import oneLiners.OneLiners;

import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.minerva.Graph;
import seed.minerva.GraphicalModel;
import seed.minerva.LogPdfFunction;
import seed.minerva.MinervaSettings;
import seed.minerva.Node;
import seed.minerva.ProbabilityNode;
import seed.minerva.ProbabilityNodeVisitor;
import seed.minerva.cluster.comms.CommsEventHandler;
import seed.minerva.cluster.comms.CommsLine2;
import seed.minerva.cluster.comms.CommsManager;
import seed.minerva.efitFlush.EfitFlushBJPsi;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

public class MinervaClusterMaster implements CommsEventHandler
{
	/**
	 * Largest accepted value of |2(a-b)/(a+b)| between two logP values. It is static, so it
	 * applies to every master, to the slave eval check and to the before/after-tidyUp check in
	 * getGraphData.
	 */
	public static double evalCheckMaxFractionalDifference = 1e-6;

	private CommsManager commsMan;

	public static final int DGB_LEVEL_NONE = 0;
	public static final int DBG_LEVEL_INIT = 1;
	public static final int DBG_LEVEL_COMMS = 2;
	public static final int DBG_LEVEL_TIMING = 3;
	/**
	 * Defaults to the highest level, so the INIT and COMMS messages below are printed unless
	 * setDebugLevel lowers it.
	 */
	private int dbgLevel = DBG_LEVEL_TIMING;

	/**
	 * Registered modules keyed by module ID. An instruction-6 packet goes to the module with the
	 * matching ID, and every module is told when a slave is added, lost or updated.
	 */
	HashMap<Byte, MasterModule> modules = new HashMap<Byte, MasterModule>();

	private boolean enableForwarding = true;
	/**
	 * When true, a target whose forwarding failed is only logged. When false, it is put on a
	 * resend list in the 118 handler.
	 */
	private boolean ignoreForwardingFailure = false; // failed fowarding causes us to re-send from master!

	/**
	 * Every connected slave, including ones that have not sent their ID yet. All access locks on
	 * the list itself, and getActiveSlaves hands out copies.
	 */
	private List<SlaveInfo> activeSlaves = new LinkedList<SlaveInfo>();

	/**
	 * Payloads sent via a forwarding primary, kept until the matching 118 response so that failed
	 * targets can be re-sent the same bytes.
	 */
	private ConcurrentHashMap<Long, ByteBuffer> forwardingPayloads = new ConcurrentHashMap<Long, ByteBuffer>(100);; // <payload ID, payload>
	/**
	 * Incremented while holding the lock on forwardingPayloads, so concurrent calls to
	 * distributePacket get distinct IDs.
	 */
	private long nextForwardPayloadID = 1;
	/**
	 * Serialised graph, its CRC, the model and its log-pdf functions are swapped together under
	 * the lock on this in setGraph. The CRC is what slaves echo back in 104 replies.
	 */
	private byte[] currentGraphData = null;
	private CRC32 currentGraphCRC = null;
	private GraphicalModel currentG = null;
	private LogPdfFunction currentF = null;
	private OpFuncLinearTransform currentTF = null;
	private boolean setupInterconnects = false;

	/**
	 * Position, master logP and normalisation flag of the eval check that is sent to each slave
	 * once it has deserialised the current graph. A null position means no check is sent.
	 */
	private double[] evalCheckOnGraphDonePos = null;
	private double evalCheckOnGraphDoneLogP = Double.NaN;
	private boolean evalCheckONGraphDonePosIsNormalised = false;

	public MinervaClusterMaster(boolean setupInterconnects)
	{
		// Uses the hosts file named by the minerva.cluster.hostsFile setting, which may be null
		// when unset.
		this(getDefaultClusterHostsFile(), setupInterconnects);
	}

	public MinervaClusterMaster(String hostsFile, boolean setupInterconnects)
	{
		try {
			// The manager is built with no handler, and connections from the hosts file are added
			// on port 7754. This instance becomes the handler only at the end, after
			// setupInterconnects has been set.
			commsMan = new CommsManager((CommsEventHandler) null, -1);
		}
		catch(IOException err) {
			throw new RuntimeException(err);
		}
		commsMan.addConnectionsFromHostsFile(hostsFile, 7754);
		this.setupInterconnects = setupInterconnects;
		commsMan.setEventHandler(this);
	}

	public int startMasterServer()
	{
		return startMasterServer(8854);
	}

	public int startMasterServer(int startPort)
	{
		try {
			// Passes startPort and startPort + 1000 as the bounds for the server. The returned
			// value is the port actually in use, which is also sent to slaves in the 112
			// target-info packet.
			commsMan.createServer(startPort, startPort + 1000);
		}
		catch(IOException err) {
			throw new RuntimeException(err);
		}
		return commsMan.getPort();
	}

	@Override
	public void commsLineAdded(CommsLine2 comms)
	{
		// A new line starts with no graph and no eval check. The SlaveInfo is attached to the line
		// so later callbacks can recover it with getAttachment.
		SlaveInfo slaveInfo = new SlaveInfo();
		slaveInfo.lastGraphDeserialsedCRC = null;
		slaveInfo.lastGraphSentCRC = null;
		slaveInfo.busyCount = 0;
		slaveInfo.evalCheckSentPos = null;
		slaveInfo.evalCheckSentLogP = Double.NaN;
		slaveInfo.evalCheckedOK = false;
		slaveInfo.comms = comms;
		comms.attach(slaveInfo);

		synchronized(activeSlaves) {
			activeSlaves.add(slaveInfo);
		}

		// Send (this) master's unique ID to the slave...
		// we will get a similar packet back from the slave,
		// which we will use to add them to the listing of
		// active slaves.
		String addr = commsMan.getAddress();
		synchronized(comms) {
			// Buffer size is the fixed fields (instruction, ID, master flag and port) plus room
			// for the address string.
			ByteBuffer out = comms.packetStart(14 + addr.length());
			out.put((byte) 112); // target info
			out.putInt(commsMan.getLocalID());
			out.put(((byte) (-1))); // flags the sender as a master
			comms.putString(addr);
			out.putInt(commsMan.getPort());
			comms.packetDone();
		}
	}

	@Override
	public void commsLineClosed(CommsLine2 comms)
	{
		System.out.println("Lost connection to slave " + comms.idStr());

		// Lines whose attachment is not a SlaveInfo are only logged.
		if(comms.getAttachment() == null || !(comms.getAttachment() instanceof SlaveInfo))
			return;

		SlaveInfo slave = (SlaveInfo) comms.getAttachment();

		// Remove the failed slave from our active slaves list.
		synchronized(activeSlaves) {
			while(activeSlaves.remove(slave));
		}

		for(Map.Entry<Byte, MasterModule> keyModulePair: modules.entrySet()) {
			MasterModule module = (MasterModule) keyModulePair.getValue();
			module.slaveLost(slave);
		}
	}

	@Override
	public void commsLineConnectFailed(CommsLine2 comms)
	{
		System.err.println("Connection to " + comms.idStr() + " failed.");
	}

	@Override
	public boolean packetReceived(CommsLine2 comms, ByteBuffer packet)
	{
		// Every packet starts with a one-byte instruction code. The switch below must read the
		// remaining fields in the same order and with the same widths the slave wrote them.
		byte insCode = packet.get();
		SlaveInfo slave = (SlaveInfo) comms.getAttachment();
		long crcValue;
		boolean handled = false;
		byte moduleID;
		MasterModule module;
		byte moduleCode;

		switch(insCode)
		{
		case 112: // target info
			int id = packet.getInt();
			boolean isMaster = packet.get() != 0;
			String remoteAddr = comms.getString();
			int remotePort = packet.getInt();
			if(dbgLevel >= DBG_LEVEL_INIT)
				System.out.print("Received target info: " + comms.idStr() + " becomes ");

			comms.setRemoteInfo(id, remoteAddr, remotePort);
			// From here on, the slave can be matched by ID in the interconnect and forwarding
			// lookups, which skip slaves without an ID.
			slave.hasRemoteID = true;

			if(dbgLevel >= DBG_LEVEL_INIT)
				System.out.println(comms.idStr());

			// check we do not already have a node with that ID...
			// reject if we do;
			synchronized(activeSlaves) {
				// A second slave announcing an ID already in use is taken off the list and closed.
				// The break after the loop then leaves the switch, so no graph or modules are
				// involved and handled stays false.
				boolean dropThrough = false;
				for(SlaveInfo testSlave: activeSlaves) {
					if(testSlave == slave)
						continue;
					if(testSlave.comms.getRemoteID() == slave.comms.getRemoteID()) {
						System.err.println("WARNING: Rejecting slave " + slave.comms.idStr() + " because it has the same ID as "
								+ testSlave.comms.idStr() + ".");
						activeSlaves.remove(slave);
						try {
							dropThrough = true;
							slave.comms.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				if(dropThrough)
					break;
			}

			// If a slave has a master-ID then it is a master
			// in itself and we cannot distribute work to it.
			if(isMaster) {
				throw new RuntimeException("Comms line is connected to another master.");
			}

			// Now the slave is added to the cluster, make it report
			// to us all the other slaves it connects to.
			if(setupInterconnects)
				sendInteconnectionTargets(comms);

			// Send current graph to the slave...
			transmitGraph(slave);

			// Call any modules...
			for(Map.Entry<Byte, MasterModule> keyModulePair: modules.entrySet()) {
				module = (MasterModule) keyModulePair.getValue();
				module.slaveAdded(slave);
			}
			handled = true;
			break;


		case 104: // deserialize complete
			crcValue = packet.getLong();

			handled = true;

			// Only a CRC equal to the one last sent to this slave is accepted. The sent CRC then
			// becomes the deserialised one, and any earlier eval check is discarded because it
			// belonged to the old graph.
			if(slave.lastGraphSentCRC != null && slave.lastGraphSentCRC.getValue() == crcValue)
			{
				if(currentGraphCRC == null || currentGraphCRC.getValue() != crcValue)
					System.err.println(comms.idStr() + " WARNING: Got a CMD_DESERIALIZE_COMPLETE which "
							+ "matches the last graph we sent that slave, but the current graph " +
							"is different!");

				synchronized(slave) {
					slave.lastGraphDeserialsedCRC = slave.lastGraphSentCRC;
					slave.lastGraphSentCRC = null;
					slave.evalCheckSentPos = null;
					slave.evalCheckSentLogP = Double.NaN;
					slave.evalCheckedOK = false;
				}

				if(dbgLevel >= DBG_LEVEL_COMMS)
					System.out.println("Slave " + comms.idStr() + " deserialsed the graph.");

				if(evalCheckOnGraphDonePos != null)
					sendEvalCheck(slave);

				// Counts down once for each graph the slave has acknowledged.
				slave.busyCount--;
			}
			else
			{
				System.err.println(comms.idStr() + " WARNING: Got a CMD_DESERIALIZE_COMPLETE for " +
						"a graph that wasn't the last one we sent it.");
			}
			break;

		case 105: // eval check complete
			double remoteLogP = packet.getDouble();

			synchronized(slave) {
				if(slave.evalCheckSentPos != null) {
					// check the logP is OK!
					double fracDiff = Math.abs(2*(slave.evalCheckSentLogP - remoteLogP)/(slave.evalCheckSentLogP + remoteLogP));
					if(dbgLevel >= DBG_LEVEL_COMMS)
						System.out.println(comms.idStr() + ": Eval check complete: local = " + slave.evalCheckSentLogP
							+ ", remote = " + remoteLogP + ", fracDiff = " + fracDiff + ", norm = " + slave.evalCheckSentIsNormalised);
					if(fracDiff > evalCheckMaxFractionalDifference
					|| Double.isInfinite(slave.evalCheckSentLogP)
					|| Double.isInfinite(remoteLogP)
					|| Double.isNaN(slave.evalCheckSentLogP)
					|| Double.isNaN(remoteLogP)) {

						System.err.println("\n******************************************\n"
							+ comms.idStr() + ": the evalution of evalCheck position was more than "
							+ evalCheckMaxFractionalDifference * 100.0 + " % different on the master as on the slave:\n"
							+ "Master: logP = " + slave.evalCheckSentLogP + "\n"
							+ "Slave: logP = " + remoteLogP + "\n"
							+ "Fractional Difference = " + fracDiff + "\n"
							+ "isNormalised = " + slave.evalCheckSentIsNormalised + "\n"
							+ "******************************************\n");

						slave.evalCheckedOK = false;

						// Send param info request...
						sendParamInfoReqeust(slave);
					}
					else
					{
						// On a pass, the sent position is cleared, so a repeated 105 from this
						// slave is ignored.
						slave.evalCheckedOK = true;
						slave.evalCheckSentPos = null;
						slave.evalCheckSentLogP = Double.NaN;
					}
				}
			}
			handled = true;
			break;

		case 120: // slave received an interconnect test
			int senderID = packet.getInt();
			System.out.println(comms.idStr() + ": Slave received interconnect test from slave ID " + senderID);
			handled = true;
			break;

		case 119: // slave sent an interconnect test
			int targetID = packet.getInt();
			System.out.println(comms.idStr() + ": Slave sent interconnect test to slave ID " + targetID);
			handled = true;
			break;

		case 13: // interconnect test request
			boolean startTest = packet.get() != 0;
			System.err.println("WARNING: Someone send us a interconnect test, (startTest = " + startTest
				+ "). Ignoring.");
			handled = true;
			break;

		case 113: // slave interconnect OK
			id = packet.getInt();
			String addr = comms.getString();
			int port = packet.getInt();
			if(dbgLevel >= DBG_LEVEL_COMMS)
				System.out.println("Slave " + comms.idStr() + " reports sucessful interconnect to " + addr + ":" + port
					+ " (id=" + id + ").");

			SlaveInfo target = null;
			synchronized(activeSlaves) {
				for(SlaveInfo test: activeSlaves) {
					// Finds the slave whose ID the reporter connected to. The link is stored on
					// the reporter only, so links are counted one direction at a time.
					if(test.hasRemoteID && test.comms.getRemoteID() == id) {
						target = test;
						break;
					}
				}
			}

			if(target == null) {
				System.err.println("Slave " + comms.getRemoteID() + " reported it connected to a slave with id " + id
					+ " but I can't find that in the active slaves list.");
			}
			else {
				synchronized(slave) {
					slave.interconnectedSlaves.add(target);
				}
			}
			handled = true;
			break;

		case 114: // slave interconnect failed
		case 115: // slave interconnect lost
			id = packet.getInt();
			addr = comms.getString();
			port = packet.getInt();
			System.out.println("Slave " + comms.idStr() + " reports interconnect to " + addr + ":" + port
					+ " (id=" + id + ") failed or was dropped.");

			synchronized(slave) {
				target = null;
				// Both the failed case and the lost case remove the target from the reporter's
				// interconnect set, so distributePacket stops picking this reporter to forward to
				// it.
				for(SlaveInfo test: slave.interconnectedSlaves) {
					if(test.hasRemoteID && test.comms.getRemoteID() == id) {
						target = test;
						break;
					}
				}
				if(target != null)
					slave.interconnectedSlaves.remove(target);
				else {
					System.err.println("Couldn't find a slave with ID " + id + " in interconnects list of slave "
							+ comms.getRemoteID() + " but it reported that it had failed/dropped.");
				}
			}
			handled = true;
			break;

		case 116: // slave reloaded its environment
			if(dbgLevel >= DBG_LEVEL_INIT)
				System.out.println(comms.idStr() + ": Slave has cleared/reloaded its environment.");

			handled = true;
			break;

		case 6: // module instruction
			moduleID = packet.get();
			moduleCode = packet.get();
			module = (MasterModule) modules.get(moduleID);
			handled = false;
			if(module == null) {
				System.err.println(comms.idStr() + ": Slave sent command for module ID '" + moduleID
						+ "' for which no master module has registered");
				break;
			}
			// The module decides whether the packet counts as handled. Unknown module IDs leave
			// handled false.
			handled = module.moduleInstruction(moduleCode, slave, packet);
			break;

		case 109: // param info reply

			String remoteInfoText = comms.getString();
			String localInfoText = "";

			// Re-evaluates the stored check position with the master's current function: the
			// transformed one if the position is normalised, otherwise the plain one. Both the
			// original and the new logP are shown in the report.
			double logP = evalCheckONGraphDonePosIsNormalised ? currentTF.eval(evalCheckOnGraphDonePos) : currentF.eval(evalCheckOnGraphDonePos);
			localInfoText += "Original check logP = " + evalCheckOnGraphDoneLogP + ", recheck now = " + logP + "\n\n";

			if(evalCheckONGraphDonePosIsNormalised) {
				localInfoText += "posNorm, posReal (via tf.trackformBack()):\n";
				// Lists each coordinate in both the normalised and the real space, using currentTF
				// to convert in whichever direction is missing.
				double[] posReal = currentTF.transformBack(evalCheckOnGraphDonePos);
				for(int i=0; i<evalCheckOnGraphDonePos.length; i++)
					localInfoText += evalCheckOnGraphDonePos[i] + "\t" + posReal[i] + "\n";
			}
			else {
				localInfoText += "posNorm (via tf.trackform()), posReal:\n";
				double[] posNorm = currentTF.transform(evalCheckOnGraphDonePos);
				for(int i=0; i<evalCheckOnGraphDonePos.length; i++)
					localInfoText += posNorm[i] + "\t" + evalCheckOnGraphDonePos[i] + "\n";
			}

			localInfoText += "\n" + currentF.getParameterInformation(currentTF);

			// Get a list of active nodes...
			localInfoText += "\n\nActive node evaluations:\n";
			Graph root = currentG.getRootGraph();
			// Changes are pushed through the graph before the sort so the per-node logpdf values
			// below reflect the check position just evaluated.
			root.broadcastChanges();
			ProbabilityNodeVisitor visitor = new ProbabilityNodeVisitor();
			root.topologicalSort(visitor);
			List<ProbabilityNode> nodes = visitor.getVisitedNodes();
			for(ProbabilityNode node: nodes)
				localInfoText += node.getName() + ": " + node.logpdf() +"\n";

			System.err.println("\n\n"
					+ "------------ vvv ---------------------- CUT HERE ----------------- vvv -----------\n"
					+ "Retrieved param info text from failed slave " + comms.idStr() + ":\n"
					+ remoteInfoText + "\n\n"
					+ "Local info for evalCheck position:\n"
					+ localInfoText + "\n\n"
					+ "------------ ^^^ ---------------------- CUT HERE ----------------- ^^^ -----------\n"
					);

			// Both reports are also written to fixed names in the JVM temp directory, so each
			// failure overwrites the previous files.
			OneLiners.TextToFile(System.getProperty("java.io.tmpdir") + "/remoteInfo.txt", remoteInfoText);
			OneLiners.TextToFile(System.getProperty("java.io.tmpdir") + "/localInfo.txt", localInfoText);

			// Closes the line. Removal from activeSlaves and module notification then happen
			// through commsLineClosed.
			dropSlave(slave);

			handled = true;
			break;

		case 111: // log output from slave
			// Flag 1 goes to stdout as INFO. Flag 2 (WARNING), flag 3 (ERROR) and any other value
			// go to stderr.
			byte _flags = packet.get();
			String logMesg = comms.getString();
			String prependLogs = comms.idStr() + "-";
			PrintStream _out;
			switch(_flags) {
			case 1:
				prependLogs += "INFO: ";
				_out = System.out;
				break;
			case 2:
				prependLogs += "WARNING: ";
				_out = System.err;
				break;
			case 3:
				prependLogs += "ERROR: ";
				_out = System.err;
				break;
			default:
				prependLogs += "UNKNOWN-OUT: ";
				_out = System.err;
			}
			// Multi-line messages are split so that every line carries the slave prefix.
			String[] lines = logMesg.split("\n");
			for(String line: lines)
				_out.println(prependLogs + line);
			handled = true;
			break;

		case 118: // forwarding response
			long payloadID = packet.getLong();
			ByteBuffer payload = forwardingPayloads.get(payloadID);
			// Responses for unknown IDs leave handled false.
			if(payload == null) {
				System.err.println("WARNING: Ignoring fowarding response for payload '" + payloadID
						+ "' as we don't have a payload stored for that ID.");
				break;
			}

			int _nTargets = packet.getInt();
			int nOK = 0;
			ArrayList<SlaveInfo> resendList = new ArrayList<SlaveInfo>();
			for(int i=0;i<_nTargets;i++)
			{
				targetID = packet.getInt();
				byte sendStatus = packet.get();
				// Status 101 means the forward reached that target. Any other status sends the
				// target, if it is still active, to the resend list unless ignoreForwardingFailure
				// is set.
				if(sendStatus == 101)
					nOK++;
				else
				{
					target = null;
					synchronized(activeSlaves) {
						for(SlaveInfo testSlave: activeSlaves) {
							if(testSlave.comms.getRemoteID() == targetID) {
								target = testSlave;
								break;
							}
						}
					}
					if(target == null) {
						System.err.println("WARNING: Forwarding to target ID " + targetID + " via " + slave.comms.idStr()
							+ " failed, but we don't have that in out active slaves list anyway, so ignoring.");
					}
					else {
						if(ignoreForwardingFailure) {
							System.err.println("WARNING: Forwarding to target ID " + targetID + " via " + slave.comms.idStr()
								+ " failed and 'ignoreForwardingFailure' is set, so ignoring.");
						}
						else {
							System.err.println("WARNING: Forwarding to target " + target.comms.idStr() + " via " + slave.comms.idStr()
									+ " failed, adding to resend list.");
							resendList.add(target);
						}
					}
				}
			}
			// The payload is removed before resending. The resend goes through distributePacket,
			// which stores it again under a new ID.
			forwardingPayloads.remove(payloadID);
			if(dbgLevel >= DBG_LEVEL_INIT)
				System.out.println("Forwarding returned OK on " + nOK + " / " + _nTargets + " targets for payload " + payloadID + ".");
			if(resendList.size() > 0) {
				System.out.println(resendList.size() + " / " + _nTargets + " failed, so resending them.");
				// The first failed target becomes the preferred primary for the retry. If only one
				// target failed, it is written to directly.
				distributePacket(resendList.get(0), resendList, payload);
			}
			handled = true;
			break;

		default:
			handled = false;
		}

		// Every module sees a status update after every packet, including unhandled ones.
		for(Map.Entry<Byte, MasterModule> entry: modules.entrySet())
			entry.getValue().slaveStatusUpdate(slave);

		return handled;
	}

	public void sendParamInfoReqeust(SlaveInfo slave)
	{
		synchronized(slave.comms) {
			ByteBuffer out = slave.comms.packetStart(1);
			out.put((byte) 9); // param info request
			slave.comms.packetDone();
		}
	}

	public void sendInteconnectionTargets(CommsLine2 comms)
	{
		// Collects every other slave that has announced its ID. The receiving slave uses this list
		// to connect to them and reports each result with 113, 114 or 115.
		ArrayList<Object[]> targets = new ArrayList<Object[]>();
		synchronized(activeSlaves) {
			for(SlaveInfo slave: activeSlaves)
			{
				synchronized(slave) {
					if(slave.comms != comms && slave.hasRemoteID) {
						Object[] o = new Object[3];
						o[0] = (Integer) slave.comms.getRemoteID();
						o[1] = slave.comms.getRemoteHost();
						o[2] = (Integer) slave.comms.getRemotePort();
						targets.add(o);
					}
				}
			}
		}

		int n = targets.size();
		if(n <= 0)
			return;
		String[] addrs = new String[n];
		int[] ports = new int[n];
		int[] ids = new int[n];
		int arraysLen = 0;
		for(int i=0;i<n;i++) {
			Object[] o = targets.get(i);
			ids[i] = (Integer) o[0];
			addrs[i] = (String) o[1];
			ports[i] = (Integer) o[2];
			// For each target, reserves 12 bytes of fixed space plus the address length. The
			// packet adds 16 more bytes on top of this sum.
			arraysLen += 12 + addrs[i].length();
		}

		synchronized(comms) {
			ByteBuffer out = comms.packetStart(16 + arraysLen);
			out.put((byte) 8); // add interconnected slaves
			comms.putArray1D(ids);
			comms.putArray1D(addrs);
			comms.putArray1D(ports);
			comms.packetDone();
		}
	}

	public void distributePacket(SlaveInfo preferredPrimary, List<SlaveInfo> targets, ByteBuffer payload)
	{
		distributePacket(preferredPrimary, targets, payload, 0);
	}

	private void distributePacket(SlaveInfo preferredPrimary, List<SlaveInfo> targets, ByteBuffer payload, int depth)
	{
		// An empty list does nothing. A single target, or forwarding being off, means writing the
		// payload straight to each target's line.
		if(targets.size() <= 0)
			return;
		if(targets.size() == 1) {
			System.out.println("distributePacket() called for single target, sending direct.");
			targets.get(0).comms.addSpecialWrite(payload);
			return;
		}
		else if(!enableForwarding) {
			System.out.println("distributePacket(): Forwarding disabled, sending direct.");
			for(SlaveInfo target: targets)
				target.comms.addSpecialWrite(payload);
			return;
		}

		// If no preferred primary is specified, choose the slave with
		// the most of these targets in its interconnects list.
		if(preferredPrimary == null)
		{
			SlaveInfo proposedPrimary;
			int nInInterconnects;
			int mostNInInterconnects = 0;
			synchronized(activeSlaves){
				for(Iterator<SlaveInfo> it=activeSlaves.iterator(); it.hasNext(); ) {
					proposedPrimary = (SlaveInfo) it.next();
					nInInterconnects = 0;
					for(SlaveInfo target: targets)
					{
						// A slave can reach a target if it is that target or has it in its
						// interconnect set. For example, with targets {A, B, C}, a slave B linked
						// to A scores 2. Ties keep the first slave in list order, and a slave
						// reaching none is never chosen.
						if(proposedPrimary != target && !proposedPrimary.interconnectedSlaves.contains(target))
							continue;
						nInInterconnects++;
					}
					if(nInInterconnects > mostNInInterconnects) {
						preferredPrimary = proposedPrimary;
						mostNInInterconnects = nInInterconnects;
					}
				}
			}
			if(preferredPrimary == null)
			{
				// The message starts on stderr but the target names go to stdout.
				System.err.print("ERROR: Apparently, NONE of the active slaves can send to these targets: ");
				for(SlaveInfo target: targets) {
					System.out.print(target.comms.idStr() + ", ");
				}
				System.out.println();
				for(SlaveInfo target: targets)
					target.comms.addSpecialWrite(payload);
				return;
			}
			System.out.println("MASTER: Chosen " + preferredPrimary.comms.idStr()
				+ " as it has " + mostNInInterconnects + " of the " + targets.size()
				+ " of targets in interconnects list.");
		}

		// Split the targets into two lists: those we can contact via preferredPrimary,
		// and  those which will require re-routing.
		ArrayList<SlaveInfo> remainingTargets = new ArrayList<SlaveInfo>();
		ArrayList<SlaveInfo> targetsInList = new ArrayList<SlaveInfo>();
		for(SlaveInfo target: targets)
		{
			if(preferredPrimary != target && !preferredPrimary.interconnectedSlaves.contains(target)) {
				remainingTargets.add(target);
				continue;
			}
			targetsInList.add(target);
		}

		System.out.println("Primary " + preferredPrimary.comms.idStr()
			+ " for forwarding has " + targetsInList.size() + "/" + targets.size()
			+ " leaving " + remainingTargets.size() + " to re-route.");

		if(remainingTargets.size() > 0 && remainingTargets.size() < 10) {
			System.out.print("Targets requiring rerouting are: ");
			for(SlaveInfo target: remainingTargets) {
				System.out.print(target.comms.idStr() + ", ");
			}
			System.out.println();
		}

		// The payload must have been written up to its end. Flipping makes [0, limit) the whole
		// packet, and its first int must equal the byte count after that int. For example,
		// transmitGraph writes header L+6 into a buffer of L+10 bytes. Re-flipping after a put
		// works because put leaves the position at the limit.
		payload.flip();
		if(payload.getInt(0) != payload.limit() - 4)
			throw new RuntimeException("Payload packet size (first 4 bytes = " + payload.getInt(0)
					+ ") does not match actual size (" + (payload.limit() - 4) + ")");

		// Construct and send a message to the designated primary slave
		long payloadID;
		synchronized(forwardingPayloads) {
			payloadID = nextForwardPayloadID++;
		}
		forwardingPayloads.put(payloadID, payload);

		int payloadSize = payload.getInt(0);
		synchronized(preferredPrimary.comms) {
			// 13 bytes for the instruction, payload ID and target count, 4 bytes per target ID,
			// then the payload with its own 4-byte header. For example, 3 targets and payloadSize
			// 1000 give 13+12+4+1000 = 1029.
			ByteBuffer out = preferredPrimary.comms.packetStart(13 + (targetsInList.size() * 4) + 4 + payloadSize);
			out.put((byte) 12); // forward to N slaves
			out.putLong(payloadID);
			out.putInt(targetsInList.size());
			for(SlaveInfo target: targetsInList)
				out.putInt(target.comms.getRemoteID());
			out.put(payload);
			preferredPrimary.comms.packetDone();
		}

		// Done what we can, can we now rerout the remaining messages?
		if(remainingTargets.size() > 0) {
			// Each re-route picks a new primary for the targets the previous one could not reach.
			// After 10 levels, the rest are written to directly so the recursion always ends.
			if(depth >= 10) {
				System.err.println("WARNING: Tried to re-route packet distribution too many times, sending the rest directly");
				for(SlaveInfo target: remainingTargets)
					target.comms.addSpecialWrite(payload);
			}
			else
				distributePacket(null, remainingTargets, payload, depth+1);
		}
	}

	public void setGraph(GraphicalModel g)
	{
		// Clearing leaves currentG, currentF and currentTF in place. Only the data and CRC are
		// nulled, which stops transmitGraph sending anything.
		if(g == null)
		{
			currentGraphData = null;
			currentGraphCRC = null;
			System.out.println("MASTER: graph cleared, will not send to new slaves");
			return;
		}

		// Serialised outside the lock because getGraphData evaluates and tidies the model. It
		// throws if tidyUp changes the logP, in which case the current graph is left unchanged.
		byte[] graphData = getGraphData(g);
		synchronized(this) {
			currentG = g;
			currentGraphData = graphData;
			currentGraphCRC = new CRC32();
			currentGraphCRC.update(graphData);
			currentF = new LogPdfFunction(g);
			currentTF = currentF.getTransformedFunction();
		}
		System.out.println("MASTER: Set new graph with CRC32 = " + currentGraphCRC.getValue());
	}

	public void forceGraphDistributionCheck()
	{
		List<SlaveInfo> activeSlaves = getActiveSlaves();
		List<SlaveInfo> distributionList = new ArrayList<SlaveInfo>();

		for(SlaveInfo slave: activeSlaves)
		{
			synchronized(slave) {
				if(slave.comms == null)
				{
					continue;
				}
				// Picks slaves that lack the current graph and are not already waiting for it. A
				// slave whose lastGraphSentCRC equals the current CRC has a transfer in flight and
				// is skipped.
				if(currentGraphCRC != null && !slaveHasCorrectGraph(slave)
				&& (slave.lastGraphSentCRC == null
						|| currentGraphCRC.getValue() != slave.lastGraphSentCRC.getValue()))
				{
					distributionList.add(slave);
				}
			}
		}
		transmitGraph(distributionList);
	}

	public void transmitGraph(SlaveInfo target)
	{
		ArrayList<SlaveInfo> targets = new ArrayList<SlaveInfo>(1);
		targets.add(target);
		transmitGraph(targets);
	}

	public void transmitGraph(List<SlaveInfo> targets)
	{
		byte[] graphData;
		CRC32 crc;
		// Takes a consistent data/CRC pair even if setGraph runs at the same time.
		synchronized(this) {
			graphData = currentGraphData;
			crc = currentGraphCRC;
		}

		if(graphData == null)
			return;

		if(dbgLevel >= DBG_LEVEL_INIT)
			System.out.println("Sending graph to " + targets.size() + " slaves.");

		// Layout: a 4-byte size header, instruction 4, graph length, a 0xFF boolean flag, then the
		// bytes. For L bytes of graph the buffer is L+10 and the header holds L+6.
		ByteBuffer out = ByteBuffer.allocate(4 + graphData.length + 2 + 4);

		// payload size of command packet
		out.putInt(graphData.length + 2 + 4);
		out.put((byte) 4); // deserialize
		out.putInt(graphData.length);

		out.put(((byte) 0xFF)); // 0xFF = true

		// graph data itself
		out.put(graphData);

		for(SlaveInfo slave: targets)
		{
			// Each target is marked as expecting this CRC before sending, so a 104 reply can be
			// matched even if it arrives quickly.
			synchronized(slave) {
				slave.lastGraphDeserialsedCRC = null;
				slave.lastGraphSentCRC = crc;
				slave.evalCheckedOK = false;
			}
		}

		distributePacket(null, targets, out);
	}

	public void slaveEnvironmentReloadAll()
	{
		synchronized(activeSlaves) {
			for(SlaveInfo slave: activeSlaves)
				slaveEnvironmentReload(slave);
		}
	}

	public void slaveEnvironmentReload(SlaveInfo slave)
	{
		synchronized(slave.comms) {
			ByteBuffer out = slave.comms.packetStart(1);
			out.put((byte) 11); // reload environment
			slave.comms.packetDone();
		}
	}

	public static byte[] getGraphData(GraphicalModel g)
	{
		// Any EfitFlushBJPsi node is updated and frozen to its cache before the logP snapshot, so
		// the serialised state and the reference logP agree.
		for(Node n: g.getAllNodes()) {
			if(n instanceof EfitFlushBJPsi) {
				((EfitFlushBJPsi)n).update();
				((EfitFlushBJPsi)n).freezeToEquCache();
			}
		}

		// Get our own logP, so we know what the slave reports is sensible...
		double logPBeforeTidy = g.logPdf();

		// Debugging check to see if there's any functional evaluation going on
		// during the call to tidyUp(), if so we may get different results for
		// the two logp evaluations this creates (so for example, sum-of-log
		// caching causes a different result).
		Set<Node> obs = g.getAllNodes();

		double[] obsBeforeTidy = new double[obs.size()];
		double[][][] doubleMatrixBeforeTidy = new double[obs.size()][][];
		int i;
		boolean diff;

		i = 0;
		// Stores a per-node snapshot, by iteration position, of each probability node's logpdf or
		// each matrix/array/value's contents. It is only used in the failure report below. Nodes
		// that throw keep 0.0 or null.
		for(Node n: obs) {
			obsBeforeTidy[i] = 0.0;
			doubleMatrixBeforeTidy[i] = null;
			try {
				if(n instanceof ProbabilityNode)
					obsBeforeTidy[i] = ((ProbabilityNode) n).logpdf();
				else if(n instanceof DoubleMatrix)
					doubleMatrixBeforeTidy[i] = ((DoubleMatrix) n).getDoubleMatrix();
				else if(n instanceof DoubleArray)
					doubleMatrixBeforeTidy[i] = new double[][] {((DoubleArray) n).getDoubleArray()};
				else if(n instanceof DoubleValue)
					doubleMatrixBeforeTidy[i] = new double[][] {{((DoubleValue) n).getDouble()}};
			}
			catch(RuntimeException err) {}
			i++;
		}

		// tidyUp happens before serialising. The logP is re-evaluated afterwards both to
		// repopulate the local graph and to detect any change caused by tidying.
		g.tidyUp();

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		System.out.print("Serialising GraphicalModel to memory...");
		try {
			g.serializeState(bout, true,true);
		}
		catch(IOException e) {
			throw new RuntimeException(e);
		}
		System.out.println("done (" + bout.size() + " bytes).");

		byte[] graphData = bout.toByteArray();
		try {
			FileOutputStream fout;
			// A debug copy of the last serialised graph goes to the temp directory. Write failures
			// are ignored and do not affect the returned data.
			fout = new FileOutputStream(System.getProperty("java.io.tmpdir") + "/lastSerializedGraph.bin.zip");
			try {
				fout.write(graphData);
			}
			finally {
				fout.close();
			}
		}
		catch (IOException e) {
		}

		System.out.println("Checking graph logP is still the same (which will repopulate the local graph after tidyUp()). ");
		double logPAfterTidy = g.logPdf();
		double fdiff = Math.abs(2*(logPAfterTidy - logPBeforeTidy)/(logPAfterTidy + logPBeforeTidy));
		// The negated comparison also returns the data when fdiff is NaN. Only a difference above
		// the tolerance reaches the report and the exception.
		if(!(fdiff > evalCheckMaxFractionalDifference))
			return graphData;
		else
		{
			i = 0;
			System.err.println("-----------v---------------- Cut here -------------v---------------\n");
			System.err.println("Graph evaluation was too different before and after call to graph.tidyUp(), (see below for *** diff ***):\n");
			// Iterates the same set in the same order as the snapshot loop so index i lines up
			// with the stored values.
			for(Node n: obs) {
				diff = false;
				try {
					if(n instanceof ProbabilityNode) {
						double obsAfterTidy;
						if(n instanceof ProbabilityNode)
							obsAfterTidy = ((ProbabilityNode) n).logpdf();
						else
							obsAfterTidy = 0;
						System.err.println("ProbabilityNode " + n.getPath() + ": before = " + obsBeforeTidy[i]
								+ ", after = " + obsAfterTidy);
						diff = obsBeforeTidy[i] != obsAfterTidy;
					}
					else if(n instanceof DoubleMatrix) {
						diff = !Arrays.deepEquals(doubleMatrixBeforeTidy[i], ((DoubleMatrix) n).getDoubleMatrix());
						System.err.print("DoubleMatrix " + n.getPath());
					}
					else if(n instanceof DoubleArray) {
						diff = !Arrays.equals(doubleMatrixBeforeTidy[i][0], ((DoubleArray) n).getDoubleArray());
						System.err.println("DoubleMatrix " + n.getPath());
					}
					else if(n instanceof DoubleValue) {
						diff = doubleMatrixBeforeTidy[i][0][0] != ((DoubleValue) n).getDouble();
						System.err.print("DoubleMatrix " + n.getPath());
					}
					else {
						System.err.println("Node " + n.getPath() + ": Unknown/Generic type, cannot check");
					}
				}
				catch(RuntimeException err) {
					System.err.println("Node " + n.getPath() + ": Threw exception, cannot check");
				}
				if(diff)
					System.err.println("  <--- *************** diff ***************");
				else
					System.err.println();
				i++;
			}
			System.err.println("LogP before = " + logPBeforeTidy + "\n"
				+ "LogP after = " + logPAfterTidy + "\n"
				+ "fration difference = " + fdiff + "\n"
				+ "tolerated frac.diff. = " + evalCheckMaxFractionalDifference + "\n"
				+ "-----------^---------------- Cut here -------------^---------------");
			throw new RuntimeException("Graph evaluation was too different before and after call to graph.tidyUp(), (see above for *** diff ***):\n");
		}
	}

	public static String getDefaultClusterHostsFile() {
		return MinervaSettings.instance().getProperty("minerva.cluster.hostsFile", null);
	}

	public int getDebugLevel() {
		return dbgLevel;
	}

	public void setDebugLevel(int dbgLevel) {
		this.dbgLevel = dbgLevel;
	}

	public void setEnableForwarding(boolean enableForwarding) {
		this.enableForwarding = enableForwarding;
	}

	public void setIgnoreForwardingFailure(boolean ignoreForwardingFailure) {
		this.ignoreForwardingFailure = ignoreForwardingFailure;
	}

	public List<SlaveInfo> getActiveSlaves()
	{
		List<SlaveInfo> list;
		synchronized(activeSlaves) {
			list = new ArrayList<SlaveInfo>(activeSlaves);
		}
		return list;
	}

	public byte[] getCurrentGraphData() {
		return currentGraphData;
	}

	public CRC32 getCurrentGraphCRC() {
		return currentGraphCRC;
	}

	public CommsManager getCommsManager() {
		return commsMan;
	}

	public boolean waitForInterconnects()
	{
		return waitForInterconnects(10000, 2000);
	}

	public boolean waitForInterconnects(long timeoutBeforeAll, long timeoutAfterAll)
	{
		// Re-registers this instance as handler and runs the comms cycle so connection events keep
		// arriving while the loop polls.
		commsMan.setEventHandler(this);
		commsMan.doCycleInThread(false);

		int lastNInterconnectsDone = -1;
		long t0 = System.currentTimeMillis();
		while(true)
		{
			List<SlaveInfo> slaves = getActiveSlaves();
			int nSlaves = slaves.size();
			// Links are counted per direction, so n slaves need n(n-1). For example, 4 slaves need
			// 12 confirmed links.
			int totalInterconnects = nSlaves * (nSlaves-1);
			int nInterconnectsDone = 0;
			for(SlaveInfo slave: slaves) {
				nInterconnectsDone += slave.interconnectedSlaves.size();
			}

			// Uses the shorter grace period once every link is in, and the longer one while some
			// are still missing.
			long timeout = nInterconnectsDone >= totalInterconnects ? timeoutAfterAll : timeoutBeforeAll;

			// Set initial wait time (t0), if we get at least one new interconnect,
			// reset to zero.
			if(nInterconnectsDone > lastNInterconnectsDone)
				t0 = System.currentTimeMillis();

			System.out.println("Waiting for all interconnects to be confirmed: " + nInterconnectsDone + " of " + totalInterconnects
				+ " done for " + nSlaves + " slaves. Timeout in " + (t0 + timeout - System.currentTimeMillis()) + " ms.");

			// a negative timeout means do not timeout
			if(timeout >= 0 && System.currentTimeMillis() - t0 > timeout) {
				// Timed out waiting for further interconnects
				return nInterconnectsDone >= totalInterconnects;
			}

			try { Thread.sleep(500); } catch (InterruptedException e) {}
			lastNInterconnectsDone = nInterconnectsDone;
		}
	}

	public void testInterconnects(SlaveInfo slave)
	{
		if(slave == null) {
			// A null slave means every active slave is told to start the test. Slaves report each
			// test with 119 and 120.
			List<SlaveInfo> activeSlaves = getActiveSlaves();
			for(SlaveInfo target: activeSlaves)
				testInterconnects(target);
			return;
		}

		synchronized(slave.comms) {
			ByteBuffer out = slave.comms.packetStart(2);
			out.put((byte) 13); // interconnect test
			out.put((byte) 1); // true
			slave.comms.packetDone();
		}
	}

	public void registerModule(MasterModule module) {
		// A module with the same ID replaces the earlier one.
		modules.put(module.getModuleID(), module);
	}

	public void clearRegisteredModules() {
		modules.clear();
	}

	public void sendEvalCheck(SlaveInfo slave)
	{
		synchronized(slave.comms) {
			// The position is copied into the slave's state so a later setEvalCheckOnGraphComplete
			// does not change what its 105 reply is compared against.
			ByteBuffer out = slave.comms.packetStart(7 + evalCheckOnGraphDonePos.length * 8);
			out.put((byte) 5); // eval check request
			out.put((byte) (evalCheckONGraphDonePosIsNormalised ? -1 : 0));
			slave.comms.putArray1D(evalCheckOnGraphDonePos);
			slave.comms.packetDone();
		}
		synchronized(slave) {
			slave.evalCheckSentPos = evalCheckOnGraphDonePos.clone();
			slave.evalCheckSentLogP = evalCheckOnGraphDoneLogP;
			slave.evalCheckSentIsNormalised = evalCheckONGraphDonePosIsNormalised;
		}
	}

	public void setEvalCheckOnGraphComplete(double[] pos, double logP, boolean isNormalised)
	{
		// The fields are set before the NaN/infinity check, so a rejected position is still sent
		// later to slaves that finish deserialising.
		evalCheckOnGraphDonePos = pos;
		evalCheckOnGraphDoneLogP = logP;
		evalCheckONGraphDonePosIsNormalised = isNormalised;

		if(Double.isNaN(logP) || Double.isInfinite(logP))
			throw new IllegalArgumentException("Attemping to perform slave logP check at position where logP = " + logP + " on master.");

		List<SlaveInfo> slaves = getActiveSlaves();
		// Only slaves already holding the current graph are checked now. The others are checked in
		// the 104 handler once they acknowledge it.
		for(SlaveInfo slave: slaves) {
			if(slaveHasCorrectGraph(slave))
				sendEvalCheck(slave);
		}
	}

	public boolean slaveHasCorrectGraph(SlaveInfo slave)
	{
		// Compares CRC values, not objects. False if the slave has deserialised nothing or no
		// graph is set.
		if(slave.lastGraphDeserialsedCRC == null
		|| currentGraphCRC == null
		|| slave.lastGraphDeserialsedCRC.getValue() != currentGraphCRC.getValue())
			return false;

		return true;
	}

	public double[] getEvalCheckPos() {
		return evalCheckOnGraphDonePos;
	}

	public double getEvalCheckLogP() {
		return evalCheckOnGraphDoneLogP;
	}

	public void dropSlave(SlaveInfo slave)
	{
		try {
			// Closing the line triggers commsLineClosed, which does the list removal and module
			// notification.
			slave.comms.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
