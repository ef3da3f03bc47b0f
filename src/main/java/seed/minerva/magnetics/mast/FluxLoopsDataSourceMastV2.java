package seed.minerva.magnetics.mast;

import garlenex.LinearInterpolation1D;

import descriptors.mast.IDAMDesc;

import java.io.Serializable;
import java.rmi.RemoteException;

import mds.MastMDSFetcher;

import seed.minerva.ConnectionPoint;
import seed.minerva.DataSource;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.MinervaSettings;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.cache.Cache;
import seed.minerva.cache.CacheFile;
import seed.minerva.diagnostics.ChannelDataEnable;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.ws.diagnostics.types.FluxLoop;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Token;

import signals.mast.IDAM;

/**
 * This data source returns the fluxloop data for Mast. It keeps a cached
 * enable status per pulse and loads only the enabled fluxloops.
 */

public class FluxLoopsDataSourceMastV2 extends StateFullNodeImpl implements DataSource 
{
	/**
	 * Here the arrays have one entry per entity in the fluxloops list and are indexed by loop
	 * position. Disabled or failed loops keep 0.0 or null.
	 */
	IntegerValue pulse;
    DoubleValue time;
    double[] R, Z;
    double[] data, variance;
    String[] names;
    LinearInterpolation1D[] signals;

    boolean isVarianceSpecified = false;

    private ChannelDataEnable fluxloopEnable;

    /**
     * This is a one-element array so loadResponsesCache can replace the CacheFile for the current
     * pulse. It is null until the first pulse update.
     */
    private CacheFile[] flEnableCache = new CacheFile[1];	
	
	double relerr = 0.02;           // For calculation of variance.
	double abserrOffset = 0.001;    // For calculation of variance.

	public FluxLoopsDataSourceMastV2()
	{
		this("MAST fluxloop data");
	}

