/*
 * Hands out pairs of on-disk response caches (A and B) for a given type string and set of
 * currents, and serializes maps of such pairs to and from a ByteBuffer. getResponsesCache looks up
 * or assigns an integer id in a per-type index file, derives the two cache file names from it, and
 * fills the caller's two-slot array. Before opening files it reuses any cache already in the
 * caller's array or held by the service. The service's maps hold the shared state, and a supplied
 * external map bypasses disk entirely. CachesToBuffer with a null buffer only computes the byte
 * count, so it can size a buffer before a second call writes it.
 */
package seed.minerva.magnetics.jet;

import java.io.File;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import seed.minerva.MinervaSettings;
import seed.minerva.cache.Cache;
import seed.minerva.cache.CacheFile;

public class MagneticsCacheService {
    
    public static MagneticsCacheService instance = null;
    /**
     * Creates the instance on the first call; later calls return that same object while the field
     * is unchanged.
     */
    public static MagneticsCacheService getInstance() {
        if (instance == null) instance = new MagneticsCacheService();
        return instance;
    }
    
    /**
     * Only empties an instance that already exists; it never creates one.
     */
    public static void reload() {
        if (instance != null) {
            instance.clear();
        }
    }
    
    /**
     * Empties both maps, then pauses briefly before requesting garbage collection; an interrupt
     * during the pause is ignored.
     */
    public void clear() {
        
        if (lastCachesMap != null) emptyCachesMap(lastCachesMap);
        if (externalCachesMap != null) emptyCachesMap(externalCachesMap);
 
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {} 
        
        System.gc();
        
    }
    
    /**
     * The CacheFile objects here are the same objects placed into clients' arrays by
     * getResponsesCache, so clearing them also empties caches that clients still hold. Each one is
     * made read-only and loses its file name before its contents are cleared.
     */
    private void emptyCachesMap(HashMap<String,CacheFile[]> cachesMap) {
        
        for (Map.Entry<String, CacheFile[]> entry : cachesMap.entrySet()) {
            CacheFile[] caches = entry.getValue();
            if (caches != null) {
                for (int i = 0; i < caches.length; i++) {
                    if (caches[i] != null) {
                        caches[i].setReadOnly(true);
                        caches[i].setFileName(null);
                        caches[i].clear();
                        caches[i] = null;
                    }
                }
            }
        }
        
        cachesMap.clear();

    }
    
