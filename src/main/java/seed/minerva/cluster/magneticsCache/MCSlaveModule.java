/*
 * Runs on a cluster slave and moves the magnetics cache between nodes over CommsLine2 lines. An
 * eval-and-transmit instruction updates every MagneticModelAxiSym in the graph and evaluates the
 * graph, then reports back on the requesting line. It then splits the service's last caches map
 * into packets for every slave line, followed by an end marker, and finally replies that it has
 * transmitted. A receiving slave rebuilds each packet's items into the service's external caches
 * map and reports receipt to the master when the end marker arrives. Every message starts with
 * byte 6, the module ID and a command code.
 */
package seed.minerva.cluster.magneticsCache;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import seed.minerva.Node;
import seed.minerva.cache.CacheFile;
import seed.minerva.cluster.common.MinervaClusterServer;
import seed.minerva.cluster.common.SlaveModule;
import seed.minerva.cluster.comms.CommsLine2;
import seed.minerva.magnetics.jet.MagneticModelAxiSym;
import seed.minerva.magnetics.jet.MagneticsCacheService;

public class MCSlaveModule implements SlaveModule {
	/**
	 * Outgoing packets carry this value while getModuleID returns the literal 5, so the two must
	 * be changed together.
	 */
	public static final byte moduleID = 5 ;
	MinervaClusterServer base;

	/**
	 * MagneticsCacheSync switches on the same codes; TRANSFER_END is 6 and so does not follow send
	 * order.
	 */
	public static final byte CMD_MC_EVAL_AND_TRANSMIT=1;
	public static final byte CMD_MC_CACHE_ITEM_TRANSFER=2;
	public static final byte CMD_MC_CACHE_ITEM_TRANSFER_END=6;
	public static final byte CMD_MC_EVAL_DONE=3;
	public static final byte CMD_MC_CACHE_TRANSMITTED=4;
	public static final byte CMD_MC_CACHE_RECEIVED=5;

	public MCSlaveModule(MinervaClusterServer base){
		this.base = base;
	}

	@Override
	public byte getModuleID() {
		return 5;
	}

	@Override
	public void shutdown() {
		// nothing to do

	}

	@Override
	public void moduleInstruction(byte insCode, CommsLine2 comms,
			ByteBuffer packet) throws Exception {

		switch (insCode) {

			// All models are updated and the graph evaluated, which fetches the field responses,
			// before getLastCachesMap is read. EVAL_DONE is reported only after that has returned.
			case CMD_MC_EVAL_AND_TRANSMIT:
				for(Node n : base.g.getAllNodes()) {
					if(n instanceof MagneticModelAxiSym)
						((MagneticModelAxiSym)n).update();					
				}
				base.g.logPdf();

				synchronized (comms) {
					// packetStart is given 3, the number of bytes put before packetDone.
					ByteBuffer out = comms.packetStart(3);
					out.put((byte) 6);
					out.put(MCSlaveModule.moduleID);
					out.put(CMD_MC_EVAL_DONE);
					comms.packetDone();
				}

				HashMap<String, CacheFile[]> mapOfCaches = MagneticsCacheService
						.getInstance().getLastCachesMap();
				
				System.out.println("Serialising last magnetics cache...");
			
				List<CommsLine2> slaveComms = base
						.getAllSlaveComms();

				// Cache packets and the END marker go to every slave line; the TRANSMITTED reply
				// goes only on the line that made the request.
				cachesToPackets(slaveComms, mapOfCaches);

				for(CommsLine2 c : slaveComms) // the end marker goes to the receivers
				synchronized (c) {
					ByteBuffer out = c.packetStart(3);
					out.put((byte) 6);
					out.put(MCSlaveModule.moduleID);
					out.put(CMD_MC_CACHE_ITEM_TRANSFER_END);
					c.packetDone();
				}

				synchronized (comms) {
					ByteBuffer out = comms.packetStart(3);
					out.put((byte) 6);
					out.put(MCSlaveModule.moduleID);
					out.put(CMD_MC_CACHE_TRANSMITTED);
					comms.packetDone();
				}
				break ;
				
			case CMD_MC_CACHE_ITEM_TRANSFER:
					// The absolute read at index 0 leaves the position unchanged, so
					// addPacketsToCache parses from wherever the caller left it; the value is only
					// logged.
					int len = packet.getInt(0) ;
					System.out.println("Received mags cache transfer ("+len+" bytes).");
					HashMap<String, CacheFile[]> extMapOfCaches = MagneticsCacheService.getInstance().getExternalCachesMap(); 
					// The external map is created once and registered with the service, so later
					// packets add to the same map.
					if(extMapOfCaches==null) {
						extMapOfCaches = new HashMap<String ,CacheFile[] >();
						MagneticsCacheService.getInstance().setExternalCachesMap(extMapOfCaches);
					}
					addPacketsToCache(extMapOfCaches, packet);
					break ;
			case CMD_MC_CACHE_ITEM_TRANSFER_END:
				// The receipt goes to the master line, not to the slave that sent the cache.
				CommsLine2 masterComms = base.getMasterComms() ;
				synchronized (masterComms) {
					ByteBuffer out = masterComms.packetStart(3);
					out.put((byte) 6);
					out.put(MCSlaveModule.moduleID);
					out.put(CMD_MC_CACHE_RECEIVED);
					masterComms.packetDone();
				}
				break ;
			default:
				base
						.outputError("Unrecognised command '" + insCode
								+ "' for mags cache moudle.");
		}
	}

