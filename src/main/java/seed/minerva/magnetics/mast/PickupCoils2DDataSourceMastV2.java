/*
 * Supplies MAST pickup coil positions, names and signal values at one time as a graph node whose
 * inputs are a pulse number and a time. When the pulse changes, updateState opens an on-disk
 * status cache for that pulse through loadResponsesCache. loadEnable then builds the per-channel
 * enable state, either from the cached status or from a fresh fetch, and runs loadDiagnostics and
 * then loadData to read coil geometry and each enabled coil's time trace. updateData interpolates
 * every trace at the current time and sets a variance; changes to time, error settings or enables
 * rerun only this step.
 */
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
import seed.ws.diagnostics.types.PickupCoil2D;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Token;

import signals.mast.IDAM;

/**
 * Returned objects should be used as immutable.
 *
 */
public class PickupCoils2DDataSourceMastV2 extends StateFullNodeImpl implements DataSource {
	IntegerValue pulse;
	DoubleValue time;
	double[] R;
	double[] Z;
	double[] theta;
	/**
	 * data, variance, R, Z, theta, names and signals are all indexed by the coil's position in the
	 * xbase entity list, and disabled channels keep their default entries.
	 */
	double[] data;
	double[] variance;
	String names[];
	/**
	 * One interpolated time trace per enabled coil, built in loadData and evaluated at the
	 * requested time in updateData.
	 */
	LinearInterpolation1D[] signals;
	/**
	 * True only after setVariance; setRelErr and setAbserrOffset set it back to false, so
	 * updateData again computes the variance from the data.
	 */
	boolean isVarianceSpecified = false;
	private ChannelDataEnable pickupEnable;
	/**
	 * A one-element array so that loadResponsesCache can swap in a different cache file for a new
	 * pulse through its array parameter.
	 */
	private CacheFile[] pcEnableCache = new CacheFile[1]; // will load DB in case there's NULL in cache.

	/**
	 * Per-channel standard deviation is abserrOffset + relerr*|value|; with these defaults a
	 * reading of 0.5 gives 0.003 + 0.005 = 0.008, so the variance is 6.4e-5.
	 */
	double relerr = 0.01; // 1%
	double abserrOffset = 0.003;


	public PickupCoils2DDataSourceMastV2() {
		this("MAST pickup coils data");
	}

