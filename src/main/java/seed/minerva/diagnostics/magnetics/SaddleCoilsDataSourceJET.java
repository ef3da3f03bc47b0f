/*
 * Supplies JET saddle coil geometry, measured signals and variances for one pulse at one time.
 * Geometry is resolved from XBase entities, and signals are fetched as a PPF and stored as linear
 * interpolations over time. A 0/1 mask, ok, selects channels, so every per-channel array holds
 * only the enabled channels in their original order. updateState reloads geometry and signals when
 * the pulse or mask changes, then re-evaluates data and variance whenever the time or error
 * settings change.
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
import seed.ws.diagnostics.types.SaddleCoil2D;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Token;

import signals.JET.PPF;

public class SaddleCoilsDataSourceJET extends StateFullNodeImpl implements DataSource {
	IntegerValue pulse;
	DoubleValue time;
	double[]
	    Rinner,
	    Zinner,
	    Router,
	    Zouter, 
	    toroidalExtent,
	    geometryFactor,
	    data,
	    variance;
	String[] names;
	LinearInterpolation1D[] signals;
	/**
	 * Variance model parameters: sigma = abserrOffset + relerr*|value|.
	 */
	double 
	    relerr = 0.02,
	    abserrOffset = 0.008;
	/**
	 * Channel mask indexed by raw channel; 1 keeps a channel, 0 drops it. Here 29 of 30 are kept.
	 */
	int[] ok = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1};
	
	public SaddleCoilsDataSourceJET() {
		this("JET saddle coils data");
	}
	
	public SaddleCoilsDataSourceJET(final String name) {
		super(name);
		
		addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, getField("pulse")));
		addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, getField("time")));
	}
	
	/**
	 * Each getter calls update() first, so the returned arrays reflect the current pulse, time and
	 * mask.
	 */
	public double[] getRinner() { update(); return Rinner; }
	
	public double[] getZinner() { update(); return Zinner; }
	
	public double[] getRouter() { update(); return Router; }
	
	public double[] getZouter() { update(); return Zouter; }
	
	public double[] getToroidalExtent() { update(); return toroidalExtent; }
	
	public double[] getGeometryFactor() { update(); return geometryFactor; }
	
	public double[] getData() { update(); return data; }
	
	public double[] getVariance() { update(); return variance; }
	
	public String[] getNames() { update(); return names; }
	
	public void setRelErr(double relerr) { this.relerr = relerr; setChanged("relerr"); }
	
	public double getRelErr() { return relerr; }
	
	public void setAbserrOffset(double abserrOffset) { this.abserrOffset = abserrOffset; setChanged("abserrOffset"); }
	
	public double getAbserrOfsset() { return abserrOffset; }

	public void updateState() {
		// Reloading geometry and signals clears data, so the second block always re-evaluates
		// after a reload.
		if (Rinner == null || signals == null || isAncestorChanged("pulse") || isPropertyChanged("ok")) {
			loadDiagnostics();
			loadData();
			data = null;
		}
		
		if (data == null || isAncestorChanged("time") || isPropertyChanged("relerr") || isPropertyChanged("abserrOffset"))
			updateData(time.getDouble());
	}

	/**
	 * Clearing the cached arrays makes the next update reload everything from the services.
	 */
	public void tidyUpState() {
		super.tidyUpState();
		
		Rinner = null;
		Zinner = null;
		Router = null;
		Zouter = null;
		toroidalExtent = null;
		geometryFactor = null;
		data = null;
		variance = null;
		names = null;
		signals = null;
	}
	
	private void loadData() {
		try {
			JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
			// The SLME PPF holds one row per raw channel; rows are matched to the ok mask by
			// position, so d.length must not exceed ok.length.
			PPF slme = (PPF)jmds.getSig(new PPFDesc(pulse.getInteger(), "MAGN", "SLME"));
			
			double[][] d = (double[][])slme.getDataAsType(Double.TYPE);	
			double[] t = (double[])slme.getTVectorAsType(Double.TYPE);
			
			int numOK = numOK();
			signals = new LinearInterpolation1D[numOK];
			// i walks raw channels and j only the kept ones, packing signals densely.
			for (int i = 0, j = 0; i < d.length; i++) {
				if (ok[i] == 1) {
					double[] dt = new double[d[i].length];
					for (int k = 0; k < dt.length; k++)
						dt[k] = 0.25 * Math.PI * d[i][k]; // scale raw signal by pi/4
					signals[j] = new LinearInterpolation1D(t, dt);
					j++;
				}
			}
		} 
		catch (Exception ex) {
			// Any failure from the fetch or cast is printed and rethrown as a runtime exception,
			// leaving signals unchanged or partly built.
			ex.printStackTrace();
			throw new MinervaRuntimeException(new StringBuilder().append("Internal error: ").append(ex.getMessage()).toString());
		}
	}
	
	private void updateData(double time) {
		int numOK = numOK();
		data = new double[numOK];
		variance = new double[numOK];
		for (int i = 0; i < data.length; i++) {
			data[i] = signals[i].eval(time);
			// Example: value 0.5 with defaults gives (0.008 + 0.02*0.5)^2 = 0.018^2 = 0.000324.
			variance[i] = Math.pow(abserrOffset + relerr * Math.abs(data[i]), 2);
		}
	}
	
	private void loadDiagnostics() {
		try {
			// get all saddle entities
			EntityReference[] refs = (EntityReference[])ServiceManager.getInstance().getXBase().getEntity(getToken(), "jet.diagnostics.magnetics.saddlecoils.MAGN.SLME", null);

			int numOK = numOK();
			Rinner = new double[numOK];
			Zinner = new double[numOK];
			Router = new double[numOK];
			Zouter = new double[numOK];
			geometryFactor = new double[numOK];
			toroidalExtent = new double[numOK]; // all equal
			names = new String[numOK];

			// Every entity is resolved even when masked out; only kept ones fill index j, which
			// lines up with the packed signals.
			for (int i = 0, j = 0; i < refs.length; i++){
				// resolve saddle coil entity
				SaddleCoil2D d = (SaddleCoil2D)ServiceManager.getInstance().getXBase().resolve(getToken(), refs[i], null);
				if (ok[i] == 1) {
					Rinner[j] = d.getInnerRadius();
					Zinner[j] = d.getInnerZ();
					Router[j] = d.getOuterRadius();
					Zouter[j] = d.getOuterZ();
					toroidalExtent[j] = 0.125;
					geometryFactor[j] = 1.0;
					String[] nameParts = d.getName().split("\\.");
					// Keeps the text after the last dot of the entity name.
					names[j] = nameParts[nameParts.length-1];
					j++;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new MinervaRuntimeException(new StringBuilder().append("Internal error: ").append(ex.getMessage()).toString());
		}
	}
	
	private Token getToken() {
		return ServiceManager.getInstance().getXBaseToken(null, null, null, null);
	}
	
	/**
	 * Sums the mask, so entries are expected to be 0 or 1.
	 */
	private int numOK() {
		int numOK = 0;
		for (int i = 0; i < ok.length; i++)
			numOK += ok[i];
		return numOK;
	}

	/**
	 * Marking "ok" changed makes the next update reload geometry and signals with the new mask.
	 */
	public void setOK(int[] ok) {
		this.ok = ok;
		setChanged("ok");
	}
	
	public int[] getOK() {
		update();
		return ok;
	}

	/**
	 * The index refers to the packed list of kept channels, not the raw channel number.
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