    /**
     * Keyed by type string, holding the A/B pair most recently handed out for that type, in a
     * fresh two-element array.
     */
    private HashMap<String, CacheFile[]> lastCachesMap = new HashMap<String,CacheFile[]>();
    /**
     * Stays null unless set; while non-null, getResponsesCache returns its pairs and never reads
     * the index or cache files.
     */
    private HashMap<String, CacheFile[]> externalCachesMap = null;
    public void setExternalCachesMap(HashMap<String, CacheFile[]> externalCachesMap) {
        this.externalCachesMap = externalCachesMap;
    }
    public HashMap<String, CacheFile[]> getExternalCachesMap() {
        return externalCachesMap;
    }
    public HashMap<String, CacheFile[]> getLastCachesMap() {
        return lastCachesMap;
    }
    
    
    /**
     * Fills caches[0] with the A cache and caches[1] with the B cache, so the array needs at least
     * two slots. Objects already in those slots are reused when their file names match.
     */
    public void getResponsesCache(CacheFile[] caches, Object[] key, String typeStr) {
        
        if (externalCachesMap != null) {
            System.out.println("MageticsCacheServer: Handing down previously supplied external caches map");
            CacheFile[] externalCaches = externalCachesMap.get(typeStr);
            // The external map must hold a pair for typeStr, since its result is indexed without a
            // null check.
            caches[0] = externalCaches[0];
            caches[1] = externalCaches[1];
            return;
        }
        
        Cache.Key currentsSetKey = new Cache.Key(key);
        
        String cachePath = getMagneticsCachePath();
        
        // Any setting other than "true" (ignoring case) gives writable caches.
        boolean readOnlyCaches = Boolean.parseBoolean(MinervaSettings.instance().getProperty("minerva.magnetics.cacheIsReadOnly", "false"));
        if (readOnlyCaches) {
            System.out.println("Using read-only magnetics caches as instructed by minerva settings file.");
        }
        
        CacheFile index = new CacheFile(cachePath+"/"+typeStr+"/index-"+typeStr+".bin", readOnlyCaches);
        
        // The index maps the currents key to an integer id; a missing or negative id is treated as
        // a new case.
        Integer cacheId = (Integer)index.get(currentsSetKey);
        if (cacheId == null || cacheId < 0) {
            // New  case
            Object[] allVals = index.getAllValues();
            // The new id is one more than the largest stored id; for stored values {0, 2, 1} the
            // loop gives 1, then 3, then keeps 3, and an empty index gives 0.
            cacheId = 0;
            for (int i = 0; i < allVals.length; i++) { 
                if ((Integer)allVals[i] >= cacheId) {
                    cacheId = (Integer)allVals[i]+1;
                }
            }
            System.out.println("Currents set not in cache, creating new cache entry with ID='"+cacheId+"'.");
            index.put(currentsSetKey, cacheId);
        } else {
            // Re-using existing currents responses pair of caches (always a pair)
            System.out.println("Using exising current responses cache set '"+cacheId+"'.");
        }
  
        // For type t and id 3 the files are magA-t-3.bin and magB-t-3.bin in the t subdirectory.
        String cacheAFileName = cachePath+"/"+typeStr+"/magA-"+typeStr+"-"+cacheId+".bin";
        String cacheBFileName = cachePath+"/"+typeStr+"/magB-"+typeStr+"-"+cacheId+".bin";
        
        CacheFile[] lastCaches = lastCachesMap.get(typeStr);
        
        System.out.println("Caches already in request array: 0 = " + ((caches[0] != null) ? "["+caches[0].getFileName()+"]" : "[=NULL]")+",  " + "1 = " + ((caches[1] != null) ? "["+caches[1].getFileName()+"]" : "[=NULL]"));       
        if (lastCaches == null) {
            System.out.println("No caches held in service.");
        } else {
            System.out.println("Caches held in service: 0 = " + ((lastCaches[0] != null) ? "["+lastCaches[0].getFileName()+"]" : "[=NULL]")+",  " + "1 = " + ((lastCaches[1] != null) ? "["+lastCaches[1].getFileName()+"]" : "[=NULL]"));       
        }
        
        ///////////////////
        String cacheString;
        ///////////////////
        
        cacheString = "A responses to '"+typeStr+"' from file '"+cacheAFileName+"'";
        // Each slot is chosen in three steps, matching only by file name. The client's own object
        // is kept first, then the service's held object, and otherwise a new CacheFile is opened.
        if (caches[0] != null && cacheAFileName.equals(caches[0].getFileName())) {
            System.out.println("Cache object that the client already has is correct for "+cacheString+", leaving it.");
            // leave alone
        } else if (lastCaches != null && lastCaches[0] != null && cacheAFileName.equals(lastCaches[0].getFileName())) {
            System.out.println("Using held cache set for "+cacheString+".");
            caches[0] = lastCaches[0];
        } else {
            System.out.print("Loading cache set for "+cacheString+"... ");
            caches[0] = new CacheFile(cacheAFileName, readOnlyCaches);
            System.out.println("ready.");
        }
        
        cacheString = "B responses to '"+typeStr+"' from file '"+cacheBFileName+"'.";
        if (caches[1] != null && cacheBFileName.equals(caches[1].getFileName())) {
            System.out.println("Cache object that the client already has is correct for "+cacheString+", leaving it.");
            // leave alone
        } else if (lastCaches != null && lastCaches[1] != null && cacheBFileName.equals(lastCaches[1].getFileName())) {
            System.out.println("Using held cache set for "+cacheString+".");
            caches[1] = lastCaches[1];
        } else {
            System.out.print("Loading cache set for "+cacheString+"... ");
            caches[1] = new CacheFile(cacheBFileName, readOnlyCaches);
            System.out.println("ready.");
        }
        
        // Record the last cache set used.
        lastCachesMap.put(typeStr, new CacheFile[] {caches[0], caches[1]});
            
    }
    
    public static String getMagneticsCachePath() {
        // Defaults to a directory under java.io.tmpdir, which is created on every call if it is
        // missing.
        String outPath = MinervaSettings.instance().getProperty("minerva.magnetics.cache", System.getProperty("java.io.tmpdir") + "/minerva-magneticscache/");
        (new File(outPath)).mkdirs();
        return outPath;
    }
    
