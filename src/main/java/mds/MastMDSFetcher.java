package mds;

import base.SignalFetcher;

import descriptors.JET.PPFDesc;
import descriptors.SignalDesc;
import descriptors.mast.IDAMDesc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import signals.Signal;
import signals.mast.IDAM;

/**
 * An object to fetch signals from an MDS/IDAM server. Contains caching functionality -
 * see here {@link #getSig(String)}, {@link #ensureOnDisk(String)}.
 */
public class MastMDSFetcher implements SignalFetcher
{

	/**
	 * Request timeout in milliseconds.
	 */
	public static final int requestTimeout = 30000; // 30 seconds

	/**
	 * Searched linearly and matched on path, ignoring case.
	 */
	Vector<Signal> memCache = new Vector<Signal>();
	boolean useMemoryCache = false;

	private boolean quiet = false;
	public boolean isQuiet()
	{
		return quiet;
	}
	
	public void setQuiet(boolean quiet)
	{
		this.quiet = quiet;
	}
	
	private boolean writeInhibit = false;
	public boolean isWriteInhibited()
	{
		return writeInhibit;
	}					
			
	/**
	 * Deliberately inhibit writing to the disk cache
	 *
	 * @param writeInhibit Inhibit the disk cache?
	 */
	public void setWriteInhibit(boolean writeInhibit)
	{
		this.writeInhibit = writeInhibit;
	}
	
	/**
	 * Keep MDS signals in memory?
	 * @see #dumpMemoryCache()
	 * @param useMemoryCache
	 */
	public void setUseMemoryCache(boolean useMemoryCache)
	{
		this.useMemoryCache = useMemoryCache;
	}

	private String cacheRoot;
	private MdsPlus mdsConn;

	/**
	 * Gets the MDSPlus connection object, or null if no server was given
	 * @return
	 */
	public MdsPlus pinchMDSConnection()
	{
		return mdsConn;
	}
	
	/**
	 * Constructer using the default mast MDS server
	 *
	 * @param cacheRoot The local path to the cache (if not using memory)
	 */
	public MastMDSFetcher(String cacheRoot)
	{
		// The "auto" host fills in both host and port, so -1 never reaches the host:port split.
		this("auto", -1, cacheRoot, false);
	}

	/**
	 * Constructer with choice of immediate connect
	 *
	 * @param cacheRoot The local path to the cache (if not using memory)
	 * @param connectImmeadiately Whether to connect immediately or wait for first call
	 */
	public MastMDSFetcher(String cacheRoot, boolean connectImmeadiately)
	{
		this("auto", -1, cacheRoot, connectImmeadiately);
	}

	/**
	 * Constructer specify server, defaults to 'not connected'
	 *
	 * @param hostAndPort E.g. "host.example:800" or "auto" to choose the default server
	 * @param cacheRoot The local path to the cache (if not using memory)
	 */
	public MastMDSFetcher(String cacheRoot, String hostAndPort)
	{
		this(hostAndPort, -1, cacheRoot, false);
	}
	
	/**
	 * Defaults to 'not connected'
	 * @param host
	 * @param port
	 * @param cacheRoot The local path to the cache (if not using memory)
	 */
	public MastMDSFetcher(String host, int port, String cacheRoot)
	{
		this(host, port, cacheRoot, false);
	}

