/*
 * Supplies saddle coil geometry, data, variances and bias priors by delegating to a connected JET
 * magnetic diagnostics source. Geometry and the channel enable object are built from the source's
 * saddles; data are the source's prepared signals at the connected time. Channels whose sample or
 * sigma is NaN are disabled through their status, and channels that become valid again regain
 * their initial status. updateState reloads geometry when the source changes and recomputes data,
 * variances and bias priors whenever time, error settings or bias sigma change.
 */
package seed.minerva.diagnostics.magnetics;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ChannelDataEnable;
import seed.minerva.nodetypes.DoubleValue;
import seed.ws.diagnostics.types.SaddleCoil2D;

/**
 * Saddle coil data source based on JETMagneticDiagnosticsDataSource.
 */
public class SaddleCoilsDataSourceJET2  extends StateFullNodeImpl {
	JETMagneticDiagnosticsDataSource magneticDiagnosticsDataSource; 
	DoubleValue time;

	// state fields
	double 
	    relerr = 0.02,
	    abserrOffset = 0.005,
	    biasSigma = 0.1;      // sigma of the bias prior
	
	ChannelDataEnable enable;                           // saddle enable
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
	double[]                                            
	    biasMean,
	    biasVariance;

	public SaddleCoilsDataSourceJET2() {
		this("JET saddle coils data");
	}
	