    public static int getMag3DMaxRequestLength() {
        // Defaults to 100. A non-numeric setting throws NumberFormatException, and values below 10
        // are rejected.
        int maxReqLen  = Integer.parseInt(MinervaSettings.instance().getProperty("minerva.mag3d.max-request-length", "100"));
        if (maxReqLen < 10) throw new RuntimeException("Maxiumum mag3D request length should not be < 10. Making large numbers of requests like this make the MagneticModelAxiSym inefficient and can cause serious problems for the server. If individual requests are really needed for a particular diagnostic, this should be done in the diagnostic's code itself.");
        return maxReqLen;
    }
    
    
    ///////////////////////////////////////////////////
    // Utility to map cache from/to a byte buffer    //
    ///////////////////////////////////////////////////
    
    public static int CachesToBuffer(ByteBuffer specialPacket, HashMap<String, CacheFile[]> mapOfCaches) {
        // The layout is an int entry count, then for each entry a length-prefixed name and an int
        // slot count. Each slot follows as an int item count and its items. When specialPacket is
        // null, nothing is written and the same byte count is still summed.
        Set<Map.Entry<String, CacheFile[]>> setOfCaches = mapOfCaches.entrySet(); 
        int size = 0;
        if (specialPacket != null) specialPacket.putInt(setOfCaches.size());
        size += 4;
        for (Map.Entry<String,CacheFile[]> cacheEntry : setOfCaches) {
            String cacheName = cacheEntry.getKey();
            CacheFile[] cacheAB = cacheEntry.getValue();
            
            if (specialPacket != null) putString(specialPacket, cacheName);
            // Counts the bytes from the same default-charset encoding that putString writes, so
            // the size matches.
            size += (4 + cacheName.getBytes().length);
            
            if (specialPacket != null) specialPacket.putInt(cacheAB.length);
            size += 4;
            for (int i = 0; i < cacheAB.length; i++) {
                CacheFile cache = cacheAB[i];
                // Every slot in each pair must be non-null, since its map is read directly.
                Set<Map.Entry> itemSet = cache.getMap().entrySet();
                if (specialPacket != null) specialPacket.putInt(itemSet.size());
                size += 4;
                for (Map.Entry entry : itemSet) {
                    size += cachesEntryToBuffer(specialPacket, entry);
                }
            }
        }
        return size;
    }
    
    /**
     * The key's first two objects must be double arrays (R then Z). A tag byte of 0 marks an A
     * item and 1 marks a B item. For example, R and Z of length 3 with an A item of two 5-element
     * rows give 28 + 28 + 1 + 4 + 2 × 44 = 149 bytes.
     */
    public static int cachesEntryToBuffer(ByteBuffer specialPacket, Map.Entry entry) {
        int size = 0;
        Cache.Key key = (Cache.Key)entry.getKey();
        Object[] keyObjs = key.getObjects();
        double[] reqR = (double[])keyObjs[0];
        double[] reqZ = (double[])keyObjs[1];
        if (specialPacket != null) {
            putDoubleArray1D(specialPacket, reqR);
            putDoubleArray1D(specialPacket, reqZ);
        }
        size += 4 + reqR.length*8;
        size += 4 + reqZ.length*8;
        
        if (entry.getValue() instanceof MagneticModelAxiSym.CacheItemA) {
            MagneticModelAxiSym.CacheItemA item = (MagneticModelAxiSym.CacheItemA)entry.getValue();
            if (specialPacket != null) {
                specialPacket.put((byte)0); // A
                specialPacket.putInt(item.cAphi.length);
            }
            size += 1;
            size += 4;
            for (int j = 0; j < item.cAphi.length; j++) {
                if (specialPacket != null) {
                    putDoubleArray1D(specialPacket, item.cAphi[j]);
                }
                size += 4 + item.cAphi[j].length*8;                        
            }
        } else if (entry.getValue() instanceof MagneticModelAxiSym.CacheItemB) {
            MagneticModelAxiSym.CacheItemB item = (MagneticModelAxiSym.CacheItemB)entry.getValue();
            if (specialPacket != null) {
                specialPacket.put((byte)1); // B
                // Only cBr's row count is written, and each row is followed by the cBz row of the
                // same index.
                specialPacket.putInt(item.cBr.length);
            }
            size += 1;
            size += 4;
            for (int j = 0; j < item.cBr.length; j++) {
                if (specialPacket != null) {
                    putDoubleArray1D(specialPacket, item.cBr[j]);
                    putDoubleArray1D(specialPacket, item.cBz[j]);
                }
                size += 4 + item.cBr[j].length*8;
                size += 4 + item.cBz[j].length*8;
            }                  
        } else {
            throw new RuntimeException("Item in mags cache serilization not a CacheItemA or CacheItemB");
        }
        return size;
    }
    