	/**
	 * @param host
	 * @param port negative if assuming host is 'host.example:800' style
	 * @param cacheRoot The local path to the cache (if not using memory)
	 * @param connectImmeadiately connect right away, or wait?
	 */
	public MastMDSFetcher(String host, int port, String cacheRoot, boolean connectImmeadiately)
	{

		if(cacheRoot != null)
		{
			// Collapsed before the trailing slash is added, so cacheRoot ends in exactly one '/'
			// and file names can be appended directly.
			cacheRoot = stripMultiSlashes(cacheRoot);

			if(cacheRoot.endsWith("/"))
				this.cacheRoot = cacheRoot;
			else
				this.cacheRoot = cacheRoot+"/";
		}
		
		// Pick the default server depending on the OS
		if("auto".equalsIgnoreCase(host))
		{
			String osname = System.getProperty("os.name");
			if(osname.startsWith("Windows"))
			{
				host = "mdsplus-win.example";
				port = 8766;
			}
			else
			{
				host = "mdsplus-main.example";
				port = 8000;
			}
		}
		
		
		// Shorthand for 'server:port'
		if(host != null && host.length() > 0)
		{
			// A negative port means host must be exactly "host:port"; a missing or extra colon
			// throws, and a non-numeric port throws NumberFormatException.
			if(port < 0)
			{
				String parts [] = host.split(":");
				if(parts.length != 2)
					throw new IllegalArgumentException("port was not specified or < 0 and host isn't 'host:port'");
				
				host = parts[0];
				port = Integer.parseInt(parts[1]);
			}
			
			// quiet is always false at this point, so the connection is never quiet; setQuiet
			// later does not reach mdsConn.
			this.mdsConn = new MdsPlus(host, port, quiet, connectImmeadiately, requestTimeout);
		}
		else
			this.mdsConn = null;
		
		// See if we're read only
		if(cacheRoot != null)
		{
			try
			{
				new FileInputStream(this.cacheRoot+"writeInhibit").close();
				
				if(!quiet) System.out.println("MastMDSFetcher disk cache write inhibit enabled.");
				
				this.writeInhibit = true;
			}
			catch(FileNotFoundException err)
			{
				this.writeInhibit = false;
			}
			catch(IOException err)
			{
				this.writeInhibit = true;
			}
		}
		else this.writeInhibit = true;
	}

	private static String stripMultiSlashes(String in)
	{
		String tmp;
		
		do
		{
			// Repeats until nothing changes, since one pass can leave pairs behind: "a////b"
			// becomes "a//b", then "a/b".
			tmp = in;
			in = tmp.replaceAll("//", "/");
		}
		while(in.length() < tmp.length());
		
		return in;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Closes the socket if the fetcher is collected without destroy() being called.
		destroy();
		super.finalize();
	}

	public void destroy()
	{
		if(mdsConn != null) mdsConn.close();
	}

	@Override
	public Signal getSig(String path)
	{
		return getSig(path, false);
	}

	public Signal getSig(String path, boolean overrideCaches)
	{
		path = stripMultiSlashes(path);
		return getSig(new IDAMDesc(path), overrideCaches);
	}

	@Override
	public Signal getSig(SignalDesc signalDesc)
	{
		return getSig(signalDesc, false);
	}

	public Signal getSig(SignalDesc desc, boolean overrideCaches)
	{
		Signal sig;

		// Overriding skips only the lookups; a fresh MDS result is still written to memory and
		// disk by getFromMDS.
		if(!overrideCaches)
		{
			// Try and find it in memory
			sig = getFromMemory(desc);
			if(sig != null) return sig;

			// Try and find it on disk
			sig = getFromDisk(desc);
			if(sig != null) return sig;
		}

		// Try and find it in MDS+
		sig = getFromMDS(desc);
		if(sig != null) return sig;

		// Never returns null; every failure ends in an exception.
		throw new RuntimeException("Failed to get data from memory, disk or MDSPlus for signal: "+desc);
	}

	private Signal getFromMemory(SignalDesc signalDesc)
	{
		for (int i=0; i < memCache.size(); i++)
		{
			if(memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(signalDesc.path()))
				return memCache.elementAt(i);
		}
		return null;
	}

	private Signal getFromDisk(SignalDesc desc)
	{
		if(cacheRoot == null) return null;

		try {
			if (desc instanceof IDAMDesc)
			{
				Signal sig = new IDAM(cacheRoot, (IDAMDesc) desc);
				if(useMemoryCache) addToMemory(sig);
				return sig;
			}
			else return null;
		} catch (FileNotFoundException e) {
			// A missing cache file is an ordinary miss and falls through to MDS.
			return null;
		} catch (IOException e) {
			System.err.println("WARNING: IO ERROR trying to read cache HDF5 file for signal '"+desc+"': "+e.getMessage());
			return null;
		}
	}
	
	/**
	 * Try getting an E branch signal from disk
	 * @param desc
	 * @return
	 */
	private Signal getEFromDisk(SignalDesc desc)
	{
		if(cacheRoot == null) return null;

		try {
			if (desc instanceof IDAMDesc)
			{
				// The trailing 1 is the only difference from getFromDisk.
				Signal sig = new IDAM(cacheRoot, (IDAMDesc) desc, 1);
				if(useMemoryCache) addToMemory(sig);
				return sig;
			}
			else return null;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			System.err.println("WARNING: IO ERROR trying to read cache HDF5 file for signal '"+desc+"': "+e.getMessage());
			return null;
		}
	}

