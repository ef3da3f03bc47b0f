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
import seed.ws.diagnostics.types.PickupCoil2D;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Token;

import signals.JET.PPF;

/**
 * 2D pickup coil set data source for JET.<br/>
 * Gets pickup coil names and geometry from the XBase and the measurements from the PPF MAGN/BPME.<br/>
 * Some (up to 95) pickup coils can be switched off by setting "ok" flags.
 */
public class PickupCoils2DDataSourceJET extends StateFullNodeImpl implements DataSource {

	IntegerValue pulse;
	DoubleValue time;

	// data:
	double[] R;
	double[] Z;
	double[] theta;
	double[] data;
	double[] variance;
	String[] names;
    LinearInterpolation1D[] signals;

    	// relative error
    double relerr = 0.02;
    	// absolute error offset
    double abserrOffset = 0.005;

    	// "on" (1) off (0) switches for each of the up 95 pickup coils
		// Initially the same set as setToPostEP_Pickups().
    int[] ok = {1,1,1,1,1,1,1,1,1,1, 1,1,1,1,1,1,1,1,1,1,
				1,1,0,1,0,1,0,1,1,1, 1,1,1,0,0,0,0,0,1,1,
				1,1,1,0,1,0,0,0,0,0, 0,0,0,0,0,1,1,1,1,1,
				1,1,1,1,1,1,1,1,1,1, 1,1,1,1,1,1,1,1,1,1,
				1,1,1,1,1,1,1,1,1,1, 1,1,1,1,1};

    public PickupCoils2DDataSourceJET() {
        this("JET pickup coils data");
    }

