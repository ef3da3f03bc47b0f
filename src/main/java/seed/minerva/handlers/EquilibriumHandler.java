/*
 * Builds and drives the equilibrium part of a graphical model, in which two knot-interpolated
 * profiles, p' and FF', are turned into pressure and poloidal current flux profiles and tested
 * against an equilibrium node chosen by an integer option. build must run first, because every
 * other method reads g, the profile handlers or equi, which it creates. Later calls can rewire the
 * model: external electron pressure in place of sampled p', a new toroidal current source,
 * q-profile and moment nodes. Other calls set knot values from EFIT PPF signals or switch nodes
 * and constraints on and off. State and samples are written under an "/equi" subdirectory, with
 * sampling run as initSampling, then writeSample for each sample, then endSampling.
 */
package seed.minerva.handlers;

import garlenex.LinearInterpolation1D;

import descriptors.JET.PPFDesc;

import mds.JetMDSFetcher;

import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.MultivariateNormal;
import seed.minerva.Node;
import seed.minerva.TruncatedNormal;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.handlers.diagSystems.JetMagneticsHandler;
import seed.minerva.handlers.profiles.InterpolationProfileHandler;
import seed.minerva.magnetics.jet.FluxContouringOps;
import seed.minerva.magnetics.jet.QProfile;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.physics.ToroidalCurrent;
import seed.minerva.physics.equilibrium.CurrentAndEnergyMoments;
import seed.minerva.physics.equilibrium.EquilibriumModelOnBeamSet;
import seed.minerva.physics.equilibrium.EquilibriumModelOnContoursByEquiDistPoints;
import seed.minerva.physics.equilibrium.EquilibriumModelOnContoursByProfile;
import seed.minerva.physics.equilibrium.EquilibriumModelOnGrid;
import seed.minerva.physics.equilibrium.FluxParameterisedPressure;
import seed.minerva.physics.equilibrium.FluxPressureDifferential;
import seed.minerva.physics.equilibrium.PoloidalCurrentFluxFromDifferential;
import seed.minerva.physics.equilibrium.PressureFromDifferential;

import signals.JET.PPF;

/**
 * Handler state lives in public fields so callers can attach further nodes after build, and most
 * methods assume build has already filled them.
 */
public class EquilibriumHandler implements Handler {
	/**
	 * Vacuum permeability in SI units (4π·10⁻⁷), used only to scale EFIT dfdp data into FF' knot
	 * values.
	 */
	public static final double mu0 = 1.2566370614359173e-06;
	// Equilibrium test indices.
	public static final int EQUI_TEST_ON_GRID = 2;
	public static final int EQUI_TEST_ON_BEAMSET = 3;
	public static final int EQUI_TEST_ON_CONTOURS_BY_PROFILE = 4;
	public static final int EQUI_TEST_ON_CONTOURS_BY_EQUIDIST_POINTS = 5;
	/**
	 * EQUI_TEST_NONE and any value outside 2..6 both leave equi null; only NONE also clears the
	 * two constraint fields explicitly.
	 */
	public static final int EQUI_TEST_NONE = 6;
	public static String defaultName = "JetEquilibriumTest";
	/**
	 * Appended to every path given to saveState and loadState; the sampling methods use it with
	 * "-samples" added, so path "/run" gives "/run/equi" and "/run/equi-samples".
	 */
	public static final String outputSubdir = "/equi";
    // Top of the handler graphical model.
    public GraphicalModel g;
    // Check classes containing the equilibrium.
    public EquilibriumModelOnContoursByEquiDistPoints equiContourProf;
	/**
	 * Only the field for the chosen test is set by build, and equi points to the same object;
	 * saveState casts equi back to the class its case built, so the two switches must stay paired.
	 */
	public EquilibriumModelOnContoursByProfile equiContourPts;
	public EquilibriumModelOnBeamSet equiBeams;
	public EquilibriumModelOnGrid equiGrid;
	/**
	 * Null unless build got one of the four test indices; connectExternalElectronPressure and
	 * switchToroidalCurrent call it without a check.
	 */
	public Node equi;
	// Main profiles (sampled).
	public InterpolationProfileHandler pprime;
    public InterpolationProfileHandler ffprime;
    /**
     * Derived nodes that evaluate on psiN; they read p' and FF' through connections, so replacing
     * a knot handler does not rewire them.
     */
    public PressureFromDifferential pProfile;
	public PoloidalCurrentFluxFromDifferential fProfile;
	
	// Equilibrium test constraints, public so that callers can extend the model.
	public MultivariateNormal equiConstraint;
	/**
	 * Set only by the two contour tests; enableConstraint checks it for null before use.
	 */
	public MultivariateNormal equiConstraint2;
	public FluxPressureDifferential pprimeExternal;
	public FluxParameterisedPressure peExternal;
	
