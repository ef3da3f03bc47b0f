/*
 * Runs a cluster slave process that parses its command line, opens a listening server through a
 * CommsManager and, optionally, dials a master. It then answers packets whose first byte is an
 * instruction code, either handling them itself or passing them to the module with a matching ID.
 * A slave announcing itself as master becomes masterComms; graph, evaluation, info and
 * interconnect requests read or report through that line and the shared fields g, f and tf. An
 * idle timer ends the process when no master is attached, and shutdownToIdle returns everything to
 * that unattached state when the master goes away.
 */
package seed.minerva.cluster.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.mcmc.RandomManager;
import seed.minerva.Graph;
import seed.minerva.GraphicalModel;
import seed.minerva.LogPdfFunction;
import seed.minerva.MinervaSettings;
import seed.minerva.ProbabilityNode;
import seed.minerva.ProbabilityNodeVisitor;
import seed.minerva.cluster.comms.CommsEventHandler;
import seed.minerva.cluster.comms.CommsLine2;
import seed.minerva.cluster.comms.CommsManager;
import seed.minerva.cluster.functionOps.FOSlaveModule;
import seed.minerva.cluster.genetic.GASlaveModule;
import seed.minerva.cluster.linearGaussian.LGSlaveModule;
import seed.minerva.cluster.magneticsCache.MCSlaveModule;
import seed.minerva.cluster.mcmc.distributed.DMHSlaveModule;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.magnetics.jet.MagneticsCacheService;

/**
 * Generic server which can supervise various slave modules.
 */
public class MinervaClusterServer implements CommsEventHandler
{
	/**
	 * Slave modules addressed through CMD_COMMS_FOR_MODULE by their getModuleID value; each gets
	 * this server as its host and is told to shutdown during shutdownToIdle.
	 */
	private SlaveModule[] modules = new SlaveModule[] {
         new LGSlaveModule(this),	         
	     new GASlaveModule(this),
	     new MCSlaveModule(this),
	     new DMHSlaveModule(this),
	     new FOSlaveModule(this)
	};

	public static final int DEFAULT_SLAVE_PORT  = 7754;
	public static final int DEFAULT_MASTER_PORT = 8854;
	
	/**
	 * Request codes sent to the server; the reply and report codes below start at 101 so they stay
	 * apart from requests in the same byte.
	 */
	public static final byte CMD_PING                       =  1,
	CMD_NOP                        =  2,
	CMD_EXIT                       =  3,
	CMD_SEND_GRAPH                 =  4,
	CMD_SINGLE_EVAL                =  5,
	CMD_ADD_INTERCONNECT_TARGETS   =  8,
	CMD_GET_PARAM_RANGE_INFO       =  9,
	CMD_DISCONNECT_ALL             = 10,
	CMD_ENVIRONMENT_RELOAD         = 11,
	CMD_DISTRIBUTE_PACKET          = 12,
	CMD_INTERCONNECT_TEST          = 13,

	// wrapping command for module calls
	CMD_COMMS_FOR_MODULE           = 6, 

	// acks and returns from server
	CMD_ACK_OK                     =  101, 
	CMD_ACK_FAILED                 =  102,
	CMD_ACK_NOP                    =  103,
	CMD_DESERIALIZE_COMPLETE       =  104,
	CMD_EVAL_COMPLETE              =  105, // means the eval is complete (might be ok, might not)
	CMD_INTERCONNECT_TAGETS_UPLOAD_DONE   =  108,
	CMD_PARAM_RANGE_INFO           =  109,	
	CMD_DISCONNECTING              =  110,
	CMD_OUTPUT_TRANSFER	           =  111,
	CMD_SLAVE_INFO				   =  112,
	CMD_INTERCONNECT_DONE		   =  113,
	CMD_INTERCONNECT_FAILED		   =  114,
	CMD_INTERCONNECT_DROPPED	   =  115,
	CMD_ENVIRONMENT_RELOADED	   =  116,
	CMD_DISTRIBUTE_DONE			   =  118,
	CMD_INTERCONNECT_TEST_SENT	   =  119,
	CMD_INTERCONNECT_TEST_RECEIVED =  120;

	

	// Output types
	public static final byte OUTPUT_TYPE_INFO    = 1,
	OUTPUT_TYPE_WARNING = 2,
	OUTPUT_TYPE_ERROR   = 3;


	/**
	 * Model, log-probability function and its transformed form, all set together by receiveGraph;
	 * they stay null until a graph arrives, so evaluation or info requests before that fail inside
	 * packetReceived's exception handler.
	 */
	public GraphicalModel g;
	public LogPdfFunction f;
	public OpFuncLinearTransform tf;

