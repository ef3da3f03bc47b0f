/*
 * Supplies the inputs of an axisymmetric magnetic model for one pulse and time. These are PF
 * circuit currents and the total TF current, read as JPF signals and linearly interpolated at the
 * connected time; an iron-core circuit set fetched from xbase; and a grid of plasma current beams
 * with a prior mean and covariance. The node is stateful: the connected pulse, time and firstwall
 * inputs and the setters mark changes, every data getter calls update() first, and updateState
 * rebuilds only what those changes require. Currents and prior sigmas come out divided by the unit
 * manager's "Current" unit.
 */
package seed.minerva.magnetics.jet;

import garlenex.Algorithms;
import garlenex.LinearInterpolation1D;

import descriptors.JET.JPFDesc;

import mds.JetMDSFetcher;

import seed.matrix.LowerSymmetricDenseMatrix;
import seed.matrix.Mat;
import seed.minerva.ConnectionPoint;
import seed.minerva.DataSource;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.MinervaSettings;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.FirstWall;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.ws.magnetics.types.SerialCircuitSet;
import seed.ws.xbase.types.Token;

import signals.JET.JPF;

import otherSupport.NotImplementedException;

public class MagneticModelAxiSymDataSourceJET  extends StateFullNodeImpl implements DataSource {
	IntegerValue  pulse;
	DoubleValue	  time;
	FirstWall	  firstwall;

	LinearInterpolation1D[]		pfCurrentSignals;
	double[]		pfCurrents;
	double[]   		plasmaBeamR;
	double[]   		plasmaBeamZ;
	double[]	    plasmaBeamWidth;
	double[]	    plasmaBeamHeight;
	int			 	numIronCurrents;
	SerialCircuitSet ironModel;
	double[]		plasmaPriorMean;
	double[][] 		plasmaPriorCov;
	double[][] 		plasmaPriorInvCov;
	double[]	 	plasmaPriorCovDiag;

	double[][] 		userPriorCov;
	double[][] 		userPriorInvCov;

	double[][] 		ironPriorCov;
	double[][] 		ironPriorInvCov;

	LinearInterpolation1D 	totalTFCurrentSignal;
	double					totalTFCurrent;

	double[][] 		qPlasma;
	double[][] 		qIron;
	double[][] 		qAll;

	boolean[] plasmaBeamEnable;

	private PlasmaModelGenerator.BeamDef externalBeamSet = null;
	private boolean priorSigmaIsCurrentDensity = false;

	/**
	 * Default beam grid limits and point counts, passed with the first-wall outline to the grid
	 * generator unless an external beam set is given.
	 */
	private double plasmaMinR = 1.8;
	private double plasmaMaxR = 4.0;
	private double plasmaMinZ = -2.0;
	private double plasmaMaxZ =  2.05;
	int plasmaNumR = 20;
	int plasmaNumZ = 23;

	String ironModelId = "jet.magnetics.ironcore.efit.circuits";
	String pfModelId = "jet.circuits.pf";

	/**
	 * Sigma fields are stored in absolute units and divided by this before squaring, so the
	 * default iron sigma 1000*currentUnit gives a variance of 1e6.
	 */
	double currentUnit = ServiceManager.getInstance().getUnitManager().getUnit("Current");
	double	ironBeamCurrentPriorSigma = 1000*currentUnit;
    double	plasmaBeamCARPriorSigma = 10*currentUnit;
    double  plasmaBeamDIAGPriorSigma = 10*currentUnit;
    double minEnergyPriorSigma = 1;

    /**
     * Codes picked by the switch in createPlasmaBeamCovarianceAndMean; HISTORYPRIOR has no case
     * there, so it leaves the previous prior in place.
     */
    public static final int DIAGPRIOR = 1;
    public static final int CARPRIOR = 2;
    public static final int HISTORYPRIOR = 3;
    public static final int MINENERGYPRIOR = 4;
    public static final int USERPRIOR = 5;
    int plasmaPriorModel = CARPRIOR;