	/**
	 * Reads fields in the order cachesToPackets writes them after its command bytes: name, index
	 * byte, item count, then that many items.
	 */
	public static void addPacketsToCache(HashMap<String, CacheFile[]> mapOfCaches, ByteBuffer packet) {
		String cacheName = MagneticsCacheService.getString(packet);
		int cacheIndex = (int)packet.get();
		int nItems = (int)packet.getInt();
		if(nItems < 0)
			throw new IllegalArgumentException("Invalid item count " + nItems + " in mags cache transfer.");
		CacheFile[] caches = mapOfCaches.get(cacheName);
		if(caches==null) {
			// A name seen for the first time gets a two-slot array, so only indices 0 and 1 pass
			// the check below.
			caches=new CacheFile[2]; 
		}
		if(cacheIndex < 0 || cacheIndex >= caches.length)
			throw new IllegalArgumentException("Invalid cache index " + cacheIndex + " in mags cache transfer.");
		caches[cacheIndex] = new CacheFile(null, true);
		HashMap cacheMap = caches[cacheIndex].getMap();
		for(int i=0; i<nItems;i++)
			MagneticsCacheService.bufferToCacheItem(packet, cacheMap);
		// The put is needed because a newly created array is not yet in the map.
		mapOfCaches.put(cacheName, caches);
	}


	/**
	 * 1344*1024 = 1,376,256 bytes; the limit is checked before each item is added, so a packet can
	 * exceed it by up to one item.
	 */
	private static final int PACKET_SPLIT_SIZE = 1344*1024;
	public static void cachesToPackets(List<CommsLine2> comms,
			HashMap<String, CacheFile[]> mapOfCaches) {
		Set<Map.Entry<String, CacheFile[]>> setOfCaches = mapOfCaches.entrySet();
		for (Map.Entry<String, CacheFile[]> cacheEntry : setOfCaches) {
			String cacheName = cacheEntry.getKey() ;
			CacheFile[] cacheSet = cacheEntry.getValue() ;
			
			for(int cacheIndex =0 ; cacheIndex<cacheSet.length;cacheIndex++) {

				CacheFile cache = cacheSet[cacheIndex];
				Set<Map.Entry> itemSet = cache.getMap().entrySet();
				Object[] items = itemSet.toArray();
				int nItems = items.length;
				
				int firstInPacketIdx = 0 ; 
				do {

					// For a name of 2 bytes the header counted below is 3+4+2+1+4 = 14 bytes. The
					// loop admits at least one item whenever items remain, so each pass makes
					// progress.
					int nItemsInPacket = 0 ;
					// header:
					int packetSize = 3 + 4 + cacheName.getBytes().length +1  + 4; 
					// An empty cache gives one packet of no items.
					while (packetSize<PACKET_SPLIT_SIZE && firstInPacketIdx+nItemsInPacket<nItems) {
						// Passing a null buffer is used only to obtain the item's encoded size;
						// the items are written later.
						int itemSize = MagneticsCacheService.cachesEntryToBuffer(null, (Map.Entry)items[firstInPacketIdx+nItemsInPacket]);
						packetSize += itemSize;
						nItemsInPacket ++ ;
											
					}
	
					// The extra 4 bytes hold the leading size int, which packetSize does not
					// include.
					ByteBuffer out = ByteBuffer.allocate(packetSize+4);
					int startPos = out.position();
					out.putInt(packetSize);
					out.put((byte) 6);
					out.put(moduleID);
					out.put( CMD_MC_CACHE_ITEM_TRANSFER);
					MagneticsCacheService.putString(out, cacheName);
					out.put((byte)cacheIndex);
					out.putInt(nItemsInPacket);
					
					for(int idxInPacket = 0; idxInPacket < nItemsInPacket ;idxInPacket ++ ) {
						MagneticsCacheService.cachesEntryToBuffer(out, (Map.Entry)items[firstInPacketIdx+idxInPacket]);						
					}	
					
					int endPos = out.position();
					
					// The second figure includes the 4-byte size prefix, so it should be
					// packetSize + 4.
					System.out.println("Adding packet of size "+packetSize + " (actually "+(endPos-startPos)+".");
					
					for(CommsLine2 comm:comms)
						synchronized (comm) {
							comm.addSpecialWrite(out);
						}

					firstInPacketIdx += nItemsInPacket ;
				} while(firstInPacketIdx<nItems);
				
			}
		}
	}

}