	/**
	 * Created only when setupExternalElectronPressure runs with variableTiTe true; null otherwise.
	 */
	public DoubleImpl tiTeRatioMean;
	public DoubleImpl tiTeRatioSigma;
	public DoubleImpl tiTeRatioMin;
	public DoubleImpl tiTeRatioMax;
	public TruncatedNormal tiTeRatioNode;
	
	// Local convenience variables
	public double ffpUnit = ServiceManager.getInstance().getUnitManager().getUnit("ffPrime");
	public double ppUnit = ServiceManager.getInstance().getUnitManager().getUnit("pPrime");
	public double coreEvalPsiNCutoff = 0.05;
	/**
	 * Stored by build so that saveState can pick which equilibrium-specific files to write.
	 */
	private int equiTest;
	
	// Diagnostic samples writers, created in initSampling and used in writeSample
	private BinaryMatrixWriter psiNPSamplesWriter;
	private BinaryMatrixWriter psiNFSamplesWriter;
	private BinaryMatrixWriter rMagPPrimeSamplesWriter;
	private BinaryMatrixWriter rMagFFPrimeSamplesWriter;
	private BinaryMatrixWriter rMagPSamplesWriter;
	private BinaryMatrixWriter rMagFSamplesWriter;
	// Convenience shortcuts
	public FluxContouringOps psiNOps;
	// Output grids
	double[] outputRMag = OneLiners.linSpace(1.8,4.2,500);
	double[] outputPsiN = OneLiners.linSpace(0.0,1.3,500);
    
	
    
    
	/**
	 * Same as the named overload, using the static defaultName for the child model.
	 */
	public void build(GraphicalModel parent, JetMagneticsHandler jetMag,
			double[] profileNodePsi,
    		double ppMean, double ppSigma, double ppMin, double ppMax,
    		double ffpMean, double ffpSigma, double ffpMin, double ffpMax,
    		int equiTest) {
		build(parent, defaultName, jetMag, profileNodePsi, ppMean, ppSigma, ppMin, ppMax,
    		ffpMean, ffpSigma, ffpMin, ffpMax, equiTest);
	}
	