	private void addToMemory(Signal sig)
	{
		for (int i=0; i < memCache.size(); i++)
		{
			if(memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(sig.getDescriptor().path()))
				memCache.remove(i);
		}
		// Keeps at most one entry per path (ignoring case), so the latest signal replaces an older
		// one.
		memCache.add(sig);
	}

	
	/**
	 * Remove a signal from the memory cache, if it's in it
	 */
	@Override
	public void freeFromMemory(Signal sig)
	{
		for (int i=0; i < memCache.size(); i++)
		{
			if(memCache.elementAt(i).getDescriptor().path().equalsIgnoreCase(sig.getDescriptor().path()))
				memCache.remove(i);
		}
	}

	/**
	 * Clear the in-memory cache of all signals
	 */
	public final void clearMemoryCache()
	{
		memCache.clear();
	}

	/**
	 * Add this signal to the disk cache.
	 * 
	 * @param sig Signal to add to the disk cache
	 */
	public void writeToCache(Signal sig)
	{
		// Throws instead of ignoring the call; getFromMDS checks the same conditions first so it
		// never hits this.
		if(cacheRoot == null || writeInhibit)
			throw new RuntimeException("Cannot write signal to cache: No cacheRoot or write-inhibit active.");
		
		try {
			sig.writeToCache(cacheRoot);
		} catch (IOException err) {
			// Write failures are only logged, so a fetch still returns its data when caching
			// fails.
			System.err.println("WARNING: Supposed to be caching but "+cacheRoot+sig.getDescriptor().path()+" couldn't be written:\n"+err.getMessage());
			err.printStackTrace();
		}
	}
	
	/**
	 * Add this signal to the disk cache, but as part of the 'E' branch of the cache
	 * 
	 * @param sig Signal to add to the disk cache
	 */
	public void writeToCacheE(Signal sig)
	{
		if(cacheRoot == null || writeInhibit)
			throw new RuntimeException("Cannot write signal to cache: No cacheRoot or write-inhibit active.");
		
		try {
			sig.writeToCacheE(cacheRoot);
		} catch (IOException err) {
			System.err.println("WARNING: Supposed to be caching but "+cacheRoot+sig.getDescriptor().path()+" couldn't be written:\n"+err.getMessage());
			err.printStackTrace();
		}
	}

	private Signal getFromMDS(SignalDesc desc)
	{
		if(mdsConn == null) return null;

		Signal sig = doMDSGetSignal(desc);

		if(useMemoryCache) this.addToMemory(sig);

		if(sig != null && cacheRoot != null && !this.writeInhibit) writeToCache(sig);

		return sig;
	}