    public PickupCoils2DDataSourceJET(String name) {
        super(name);
        addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, getField("pulse")));
        addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, getField("time")));
    }

    /**
     * Set "on" (1)/ "off" (0) switches for each of the up to 95 pickup coils.
     * The flags are copied and then checked against the pulse number: for pulses up to 68612
     * all flags from index 57 on are cleared, for pulses up to 72257 all flags from index 71 on.
     * @param ok     	"on" (1) / "off" (0) switches for each of the up 95 pickup coils.
     */
    public void setOK(int[] ok) {
    	// The copy keeps checkOK() from clearing flags in the caller's array, and keeps later
    	// caller edits from changing the flags without a change notice.
    	ok = ok.clone();
    	this.ok = ok;
    	checkOK();
    	setChanged("ok");	// notify attached observers
    }

    /**
     * Switches off the signals that are not available for the current pulse.
     */
    private void checkOK() {
    	// The pulse must be connected before setOK() or any setTo..._Pickups() call, because the
    	// flags are checked against it straight away.
    	int iPulse = pulse.getInteger();
    	// Indices 0 to 56 are kept, so at most 57 coils stay on for these pulses.
    	if(iPulse <= 68612) {	// only the first 57 signals
    		for(int i=57; i<ok.length; i++) {
    				ok[i] = 0;
    		}
    	} else if(iPulse <= 72257) {	// only the first 71 signals
    		for(int i=71; i<ok.length; i++) {
    				ok[i] = 0;
    		}
    	}
    	// This is applied after the range clearing, so it also holds for a flag array shorter than
    	// 71 entries.
    	if(iPulse == 78601) {	// skip signals at index 40 and 66 for this pulse
    		// The flag array must have at least 67 entries, or this pulse throws an index error.
    		ok[40] = 0; ok[66] = 0;
    	}
    }

    /**
     * Get "on" (1) "off" (0) flags for each up to 95 signal currently used.
     * @return The ok flags
     */
    public int[] getOK() {
    	// This is the internal array, not a copy. Editing it changes the flags without a change
    	// notice.
    	update();
    	return ok;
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
     * Get sensor coordinate theta
     */
    public double[] getTheta() {
    	update();
    	return theta;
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


    @Override
    public void updateState() {
        // checkOK() must run before both loads, because they size their arrays from numOK().
        // Clearing data afterwards forces the second branch to rebuild data and variance for the
        // new signal set.
        if((R == null||signals == null)||(isAncestorChanged("pulse"))||(isPropertyChanged("ok"))) {	// new pulse, new ok-flags
        	checkOK();
            loadDiagnostics();
            loadData();
            data = null;	// mark as outdated
        }
        if((data == null)||(isAncestorChanged("time"))||(isPropertyChanged("relerr"))||(isPropertyChanged("abserrOffset"))) {
            updateData(time.getDouble());
        }
    }

    @Override
    public void tidyUpState() {
        super.tidyUpState();
        R = null;
        Z = null;
        theta = null;
        data = null;
        variance = null;
        names = null;
        signals = null;
    }

    protected void loadDiagnostics() {
        try {
            EntityReference[] refs = (EntityReference[]) ServiceManager.getInstance().getXBase().getEntity(getToken(), "jet.diagnostics.magnetics.pickupcoils.MAGN.BPME", null);
            // Flags must be exactly 0 or 1, since numOK() sums them while the loop below selects
            // only flags equal to 1.
            int numOK = numOK();
            R = new double[numOK];
            Z = new double[numOK];
            theta = new double[numOK];
            names = new String[numOK];

            // the entity list and the ok flags are assumed to correspond index by index
        	int j = 0;
            // Each entry i is paired with ok[i]. Every entry is resolved, even if it is off, and
            // more entries than flags fails here.
            for (int i = 0; i < refs.length; i++) {
                PickupCoil2D pickup = (PickupCoil2D) ServiceManager.getInstance().getXBase().resolve(getToken(), refs[i], null);
                if (ok[i]==1) {	// use only when "on" flag set
                    R[j] = pickup.getR();
                    Z[j] = pickup.getZ();
                    theta[j] = pickup.getPoloidalAngle();

                    // Only the part after the last dot is kept, e.g. "a.b.C3" gives "C3". A name
                    // with no dot is kept whole.
                    String[] nameParts = pickup.getName().split("\\.");
                    names[j] = nameParts[nameParts.length - 1];
                    j++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any lookup or cast failure reaches callers only as a MinervaRuntimeException
            // carrying the message.
            throw new MinervaRuntimeException("Internal error: " + ex.getMessage());
        }
    }

    protected void loadData() {
        try {
            JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
			PPF bpme = (PPF) jmds.getSig(new PPFDesc(pulse.getInteger(), "MAGN", "BPME"));
            // Row i holds signal number i, matching ok[i]. The rows must reach the last index
            // whose flag is on.
            double[][] signalData = (double[][]) bpme.getDataAsType(double.class);
            double[] timeVector = (double[]) bpme.getTVectorAsType(double.class);

            int numOK = numOK();	// gives number of switched "on" signals. Should match number of R, Z, names.

            signals = new LinearInterpolation1D[numOK];
            	// work by selecting "on"-flagged signals
            int j = 0;
            for(int i=0; i<ok.length; i++) {	// i=signal number, ok[i] flag.
            	if(ok[i] == 1) {				// signal requested
                	// j compacts the list, so signals[j] lines up with R[j], Z[j] and names[j]
                	// only while both loads see the same flags.
                	signals[j] = new LinearInterpolation1D(timeVector, signalData[i]);
                	j++;						// take next usable signal	
            	}
                
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new MinervaRuntimeException("Internal error: " + ex.getMessage());
        }
    }

    protected void updateData(double time) {
        // interpolate data for given time and store
    	int numOK = numOK();	// gives number of switched "on" signals. Should match number of R, Z, names.
    	data = new double[numOK];
    	variance = new double[numOK];
        for(int i=0; i<data.length; i++) {
        	data[i] = signals[i].eval(time);
        	// With the defaults and data 0.5: (0.005 + 0.02*0.5)^2 = 0.015^2 = 0.000225.
        	variance[i] = Math.pow((abserrOffset + relerr*Math.abs(data[i])), 2);
        }
    }

    protected Token getToken() {
        return ServiceManager.getInstance().getXBaseToken(null, null, null, null);
    }

    /**
     * Get number of pickup coils with ok flag "on" (set to 1).
     */
    private int numOK() {
    	int numOK = 0;
    	for(int i=0; i<ok.length; i++) {
    		numOK += ok[i];
    	}
    	return numOK;
    }

    public double[] getTime(int pickupIndex) {
        update();
        // pickupIndex counts only the coils that are switched on, not the raw signal number.
        return signals[pickupIndex].getX();
    }

    public double[] getData(int pickupIndex){
        update();
        return signals[pickupIndex].getF();
    }

    /**
     * Convenience method for selecting the pre-EP channel set.
     */
	public void setToPreEP_Pickups() {
		setOK(new int[]{1,1,1,1,1,1,1,1,1,1, 1,1,1,1,1,1,1,1,1,1,
			1,1,0,1,0,1,0,1,1,1, 1,1,1,0,0,0,0,0,1,1,
			1,1,1,0,1,0,0,0,0,0, 0,0,0,0,0,1,1,0,0,0,
			0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0,0,0,0,0,0,
			0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0});
	}

    /**
     * Convenience method for selecting the intermediate EP channel set.
     */
	public void setToIntermediateEP_Pickups() {
		setOK(new int[]{1,1,1,1,1,1,1,1,1,1, 1,1,1,1,1,1,1,1,1,1,
				1,1,0,1,0,1,0,1,1,1, 1,1,1,0,0,0,0,0,1,1,
				1,1,1,0,1,0,0,0,0,0, 0,0,0,0,0,1,1,1,1,1,
				1,1,1,1,1,1,1,1,1,1, 1,0,0,0,0,0,0,0,0,0,
				0,0,0,0,0,0,0,0,0,0, 0,0,0,0,0});
	}

    /**
     * Convenience method for selecting all pickup coil signals as used in the postEP campaign.
     */
	public void setToPostEP_Pickups() {
		setOK(new int[]{1,1,1,1,1,1,1,1,1,1, 1,1,1,1,1,1,1,1,1,1,
				1,1,0,1,0,1,0,1,1,1, 1,1,1,0,0,0,0,0,1,1,
				1,1,1,0,1,0,0,0,0,0, 0,0,0,0,0,1,1,1,1,1,
				1,1,1,1,1,1,1,1,1,1, 1,1,1,1,1,1,1,1,1,1,
				1,1,1,1,1,1,1,1,1,1, 1,1,1,1,1});
	}
}