    /**
     * Creates child model g under parent, builds both profile handlers on the same psiN knots,
     * links the pressure and current flux converters to them, then adds the chosen equilibrium
     * node and its observed Normal constraints. Priors and limits are given in physical units and
     * divided by the unit factors here. Calling it again replaces every field with new nodes.
     */
    public void build(GraphicalModel parent, String name, JetMagneticsHandler jetMag,
    		double[] profileNodePsi,
    		double ppMean, double ppSigma, double ppMin, double ppMax,
    		double ffpMean, double ffpSigma, double ffpMin, double ffpMax,
    		int equiTest) {
    	
    	
    	//
    	// Initial setup.
    	// Profiles are built first, whatever equilibrium test is chosen.
    	//
    	g = new GraphicalModel(name);
		parent.add(g);
    	this.equiTest = equiTest;
		// Taken before any node is built, so saveState and writeSample can later map R_mag to
		// psiN.
		psiNOps = jetMag.psiNOps;
		
        // Profiles.
        pprime = new InterpolationProfileHandler();
        pprime.build(g, "pprime", true);
        // pprime and ffprime get identical knot positions, which loadEfitProfiles relies on when
        // it reads knots from ffprime only. Mean, sigma and limits are divided by ppUnit, so with
        // ppUnit = 1000 a ppMean of 5000 becomes a prior mean of 5 in knot units.
        pprime.cfg.setKnotX(profileNodePsi);
        pprime.cfg.setPriorNormal(ppMean/ppUnit, ppSigma/ppUnit);
        pprime.cfg.setKnotHardLimits(ppMin/ppUnit, ppMax/ppUnit);
        // Same extrapolation arguments as the LinearInterpolation1D objects built in the EFIT
        // loaders.
        pprime.profileNode.setExtrapolation(2, 0.0);
        
        ffprime = new InterpolationProfileHandler();
        ffprime.build(g, "ffprime", true);
        ffprime.cfg.setKnotX(profileNodePsi);
        ffprime.cfg.setPriorNormal(ffpMean/ffpUnit, ffpSigma/ffpUnit);
        ffprime.cfg.setKnotHardLimits(ffpMin/ffpUnit, ffpMax/ffpUnit);
        ffprime.profileNode.setExtrapolation(2, 0.0);

        // Here are the profile converters.
        pProfile = new PressureFromDifferential();
        g.add(pProfile);
        pProfile.setConnection("pPrime", pprime.profileNode);
        // Both converters take the accurate magnetic-axis and boundary flux from psiNOps as method
        // connections, so they follow whatever flux map psiNOps holds at evaluation time.
        pProfile.setConnection("psiMagAxis",
        		jetMag.psiNOps, "getAccurateMagneticAxisPsi");
        pProfile.setConnection("psiLCFS",
        		jetMag.psiNOps, "getAccuratePsiLCFS");

        fProfile = new PoloidalCurrentFluxFromDifferential();
        g.add(fProfile);
        fProfile.setConnection("ffPrime", ffprime.profileNode);
        fProfile.setConnection("psiMagAxis",
        		jetMag.psiNOps, "getAccurateMagneticAxisPsi");
        fProfile.setConnection("psiLCFS",
        		jetMag.psiNOps, "getAccuratePsiLCFS");
        // Only the current flux converter also needs the vacuum field at 1 m, taken from the
        // poloidal flux node.
        fProfile.setConnection("vacuumField",
        		jetMag.poloidalFlux, "getVacuumFieldAt1m");
        
        
        // Prepare the equilibrium model depending on the option the user has passed.
        switch (equiTest) {
        case EQUI_TEST_ON_GRID:
        	equiGrid = new EquilibriumModelOnGrid("Equilibrium test on grid");
        	equi = equiGrid;
        	g.add(equi);
        	// needed connections
        	equi.setConnection("normalisedFlux", jetMag.psiNOps);
        	equi.setConnection("toroidalCurrent", jetMag.magnetics);
        	equi.setConnection("pprime", pprime.profileNode);
        	equi.setConnection("ffprime", ffprime.profileNode);
        	equi.setConnection("xPoint", jetMag.psiNOps,
        			"getFirstXPointApprox");
        	equi.setConnection("fluxDifferential", jetMag.poloidalFlux);
        	// equilibrium constraint
        	equiConstraint = new MultivariateNormal(g, "equiConstraint");
    		equiConstraint.setConnection("mean",
    				equi, "getEquiDiffMean");
    		equiConstraint.setConnection("cov",
    				equi, "getEquiDiffSigma2");
    		equiConstraint.setObserved(true);
        	break;
        case EQUI_TEST_ON_BEAMSET:
        	equiBeams = new EquilibriumModelOnBeamSet("Equilibrium test on beamset");
        	equi = equiBeams;
        	g.add(equi);
        	// needed connections
        	equi.setConnection("normalisedFlux", jetMag.psiNOps);
        	equi.setConnection("currentBeamR",
        			jetMag.dataSrc, "getPlasmaBeamR");
        	equi.setConnection("currentBeamZ",
        			jetMag.dataSrc, "getPlasmaBeamZ");
        	equi.setConnection("currentBeamW",
        			jetMag.dataSrc, "getPlasmaBeamWidth");
        	equi.setConnection("currentBeamH",
        			jetMag.dataSrc, "getPlasmaBeamHeight");
        	equi.setConnection("currentBeamI",
        			(Node) jetMag.plasmaBeamCurrents);
        	equi.setConnection("xPoint", jetMag.psiNOps,
	    			"getFirstXPointApprox");
	    	equi.setConnection("pprime", pprime.profileNode);
	        equi.setConnection("ffprime", ffprime.profileNode);
        	// equilibrium constraint (one entry per beam I)
        	equiConstraint = new MultivariateNormal(g, "equiConstraint");
    		equiConstraint.setConnection("mean",
    				equi, "getEquiDiffMean");
    		equiConstraint.setConnection("cov",
    				equi, "getEquiDiffSigma2");
    		equiConstraint.setObserved(true);
    		// The observed data is a zero vector with one entry per plasma beam current, so the
    		// constraint scores how far the equilibrium discrepancy sits from zero.
    		equiConstraint.setDoubleArray(OneLiners.fillArray(0.0, jetMag
    				.plasmaBeamCurrents.getDoubleArray().length));
        	break;
        case EQUI_TEST_ON_CONTOURS_BY_PROFILE:
        	equiContourProf = new EquilibriumModelOnContoursByEquiDistPoints(
        			"Equilibrium test on contours (by profile)");
        	equi = equiContourProf;
        	g.add(equi);
        	// needed connections
        	equi.setConnection("contourer",
        			jetMag.psiNOps);
        	equi.setConnection("toroidalCurrent",
        			jetMag.magnetics);
        	equi.setConnection("pprime", pprime.profileNode);
			equi.setConnection("ffprime", ffprime.profileNode);
        	// equilibrium constraints (two Normals, one per J_t discrepancy)
        	equiConstraint = new MultivariateNormal(g, "equiDiffConstraint");
    		equiConstraint.setConnection("mean",
    				equi, "getRMSJDiff");
    		equiConstraint.setConnection("cov",
    				equi, "getRMSJDiffSigma2");
    		equiConstraint.setObserved(true);
    		equiConstraint2 = new MultivariateNormal(g, "equiDiffGradConstraint");
    		equiConstraint2.setConnection("mean",
    				equi, "getRMSJDiffGradPara");
    		equiConstraint2.setConnection("cov",
    				equi, "getRMSJDiffGradParaSigma2");
    		equiConstraint2.setObserved(true);
        	break;
        case EQUI_TEST_ON_CONTOURS_BY_EQUIDIST_POINTS:
        	equiContourPts = new EquilibriumModelOnContoursByProfile(
        			"Equilibrium tes on contours (by norm dists)");
        	equi = equiContourPts;
        	g.add(equi);
        	// needed connections
        	equi.setConnection("contourer",
        			jetMag.psiNOps);
        	equi.setConnection("toroidalCurrent",
        			jetMag.magnetics);
        	equi.setConnection("pprime", pprime.profileNode);
			equi.setConnection("ffprime", ffprime.profileNode);
        	// equilibrium constraints (two Normals, one per J_t discrepancy)
        	equiConstraint = new MultivariateNormal(g, "equiDiffConstraint");
    		equiConstraint.setConnection("mean",
    				equi, "getRMSJDiff");
    		equiConstraint.setConnection("cov",
    				equi, "getRMSJDiffSigma2");
    		equiConstraint.setObserved(true);
    		equiConstraint2 = new MultivariateNormal(g, "equiDiffGradConstraint");
    		equiConstraint2.setConnection("mean",
    				equi, "getRMSJDiffGradPara");
    		equiConstraint2.setConnection("cov",
    				equi, "getRMSJDiffGradParaSigma2");
    		equiConstraint2.setObserved(true);
        	break;
        case EQUI_TEST_NONE:
        	// No equilibrium node is made, so equi stays null and enableConstraint would
        	// dereference a null equiConstraint.
        	equiConstraint = null;
        	equiConstraint2 = null;
        	break;
        // Unknown indices fall through silently with equi and both constraints unset.
        default:
        	break;
        }
    }
    