    /**
     * Each row holds a circuit id, the JPF signal name and a sign factor that updatePfCurrents
     * parses and applies, so a SHAPE reading of 5 becomes -5 before unit scaling.
     */
    String[][] pfCircuitInfo = {
    		{pfModelId + ".P1", "PF/SC-IP1<MS", "1"},
    		{pfModelId + ".PFX", "PF/SC-IFX<MS", "1"},
    		{pfModelId + ".SHAPE", "PF/SC-ISH<MS", "-1"},
    		{pfModelId + ".RADIAL", "PF/VS-IFRFA<S", "-1"},
    		{pfModelId + ".P4VU", "PF/SC-I2VFA<MS", "1"},
    		{pfModelId + ".P4VL", "PF/SC-I1VFA<MS", "1"},
    		{pfModelId + ".D1", "PF/SC-ID1<MS", "1"},
    		{pfModelId + ".D2", "PF/SC-ID2<MS", "1"},
    		{pfModelId + ".D3", "PF/SC-ID3<MS", "1"},
    		{pfModelId + ".D4", "PF/SC-ID4<MS", "1"},
    		};

    /**
     * Their product, 768, scales the averaged per-coil TF reading to a total current in
     * loadTFCurrents.
     */
    private static final int numTFCoils = 32;
    private static final int numWindingsPerTFCoil = 24;

