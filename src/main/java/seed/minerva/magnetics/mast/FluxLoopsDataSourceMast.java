/*
 * Supplies MAST flux loop positions, names and signal values at one time point for the loops
 * flagged 1 in the ok array, with a variance for each value. When the pulse input or the ok flags
 * change, updateState reloads geometry and names (loadDiagnostics), then the full time traces
 * (loadData), then evaluates each trace at the time input (updateData). A change to the time or to
 * the error settings only re-evaluates the traces. Every per-loop output array uses compacted
 * indexing: slot j is the j-th enabled loop in entity order, so R, Z, names, signals, data and
 * variance line up.
 */
package seed.minerva.magnetics.mast;

import garlenex.LinearInterpolation1D;

import descriptors.mast.IDAMDesc;

import mds.MastMDSFetcher;

import seed.minerva.ConnectionPoint;
import seed.minerva.DataSource;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.ws.diagnostics.types.FluxLoop;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Token;

import signals.mast.IDAM;

/**
 * This data source returns the fluxloop data for Mast.
 */

public class FluxLoopsDataSourceMast extends StateFullNodeImpl implements DataSource
{
	/**
	 * Both inputs are filled through the connection points registered in the constructor, which
	 * bind to these fields by name.
	 */
	IntegerValue pulse;
	DoubleValue time;
	double[] R, Z;
	double[] data, variance;
	String[] names;
	LinearInterpolation1D[] signals;
	
	/**
	 * setVariance sets this flag; setRelErr and setAbserrOffset clear it so variance is rebuilt
	 * from the error model.
	 */
	boolean isVarianceSpecified = false;
	double relerr = 0.02;           // For calculation of variance.
	double abserrOffset = 0.001;    // For calculation of variance.

	/**
	 * Entry i applies to the i-th flux loop entity returned by XBase, and numOK sums the entries,
	 * so each 1 adds one slot to the output arrays.
	 */
	int [] ok;     // OK flags for Mast.
	int[] okTCV;   // OK flags for TCV.

	public FluxLoopsDataSourceMast()
	{
		this("MAST fluxloop data");
	}