    /**
     * Drops the sampled p' handler and feeds the equilibrium p' from an external pressure built
     * from ne and Te. With pprime null, loadState, freeProfiles and loadEfitProfiles skip it, and
     * saveState takes its external branch because peExternal is set. equi must already exist.
     */
    public void connectExternalElectronPressure(ScalarFunction1D ne, ScalarFunction1D Te,
			FluxContouringOps psiNOps, boolean variableTiTe) {
    	// Delete internal pprime profile.
    	if (pprime != null) {
    		pprime = null;
    	}
		// Create external p'.
		setupExternalElectronPressure(ne, Te, psiNOps, variableTiTe);
		// Connect the equilibrium (assumed to be all ready for this).
		equi.setConnection("pprime", pprimeExternal);
	}

	/**
	 * Replace the internal (sampled) pprime knot values with those evaluated from
	 * an external electron pressure profile.
	 * @param ne
	 * @param Te
	 * @param psiNOps
	 * @param variableTiTe
	 */
	public void copyExternalElectronPressure(ScalarFunction1D ne, ScalarFunction1D Te,
			FluxContouringOps psiNOps, boolean variableTiTe) {
        // Builds the same external nodes, but only to compute values: p' is evaluated at the knot
        // positions and stored as knot values, with no division by ppUnit.
        setupExternalElectronPressure(ne, Te, psiNOps, variableTiTe);
		pprime.knotVals.setDoubleArray(pprimeExternal.eval(pprime.cfg.getKnotX()));
		// Clearing the fields makes saveState write pprime as a sampled profile again; the nodes
		// already added to g stay in it.
		peExternal = null;
		pprimeExternal = null;
	}
	