	/**
	 * -1 means no ID was given; the constructor then replaces it with a random non-negative value.
	 */
	public int localID = -1;

	/**
	 * Held in milliseconds although parsed from seconds; any value of zero or below disables the
	 * idle timer, and terminate sets it to -1 so shutdownToIdle cannot re-arm the timer.
	 */
	private long    idleTimeout  = -1;    // If no conn'ed masters before this ms time, exit.
	private String  connectTarget = null; // Who to connect to on startup
	private int     srvPort      = DEFAULT_SLAVE_PORT;    // Default port to start server on.

	/**
	 * Holds either the idle-exit task or, after a soft terminate, the delayed hard kill; null when
	 * neither is pending.
	 */
	private Timer idleTimer = null;


	private CommsManager   commsMan;
	/**
	 * The line whose remote announced itself as a master in receiveInfo; null while unattached,
	 * which is when idle timeouts apply.
	 */
	private CommsLine2     masterComms;
	/**
	 * Set only while an old master is dropped in receiveInfo, so that a shutdownToIdle run during
	 * that drop leaves the new master's line open.
	 */
	private CommsLine2     dontKill;

	public  RandomManager  randMan;

	/**
	 * Timer task that calls terminate with the chosen mode; a soft instance is used for idle
	 * expiry and a hard one for the final exit after a soft terminate.
	 */
	class KillServer extends TimerTask {
		private MinervaClusterServer server;
		private boolean hardKill;

		public KillServer(MinervaClusterServer server, boolean hardKill) {
			this.server = server;
			this.hardKill = hardKill;
		}
		public void run() {
			server.terminate(hardKill);
		}
	}


	// This sets our standard use of e.g. -p as alias for --port
	// Usually could do : 1) 3x option on command line e.g. -v -v -v
	//                    2) only string identifiers e.g. --verbosity=3
	// If a parse error occurs, will return false and print message to stderr. Partial state 
	// will have been dumped in to the fields.
	public boolean parseArgs(String[] args) {
		// Each option is taken as either "--opt=value" or "--opt value"; the second form consumes
		// the next argument. Matching is by prefix, so the short forms accept anything starting
		// with "-i", "-t", "-c" or "-p".
		try {
			for(int i = 0; i < args.length; i++) {
				String[] parts = args[i].split("=");
				if      ((args[i].length() >= 9 && args[i].substring(0, 9).equalsIgnoreCase("--localid")) 
						|| (args[i].length() >= 2 && args[i].substring(0, 2).equals("-i")) ) 
				{
					if(parts.length > 1)  localID = Integer.parseInt(parts[1]);
					else                  localID = Integer.parseInt(args[++i]);
				}
				else if((args[i].length() >= 9 && args[i].substring(0, 9).equalsIgnoreCase("--timeout")) 
						|| (args[i].length() >= 2 && args[i].substring(0, 2).equals("-t")) ) 
				{
					// Seconds to milliseconds: "--timeout=30" gives 30000.
					if(parts.length > 1)  idleTimeout = Integer.parseInt(parts[1]) * 1000;
					else                  idleTimeout = Integer.parseInt(args[++i]) * 1000;
				}
				else if((args[i].length() >= 9 && args[i].substring(0, 9).equalsIgnoreCase("--connect")) 
						|| (args[i].length() >= 2 && args[i].substring(0, 2).equals("-c")) ) 
				{
					if(parts.length > 1)  connectTarget = parts[1];
					else                  connectTarget = args[++i];
				}
				else if((args[i].length() >= 6 && args[i].substring(0, 6).equalsIgnoreCase("--port")) 
						|| (args[i].length() >= 2 && args[i].substring(0, 2).equals("-p")) ) 
				{
					if(parts.length > 1)  srvPort = Integer.parseInt(parts[1]);
					else                  srvPort = Integer.parseInt(args[++i]);
				}
				else
					throw new IllegalArgumentException("Unrecognised option '"+args[i]+"'.");
			}
			return true;
		}
		catch(RuntimeException e) {
			// A missing value (index past the end) or a non-numeric one (NumberFormatException)
			// lands here too, as both are RuntimeExceptions.
			System.err.println("Error parsing args:"+e.getMessage());
			System.out.println("\n" + 
					"Usage:\n" +
					"\t-i --localID\tid\t\t\t\tSpecify the servers local ID.\n" +
					"\t-p --port\t\tport\t\t\tDefault port to start server on.\n" +
					"\t-t --timeout\ttime/ms\t\t\tStop serving and exit after this many secs with no master connected.\n" +
					"\t-c --connect \thost:port\t\tConnect to the master at the given address.");
			return false;
		}
	}

