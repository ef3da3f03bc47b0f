/*
 * Supplies flux-loop geometry and measurements for a JET pulse as a stateful node driven by
 * connected pulse and time values. Loop positions and names come from an XBase entity and the
 * signal traces from an MDS fetch. Both are filtered by the ok mask, so only loops marked 1 are
 * kept, in the same order in every array. updateState reloads these only when the pulse or mask
 * changes, and recomputes data and variance at the requested time when the time or error settings
 * change. Each public getter except the error ones calls update() first.
 */
package seed.minerva.diagnostics.magnetics;

import garlenex.LinearInterpolation1D;

import descriptors.JET.PPFDesc;

import mds.JetMDSFetcher;

import seed.minerva.ConnectionPoint;
import seed.minerva.DataSource;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Token;

import signals.JET.PPF;

public class FluxLoopsDataSourceJET extends StateFullNodeImpl implements DataSource
{
	IntegerValue pulse;
	DoubleValue time;
	
	double[] R,Z,data,variance;
	String[] names;
	LinearInterpolation1D[] signals;
		
	double relerr = 0.02;
	double abserrOffset = 0.001;
	
	/**
	 * Mask over the loops in source order, where 1 keeps a loop and 0 drops it. numOK sums the
	 * entries, so with these defaults four loops are kept.
	 */
	int[] ok = new int[] { 1,0,1,0,1,1 };
	
	public FluxLoopsDataSourceJET()
	{
		this("JET fluxloop data");
	}
	
	public FluxLoopsDataSourceJET(String name)
	{
		super(name);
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
	
	public double[] getData()
	{
		update();
		return data;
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
	
	public void setRelErr(double relerr)
	{
		this.relerr = relerr;
		setChanged("relerr");
	}
	
	public double getRelErr()
	{
		return relerr;
	}
	
	public void setAbserrOffset(double abserrOffset)
	{
		this.abserrOffset = abserrOffset;
		setChanged("abserrOffset");
	}
	
	public double getAbserrOfsset()
	{
		return abserrOffset;
	}
	
	@Override
	public void updateState() {
		if(R == null || signals == null || isAncestorChanged("pulse") || isPropertyChanged("ok") ) {
			loadDiagnostics();
			loadData();
			// Clearing data forces the next step to recompute values from the newly loaded
			// signals.
			data = null;
		}
		if(data == null || isAncestorChanged("time") || isPropertyChanged("relerr") || isPropertyChanged("abserrOffset")) {
			updateData(time.getDouble());
		}
	}
	
	@Override
	public void tidyUpState()
	{
		super.tidyUpState(); //clear current state
		R = null;
		Z = null;
		data = null;
		variance = null;
		names = null;
		signals = null;
	}
	
	private void loadData() {
		try{
			JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();		
			PPF flme = (PPF)jmds.getSig(new PPFDesc(pulse.getInteger(), "MAGN", "FLME"));		
			double[][] d = (double[][])flme.getDataAsType(double.class);
			double[] t = (double[])flme.getTVectorAsType(double.class); 
			int numOK = numOK();
			signals = new LinearInterpolation1D[numOK];
			for(int i = 0, j = 0; i < d.length; i++) {
				if(ok[i] == 1) {
					double[] dt = new double[d[i].length];
					for(int k = 0; k < dt.length; k++) {
						// Every stored sample is scaled by 2π, so the interpolated data are 2π
						// times the raw values.
						dt[k] = 2 * Math.PI * d[i][k];						
					}					
					signals[j] = new LinearInterpolation1D(t, dt);
					j++;
				}
			}								
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Any fetch or cast failure is printed and rethrown unchecked, so the caller of update
			// sees it as a runtime exception.
			throw new MinervaRuntimeException("Internal error: " + ex.getMessage());
		}
	}
	
	private void updateData(double time) {		
		int numOK = numOK();
		data = new double[numOK];
		variance = new double[numOK];
		for(int i = 0; i < data.length; i++) {
			data[i] = signals[i].eval(time);
			// The error grows with the magnitude. With the defaults and data 1.0, the variance is
			// (0.001 + 0.02 × 1.0)² = 0.000441.
			variance[i] = Math.pow(abserrOffset + relerr * Math.abs(data[i]), 2);						
		}
	}
	
	private void loadDiagnostics() {
		try{
			EntityReference[] refs = (EntityReference[])ServiceManager.getInstance().getXBase().getEntity(
				getToken(), "jet.diagnostics.magnetics.fluxloops.MAGN.FLME", null);
			int numOK = numOK();
			R = new double[numOK];
			Z = new double[numOK];
			names = new String[numOK];
			for(int i = 0, j = 0; i < refs.length; i++) {
				seed.ws.diagnostics.types.FluxLoop d = (seed.ws.diagnostics.types.FluxLoop)ServiceManager.getInstance().getXBase().resolve(getToken(), refs[i], null);
				if(ok[i] == 1) {
					R[j] = d.getRadius();
					Z[j] = d.getCentre().getZ();
					String[] nameParts = d.getName().split("\\.");
					// Only the part after the last dot is kept, so a name "a.b.c" becomes "c".
					names[j] = nameParts[nameParts.length-1];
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
	
	private Token getToken() {	
		return ServiceManager.getInstance().getXBaseToken(null, null, null, null);
	}
	
	private int numOK() {
		int numOK = 0;
		for(int i = 0; i < ok.length; i++) numOK += ok[i];
		return numOK;
	}
	
	public void setOK(int[] ok) {
		this.ok = ok;
		setChanged("ok");
	}
	
	public int[] getOK() {
		update();
		return ok;
	}
	
	/**
	 * fluxLoopIndex counts kept loops only, not positions in the full mask.
	 */
	public double[] getTime(int fluxLoopIndex) {
		update();
		return signals[fluxLoopIndex].getX();
	}
	
	public double[] getData(int fluxLoopIndex) {
		update();
		return signals[fluxLoopIndex].getF();
	}

}