	/**
	 * Adds a flux-parameterised pressure built from ne and Te to g, then its psiN derivative with
	 * the axis and boundary flux from the given psiNOps. Each call adds a new set of nodes to g.
	 */
	public void setupExternalElectronPressure(ScalarFunction1D ne, ScalarFunction1D Te,
			FluxContouringOps psiNOps, boolean variableTiTe) {
		peExternal = new FluxParameterisedPressure();
		g.add(peExternal);
		// ne and Te are cast to Node, so the objects passed in must be Node instances.
		peExternal.setConnection("electronDensity", (Node) ne);
		peExternal.setConnection("electronTemperature", (Node) Te);
		
		pprimeExternal = new FluxPressureDifferential();
		g.add(pprimeExternal);
		pprimeExternal.setConnection("pressure", peExternal);
		pprimeExternal.setConnection("psiMagAxis",
				psiNOps, "getAccurateMagneticAxisPsi");
		pprimeExternal.setConnection("psiLCFS",
				psiNOps, "getAccuratePsiLCFS");
		
		// Add internal Ti/Te ratio node if requested.
		if (variableTiTe) {
			// global Ti/Te prior parameters
			tiTeRatioMean = new DoubleImpl(g, "tiTeRatioMean", 1.0);
			tiTeRatioSigma = new DoubleImpl(g, "tiTeRatioSigma", 1.0);
			tiTeRatioMin = new DoubleImpl(g, "tiTeRatioMin", 0.01);
			tiTeRatioMax = new DoubleImpl(g, "tiTeRatioMax", 3.0);
			// Ti/Te ratio node
			tiTeRatioNode = new TruncatedNormal(g,"TiTeRatioNode",
				tiTeRatioMean, tiTeRatioSigma, tiTeRatioMin, tiTeRatioMax, 1.0, 2);
			// connect the Ti/Te ratio to the external pressure
			peExternal.setConnection("TiTeRatioValue", tiTeRatioNode);
		}
		
	}

	/*
	 * Connect a QProfile to this handler's poloidal current flux profile (dropping
	 * its vacuum field input), and a CurrentAndEnergyMoments instance to the
	 * poloidal current flux and pressure profiles.
	 */
	public void connectQProfileAndMoments(QProfile qProfile, CurrentAndEnergyMoments moments) {
		// Either argument may be null, and that part is then skipped.
		if (qProfile != null) {
			qProfile.setConnection("RBphi", fProfile);
			// RBphi now comes from fProfile, so the separate vacuum field input is disconnected.
			qProfile.setConnection("vacuumField", null);
		}
		if (moments != null) {
			moments.setConnection("poloidalCurrentFlux", fProfile);
			moments.setConnection("pressure", pProfile);
		}
	}
    
