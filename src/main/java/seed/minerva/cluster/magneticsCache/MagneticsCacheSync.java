/*
 * Master-side handler that briefly takes over the comms manager's events to get one slave with the
 * correct graph to evaluate and spread the magnetics cache, then hands events back to the master.
 * doSync sets the graph, starts the comms cycle thread, tries each active slave and waits.
 * Meanwhile packetReceived forwards every packet to the master, logs MCSlaveModule replies and
 * retries while no slave has been chosen. sentVia and sentViaSetAt are set by attemptSend under
 * this object's lock and polled by doSync.
 */
package seed.minerva.cluster.magneticsCache;

import java.nio.ByteBuffer;
import java.util.List;

import seed.minerva.GraphicalModel;
import seed.minerva.cluster.common.MinervaClusterMaster;
import seed.minerva.cluster.common.SlaveInfo;
import seed.minerva.cluster.comms.CommsEventHandler;
import seed.minerva.cluster.comms.CommsLine2;

public class MagneticsCacheSync implements CommsEventHandler	 {
	
	private MinervaClusterMaster master ;
	
	public MagneticsCacheSync(MinervaClusterMaster master) {
		this.master = master ;
	}
	
	/**
	 * Stays null until a request has gone out; sentViaSetAt then holds the send time in
	 * milliseconds.
	 */
	private SlaveInfo sentVia = null ;
	private long sentViaSetAt = -1 ; 
	/**
	 * Pauses until a distribution request has been sent to a slave and
	 * waitAfterSend ms have passed since then.
	 */

	public void doSync(GraphicalModel g, double waitAfterSend) {

		// usurp packet reception function ALSO set up for registering comms
		// slaves

		master.getCommsManager().setEventHandler(this);

		master.setGraph(g);

		master.forceGraphDistributionCheck();

		sentVia = null;

		// Until attemptSend sets a real time, the elapsed-time test in the wait loop stays below
		// waitAfterSend.
		sentViaSetAt = Long.MAX_VALUE;

		// The cycle runs in its own thread so that packets, and further send attempts, arrive
		// while this method waits.
		master.getCommsManager().doCycleInThread(false);

		synchronized (this) {
			if (sentVia == null) {

				List<SlaveInfo> slaves = master.getActiveSlaves();

				for (SlaveInfo slave : slaves) {
					attemptSend(slave);
					if (sentVia != null)
						break;
				}
			}
		}

		try {
			// Polls every 100 ms with no timeout; it returns only once a request has been sent and
			// waitAfterSend ms have passed, or on interrupt.
			do {
				Thread.sleep(100);
			} while (sentVia == null
					|| System.currentTimeMillis() - sentViaSetAt < waitAfterSend);
		} catch (InterruptedException e) {
		}
		;

		master.getCommsManager().shutdownCycleThread();

		master.getCommsManager().setEventHandler(master);

	}

	@Override
	public void commsLineAdded(CommsLine2 comms) {
		master.commsLineAdded(comms);
	}

	@Override
	public void commsLineClosed(CommsLine2 comms) {
		master.commsLineClosed(comms);
	}

	@Override
	public void commsLineConnectFailed(CommsLine2 comms) {
		master.commsLineConnectFailed(comms);
	}

	@Override
	public boolean packetReceived(CommsLine2 comms, ByteBuffer packet) {
		// Peeks at the instruction byte with mark and reset so the master still sees the whole
		// packet.
		packet.mark();
		byte insCode = packet.get();
		packet.reset();

		boolean handled = master.packetReceived(comms, packet);
		SlaveInfo slave = (SlaveInfo) comms.getAttachment();
		if (insCode == 6) {
			packet.reset(); // the master has read past the module bytes: re-read them
			packet.get();
			byte moduleID = packet.get();
			byte moduleCode = packet.get();

			if (moduleID != MCSlaveModule.moduleID) {
				System.err
						.println("Ignored command from module other than MCSlaveModule");
				// Returning here also skips the send attempt below for this packet.
				return false;
			}

			switch (moduleCode) {
				case MCSlaveModule.CMD_MC_EVAL_DONE:
					System.out.println(comms.idStr()
							+ ": Eval done for Mags cache transfer.");
					handled = true;
					break;
				case MCSlaveModule.CMD_MC_CACHE_RECEIVED:
					System.out.println(comms.idStr()
							+ ": Slave received mags cache.");
					handled = true;
					break;
				case MCSlaveModule.CMD_MC_CACHE_TRANSMITTED:
					System.out.println(comms.idStr()
							+ ": Slave transmitted to others.");
					handled = true;
					break;
				default:
					System.err
							.println(comms.idStr()
									+ ": Unknown command '"
									+ moduleCode
									+ "' from MCSlaveModule");
			}
		}

		synchronized (this) {
			// Each incoming packet gives its slave another chance, for instance once it reports
			// having the correct graph.
			if (sentVia == null) {
				attemptSend(slave);
			}
		}

		return handled;
	}

	/**
	 * Callers hold this object's lock; sentVia is set before sending, so no other slave is chosen.
	 */
	private void attemptSend(SlaveInfo slave) {

		if (master.slaveHasCorrectGraph(slave)) {
			sentVia = slave;
			sentViaSetAt = System.currentTimeMillis();
			synchronized (slave.comms) {
				ByteBuffer out = slave.comms
						.packetStart(3);
				out
						.put((byte) 6);
				out.put(MCSlaveModule.moduleID);
				out.put(MCSlaveModule.CMD_MC_EVAL_AND_TRANSMIT);
				slave.comms.packetDone();
			}
			System.out
					.println("Magnetics Cache distribution request send to slave "
							+ slave.comms.idStr());
		}

	}

	
}