	private Signal doMDSGetSignal(SignalDesc desc)
	{
		if(!quiet) System.out.print("MDSPlus request for '"+desc+"': ");

		try {

			if (desc instanceof IDAMDesc)
			{
				IDAMDesc idamDesc = (IDAMDesc) desc;

				// User ids are rejected outright.
				if(idamDesc.getUid().length() > 0) throw new RuntimeException("IDAM signal descriptor contains user id, not yet implemented");

				// Sequence 0 is left out; pulse 1234 with sequence 2 gives "1234/2".
				String seq  = (idamDesc.getSeq() != 0) ? "/"+idamDesc.getSeq() : "";

				// The result is kept server-side in _sig, and the later dim_of calls read it. All
				// three requests must go over this connection, in this order.
				String dataRequestStr = "_sig="+(idamDesc.isErrorSignal() ? "idamgeterrorapi" : "idamgetapi")+
						"(\""+idamDesc.getSignalName()+"\",\""+idamDesc.getPulse()+seq+"\")";

				if(!quiet) System.out.print("Signal call...");
				
				// Request data and dimensions as doubles
				mdsConn.makeRequest("_status = idamsetproperty(\"get_datadble\")");
				mdsConn.makeRequest("_status = idamsetproperty(\"get_dimdble\")");
				
				MDSData mdsData = mdsConn.makeRequest(dataRequestStr);

				if(!mdsData.isStatusOK())
					throw new RuntimeException("Could not read signal '"+desc+"': "+mdsData.GetErrorString());
				
				if(!quiet) System.out.print("OK, ");
				
				if(mdsData.isString())
					throw new RuntimeException("Request for signal '"+desc+"' returned a string: '"+mdsData.String()+"'");
				
				// No dimensions means nothing was returned
				if(mdsData.dims.length <= 0)
					throw new RuntimeException("Request for signal '"+desc+"' returned empty. (doesn't exist?)");
				
				int rank = mdsData.getRank();
				
				// 3D data is reduced to its first two dimensions
				if(rank == 3)
				{
					mdsData.dims = new int [] {mdsData.dims[0], mdsData.dims[1]};
					rank = 2;
				}

				// 2D data comes transposed
				if(desc instanceof PPFDesc && rank == 2) mdsData.rotate2DData();

				// 2D data comes transposed
				if(desc instanceof IDAMDesc && rank == 2) mdsData.rotate2DData();


				// With MDS dims {100, 5000}: after rotation dims are {5000, 100} and dataDims is
				// {100, 5000}, so t must have 5000 points and x 100.
				int [] dataDims = mdsData.getDimsFastestLast();
				
				Object x = null;
				Object data = mdsData.getArray();
				Object t;

				// Time is axis rank-1 of _sig and must match the last entry of dataDims.
				if(!quiet) System.out.print("tVec...");
				
				// Request T vector
				mdsData = mdsConn.makeRequest("dim_of(_sig,"+(rank-1)+")");
				
				if(!mdsData.isStatusOK())
					throw new RuntimeException("Could not T vector of signal '"+desc+"': "+mdsData.GetErrorString());
				
				if(!quiet) System.out.print("OK, ");
				
				if(mdsData.getRank() != 1)
					throw new MdsPlusException("Wrong number of dims for time vector of signal '"+desc+"' ("+mdsData.getRank()+")");
				
				// Checked so the Signal is never built from axes that do not match the data shape.
				if(mdsData.getDimsFastestLast()[0] != dataDims[rank - 1])
					throw new MdsPlusException("Number of elements in time vector of signal '"+desc+"' ("+
						mdsData.getDimsFastestLast()[0]+") does not match length of that" +
						"dimension of data ("+dataDims[rank - 1]+")");				
				
				t = mdsData.getArray();
				
				// If the rank is only 1, then X is null
				if(rank > 1)
				{
					if(!quiet) System.out.print("xVec...");
					
					// Request X vector
					mdsData = mdsConn.makeRequest("dim_of(_sig,0)");
					
					if(!mdsData.isStatusOK())
						throw new RuntimeException("Could not X vector of signal '"+desc+"': "+mdsData.GetErrorString());
					
					if(!quiet) System.out.print("OK, ");
					
					if(mdsData.getRank() != 1)
						throw new MdsPlusException("Wrong number of dims for X vector of signal '"+desc+"' ("+mdsData.getRank()+")");
					
					if(mdsData.getDimsFastestLast()[0] != dataDims[0])
						throw new MdsPlusException("Number of elements in X vector of signal '"+desc+"' ("+
							mdsData.getDimsFastestLast()[0]+") does not match length of that" +
							"dimension of data ("+dataDims[0]+")");
					
					x = mdsData.getArray();
				}
				
				if(desc instanceof IDAMDesc)
				{
					IDAMDesc idamfDesc = (IDAMDesc)desc;
					
					Signal sig;
					if(rank == 1)
						sig = new IDAM(idamfDesc, data, t);
					else if(rank == 2)
						sig = new IDAM(idamfDesc, data, x, t);
					else
						throw new RuntimeException("Data for signal '"+desc+"' from MDS+ is "+rank+"D, was expecting 1D or 2D for PPF");
					
					if(!quiet) System.out.println("All Done.");
					return sig;
				}
				else throw new RuntimeException("Unknown descriptor: "+desc.getClass().getName());
			}
			else throw new IllegalArgumentException("Unknown type of signal '"+desc+"'");

		} catch (MdsPlusException err) {
			// Only MdsPlusException is wrapped with the signal name; other runtime exceptions pass
			// through unchanged.
			throw new RuntimeException("Cannot get "+desc+" from MDSPlus: "+err.toString());
		}
	}

	@Override
	public String getCacheRoot()
	{
		return cacheRoot;
	}

	@Override
	public boolean isCachingToDisk()
	{
		if(cacheRoot != null && !writeInhibit) return true;
		else return false;
	}
	
	public boolean isCachingToMemory()
	{
		return useMemoryCache;
	}

	/**
	 * Fetches the signal, which writes it to the disk cache if disk caching is active.
	 */
	public void ensureOnDisk(String path)
	{
		// Already-cached signals are read back, not rewritten. With disk caching off this only
		// fetches.
		this.getSig(path);
	}
	
	public final void dumpMemoryCache()
	{
		for(Signal s : memCache)
		{
			System.out.println(s);
		}
	}
}