	public FluxLoopsDataSourceMastV2(String name)
	{
		super(name);
		
		addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, this.getField("pulse")));
		addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, this.getField("time")));
	}
	
	public final void setEnableRequest(int[] enableRequest)
	{
		// update() runs first so that fluxloopEnable exists for the current pulse before the
		// request is applied to it.
		update();
		fluxloopEnable.setEnableRequest(enableRequest);
	    fluxloopEnable.updateEnable();
        setChanged("enableRequest");
	}
	
	public final int[] getEnableRequest()
	{
		update();
		return fluxloopEnable.getEnableRequest();
	}
	
	public final boolean[] getEnable()
	{
		update();
		return fluxloopEnable.getEnable();
	}
	
	public final int[] getStatus()
	{
		update();
		return fluxloopEnable.getStatus();
	}
	
	/* Integer form of the enable flags, for users that expect OK flags
	 * rather than booleans.
	 */
	public int[] getOK()
	{
		// This does not call update(), so fluxloopEnable must already have been built by an
		// earlier update.
		int[] ok = new int[fluxloopEnable.getEnable().length];
		for (int i = 0; i < ok.length; i++)
		{
			if (fluxloopEnable.getEnable(i))  ok[i] = 1;
			else                              ok[i] = 0;
		}
		return ok;
	}

	public double[] getR()
	{
		update();
		return R;		
	}
	
	public double[] getZ()
	{
		update();
		return Z;		
	}
	
	public double[] getData()
	{
		update();
		return data;		
	}
	
	/**
	 * Set the variance explicitly for each fluxloop.
	 * @param variance
	 */
	public void setVariance(double[] variance)
	{
		this.variance = variance;		
		isVarianceSpecified = true;
		setChanged("variance");
	}
	
	public double[] getVariance()
	{
		update();
		return variance;		
	}
	
	
	public String[] getNames()
	{
		update();
		return names;
	}
	
	/**
	 * Set the relative error (for the variance calculation)
	 */
	public void setRelErr(double relerr)
	{
		this.relerr = relerr;
		isVarianceSpecified = false;
		setChanged("relerr");
	}	
	public double getRelErr()
	{
		return relerr;
	}
	
	/**
	 * Set the absolute error offet (for the variance calculation)
	 */
	public void setAbserrOffset(double abserrOffset)
	{
		this.abserrOffset = abserrOffset;
		isVarianceSpecified = false;
		setChanged("abserrOffset");
	}	
	
	public double getAbserrOfsset()
	{
		return abserrOffset;
	}
	
	
	@Override
	public void updateState()
	{
		if (isAncestorChanged("pulse"))
		{
			// This must come before loadEnable, which reads flEnableCache[0]. The key is the pulse
			// number as a double.
			loadResponsesCache(flEnableCache, new Object[] {new double[]{pulse.getInteger()}}, "FLEnable");
			loadEnable();
			loadData();
			updateData(time.getDouble());		
		}
		
		else if (isAncestorChanged("time") || isPropertyChanged("relerr") ||
			     isPropertyChanged("abserrOffset") || isPropertyChanged("variance") ||
			     isPropertyChanged("enableRequest"))
		{
			updateData(time.getDouble());			
		}
	}
	

    /**
     * Check the fluxloops cache to see if a flux loop enable array already
     * exists. If not, determine it by loading the data and cache the result.
     */

	private void loadEnable()
	{
		/* Code to retrieve a cached response. */
    	Cache.Key reqKey = new Cache.Key(new double[][] {{pulse.getInteger()}});
    	// This is null on a cache miss for this pulse.
    	CacheItemFLEnable cacheItemFLEnable = (CacheItemFLEnable) flEnableCache[0].get(reqKey);
    	
		EntityReference[] refs = null;
		try
		{
			refs = (EntityReference[]) ServiceManager.getInstance().getXBase().getEntity(getToken(), "mast.diagnostics.magnetics.fluxloops",null);
		} catch (RemoteException e) {e.printStackTrace(); throw new MinervaRuntimeException("Internal error: " + e.getMessage());}

		// A fresh enable object is sized to the entity list. Any cached status is applied to it
		// below.
		fluxloopEnable = new ChannelDataEnable(refs.length);
		
		if(cacheItemFLEnable == null || cacheItemFLEnable.fluxloopStatus == null)
		{
		  // Loading with the fresh status marks each loop whose signal fails with status 4, so the
		  // stored status already records those failures.
		  loadDiagnostics();
		  loadData();
		  flEnableCache[0].put(reqKey, new CacheItemFLEnable(fluxloopEnable.getStatus()));
		}
		else
		{
			// The cached status is applied before loading, so only the loops it enables are
			// fetched.
			fluxloopEnable.setStatus(cacheItemFLEnable.fluxloopStatus);
			fluxloopEnable.updateEnable();
			loadDiagnostics();
			loadData();					
		}
	}
	
	private void loadData()
	{	
	  MastMDSFetcher mastmds = ServiceManager.getInstance().getMastMDSFetcher();

	  EntityReference[] refs = null;
	  try
	  {
		  refs = (EntityReference[]) ServiceManager.getInstance().getXBase().getEntity(getToken(), "mast.diagnostics.magnetics.fluxloops",null);
	  } catch (RemoteException e) { e.printStackTrace(); throw new MinervaRuntimeException("Internal error: " + e.getMessage()); }

	  double[][] d = new double[refs.length][];
	  double[][] t = new double[refs.length][];

	  // Fluxloop names need converting for IDAM.

	  int [] fluxloopStatus = fluxloopEnable.getStatus();
	  
	  // This array is full-length. Entries for disabled loops and failed fetches stay null.
	  signals = new LinearInterpolation1D[refs.length];						

	  for (int i = 0; i < refs.length; i++)
	  {
		if (fluxloopEnable.getEnable(i))
		{
		  FluxLoop dtemp = null;
		  try
		  {
			  dtemp = (FluxLoop) ServiceManager.getInstance().getXBase().resolve(getToken(), refs[i], null);
		  } catch (RemoteException e) {e.printStackTrace(); throw new MinervaRuntimeException("Internal error: " + e.getMessage());}
		  
		  // names must already have been allocated by loadDiagnostics. Parts from the fifth onward
		  // are joined by "/", so "a.b.c.d.e.f" gives "e/f".
		  String[] nameParts = dtemp.getName().split("\\.");  // "\\." because split takes a regex.
		  for(int k = 4; k < nameParts.length; k++)
		  {
			  if (k != 4)	names[i] += "/" + nameParts[k];
			  else		names[i] = nameParts[k];
		  }
			  
		  try // Occasionally fluxloop signal is missing from database. This allows us to move on while identifying the missing signal.
	      {
			  IDAM ambfl = (IDAM)mastmds.getSig(new IDAMDesc(pulse.getInteger(), names[i]));					
			  double[] drow = (double[]) ambfl.getDataAsType(double.class);
			  d[i] = new double[drow.length];

			  double[] trow = (double[]) ambfl.getTVectorAsType(double.class);
			  t[i] = new double[trow.length];

			  for (int k = 0; k < drow.length; k++)
			  {
				  d[i][k] = drow[k];
				  t[i][k] = trow[k];
			  }
				  
			  double[] dt = new double[d[i].length];
			  for (int k = 0; k < dt.length; k++)  // This conversion code may need to be generalised.
			  {
				  dt[k] = d[i][k];
			  }
			  signals[i] = new LinearInterpolation1D(t[i], dt);
	      }
		  catch (Exception ex)
		  {				        	
			  System.err.println("Failed to get signal "+names[i]+", but moving on.");
			  // This loop's signals entry stays null. Status 4 is written back below so the enable
			  // flags can reflect the failure.
			  fluxloopStatus[i] = 4;   // Status for a signal that failed to load.
		  }

		}
	  }
	  
	  // Update ChannelDataEnable object with the change in status.
	  fluxloopEnable.setStatus(fluxloopStatus);
	  // updateData evaluates signals only where getEnable is true, so status-4 loops must end up
	  // disabled here or eval meets a null entry.
	  fluxloopEnable.updateEnable();
	}
	
	private void updateData(double time)
	{	
		// The length equals the entity count. Disabled loops leave data at 0.0 and, when computed,
		// variance at 0.0.
		data  = new double[fluxloopEnable.getStatus().length];
		if (!isVarianceSpecified) variance  = new double[data.length];
		
		for (int i = 0; i < data.length; i++)  // It is assumed this equates to the length of signals.
		{
			if (fluxloopEnable.getEnable(i))
			{
			  data[i] = signals[i].eval(time);
			  // Variance is (abserrOffset + relerr*|data|)^2. With the defaults and data 0.5 this
			  // gives 1.21e-4.
			  if (!isVarianceSpecified) variance[i] = Math.pow(abserrOffset + relerr*Math.abs(data[i]),2);
			}
		}
	}
	
	/**
	 * Get diagnostic data
	 */
	private void loadDiagnostics()
	{		
		try
		{
			EntityReference[] refs = (EntityReference[]) ServiceManager.getInstance().getXBase().getEntity(getToken(), "mast.diagnostics.magnetics.fluxloops",null);
			
			int n = fluxloopEnable.getStatus().length;  // There is an enable entry for each fluxloop,
			                                            // and this should equal the length of the
			                                            // entities array.
			
			R = new double[n];
			Z = new double[n];
			names = new String[n];
			
			for (int i = 0; i < refs.length; i++)
			{				
				FluxLoop d = (FluxLoop) ServiceManager.getInstance().getXBase().resolve(getToken(), refs[i], null);
				
				// Disabled loops keep R and Z at 0.0 and a null name.
				if (fluxloopEnable.getEnable(i))
				{
					R[i] = d.getRadius();
					Z[i] = d.getCentre().getZ();
					
					// Fluxloop names need converting for IDAM.
					String[] nameParts = d.getName().split("\\.");  // "\\." because split takes a regex.
					for(int k = 4; k < nameParts.length; k++)
					{
						if (k != 4) names[i] += "/" + nameParts[k];
						else names[i] = nameParts[k];
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new MinervaRuntimeException("Internal error: " + ex.getMessage());
		}
	}	
	
	private Token getToken()
	{
		return ServiceManager.getInstance().getXBaseToken(null, null, null, null);
	}
	
	/**
	 * Return the time trace for the selected fluxloop
	 * @param fluxLoopIndex
	 */
	public double[] getTime(int fluxLoopIndex)
	{
		// The index is the loop position. Disabled or failed loops have no signal here.
		return signals[fluxLoopIndex].getX();
	}
	
	/**
	 * Return the data trace for the selected fluxloop
	 * @param fluxLoopIndex
	 */
	public double[] getData(int fluxLoopIndex)
	{
		return signals[fluxLoopIndex].getF();
	}
	
    /**
     * Cache item for a list of fluxloop enables.
     */
	
    private static class CacheItemFLEnable implements Serializable
    {
    	/**
    	 * Items are serialized into cache files, so changing this value makes items in existing
    	 * files fail to deserialize.
    	 */
    	private static final long serialVersionUID = 1L;
    	
    	public int[] fluxloopStatus;
    	
    	public CacheItemFLEnable(int[] flStat)
    	{
    		fluxloopStatus = flStat;
    	}
    }
    
    private void loadResponsesCache(CacheFile[] caches, Object[] key, String typeStr)
    {
    	// First query the index to see if there is an existing cache ID for the requested key.
    	Cache.Key currentsSetKey =new Cache.Key(key);
    	
    	// The cache root comes from the "minerva.flenable.cache" setting and falls back to a
    	// folder in the system temp directory.
    	String cachePath = MinervaSettings.instance().getPathProperty(
    			"minerva.flenable.cache",
    			System.getProperty("java.io.tmpdir")+"/minerva-flenablecache/");
    	CacheFile index = new CacheFile(cachePath+"/"+typeStr+"/index-"+typeStr+".bin");
    	Integer cacheId = (Integer) index.get(currentsSetKey);
    	// A negative id counts as missing.
    	if(cacheId == null || cacheId < 0)
    	{
    		// Create a new cache id.
    		Object[] allVals = index.getAllValues();
    		// A new id is one above the largest stored id, or 0 for an empty index. For example,
    		// stored ids 0 and 2 give 3.
    		cacheId = 0;
    		for (int i = 0; i < allVals.length; i++)
    		{
    			if(((Integer) allVals[i]) >= cacheId) cacheId = ((Integer) allVals[i])+1;
    		}
    		System.out.println("Fluxloop enables not in cache, creating new cache entry with ID='"+(cacheId)+"'.");
    		// And add this item in to the index.
    		index.put(currentsSetKey, cacheId);
    	}
    	else
    	{
    		System.out.println("Using exising fluxloop enable cache '"+cacheId+"'.");
    	}
    	// The cache id can then be used to load the right data cache.
    	String cacheFLEnableFileName = cachePath+"/"+typeStr+"/tsTable-"+typeStr+"-"+cacheId+".bin";
    	
    	// The file is reopened only when the key maps to a different file, so repeated updates for
    	// the same pulse reuse the open cache.
    	if (caches[0] == null || !caches[0].getFileName().equals(cacheFLEnableFileName))
    	{
    		System.out.print("Loading cached fluxloop enable array to '"+typeStr+"' from file '"+cacheFLEnableFileName+"'.. ");
    		caches[0] = new CacheFile(cacheFLEnableFileName);
    		System.out.println("ready.");
    	}

    }    
}