	public PickupCoils2DDataSourceMastV2(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, getField("pulse")));
		addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, getField("time")));
	}

	/**
	 * update() runs first so that pickupEnable exists for the current pulse before the request is
	 * applied and the enables are recomputed.
	 */
	public final void setEnableRequest(int[] enableRequest) {
		update();
		pickupEnable.setEnableRequest(enableRequest);
		pickupEnable.updateEnable();
		setChanged("enableRequest");
	}

	public final int[] getEnableRequest() {
		update();
		return pickupEnable.getEnableRequest();
	}

	public final boolean[] getEnable() {
		update();
		return pickupEnable.getEnable();
	}

	public final int[] getStatus() {
		update();
		return pickupEnable.getStatus();
	}

	/**
	 * Turns the enable flags into 1 or 0 per channel; unlike the other getters it reads
	 * pickupEnable without calling update() first.
	 */
	public int[] getOK()
	{
		int[] ok = new int[pickupEnable.getEnable().length];
		for (int i=0; i<ok.length; i++) {
			if (pickupEnable.getEnable(i))
				ok[i] = 1;
			else
				ok[i] = 0;
		}
		return ok;
	}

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

	public double[] getR() {
		update();
		return R;
	}

	public double[] getZ() {
		update();
		return Z;
	}

	public double[] getTheta() {
		update();
		return theta;
	}

	public double[] getData() {
		update();
		return data;
	}

	/**
	 * The array is kept as given and replaces the computed variance until relerr or abserrOffset
	 * is set again.
	 */
	public void setVariance(double[] variance) {
		this.variance = variance;
		isVarianceSpecified = true;
		setChanged("variance");
	}

	public double[] getVariance() {
		update();
		return variance;
	}

	public String[] getNames() {
		update();
		return names;
	}

	@Override
	public void updateState() {
		// A new pulse needs the cache, the enables and the traces reloaded before interpolation;
		// the other changes only need updateData.
		if (isAncestorChanged("pulse")) {
			loadResponsesCache(pcEnableCache, new Object[]{new double[]{pulse.getInteger()}}, "PCEnable");

			loadEnable();
			updateData(time.getDouble());
		} else if (isAncestorChanged("time") || isPropertyChanged("relerr") ||
				isPropertyChanged("abserrOffset") || isPropertyChanged("variance") ||
				isPropertyChanged("enableRequest")) {
			updateData(time.getDouble());
		}
	}

	private void loadEnable()
	{
		// The key is the pulse number alone, matching the key used to select the cache file in
		// loadResponsesCache.
		Cache.Key reqKey = new Cache.Key(new double[][]{ {pulse.getInteger() } });
		CacheItemPCEnable cacheItemPCEnable = (CacheItemPCEnable) pcEnableCache[0].get(reqKey);
		
		EntityReference[] refs = (EntityReference[]) null;
		try {
			refs = (EntityReference[])ServiceManager.getInstance().getXBase().getEntity(getToken(), "mast.diagnostics.magnetics.pickupcoils", null);
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new MinervaRuntimeException("Internal error: " + e.getMessage());
		}
		pickupEnable = new ChannelDataEnable(refs.length);

		// On a miss, the status comes from pickupEnable after loadData, which includes any channel
		// whose signal could not be fetched, and that status is stored for the next run with this
		// pulse.
		if (cacheItemPCEnable == null || cacheItemPCEnable.pickupStatus == null) {
			// go get status from mast mds and cache it.

			loadDiagnostics();
			loadData();
			pcEnableCache[0].put(reqKey, new CacheItemPCEnable(pickupEnable.getStatus()));
		} else {
			// On a hit, the stored status is applied and the enables are recomputed before
			// loadDiagnostics and loadData, so only enabled channels are read.
			pickupEnable.setStatus(cacheItemPCEnable.pickupStatus);
			pickupEnable.updateEnable();
			
			loadDiagnostics();
			loadData();
		}
	}

	private void loadData()
	{
		MastMDSFetcher mastmds = ServiceManager.getInstance().getMastMDSFetcher();
		EntityReference[] refs = (EntityReference[]) null;
		try {
			refs = (EntityReference[]) ServiceManager.getInstance().getXBase().getEntity(getToken(), "mast.diagnostics.magnetics.pickupcoils", null);
		} catch (RemoteException e) {
			e.printStackTrace();
			throw new MinervaRuntimeException("Internal error: " + e.getMessage());
		}

		// The copied data and time rows are kept only for channels whose fetch succeeds; the rest
		// stay null.
		double[][] d = new double[refs.length][];
		double[][] t = new double[refs.length][];
		int[] pickupStatus = pickupEnable.getStatus();

		signals = new LinearInterpolation1D[refs.length];

		for (int i=0; i<refs.length; i++) {
			if (pickupEnable.getEnable(i)) {
				PickupCoil2D dtemp = null;
				try {
					dtemp = (PickupCoil2D)ServiceManager.getInstance().getXBase().resolve(getToken(), refs[i], null);
				} catch (RemoteException e) {
					e.printStackTrace();
					throw new MinervaRuntimeException("Internal error: " + e.getMessage());
				}
				// The signal name is built from the fifth dot-separated part onward joined with
				// "/", so a.b.c.d.e.f becomes e/f; loadDiagnostics has already set names[i] the
				// same way.
				String[] nameParts = dtemp.getName().split("\\.");
				for (int k=4; k<nameParts.length; k++)
				{
					if (k != 4) {
						String s = this.names[i];
						this.names[i] = s + "/" + nameParts[k];
					} else
						this.names[i] = nameParts[k];
				}

				try {
					// The data and time vectors are copied element by element over the data
					// length, so the time vector must be at least as long as the data vector.
					IDAM ambob = (IDAM) mastmds.getSig(new IDAMDesc(pulse.getInteger(), names[i]));
					double[] drow = (double[]) ambob.getDataAsType(double.class);
					d[i] = new double[drow.length];
					double[] trow = (double[]) ambob.getTVectorAsType(double.class);
					t[i] = new double[trow.length];

					for (int k=0; k<drow.length; k++)
					{
						d[i][k] = drow[k];
						t[i][k] = trow[k];
					}

					signals[i] = new LinearInterpolation1D(t[i], d[i]);
				}
				catch(Exception ex) {
					System.err.println("Failed to get signal " + names[i] + ", but moving on.");
					// Any failure for this channel, including a cast or interpolation error, sets
					// its status to 4 and the loop moves on to the next coil.
					pickupStatus[i] = 4; // in case these cases were flagged OK at first.
				}
			}
		}

		pickupEnable.setStatus(pickupStatus); // if some signals could not be fetched, change enable.
		pickupEnable.updateEnable();
	}

	private void updateData(double time)
	{
		// Arrays are sized by the channel count from pickupEnable, and data is rebuilt on every
		// call, so earlier arrays returned by the getters are not overwritten.
		data = new double[pickupEnable.getStatus().length];
		if (!isVarianceSpecified)
			variance = new double[data.length];

		for (int i=0; i<data.length; i++) {
			if (pickupEnable.getEnable(i)) {
				data[i] = signals[i].eval(time);
				if (!isVarianceSpecified) {
					// The variance is the square of the error model described at relerr; it is
					// left at zero for disabled channels.
					variance[i] = Math.pow(abserrOffset + relerr*Math.abs(data[i]), 2);
				}
			}
		}
	}

	private void loadDiagnostics() {
		try
		{
			EntityReference[] refs = (EntityReference[])ServiceManager.getInstance().getXBase().getEntity(getToken(), "mast.diagnostics.magnetics.pickupcoils", null);

			// All geometry arrays are reallocated to the channel count, so a pulse change clears
			// values left over from earlier coils.
			int n = pickupEnable.getStatus().length;
			R = new double[n];
			Z = new double[n];
			theta = new double[n];
			names = new String[n];

			for (int i=0; i<refs.length; i++)
			{
				PickupCoil2D d = (PickupCoil2D)ServiceManager.getInstance().getXBase().resolve(getToken(), refs[i], null);

				if (pickupEnable.getEnable(i)) {
					R[i] = d.getR();
					Z[i] = d.getZ();
					theta[i] = d.getPoloidalAngle();

					String[] nameParts = d.getName().split("\\.");
					for (int k=4; k<nameParts.length; k++)
					{
						if (k != 4) {
							String s = names[i];
							names[i] = s + "/" + nameParts[k];
						} else
							names[i] = nameParts[k];
					}
				}
			}

		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new MinervaRuntimeException("Internal error: " + ex.getMessage());
		}
	}
	
	private Token getToken()
	{
		return ServiceManager.getInstance().getXBaseToken(null, null, null, null);
	}

	/**
	 * Returns the time knots of one coil's trace; the element for a disabled or failed coil is
	 * null.
	 */
	public double[] getTime(int pickupIndex) {
		update();
		return signals[pickupIndex].getX();
	}

	public double[] getData(int pickupIndex) {
		update();
		return signals[pickupIndex].getF();
	}
	
	/**
	 * Serialized into the cache file so that the per-channel status for a pulse survives between
	 * runs.
	 */
	private static class CacheItemPCEnable implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public int[] pickupStatus;
		
		public CacheItemPCEnable(int[] pcStat)
		{
			this.pickupStatus = pcStat;
		}
		
	}
	
	private void loadResponsesCache(CacheFile[] caches, Object[] key, String typeStr)
	{
		Cache.Key currentsSetKey = new Cache.Key(key);
		String cachePath = MinervaSettings.instance().getPathProperty(
				"minerva.pcenable.cache", System.getProperty("java.io.tmpdir") + "/minerva-pcenablecache/");
		// The index file maps each key to an integer id, and that id selects the per-key cache
		// file.
		CacheFile index = new CacheFile(cachePath + "/" + typeStr + "/index-" + typeStr + ".bin");
		Integer cacheId = (Integer) index.get(currentsSetKey);
		
		if (cacheId == null || cacheId < 0) {
			// entry does not exist in cache:
			// find last cache id
			Object[] allVals = index.getAllValues();
			// A new id is one more than the largest id already stored, so ids 0 and 2 lead to 3
			// and an empty index gives 0.
			cacheId = 0;
			for(int i=0; i<allVals.length; i++) {
				if ((Integer)allVals[i] >= cacheId) {
					cacheId = (Integer)allVals[i] + 1;
				}
			}

			// create a new entry in the cache:
			System.out.println("Pickup coil enables not in cache, creating new cache entry with ID='" + cacheId + "'.");
			index.put(currentsSetKey, cacheId);
		} else {
			System.out.println("Using exising pickup coil enable cache '" + cacheId + "'.");
		}
			
		String cachePCEnableFileName = cachePath + "/" + typeStr + "/tsTable-" + typeStr + "-" + cacheId + ".bin";

		// The cache file is reopened only when the pulse maps to a different file name, so a
		// repeated pulse keeps the object already loaded.
		if (caches[0] == null || !caches[0].getFileName().equals(cachePCEnableFileName)) {
			System.out.print("Loading cached pickup coil enable array to '" +
					typeStr + "' from file '" + cachePCEnableFileName + "'.. ");
			
			caches[0] = new CacheFile(cachePCEnableFileName);

			System.out.println("ready.");
		}
	}
	
}