	public MinervaClusterServer(String[] args)	
	{
		// A bad command line ends the process with status -1 before any networking starts.
		if(!parseArgs(args)) {
			System.exit(-1);
		}

		String hostName;
		System.out.print("Getting hostname... ");
		try {
			hostName = java.net.InetAddress.getLocalHost().getCanonicalHostName();
			System.out.println("OK.");
		}
		catch (java.net.UnknownHostException e) {
			hostName = "ERROR_GETTING_HOSTNAME";
			System.out.println("FAILED.");
		}

		randMan  = RandomManager.instance();
		// Seed mixes hostname, local ID and clock so separate slaves, even on one host, start from
		// different random streams.
		randMan.setSeed(hostName.hashCode() + localID + (int)System.currentTimeMillis());
		if(localID < 0) {
			System.out.println("WARNING: No local ID specified on command line, will generate a long one but can't gaurentee it's unique!");
			localID = (int)randMan.nextUniform(0, Integer.MAX_VALUE);
		}

		// Minutes use integer division, so 90000 ms prints as 1 min and a disabled timeout of -1
		// prints as 0.
		System.out.println("LocalID = "+ localID + ", default port = " + srvPort + ", timeout = " + idleTimeout + " ms ("+(idleTimeout/(60*1000))+" mins)." );

		try {
			commsMan = new CommsManager(this, localID);

			// Allow some number of attempts to find it on multiple ports
			commsMan.createServer(srvPort, srvPort+1000); 
			// The port actually obtained replaces the requested one and is what commsLineAdded
			// later advertises.
			srvPort = commsMan.getPort();

			System.out.println("MinervaClusterServer starting up on host: " + commsMan.getAddressString());
			System.out.flush();

			// The idle timer starts here, before any master connects; receiveInfo cancels it once
			// one does.
			if(idleTimeout > 0) {
				idleTimer = new Timer("idleTimeout");
				idleTimer.schedule(new KillServer(this, false), idleTimeout);
			}


			if(connectTarget != null) {
				String[] parts = connectTarget.split(":");
				// "host:port" uses the given port; a bare "host" falls back to DEFAULT_MASTER_PORT
				// (8854).
				int port = parts.length > 1 ? Integer.parseInt(parts[1]) : DEFAULT_MASTER_PORT;
				commsMan.addConnection(parts[0], port);
			}

			commsMan.doCycle();
		} 
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Packet received - could be from anything. This function forwards the packet to
	 * the matching module if it is destined for one, or processes it here if not.
	 */
	public boolean packetReceived(CommsLine2 comms, ByteBuffer packet)
	{
		// First byte of every packet selects the instruction; the rest of the buffer is read by
		// the chosen handler.
		byte insCode = packet.get();

		try {
			switch(insCode) {

			// Replies with a single CMD_ACK_OK byte, sent under the line's lock so it cannot
			// interleave with other writers on that line.
			case CMD_PING:
				System.out.println("Server pinged by " + comms.idStr());
				synchronized(comms) {
					ByteBuffer out = comms.packetStart(1);
					out.put(CMD_ACK_OK);
					comms.packetDone();
				}
				break;

			case CMD_EXIT:
				System.out.println("Exiting on request of " + comms.idStr());
				synchronized(comms) {
					ByteBuffer out = comms.packetStart(1);
					out.put(CMD_ACK_OK);
					comms.packetDone();
					// The acknowledgement is queued before terminate starts closing lines, giving
					// it a chance to go out during the soft shutdown's grace period.
					terminate(false);
				}
				break;
				
			case CMD_INTERCONNECT_TEST:
				doInterconnectTest(comms, packet);
				break;

			case CMD_SINGLE_EVAL:
				doSingleEval(comms, packet);
				break;
				
			case CMD_GET_PARAM_RANGE_INFO:
				doParamInfo(comms, packet);
				break;
				
			case CMD_SEND_GRAPH:
				receiveGraph(comms, packet);
				break;

			// Layout after the code byte is a module ID byte then the module's own instruction
			// byte; the remaining packet goes to that module untouched.
			case CMD_COMMS_FOR_MODULE:
				// Fwd on to the module
				byte moduleID = packet.get();
				byte moduleInsCode = packet.get();

				int i;
				for(i = 0; i < modules.length; i++) {
					if(modules[i].getModuleID() == moduleID) {
						modules[i].moduleInstruction(moduleInsCode, comms, packet);
						break;
					}
				}
				// Falling off the loop means no module matched; the exception is reported through
				// the catch below like any handler failure.
				if(i == modules.length) {
					throw new RuntimeException("Received INSTRUCTION_FOR_MODULE but no module has ID '"+moduleID+"'.");
				}
				break;
				
			case CMD_ADD_INTERCONNECT_TARGETS:
				addInterconnectTargets(comms, packet);
				break;

			case CMD_SLAVE_INFO:
				receiveInfo(comms, packet);
				break;

			case CMD_DISCONNECT_ALL:
				System.out.println("Disconnecting everyone on request of " + comms.idStr());
				synchronized(comms) {
					ByteBuffer out = comms.packetStart(1);
					out.put(CMD_ACK_OK);
					comms.packetDone();
				}
				
				// The acknowledgement is queued before every line, including the requester's, is
				// closed.
				commsMan.closeAllConnections();
				
				break;

			// Reloads settings, the magnetics cache and the service manager in that order, then
			// replies CMD_ENVIRONMENT_RELOADED rather than a plain ack.
			case CMD_ENVIRONMENT_RELOAD:
				System.out.println("Minerva environment reload sequence: Settings...");
				MinervaSettings.instance().reload();
				System.out.println("Minerva environment reload sequence: Magnetics cache...");
				MagneticsCacheService.reload();
				System.out.println("Minerva environment reload sequence: Service manager...");
				ServiceManager.reload();
				System.out.println("Minerva environment reload sequence: Done.");
				System.gc();
				synchronized(comms) {
					ByteBuffer out = comms.packetStart(1);
					out.put(CMD_ENVIRONMENT_RELOADED);
					comms.packetDone();
				}
				break;

			case CMD_DISTRIBUTE_PACKET:
				distributePacket(comms, packet);
				break;
				
			default:
				// Unknown codes return false without sending anything back.
				System.err.println("Recieved unrecognised instruction '"+insCode+"'.");
				return false;
			}
			return true;
		}
		catch(Exception e) {
			// Any handler exception is logged here and forwarded to the master as error output,
			// and the method returns false.
			System.err.println("Exception caught in main instruction process for instruction " + insCode + " from comms line " + comms.idStr());
			e.printStackTrace();
			outputError("Caught exception: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Soft mode closes lines gracefully and schedules a hard kill 3000 ms later; hard mode calls
	 * System.exit(0) right after the comms shutdown.
	 */
	public void terminate(boolean hardKill) {
		System.out.println("Terminating server " + (hardKill ? "(hard)" : "(soft)"));
		if(idleTimer != null) {
			// Disabling the timeout first stops shutdownToIdle from re-arming the idle timer
			// during termination.
			idleTimeout = -1;
			idleTimer.cancel();
			idleTimer = null;
		}
		shutdownToIdle();
		commsMan.shutdown(!hardKill);

		if(hardKill) {
			System.exit(0);
		}
		else {
			System.out.println("Waiting for comms to die. Hard terminate scheduled for 3secs.");
			idleTimer = new Timer();
			idleTimer.schedule(new KillServer(this, true), 3000);
		}
	}

	/**
	 * Order matters: slave lines go first, then modules are idled, then the master line, and
	 * finally the idle timer is re-armed if a timeout is configured and none is pending.
	 */
	public void shutdownToIdle() {
		outputInfo("Starting full shutdown sequence.");

		// Stop all comms except the master line
		List<CommsLine2> allComms = commsMan.getAllComms();
		for(CommsLine2 comm : allComms) {
			// The master and any line protected by dontKill survive this loop; the master is
			// handled after the modules are idled.
			if(comm != dontKill && comm != masterComms) {
				try {
					comm.close();
				}
				catch(IOException e) { e.printStackTrace(); }
			}
		}

		// Put each module to idle
		for(SlaveModule module : modules)  module.shutdown();

		// Kill the master socket, set idle timeout again
		if(masterComms != dontKill) {
			try { masterComms.close(); }
			catch(IOException e) { e.printStackTrace(); }
			masterComms = null;
		}
		if(idleTimeout > 0 && masterComms == null && idleTimer == null) {
			idleTimer = new Timer("idleTimeout");
			idleTimer.schedule(new KillServer(this, false), idleTimeout);
		}

	}

	/**
	 * Reads a slave-info announcement: int ID, master flag byte, address string, int port,
	 * matching what commsLineAdded writes.
	 */
	public void  receiveInfo(CommsLine2 comms, ByteBuffer packet) throws IOException {
		int id          = packet.getInt();
		boolean isMaster = packet.get() != 0;
		String remoteAddr = comms.getString();
		int    remotePort = packet.getInt();

		String newIDStr = "[" + id + "=" + remoteAddr + ":" + remotePort + "]";
		System.out.println("Received status info: "+ comms.idStr() + " becomes "+ newIDStr +" which is " + (isMaster ? "a master." : "another slave."));

		// First, check we don't already have a line with this RemoteID. If we do, close the old one.		
		System.out.print("Checking if we already are connected to anyone with ID "+id+": ");
		List<CommsLine2> activeComms = commsMan.getAllComms(); 
		int k = 0;
		for(CommsLine2 testComms : activeComms) {
			// A duplicate remote ID on a connected line means a reconnect; the old line is renamed
			// to -4 before closing so it no longer matches this ID, and only the first connected
			// match is closed.
			if(testComms != null && testComms.getRemoteID() == id) {
				if(testComms.getSockChan() != null) {
					if(testComms.getSockChan().isConnected()) {
						System.out.println("("+k+": "+testComms.idStr()+" is valid and connected) ");

						System.err.println("Closing old connection to " + testComms.idStr() + " due to incoming connection from " + newIDStr);
						testComms.setRemoteID(-4);
						testComms.close();
						break;
					}
					else
						System.out.print("("+k+": "+testComms.idStr()+" is not connected) ");
				}
				else
					System.out.print("("+k+": "+testComms.idStr()+" has null socketChan) ");
			}
			k++;
		}
		System.out.println("Done.");

		comms.setRemoteInfo(id, remoteAddr, remotePort);

		// A new master replaces any old one; dontKill shields the new line while the old one is
		// dropped, and the idle timer is cancelled because a master is now attached.
		if(isMaster) {
			if(masterComms != null) {
				System.out.println("Got a new master, dropping old one");
				dontKill = comms;
				commsMan.dropComms(masterComms);
				dontKill = null;
				if(masterComms != null)  masterComms.close();
			}
			masterComms = comms;
			if(idleTimer != null) {
				idleTimer.cancel();
				idleTimer = null;
			}
		}
		else if(masterComms != null) {
			// Let the master know about the new line.
			synchronized(masterComms) {
				ByteBuffer out = masterComms.packetStart(4+9+remoteAddr.length());
				out.put(CMD_INTERCONNECT_DONE);
				out.putInt(id);
				masterComms.putString(remoteAddr);
				out.putInt(remotePort);
				masterComms.packetDone();
			}
		}
		else {
			// Non-master lines are only kept while a master is attached.
			System.err.println("WARNING: Incoming connection from a non-master, but we don't have a master. Dropping it");
			comms.close();
		}
	}

	/**
	 * Packet layout after the code byte: int length, a return-to-master flag byte, then that many
	 * bytes of serialized graph.
	 */
	private  void receiveGraph(CommsLine2 comms, ByteBuffer packet) throws IOException 
	{
		// Make a new GraphicalModel object.
		System.out.print("Got graph from master, ");
		int len = packet.getInt();
		byte returnToMaster = packet.get();

		// CRC32 of the exact graph bytes is sent back with CMD_DESERIALIZE_COMPLETE so the reply
		// identifies which bytes were decoded.
		CRC32 crc = new CRC32();
		crc.update(packet.array(), packet.position(), len);
		long crcLong = crc.getValue();
		
		System.out.print("done.\nDeserialising graph from data... ");

		ByteArrayInputStream bin = new ByteArrayInputStream(packet.array(), packet.position(), len);
		g = (GraphicalModel)GraphicalModel.deserializeState(bin, true, true);
		// The stream reads the backing array directly and leaves the buffer untouched, so its
		// position is moved past the graph by hand.
		packet.position(packet.position()+len);

		System.out.print("done.\nSetting up functions... ");
		// f and tf are rebuilt from the new graph, replacing whatever a previous CMD_SEND_GRAPH
		// left.
		f  = new LogPdfFunction(g);
		tf = f.getTransformedFunction();
		System.out.println("done, sending OK for this slave.");

		// A non-zero flag sends the reply to the master instead of the sender; with that flag and
		// no master, no reply is sent.
		CommsLine2 returnComms = returnToMaster != 0 ? masterComms : comms;
		if(returnComms != null) {
			synchronized(returnComms) {
				ByteBuffer out = returnComms.packetStart(1 + 8);
				out.put(CMD_DESERIALIZE_COMPLETE);
				out.putLong(crcLong);
				returnComms.packetDone();
			}
		}
	}
	
	/**
	 * Reads a normalised-space flag byte and a position array; the position goes through
	 * forceIntoLimits and is then evaluated with tf or f in the matching space.
	 */
	private void doSingleEval(CommsLine2 comms, ByteBuffer packet) throws IOException, ClassNotFoundException {
		System.out.println("Beginning eval request, getting request info... ");
		boolean isNormalised = packet.get() != 0;
		double[] pos = (double[])comms.getArray1D();
		System.out.println("Got eval request.");
		
		double logP;
		double t0 = System.nanoTime();
		if(isNormalised) {
			f.forceIntoLimits(tf, pos, true);
			logP = tf.eval(pos);
		}
		else {
			f.forceIntoLimits(null, pos, true);
			logP = f.eval(pos);
		}
		System.out.print("Eval ("+(isNormalised ? "normalised space" : "real space")+") done in "+((System.nanoTime()-t0)/1000000.0)+"ms "
				+"with logP="+logP+" sending back ...");
		
		synchronized(comms) {
			// Reply is the code byte plus the 8-byte logP, 9 bytes in all.
			ByteBuffer out = comms.packetStart(1+8);
			out.put(CMD_EVAL_COMPLETE);
			out.putDouble(logP);
			comms.packetDone();
		}
		System.out.println("done, returning to idle.");
	}

	/**
	 * Builds a text report of each free parameter in normalised and real form, the function's
	 * parameter information and the logpdf of every node, and returns it as a CMD_PARAM_RANGE_INFO
	 * string.
	 */
	private void doParamInfo(CommsLine2 comms, ByteBuffer packet) throws IOException, ClassNotFoundException 
	{
		System.out.println("Beginning eval request, getting request info... ");		
		System.out.println("Got param info request.");
		
		String infoText = "posNorm (via tf.trackform()), posReal:\n";
		double[] posReal = g.getFreeParameters();
		double[] posNorm = tf.transform(posReal);
		for(int i = 0; i < posReal.length; i++) {
			infoText += posNorm[i] + "\t" + posReal[i] + "\n";
		}
		infoText += "\n" + f.getParameterInformation(tf);
		
		infoText += "\n\nActive node evaluations:\n";
		Graph root = g.getRootGraph();

		// Changes are broadcast before the topological sort so each node's logpdf reflects the
		// current parameters.
		root.broadcastChanges();
		ProbabilityNodeVisitor visitor = new ProbabilityNodeVisitor();
		root.topologicalSort(visitor);
		List<ProbabilityNode> nodes = visitor.getVisitedNodes();
		for(ProbabilityNode node : nodes) {
			infoText += node.getName() + ": " + node.logpdf() + "\n";
		}
	
		System.out.print("Info done, sending back ...");
		
		synchronized(comms) {
			ByteBuffer out = comms.packetStart(5 + infoText.length());
			out.put(CMD_PARAM_RANGE_INFO);
			comms.putString(infoText);
			comms.packetDone();
		}
		System.out.println("done, returning to idle.");
	}
	
	/**
	 * Reads three parallel arrays in order (IDs, addresses, ports) and dials each address. Only
	 * failures that throw here are reported at once; successes reach the master later as
	 * CMD_INTERCONNECT_DONE from receiveInfo.
	 */
	public void  addInterconnectTargets(CommsLine2 comms, ByteBuffer packet) throws IOException, ClassNotFoundException {
		int[] ids = (int[])comms.getArray1D();
		String[] addrs = (String[])comms.getArray1D();
		int[] ports = (int[])comms.getArray1D();

		for(int i = 0; i < addrs.length; i++) {
			try {
				commsMan.addConnection(addrs[i], ports[i]);
			} 
			catch(Exception e) {
				synchronized(comms) {
					ByteBuffer out = comms.packetStart(4+9+addrs[i].length());
					out.put(CMD_INTERCONNECT_FAILED);
					out.putInt(ids[i]);
					comms.putString(addrs[i]);
					out.putInt(ports[i]);
					comms.packetDone();

				}
			}
		}
	}

	/**
	 * A non-zero flag byte starts a test: this slave sends a test packet to each slave line and
	 * tells the requester each target ID it sent to. A zero flag marks an incoming test packet,
	 * reported to the master with the sender's ID.
	 */
	public void  doInterconnectTest(CommsLine2 comms, ByteBuffer packet) {
		boolean startTest = packet.get() != 0;
		if(startTest) {
			// Send test packets
			List<CommsLine2> activeComms = getAllSlaveComms();

			System.out.println("Starting interconnects test on request of " + comms.idStr() + ". We have " + activeComms.size() + " in active comms list.");
			int i = 0;
			for( CommsLine2 target : activeComms) {
				if(target == null) System.out.println(i + ": comms == NULL");
				else {
					SocketChannel sockChan = target.getSockChan();
					System.out.print(i + ": " + target.idStr() + ", sockChan == " + sockChan);
					if(sockChan != null) {
						System.out.print(", isConnected = " + sockChan.isConnected() + 
								", isConnectionPending = " + sockChan.isConnectionPending() + 
								", isOpen = " + sockChan.isOpen() + 
								", isBlocking = " + sockChan.isBlocking() + 
								", isRegistered = " + sockChan.isRegistered()
						);
					}
					System.out.println();

					synchronized(target) {
						ByteBuffer out = target.packetStart(2);
						out.put(CMD_INTERCONNECT_TEST);
						// The zero flag makes the receiving slave report to its master instead of
						// starting its own round of sends.
						out.put((byte)0); // 0 = test packet, non-zero = start a test
						target.packetDone();
					}
					synchronized(comms) {
						ByteBuffer out = comms.packetStart(5);
						out.put(CMD_INTERCONNECT_TEST_SENT);
						out.putInt(target.getRemoteID());
						comms.packetDone();
					}
				}
				i++;
			}
		}
		else {
			System.out.println("Received interconnect test packet from " + comms.idStr() + ".");
			synchronized(masterComms) {
				ByteBuffer out = masterComms.packetStart(5);
				out.put(CMD_INTERCONNECT_TEST_RECEIVED);
				out.putInt(comms.getRemoteID());
				masterComms.packetDone();
			}
		}
	}


	/**
	 * Layout after the code byte: long payload ID, int target count, that many int target IDs,
	 * then a size-prefixed payload. Targets equal to localID mean this slave, and the rest are
	 * looked up among the slave lines.
	 */
	public void distributePacket(CommsLine2 comms, ByteBuffer packet) {
		long payloadID = packet.getLong();
		
		int nTargets = packet.getInt();
		int targetIDs[] = new int[nTargets];

		CommsLine2 targetComms[] = new CommsLine2[nTargets];
		List<CommsLine2> activeComms = getAllSlaveComms();
		boolean targetsIncludesUs = false;
		
		System.out.println("Received forwarding request t " + nTargets + " interconnected slaves: ");
		for(int i = 0; i < nTargets; i++) {
			targetIDs[i] = packet.getInt();
			System.out.print("   " + targetIDs[i] + " = ");
			if(targetIDs[i] != localID) {
				targetComms[i] = null;
				int k = 0;
				for(CommsLine2 testComms : activeComms) {
					// The first connected line with the target's ID wins; lines with a null or
					// unconnected channel are skipped, and the target stays null if no connected
					// one is found.
					if(testComms != null && testComms.getRemoteID() == targetIDs[i]) {
						if(testComms.getSockChan() == null) {
							System.out.print("("+k+": "+testComms.idStr()+" has null socketChan) ");
							targetComms[i] = null;
						}
						else if(testComms.getSockChan().isConnected()) {
							System.out.println("("+k+": "+testComms.idStr()+" is valid and connected) ");
							targetComms[i] = testComms;
							break;
						}
						else {
							System.out.print("("+k+": "+testComms.idStr()+" is not connected) ");
							targetComms[i] = null;
						}
					}
					k++;
				}
				if(targetComms[i] == null)
					System.out.println("None matched and connected found.");
			}
			else {
				targetsIncludesUs = true;
				System.out.println("us");
			}
		}
		
		// Absolute read peeks at the size without advancing, so the copy below keeps the 4-byte
		// size prefix: a 100-byte payload copies 104 bytes.
		int payloadSize = packet.getInt(packet.position());
		byte[] payloadData = new byte[4+payloadSize];
		packet.get(payloadData);
		ByteBuffer payload = ByteBuffer.wrap(payloadData);
		// Position is left at the end of the copied bytes before the buffer goes to
		// addSpecialWrite.
		payload.position(payload.limit());

		System.out.println("Forwarding payload is " + payloadSize + " bytes.");

		int nOK = 0;

		// Send reply
		synchronized(comms) {
			// Reply is code (1) + payload ID (8) + count (4) + 5 bytes per target (int ID plus
			// status byte); three targets give 28 bytes.
			ByteBuffer out = comms.packetStart(1+8+4+nTargets*5);
			out.put(CMD_DISTRIBUTE_DONE);
			out.putLong(payloadID);
			out.putInt(nTargets);
			for(int i = 0; i < nTargets; i++) {
				out.putInt(targetIDs[i]);
				// A target marked OK here was found at lookup time; lines that disconnect before
				// the send below are still reported OK.
				out.put(targetIDs[i] != localID && targetComms[i] == null ? CMD_ACK_FAILED : CMD_ACK_OK);
			}
			comms.packetDone();
		}

		// Send payload
		for(int i = 0; i < nTargets; i++) {
			if(targetComms[i] != null && targetComms[i].isConnected()) {
				targetComms[i].addSpecialWrite(payload);
				nOK++;
			}
		}
		
		// If we were a target as well, process the packet.
		if(targetsIncludesUs) {
			System.out.println("One of the payload targets was us, parsing locally...");
			// Local processing skips the size prefix so packetReceived sees the payload's
			// instruction byte first, with the original sender as the reply line.
			payload.position(4);  // payload first four bytes are size, skip those.
			packetReceived(comms, payload);
		}
	}

	public static void main(String[] args) 
	{
		new MinervaClusterServer(args);
	}

	// Interface functions
	public void   commsLineAdded(CommsLine2 comms) 
	{
		// Every new line, incoming or outgoing, is greeted with this slave's announcement in the
		// same layout receiveInfo reads, so both ends learn each other's ID and listening address.
		String addr = commsMan.getAddress();
		synchronized(comms) {
			ByteBuffer out = comms.packetStart(1+4+1+4+4+addr.length());
			out.put(CMD_SLAVE_INFO);
			out.putInt(localID);
			out.put((byte)0); // not a master
			comms.putString(addr);
			out.putInt(commsMan.getPort());
			comms.packetDone();
		}
	}

	public void   commsLineClosed(CommsLine2 comms) 
	{
		// Losing the master idles the whole slave; losing any other line while a master exists is
		// reported to it as CMD_INTERCONNECT_DROPPED.
		if(masterComms != null && comms == masterComms) {
			System.out.println("Lost connection to master "+comms.idStr()+", running full shutdown sequence.");
			shutdownToIdle();
		}
		else if(masterComms != null) {
			String addr = comms.getRemoteHost();
			synchronized(masterComms) {
				ByteBuffer out = masterComms.packetStart(4+9+addr.length());
				out.put(CMD_INTERCONNECT_DROPPED);
				out.putInt(comms.getRemoteID());
				masterComms.putString(addr);
				out.putInt(comms.getRemotePort());
				masterComms.packetDone();
			}			
		}
	}

	/**
	 * Failed outgoing connections are reported to the master with the same fields as a dropped
	 * line; with no master they are only logged.
	 */
	public void commsLineConnectFailed(CommsLine2 comms) 
	{
		// Let the master know about the failed connection.
		System.out.println("Connection to " + comms.idStr() + " failed");
		
		if(masterComms != null) {
			String addr = comms.getRemoteHost();
			synchronized(masterComms) {
				ByteBuffer out = masterComms.packetStart(4+9+addr.length());
				out.put(CMD_INTERCONNECT_FAILED);
				out.putInt(comms.getRemoteID());
				masterComms.putString(addr);
				out.putInt(comms.getRemotePort());
				masterComms.packetDone();
			}			
		}		

	}

	// Output functions
	public void outputInfo(String text) {
		System.out.println(text);
		sendOutput(masterComms, OUTPUT_TYPE_INFO, text);
	}
	public void outputWarning(String text) {
		System.err.println(text);
		sendOutput(masterComms, OUTPUT_TYPE_WARNING, text);
	}
	public void outputError(String text) {
		System.err.println(text);
		sendOutput(masterComms, OUTPUT_TYPE_ERROR, text);
	}

	public void sendOutput(CommsLine2 comms, byte outputType, String text) {
		// Output is silently local-only when no master is attached or its line is down.
		if(comms == null || !comms.isConnected()) return;
		synchronized(comms) {
			ByteBuffer out = comms.packetStart(2+4+text.length());
			out.put(CMD_OUTPUT_TRANSFER);
			out.put(outputType);
			comms.putString(text);
			comms.packetDone();
		}
	}

	public CommsManager getCommsManager() {
		return commsMan;
	}
	
	/**
	 * Returns a new list holding every line except the master's, built while the manager's list is
	 * locked against concurrent change.
	 */
	public List<CommsLine2> getAllSlaveComms() {
		List<CommsLine2> allComms = commsMan.getAllComms();
		synchronized(allComms) {
			List<CommsLine2> slaveComms = new ArrayList<CommsLine2>(allComms.size() - 1);
			for(CommsLine2 comms : allComms)
				if(comms != masterComms)
					slaveComms.add(comms);
			return slaveComms;
		}
	}
	
	/**
	 * Picks an index with nextUniform over 0 to n-1; if that lands on the master's line, the last
	 * line in the list is returned instead.
	 */
	public CommsLine2 getRandomSlaveComms() {
		List<CommsLine2> allComms = commsMan.getAllComms();
		synchronized(allComms) {
			int n = allComms.size();
			int i = (int)RandomManager.instance().nextUniform(0, n-1);
			CommsLine2 comms = allComms.get(i);
			
			if(comms != masterComms)
				return comms;
			return allComms.get(n-1);
		}
	}

	public CommsLine2 getMasterComms() {
		return masterComms;
	}
	
	public boolean hasMaster() {
		if(masterComms != null)
			return true;
		return false;
	}
}