	public SaddleCoilsDataSourceJET2(final String name) {
		super(name);
		
		addConnectionPoint(new ConnectionPoint("magneticDiagnosticsDataSource", JETMagneticDiagnosticsDataSource.class, false, getField("magneticDiagnosticsDataSource")));
		addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, getField("time")));
	}
	
	/**
	 * Returns the shared prepared time vector; the index does not change the result.
	 */
	public double[] getTime(int saddleIndex) {
		update();
		return magneticDiagnosticsDataSource.getPreparedTimeVector();
	}

	public double[] getData(int saddleIndex) {
		update();
		return magneticDiagnosticsDataSource.getPreparedSaddleSignal(saddleIndex);
	}

	public void setRelErr(double relerr) { this.relerr = relerr; setChanged("relerr"); }
	
	public double getRelErr() { return relerr; }
	
	public void setAbserrOffset(double abserrOffset) { this.abserrOffset = abserrOffset; setChanged("abserrOffset"); }
	
	public double getAbserrOfsset() { return abserrOffset; }
	
	
	public double[] getRinner() { update(); return Rinner; }
	
	public double[] getZinner() { update(); return Zinner; }
	
	public double[] getRouter() { update(); return Router; }
	
	public double[] getZouter() { update(); return Zouter; }
	
	public double[] getToroidalExtent() { update(); return toroidalExtent; }
	
	public double[] getGeometryFactor() { update(); return geometryFactor; }
	
	/**
	 * update() runs first so this value is not replaced by a pending reload; a later reload after
	 * the source changes resets it to the source factors.
	 */
	public void setGeometryFactor(double[] geometryFactor) { 
		update();
		this.geometryFactor = geometryFactor; 
		setChanged("geometryFactor");
	}	
	
	public double[] getData() { update(); return data; }
	
	public double[] getVariance() { update(); return variance; }
	
	public String[] getNames() { update(); return names; }
	
	/**
	 * Each setEnableRequest variant calls update() first so enable exists, then recomputes the
	 * enable flags.
	 */
	public void setEnableRequest(int[] enableRequest) {
		update();
		enable.setEnableRequest(enableRequest);
		enable.updateEnable();
		setChanged();
	}
	public void setEnableRequest(int enableRequestForAll) {
		update();
		enable.setEnableRequest(OneLiners.fillIntArray(enableRequestForAll, enable.getNumChannels()));
		enable.updateEnable();
		setChanged();
	}	
	public void setEnableRequest(int index, int request) {
		update();
		int[] enableRequest = enable.getEnableRequest();
		// The request array is changed in place and then set back, so the other channels keep
		// their requests.
		enableRequest[index] = request;
		enable.setEnableRequest(enableRequest);
		enable.updateEnable();
		setChanged();
	}
	public void setEnableRequest(String name, int request) {
		update();
		// The name is mapped to a channel index by the diagnostics source.
		setEnableRequest(magneticDiagnosticsDataSource.getSaddleIndex(name), request);
	}
	/**
	 * name and request are read in pairs, so request must be at least as long as name.
	 */
	public void setEnableRequest(String[] name, int[] request) {
		for(int i=0; i<name.length; i++) {
			setEnableRequest(name[i], request[i]);
		}
	}	
	public boolean[] getEnable() {
		update();
		return enable.getEnable();
	}
	
	protected void loadDiagnostics() {
		SaddleCoil2D[] saddles = magneticDiagnosticsDataSource.getSaddles();
		Rinner = new double[saddles.length];
		Zinner = new double[saddles.length];
		Router = new double[saddles.length];
		Zouter = new double[saddles.length];
		toroidalExtent = new double[saddles.length];
		geometryFactor = new double[saddles.length];
		names = new String[saddles.length];

		for (int i = 0; i < saddles.length; i++){
			Rinner[i] = saddles[i].getInnerRadius();
			Zinner[i] = saddles[i].getInnerZ();
			Router[i] = saddles[i].getOuterRadius();
			Zouter[i] = saddles[i].getOuterZ();
			toroidalExtent[i] = 0.125;
			// Unlike the older JET source, the factor comes from each saddle rather than being
			// fixed at 1.
			geometryFactor[i] = saddles[i].getFactor(); 
			String[] nameParts = saddles[i].getName().split("\\.");
			names[i] = nameParts[nameParts.length-1];
		}

		// Clearing data forces updateData on the next update, so status and variances match the
		// new geometry.
		data = null;
		
		ChannelDataEnable newEnable = magneticDiagnosticsDataSource.createSaddlesChannelDataEnable(); 
		if(enable == null || enable.getNumChannels() != newEnable.getNumChannels())
			enable = newEnable;  // keep the existing enable requests unless the number of channels has changed
	}
	
	protected void updateData(double time) {
		// sigma is used only to detect NaN; the variance below uses this node's own error model.
		data = magneticDiagnosticsDataSource.getPreparedSaddleSignals(time);
		double[] sigma = magneticDiagnosticsDataSource.getPreparedSaddleSigmas(time);
		
		int[] status = enable.getStatus();
		// A fresh enable object gives the default statuses that recovered channels are restored
		// to.
		int[] initialStatus = magneticDiagnosticsDataSource.createSaddlesChannelDataEnable().getStatus();
		for (int i = 0; i < data.length; i++) {
			// A NaN sample or sigma sets the channel status to 4 before enable is recomputed. The
			// NaN value stays in data. A channel valid again at this time gets back its initial status.
			if(Double.isNaN(data[i]) || Double.isNaN(sigma[i])) 
				status[i] = 4;
			else if(status[i] == 4)
				status[i] = initialStatus[i];
		}
		
		enable.setStatus(status);
		enable.updateEnable();

		
		variance = new double[data.length];
		// biasMean stays all zeros, the mean of the bias prior.
		biasMean = new double[data.length];
		biasVariance = new double[data.length];
		double sigmaScaling = magneticDiagnosticsDataSource.getSigmaScalingFactorSaddles();
		for (int i = 0; i < variance.length; i++) {
			// Example: scaling 1, value 0.5 with defaults gives (0.005 + 0.02*0.5)^2 = 0.015^2 =
			// 0.000225.
			variance[i] = Math.pow(sigmaScaling * (abserrOffset + relerr * Math.abs(data[i])), 2);
			biasVariance[i] = biasSigma*biasSigma; // prior is N(0,biasSigma^2)
		}	
	}
	
	public double[] getBiasMean() {
		update();
		return biasMean;
	}
	
	public double[] getBiasVariance() {
		update();
		return biasVariance;
	}
	
	public void setBiasSigma(double biasSigma) {
		this.biasSigma = biasSigma; 
		setChanged("biasSigma");
	}
	
	public void updateState() {
		if (enable == null || isAncestorChanged("magneticDiagnosticsDataSource") || isPropertyChanged("ok"))
			loadDiagnostics();
			
		if (data == null || isAncestorChanged("time") || isPropertyChanged("relerr") || isPropertyChanged("abserrOffset") || isPropertyChanged("biasSigma"))
			updateData(time.getDouble());
	}

	/**
	 * Only the base tidy-up runs; cached geometry, data and enable stay set.
	 */
	public void tidyUpState() {
		super.tidyUpState();
	}
	
	/**
	 * Resets the enable requests to the defaults of the diagnostics data source.
	 */
	public void resetEnableReqestToDiagsDS() {
		// Discards all current enable requests and statuses in favour of the source's defaults.
		enable = magneticDiagnosticsDataSource.createSaddlesChannelDataEnable();  
		setChanged("enable");
		
		// Clearing data makes the next update reapply NaN status checks to the new enable object.
		data = null;
	}
	
}