	public FluxLoopsDataSourceMast(String name)
	{
		super(name);

		// OK status of flux loops.
		ok = new int[46];
		// The default set has 46 slots with 21 loops enabled.
		ok[0] = 1;
		ok[2] = 1;
		ok[3] = 1;
		ok[4] = 1;
		ok[6] = 1;
		ok[8] = 1;
		ok[10] = 1;
		ok[12] = 1;
		ok[14] = 1;
		ok[17] = 1;
		ok[21] = 1;
		ok[22] = 1;
		ok[25] = 1;
		ok[26] = 1;
		ok[28] = 1;
		ok[30] = 1;
		ok[36] = 1;
		ok[39] = 1;
		ok[40] = 1;
		ok[43] = 1;
		ok[44] = 1;
		

		// This alternative set enables 19 loops and is installed by setTCVOK.
		okTCV = new int[46];
		okTCV[2] = 1;
		okTCV[3] = 1;
		okTCV[4] = 1;
		okTCV[6] = 1;
		okTCV[8] = 1;
		okTCV[14] = 1;
		okTCV[17] = 1;
		okTCV[21] = 1;
		okTCV[22] = 1;
		okTCV[25] = 1;
		okTCV[26] = 1;
		okTCV[28] = 1;
		okTCV[32] = 1;
		okTCV[35] = 1;
		okTCV[36] = 1;
		okTCV[39] = 1;
		okTCV[40] = 1;
		okTCV[43] = 1;
		okTCV[44] = 1;
		

		addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, this.getField("pulse")));
		addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, this.getField("time")));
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
	
	/**
	 * The array is stored by reference, and marking "ok" as changed makes the next update reload
	 * geometry and traces.
	 */
	public void setOK(int[] ok)
	{
		this.ok = ok;
		setChanged("ok");
	}
	
	public void setTCVOK()
	{
		this.ok = okTCV;  // Order here matters - needs to be set before calling setChanged.
		setChanged("ok");
	}
	
	public int[] getOK()
	{
		update();
		return ok;		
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
		// When this flag is set, updateData reads this array at each compacted index, so its
		// length must be at least numOK().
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
		
		// Pulse and ok changes alter which loops are loaded and how many there are, so all three
		// steps run. loadDiagnostics must come first because loadData writes into the names array
		// that it allocates.
		if(isAncestorChanged("pulse") || isPropertyChanged("ok"))
		{
			loadDiagnostics();
			loadData();
			updateData(time.getDouble());					
		}
		else if(isAncestorChanged("time") || isPropertyChanged("relerr") || isPropertyChanged("abserrOffset") || isPropertyChanged("variance"))
		{
			updateData(time.getDouble());			
		}
	}
	
	private void loadData()
	{	
		try
		{
			MastMDSFetcher mastmds = ServiceManager.getInstance().getMastMDSFetcher();
			
			// These arrays are indexed by entity position i, not by the compacted index j, so
			// refs.length must not exceed ok.length.
			double[][] d = new double[ok.length][];
			double[][] t = new double[ok.length][];

			EntityReference[] refs = (EntityReference[]) ServiceManager.getInstance().getXBase().getEntity(getToken(), "mast.diagnostics.magnetics.fluxloops",null);
			int j = 0;
			for (int i = 0; i < refs.length; i++)
			{				
				FluxLoop dtemp = (FluxLoop) ServiceManager.getInstance().getXBase().resolve(getToken(), refs[i], null);
				if (ok[i] == 1)
				{
					// Fluxloop names need converting for IDAM.
					String[] nameParts = dtemp.getName().split("\\.");  // "\\." because split takes a regex.
					// Parts 0 to 3 are dropped and the rest are joined with "/". For example,
					// "a.b.c.d.e.f" becomes "e/f".
					for(int k = 4; k < nameParts.length; k++)
					{
						if (k != 4)	names[j] += "/" + nameParts[k];
						else		names[j] = nameParts[k];
					}
					IDAM ambfl = (IDAM)mastmds.getSig(new IDAMDesc(pulse.getInteger(), names[j]));					
					double[] drow = (double[]) ambfl.getDataAsType(double.class);
					d[i] = new double[drow.length];

					double[] trow = (double[]) ambfl.getTVectorAsType(double.class);
					t[i] = new double[trow.length];
					
					for (int k = 0; k < drow.length; k++)
					{
						d[i][k] = drow[k];
						t[i][k] = trow[k];
					}
					j++;
				}
			}

			// The second pass builds the interpolators in the same compacted order used for names,
			// R and Z.
			int numOK = numOK();
			signals = new LinearInterpolation1D[numOK];						
			
			j=0;
			for (int i = 0; i < d.length; i++)
			{
				if (ok[i] == 1)
				{
					double[] dt = new double[d[i].length];
					for (int k = 0; k < dt.length; k++)  // This conversion code may need to be generalised.
					{
						dt[k] = d[i][k];
					}
					signals[j] = new LinearInterpolation1D(t[i], dt);
					j++;
				}
			}
		}
		catch(Exception ex) 
		{
			ex.printStackTrace();
			// Any failure is printed and rethrown as an unchecked MinervaRuntimeException carrying
			// the original message.
			throw new MinervaRuntimeException("Internal error: " + ex.getMessage());
		}
	}
	
	private void updateData(double time)
	{	
		int numOK = numOK();
				
		data = new double[numOK];
		if (!isVarianceSpecified) variance  = new double[numOK];
		
		// Each trace is linearly interpolated at the given time. With a value of 1.5, relerr 0.02
		// and abserrOffset 0.001, the variance is (0.001 + 0.03)² = 0.000961.
		for (int i = 0; i < data.length; i++)  // Short data if some fluxloops are missing.
		{
			data[i] = signals[i].eval(time);
			if (!isVarianceSpecified) variance[i] = Math.pow(abserrOffset + relerr*Math.abs(data[i]),2);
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
			
			int numOK = numOK();
			
			R = new double[numOK];
			Z = new double[numOK];
			names = new String[numOK];
			int j = 0;
			for (int i = 0; i < refs.length; i++)
			{				
				FluxLoop d = (FluxLoop) ServiceManager.getInstance().getXBase().resolve(getToken(), refs[i], null);
				// Every entity is resolved, but only enabled ones are written, at the next free
				// compacted slot j.
				if (ok[i] == 1)
				{
					R[j] = d.getRadius();
					Z[j] = d.getCentre().getZ();
					
					// Fluxloop names need converting for IDAM.
					String[] nameParts = d.getName().split("\\.");  // "\\." because split takes a regex.
					for(int k = 4; k < nameParts.length; k++)
					{
						if (k != 4) names[j] += "/" + nameParts[k];
						else names[j] = nameParts[k];
					}
					j++;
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
	 * Return the number of OK fluxloops
	 */
	private int numOK()
	{
		int numOK = 0;
		// With the default flags this returns 21.
		for (int i = 0; i < ok.length; i++)
			numOK += ok[i];
		return numOK;
	}
	
	/**
	 * Return the time trace for the selected fluxloop
	 * @param fluxLoopIndex
	 */
	public double[] getTime(int fluxLoopIndex)
	{
		// This does not call update(), so signals must already be loaded, for example by an
		// earlier getData(). The index is compacted, not an entity index.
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
}