	/**
	 * The three connection points bind the pulse, time and firstwall fields by name; updateState
	 * reads them and reacts to their ancestor changes.
	 */
	public MagneticModelAxiSymDataSourceJET(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, getField("pulse")));
		addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, getField("time")));
		addConnectionPoint(new ConnectionPoint("firstwall", FirstWall.class, false, getField("firstwall")));
	}

	public double[] plasmaBeamCurrents() {
		throw new MinervaRuntimeException("Not implemented!");
	}

	public double getCurrentUnit() { return currentUnit; }

	public double[] getPlasmaBeamR() {
		update();
		return plasmaBeamR;
	}

	public double[] getPlasmaBeamZ() {
		update();
		return plasmaBeamZ;
	}

	public  double[]	getPlasmaBeamWidth() {
		update();
		return plasmaBeamWidth;
	}

	public  double[]	getPlasmaBeamHeight() {
		update();
		return plasmaBeamHeight;
	}

	/**
	 * Under the CAR prior only the inverse is built, so this returns null and callers must use
	 * getPlasmaBeamInvCov.
	 */
	public double[][] getPlasmaBeamCov() {
		update();
		return plasmaPriorCov;
	}

	public double[][] getPlasmaBeamInvCov() {
		update();
		return plasmaPriorInvCov;
	}

	/**
	 * Returns the variances only for the DIAG model, where no full matrix exists; for every other
	 * model it returns null.
	 */
	public double[] getPlasmaBeamCovDiag() {
		update();
		return plasmaPriorModel==DIAGPRIOR ? plasmaPriorCovDiag : null;
	}

	public double[] getPlasmaBeamMean() {
		update();
		return plasmaPriorMean;
	}

	/**
	 * Returns a zero vector with one entry per iron serial circuit.
	 */
	public double[] getIronCurrentsMean() {
		update();
		//TODO: Not all types of the model have only a priori zero current...
		return new double[numIronCurrents];
	}

	/**
	 * Except under MINENERGYPRIOR, builds a fresh diagonal matrix with the same variance on every
	 * iron current and no correlations.
	 */
	public double[][] getIronCurrentsCov() {
		update();
		if (plasmaPriorModel == MINENERGYPRIOR) {
			return ironPriorCov;
		}

		//TODO: Very important!!!!!
		//Somehow eliminate the magnetization current!
		//Currently not, only as prior mean is known. should be built into e.g. a prior for all systems
		int dim = numIronCurrents;
		double [][] ret = new double[dim][dim];
		double beamVar = Math.pow(ironBeamCurrentPriorSigma/currentUnit, 2.);
		for (int i=0; i<dim; i++) {
			ret[i][i] = beamVar;
		}
		return ret;
	}

	public double[] getIronCurrentsCovDiag() {
		update();
		if (plasmaPriorModel == MINENERGYPRIOR) {
			throw new MinervaRuntimeException("Iron core currents do not have diagonal prior");
		}
		int dim = numIronCurrents;
		double [] ret = new double[dim];
		double beamVar = Math.pow(ironBeamCurrentPriorSigma/currentUnit, 2.);
		for (int i=0; i<dim; i++) {
			ret[i] = beamVar;
		}
		return ret;
	}

	public void setIronBeamCurrentPriorSigma(double sigma) {
		ironBeamCurrentPriorSigma = sigma;
		setChanged("ironBeamCurrentPriorSigma");
	}

	public double getIronBeamCurrentPriorSigma() {
		update();
		return ironBeamCurrentPriorSigma;
	}

	public double[] getPfCurrents() {
		update();
		return pfCurrents;
	}

	public double getTotalTFCurrent() {
		update();
		return totalTFCurrent;
	}

	public String getIronModelId() { return ironModelId; }

	public String getPfModelId() { return pfModelId; }

	public double[][] getEnergyMatrix() {
		update();
		return qAll;
	}

	/**
	 * The iron current count equals the number of serial circuits in the fetched set; any failure
	 * becomes a MinervaRuntimeException.
	 */
	private void loadIronModel() {
		try {
			ironModel = (SerialCircuitSet)ServiceManager.getInstance().getXBase().getEntity(getToken(), ironModelId, null);
			numIronCurrents = ironModel.getSerialCircuit().length;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MinervaRuntimeException("Could not retrieve iron model from xbase.");
		}
	}

	private Token getToken() { return ServiceManager.getInstance().getXBaseToken(null, null, null, null); }

	private JetMDSFetcher getMdsFetcher() { return ServiceManager.getInstance().getJETMDSFetcher(); }

	/**
	 * Fetches each PF signal as "jet/<pulse>/jpf/<name>" and wraps its samples in an interpolator;
	 * one failed signal aborts the whole load, unlike the TF load, which degrades to NaN.
	 */
	private void loadPfCurrents() {
		pfCurrentSignals = new LinearInterpolation1D[pfCircuitInfo.length];

		int i = 0;
		try {
			for (; i<pfCurrentSignals.length; i++) {
				JPF sig = (JPF)getMdsFetcher().getSig("jet/" +pulse.getInteger() +"/jpf/"+pfCircuitInfo[i][1]);
				double[] data = (double[]) sig.getDataAsType(double.class);
				double[] time = (double[]) sig.getTVectorAsType(double.class);
				pfCurrentSignals[i] = new LinearInterpolation1D(time, data);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new MinervaRuntimeException("Internal error: " + ex.getMessage());
		}
	}


	/**
	 * Averages the two TF coil current signals and multiplies by 768; with both reading 10 kA the
	 * total is 7.68 MA. The even signal is indexed on the odd signal's time base, so it needs at
	 * least as many samples.
	 */
	private void loadTFCurrents() {
		try {
			JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();

			JPF sOdd = (JPF) jmds.getSig(new JPFDesc(pulse.getInteger(), "PF", "CP-TFCI1B<NF", false, false));
			JPF sEven = (JPF) jmds.getSig(new JPFDesc(pulse.getInteger(), "PF", "CP-TFCI2B<NF", false, false));

			double[] t = (double[])sOdd.getTVectorAsType(double.class);
			double[] dOdd = (double[])sOdd.getDataAsType(double.class);
			double[] dEven = (double[])sEven.getDataAsType(double.class);

			double [] d = new double[t.length];
			for (int i=0; i<t.length; i++) {
				d[i] = (dOdd[i]+dEven[i])/2.*numTFCoils*numWindingsPerTFCoil;
			}

			totalTFCurrentSignal = new LinearInterpolation1D(t, d);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("Failed to load TF currents.");
			totalTFCurrentSignal = null;
		}

	}

	/**
	 * A NaN total marks a failed TF load or a tidied-up state.
	 */
	private void updateTFCurrents(double time) {
		if (totalTFCurrentSignal == null) {
			totalTFCurrent = Double.NaN;
		} else {
			totalTFCurrent = totalTFCurrentSignal.eval(time)/currentUnit;
		}
	}



	/**
	 * Allocates a new array on each call, so arrays returned earlier by getPfCurrents keep the old
	 * time's values.
	 */
	private void updatePfCurrents(double time) {
		pfCurrents = new double[pfCurrentSignals.length];
		for (int i=0; i<pfCurrents.length; i++) {
			pfCurrents[i] = pfCurrentSignals[i].eval(time) * Double.parseDouble(pfCircuitInfo[i][2]) / currentUnit;
		}
	}

	private void createPlasmaGrid() {
		setPlasmaBeamGridInsideFirstWall(plasmaMinR, plasmaMaxR, plasmaNumR, plasmaMinZ, plasmaMaxZ, plasmaNumZ);
	}

	/**
	 * Enables every beam afresh, so any polygon restriction must be reapplied after each grid
	 * rebuild.
	 */
	private void setPlasmaBeamGridInsideFirstWall(double minr, double maxr, int numr, double minz, double maxz, int numz) {
		PlasmaModelGenerator.BeamDef beamDef;

		if (externalBeamSet != null) {
			beamDef = externalBeamSet;
		} else {
			beamDef = PlasmaModelGenerator.generateGridInsideBoundary(firstwall.getRZ(), minr, maxr, numr, minz, maxz, numz);
		}

		plasmaBeamR = beamDef.r;
		plasmaBeamZ = beamDef.z;
		plasmaBeamWidth = beamDef.dr;
		plasmaBeamHeight = beamDef.dz;
		plasmaBeamEnable = new boolean[plasmaBeamR.length];
		for (int i=0; i<plasmaBeamEnable.length; i++) { plasmaBeamEnable[i] = true; }
	}

	/**
	 * Re-enables all beams and then disables those whose centre lies outside the polygon. The
	 * change mark makes the next update rebuild the prior; only the CAR prior reads the flags.
	 */
	public void disablePlasmaBeamsOutsidePolygon(double[] br, double[] bz) {
		update();
		for (int i=0; i<plasmaBeamEnable.length; i++) { plasmaBeamEnable[i] = true; }
		for (int i=0; i<plasmaBeamR.length; i++) {
			if (!Algorithms.isWithinPolygon(plasmaBeamR[i], plasmaBeamZ[i], br, bz)) plasmaBeamEnable[i] = false;
		}
		setChanged("plasmaBeamEnable");
	}

	public boolean[] getPlasmaBeamEnable() {
		update();
		return plasmaBeamEnable;
	}

	public void setPlasmaGridSize(int numR, int numZ) {
		plasmaNumR = numR;
		plasmaNumZ = numZ;
		setChanged("plasmaBeamGrid");
	}


	/**
	 * Inverts the CAR precision matrix as a symmetric matrix, so w must be symmetric.
	 */
	public static double[][] getCovarianceFromCAR(double[][] w, double phi, double var) {
		return Mat.inv(new LowerSymmetricDenseMatrix(getInvCovarianceFromCAR(w,phi,var))).toArray();
	}


	/**
	 * Builds the precision (I - phi*w)/var. For two neighbouring beams with phi 0.25 and var 100,
	 * diagonals are 0.01 and off-diagonals -0.0025.
	 */
	public static double[][] getInvCovarianceFromCAR(double[][] w, double phi, double var) {
		int dim = w.length;
		double [][] invcov = new double[dim][dim];
		for (int i=0; i<dim; i++) {
			for (int j=0; j<dim; j++) {
				invcov[i][j] = -phi*w[i][j]/var;
			}
			invcov[i][i] += 1./var;
		}
		return invcov;
	}


	public void setPlasmaBeamCARPriorSigma(double sigma) {
		plasmaBeamCARPriorSigma = sigma;
		setChanged("plasmaBeamCARPriorSigma");
	}

	public double getPlasmaBeamCARPriorSigma() {
		update();
		return plasmaBeamCARPriorSigma;
	}

	public void setPlasmaBeamDIAGPriorSigma(double sigma) {
		plasmaBeamDIAGPriorSigma = sigma;
		setChanged("plasmaBeamDIAGPriorSigma");
	}

	public double getPlasmaBeamDIAGriorSigma() {
		update();
		return plasmaBeamDIAGPriorSigma;
	}

	public void setMinEnergyPriorSigma(double sigma) {
		minEnergyPriorSigma = sigma;
		setChanged("minEnergyPriorSigma");
	}

	public double getMinEnergyPriorSigma() {
		update();
		return minEnergyPriorSigma;
	}

	/**
	 * Links two beams as neighbours only when both are enabled and they differ by one grid step in
	 * R or in Z within 0.001, with the step taken from beam 0. This assumes a uniform grid, and a
	 * disabled beam keeps only the independent 1/var diagonal.
	 */
	private void createCARPrior() {
		int numPlasmaBeams = plasmaBeamR.length;
		double  vplasmaPriorMean = 0;
		plasmaPriorMean = new double[numPlasmaBeams];

	    //Create CAR(1) prior with phi=0.25.
		//TODO: need in general to place beams around:
		//a) Vertical axis could coincide with edges of tiles
		//b) most importantly, they could coincide with gaps in between tiles

	    double[][] w = new double[numPlasmaBeams][numPlasmaBeams];

	    //TODO: dr, dz - need each case to be compared..
	    double dr = plasmaBeamWidth[0];
	    double dz = plasmaBeamHeight[0];
	    double eps = 0.001;

	    for (int i=0; i<numPlasmaBeams; i++) {
	    	plasmaPriorMean[i] = vplasmaPriorMean;
	    	for (int j=0; j<i; j++) {
	    		if (plasmaBeamEnable[i] && plasmaBeamEnable[j]) {
	    			//Manhattan connectivity with (dr,0) or (0, dz) steps.
	    			double distr = Math.abs(plasmaBeamR[i]-plasmaBeamR[j]);
	    			double distz = Math.abs(plasmaBeamZ[i]-plasmaBeamZ[j]);
	    			if (
	    					(distr>dr-eps && distr < dr+eps && distz<eps) ||
	    					(distz>dz-eps && distz < dz+eps && distr<eps))  {
	    				w[i][j] = 1;
	    			} else {
	    				w[i][j] = 0;
	    			}
	    		} else {
	    			w[i][j] = 0;
	    		}
	    		w[j][i] = w[i][j];
	    	}
	    }

	    //We set the standard deviation of the beam current
	    double plasmaBeamCov = Math.pow(plasmaBeamCARPriorSigma/currentUnit, 2.);
	    plasmaPriorInvCov = getInvCovarianceFromCAR(w, 0.25, plasmaBeamCov);
	    plasmaPriorCov = null;

	    // Dividing entry ij by the areas of beams i and j scales the implied covariance by
	    // A_i*A_j, so sigma is read as a current-density spread.
	    if (priorSigmaIsCurrentDensity) {
	    	//If the prior sigma is current density,
	    	//inv covariance is divided by the beam areas
		    for (int i=0; i<plasmaPriorInvCov.length; i++) {
		    	for (int j=0; j<plasmaPriorInvCov.length; j++) {
		    		plasmaPriorInvCov[i][j] /= plasmaBeamHeight[i]*plasmaBeamWidth[i]*plasmaBeamHeight[j]*plasmaBeamWidth[j];
		    	}
		    }
	    }
	}


	/**
	 * Each variance is sigma squared, or times A squared in current-density mode; sigma 10 units
	 * and A 0.01 give 100*1e-4 = 0.01. Enable flags are ignored.
	 */
	private void createDIAGPrior() {
		int numPlasmaBeams = plasmaBeamR.length;
		plasmaPriorMean = new double[numPlasmaBeams];
		plasmaPriorInvCov = null;
		plasmaPriorCov = null;
		plasmaPriorCovDiag = new double[numPlasmaBeams];
	    //We set the standard deviation of the beam current
		//TODO: Set units to uAmperes to ease scaling! here and everywhere else
		double plasmaBeamVarInv = Math.pow(plasmaBeamDIAGPriorSigma/currentUnit, -2.);
	    for (int i=0; i<numPlasmaBeams; i++) {
	    	if (priorSigmaIsCurrentDensity) {
	    		double A = plasmaBeamHeight[i]*plasmaBeamWidth[i];
				plasmaPriorCovDiag[i] = (A*A)/plasmaBeamVarInv;
	    	} else {
	    		plasmaPriorCovDiag[i] = 1/plasmaBeamVarInv;
	    	}
	    }
	}

	/**
	 * Only one of the two user matrices is non-null, depending on which setter ran last; the mean
	 * is left as it was.
	 */
	private void createUSERPrior() {
		plasmaPriorCov = userPriorCov;
		plasmaPriorInvCov = userPriorInvCov;
	}


	private void createPlasmaBeamCovarianceAndMean() {
		// Progress is printed only for more than 300 beams at debug level above 2.
		boolean output = (plasmaBeamR.length > 300) && (MinervaSettings.getDbgLevel() > 2);
		if (output) System.out.print("Creating plasma beam prior covariance and mean over " + plasmaBeamR.length + " beams for ");
		switch (plasmaPriorModel) {
		case CARPRIOR:
			if (output) System.out.print("CAR prior... ");
			createCARPrior();
			break;
		case MINENERGYPRIOR:
			if (output) System.out.print("Min-Energy prior... ");
			throw new NotImplementedException();
		case DIAGPRIOR:
			if (output)  System.out.print("Diag prior... ");
			createDIAGPrior();
			break;
		case USERPRIOR:
			if (output) System.out.print("User supplied prior... ");
			createUSERPrior();
			break;
		}
		if (output) System.out.println(" Done.");
	}

	public double getPlasmaMinR() {
		update();
		return plasmaMinR;
	}

	public double getPlasmaMaxR() {
		update();
		return plasmaMaxR;
	}

	public double getPlasmaMinZ() {
		update();
		return plasmaMinZ;
	}
	public double getPlasmaMaxZ() {
		update();
		return plasmaMaxZ;
	}

	public int getPlasmaNumR() {
		update();
		return plasmaNumR;
	}

	public int getPlasmaNumZ() {
		update();
		return plasmaNumZ;
	}

	/**
	 * Leaving the user model drops the supplied matrices; the change mark is set only when the
	 * code actually differs.
	 */
	public void setPlasmaPriorModel(int model) {
		if (model != USERPRIOR) {
			userPriorCov = null;
			userPriorInvCov = null;
		}
		if (model != plasmaPriorModel) {
			plasmaPriorModel = model;
			setChanged("plasmaPriorModel");
		}
	}

	/**
	 * Clears the user inverse, so the inverse getter then returns null.
	 */
	public void setPlasmaPriorCov(double[][] cov) {
		userPriorCov = cov;
		userPriorInvCov = null;
		plasmaPriorModel = USERPRIOR;
		setChanged("plasmaPriorModel");
	}

	public void setPlasmaPriorInvCov(double[][] invcov) {
		userPriorInvCov = invcov;
		userPriorCov = null;
		plasmaPriorModel = USERPRIOR;
		setChanged("plasmaPriorModel");
	}



	/**
	 * The mean is kept by reference and survives rebuilds only while the model stays USERPRIOR;
	 * CAR and DIAG rebuilds replace it with zeros.
	 */
	public void setPlasmaPriorMean(double[] mean) {
		plasmaPriorMean  = mean;
		plasmaPriorModel = USERPRIOR;
		setChanged("plasmaPriorModel");
	}

	public int getPlasmaPriorModel() {
		return plasmaPriorModel;
	}

	/**
	 * A non-null set overrides the first-wall grid and its limits; pass null to return to the
	 * generated grid.
	 */
	public void setBeamSet(PlasmaModelGenerator.BeamDef beamSet) {
		setChanged("plasmaBeamGrid");
		externalBeamSet = beamSet;
	}

	public boolean getPriorSigmaIsCurrentDensity() {
		return priorSigmaIsCurrentDensity;
	}

	/**
	 * Marks the grid as changed, so the next update also rebuilds the grid and re-enables all
	 * beams, not just the prior.
	 */
	public void setPriorSigmaIsCurrentDensity(boolean priorSigmaIsCurrentDensity) {
		setChanged("plasmaBeamGrid");
		this.priorSigmaIsCurrentDensity = priorSigmaIsCurrentDensity;
	}

	public double[] getOriginalPlasmaGridParameters() {
		update();
		return new double[] {getPlasmaMinR(), plasmaMaxR, plasmaNumR, plasmaMinZ, plasmaMaxZ, plasmaNumZ};
	}

	@Override
	public void updateState() {
		// The grid is built before the prior, which reads its sizes. The "__tidyUp" mark reloads
		// the signals and prior that tidyUpState released. A time-only change just re-evaluates
		// the stored interpolators.
		boolean pulseChanged = isAncestorChanged("pulse");
		if (pulseChanged) {
			createPlasmaGrid();
			loadIronModel();
		}
		if (pulseChanged || isPropertyChanged("__tidyUp")) {
			loadPfCurrents();
			updatePfCurrents(time.getDouble());
			loadTFCurrents();
			updateTFCurrents(time.getDouble());
			createPlasmaBeamCovarianceAndMean();
		} else  if (isAncestorChanged("time")) {
			updatePfCurrents(time.getDouble());
			updateTFCurrents(time.getDouble());
		}

		// Any property change rebuilds the prior, so after a pulse change with pending properties
		// it is built twice.
		if (isPropertyChanged()) {
			if (isPropertyChanged("plasmaBeamGrid")) {
				createPlasmaGrid();
			}
			createPlasmaBeamCovarianceAndMean();
		}
	}

	@Override
	public void tidyUpState() {
		super.tidyUpState();
		pfCurrentSignals = null;
		pfCurrents = null;
		plasmaPriorCov = null;
		plasmaPriorInvCov = null;
		plasmaPriorCovDiag = null;
		totalTFCurrentSignal = null;
		totalTFCurrent = Double.NaN;
	}

	/**
	 * Each limit setter marks the grid as changed, so the next update regenerates the beams and
	 * then the prior.
	 */
	public void setPlasmaMinR(double plasmaMinR) {
		setChanged("plasmaBeamGrid");
		this.plasmaMinR = plasmaMinR;
	}

	public void setPlasmaMaxR(double plasmaMaxR) {
		setChanged("plasmaBeamGrid");
		this.plasmaMaxR = plasmaMaxR;
	}

	public void setPlasmaMinZ(double plasmaMinZ) {
		setChanged("plasmaBeamGrid");
		this.plasmaMinZ = plasmaMinZ;
	}

	public void setPlasmaMaxZ(double plasmaMaxZ) {
		setChanged("plasmaBeamGrid");
		this.plasmaMaxZ = plasmaMaxZ;
	}

}
