package mds;

import base.SignalFetcher;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;
import descriptors.SignalDesc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import oneLiners.OneLiners;

import signals.JET.JPF;
import signals.JET.PPF;
import signals.Signal;

/**
 * A JetMDSFetcher uses MdsPlus to get data for SignalDesc's.
 * It can cache this data to disk in HDF5 format, or just cache in memory as needed (or both),
 *
 */
public class JetMDSFetcher implements SignalFetcher {
   /**
    * Passed unchanged as the last argument to every MdsPlus connection this class creates.
    */
   public static final int requestTimeout=30000; // request timeout handed to the MDS connection
   Vector<Signal> memCache = new Vector<Signal>();
   boolean         useMemoryCache = false; // keep retrieved signals in memory?
   private boolean quiet = false; // don't print anything to stdout
   public boolean isQuiet() {  return quiet;  }
   public void setQuiet(boolean q) {  quiet = q;  }
   private boolean writeInhibit = false;
   private String cacheRoot;
   private MdsPlus mdsConn;
   public boolean isWriteInhibited() { return writeInhibit; }
   public void setWriteInhibit(boolean writeInhibit) {
      this.writeInhibit = writeInhibit;
   }
   public void setUseMemoryCache(boolean useMemoryCache) {
      this.useMemoryCache = useMemoryCache;
   }
   public MdsPlus pinchMDSConnection() { return mdsConn;  }  // just to avoid multiple conns to MDSPlus when we'd prefer one
   /**
    *
    * @param cachePath If this path is non-null, then we will read (and try to write) cache data from/to disk, otherwise it is entirely in memory.
    * Creates a default MDS pointing to transport 'auto'
    */
   public JetMDSFetcher(String cachePath) {
      this ("auto", -1, cachePath, false); // host=auto, port=default,
   }
 /**
    * @param cachePath If this path is non-null, then we will read (and try to write) cache data from/to disk, otherwise it is entirely in memory.
    * Creates a default MDS pointing to transport 'auto'
    */
   public JetMDSFetcher(String cachePath, boolean connectImmeadiately) {
      this ("auto", -1, cachePath, connectImmeadiately); // host=auto, port=default,
   }
  /** cacheRoot is the root directory for cached items, or null for none.
    * @param hostAndPort the host to connect to, as 'host:port', or null, or "auto" for transport auto detection on this os.
    * @param cacheRoot the path prefix for QuickHDF5 caching of this fetcher, or null for memory only
    */
   public JetMDSFetcher(String cacheRoot, String hostAndPort) {
      this (hostAndPort, -1, cacheRoot, false);
   }
   /**
    * Create a fetcher
    * @param host  The host to connect to, or 'host:port', or "auto" for automatic on this OS transport autodetection
    * @param port The port to use on host, or -1 if specified in the host name 'host:1234' or set auto=transport autodetection
    * @param cacheRoot the path prefix for QuickHDF5 caching of this fetcher, or null for memory only
    */
   public JetMDSFetcher(String host, int port, String cacheRoot) {
      this (host, port, cacheRoot, false);
   }
   /**
    * Create a fetcher
    * @param host  The host to connect to, or 'host:port', or "auto" for automatic on this OS transport autodetection
    * @param port The port to use on host, or -1 if specified in the host name 'host:1234' or set auto=transport autodetection
    * @param cacheRoot the path prefix for QuickHDF5 caching of this fetcher, or null for memory only
    * @param connectImmeadiately If false the MDS connection will be delayed until a runtime request, otherwise, attempt to connect now.
    */
   public JetMDSFetcher(String host, int port, String cacheRoot, boolean connectImmeadiately) {
      // cacheRoot is later joined to file names by plain concatenation, so it is normalised to one
      // trailing '/'. For example, "/data//cache" becomes "/data/cache/".
      if (cacheRoot != null) {
         cacheRoot = stripMultiSlashes(cacheRoot);
         if (cacheRoot.endsWith("/")) // add trailing os path sep if we need it
            this.cacheRoot = cacheRoot;
         else
            this.cacheRoot = cacheRoot+"/";
      }
      // If we have host=auto, try to grab the host name from Minerva, else
      //   fall back to a default server depending on the OS
      if ("auto".equalsIgnoreCase(host)) {
         try {
            // first try to grab out of seed.Minerva (method: String host = MinervaSettings.getMDSServer();)
            Class<?> minervaSettingsClass = Class.forName("seed.minerva.MinervaSettings");
            // Reflection keeps MinervaSettings optional. Any failure falls through to the OS
            // default below: a missing class, a URL without ':', or a non-numeric port.
            Object minervaSettings =minervaSettingsClass.getMethod("instance",  null).invoke(null, null);
            String url = (String)minervaSettingsClass.getMethod("getMDSServer").invoke(minervaSettings);
            String[] parts = url.split(":");
            host = parts[0];
            port = Integer.parseInt(parts[1]);
         }
         catch (Exception ex) {
            String osname = System.getProperty("os.name");
            if (osname.startsWith("Windows")) {
               host = "win-gateway.example";
               port = 8765;
            }
            else {
               host = "mds-gateway.example";
               port = 8000;
            }
         }
      }
      // A null or empty host leaves mdsConn null. getFromMDS then returns null, and getSig throws
      // once both caches miss.
      if ((host != null) && (host.length() > 0)) {
         // A negative port means the port must come from "host:port". For example, "server:8000"
         // gives host "server" and port 8000. Any other number of ':' parts throws.
         if (port < 0) {
            String[] parts = host.split(":");
            if (parts.length == 2) {
               host = parts[0];
               port = Integer.parseInt(parts[1]);
            }
            else
               throw new IllegalArgumentException("port was not specified or < 0 and host isn't 'host:port'");
         }
         // quiet is always false here, because setQuiet cannot run before the constructor
         // finishes, so the connection is always created non-quiet.
         mdsConn = new MdsPlus (host, port, quiet, connectImmeadiately, requestTimeout);
      }
      else
         mdsConn = null;
   // This tests the normalised parameter, which is non-null exactly when this.cacheRoot was set. A
   // file named "writeInhibit" in the cache root turns off disk writes. With no cache root, writes
   // are always inhibited.
   if (cacheRoot != null) {
      try {
         new FileInputStream(this.cacheRoot+"writeInhibit").close();
         if (!quiet)
            System.out.println("JetMDSFetcher disk cache write inhibit enabled.");
         writeInhibit = true;
      }
      catch (FileNotFoundException err) {
         writeInhibit = false;
      }
      catch (IOException err) {
         writeInhibit = true; // the marker file exists, only closing it failed
      }
   }
   else
      writeInhibit = true;
   }
   /* replace // with / over and over until it doesnt find any, returns the fixed string. */
   private static String stripMultiSlashes(String in) {
      // One replaceAll pass does not remove every run of slashes: "a////b" becomes "a//b" and only
      // then "a/b". The loop stops when a pass no longer shortens the string.
      String tmp;
      do {
         tmp = in;
         in = tmp.replaceAll("//", "/");
      } while (in.length() < tmp.length());
      return in;
   }
   @Override
   protected void finalize() throws Throwable {
      destroy();
      super.finalize();
   }
   public void destroy() {
      if (mdsConn != null)
         mdsConn.close();
   }
   /**
    * Get a signal specified by a full path string whose 3rd level starts with 'ppf' or 'jpf'
    * (also handles jet-offline/ instead of jet/ at top level, or no machine at all)
    * @return The signal
    */
   @Override
   public Signal getSig(String path) {
      return getSig (path,false);
   }
      /**
    * Get a signal specified by a full path string whose 3rd level starts with 'ppf' or 'jpf'
    * (also handles jet-offline/ instead of jet/ at top level, or no machine at all).
    * If overrideCaches is set, the memory and disk caches are skipped.
    * @return The signal
    */
   public Signal getSig(String path, boolean overrideCaches) {
      // Empty parts from leading or doubled '/' are skipped. For "/jet/12345/ppf/..." the index
      // steps past "", lands on "jet", then the pulse "12345", then "ppf". For "12345/ppf/..." it
      // starts on the pulse. A path that runs out of parts throws ArrayIndexOutOfBoundsException.
      path = stripMultiSlashes(path);
      String [] parts = path.split("/");
      int j=-1;
      do
         j++;
      while (parts[j].length() == 0); // might start with '/'
      if (parts[j].matches("^[0-9]*$")) {  // if it starts with an integer, assume this is a pulse spec on JET
         System.out.println("No machine specified, assuming JET");
      }
      else if (!parts[j].equalsIgnoreCase("jet") && !parts[j].equalsIgnoreCase("jet-offline"))
         throw new IllegalArgumentException("Not a jet or jet-offline pulse");
      else {
         do
            j++;
         while (parts[j].length() == 0);
      }
      do
         j++;
      while (parts[j].length() == 0);
      // Any 3rd-level part that begins with "ppf" is accepted, but "jpf" must be the whole part. A
      // part shorter than three characters throws StringIndexOutOfBoundsException.
      if ("ppf".equalsIgnoreCase((String) parts[j].subSequence(0,3)))
         return getSig(new PPFDesc(path), overrideCaches);
      else if ("jpf".equalsIgnoreCase(parts[j]))
         return getSig(new JPFDesc(path), overrideCaches);
      else
         throw new IllegalArgumentException("JET signals must have 3rd level of path starting with 'jpf' or 'ppf'");
   }
   /**
    * Get a signal. First, we attempt retreiving from memory. Failing that, we attempt
    * retreiving from disk cache. Failing that, we attempt retreiving from MDSPlus. If all this fails, a RuntimeException is thrown.
    * @param signalDesc The signal description
    * @return The signal
    */
   @Override
   public Signal getSig(SignalDesc signalDesc) {
      return getSig(signalDesc,false);
   }
   /**
    * Lookup order is memory, then disk, then MDS. overrideCaches only skips the two reads. A
    * signal fetched from MDS is still stored in memory and on disk if those options are on.
    */
   public Signal getSig(SignalDesc desc, boolean overrideCaches) {
      Signal sig;
      if (!overrideCaches) { // if override use MDSPlus source if available 
         sig = getFromMemory(desc); // check in local memory for it because it may have been recently retreived from disk or MDS
         if (sig != null)
            return sig;
         sig = getFromDisk(desc); // get it from the disk cache if exists
         if (sig != null)
            return sig;
      }
      sig = getFromMDS(desc); // last-ditch case: try to grab it from MDS 
      if (sig != null) // otherwise it'll throw an exception
         return sig;
      throw new RuntimeException("Failed to get data from memory, disk or MDSPlus for signal: "+desc);
   }
   /**
    * Look in our local memory to see if we already have loaded signal for signalDesc.
    * @return The signal found in memory, or null if not found
    */
   private Signal getFromMemory(SignalDesc signalDesc) {
      // Paths are compared case-insensitively, so paths differing only in case share one entry.
      for (int i=0;i<memCache.size();i++) // exhastive for now, as vector has few items & they wont be sorted
         if (memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(signalDesc.path())) {
            return memCache.elementAt(i);
         }
      return null;
   }
   /**
    * If our cache root is not null, then look through it for what we are searching for, storing it in memory if wanted.
    * Return it if found, else return null
    *
    * @param desc
    * @return The signal from the disk cache, or null
    */
   private Signal getFromDisk(SignalDesc desc) {
      if (cacheRoot == null) // we arent using the cache, but still have mem cache, etc
         return null;
      Signal sig;
      try {
         // Only PPF and JPF descriptors can be read from disk. Any other type is treated as a
         // cache miss.
         if (desc instanceof PPFDesc) {
            sig = new PPF(cacheRoot, (PPFDesc)desc);
         }
         else if (desc instanceof JPFDesc) {
            sig = new JPF(cacheRoot, (JPFDesc)desc);
         }
         else
            return null;
         if (useMemoryCache)
            addToMemory(sig);
         return sig;
      } catch (FileNotFoundException e) {
         return null;
      } catch (IOException e) {
         // something else is wrong, like bad permissions on cache root
         System.err.println("WARNING: IO ERROR trying to read cache HDF5 file for signal '"+desc+"': "+e.getMessage());
         return null;
      }
   }
   /**
    * Add a signal to the in memory cache, replacing any entry with the same path
    * @param sig
    */
   private void addToMemory(Signal sig) {
      // Matching entries are removed before appending, so the newest copy of a path ends up at the
      // end of the vector.
      for (int i=0;i<memCache.size();i++) // search and remove the existing instance
         if (memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(sig.getDescriptor().path())) {
            memCache.remove(i);
         }
      memCache.add(sig);
   }
   /**
    * Destroy a signal from memory cache (no-op if it is not in memory).
    * Does NOT recursively remove sources.
    * @param sig The signal to look for & remove.
    */
   @Override
   public void freeFromMemory(Signal sig) {
      for (int i=0;i<memCache.size();i++) // search and remove any existing instances
         if (memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(sig.getDescriptor().path()))
            memCache.remove(i);
   }
   /**
     * Clear the entire memory cache
     */
   public final void clearMemoryCache() {
      memCache.clear();
   }
   /**
    * Save the given signal to our disk cache, replacing any signal with the same path currently in $cacheRoot.
    * If we are not caching, then RuntimeException is thrown; write errors are reported on stderr
    * @param sig Signal to write to out cache, if we're caching to disk
    */
   public void writeToCache(Signal sig) {
      // Unlike getFromMDS, this throws when disk caching is off. IO failures during the write are
      // only logged, not thrown.
      if ((cacheRoot == null) || writeInhibit) // no disk cacheing allowed
         throw new RuntimeException("Cannot write signal to cache: No cacheRoot or write-inhibit active.");
      try {
         sig.writeToCache(cacheRoot);
      } catch (IOException err) {
         System.err.println("WARNING: Supposed to be caching but "+cacheRoot+sig.getDescriptor().path()+" couldn't be written:\n"+err.getMessage());
         err.printStackTrace();
      }
   }
   /**
    * Try to get a given signal from MDSPlus. If options are set for it, this will store the signal in the in memory cache,
    * and also write it out to the HDF5 disk cache.
    * @param desc Signal to get
    * @return The requested signal or null if there is no MDS connection.
    */
   private Signal getFromMDS(SignalDesc desc) {
      if (mdsConn == null)
         return null;
      // doMDSGetSignal throws rather than returning null, so sig is non-null below.
      Signal sig = doMDSGetSignal(desc);
      if (useMemoryCache) // should we cache it in mem?
         addToMemory(sig);
      // This is the same condition writeToCache checks, so the call cannot throw its
      // disabled-cache exception here.
      if ((sig != null) && (cacheRoot != null) && !writeInhibit) // write it in HDF5 cache?
         writeToCache(sig);
      return sig;
   }
   /**
    * OK, actually try to get the data out of remote MDSPlus.  This is a long method :-/, turn off reporting
    * (e.g., to make a web server) with quiet=true.
    * @param desc The signal description
    * @return The Signal; a RuntimeException is thrown if it cannot be read.
    */
   private Signal doMDSGetSignal(SignalDesc desc) {
      MDSData mdsDesc;
      String sigDataRequestStr;
      int[] dataDims;
      Object data, t, x;
      if (!quiet)
         System.out.print("MDSPlus request for '"+desc+"': ");
      try {
         if (desc instanceof PPFDesc) {
            PPFDesc ppfDesc = (PPFDesc)desc;
            // An empty uid falls back to "JETPPF". The uid request is sent on the same connection
            // before the ppf() request that follows.
            String uid = ((ppfDesc.getUid().length() > 0) ? ppfDesc.getUid() : "JETPPF");
            if (!quiet)
               System.out.print("PPFUID('"+uid+"')...");
            mdsDesc = mdsConn.makeRequest("ppfuid('"+uid+"')");
            if (!quiet)
               System.out.println("Done("+mdsDesc.status+"), ");
            int seq = ppfDesc.getSeq();
            // The sequence is appended only when positive. For example, dda "efit", dtype "btor",
            // seq 3 and pulse 12345 give _sig=ppf("efit/btor/3",12345). With seq 0 the string is
            // "efit/btor".
            sigDataRequestStr = "_sig=ppf(\""+ppfDesc.getDda()+"/"+ppfDesc.getDtype()+((seq > 0) ? "/"+seq : "")+"\","+ppfDesc.getPulse()+")";
         }
         else if (desc instanceof JPFDesc) {
            JPFDesc jpfDesc = (JPFDesc)desc;
            // Offline JPFs are addressed with an "off/" prefix on the node path.
            String jpfNodePath = ((jpfDesc.isOffline()) ? "off/" : "")+jpfDesc.getSubSystem()+"/"+jpfDesc.getSignal()+jpfDesc.getStartEndAppendString(1);
            if (jpfDesc.getUseGETSCA()) { // selected raw signals
               int startIdx = jpfDesc.getStart();
               int endIdx = jpfDesc.getEnd();
               // The element counts are forced to at least 1, then capped at end+1, then reduced
               // by start. For example, with start 10, end 99 and a server count of 500, the
               // result is min(500,100)-10 = 90. The time and data counts are computed separately.
               sigDataRequestStr = "_n=\""+jpfNodePath+"\", "
                  +"_p="+jpfDesc.getPulse()+", "
                  +"getnwds(_n//\"?call=getim\",_p,_kt,_e), "
                  +"_kt=(_kt > 0 ? _kt : 1), "
                  +((endIdx >= 0) ? "_kt=min(_kt, "+(endIdx+1)+"), " : "")    // Make sure they don't run off end of the end of the t-vec part of signal
                  +((startIdx >= 0) ? "_kt=_kt-"+startIdx+", " : "")           // shift the count down by the requested start index
                  +"gettim8(_n, _p, _tvec, _kt, _e), "
                  +"getnwds(_n, _p, _kd, _e), "
                  +"_kd=(_kd > 0 ? _kd : 1), "
                  +((endIdx >= 0) ? "_kd=min(_kd, "+(endIdx+1)+"), " : "")
                  +((startIdx >= 0) ? "_kd=_kd-"+startIdx+", " : "")
                  +"getsca(_n, _p, _dvec, _kd, _t, _u, _e), "
                  +"_dvec";
            }
            else if (jpfDesc.isRaw()) { // unmolested raw data
               sigDataRequestStr = "_sig=jpfraw(\""+jpfNodePath+"\","+jpfDesc.getPulse()+")";
            }
            else // linearized?
               sigDataRequestStr = "_sig=jpf(\""+jpfNodePath+"\","+jpfDesc.getPulse()+")";
         }
         else
            throw new IllegalArgumentException("Unknown type of signal '"+desc+"'");
         if (!quiet)
            System.out.print("Signal call...");
         // The result stays in server-side variables (_sig, or _tvec/_dvec). The dim_of and _tvec
         // requests below read those variables, so they must follow on this same connection.
         mdsDesc = mdsConn.makeRequest(sigDataRequestStr);
         if (!mdsDesc.isStatusOK())
            throw new RuntimeException("Could not read signal '"+desc+"': "+mdsDesc.GetErrorString());
         if (mdsDesc.isString()) {
            if (!quiet)
               System.out.println("failed(String:"+mdsDesc.String()+").");
            throw new RuntimeException("Request for signal '"+desc+"' returned a string: '"+mdsDesc.String()+"'");
         }
         if (mdsDesc.dims.length <= 0) {
            if (!quiet)
               System.out.println("failed(dims=0).");
            throw new RuntimeException("Request for signal '"+desc+"' returned empty. (doesn't exist?)");
         }
         int rank = mdsDesc.getRank();
         if (!quiet)
            System.out.print("OK, ");
         // The rotation must happen before the dims are read, so that dataDims describes the
         // transposed array.
         if ((desc instanceof PPFDesc) && (rank == 2))       // OK, PPF data is pre-transposed for IDL's fast last dim, so for matlab-like ordering, we have to transpose it
            mdsDesc.rotate2DData();
            dataDims = mdsDesc.getDimsFastestLast();            // Dims comes out backwards [fast,slow] for matlab [slow,fast]
         Signal sig;
         // Raw JPF data is used as returned, with no time or X vector requests.
         if ((desc instanceof JPFDesc) && ((JPFDesc)desc).isRaw()) // get JPF raw (handles string conversion/interpretation)
            sig = new JPF((JPFDesc)desc, mdsDesc.data);
      else {
         data = mdsDesc.getArray();
         if (!quiet)
            System.out.print("tVec...");
         // GETSCA signals take their time vector from _tvec, which gettim8 set. All others treat
         // the last dimension of _sig as time.
         if ((desc instanceof JPFDesc) && ((JPFDesc)desc).getUseGETSCA())
                  mdsDesc = mdsConn.makeRequest("_tvec");
         else
                  mdsDesc = mdsConn.makeRequest("dim_of(_sig,"+(rank-1)+")");
         if (!mdsDesc.isStatusOK()) {
            if (!quiet)
               System.out.println("Failed(No tvec).");
            throw new RuntimeException("Could not T vector of signal '"+desc+"': "+mdsDesc.GetErrorString());
         }
         if (!quiet)
            System.out.print("OK, ");
         if (mdsDesc.getRank() != 1) {
            if (!quiet)
               System.out.println("Failed(Bad tvec).");
            throw new MdsPlusException("Wrong number of dims for time vector of signal '"+desc+"' ("+mdsDesc.getRank()+")");
         }
         t = mdsDesc.getArray();
         x = null;
         if (rank > 1) {
            if (!quiet)
               System.out.print("xVec...");
            mdsDesc = mdsConn.makeRequest("dim_of(_sig,0)");
            if (!mdsDesc.isStatusOK())
               throw new RuntimeException("Could not X vector of signal '"+desc+"': "+mdsDesc.GetErrorString());
            if (!quiet)
               System.out.print("OK, ");
            if (mdsDesc.getRank() != 1)
               throw new MdsPlusException("Wrong number of dims for X vector of signal '"+desc+"' ("+mdsDesc.getRank()+")");
            // The X vector must match the length of the first data dimension.
            if (mdsDesc.getDimsFastestLast()[0] != dataDims[0])
               throw new MdsPlusException("Number of elements in X vector of signal '"+desc+"' ("+mdsDesc.getDimsFastestLast()[0]+") does not match length of that"+
                                    "dimension of data ("+dataDims[0]+")");
            x = mdsDesc.getArray();
         }
         if (desc instanceof PPFDesc) { // Handle things that are specific PPF cases
            PPFDesc ppfDesc = (PPFDesc)desc;
            if (rank == 1) {
                  sig = new PPF(ppfDesc, data, t);
            }
            else if (rank == 2) // 2D
               sig = new PPF(ppfDesc, data, x, t);
            else
               throw new RuntimeException("Data for signal '"+desc+"' from MDS+ is "+rank+"D, was expecting 1D or 2D for PPF");
            // This needs further round trips. Its RuntimeExceptions are not caught by the
            // MdsPlusException handler below, so they reach the caller unwrapped.
            getPPFExtraInfo((PPF)sig);
         }
         else { // jpf signals
         if (rank != 1)
            throw new RuntimeException("Data for signal '"+desc+"' from MDS+ is "+rank+"D, was expecting 1D for JPF");
         sig = new JPF((JPFDesc)desc, data, t);
         }
      }
         if (!quiet)
         System.out.println("All Done.");
         return sig;
      } catch (MdsPlusException err) {
         if (!quiet)
            System.out.println("FAILED.");
         throw new RuntimeException("Cannot get "+desc+" from MDSPlus: "+err.toString());
      }
   }
   /**
    * Go and fetch the units, system/user status vars and any comment in the signal description spec
    * from the PPF data, storing them in the signal passed in
    *
    * @param sig The signal whose descriptor will describe the PPF
    */
   private void getPPFExtraInfo(PPF sig) {
      PPFDesc ppfDesc = sig.getDescriptor();
      MDSData mdsDesc;
      if (!quiet)
         System.out.print("PPFDTI() ... ");
      // The blank-filled strings are passed by reference to ppfdti_, so their lengths (24 for
      // _cmt, 8 for _units, 1 for _fmt) bound what it can write back. The returned vector's order
      // fixes the indices read below: 0 is IERR, 1 is system status, 2 is user status.
      mdsDesc=mdsConn.makeRequest("_cmt=\"                        \",_ierr=-1, _nx=-1, _nt=-1,_fmt=\" \", _units=\"        \",_sstat=-1, _ustat=-1,"+
                                 "build_call(*, *, \"ppfdti_\",long("+ppfDesc.getPulse()+"),long("+ppfDesc.getSeq()+"),\""+
                                 ppfDesc.getDdaFourCharUCase()+"\",\""+ppfDesc.getDtypeFourCharUCase()+"\",ref(_nx), ref(_nt),"+
                                 "ref(_fmt), ref(_units),ref(_cmt), ref(_sstat),ref(_ustat), ref(_ierr)),"+
                                 "[_ierr,_sstat,_ustat]");
      if (!mdsDesc.isStatusOK())
         throw new RuntimeException("Could not get PPF datatype info for signal '"+ppfDesc+"': "+mdsDesc.GetErrorString());
      if (!quiet)
         System.out.print("OK, ");
      int[] ret = (int[])mdsDesc.getArray();
      // A non-zero IERR means the datatype info was not found, even though the MDS request itself
      // succeeded.
      if (ret[0] != 0)
         throw new RuntimeException("Could not get PPF datatype info for signal '"+ppfDesc+"': "+
                                    "ppfdti() returned IERR = "+ret[0]);
      sig.setSystemStatusFlag(ret[1]);
      sig.setUserStatusFlag(ret[2]);
      // _cmt and _units are fetched in separate requests after ppfdti_ has filled them.
      mdsDesc = mdsConn.makeRequest("_cmt");
      sig.setComment(mdsDesc.String());
      mdsDesc = mdsConn.makeRequest("_units");
      sig.setDataUnits(mdsDesc.String());
   }
   /**
    * Return the current latest JET pulse number available on MDS+
    */
   public int getLatestPulse() {
      // This requires a connection, and mdsConn is null when no host was given.
      MDSData mdsDesc = mdsConn.makeRequest("build_call(*, *, \"ppfgo_\", 0, 0, 0, 0), _maxShot=0,"+
                        "build_call(*, *, \"pdmsht_\", ref(_maxShot)),_maxShot");
      int[] i = (int[])mdsDesc.getArray();
      return i[0];
   }
   /**@return The path we are caching to/from for HDF5 storage, or null if not caching to disk  */
   @Override
   public String getCacheRoot()   {     return cacheRoot;  }
   /*@return true iff we will write to disk cache if asked and disk cacheing is ok */
   @Override
   public boolean isCachingToDisk() {
      if ((cacheRoot == null) || (writeInhibit))
         return false;
      else
         return true;
   }
   /*@return true iff we will store read in data in memory */
   public boolean isCachingToMemory() { return useMemoryCache;      }
   /** print to stdout a list of the current in-memory cache contents */
   public final void dumpMemoryCache() {
      for (Signal s : memCache)
         System.out.println(s);
   }
   public void freeFromMemory(String path) {
      // The signal is fetched first, possibly from disk or MDS, only to obtain its descriptor path
      // for removal.
      freeFromMemory(getSig(path));
   }
   public void ensureOnDisk(String path) {
      // A disk write only happens when the signal had to come from MDS and disk caching is on.
      // Memory or disk hits are not rewritten.
      getSig(path); // from fetchers perspective, getting it is ensuring it is written to disk
   }
   // If it is raw for JPF, just read byte[] data and pass it back
   public byte[] getRawJPF(String path) {
      return (byte[])getSig(path).getData();
   }
   public double[][] get2DData(String path) {
      // The data is transposed so that callers get the opposite index order from the stored
      // signal.
      return OneLiners.transpose((double[][])getSig(path).getDataAsType(double.class));
   }
   public double[] get1DData(String path ) {
      return (double[])getSig(path).getDataAsType(double.class);
   }
   public double[] getTimeVector(String path) {
      Signal s= getSig(path);
      // The time vector is the last coordinate, matching the dim_of(_sig,rank-1) request. X is
      // always coordinate 0.
      return (double[])s.getCoordsAsType(s.getRank()-1, double.class);
   }
   public double[] getXVector(String path)  {
      return (double[])getSig(path).getCoordsAsType(0, double.class);
   }
}
