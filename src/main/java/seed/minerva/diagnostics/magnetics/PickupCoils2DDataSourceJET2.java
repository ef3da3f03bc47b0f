/*
 * Serves pickup-coil geometry, measurements and variances at one time, all drawn from a connected
 * JET magnetic diagnostics data source, together with per-channel enable flags. updateState
 * reloads geometry and the enable object when there is no enable yet or the source changed. It
 * recomputes data when data was cleared or time, relerr, abserrOffset or biasSigma changed. Every
 * array getter calls update() first, so it returns values for the current inputs. Enable requests
 * go through a ChannelDataEnable whose status updateData also rewrites at each time: a channel
 * with NaN data or sigma gets status 4 and returns to its initial status once valid again.
 */
package seed.minerva.diagnostics.magnetics;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ChannelDataEnable;
import seed.minerva.nodetypes.DoubleValue;
import seed.ws.diagnostics.types.PickupCoil2D;

public class PickupCoils2DDataSourceJET2 extends StateFullNodeImpl {

	/**
	 * Supplies pickup geometry, prepared signals and sigmas, the sigma scaling factor and fresh
	 * ChannelDataEnable templates.
	 */
	JETMagneticDiagnosticsDataSource magneticDiagnosticsDataSource;
	DoubleValue time;

	// computed from data source:
	
	// data:
	double[] R;
	double[] Z;
	double[] poloidalAngle;
	double[] toroidalAngle;
	double[] data;
	double[] variance;
	String[] names;
   
	// misc:
	// relative error
    double relerr = 0.02;
    // absolute error offset
    double abserrOffset = 0.005;

    /**
     * Kept across reloads unless the channel count changes, so user enable requests survive a new
     * source with the same number of pickups.
     */
    ChannelDataEnable enable;
    
	double[] biasMean;
	double[] biasVariance;
	/**
	 * Each biasVariance entry is its square, e.g. 0.1 gives 0.01.
	 */
	double biasSigma = 0.1;

    public PickupCoils2DDataSourceJET2() {
        this("JET pickup coils data");
    }