    /**
     * Reverses CachesToBuffer, reading from the buffer's current position in the same order.
     */
    public static HashMap<String,CacheFile[]> bufferToCache(ByteBuffer packet) {
        HashMap<String,CacheFile[]> mapOfCaches = new HashMap<String,CacheFile[]>();
        int nCachesInSet = packet.getInt();
        for (int cacheIndex = 0; cacheIndex < nCachesInSet; cacheIndex++) {
            String cacheName = getString(packet);
            
            // The slot count is bounded by 4 bytes per slot, because each slot carries at least
            // its item count.
            int nAB = checkedLength(packet, packet.getInt(), 4);
            CacheFile[] cacheAB = new CacheFile[nAB];
            for (int i = 0; i < nAB; i++) {
                // Each rebuilt cache is read-only with no file name, and it is filled directly
                // through its map.
                CacheFile cache = new CacheFile(null, true);
                HashMap map = cache.getMap();
                int nItems = packet.getInt();
                for (int itemIndex = 0; itemIndex < nItems; itemIndex++) {
                    bufferToCacheItem(packet, map);
                }
                cacheAB[i] = cache;
            }
            mapOfCaches.put(cacheName, cacheAB);
        }
        
        return mapOfCaches;
    }

    public static void bufferToCacheItem(ByteBuffer packet, HashMap itemMap) {
            double[] reqR = getDoubleArray1D(packet);
            double[] reqZ = getDoubleArray1D(packet);
            // The key is rebuilt from just the two arrays, matching the two-object key that
            // cachesEntryToBuffer expects.
            Cache.Key key = new Cache.Key(reqR, reqZ);
            
            Object item; 
            
            byte type = packet.get();
            // Each row carries at least its own int length prefix, so the row count is checked
            // against 4 bytes per row.
            int nRows = checkedLength(packet, packet.getInt(), 4);
            switch (type) {
            case 0: {
                double[][] cAphi = new double[nRows][];
                for (int j = 0; j < nRows; j++) {
                    cAphi[j] = getDoubleArray1D(packet);
                }
                item = new MagneticModelAxiSym.CacheItemA(cAphi);
                break;
            }
            case 1: {
                double[][] cBr = new double[nRows][];
                double[][] cBz = new double[nRows][];
                for (int j = 0; j < cBr.length; j++) {
                    cBr[j] = getDoubleArray1D(packet);
                    cBz[j] = getDoubleArray1D(packet);
                }
                item = new MagneticModelAxiSym.CacheItemB(cBr, cBz);
                break;
            }
            default : {
                throw new RuntimeException("Item in mags cache serilization not a CacheItemA or CacheItemB");
            }
            }
            
            itemMap.put(key, item);
    }
    
    public static double[] getDoubleArray1D(ByteBuffer readBuffer) {
        // Checking against 8 bytes per element keeps n*8 within the remaining bytes; with 20 bytes
        // left, n can be at most 2.
        int n = checkedLength(readBuffer, readBuffer.getInt(), 8);
        double[] ret = new double[n];
        // The double view starts at the current position but does not move the byte buffer, so the
        // position is advanced by hand on the next line.
        readBuffer.asDoubleBuffer().get(ret);
        readBuffer.position(readBuffer.position()+n*8);
        return ret;
    }
    
    private static final void putDoubleArray1D (ByteBuffer writeBuffer, double[] values) {
        writeBuffer.putInt(values.length);
        // The position must be advanced past the doubles the view wrote, or the next write would
        // overwrite them.
        writeBuffer.asDoubleBuffer().put(values);
        writeBuffer.position(writeBuffer.position()+values.length*8);    
    }
    
    public static String getString(ByteBuffer readBuffer) {
        int n = checkedLength(readBuffer, readBuffer.getInt(), 1);
        byte[] b = new byte[n];
        readBuffer.get(b);
        // Decodes with the platform default charset, which is the same one putString uses to
        // encode.
        return new String(b);
    }

    public static void putString(ByteBuffer writeBuffer, String str) {
        byte[] b = str.getBytes();
        writeBuffer.putInt(b.length);
        writeBuffer.put(b);
    }

    private static int checkedLength(ByteBuffer buffer, int n, int minBytesPerElement) {
        // Dividing the remaining bytes avoids the int overflow that multiplying a large n could
        // cause; with 10 bytes left and 4 bytes per element, n = 3 is rejected. Bad counts throw
        // the same exception type that ByteBuffer reads past the limit throw.
        if (n < 0 || n > buffer.remaining() / minBytesPerElement) {
            throw new BufferUnderflowException();
        }
        return n;
    }
    /////////////////////////////////////////////////
    
}