    /**
     * Writes ffprime and either sampled or external p' in physical units, then p and f on the psiN
     * axis, then all four profiles along R_mag, then test-specific equilibrium data.
     */
    @Override
	public void saveState(String path) {
    	ffprime.saveState(path + outputSubdir, ffpUnit);
    	// If using external electron pressure, write its pprime on the output psiN
		// axis and an empty knots file, since there are no sampled knots.
		if (peExternal != null) {
			// External p' is multiplied by ppUnit back to physical units; rows are the psiN axis
			// and the values.
			BinaryMatrixFile.mustWrite(path + outputSubdir + "/pprime.bin",
					new double[][]{outputPsiN,
					OneLiners.arrayMultiply(pprimeExternal.eval(outputPsiN),ppUnit)}, true);
			// An empty knots file is still written so that the set of output files is the same in
			// both branches.
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/pprime-knots.bin",
					new double[0][0], false);
		}
		// Else, normal treatment.
		else {
			pprime.saveState(path + outputSubdir, ppUnit);
		}
		// p and f are written as evaluated, with no unit factor.
		BinaryMatrixFile.mustWrite(path + outputSubdir + "/p.bin",
				new double[][]{outputPsiN, pProfile.eval(outputPsiN)}, true);
		BinaryMatrixFile.mustWrite(path + outputSubdir + "/f.bin",
				new double[][]{outputPsiN, fProfile.eval(outputPsiN)}, true);
		// Also output the profiles on an R_mag axis.
		if (psiNOps != null && outputRMag != null) {
	        // compute psiN on the output axis grid
	        double[] RMagPsiN = psiNOps.eval(outputRMag,
	        		OneLiners.fillArray(psiNOps.getAccurateMagneticAxisZ(),
	        				outputRMag.length));
	        // write profiles on rmag
	        BinaryMatrixFile.mustWrite(path + outputSubdir + "/pprime-rmag.bin",
					new double[][]{outputRMag,
					pprime != null ? pprime.profileNode.eval(RMagPsiN)
							: pprimeExternal.eval(RMagPsiN)}, true);
	        BinaryMatrixFile.mustWrite(path + outputSubdir + "/ffprime-rmag.bin",
					new double[][]{outputRMag,
					ffprime.profileNode.eval(RMagPsiN)}, true);
	        BinaryMatrixFile.mustWrite(path + outputSubdir + "/p-rmag.bin",
					new double[][]{outputRMag,
					pProfile.eval(RMagPsiN)}, true);
	        BinaryMatrixFile.mustWrite(path + outputSubdir + "/f-rmag.bin",
					new double[][]{outputRMag,
					fProfile.eval(RMagPsiN)}, true);
		}
		// Save equilibrium-dependent results, too.
		switch (equiTest) {
        case EQUI_TEST_ON_GRID:
        	BinaryMatrixFile.mustWrite(path + outputSubdir + "/equiInfo.bin",
        			((EquilibriumModelOnGrid)equi).getComponentsOnGrid(), true);
        	BinaryMatrixFile.mustWrite(path + outputSubdir + "/equiTestSize.bin",
        			new double[][]{((EquilibriumModelOnGrid) equi).getTestW(),
						((EquilibriumModelOnGrid) equi).getTestH()}, true);
        	break;
        case EQUI_TEST_ON_BEAMSET:
        	BinaryMatrixFile.mustWrite(path + outputSubdir + "/equiInfo.bin",
        			((EquilibriumModelOnBeamSet)equi).getComponentsOnGrid(), true);
        	BinaryMatrixFile.mustWrite(path + outputSubdir + "/equiTestSize.bin",
        			new double[][]{((EquilibriumModelOnBeamSet) equi).getEvalW(),
						((EquilibriumModelOnBeamSet) equi).getEvalH()}, true);
        	break;
        case EQUI_TEST_ON_CONTOURS_BY_PROFILE:
        	BinaryMatrixFile.mustWrite(path + outputSubdir + "/equiContourInfo.bin",
        			((EquilibriumModelOnContoursByEquiDistPoints)equi)
        			.getDebugAllPoints(), true);
        	BinaryMatrixFile.mustWrite(path + outputSubdir + "/equiProfileInfo.bin",
        			((EquilibriumModelOnContoursByEquiDistPoints)equi)
        			.getDebugProfile(), true);
        	break;
        case EQUI_TEST_ON_CONTOURS_BY_EQUIDIST_POINTS:
        	BinaryMatrixFile.mustWrite(path + outputSubdir + "/equiContourInfo.bin",
        			((EquilibriumModelOnContoursByProfile)equi)
        			.getDebugAllPoints(), true);
        	BinaryMatrixFile.mustWrite(path + outputSubdir + "/equiProfileInfo.bin",
        			((EquilibriumModelOnContoursByProfile)equi)
        			.getDebugProfile(), true);
        	break;
        }
	}

	@Override
	public void loadState(String path) {
		// Units must match those used in saveState, so stored physical values come back as
		// knot-unit values.
		ffprime.loadState(path + outputSubdir, ffpUnit);
		// If instead of having an internal pprime profile we are using an
		// external measurement, then don't load it because there's no node.
		if (pprime != null) {
			pprime.loadState(path + outputSubdir, ppUnit);
		}
	}
	
	/*
	 * Switch the equilibrium's toroidal current source to a new one.
	 */
	public void switchToroidalCurrent(ToroidalCurrent toroidalCurrent) {
		// The argument is cast to Node, so it must be one; equi must not be null.
		equi.setConnection("toroidalCurrent", (Node) toroidalCurrent);
	}

    /**
     * Defaults to the "efit" DDA, empty uid and sequence 0.
     */
    public void loadEfitProfiles(int pulse, double time) {
		loadEfitProfiles(pulse,time,"efit","",0);
	}
	
	public void loadEfitProfiles(int pulse, double time,
			String dda, String uid, int seq) {
		// Get the required efit profiles from PPF.
		JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
		PPF ppfDPDP = (PPF) jmds.getSig(new PPFDesc(pulse,dda,"dpdp",uid, seq));
		double[] ppfPPsiN = (double[]) ppfDPDP.getXVectorAsType(double.class);
		double[] ppfPTime = (double[]) ppfDPDP.getTVectorAsType(double.class);
		// Chooses the PPF time slice nearest the requested time; there is no interpolation in
		// time.
		int idx = OneLiners.getNearestIndex(ppfPTime, time);
		// After the transpose, row idx is one profile over the signal's x vector at that slice.
		double[] ppfDPData = OneLiners.transpose((double[][])ppfDPDP.getDataAsType(
				double.class))[idx]; // choose the timeframe
		LinearInterpolation1D ppfDPInterp = new LinearInterpolation1D(ppfPPsiN, ppfDPData,
				2, 0.0);
		PPF ppfDFDP = (PPF) jmds.getSig(new PPFDesc(pulse,dda,"dfdp",uid, seq));
		double[] ppfFPsiN = (double[]) ppfDFDP.getXVectorAsType(double.class);
		double[] ppfFTime = (double[]) ppfDFDP.getTVectorAsType(double.class);
		idx = OneLiners.getNearestIndex(ppfFTime, time);
		double[] ppfDFData = OneLiners.transpose((double[][])ppfDFDP.getDataAsType(
				double.class))[idx]; // choose the timeframe
		LinearInterpolation1D ppfDFInterp = new LinearInterpolation1D(ppfFPsiN, ppfDFData,
				2, 0.0);
		// ... and set the nearest values in the nodes.
		double[] psiN = ffprime.cfg.getKnotX();
		if (pprime != null) {
			// dpdp is divided by ppUnit into knot units; dfdp below is divided by ffpUnit·mu0.
			pprime.knotVals.setDoubleArray(OneLiners.arrayMultiply(ppfDPInterp.eval(psiN),
					1.0/ppUnit));
		}
		ffprime.knotVals.setDoubleArray(OneLiners.arrayMultiply(ppfDFInterp.eval(psiN),
				1.0/(ffpUnit*mu0)));
	}

	public void loadEfitProfilesPF(int pulse, double time) {
		loadEfitProfilesPF(pulse, time, "efit", "", 0);
	}
	
	/**
	 * Takes p and f rather than their derivatives from PPF and estimates p' and FF' at each knot
	 * by finite differences over psiN, converted to flux using EFIT's flux normalisation.
	 */
	public void loadEfitProfilesPF(int pulse, double time,
			String dda, String uid, int seq) {
		// Get p and f from PPF.
		JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
		PPF ppfP = (PPF) jmds.getSig(new PPFDesc(pulse,dda,"p",uid, seq));
		double[] ppfPPsiN = (double[]) ppfP.getXVectorAsType(double.class);
		double[] ppfPTime = (double[]) ppfP.getTVectorAsType(double.class);
		int idx = OneLiners.getNearestIndex(ppfPTime, time);
		double[] ppfPData = OneLiners.transpose((double[][])ppfP.getDataAsType(
				double.class))[idx]; // choose the timeframe
		LinearInterpolation1D ppfPInterp = new LinearInterpolation1D(ppfPPsiN,
				ppfPData, 2, 0.0);
		PPF ppfF = (PPF) jmds.getSig(new PPFDesc(pulse,dda,"f",uid, seq));
		double[] ppfFPsiN = (double[]) ppfF.getXVectorAsType(double.class);
		double[] ppfFTime = (double[]) ppfF.getTVectorAsType(double.class);
		idx = OneLiners.getNearestIndex(ppfFTime, time);
		double[] ppfFData = OneLiners.transpose((double[][])ppfF.getDataAsType(
				double.class))[idx]; // choose the timeframe
		LinearInterpolation1D ppfFInterp = new LinearInterpolation1D(ppfFPsiN,
				ppfFData, 2, 0.0);
		// ... and now use them to set the local sampled profiles. 
		double[] psiNorms = JetMagneticsHandler.getEfitFluxNormalisation(pulse, time);
		// The loop writes into the arrays returned by getDoubleArray and never calls
		// setDoubleArray, so the setChanged calls at the end are the only notification to the
		// nodes.
		double[] psiN = pprime.cfg.getKnotX();
		double[] parPp = pprime.knotVals.getDoubleArray();
		double[] parFFp = ffprime.knotVals.getDoubleArray();
		// finite-difference estimate over a small psiN step
		double dPsiN = 0.01;
		double dPsi = dPsiN*(psiNorms[1]-psiNorms[0]);
		for (int i=0; i<psiN.length; i++) {
			double[] x = {psiN[i]-0.5*dPsiN, psiN[i]+0.5*dPsiN};
			double[] pp = ppfPInterp.eval(x);
			// Each knot gets a central difference over a step of dPsiN centred on it. For example,
			// knot 0.5 samples 0.495 and 0.505, and if psiNorms[1]-psiNorms[0] is 2.0 then dPsi is
			// 0.02. The difference is divided by dPsi, which already includes that flux range.
			parPp[i] = (pp[1]-pp[0])/dPsi;
			parPp[i] /= ppUnit;
			double[] fp = ppfFInterp.eval(x);
			// The FF' knot uses the difference of the squared f values at the same two points,
			// divided by the fixed constant times dPsi, then by ffpUnit.
			parFFp[i] = (fp[1]*fp[1]-fp[0]*fp[0])/(1.5791367041742973e-12*dPsi);
			parFFp[i] /= ffpUnit;
		}
		// flag the knot values as changed
		pprime.knotVals.setChanged();
		ffprime.knotVals.setChanged();
	}
	
	/**
	 * Sets whether each knot-value node is active; p' is skipped when the sampled handler was
	 * removed.
	 */
	public void freeProfiles(boolean freePp, boolean freeFFp) {
		if (pprime != null) {
			pprime.knotVals.setActive(freePp);
		}
		ffprime.knotVals.setActive(freeFFp);
	}
	
	/**
	 * Applies one flag to both constraints.
	 */
	public void enableConstraint(boolean enable) {
		enableConstraint(enable,enable);
	}
	/**
	 * equiConstraint2 is skipped when the test built only one constraint.
	 */
	public void enableConstraint(boolean enable1, boolean enable2) {
		equiConstraint.setActive(enable1);
		if (equiConstraint2 != null) {
			equiConstraint2.setActive(enable2);
		}
	}

	/**
	 * Sets up profile sample files and six extra matrix writers; writeSample and endSampling
	 * depend on what this creates.
	 */
	@Override
	public void initSampling(String path) {
		// Profile samples are really just the profile, so we can use them
		// as our convenience interface to save away samples.
		pprime.setupProfileSampling(outputPsiN);
		ffprime.setupProfileSampling(outputPsiN);
		pprime.initSampling(path + outputSubdir + "-samples");
		ffprime.initSampling(path + outputSubdir + "-samples");
		// Setup extra diagnostic files with binary matrix writers:
		// psiN axis profiles, rMag profiles...
		psiNPSamplesWriter = new BinaryMatrixWriter(path + outputSubdir
				+ "-samples/p-samples.bin", outputPsiN.length + 1);
		psiNFSamplesWriter = new BinaryMatrixWriter(path + outputSubdir
				+ "-samples/f-samples.bin", outputPsiN.length + 1);
		// A header row with id -1 holds the axis, so readers can tell it from sample rows with ids
		// 0 and up.
		psiNPSamplesWriter.writeRow(-1, outputPsiN);
		psiNFSamplesWriter.writeRow(-1, outputPsiN);
		rMagPPrimeSamplesWriter = new BinaryMatrixWriter(path + outputSubdir
				+ "-samples/pprime-rmag-samples.bin", outputRMag.length + 1);
		rMagFFPrimeSamplesWriter = new BinaryMatrixWriter(path + outputSubdir
				+ "-samples/ffprime-rmag-samples.bin", outputRMag.length + 1);
		rMagPSamplesWriter = new BinaryMatrixWriter(path + outputSubdir
				+ "-samples/p-rmag-samples.bin", outputRMag.length + 1);
		rMagFSamplesWriter = new BinaryMatrixWriter(path + outputSubdir
				+ "-samples/f-rmag-samples.bin", outputRMag.length + 1);
		rMagPPrimeSamplesWriter.writeRow(-1, outputRMag);
		rMagFFPrimeSamplesWriter.writeRow(-1, outputRMag);
		rMagPSamplesWriter.writeRow(-1, outputRMag);
		rMagFSamplesWriter.writeRow(-1, outputRMag);
	}

	@Override
	public void writeSample(int sampleID) {
		// write profile samples
		pprime.writeSample(sampleID);
		ffprime.writeSample(sampleID);
		// The null checks allow writeSample to run without the extra writers, but the profile
		// handler writes above have no such guard.
		if (psiNPSamplesWriter != null) {
			psiNPSamplesWriter.writeRow(sampleID, pProfile.eval(outputPsiN));
		}
		if (psiNFSamplesWriter != null) {
			psiNFSamplesWriter.writeRow(sampleID, fProfile.eval(outputPsiN));
		}
		// write RMag samples
		if (psiNOps != null && outputRMag != null) {
	        // compute psiN on the output axis grid
	        double[] RMagPsiN = psiNOps.eval(outputRMag,
	        		OneLiners.fillArray(psiNOps.getAccurateMagneticAxisZ(),
	        				outputRMag.length));
	        // write profiles on rmag
	        if (rMagPPrimeSamplesWriter != null) {
	        	rMagPPrimeSamplesWriter.writeRow(sampleID,
						pprime.profileNode.eval(RMagPsiN));
	        }
	        if (rMagFFPrimeSamplesWriter != null) {
	        	rMagFFPrimeSamplesWriter.writeRow(sampleID,
						ffprime.profileNode.eval(RMagPsiN));
	        }
	        if (rMagPSamplesWriter != null) {
	        	rMagPSamplesWriter.writeRow(sampleID,
	        			pProfile.eval(RMagPsiN));
	        }
	        if (rMagFSamplesWriter != null) {
	        	rMagFSamplesWriter.writeRow(sampleID,
	        			fProfile.eval(RMagPsiN));
	        }
		}
	}

	@Override
	public void endSampling() {
		if (psiNPSamplesWriter != null) {
			psiNPSamplesWriter.close();
		}
		if (psiNFSamplesWriter != null) {
			psiNFSamplesWriter.close();
		}
		if (rMagPPrimeSamplesWriter != null) {
			rMagPPrimeSamplesWriter.close();
		}
		if (rMagFFPrimeSamplesWriter != null) {
			rMagFFPrimeSamplesWriter.close();
		}
		if (rMagPSamplesWriter != null) {
			rMagPSamplesWriter.close();
		}
		if (rMagFSamplesWriter != null) {
			rMagFSamplesWriter.close();
		}
	}
}