    public PickupCoils2DDataSourceJET2(String name) {
        super(name);
        addConnectionPoint(new ConnectionPoint("magneticDiagnosticsDataSource", JETMagneticDiagnosticsDataSource.class, false,
        		getField("magneticDiagnosticsDataSource")));
        addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, getField("time")));
    }

	/**
	 * Returns the source's prepared time vector, which is shared by all pickups.
	 */
	public double[] getTime(int pickupIndex) {
        update();
        return magneticDiagnosticsDataSource.getPreparedTimeVector();
    }

    public double[] getData(int pickupIndex) {
        update();
        return magneticDiagnosticsDataSource.getPreparedPickupSignal(pickupIndex);
    }

    /**
     * Set the relative error to be added to signal-dependent variance.
     * @param relerr the relative error
     */
    public void setRelErr(double relerr) {
    	this.relerr = relerr;
    	setChanged("relerr");
    }

    public double getRelErr() {
    	return relerr;
    }

    /**
     * Set an absolute error offset to be added to signal-dependent variance
     */
    public void setAbserrOffset(double abserrOffset) {
    	this.abserrOffset = abserrOffset;
    	setChanged("abserrOffset");
    }

    /**
     * Absolute error offset to be added to signal-dependent variance
     */
    public double getAbserrOfsset() {
    	return abserrOffset;
    }

    /**
     * Get sensor coordinate R
     */
    public double[] getR() {
    	update();
    	return R;
    }

    /**
     * Get sensor coordinate Z
     */
    public double[] getZ() {
    	update();
    	return Z;
    }

    /**
     * Get sensor poloidal angle theta
     */
    public double[] getPoloidalAngle() {
    	update();
    	return poloidalAngle;
    }

    /**
     * Get sensor toroidal angle
     */
    public double[] getToroidalAngle() {
    	update();
    	return toroidalAngle;
    }

	public double[] getData(){
		update();
		return data;
    }

    public double[] getVariance(){
    	update();
    	return variance;
    }

    public String[] getNames(){
        update();
        return names;
    }

	/**
	 * update() runs first so that enable exists; setChanged() then marks this node changed for its
	 * dependents.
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

	/**
	 * Edits the array returned by getEnableRequest and hands it back; index must lie within the
	 * channel count.
	 */
	public void setEnableRequest(int index, int request) {
		update();
		int[] enableRequest = enable.getEnableRequest();
		enableRequest[index] = request;
		enable.setEnableRequest(enableRequest);
		enable.updateEnable();
		setChanged();
	}

	/**
	 * The source maps the short pickup name to its channel index.
	 */
	public void setEnableRequest(String name, int request) {
		update();
		setEnableRequest(magneticDiagnosticsDataSource.getPickupIndex(name), request);
	}
	
	/**
	 * Names and requests pair by position, so request needs at least as many entries as name.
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

	/**
	 * Discards all requests and status by taking a fresh enable from the source; clearing data
	 * forces updateData on the next update.
	 */
	public void resetEnableReqestToDiagsDS() {
		enable = magneticDiagnosticsDataSource.createPickupsChannelDataEnable();
		setChanged("enable");
		data = null;
	}
	
	/**
	 * Copies geometry one entry per pickup, in the source's order, so index i matches across R, Z,
	 * angles, names and data.
	 */
	protected void loadDiagnostics() {
		
		PickupCoil2D[] pickups = magneticDiagnosticsDataSource.getPickups();
		
		R = new double[pickups.length];
		Z = new double[pickups.length];
		poloidalAngle = new double[pickups.length]; 
		toroidalAngle = new double[pickups.length];
        names = new String[pickups.length];

        for (int i=0; i<pickups.length; i++) {
            
        	R[i] = pickups[i].getR();
            Z[i] = pickups[i].getZ();
            poloidalAngle[i] = pickups[i].getPoloidalAngle();
            toroidalAngle[i] = pickups[i].getToroidalAngle();
            // Keeps only the text after the last dot, e.g. "a.b.C" gives "C"; a name with no dot
            // is kept whole.
            String[] nameParts = pickups[i].getName().split("\\.");
            names[i] = nameParts[nameParts.length - 1];
        }
        
        data = null;	// mark as outdated
        
        ChannelDataEnable newEnable = magneticDiagnosticsDataSource.createPickupsChannelDataEnable();
        if( enable == null || enable.getNumChannels() != newEnable.getNumChannels()) {
        	enable = newEnable;
        }
	}
	
	/**
	 * The status loop needs data and sigma to share the enable's channel order and length.
	 */
	protected void updateData(double time) {
        // fetch prepared data for given time and store
		data = magneticDiagnosticsDataSource.getPreparedPickupSignals(time);
		
		double[] sigma = magneticDiagnosticsDataSource.getPreparedPickupSigmas(time);
		int[] status = enable.getStatus();
		// A fresh enable provides the status each channel had before any NaN marking, used to
		// restore it.
		int[] initialStatus = magneticDiagnosticsDataSource.createPickupsChannelDataEnable().getStatus();
		for(int i=0; i<data.length; i++) {
			if(Double.isNaN( data[i]) || Double.isNaN( sigma[i])) {
				status[i] = 4;	// disabled because of NaN in data or sigma
			} else if(status[i] == 4) {
				status[i] = initialStatus[i];	// valid again at this time
			}
		}
		enable.setStatus(status);
		enable.updateEnable();
		
		variance = new double[data.length];
		biasMean = new double[data.length];
		biasVariance = new double[data.length];
		
		double sigmaScaling = magneticDiagnosticsDataSource.getSigmaScalingFactorPickups();
		
		// With scaling 1, abserrOffset 0.005, relerr 0.02 and data -0.5 the variance is (0.005 +
		// 0.01)^2 = 0.000225; the absolute value keeps negative signals from shrinking the error.
		for(int i=0; i<variance.length; i++) {
			variance[i] = Math.pow(sigmaScaling*(abserrOffset + relerr*Math.abs(data[i])), 2);
			biasVariance[i] = biasSigma*biasSigma;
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

	/**
	 * Geometry loading must come first, because loadDiagnostics clears data and so forces the
	 * second branch.
	 */
	@Override
	public void updateState() {
		
		if((enable == null) || (isAncestorChanged("magneticDiagnosticsDataSource"))) {
			loadDiagnostics();
		}
		
		if((data == null) || (isAncestorChanged("time")) || (isPropertyChanged("relerr")) ||
				(isPropertyChanged("abserrOffset")) || (isPropertyChanged("biasSigma"))) {
			updateData(time.getDouble());
		}
	}

    /**
     * enable is left in place, so enable requests outlive a tidy-up.
     */
    @Override
    public void tidyUpState() {
        super.tidyUpState();
        R = null;
        Z = null;
        poloidalAngle = null;
        toroidalAngle = null;
        data = null;
        variance = null;
        names = null;
        biasMean = null;
        biasVariance = null;
    }
}
