/*
 * Builds and wires a sub-model of a GraphicalModel that predicts magnetic sensor signals from
 * plasma, iron and external coil currents, and writes the resulting flux, current and sensor state
 * to binary files. build creates a magnetics node fed by a data source and derives a poloidal flux
 * grid, contouring, q-profile and moments from it. It also connects pickup, saddle and flux-loop
 * predictions to their observations. The plasma current is held in one of several
 * parameterisations named by currentParam; each switchTo method removes the previous one, feeds
 * the new density through a simulated beam set into magnetics, and points moments at it. build
 * must run before any other method, and initSampling, writeSample and endSampling must run in that
 * order.
 */
package seed.minerva.handlers.diagSystems;

import garlenex.Algorithms;
import garlenex.CubicInterpolation2D;
import garlenex.DelaunayTriangulationInterpolation;

import descriptors.JET.PPFDesc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.Arrays;

import mds.JetMDSFetcher;

import oneLiners.AsciiMatrixFile;
import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.minerva.DoubleArrayImpl;
import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.IntegerImpl;
import seed.minerva.IntegerMatrixImpl;
import seed.minerva.Multivariate;
import seed.minerva.MultivariateNormal;
import seed.minerva.Node;
import seed.minerva.ProbabilityNode;
import seed.minerva.TruncatedMultivariateNormal;
import seed.minerva.diagnostics.FirstWall;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.diagnostics.magnetics.FluxLoops;
import seed.minerva.diagnostics.magnetics.FluxLoopsDataSourceJET;
import seed.minerva.diagnostics.magnetics.FluxLoopsDataSourceJET2;
import seed.minerva.diagnostics.magnetics.JETMagneticDiagnosticsDataSource;
import seed.minerva.diagnostics.magnetics.PickupCoils2D;
import seed.minerva.diagnostics.magnetics.PickupCoils2DDataSourceJET;
import seed.minerva.diagnostics.magnetics.PickupCoils2DDataSourceJET2;
import seed.minerva.diagnostics.magnetics.SaddleCoils;
import seed.minerva.diagnostics.magnetics.SaddleCoilsDataSourceJET;
import seed.minerva.diagnostics.magnetics.SaddleCoilsDataSourceJET2;
import seed.minerva.efitFlush.EfitFlushBJPsi;
import seed.minerva.efitFlush.Equilibrium;
import seed.minerva.efitFlush.EquilibriumCache;
import seed.minerva.efitFlush.JavaFlushByMDSPlus;
import seed.minerva.efitFlush.JavaFlushExternal;
import seed.minerva.handlers.Handler;
import seed.minerva.handlers.profiles.InterpolationProfileHandler;
import seed.minerva.magnetics.jet.FluxContouringOps;
import seed.minerva.magnetics.jet.GaussianBeamParameterisedCurrent;
import seed.minerva.magnetics.jet.MagneticModelAxiSym;
import seed.minerva.magnetics.jet.MagneticModelAxiSymDataSourceJET;
import seed.minerva.magnetics.jet.PlasmaModelGenerator;
import seed.minerva.magnetics.jet.PoloidalFluxGrid;
import seed.minerva.magnetics.jet.QProfile;
import seed.minerva.magnetics.jet.SimulatedBeamSet;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.nodetypes.ScalarFunction2D;
import seed.minerva.nodetypes.TriangleInterpolation2DNode;
import seed.minerva.physics.FluxMapWithPrivateRegion;
import seed.minerva.physics.Scalar2DToroidalCurrentAdapter;
import seed.minerva.physics.ToroidalCurrent;
import seed.minerva.physics.equilibrium.CurrentAndEnergyMoments;
import seed.minerva.physics.equilibrium.PoloidalFunctionParameterisedCurrent;
import seed.minerva.toBeGeneral.Interpolation2DParameterisedFunction;
import seed.ws.magnetics.types.CircuitElementHolder;
import seed.ws.magnetics.types.CircuitElementReference;
import seed.ws.magnetics.types.Filament;
import seed.ws.magnetics.types.FilamentCoil;
import seed.ws.magnetics.types.SerialCircuit;
import seed.ws.magnetics.types.SerialCircuitHolder;
import seed.ws.magnetics.types.SerialCircuitReference;
import seed.ws.magnetics.types.SerialCircuitSet;
import seed.ws.magnetics.types.SolidCircularArc;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.Token;

import signals.JET.PPF;

/**
 * Every node is kept in a public field so outside code can attach further nodes to them or read
 * their values once build has run; most methods dereference these fields without null checks and
 * so need build first.
 */
public class JetMagneticsHandler implements Handler {
	/**
	 * Vacuum permeability in SI units (4π×10⁻⁷). It is the mu0 factor in the finite-difference
	 * current density in setCurrentsFromPsi and in the FF' scaling in initABCurrentFromPpFFp.
	 */
	public static final double mu0 = 1.25663706e-06; // TODO: use proper constant
	
	public static final String defaultName = "JetMagnetics";
	/**
	 * Appended to every path given to the save, load and sampling methods, so output lands under
	 * path + "/mag" and samples under path + "/mag-samples".
	 */
	public static final String outputSubdir = "/mag";
	public static final double typPlasmaCurrentDensMax = 568181.8181818181; // 0.625MA / 1.1 m^2
	
	public boolean expectNegativeCurrents = true;

	/**
	 * Selects which plasma current representation is live. freeParams, saveStateCurrentsOnly,
	 * loadState, writeSample, setPlasmaBeamPrior and setCurrentsTypicalRanges branch on it. It
	 * stays INVALID until build or a switchTo method sets it, and removeCurrentCurrentParam resets
	 * it to INVALID.
	 */
	public int currentParam = CURRENT_PARAM_INVALID;
	/**
	 * BEAMSET is the internal prior over beam currents made by build or switchToInternalCurrent.
	 * EXTERNAL_BEAMSET uses a caller's DoubleArray directly. The other values name continuous
	 * densities that a SimulatedBeamSet samples onto the beams: a caller's ToroidalCurrent, the
	 * a/b profiles, Gaussian beams, a regular interpolation grid or a triangulation.
	 */
	public static final int CURRENT_PARAM_INVALID = 0,
		CURRENT_PARAM_BEAMSET = 1,
		CURRENT_PARAM_EXTERNAL_BEAMSET = 2,
		CURRENT_PARAM_EXTERNAL_DENSITY = 3,
		CURRENT_PARAM_AB_DENSITY = 4,
		CURRENT_PARAM_GAUSSIAN_BEAM = 5,
		CURRENT_PARAM_INTERP2D_REGULAR = 6,
		CURRENT_PARAM_INTERP2D_TRIANGLES = 7;
	
	/**
	 * R and Z extents of the grid on which saveContinuousCurrent evaluates the density. With the
	 * default 100 points each, linSpace gives a spacing of 2.2/99 ≈ 0.0222 m in R and 4.2/99 ≈
	 * 0.0424 m in Z.
	 */
	public double continousCurrentSaveStateGridR0 = 1.8,
		continousCurrentSaveStateGridR1 = 4.0,
		continousCurrentSaveStateGridZ0 = -2.0,
		continousCurrentSaveStateGridZ1 = 2.2;
	
	/**
	 * The interp2D switch methods overwrite both counts with three times their knot counts, so the
	 * saved jGrid is finer than the interpolation grid that loadState later rebuilds from it.
	 */
	public int continousCurrentSaveStateGridNR = 100,
		continousCurrentSaveStateGridNZ = 100;
	
	/**
	 * Scale factor from the unit manager. Beam current values are stored divided by it:
	 * setCurrentsFromEfit, setCurrentsFromPsi and setCurrentsHardLimits all divide by it, and the
	 * a/b knot values are scaled by unit/currentUnit.
	 */
	public double currentUnit = ServiceManager.getInstance().getUnitManager().getUnit("Current");
	
	/**
	 * Created in build and added to the parent model. Every node made here and in the switch
	 * methods is added to this sub-model, and removeCurrentCurrentParam removes nodes from it.
	 */
	public GraphicalModel g;
	
	// Simulation core nodes
	public MagneticModelAxiSym magnetics;
	/**
	 * Central source of beam geometry, PF and TF currents, iron model IDs and the plasma and iron
	 * priors. Nearly every other node reads from it through named getter connections.
	 */
	public MagneticModelAxiSymDataSourceJET dataSrc;
	/**
	 * Samples the poloidal flux from the magnetics vector potential on the grid set by
	 * generalMin/Max and psiGridNum, i.e. gridNR by gridNZ points over gridR0–gridR1 and
	 * gridZ0–gridZ1.
	 */
	public PoloidalFluxGrid poloidalFlux;
	/**
	 * Contours the flux grid against the first wall to find the magnetic axis, LCFS, FOFS and
	 * X-points. qProfile, moments, the save methods and the AB parameterisation all read from it.
	 */
	public FluxContouringOps psiNOps;
	public FluxMapWithPrivateRegion psiNMapPriv;
	public QProfile qProfile;
	public CurrentAndEnergyMoments moments;
	
	public FluxLoops fluxloops;
	public PickupCoils2D pickups;
	public SaddleCoils saddles;
	/**
	 * Each of these is looked up by name inside its sensor model in build.
	 * connectMagneticsDataSources feeds them covariance, data and (for version 2 sources) enable
	 * flags.
	 */
	public MultivariateNormal fluxloopObservations, pickupObservations, saddleObservations;
	public FluxLoops.FluxLoopsPredictionNode fluxloopPredictions;
	public PickupCoils2D.PickupCoilsPredictionNode pickupPredictions;
	public SaddleCoils.SaddleCoilsPredictionNode saddlePredictions;
	/**
	 * Created only for version 2 data sources and null otherwise, which is why freeParams checks
	 * each for null. Their raw arrays are added to the predictions as the bias input.
	 */
	MultivariateNormal fluxloopsBias, pickupsBias, saddlesBias; // bias for each type of sensor
	/**
	 * Prior mean and diagonal covariance come from the data source.
	 * setIronCurrentRangesToApproxCurrent later adds hard and typical ranges.
	 */
	public TruncatedMultivariateNormal ironCurrents;
	
	// Plasma current models / parameters
	public DoubleArray plasmaBeamCurrents;
	
	/**
	 * Non-null only while the AB parameterisation is active. saveState relies on that to decide
	 * whether to save the profiles, and removeCurrentCurrentParam nulls them.
	 */
	public InterpolationProfileHandler aProfile, bProfile;
	public PoloidalFunctionParameterisedCurrent currentDensityAB;
	
	/**
	 * Set by build or switchToExternalCurrent when the current is a caller's ToroidalCurrent.
	 * removeCurrentCurrentParam does not clear it, so it survives later switches.
	 */
	public ToroidalCurrent externCurrentDensity;
	
	// models based on defined continuous current functions
	public DoubleArrayImpl contFuncR, contFuncZ;
	/**
	 * The contFunc fields are shared by the Gaussian-beam, regular-interpolation and triangle
	 * parameterisations. Each switch method replaces them and removeCurrentCurrentParam nulls
	 * them, so a non-null contFuncR means one of these is live.
	 */
	public DoubleArrayImpl contFuncJ0Min;
	public DoubleArrayImpl contFuncJ0Max;
	public DoubleArrayImpl contFuncJ0Mean;
	public DoubleArrayImpl contFuncJ0Sigma2;
	/**
	 * Holds the free amplitude or knot values of the continuous current. Its length equals the
	 * number of beams or active grid points, not the number of plasma beams in the data source.
	 */
	public TruncatedMultivariateNormal contFuncJ0; // could be multivariate normal also for generic one (knot vals for B-splines)
	/**
	 * Created lazily by setCurrentsTypicalRanges and never nulled, so a later switch reuses and
	 * reconnects the same nodes to the new contFuncJ0.
	 */
	public DoubleArrayImpl contFuncJ0TypMins, contFuncJ0TypMaxs;
	
	/**
	 * Hard and prior ranges for the Gaussian beam widths, built as multiples of the given widths
	 * in switchToGaussianBeamCurrentParam.
	 */
	public DoubleArrayImpl gaussBeamWRMin, gaussBeamWRMax, gaussBeamWRMean, gaussBeamWRSigma2;
	public DoubleArrayImpl gaussBeamWZMin, gaussBeamWZMax, gaussBeamWZMean, gaussBeamWZSigma2;
	public TruncatedMultivariateNormal gaussBeamWR, gaussBeamWZ;
	public GaussianBeamParameterisedCurrent gaussBeamJ;
	
	/**
	 * Two rows of equal length: row 0 indexes into contFuncR and row 1 into contFuncZ. Column k
	 * places active value k of contFuncJ0 at (R[row0[k]], Z[row1[k]]).
	 */
	public IntegerMatrixImpl interp2DJIndices;
	public Interpolation2DParameterisedFunction interp2DJRegular;
	public TriangleInterpolation2DNode interp2DJTriangles;
	public Scalar2DToroidalCurrentAdapter trianglesCurrentAdapter;
	
	/**
	 * Lazily created range nodes. The hard limit nodes are connected only on first creation; later
	 * calls update their values in place.
	 */
	public DoubleArrayImpl plasmaCurrentMins, plasmaCurrentMaxs, plasmaCurrentTypMins, plasmaCurrentTypMaxs;
	public DoubleArrayImpl ironCurrentMins, ironCurrentMaxs, ironCurrentTypMins, ironCurrentTypMaxs;
	
	// data sources
	public PickupCoils2DDataSourceJET pickupsDS1;
	/**
	 * Version 1 sources read pulse and time themselves. They are mutually exclusive with the
	 * version 2 fields below: build sets one group and nulls the other.
	 */
	public FluxLoopsDataSourceJET fluxloopsDS1;
	public SaddleCoilsDataSourceJET saddlesDS1;
	
	public PickupCoils2DDataSourceJET2 pickupsDS2;
	public FluxLoopsDataSourceJET2 fluxloopsDS2;
	public SaddleCoilsDataSourceJET2 saddlesDS2;
	/**
	 * Version 2 only. It reads the pulse once, and the three version 2 sources pull their data
	 * from it at the given time.
	 */
	public JETMagneticDiagnosticsDataSource diagnosticCoilsDS;
	
	/**
	 * Graph nodes wrapping the psi grid bounds and counts so poloidalFlux reads them as
	 * connections; they are set from the static constants at build time.
	 */
	public DoubleImpl generalMinR, generalMaxR, generalMinZ, generalMaxZ;
	public IntegerImpl psiGridNumR, psiGridNumZ;
	
	/**
	 * Default extents for the psi grid, the R range of psiNOnZmag.bin and the beam grids made by
	 * setFancyBeamSet and setFancyBeamSetOld.
	 */
	static final double gridR0 = 1.8;
	static final double gridR1 = 4.0;
	static final double gridZ0 = -2.0;
	static final double gridZ1 = 2.05;
	
 	/**
 	 * Static and mutable. They are read only when build creates psiGridNumR and psiGridNumZ, so
 	 * changing them affects later builds only.
 	 */
 	public static int gridNR = 30, gridNZ = 33;
	
	/**
	 * Number of points on the horizontal profile through the magnetic axis and on the sampled q
	 * profile. They also fix the widths of the matching sample writers.
	 */
	static final int nRPsiOnZmag = 100,
		nQProfilePoints = 100;
	
	/**
	 * The R positions for the axis-line profiles, computed once in initSampling and reused for
	 * every sample so columns line up across rows.
	 */
	private double[] sampleOutputProfilesOnZMagR;
	private BinaryMatrixWriter sampleWriterPsiOnZMag, sampleWriterJOnZMag;
	private double[] sampleOutputPsiGridR, sampleOutputPsiGridZ;
	private BinaryMatrixWriter sampleWriterPsiGrid;
	
	// Max number of FOFS/XPoints data points to save per sample set
	int sampleOutputFOFSMaxPoints = 400;
	/**
	 * Each FOFS row holds sample ID, point count, then up to sampleOutputFOFSMaxPoints R values
	 * and as many Z values, hence a width of 2*400+2 columns.
	 */
	private BinaryMatrixWriter sampleWriterFOFS;
	
	private double[] sampleOutputQProfilePsiN;
	private BinaryMatrixWriter sampleWriterQProfile;
	
	/**
	 * X-point rows hold sample ID, total count, then up to this many (R, Z) pairs. With 10 that is
	 * 22 columns.
	 */
	int sampleOutputMaxXPoints = 10;
	private BinaryMatrixWriter sampleWriterXPoints, psiNormInfo;
	
	// All moment values
	private BinaryMatrixWriter sampleWriterMoments;
	
	private IntegerImpl pulse;
	private DoubleImpl time;
	
	/**
	 * The shorter overloads fill in defaultName and/or a null external parameter. A null external
	 * parameter makes build create the internal beam-current prior (BEAMSET).
	 */
	public void build(GraphicalModel parent, IntegerValue pulse, DoubleValue time, FirstWall firstwall, int numBeamR, int numBeamZ, int prior, boolean magsDataSourceVersion2) {
		build(parent, defaultName, pulse, time, firstwall, null, numBeamR, numBeamZ, prior, magsDataSourceVersion2);
	}
	public void build(GraphicalModel parent, String name, IntegerValue pulse, DoubleValue time, FirstWall firstwall, int numBeamR, int numBeamZ, int prior, boolean magsDataSourceVersion2) {
		build(parent, name, pulse, time, firstwall, null, numBeamR, numBeamZ, prior, magsDataSourceVersion2);
	}
	
	public void build(GraphicalModel parent, IntegerValue pulse, DoubleValue time, FirstWall firstwall, Node externCurrentParam, int numBeamR, int numBeamZ, int prior, boolean magsDataSourceVersion2) {
		build(parent, defaultName, pulse, time, firstwall, externCurrentParam, numBeamR, numBeamZ, prior, magsDataSourceVersion2);
	}
	
	/**
	 * Creates all nodes, picks the plasma current representation from the type of
	 * externCurrentParam, and wires data sources, magnetics, flux, contouring, q-profile, moments
	 * and sensors. The prior code selects diagonal or full covariance, and magsDataSourceVersion2
	 * selects which sensor data source classes are used.
	 */
	public void build(GraphicalModel parent, String name, IntegerValue pulse, DoubleValue time, FirstWall firstwall, Node externCurrentParam, int numBeamR, int numBeamZ, int prior, boolean magsDataSourceVersion2) {

		// A fresh sub-model is made on every call, so calling build twice adds a second sub-model
		// to parent rather than replacing the first.
		g = new GraphicalModel(name);
		parent.add(g);

		// Create nodes
		magnetics = new MagneticModelAxiSym("Magnetics");
		dataSrc = new MagneticModelAxiSymDataSourceJET("JET Magnetics Data Source");
		poloidalFlux = new PoloidalFluxGrid("PoloidalFluxGrid");
		psiNOps = new FluxContouringOps("FluxContouringOps");
		psiNMapPriv = new FluxMapWithPrivateRegion("FluxMapWithPrivateRegion");
		qProfile = new QProfile("QProfile");
		moments = new CurrentAndEnergyMoments("Moments");
		
		fluxloops = new FluxLoops("Flux Loops");
		pickups = new PickupCoils2D("Pickup Coils");
		saddles = new SaddleCoils("Saddle Coils");
		
		// important data source setting goes early
		dataSrc.setPlasmaPriorModel(prior);
		
		// Multivariates we will need to specialise later
		fluxloopPredictions = (FluxLoops.FluxLoopsPredictionNode) fluxloops.getNode("Fluxloop predictions");
		// The casts rely on the sensor models holding sub-nodes under exactly these names and
		// types; a renamed sub-node would make getNode return something else and the cast throw.
		fluxloopObservations = (MultivariateNormal) fluxloops.getNode("Fluxloop observations");
		
		pickupPredictions = (PickupCoils2D.PickupCoilsPredictionNode) pickups.getNode("Pickup predictions");
		pickupObservations = (MultivariateNormal) pickups.getNode("Pickup observations");
		
		saddlePredictions = (SaddleCoils.SaddleCoilsPredictionNode) saddles.getNode("Saddle predictions");
		saddleObservations = (MultivariateNormal) saddles.getNode("Saddle observations");
		
		// null gives an internal truncated normal prior (BEAMSET). A ToroidalCurrent is sampled
		// onto the beams by a SimulatedBeamSet (EXTERNAL_DENSITY). A DoubleArray is used as the
		// beam currents directly (EXTERNAL_BEAMSET).
		if (externCurrentParam == null) {
			plasmaBeamCurrents = new TruncatedMultivariateNormal("Plasma Beam Currents");
			currentParam = CURRENT_PARAM_BEAMSET;
		}
		else if (externCurrentParam instanceof ToroidalCurrent) {
			externCurrentDensity = (ToroidalCurrent) externCurrentParam;
			// The simulator gets the beam geometry and the density from connections made further
			// down, once currentParam is known.
			plasmaBeamCurrents = new SimulatedBeamSet(4, 4);
			currentParam = CURRENT_PARAM_EXTERNAL_DENSITY;
		}
		else if (externCurrentParam instanceof DoubleArray) {
			plasmaBeamCurrents = (DoubleArray) externCurrentParam;
			currentParam = CURRENT_PARAM_EXTERNAL_BEAMSET;
		}
		
		ironCurrents = new TruncatedMultivariateNormal("Iron Currents");
		
		// Version 2 shares one diagnostics source among the three sensor sources and adds a bias
		// node per sensor type. Version 1 gives each sensor its own source that reads pulse and
		// time.
		if (magsDataSourceVersion2) {
			diagnosticCoilsDS = new JETMagneticDiagnosticsDataSource("JET Magnetic diagnostics data source");
			pickupsDS1 = null;
			fluxloopsDS1 = null;
			saddlesDS1 = null;
			pickupsDS2 = new PickupCoils2DDataSourceJET2("JET pickup coil data");
			fluxloopsDS2 = new FluxLoopsDataSourceJET2("JET fluxloop data");
			saddlesDS2 = new SaddleCoilsDataSourceJET2("JET saddle coil data");
			
			fluxloopsBias = new MultivariateNormal("Fluxloops bias");
			pickupsBias = new MultivariateNormal("Pickups bias");
			saddlesBias = new MultivariateNormal("Saddles bias");
		}
		else {
			diagnosticCoilsDS = null;
			pickupsDS1 = new PickupCoils2DDataSourceJET("JET pickup coil data");
			fluxloopsDS1 = new FluxLoopsDataSourceJET("JET fluxloop data");
			saddlesDS1 = new SaddleCoilsDataSourceJET("JET saddle coil data");
			pickupsDS2 = null;
			fluxloopsDS2 = null;
			saddlesDS2 = null;
		}

		// Grid parameters for psi, etc.
		// FIXME: Implement updated nodes where shared
		generalMinR = new DoubleImpl(g, "generalMinR", gridR0);
		generalMaxR = new DoubleImpl(g, "generalMaxR", gridR1);
		generalMinZ = new DoubleImpl(g, "generalMinZ", gridZ0);
		generalMaxZ = new DoubleImpl(g, "generalMaxZ", gridZ1);
		
		psiGridNumR = new IntegerImpl(g, "psiGridNumR", gridNR);
		psiGridNumZ = new IntegerImpl(g, "psiGridNumZ", gridNZ);
		g.add(magnetics, dataSrc, poloidalFlux, psiNOps, psiNMapPriv, qProfile, moments, pickups, saddles, fluxloops);
		// plasmaBeamCurrents is added even when it is a caller's DoubleArray, so the external node
		// also becomes part of this sub-model.
		g.add((Node) plasmaBeamCurrents, ironCurrents);
		
		// The data source needs pulse and time to fetch coil currents and the first wall for the
		// beam layout. These must be connected before any getter on it is evaluated.
		dataSrc.setConnection("pulse", (Node) pulse);
		dataSrc.setConnection("time", (Node) time);
		dataSrc.setConnection("firstwall", (Node) firstwall);
		if (magsDataSourceVersion2) {
			g.add(pickupsDS2, fluxloopsDS2, saddlesDS2, diagnosticCoilsDS);
			g.add(fluxloopsBias, pickupsBias, saddlesBias);
		
			diagnosticCoilsDS.setConnection("pulse", (Node) pulse);
			
			pickupsDS2.setConnection("magneticDiagnosticsDataSource", diagnosticCoilsDS);
			pickupsDS2.setConnection("time", (Node) time);
			saddlesDS2.setConnection("magneticDiagnosticsDataSource", diagnosticCoilsDS);
			saddlesDS2.setConnection("time", (Node) time);
			fluxloopsDS2.setConnection("magneticDiagnosticsDataSource", diagnosticCoilsDS);
			fluxloopsDS2.setConnection("time", (Node) time);
			
			// bias sampling has issues when disabled, investigate.  this is FIXME
			fluxloopsBias.setDisableReplacementValue(0.0);
			// The bias nodes feed the predictions through getDoubleArrayRaw in
			// connectMagneticsDataSources, so a disabled bias node contributes the replacement
			// value 0.0 for each sensor.
			pickupsBias.setDisableReplacementValue(0.0);
			saddlesBias.setDisableReplacementValue(0.0);
			
			// Each bias node takes its enable flags, mean and variance from the matching version 2
			// source, so biases follow the same sensor selection as the observations.
			pickupsBias.setConnection("enable", pickupsDS2, "getEnable");
			pickupsBias.setConnection("mean", pickupsDS2, "getBiasMean");
			pickupsBias.setConnection("cov", pickupsDS2, "getBiasVariance");
		
			fluxloopsBias.setConnection("enable", fluxloopsDS2, "getEnable");
			fluxloopsBias.setConnection("mean", fluxloopsDS2, "getBiasMean");
			fluxloopsBias.setConnection("cov", fluxloopsDS2, "getBiasVariance");
		
			saddlesBias.setConnection("enable", saddlesDS2, "getEnable");
			saddlesBias.setConnection("mean", saddlesDS2, "getBiasMean");
			saddlesBias.setConnection("cov", saddlesDS2, "getBiasVariance");
		}
		else {
			// Version 1 sources are wired to pulse and time individually because there is no
			// shared diagnostics source.
			g.add(pickupsDS1, fluxloopsDS1, saddlesDS1);
			
			pickupsDS1.setConnection("pulse", (Node) pulse);
			pickupsDS1.setConnection("time", (Node) time);
			fluxloopsDS1.setConnection("pulse", (Node) pulse);
			fluxloopsDS1.setConnection("time", (Node) time);
			saddlesDS1.setConnection("pulse", (Node) pulse);
			saddlesDS1.setConnection("time", (Node) time);
		}
		// Beam geometry and coil model IDs come from the data source, plasma and iron currents
		// from the prior nodes, and PF and TF currents from the data source, so the field depends
		// on both data and free parameters.
		magnetics.setConnection("plasmaBeamR", dataSrc, "getPlasmaBeamR");
		magnetics.setConnection("plasmaBeamZ", dataSrc, "getPlasmaBeamZ");
		magnetics.setConnection("plasmaBeamWidth", dataSrc, "getPlasmaBeamWidth");
		magnetics.setConnection("plasmaBeamHeight", dataSrc, "getPlasmaBeamHeight");
		magnetics.setConnection("ironModelId", dataSrc, "getIronModelId");
		magnetics.setConnection("pfModelId", dataSrc, "getPfModelId");
		magnetics.setConnection("plasmaBeamCurrents", (Node)plasmaBeamCurrents);
		magnetics.setConnection("ironCurrents", ironCurrents);
		magnetics.setConnection("pfCurrents", dataSrc, "getPfCurrents");
		magnetics.setConnection("totalTFCurrent", dataSrc, "getTotalTFCurrent");
		
		if (currentParam == CURRENT_PARAM_EXTERNAL_DENSITY) {
			((SimulatedBeamSet) plasmaBeamCurrents).setConnection("plasmaBeamR", dataSrc, "getPlasmaBeamR");
			((SimulatedBeamSet) plasmaBeamCurrents).setConnection("plasmaBeamZ", dataSrc, "getPlasmaBeamZ");
			((SimulatedBeamSet) plasmaBeamCurrents).setConnection("plasmaBeamWidth", dataSrc, "getPlasmaBeamWidth");
			((SimulatedBeamSet) plasmaBeamCurrents).setConnection("plasmaBeamHeight", dataSrc, "getPlasmaBeamHeight");
			((SimulatedBeamSet) plasmaBeamCurrents).setConnection("toroidalCurrent", externCurrentParam);
		}
		else if (currentParam == CURRENT_PARAM_BEAMSET) {
			((MultivariateNormal)plasmaBeamCurrents).setConnection("mean", dataSrc, "getPlasmaBeamMean");
			// Connects covariance (and inverse covariance for full priors) according to the prior
			// code; this call is made only for the internal BEAMSET case.
			setPlasmaBeamPrior(prior);
		}
	
		// The iron prior is wired the same way in every parameterisation, from the data source's
		// diagonal covariance and mean.
		ironCurrents.setConnection("cov", dataSrc, "getIronCurrentsCovDiag");
		ironCurrents.setConnection("mean", dataSrc, "getIronCurrentsMean");
		// The flux grid is computed from the magnetics vector potential, so any change in plasma
		// or iron currents flows through to every flux-derived node below.
		poloidalFlux.setConnection("vectorPotential", magnetics);
		poloidalFlux.setConnection("grid_minr", generalMinR);
		poloidalFlux.setConnection("grid_maxr", generalMaxR);
		poloidalFlux.setConnection("grid_numr", psiGridNumR);
		poloidalFlux.setConnection("grid_minz", generalMinZ);
		poloidalFlux.setConnection("grid_maxz", generalMaxZ);
		poloidalFlux.setConnection("grid_numz", psiGridNumZ);
		
		// Field zeros on the grid give candidate axis and X-points, and the grid rectangle and
		// first wall bound the contouring.
		psiNOps.setConnection("poloidalFlux", poloidalFlux);
		psiNOps.setConnection("fieldZeros", poloidalFlux, "getFieldZeroGridCoords");
		psiNOps.setConnection("bounds", poloidalFlux, "getGridRect");
		psiNOps.setConnection("firstwall", (Node) firstwall);
		
		// The private-region flux map needs both the normalised flux and the X-points inside the
		// vessel.
		psiNMapPriv.setConnection("normalisedFlux", psiNOps);
		psiNMapPriv.setConnection("xPoints", psiNOps, "getXPointsInVessel");
		
		qProfile.setConnection("contourer", psiNOps);
		
		// The q profile is anchored between the axis and LCFS flux values and scaled by the vacuum
		// field at 1 m.
		qProfile.setConnection("psiMagAxis", psiNOps, "getAccurateMagneticAxisPsi");
		qProfile.setConnection("psiLCFS", psiNOps, "getAccuratePsiLCFS");
		qProfile.setConnection("vacuumField", poloidalFlux, "getVacuumFieldAt1m");
		
		// With an external density, moments integrate that density directly rather than the
		// beam-based current of magnetics.
		moments.setConnection("toroidalCurrent", (currentParam == CURRENT_PARAM_EXTERNAL_DENSITY) ? externCurrentParam : (Node) magnetics);
		// FIXME: Default values for various others
		moments.setConnection("normalisedFlux", psiNOps);
		moments.setConnection("vacuumField", poloidalFlux, "getVacuumFieldAt1m");
		moments.setConnection("firstWall", (Node) firstwall);
		moments.setConnection("lastClosedFluxSurface", psiNOps, "getLCFS");
		// Pressure and poloidal current flux are left unconnected here.
		moments.setConnection("poloidalField", poloidalFlux);
		moments.setConnection("pressure", null);
		moments.setConnection("poloidalCurrentFlux", null);

		// Must run after the data source and bias fields are set, because
		// connectMagneticsDataSources reads the version 2 fields directly.
		if (magsDataSourceVersion2) {
			connectMagneticsDataSources(pickupsDS2, fluxloopsDS2, saddlesDS2);
		}
		else {
			connectMagneticsDataSources(pickupsDS1, fluxloopsDS1, saddlesDS1);
		}
		
		
		// Sets the beam grid resolution on the data source after wiring, so beam geometry getters
		// reflect numBeamR by numBeamZ.
		dataSrc.setPlasmaGridSize(numBeamR, numBeamZ);
		
		// True only for the internal BEAMSET prior made above. A SimulatedBeamSet or a plain
		// external DoubleArray is skipped.
		if ((plasmaBeamCurrents instanceof MultivariateNormal) && (plasmaBeamCurrents instanceof TruncatedMultivariateNormal)) {
			((TruncatedMultivariateNormal)plasmaBeamCurrents).forceMeansAndSigmasAsTruncatedMarginals(true);
		}
	}
	
	/**
	 * Wires the predictions to the magnetics node and to sensor geometry, and the observations to
	 * sensor data and variance. The version 2 branch uses the fields pickupsDS2, fluxloopsDS2,
	 * saddlesDS2 and the bias nodes rather than the arguments, so those fields must already be
	 * set.
	 */
	public void connectMagneticsDataSources(Node pickupsDS, Node fluxloopsDS, Node saddlesDS) {
		pickupPredictions.setConnection("Bfield", magnetics);
		pickupPredictions.setConnection("R", pickupsDS, "getR");
		pickupPredictions.setConnection("Z", pickupsDS, "getZ");
		
		pickupObservations.setConnection("cov", pickupsDS, "getVariance");
		pickupObservations.setConnection("value", pickupsDS, "getData");
		
		fluxloopPredictions.setConnection("Afield", magnetics);
		fluxloopPredictions.setConnection("R", fluxloopsDS, "getR");
		fluxloopPredictions.setConnection("Z", fluxloopsDS, "getZ");
		
		fluxloopObservations.setConnection("cov", fluxloopsDS, "getVariance");
		fluxloopObservations.setConnection("value", fluxloopsDS, "getData");
		
		saddlePredictions.setConnection("Afield", magnetics);
		saddlePredictions.setConnection("Rinner", saddlesDS, "getRinner");
		saddlePredictions.setConnection("Zinner", saddlesDS, "getZinner");
		saddlePredictions.setConnection("Router", saddlesDS, "getRouter");
		saddlePredictions.setConnection("Zouter", saddlesDS, "getZouter");
		saddlePredictions.setConnection("geometryFactor", saddlesDS, "getGeometryFactor");
		saddlePredictions.setConnection("toroidalExtent", saddlesDS, "getToroidalExtent");
		
		saddleObservations.setConnection("cov", saddlesDS, "getVariance");
		saddleObservations.setConnection("value", saddlesDS, "getData");
		
		// The type of the pickups source decides the version. Only version 2 adds bias inputs and
		// per-sensor enable flags, so version 1 observations have no enable connection.
		if (pickupsDS instanceof PickupCoils2DDataSourceJET2) {
			pickupPredictions.setConnection("theta", pickupsDS2, "getPoloidalAngle");
			
			pickupPredictions.setConnection("bias", pickupsBias, "getDoubleArrayRaw");
			pickupObservations.setConnection("enable", pickupsDS2, "getEnable");
			
			fluxloopPredictions.setConnection("bias", fluxloopsBias, "getDoubleArrayRaw");
			fluxloopObservations.setConnection("enable", fluxloopsDS2, "getEnable");
			
			saddlePredictions.setConnection("bias", saddlesBias, "getDoubleArrayRaw");
			saddleObservations.setConnection("enable", saddlesDS2, "getEnable");
		}
		else {
			// Version 1 sources expose the coil angle as getTheta, version 2 as getPoloidalAngle.
			pickupPredictions.setConnection("theta", pickupsDS1, "getTheta");
		}

	}
	
	/**
	 * Picks the node carrying the plasma prior: the beam-current node for BEAMSET, or contFuncJ0
	 * for the Gaussian and regular-interpolation parameterisations. Any other parameterisation
	 * throws IllegalArgumentException before anything is changed.
	 */
	public void setPlasmaBeamPrior(int prior) {
		MultivariateNormal currentsMVN = null;
		if (currentParam == CURRENT_PARAM_BEAMSET) {
			currentsMVN = (MultivariateNormal) plasmaBeamCurrents;
		}
		else if (currentParam == CURRENT_PARAM_INTERP2D_REGULAR || currentParam == CURRENT_PARAM_GAUSSIAN_BEAM) {
			currentsMVN = contFuncJ0;
			contFuncJ0.forceMeansAndSigmasAsTruncatedMarginals(true);
		}
		else {
			throw new IllegalArgumentException("Cannot set plasma beam prior with this parameterisation ("+currentParam+").");
		}
		// The data source is told the prior code first, so its covariance getters match the
		// connections made below.
		dataSrc.setPlasmaPriorModel(prior);
		// Prior code 1 uses only the diagonal covariance. Every other code connects the full
		// covariance and its inverse.
		if (prior == 1) {
			currentsMVN.setConnection("cov", dataSrc, "getPlasmaBeamCovDiag");
		}
		else { // validation done by data source
			currentsMVN.setConnection("cov", dataSrc, "getPlasmaBeamCov");
			currentsMVN.setConnection("invcov", dataSrc, "getPlasmaBeamInvCov");
		}
	}
	
	/**
	 * Plasma and iron currents share one flag, and biases are always left fixed.
	 */
	public void freeParams(boolean enable) {
		freeParams(enable, enable, false);
	}
	
	/**
	 * Sets which current parameters the sampler may vary. EXTERNAL_BEAMSET and EXTERNAL_DENSITY
	 * have no branch, since their values come from outside. In the Gaussian case the beam widths
	 * are always fixed, whatever the flag.
	 */
	public void freeParams(boolean enablePasma, boolean enableIron, boolean enableBiases) {
		if (currentParam == CURRENT_PARAM_BEAMSET) {
			((ProbabilityNode)plasmaBeamCurrents).setActive(enablePasma);
		}
		else if (currentParam == CURRENT_PARAM_AB_DENSITY) {
			aProfile.knotVals.setActive(enablePasma);
			bProfile.knotVals.setActive(enablePasma);
		}
		else if (currentParam == CURRENT_PARAM_INTERP2D_REGULAR || currentParam == CURRENT_PARAM_INTERP2D_TRIANGLES) {
			contFuncJ0.setActive(enablePasma);
		}
		else if (currentParam == CURRENT_PARAM_GAUSSIAN_BEAM) {
			contFuncJ0.setActive(enablePasma);
			gaussBeamWR.setActive(false);
			gaussBeamWZ.setActive(false);
		}
		
		// Bias nodes exist only for version 2 sources.
		if (fluxloopsBias != null) fluxloopsBias.setActive(enableBiases);
		if (pickupsBias != null) pickupsBias.setActive(enableBiases);
		if (saddlesBias != null) saddlesBias.setActive(enableBiases);
		
		ironCurrents.setActive(enableIron);
	}
	
	/**
	 * Observations are always marked observed, so their data are held fixed; the flag only
	 * switches whether they are active.
	 */
	public void enableObservations(boolean enable) {
		fluxloopObservations.setActive(enable);
		fluxloopObservations.setObserved(true);
		
		saddleObservations.setActive(enable);
		saddleObservations.setObserved(true);
		
		pickupObservations.setActive(enable);
		pickupObservations.setObserved(true);
	}

	/**
	 * Writes plasmaBeamCurrents.bin as five rows (R, Z, width, height, current), with zeros in the
	 * last row when outputMagnitude is false, and the iron currents. For the continuous
	 * parameterisations it also writes jGrid.bin. BEAMSET and EXTERNAL_BEAMSET take the default
	 * branch and stop after the two files.
	 */
	public void saveStateCurrentsOnly(String path, boolean outputMagnitude) {
		BinaryMatrixFile.mustWrite(path+outputSubdir+"/plasmaBeamCurrents.bin",
			new double[][]{dataSrc.getPlasmaBeamR(), dataSrc.getPlasmaBeamZ(), dataSrc.getPlasmaBeamWidth(), dataSrc.getPlasmaBeamHeight(),
				outputMagnitude ? plasmaBeamCurrents.getDoubleArray() : new double[dataSrc.getPlasmaBeamR().length]}, true);
		BinaryMatrixFile.mustWrite(path+outputSubdir+"/ironCurrents.bin", ironCurrents.getDoubleArray());
		switch (currentParam) {
			default:
				return;
			case CURRENT_PARAM_EXTERNAL_DENSITY:
				saveContinuousCurrent(path+outputSubdir+"/jGrid.bin", (Node)externCurrentDensity);
				break;
			case CURRENT_PARAM_AB_DENSITY:
				saveContinuousCurrent(path+outputSubdir+"/jGrid.bin", currentDensityAB);
				break;
			case CURRENT_PARAM_GAUSSIAN_BEAM: 
				saveContinuousCurrent(path+outputSubdir+"/jGrid.bin", gaussBeamJ);
				break;
			case CURRENT_PARAM_INTERP2D_REGULAR: 
				saveContinuousCurrent(path+outputSubdir+"/jGrid.bin", interp2DJRegular);
				break;
			case CURRENT_PARAM_INTERP2D_TRIANGLES: 
				saveContinuousCurrent(path+outputSubdir+"/jGrid.bin", trianglesCurrentAdapter);
				break;
		} 
	}
	// FIXME - interpolate to zmag grid
	
	public void saveContinuousCurrent(String fileName, Node J) {
		// Writes a table whose first row is Z and first column is R, with J(R_i, Z_j) at
		// [i+1][j+1] and [0][0] left at 0. With the default 100 points this is a 101 by 101
		// matrix, the layout loadState parses.
		double[] r = OneLiners.linSpace(continousCurrentSaveStateGridR0, continousCurrentSaveStateGridR1, continousCurrentSaveStateGridNR);
		double[] z = OneLiners.linSpace(continousCurrentSaveStateGridZ0, continousCurrentSaveStateGridZ1, continousCurrentSaveStateGridNZ);
		
		double[][] j = new double[r.length+1][z.length+1];
		
		System.arraycopy(z, 0, j[0], 1, continousCurrentSaveStateGridNZ);
		for (int i = 0; i < r.length; i++) {
			double[] evalR = OneLiners.fillArray(r[i], continousCurrentSaveStateGridNZ);
			double[] jZ;
			// ToroidalCurrent takes positions as {R, y, Z} with y null. Any other node must be a
			// ScalarFunction2D or the cast throws ClassCastException.
			if (J instanceof ToroidalCurrent) {
				jZ = ((ToroidalCurrent)J).toroidalCurrentDensity(new double[][]{evalR, null, z});
			}
			else {
				jZ = ((ScalarFunction2D)J).eval(evalR, z); 
			}
			j[i+1][0] = r[i];
			System.arraycopy(jZ, 0, j[i+1], 1, continousCurrentSaveStateGridNZ);
		}
		
		BinaryMatrixFile.mustWrite(fileName, j, false);
	}
	
	/**
	 * Saves everything, including the flux-derived outputs.
	 */
	public void saveState(String path) {
		saveState(path, false);
	}
	
	public void saveState(String path, boolean skipFluxBased) {
		// The whole mag directory is deleted first, so files from an earlier parameterisation or
		// run do not survive next to the new ones.
		OneLiners.recursiveDelete(path+outputSubdir);
		
		saveStateCurrentsOnly(path, true);
		
		if (aProfile != null) aProfile.saveState(path+outputSubdir);
		if (bProfile != null) bProfile.saveState(path+outputSubdir);
		
		// gaussDefs.bin holds R, Z, WR, WZ and J0 as five rows, the order loadState reads back.
		if (currentParam == JetMagneticsHandler.CURRENT_PARAM_GAUSSIAN_BEAM && contFuncR != null) {
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/gaussDefs.bin", new double[][]{
					contFuncR.getDoubleArray(), contFuncZ.getDoubleArray(), gaussBeamWR.getDoubleArray(), gaussBeamWZ.getDoubleArray(), contFuncJ0.getDoubleArray()}, true);
		}
		else if (currentParam == JetMagneticsHandler.CURRENT_PARAM_INTERP2D_REGULAR && contFuncR != null) {
			// For regular interpolation only the grid and knot values are written here. loadState
			// reloads this parameterisation from jGrid.bin instead, re-interpolating onto the
			// knots.
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/interp2DDef.bin", new double[][]{
					contFuncR.getDoubleArray(), contFuncZ.getDoubleArray(), contFuncJ0.getDoubleArray()}, true);
		}
		else if (currentParam == JetMagneticsHandler.CURRENT_PARAM_INTERP2D_TRIANGLES && contFuncR != null) {
			// The triangulation is saved as its point set and its triangle vertex coordinates, and
			// loadState does not read either file.
			DelaunayTriangulationInterpolation interp = interp2DJTriangles.getInterpolator();
			
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/triPointSet.bin", interp.getPoints(), false);
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/triPoints.bin", interp.getTriangleVertexCoords(), false);
		}
		
		if (!skipFluxBased) {
			double[][] lcfs = psiNOps.getLCFS();
			
			// A missing LCFS removes any older lcfs.bin, so a reader sees no file rather than a
			// stale boundary.
			if (lcfs == null) (new File(path+outputSubdir+"/lcfs.bin")).delete();
			else BinaryMatrixFile.mustWrite(path+outputSubdir+"/lcfs.bin", lcfs, true);
			
			// only look for the FOFS when its psi could be found
			try{

			  // A NaN FOFS flux means none was found, and getFOFS is then not called. An
			  // IllegalArgumentException from this block is only reported on stderr, and saving
			  // continues.
			  if(!Double.isNaN(psiNOps.getAccuratePsiFOFS())){
			    double[][] fofs = psiNOps.getFOFS();
			  
			    if (fofs == null) (new File(path+outputSubdir+"/fofs.bin")).delete();
			    else BinaryMatrixFile.mustWrite(path+outputSubdir+"/fofs.bin", fofs, true);
			  }
			}
			catch(IllegalArgumentException err){
			  System.err.println("Fixme. No, REALLY fix me.");
			}
			
			double[] r = poloidalFlux.getRGrid();
			double[] z = poloidalFlux.getZGrid();
			double[][] psi = poloidalFlux.getGridFunc();
			// save LCFS psi so can work with the interpolated psi map
			double[][] psiData = new double[r.length + 1][z.length + 1];
			// psiGrid.bin uses the jGrid layout (Z in row 0, R in column 0), but its corner cell
			// holds the LCFS flux so the flux map can be normalised after loading.
			psiData[0][0] = psiNOps.getAccuratePsiLCFS();
			System.arraycopy(z, 0, psiData[0], 1, z.length);
			for (int i = 0; i < r.length; i++) { 
				psiData[i+1][0] = r[i];
				System.arraycopy(psi[i], 0, psiData[i+1], 1, z.length);
			}
			
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/psiGrid.bin", psiData, true);
			// One row: approximate axis flux, accurate LCFS flux and accurate FOFS flux, the last
			// possibly NaN.
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/psiNorms.bin", new double[][]{
				{psiNOps.getApproxMagneticAxisPsi(), psiNOps.getAccuratePsiLCFS(), psiNOps.getAccuratePsiFOFS()}}, true);
			// Normalised flux along the horizontal line through the magnetic axis: 100 points from
			// 1.8 to 4.0 m, about 0.0222 m apart.
			double[] R = OneLiners.linSpace(gridR0, gridR1, nRPsiOnZmag);
			double[] Z = OneLiners.fillArray(psiNOps.getApproxMagneticAxisZ(), nRPsiOnZmag);
			double[] psiN = psiNOps.normalisedFlux(R, Z);
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/psiNOnZmag.bin", new double[][]{R, Z, psiN}, true);
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/q.bin", qProfile.getDoubleMatrix(), true);
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/magAxisPos.bin", new double[][]{{psiNOps.getAccurateMagneticAxisR(), psiNOps.getAccurateMagneticAxisZ()}}, false);
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/xPoints.bin", psiNOps.getXPointsInVessel(), false);
			
			BinaryMatrixFile.mustWrite(path+outputSubdir+"/moments.bin", moments.getDoubleArray());
		}
		
		// Sensor values are written alongside positions so a saved state shows data, prediction
		// and sigma per sensor.
		saveAllSensors(path, true);
		
		// circuits
		saveCircuits(path+outputSubdir+"/circuits/iron-", "jet.magnetics.ironcore.efit.circuits");
		// Both circuit sets are fetched from the xbase service by ID, so saving needs that service
		// and fails only with a printed stack trace if it cannot be reached.
		saveCircuits(path+outputSubdir+"/circuits/pf-", "jet.circuits.pf");
	}
	
	/**
	 * A non-null pickupsDS2 marks a version 2 build, because build sets the version 1 and version
	 * 2 fields in opposite groups.
	 */
	public void saveAllSensors(String path, boolean writeValues) {
		if (pickupsDS2 != null) {
			saveAllSensorsV2(path, writeValues);
		}
		else {
			saveAllSensorsV1(path, writeValues);
		}
	}

	// FIXME: move data reading out to separate function/disconnect data sources and saddles
	public void saveAllSensorsV1(String path, boolean writeValues) {
		// Each position matrix starts with a row of 1.0 values, one per sensor, followed by the
		// geometry rows of that sensor type: R, Z and angle for pickups, inner and outer corners
		// and toroidal extent for saddles, R and Z for flux loops.
		saveSensorInfo(path+outputSubdir+"/sensors/pickups", pickupsDS1.getNames(), writeValues ? pickupObservations : null, new double[][]{OneLiners.fillArray(1.0, pickupsDS1.getR().length), pickupsDS1.getR(), pickupsDS1.getZ(), pickupsDS1.getTheta()});
		saveSensorInfo(path+outputSubdir+"/sensors/saddles", saddlesDS1.getNames(), writeValues ? saddleObservations : null, new double[][]{OneLiners.fillArray(1.0, saddlesDS1.getRinner().length), saddlesDS1.getRinner(), saddlesDS1.getZinner(), saddlesDS1.getRouter(), saddlesDS1.getZouter(), saddlesDS1.getToroidalExtent()});
		saveSensorInfo(path+outputSubdir+"/sensors/fluxloops", fluxloopsDS1.getNames(), writeValues ? fluxloopObservations : null, new double[][]{OneLiners.fillArray(1.0, fluxloopsDS1.getR().length), fluxloopsDS1.getR(), fluxloopsDS1.getZ()});
	}
	
	public void saveAllSensorsV2(String path, boolean writeValues) {
		saveSensorInfo(path+outputSubdir+"/sensors/pickups", pickupsDS2.getNames(), writeValues ? pickupObservations : null, new double[][]{OneLiners.fillArray(1.0, pickupsDS2.getR().length), pickupsDS2.getR(), pickupsDS2.getZ(), pickupsDS2.getPoloidalAngle()});
		saveSensorInfo(path+outputSubdir+"/sensors/saddles", saddlesDS2.getNames(), writeValues ? saddleObservations : null, new double[][]{OneLiners.fillArray(1.0, saddlesDS2.getRinner().length), saddlesDS2.getRinner(), saddlesDS2.getZinner(), saddlesDS2.getRouter(), saddlesDS2.getZouter(), saddlesDS2.getToroidalExtent()});
		saveSensorInfo(path+outputSubdir+"/sensors/fluxloops", fluxloopsDS2.getNames(), writeValues ? fluxloopObservations : null, new double[][]{OneLiners.fillArray(1.0, fluxloopsDS2.getR().length), fluxloopsDS2.getR(), fluxloopsDS2.getZ()});
	}
	
	/**
	 * Walks set → circuits → elements → filaments and writes one line "circuit element filament"
	 * to names.txt and one row R, Z, width, height to pos.bin per filament, in the same order, so
	 * line i matches row i. Missing names become index-based defaults such as "circuit0" or
	 * "element2". I/O and remote errors are printed, not rethrown.
	 */
	public void saveCircuits(String filePrefix, String circuitSetID) {
		XBase_PortType xbase = ServiceManager.getInstance().getXBase();
		Token token = ServiceManager.getInstance().getXBaseToken(null, null, null, null);
		
		try {
			// Creates the parent directories, since the circuits subfolder is not made anywhere
			// else.
			OneLiners.makePath(filePrefix+"names.txt");
			FileOutputStream namesFOS = new FileOutputStream(filePrefix+"names.txt");
			BinaryMatrixWriter geomWriter = new BinaryMatrixWriter(filePrefix+"pos.bin", 4);
			
			PrintWriter namesWriter = new PrintWriter(namesFOS);
			// The inner finally closes all writers even when resolving an entity or a cast fails
			// part-way, leaving partly written but closed files.
			try {
			SerialCircuitSet set = (SerialCircuitSet) xbase.getEntity(token, circuitSetID, null);
			
			SerialCircuitHolder[] holders = set.getSerialCircuit();
			int circuitIdx = 0;
			for (SerialCircuitHolder holder: holders) {
				SerialCircuitReference ref = (SerialCircuitReference) holder;
				
				SerialCircuit circuit = (SerialCircuit) xbase.resolve(token, ref.getEntityReference(), null);
			
				CircuitElementHolder[] elements = circuit.getCircuitElement();
				
				String circuitName = circuit.getName();
				// The default names use the position of the circuit in the set and of the element
				// or filament in its parent, each counter restarting per parent.
				if (circuitName == null) {
					circuitName = "circuit" + circuitIdx;
				}
				int elementIdx = 0;
				for (CircuitElementHolder element: elements) {
					CircuitElementReference elemRef = (CircuitElementReference) element;
					FilamentCoil filamentCoil = (FilamentCoil) xbase.resolve(token, elemRef.getEntityReference(), null);
					
					Filament[] filaments = filamentCoil.getFilament();
					
					String elementName = element.getName();
					if (elementName == null) {
						elementName = "element" + elementIdx;
					}
					
					int filamentIdx = 0;
					for (Filament filament: filaments) {
						// Every filament is treated as a solid circular arc; its reference point
						// gives R as the X coordinate and Z directly.
						SolidCircularArc arc = (SolidCircularArc) filament;
						String filamentName = filament.getName();
						if (filamentName == null) {
							filamentName = "filament" + filamentIdx;
						}
						namesWriter.println(circuitName + " " + elementName + " " + filamentName);
						geomWriter.writeRow(arc.getR0().getX(), arc.getR0().getZ(), arc.getWidth(), arc.getHeight());
						filamentIdx++;
					}
					
					elementIdx++;
				}
				circuitIdx++;
			}
			
			}
			finally {
				namesWriter.close();
				geomWriter.close();
				namesFOS.close();
			}
			
			
		}
		catch (RemoteException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Restores a state written by saveState. Beam currents are reloaded only for BEAMSET and only
	 * if the saved beam geometry matches exactly. Iron currents are always reloaded. Gaussian
	 * parameters come from gaussDefs.bin, and regular-interpolation knots are rebuilt from
	 * jGrid.bin. The other parameterisations only print a message for the plasma part.
	 */
	public void loadState(String path) {
		if (currentParam == CURRENT_PARAM_BEAMSET) {
			double[][] dat = BinaryMatrixFile.mustLoad(path+outputSubdir+"/plasmaBeamCurrents.bin", true);
			// deepEquals compares doubles exactly, so any change in beam layout or resolution
			// between save and load throws rather than loading currents onto the wrong beams.
			if (!Arrays.deepEquals(new double[][]{dataSrc.getPlasmaBeamR(), dataSrc.getPlasmaBeamZ(), dataSrc.getPlasmaBeamWidth(), dataSrc.getPlasmaBeamHeight()},
							  new double[][]{dat[0], dat[1], dat[2], dat[3]})) {
				throw new RuntimeException("Trying to load magnetics state but beam set does not match.");
			}
			else {
				((Multivariate)plasmaBeamCurrents).setDoubleArray(dat[4]);
			}
		}
		else {
			System.out.println("Plasma current is a simulated set, cannot load inside JetMagneticsHandler");
			// FIXME: find what kind of continuous current function we have and reload appropriately
		}
		
		// Iron currents were saved as a single array and are read back as row 0.
		double[][] dat = BinaryMatrixFile.mustLoad(path+outputSubdir+"/ironCurrents.bin", true); 
		ironCurrents.setDoubleArray(dat[0]);
		
		if (currentParam == CURRENT_PARAM_GAUSSIAN_BEAM && contFuncR != null) {
			double[][] tmp = BinaryMatrixFile.mustLoad(path+outputSubdir+"/gaussDefs.bin", true);
			contFuncR.setDoubleArray(tmp[0]);
			contFuncZ.setDoubleArray(tmp[1]);
			
			gaussBeamWR.setDoubleArray(tmp[2]);
			gaussBeamWZ.setDoubleArray(tmp[3]);
			
			contFuncJ0.setDoubleArray(tmp[4]);
		}
		else if (currentParam == CURRENT_PARAM_INTERP2D_REGULAR && contFuncR != null) {
			// Parses the jGrid layout: row 0 after its first cell is Z, column 0 below row 0 is R.
			// A 101 by 101 file gives 100 R values, 100 Z values and a 100 by 100 J table.
			double[][] jGrid = BinaryMatrixFile.mustLoad(path+outputSubdir+"/jGrid.bin", false);
			int loadNR = jGrid.length-1, loadNZ = jGrid[0].length-1;
			
			double[] loadR = new double[loadNR];
			double[] loadZ = new double[loadNZ];
			double[][] loadJ = new double[loadNR][loadNZ];
			
			System.arraycopy(jGrid[0], 1, loadZ, 0, loadNZ);
			for (int i = 0; i < loadNR; i++) {
				loadR[i] = jGrid[i+1][0];
				System.arraycopy(jGrid[i+1], 1, loadJ[i], 0, loadNZ);
			}
			
			// The saved grid can differ from the current knot grid, so J is cubic-interpolated
			// onto the present knots rather than copied.
			CubicInterpolation2D interp = new CubicInterpolation2D(loadR, loadZ, loadJ);
			
			double[] paramR = contFuncR.getDoubleArray();
			double[] paramZ = contFuncZ.getDoubleArray();
			
			// The index matrix maps each active knot to its grid (R, Z) pair, so only points
			// inside the first wall are evaluated.
			int[][] paramIdxs = interp2DJIndices.getIntegerMatrix();
			
			double[] rr = new double[paramIdxs[0].length];
			double[] zz = new double[paramIdxs[0].length];
			
			for (int i = 0; i < paramIdxs[0].length; i++) {
				rr[i] = paramR[paramIdxs[0][i]];
				zz[i] = paramZ[paramIdxs[1][i]];
			}
			
			// Only J0 is replaced; the knot grid and indices must already match the current
			// parameterisation.
			contFuncJ0.setDoubleArray(interp.eval(rr, zz));
		}
	}
	
	/**
	 * Writes sensor names as text, positions as given, and a 4 by n value matrix: observed value,
	 * predicted mean, sigma and a 1 flag per sensor. Disabled sensors get NaN in all four rows.
	 * With obsNode null the matrix stays all zeros.
	 */
	public void saveSensorInfo(String filePrefix, String[] names, Multivariate obsNode, double[][] pos) {
		String namesStr = "";
		for (String name: names) {
			namesStr += name + "\n";
		}
		OneLiners.TextToFile(filePrefix+"-names.txt", namesStr);
		BinaryMatrixFile.mustWrite(filePrefix+"-pos.bin", pos, true);
	
		double[][] vals = new double[4][names.length];
		if (obsNode != null) {
			double[] val = obsNode.getDoubleArray();
			double[] pred = obsNode.mean();
			double[] sigma = obsNode.sigma();
			
			boolean[] enable = obsNode.getEnable();
			
			// The observation arrays hold only enabled sensors, so j walks them compactly while i
			// walks all names. With enable {true, false, true}, column 0 gets val[0], column 1 is
			// NaN and column 2 gets val[1]. A null enable array means all sensors are present.
			for (int i = 0, j = 0; i < names.length; i++) {
				if (enable == null || enable[i]) {
					vals[0][i] = val[j];
					vals[1][i] = pred[j];
					vals[2][i] = sigma[j];
					vals[3][i] = 1;
					j++;
				}
				else {
					vals[0][i] = vals[1][i] = vals[2][i] = vals[3][i] = Double.NaN;
				}
			}
		}
		BinaryMatrixFile.mustWrite(filePrefix+"-vals.bin", vals, true);
	}
	
	// FIXME: relationship with visit for higher dims? thinking about similar for charge density
	
	private void removeCurrentCurrentParam() {
		// remove handler-specific current nodes
		switch (currentParam) {
			// Removes from g the nodes owned by the live parameterisation. Only BEAMSET detaches
			// its node first; the AB, external and triangle cases remove no graph nodes here. The
			// beam input of magnetics is then disconnected and the parameter fields are nulled.
			case CURRENT_PARAM_BEAMSET:
				((Node)plasmaBeamCurrents).detachNode();
				g.removeNode((Node)plasmaBeamCurrents);
				break;
				
			// Removes the density node, the J0 prior and its range nodes, and the centre and width
			// nodes.
			case CURRENT_PARAM_GAUSSIAN_BEAM:
				g.removeNode(gaussBeamJ);
				g.removeNode(contFuncJ0);
				
				g.removeNode(contFuncJ0Min);
				g.removeNode(contFuncJ0Max);
				g.removeNode(contFuncJ0Mean);
				g.removeNode(contFuncJ0Sigma2);
				
				// get rid of these later: param type check
				g.removeNode(contFuncR);
				g.removeNode(contFuncZ);
				g.removeNode(gaussBeamWR);
				g.removeNode(gaussBeamWZ);
				break;
				
			// Like the Gaussian case but without width nodes; interp2DJIndices is not added to g
			// in the switch method, so it is not removed here.
			case CURRENT_PARAM_INTERP2D_REGULAR:
				g.removeNode(interp2DJRegular);
				g.removeNode(contFuncJ0);
				
				g.removeNode(contFuncJ0Min);
				g.removeNode(contFuncJ0Max);
				g.removeNode(contFuncJ0Mean);
				g.removeNode(contFuncJ0Sigma2);
				
				g.removeNode(contFuncR);
				g.removeNode(contFuncZ);
				break;
				
			case CURRENT_PARAM_INTERP2D_TRIANGLES:
				// nothing to remove yet
				break;
				
		}
		
		// remove current from magnetics handler
		magnetics.setConnection("plasmaBeamCurrents", (Node)null);
		
		// set all to null
		plasmaBeamCurrents = null;
		
		// The fields are nulled so the null checks in saveState and loadState (aProfile,
		// contFuncR) reflect the parameterisation that follows.
		aProfile = null;
		bProfile = null;
		currentDensityAB = null;
		
		gaussBeamJ = null;
		contFuncJ0 = null;
		
		contFuncJ0Min = null;
		contFuncJ0Max = null;
		contFuncJ0Mean = null;
		contFuncJ0Sigma2 = null;

		contFuncR = null;
		contFuncZ = null;
		
		gaussBeamWR = null;
		gaussBeamWZ = null;
		
		// Callers must set a new parameterisation right after this, since every other method
		// treats INVALID as having no plasma current.
		currentParam = CURRENT_PARAM_INVALID;
	}
	
	/**
	 * Replaces any parameterisation with a multivariate normal prior over the data source's beams,
	 * using the full covariance and its inverse, and points moments back at the magnetics current.
	 */
	public void switchToInternalCurrent() {
		removeCurrentCurrentParam();
		
		// add new handler-specific current nodes
		plasmaBeamCurrents = new MultivariateNormal("Plasma Beam Currents");
		g.add((MultivariateNormal)plasmaBeamCurrents);
		
		// connect prior to data source
		((MultivariateNormal)plasmaBeamCurrents).setConnection("cov", dataSrc, "getPlasmaBeamCov");
		((MultivariateNormal)plasmaBeamCurrents).setConnection("invcov", dataSrc, "getPlasmaBeamInvCov");
		((MultivariateNormal)plasmaBeamCurrents).setConnection("mean", dataSrc, "getPlasmaBeamMean");
		
		// set magnetics current
		magnetics.setConnection("plasmaBeamCurrents", (Node)plasmaBeamCurrents);
		
		// plug into moments node
		moments.setConnection("toroidalCurrent", magnetics);
		
		currentParam = CURRENT_PARAM_BEAMSET;
	}
	
	/**
	 * The caller's array becomes the beam currents as is and is not added to g, so the caller
	 * keeps ownership.
	 */
	public void switchToExternalCurrentBeams(DoubleArray currentBeams) {
		removeCurrentCurrentParam();
		
		plasmaBeamCurrents = currentBeams;
		
		magnetics.setConnection("plasmaBeamCurrents", (Node)plasmaBeamCurrents);
		
		// plug into moments node
		moments.setConnection("toroidalCurrent", magnetics);
		
		currentParam = CURRENT_PARAM_EXTERNAL_BEAMSET;
	}
	
	/**
	 * A null density falls back to the internal beam prior. externCurrentDensity is set before
	 * removal, and removeCurrentCurrentParam leaves it alone, so writeSample and
	 * saveStateCurrentsOnly can still reach it.
	 */
	public void switchToExternalCurrent(ToroidalCurrent externCurrentParam) {
		externCurrentDensity = externCurrentParam;
		
		if (externCurrentParam == null) {
			switchToInternalCurrent();
			return;
		}
		
		removeCurrentCurrentParam();
		
		createAndConnectBeamSetSimulator((Node)externCurrentParam);
		
		// plug into moments node
		moments.setConnection("toroidalCurrent", (Node)externCurrentParam);
		
		currentParam = CURRENT_PARAM_EXTERNAL_DENSITY;
	}
	
	/**
	 * Every continuous parameterisation goes through this: the simulated set integrates the
	 * density over each beam using the data source geometry, so magnetics keeps working in beam
	 * currents whatever the density model.
	 */
	private void createAndConnectBeamSetSimulator(Node externCurrentParam) {
		plasmaBeamCurrents = new SimulatedBeamSet(4, 4);
		g.add((SimulatedBeamSet)plasmaBeamCurrents);
		((SimulatedBeamSet)plasmaBeamCurrents).setConnection("plasmaBeamR", dataSrc, "getPlasmaBeamR");
		((SimulatedBeamSet)plasmaBeamCurrents).setConnection("plasmaBeamZ", dataSrc, "getPlasmaBeamZ");
		((SimulatedBeamSet)plasmaBeamCurrents).setConnection("plasmaBeamWidth", dataSrc, "getPlasmaBeamWidth");
		((SimulatedBeamSet)plasmaBeamCurrents).setConnection("plasmaBeamHeight", dataSrc, "getPlasmaBeamHeight");
		((SimulatedBeamSet)plasmaBeamCurrents).setConnection("toroidalCurrent", externCurrentParam);
		magnetics.setConnection("plasmaBeamCurrents", (Node)plasmaBeamCurrents);
	}
	
	/**
	 * Builds two interpolation profiles a and b with nKnots knots over normalised flux 0 to 1.1
	 * (square-root or linear spacing), hard limits and first-difference priors. They are combined
	 * into a flux-function current density over a snapshot of the present flux map. The density
	 * then drives both the beam simulator and moments.
	 */
	public void switchToABCurrentParam(int nKnots, boolean sqrtKnotXs, double aFirstDiffSigma, double aUncorrelSigma, double aMin, double aMax, double bFirstDiffSigma, double bUncorrelSigma, double bMin, double bMax) {
		removeCurrentCurrentParam();

		// create interpolation profiles, which internally create nodes and connect them all
		aProfile = new InterpolationProfileHandler();
		bProfile = new InterpolationProfileHandler();
		aProfile.build(g, "a", false, currentUnit);
		bProfile.build(g, "b", false, currentUnit);
		
		if (sqrtKnotXs) {
			aProfile.cfg.setKnotXsSqrt(0, 1.1, nKnots);
		}
		else {
			aProfile.cfg.setKnotXsLinear(0, 1.1, nKnots);
		}
		
		aProfile.cfg.setKnotHardLimits(aMin, aMax);
		aProfile.cfg.setPriorFirstDiffs(aFirstDiffSigma, 0, aUncorrelSigma);
		aProfile.setPedestalAndLinear(0, -300);
		aProfile.knotVals.forceMeansAndSigmasAsTruncatedMarginals(true);
		if (sqrtKnotXs) {
			bProfile.cfg.setKnotXsSqrt(0, 1.1, nKnots);
		}
		else {
			bProfile.cfg.setKnotXsLinear(0, 1.1, nKnots);
		}
		bProfile.cfg.setKnotHardLimits(bMin, bMax);
		bProfile.cfg.setPriorFirstDiffs(bFirstDiffSigma, 0, bUncorrelSigma);
		bProfile.setPedestalAndLinear(0, -300);
		bProfile.knotVals.forceMeansAndSigmasAsTruncatedMarginals(true);
		
		currentDensityAB = new PoloidalFunctionParameterisedCurrent();
		g.add(currentDensityAB);
		currentDensityAB.setConnection("A", aProfile.profileNode);
		currentDensityAB.setConnection("B", bProfile.profileNode);
		// The base function takes copies of the grid axes and the outer flux array with the
		// present axis, LCFS and first X-point. Later flux changes are not seen until
		// updateABParam runs.
		currentDensityAB.setBaseFunc((double[])poloidalFlux.getRGrid().clone(), (double[])poloidalFlux.getZGrid().clone(), (double[][])poloidalFlux.getGridFunc().clone(),
			psiNOps.getAccurateMagneticAxisPsi(), psiNOps.getAccuratePsiLCFS(), psiNOps.getFirstXPointApprox());
		
		createAndConnectBeamSetSimulator(currentDensityAB);
		
		moments.setConnection("toroidalCurrent", currentDensityAB);
		
		currentParam = CURRENT_PARAM_AB_DENSITY;
	}
	
	/**
	 * Places nR by nZ candidate beam centres over the bounding box of the first wall, shifting
	 * even columns up by half a Z step, and keeps only those inside the wall. With Z from −2 to 2
	 * and nZ = 3, dZ = 2, so column 0 tries −1, 1, 3 and column 1 tries −2, 0, 2.
	 */
	public void switchToGaussianBeamCurrentParam(FirstWall firstwall, int nR, int nZ, double minJ0, double maxJ0, double meanJ0, double sigmaJ0) {
		// doesn't need to have a lot of beams if very much overlapping
		// but could easily constrain them so that the overlap only goes far enough to approximate second derivatives well
		// also has the problem that priors (and their values) are based on covering the transport gridpoints nicely
		
		double[] goodR = new double[nR*nZ];
		double[] goodZ = new double[nR*nZ];
		
		double[] rangeR = OneLiners.getRange(firstwall.getR());
		double[] rangeZ = OneLiners.getRange(firstwall.getZ());
		
		// Needs nR and nZ of at least 2; with 1, the spacing divides by zero.
		double dR = (rangeR[1] - rangeR[0])/(nR-1);
		double dZ = (rangeZ[1] - rangeZ[0])/(nZ-1);
		
		int k = 0;
		for (int i = 0; i < nR; i++) {
			double R = rangeR[0] + i*dR;
			for (int j = 0; j < nZ; j++) {
				double Z = rangeZ[0] + j*dZ + ((i%2==0)?dZ/2:0);
				if (firstwall.isInside(R, Z)) {
					goodR[k] = R;
					goodZ[k] = Z;
					k++;
				}
			}
		}
		
		double[] R = new double[k];
		double[] Z = new double[k];
		// Each width is 0.9 times the grid step. With dR = 0.1 m every beam gets WR = 0.09 m.
		double[] WR = OneLiners.fillArray(0.9*dR, k);
		double[] WZ = OneLiners.fillArray(0.9*dZ, k);
		
		System.arraycopy(goodR, 0, R, 0, k);
		System.arraycopy(goodZ, 0, Z, 0, k);
		
		System.out.println("Creating Gaussian beam continuous current parameterisation with " + R.length + " beams (from " + nR + " x " + nZ + ").");
		switchToGaussianBeamCurrentParam(R, Z, WR, WZ, minJ0, maxJ0, meanJ0, sigmaJ0);
	}
	
	/**
	 * Unstaggered full grid with no first-wall test. Centre (i, j) goes to index i*nZ+j; with nR =
	 * 2 and nZ = 3, index 4 is i = 1, j = 1.
	 */
	public void switchToGaussianBeamCurrentParam(double R0, double R1, int nR, double Z0, double Z1, int nZ, double minJ0, double maxJ0, double meanJ0, double sigmaJ0) {
		double[] R = new double[nR*nZ];
		double[] Z = new double[nR*nZ];
		double dR = (R1 - R0)/(nR-1);
		double dZ = (Z1 - Z0)/(nZ-1);
		double[] WR = OneLiners.fillArray(0.9*dR, nR*nZ);
		double[] WZ = OneLiners.fillArray(0.9*dZ, nR*nZ);
		for (int i = 0; i < nR; i++) {
			for (int j = 0; j < nZ; j++) {
				R[i*nZ+j] = R0 + i*dR;
				Z[i*nZ+j] = Z0 + j*dZ; 
			}
		}
		switchToGaussianBeamCurrentParam(R, Z, WR, WZ, minJ0, maxJ0, meanJ0, sigmaJ0);
	}
	
	/**
	 * Expands the scalar limits to one per beam, and squares sigma to give the variance.
	 */
	public void switchToGaussianBeamCurrentParam(double[] R, double[] Z, double[] fwhmR, double[] fwhmZ, double minJ0, double maxJ0, double meanJ0, double sigmaJ0) {
		double[] minJ0Arr = OneLiners.fillArray(minJ0, R.length);
		double[] maxJ0Arr = OneLiners.fillArray(maxJ0, R.length);
		
		double[] meanJ0Arr = OneLiners.fillArray(meanJ0, R.length);
		double[] sigma2J0Arr = OneLiners.fillArray(sigmaJ0*sigmaJ0, R.length);
		
		switchToGaussianBeamCurrentParam(R, Z, fwhmR, fwhmZ, minJ0Arr, maxJ0Arr, meanJ0Arr, sigma2J0Arr);
	}
	
	public void switchToGaussianBeamCurrentParam(double[] R, double[] Z, double[] fwhmR, double[] fwhmZ, double[] minJ0, double[] maxJ0, double[] meanJ0, double[] sigma2J0) {
		// The initial amplitudes are the present magnetics current density at the beam centres, so
		// the switch starts near the current fit.
		double[] initJ0 = magnetics.toroidalCurrentDensity(new double[][]{R, null, Z});
		
		switchToGaussianBeamCurrentParam(R, Z, fwhmR, fwhmZ, minJ0, maxJ0, meanJ0, sigma2J0, initJ0);
	}
	
	/**
	 * Creates the centre, J0 prior and width prior nodes and the Gaussian density, then connects
	 * it to the beam simulator and moments. Width priors scale the given widths: minimum 0.1×,
	 * maximum 10×, mean 1× and variance node 0.5×. A width of 0.1 m gives 0.01, 1.0, 0.1 and 0.05.
	 */
	public void switchToGaussianBeamCurrentParam(double[] R, double[] Z, double[] fwhmR, double[] fwhmZ, double[] minJ0, double[] maxJ0, double[] meanJ0, double[] sigma2J0, double[] initJ0) {
		removeCurrentCurrentParam();
		
		contFuncR = new DoubleArrayImpl(g, "gaussBeamR", R);
		contFuncZ = new DoubleArrayImpl(g, "gaussBeamZ", Z);
		
		contFuncJ0Min = new DoubleArrayImpl(g, "gaussBeamJ0Min", minJ0);
		contFuncJ0Max = new DoubleArrayImpl(g, "gaussBeamJ0Max", maxJ0);
		contFuncJ0Mean = new DoubleArrayImpl(g, "gaussBeamJ0Mean", meanJ0);
		contFuncJ0Sigma2 = new DoubleArrayImpl(g, "gaussBeamJ0Sigma2", sigma2J0);
		
		gaussBeamWRMin = new DoubleArrayImpl(g, "gaussBeamWRMin", OneLiners.arrayMultiply(fwhmR, 0.1));
		gaussBeamWRMax = new DoubleArrayImpl(g, "gaussBeamWRMax", OneLiners.arrayMultiply(fwhmR, 10));
		gaussBeamWRMean = new DoubleArrayImpl(g, "gaussBeamWRMean", OneLiners.arrayMultiply(fwhmR, 1));
		gaussBeamWRSigma2 = new DoubleArrayImpl(g, "gaussBeamWRSigma2", OneLiners.arrayMultiply(fwhmR, 0.5));
		
		gaussBeamWZMin = new DoubleArrayImpl(g, "gaussBeamWZMin", OneLiners.arrayMultiply(fwhmZ, 0.1));
		gaussBeamWZMax = new DoubleArrayImpl(g, "gaussBeamWZMax", OneLiners.arrayMultiply(fwhmZ, 10));
		gaussBeamWZMean = new DoubleArrayImpl(g, "gaussBeamWZMean", OneLiners.arrayMultiply(fwhmZ, 1));
		gaussBeamWZSigma2 = new DoubleArrayImpl(g, "gaussBeamWZSigma2", OneLiners.arrayMultiply(fwhmZ, 0.5));
		
		gaussBeamWR = new TruncatedMultivariateNormal(g, "gaussBeamWR", gaussBeamWRMean, gaussBeamWRSigma2, gaussBeamWRMin, gaussBeamWRMax, fwhmR, 2);
		gaussBeamWZ = new TruncatedMultivariateNormal(g, "gaussBeamWZ", gaussBeamWZMean, gaussBeamWZSigma2, gaussBeamWZMin, gaussBeamWZMax, fwhmZ, 2);
		contFuncJ0 = new TruncatedMultivariateNormal(g, "gaussBeamJ0", contFuncJ0Mean, contFuncJ0Sigma2, contFuncJ0Min, contFuncJ0Max, initJ0, 2);
		
		gaussBeamJ = new GaussianBeamParameterisedCurrent();
		g.add(gaussBeamJ);
		
		gaussBeamJ.setConnection("R", contFuncR);
		gaussBeamJ.setConnection("Z", contFuncZ);
		gaussBeamJ.setConnection("WR", gaussBeamWR);
		gaussBeamJ.setConnection("WZ", gaussBeamWZ);
		
		gaussBeamJ.setConnection("J0", contFuncJ0);
		
		createAndConnectBeamSetSimulator(gaussBeamJ);
		// plug into moments node
		moments.setConnection("toroidalCurrent", gaussBeamJ);
		
		currentParam = CURRENT_PARAM_GAUSSIAN_BEAM;
	}
	
	/**
	 * Returns {full R axis, full Z axis, initial J at inside points, 2 by k indices}. Only grid
	 * points inside the first wall become knots, listed with Z varying fastest, and their initial
	 * values come from the magnetics current density.
	 */
	private Object[] setupInterp2DGrid(FirstWall firstwall, int nR, int nZ) {
		double[] goodR = new double[nR*nZ];
		double[] goodZ = new double[nR*nZ];
		double[] rangeR = OneLiners.getRange(firstwall.getR());
		double[] rangeZ = OneLiners.getRange(firstwall.getZ());
		double[] R = OneLiners.linSpace(rangeR[0], rangeR[1], nR);
		double[] Z = OneLiners.linSpace(rangeZ[0], rangeZ[1], nZ);
		int[][] idxs = new int[2][nR*nZ];
		int k = 0;
		for (int i = 0; i < nR; i++) {
			for (int j = 0; j < nZ; j++) {
				if (firstwall.isInside(R[i], Z[j])) {
					goodR[k] = R[i];
					goodZ[k] = Z[j];
					idxs[0][k] = i;
					idxs[1][k] = j;
					k++;
				}
			}
		}
		
		int[][] indices = new int[2][k];
		double[] rr = new double[k];
		double[] zz = new double[k];
		
		System.arraycopy(idxs[0], 0, indices[0], 0, k);
		System.arraycopy(idxs[1], 0, indices[1], 0, k);
		System.arraycopy(goodR, 0, rr, 0, k);
		System.arraycopy(goodZ, 0, zz, 0, k);
		
		double[] initJ0 = magnetics.toroidalCurrentDensity(new double[][]{rr, null, zz});
		return new Object[]{R, Z, initJ0, indices};
	}
	
	/**
	 * Moves the regular-interpolation knots to a new grid while keeping the same nodes, so their
	 * connections stay valid. The new limits and prior copy element 0 of the old arrays to every
	 * knot, so any per-knot bounds are replaced by that one value.
	 */
	public void changeInterp2DGrid(FirstWall firstwall, int nR, int nZ) {
		Object[] ret = setupInterp2DGrid(firstwall, nR, nZ);
		double[] R = (double[]) ret[0];
		double[] Z = (double[]) ret[1];
		double[] initJ0 = (double[]) ret[2];
		int[][] idxs = (int[][]) ret[3];
		
		double[] minJ0Arr = OneLiners.fillArray(contFuncJ0Min.getDoubleArray()[0], initJ0.length);
		double[] maxJ0Arr = OneLiners.fillArray(contFuncJ0Max.getDoubleArray()[0], initJ0.length);
		double[] meanJ0Arr = OneLiners.fillArray(contFuncJ0Mean.getDoubleArray()[0], initJ0.length);
		double[] sigma2J0Arr = OneLiners.fillArray(contFuncJ0Sigma2.getDoubleArray()[0], initJ0.length);
		
		// values are in the node so don't change them, just change their arrays
		contFuncR.setDoubleArray(R);
		contFuncZ.setDoubleArray(Z);
		
		contFuncJ0Min.setDoubleArray(minJ0Arr);
		contFuncJ0Max.setDoubleArray(maxJ0Arr);
		contFuncJ0Mean.setDoubleArray(meanJ0Arr);
		contFuncJ0Sigma2.setDoubleArray(sigma2J0Arr);
		
		interp2DJIndices.setIntegerMatrix(idxs);
		
		contFuncJ0.setDoubleArray(initJ0);
	}
	
	/**
	 * Puts one knot per plasma beam, indexed on a grid spaced (max−min)/n, so the grid starts at
	 * the minimum and ends one step short of the maximum. With R from 1.8 to 4.0 and 10 cells, dr
	 * = 0.22 and the grid runs 1.8 to 3.78.
	 */
	public void switchToInterp2DCurrentAlignedToBeams(double minJ0, double maxJ0, double meanJ0, double sigmaJ0) {
		int nR = dataSrc.getPlasmaNumR();
		int nZ = dataSrc.getPlasmaNumZ();
		double R0 = dataSrc.getPlasmaMinR(),
			R1 = dataSrc.getPlasmaMaxR(),
			Z0 = dataSrc.getPlasmaMinZ(),
			Z1 = dataSrc.getPlasmaMaxZ();
		double[] beamR = dataSrc.getPlasmaBeamR(),
			beamZ = dataSrc.getPlasmaBeamZ(),
			beamW = dataSrc.getPlasmaBeamWidth(),
			beamH = dataSrc.getPlasmaBeamHeight();
		double[] initJ = plasmaBeamCurrents.getDoubleArray();
		
		double dr = (R1-R0)/nR, dz = (Z1-Z0)/nZ;
		
		double[] gridR = new double[nR],
			gridZ = new double[nZ];

		for (int i = 0; i < nR; i++) gridR[i] = R0 + i*dr;
		for (int i = 0; i < nZ; i++) gridZ[i] = Z0 + i*dz;

		int[][] idxs = new int[2][beamR.length];
		for (int i = 0; i < beamR.length; i++) {
			idxs[0][i] = OneLiners.getNearestLowerIndex(gridR, beamR[i]);
			idxs[1][i] = OneLiners.getNearestLowerIndex(gridZ, beamZ[i]);
			// Beam currents become densities by dividing by beam area. A current of 0.5 in a 0.1
			// by 0.2 m beam gives 25. The division is applied to the array returned by
			// getDoubleArray.
			initJ[i]/=(beamW[i]*beamH[i]);  // convert to 2D current density
		}
		
		double[] minJ0Arr = OneLiners.fillArray(minJ0, initJ.length);
		double[] maxJ0Arr = OneLiners.fillArray(maxJ0, initJ.length);
		
		double[] meanJ0Arr = OneLiners.fillArray(meanJ0, initJ.length);
		double[] sigma2J0Arr = OneLiners.fillArray(sigmaJ0*sigmaJ0, initJ.length);
		
		switchToInterp2DCurrentParam(gridR, gridZ, minJ0Arr, maxJ0Arr, meanJ0Arr, sigma2J0Arr, initJ, idxs);
		
		// Since interp these need to be higher than the interp grid resolution
		continousCurrentSaveStateGridNR = 3*nR;
		continousCurrentSaveStateGridNZ = 3*nZ;
	}
	
	/**
	 * Same as changeInterp2DGrid's grid setup, but builds a new parameterisation with scalar
	 * limits and prior expanded over the inside points only.
	 */
	public void switchToInterp2DCurrentParamInsideFirstwall(FirstWall firstwall, int nR, int nZ, double minJ0, double maxJ0, double meanJ0, double sigmaJ0) {
		Object[] ret = setupInterp2DGrid(firstwall, nR, nZ);
		double[] R = (double[]) ret[0];
		double[] Z = (double[]) ret[1];
		double[] initJ0 = (double[]) ret[2];
		int[][] idxs = (int[][]) ret[3];
		
		double[] minJ0Arr = OneLiners.fillArray(minJ0, initJ0.length);
		double[] maxJ0Arr = OneLiners.fillArray(maxJ0, initJ0.length);
		
		double[] meanJ0Arr = OneLiners.fillArray(meanJ0, initJ0.length);
		double[] sigma2J0Arr = OneLiners.fillArray(sigmaJ0*sigmaJ0, initJ0.length);
		
		switchToInterp2DCurrentParam(R, Z, minJ0Arr, maxJ0Arr, meanJ0Arr, sigma2J0Arr, initJ0, idxs);
		
		// Since interp these need to be higher than the interp grid resolution
		continousCurrentSaveStateGridNR = 3*nR;
		continousCurrentSaveStateGridNZ = 3*nZ;
	}
	
	/**
	 * Uses every point of the R by Z tensor grid as a knot, so the arrays have R.length*Z.length
	 * entries.
	 */
	public void switchToInterp2DCurrentParam(double[] R, double[] Z, double minJ0, double maxJ0, double meanJ0, double sigmaJ0) {
		double[] minJ0Arr = OneLiners.fillArray(minJ0, R.length*Z.length);
		double[] maxJ0Arr = OneLiners.fillArray(maxJ0, R.length*Z.length);
		
		double[] meanJ0Arr = OneLiners.fillArray(meanJ0, R.length*Z.length);
		double[] sigma2J0Arr = OneLiners.fillArray(sigmaJ0*sigmaJ0, R.length*Z.length);
		
		switchToInterp2DCurrentParam(R, Z, minJ0Arr, maxJ0Arr, meanJ0Arr, sigma2J0Arr);
	}
	
	/**
	 * Lays out knot positions and index pairs in the same Z-fastest order as setupInterp2DGrid, so
	 * position k matches index column k. Initial values come from the magnetics density.
	 */
	public void switchToInterp2DCurrentParam(double[] R, double[] Z, double[] minJ0, double[] maxJ0, double[] meanJ0, double[] sigma2J0) {
		double[] rr = new double[R.length*Z.length];
		double[] zz = new double[R.length*Z.length];
		
		int[][] idxs = new int[2][R.length*Z.length];
		
		int k = 0;
		for (int i = 0; i < R.length; i++) {
			for (int j = 0; j < Z.length; j++) {
				rr[i*Z.length+j] = R[i];
				zz[i*Z.length+j] = Z[j];
				idxs[0][k] = i;
				idxs[1][k] = j;
				k++;
			}
		}
		
		double[] initJ0 = magnetics.toroidalCurrentDensity(new double[][]{rr, null, zz});
		
		switchToInterp2DCurrentParam(R, Z, minJ0, maxJ0, meanJ0, sigma2J0, initJ0, idxs);
	}
	
	/**
	 * Creates the grid, limit and prior nodes for the knot values and an interpolating function
	 * over them, which feeds the beam simulator and moments. The interpolation only sees knots
	 * listed in idxs.
	 */
	public void switchToInterp2DCurrentParam(double[] R, double[] Z, double[] minJ0, double[] maxJ0, double[] meanJ0, double[] sigma2J0, double[] initJ0, int[][] idxs) {
		removeCurrentCurrentParam();
		
		contFuncR = new DoubleArrayImpl(g, "interp2DR", R);
		contFuncZ = new DoubleArrayImpl(g, "interp2DZ", Z);
		
		contFuncJ0Min = new DoubleArrayImpl(g, "interp2DJ0Min", minJ0);
		contFuncJ0Max = new DoubleArrayImpl(g, "inter2DJ0Max", maxJ0);
		contFuncJ0Mean = new DoubleArrayImpl(g, "interp2DJ0Mean", meanJ0);
		contFuncJ0Sigma2 = new DoubleArrayImpl(g, "interp2DJ0Sigma2", sigma2J0);
		
		contFuncJ0 = new TruncatedMultivariateNormal(g, "cubic2DJ0", contFuncJ0Mean, contFuncJ0Sigma2, contFuncJ0Min, contFuncJ0Max, initJ0, 2);
		
		interp2DJIndices = new IntegerMatrixImpl("interp2dJ", idxs);
		
		interp2DJRegular = new Interpolation2DParameterisedFunction();
		g.add(interp2DJRegular);
		interp2DJRegular.setConnection("gridX", contFuncR);
		interp2DJRegular.setConnection("gridY", contFuncZ);
		interp2DJRegular.setConnection("activeF", contFuncJ0);
		interp2DJRegular.setConnection("indicesOfActives", interp2DJIndices);
		
		createAndConnectBeamSetSimulator(interp2DJRegular);
		
		// plug into moments node
		moments.setConnection("toroidalCurrent", interp2DJRegular);
		
		currentParam = CURRENT_PARAM_INTERP2D_REGULAR;
	}
	
	/**
	 * Unlike the other scalar overloads, this one takes the variance directly and does not square
	 * it. The triangulation nodes are the given scattered points themselves.
	 */
	public void switchToInterp2DTriangleCurrentParam(double[] R, double[] Z, double minJ0, double maxJ0, double meanJ0, double sigma2J0) {
		double[] minJ0Arr = OneLiners.fillArray(minJ0, R.length);
		double[] maxJ0Arr = OneLiners.fillArray(maxJ0, R.length);
	
		double[] meanJ0Arr = OneLiners.fillArray(meanJ0, R.length);
		double[] sigma2J0Arr = OneLiners.fillArray(sigma2J0, R.length);
	
		double[] initJ0 = magnetics.toroidalCurrentDensity(new double[][]{R, null, Z});
	
		switchToInterp2DTriangleCurrentParam(R, Z, minJ0Arr, maxJ0Arr, meanJ0Arr, sigma2J0Arr, initJ0);
	}
	
	public void switchToInterp2DTriangleCurrentParam(double[] R, double[] Z, double[] minJ0, double[] maxJ0, double[] meanJ0, double[] sigma2J0, double[] initJ0) {
		removeCurrentCurrentParam();
		
		contFuncR = new DoubleArrayImpl(g, "interp2DR", R);
		contFuncZ = new DoubleArrayImpl(g, "interp2DZ", Z);
		
		contFuncJ0Min = new DoubleArrayImpl(g, "interp2DJ0Min", minJ0);
		contFuncJ0Max = new DoubleArrayImpl(g, "inter2DJ0Max", maxJ0);
		contFuncJ0Mean = new DoubleArrayImpl(g, "interp2DJ0Mean", meanJ0);
		contFuncJ0Sigma2 = new DoubleArrayImpl(g, "interp2DJ0Sigma2", sigma2J0);
		
		contFuncJ0 = new TruncatedMultivariateNormal(g, "cubic2DJ0", contFuncJ0Mean, contFuncJ0Sigma2, contFuncJ0Min, contFuncJ0Max, initJ0, 2);
		
		interp2DJTriangles = new TriangleInterpolation2DNode("TriangleCurrentInterp", 0.0);  // need to work out relevant params for this - for now 0 trusts in new priors on currents
		g.add(interp2DJTriangles);
		interp2DJTriangles.setConnection("X", contFuncR);
		interp2DJTriangles.setConnection("Y", contFuncZ);
		interp2DJTriangles.setConnection("Z", contFuncJ0);
		
		// The adapter presents the triangulated scalar function as a ToroidalCurrent, so the beam
		// simulator, moments and writeSample can treat it like the other densities.
		trianglesCurrentAdapter = new Scalar2DToroidalCurrentAdapter(g, "Scalar2DToroidalCurrentAdapter", interp2DJTriangles);
		createAndConnectBeamSetSimulator(trianglesCurrentAdapter);
		
		// plug into moments node
		moments.setConnection("toroidalCurrent", trianglesCurrentAdapter);
		
		currentParam = CURRENT_PARAM_INTERP2D_TRIANGLES;
	}
	
	/**
	 * Refreshes the AB base function from the current flux map, for use after the flux has
	 * changed. It deep-copies the 2D flux array.
	 */
	public void updateABParam() {
		currentDensityAB.setBaseFunc(
			(double[])poloidalFlux.getRGrid().clone(),
			(double[])poloidalFlux.getZGrid().clone(),
			OneLiners.copyArray(poloidalFlux.getGridFunc()),
			psiNOps.getAccurateMagneticAxisPsi(),
			psiNOps.getAccuratePsiLCFS(),
			psiNOps.getFirstXPointApprox());
	}
	
	/**
	 * FIXME: move physical constants somewhere
	 */
	public void initABCurrentFromPpFFp(ScalarFunction1D pprime, ScalarFunction1D ffprime) {
		// Needs the AB parameterisation. Knot values of a are p' at the knot flux values scaled by
		// pPrime unit/currentUnit, and those of b are FF' scaled by mu0·ffPrime unit/currentUnit.
		double ffpUnit = ServiceManager.getInstance().getUnitManager().getUnit("ffPrime");
		
		double ppUnit = ServiceManager.getInstance().getUnitManager().getUnit("pPrime");
		
		double[] psiN = aProfile.cfg.getKnotX();
		
		double[] y = pprime.eval(psiN);
		y = OneLiners.arrayMultiply(y, ppUnit/currentUnit);
		aProfile.knotVals.setDoubleArray(y);
		
		// b
		psiN = bProfile.cfg.getKnotX();
		
		y = ffprime.eval(psiN);
		y = OneLiners.arrayMultiply(y, (mu0*ffpUnit)/currentUnit);
		bProfile.knotVals.setDoubleArray(y);
	}
	
	/**
	 * Sets every beam to the current that density over its area would carry: 1e6 with a 0.1 by 0.1
	 * m beam gives 1e4. The values are written into the array from getDoubleArray, and setChanged
	 * then notifies the node.
	 */
	public void setFlatCurrentDensity(double currentDensity) {
		if (!(plasmaBeamCurrents instanceof Multivariate)) throw new RuntimeException("Cannot set currents - not plasma beam parameterisation");
		
		double[] I = plasmaBeamCurrents.getDoubleArray();
		double[] w = dataSrc.getPlasmaBeamWidth();
		double[] h = dataSrc.getPlasmaBeamHeight();
		
		for (int i = 0; i < I.length; i++) {
			I[i] = currentDensity*w[i]*h[i];  
		}
		
		((ProbabilityNode)plasmaBeamCurrents).setChanged();
	}
	
	/**
	 * Reads the current density at each beam centre from an equilibrium reconstruction, through a
	 * file cache. It scales the beam currents so their total matches the plasma current signal,
	 * then converts to currentUnit. If the reconstruction totals 2.0e6 and the signal gives 2.2e6,
	 * each beam is multiplied by 1.1.
	 */
	public void setCurrentsFromEfit(int pulse, double time, String dda, String uid, int seq) {
		// FIXME - correctly do seq param
		if (!(plasmaBeamCurrents instanceof Multivariate)) throw new RuntimeException("Cannot set currents - not plasma beam parameterisation");
		Equilibrium equ = null;
		// TODO: remove duplication with EquilibriumDataSourceJET
		
		JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
		double tEFIT;
		// The local flush route is used when enabled globally, otherwise the MDSplus route. Both
		// report the reconstruction time actually used, which names the cache file.
		if (EfitFlushBJPsi.getLocalFlushEnable()) {
			equ = new JavaFlushExternal(jmds, pulse, time, dda, uid, 0);
			tEFIT = ((JavaFlushExternal)equ).getTime();
		}
		else {
			equ = new JavaFlushByMDSPlus(jmds, pulse, time, dda, uid, 0);
			tEFIT = ((JavaFlushByMDSPlus)equ).getTime();
		}
		// The time is formatted with at least two integer digits and three decimals: 47.5 gives
		// "47.500" and 5.25 gives "05.250".
		String efitTStr = (new DecimalFormat("#00.000")).format(tEFIT);
		
		// A readable inhibit file whose first value is 1 stops cache writes. A missing or
		// unreadable file leaves writes allowed.
		boolean equCacheWriteInhibit = false;
		try  {
			double[][] cacheInfo = AsciiMatrixFile.load(jmds.getCacheRoot() + "/" + "equCacheWriteInhibit", false);
			if (cacheInfo[0][0] == 1) {
				equCacheWriteInhibit = true;
				System.out.println("EquCache write inhibit active.");
			}
		}
		catch (IOException err) {
			equCacheWriteInhibit = false;
		}
				
		// Default dda ("efit" or null) and uid ("jetppf" or null) add no suffix, so pulse 12345 at
		// 47.5 s gives cacheRoot/jet/12345/equCache/47.500.bin. Other values append "-dda" and/or
		// "-uid" to the directory name.
		String equCacheRoot = jmds.getCacheRoot() + "/" + "jet" + "/" + pulse + "/equCache" + 
			((dda==null || dda.equalsIgnoreCase("efit")) ? "" : "-" + dda) +
			((uid==null || uid.equalsIgnoreCase("jetppf")) ? "" : "-" + uid) + "/" +
			efitTStr + ".bin";
		equ = new EquilibriumCache(equCacheRoot, equ, equCacheWriteInhibit);
		
		double[] R = dataSrc.getPlasmaBeamR();
		double[] Z = dataSrc.getPlasmaBeamZ();
		double[] w = dataSrc.getPlasmaBeamWidth();
		double[] h = dataSrc.getPlasmaBeamHeight();
		
		// Row 1 of the result is used as the current density at each (R, Z).
		double[][] req = equ.multiJ(R, Z);
		
		double[] I = plasmaBeamCurrents.getDoubleArray();
		
		double flushIp = 0;
		for (int i = 0; i < R.length; i++) {
			// The total is summed in raw units before the currentUnit division, so the ratio with
			// the signal current is unit-consistent.
			flushIp += req[1][i]*w[i]*h[i];
		}
		System.out.println("setCurrentsFromEfit(): Ip from flush = " + flushIp);
		double ppfIP = getPPFPlasmaCurrent(pulse, time);
		double currentUnit = ServiceManager.getInstance().getUnitManager().getUnit("Current");
		for (int i = 0; i < R.length; i++) {
			I[i] = req[1][i]*w[i]*h[i]/currentUnit;
			I[i] *= ppfIP/flushIp;
		}
		
		((ProbabilityNode)plasmaBeamCurrents).setChanged();
	}
	
	/**
	 * Samples normalised flux from the cached reconstruction on a 120 by 200 grid (R 1.8–4.2, Z
	 * −2–2, steps about 0.0202 and 0.0201 m). It maps the values back to flux with the axis and
	 * boundary values at the same time, then derives beam currents with setCurrentsFromPsi.
	 */
	public void setCurrentsFromEfitPsiFlush(int pulse, double time, String dda, String uid, int seq) {
		if (!(plasmaBeamCurrents instanceof Multivariate)) throw new RuntimeException("Cannot set currents - not plasma beam parameterisation");
		Equilibrium equ = null;
		// TODO: remove duplication with EquilibriumDataSourceJET
		
		JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
		double tEFIT;
		if (EfitFlushBJPsi.getLocalFlushEnable()) {
			equ = new JavaFlushExternal(jmds, pulse, time, dda, uid, seq);
			tEFIT = ((JavaFlushExternal)equ).getTime();
		}
		else {
			equ = new JavaFlushByMDSPlus(jmds, pulse, time, dda, uid, seq);
			tEFIT = ((JavaFlushByMDSPlus)equ).getTime();
		}
		String efitTStr = (new DecimalFormat("#00.000")).format(tEFIT);
		
		boolean equCacheWriteInhibit = false;
		try  {
			double[][] cacheInfo = AsciiMatrixFile.load(jmds.getCacheRoot() + "/" + "equCacheWriteInhibit", false);
			if (cacheInfo[0][0] == 1) {
				equCacheWriteInhibit = true;
				System.out.println("EquCache write inhibit active.");
			}
		}
		catch (IOException err) {
			equCacheWriteInhibit = false;
		}
				
		String equCacheRoot = jmds.getCacheRoot() + "/" + "jet" + "/" + pulse + "/equCache" + 
			((dda==null || dda.equalsIgnoreCase("efit")) ? "" : "-" + dda) +
			((uid==null || uid.equalsIgnoreCase("jetppf")) ? "" : "-" + uid) + "/" +
			efitTStr + ".bin";
		equ = new EquilibriumCache(equCacheRoot, equ, equCacheWriteInhibit);
		
		double[] psiNorm = getEfitFluxNormalisation(pulse, time);
		
		double R0 = 1.8, R1= 4.2, Z0 = -2, Z1 = 2;
		int nR = 120, nZ = 200;
		double[] gR = OneLiners.linSpace(R0, R1, nR), gZ = OneLiners.linSpace(Z0, Z1, nZ);
		double[][] gPsi = new double[nR][nZ];
		
		System.out.print("Making " + (nR*nZ) + " psi requests: ");
		for (int i = 0; i < nR; i++) {
			gPsi[i] = equ.multiPsi(OneLiners.fillArray(gR[i], nZ), gZ);
			for (int j = 0; j < nZ; j++) {
				// Maps normalised flux to flux linearly: with axis −1 and boundary 0, a normalised
				// value of 0.5 gives −0.5.
				gPsi[i][j] = psiNorm[0]+gPsi[i][j]*(psiNorm[1]-psiNorm[0]);
			}
			System.out.print(".");
		}
		System.out.print("Flush psi requests done.\nInitiing interp grid... ");
		// Copies of the grid and flux are written to temporary files each call.
		BinaryMatrixFile.mustWrite("/tmp/flushR.bin", gR);
		BinaryMatrixFile.mustWrite("/tmp/flushZ.bin", gZ);
		BinaryMatrixFile.mustWrite("/tmp/flushPsi.bin", gPsi, true);

		setCurrentsFromPsi(gR, gZ, gPsi);
		
		double[] R = dataSrc.getPlasmaBeamR();
		double[] Z = dataSrc.getPlasmaBeamZ();
		double[] I = plasmaBeamCurrents.getDoubleArray();
		
		for (int i = 0; i < R.length; i++) {
		}

		
		System.out.println("Ip from PPF = " + getPPFPlasmaCurrent(pulse, time));
	}

	
	/**
	 * Reads one time slice, nearest to the requested time, of a packed signal: [nR, nZ, R values,
	 * Z values, flux values], with flux stored R-major and Z fastest. With nR = 2 and nZ = 3, the
	 * flux at (R1, Z0) is at offset 2+2+3+3 = 10.
	 */
	public void setCurrentsFromEfitPsiGSLT(int pulse, double time, String dda, String uid, int seq) {
		if (!(plasmaBeamCurrents instanceof Multivariate)) throw new RuntimeException("Cannot set currents - not plasma beam parameterisation");
		
		JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();

		PPF gsltPPF = (PPF)jmds.getSig(new PPFDesc(pulse, dda, "gslt", uid, seq));
		double[] t = (double[])gsltPPF.getTVectorAsType(double.class);
		int tIdx = OneLiners.getNearestIndex(t, time);
		
		double[][] gsltDataAll = (double[][])gsltPPF.getDataAsType(double.class);
		
		double[] gsltData = new double[gsltDataAll.length];
		
		for (int i = 0; i < gsltDataAll.length; i++) gsltData[i] = gsltDataAll[i][tIdx];
		
		int nR = (int)gsltData[0], nZ = (int)gsltData[1];
		double[] gR = new double[nR], gZ = new double[nZ];
		
		System.arraycopy(gsltData, 2, gR, 0, nR);
		System.arraycopy(gsltData, 2+nR, gZ, 0, nZ);
		
		double[][] gPsi = new double[nR][nZ];
		for (int i = 0; i < nZ; i++) {
			for (int j = 0; j < nR; j++) {
				gPsi[j][i] = gsltData[2+nR+nZ+(j*nZ+i)];
			}
		}
		
		BinaryMatrixFile.mustWrite("/tmp/gsltR.bin", gR);
		BinaryMatrixFile.mustWrite("/tmp/gsltZ.bin", gZ);
		BinaryMatrixFile.mustWrite("/tmp/gsltPsi.bin", gPsi, true);

		setCurrentsFromPsi(gR, gZ, gPsi);
		
		System.out.println("Ip from PPF = " + getPPFPlasmaCurrent(pulse, time));
	}
	
	/**
	 * Reads flux and its R and Z axes from three signals at the time nearest to the request. Axes
	 * come from the first column of the R and Z signals. Flux rows are indexed Z-major with R
	 * fastest, so with nR = 2 the value at (R0, Z1) is row 2.
	 */
	public void setCurrentsFromEfitPsiPPF(int pulse, double time, String dda, String uid, int seq) {
		if (!(plasmaBeamCurrents instanceof Multivariate)) throw new RuntimeException("Cannot set currents - not plasma beam parameterisation");
		
		JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();

		PPF psiPPF = (PPF)jmds.getSig(new PPFDesc(pulse, dda, "psi", uid, seq));
		PPF psirPPF = (PPF)jmds.getSig(new PPFDesc(pulse, dda, "psir", uid, seq));
		PPF psizPPF = (PPF)jmds.getSig(new PPFDesc(pulse, dda, "psiz", uid, seq));
		
		double[] t = (double[])psiPPF.getTVectorAsType(double.class);
		int tIdx = OneLiners.getNearestIndex(t, time);
		
		double[][] RData = (double[][])psirPPF.getDataAsType(double.class);
		double[][] ZData = (double[][])psizPPF.getDataAsType(double.class);
		int nR = RData.length, nZ = ZData.length;
		
		double[] gR = new double[nR], gZ = new double[nZ];
		
		for (int i = 0; i < nR; i++) gR[i] = RData[i][0];
		for (int i = 0; i < nZ; i++) gZ[i] = ZData[i][0];
		
		float[][] psiDataAll = (float[][])psiPPF.getData();
		
		double[][] gPsi = new double[nR][nZ];
		for (int i = 0; i < nR; i++) {
			for (int j = 0; j < nZ; j++) {
				gPsi[i][j] = psiDataAll[(j*nR+i)][tIdx];
			}
		}
		
		BinaryMatrixFile.mustWrite("/tmp/gsltR.bin", gR);
		BinaryMatrixFile.mustWrite("/tmp/gsltZ.bin", gZ);
		BinaryMatrixFile.mustWrite("/tmp/gsltPsi.bin", gPsi, true);
		
		setCurrentsFromPsi(gR, gZ, gPsi);

		System.out.println("Ip from PPF = " + getPPFPlasmaCurrent(pulse, time));
	}
	
	/**
	 * Fits a bicubic interpolant to the flux and evaluates it at each beam centre and ±1 mm in R
	 * and Z. From these it takes the current density by centred finite differences, multiplies by
	 * beam area for the beam current and divides by currentUnit. The printed total is in raw
	 * units, before that division.
	 */
	public void setCurrentsFromPsi(double[] gR, double[] gZ, double[][] gPsi) {

		CubicInterpolation2D interp = new CubicInterpolation2D(gR, gZ, gPsi);

		System.out.print("Done.\nCalcing derivatives... ");
		double[] R = dataSrc.getPlasmaBeamR();
		double[] Z = dataSrc.getPlasmaBeamZ();
		double[] w = dataSrc.getPlasmaBeamWidth();
		double[] h = dataSrc.getPlasmaBeamHeight();
		double[] I = plasmaBeamCurrents.getDoubleArray();
		
		double totalCurrent = 0;
		
		double dR = 0.001, dZ = 0.001;
		double[] der = new double[3];
		
		for (int i = 0; i < R.length; i++) {
			double psi = interp.eval(R[i], Z[i], der);
			double psiRp = interp.eval(R[i]+dR, Z[i]), psiRm = interp.eval(R[i]-dR, Z[i]);
			double psiZp = interp.eval(R[i], Z[i]+dZ), psiZm = interp.eval(R[i], Z[i]-dZ);
			
			// finite difference second derivatives of psi
			double J1 = -1/mu0*(((1/(R[i]+dR/2))*((psiRp-psi)/dR) - (1/(R[i]-dR/2))*((psi-psiRm)/dR))/dR);
			double J2 = -1/(mu0*R[i])*((psiZp-psi)/dZ - (psi-psiZm)/dZ)/dZ;
			
			double J = J1 + J2;
			I[i] = J*w[i]*h[i];
			totalCurrent += I[i];
		}
		System.out.println(" Done.\nTotal Ip from derivatives = " + totalCurrent + "\n");
		
		double currentUnit = ServiceManager.getInstance().getUnitManager().getUnit("Current");
		
		for (int i = 0; i < R.length; i++) {
			I[i] /= currentUnit;
		}
		
		((ProbabilityNode)plasmaBeamCurrents).setChanged();
	}
	
	
	/**
	 * low and high are used as given for every element, with no area scaling. Nodes are created
	 * on the first call and updated in place on later calls; every call connects them to the
	 * current node.
	 */
	public void setCurrentsTypicalRanges(double low, double high) {
		// The arrays are sized from the live node, so they match however many beams or knots it
		// has. Only BEAMSET, GAUSSIAN_BEAM and INTERP2D_REGULAR are accepted; any other
		// parameterisation throws before anything changes.
		if (currentParam == CURRENT_PARAM_BEAMSET) {
			int n = plasmaBeamCurrents.getDoubleArray().length; 
			double[] typMin = new double[n];
			double[] typMax = new double[n];
	
			for (int i = 0; i < n; i++) {
				typMin[i] = low;
				typMax[i] = high;
			}
			
			if (plasmaCurrentTypMins == null) {
				plasmaCurrentTypMins = new DoubleArrayImpl(g, "plasmaCurrentTypMins", typMin); 
				((MultivariateNormal)plasmaBeamCurrents).setConnection("typicalMinimum", plasmaCurrentTypMins);
			}
			else {
				plasmaCurrentTypMins.setDoubleArray(typMin);
				((MultivariateNormal)plasmaBeamCurrents).setConnection("typicalMinimum", plasmaCurrentTypMins);
			}
			
			if (plasmaCurrentTypMaxs == null) {
				plasmaCurrentTypMaxs = new DoubleArrayImpl(g, "plasmaCurrentTypMaxs", typMax); 
				((MultivariateNormal)plasmaBeamCurrents).setConnection("typicalMaximum", plasmaCurrentTypMaxs);
			}
			else {
				plasmaCurrentTypMaxs.setDoubleArray(typMax);
				((MultivariateNormal)plasmaBeamCurrents).setConnection("typicalMaximum", plasmaCurrentTypMaxs);
			}
		}
		else if (currentParam == CURRENT_PARAM_GAUSSIAN_BEAM || currentParam == CURRENT_PARAM_INTERP2D_REGULAR) {
			int n = contFuncJ0.getDoubleArray().length; 
			double[] typMin = new double[n];
			double[] typMax = new double[n];
	
			for (int i = 0; i < n; i++) {
				typMin[i] = low;
				typMax[i] = high;
			}
			
			// The J0 range nodes persist across parameter switches, so a later call reuses them
			// and reconnects them to the new contFuncJ0.
			if (contFuncJ0TypMins == null) {
				contFuncJ0TypMins = new DoubleArrayImpl(g, "contFuncJ0TypMins", typMin);
				contFuncJ0.setConnection("typicalMinimum", contFuncJ0TypMins);
			}
			else {
				contFuncJ0TypMins.setDoubleArray(typMin);
				contFuncJ0.setConnection("typicalMinimum", contFuncJ0TypMins);
			}
			
			if (contFuncJ0TypMaxs == null) {
				contFuncJ0TypMaxs = new DoubleArrayImpl(g, "plasmaCurrentTypMaxs", typMax); 
				contFuncJ0.setConnection("typicalMaximum", contFuncJ0TypMaxs);
			}
			else {
				contFuncJ0TypMaxs.setDoubleArray(typMax);
				contFuncJ0.setConnection("typicalMaximum", contFuncJ0TypMaxs);
			}
		}
		else {
			throw new IllegalArgumentException("Cannot set current ranges for this parameterisation ("+currentParam+").");
		}
	}
	
	// set the min/max of the truncated multivariate normal
	public void setCurrentsHardLimits(double low, double high) {
		// low and high are current densities. Each beam's limit is density times beam area divided
		// by currentUnit, so larger beams get proportionally wider limits. The nodes are connected
		// only when first created; later calls update their values without reconnecting.
		if (!(plasmaBeamCurrents instanceof Multivariate)) throw new RuntimeException("Cannot set currents hard limits - not plasma beam parameterisation");
		
		int n = plasmaBeamCurrents.getDoubleArray().length; 
		double[] W = dataSrc.getPlasmaBeamWidth();
		double[] H = dataSrc.getPlasmaBeamHeight();
		double[] min = new double[n];
		double[] max = new double[n];

		for (int i = 0; i < n; i++) {
			min[i] = low*W[i]*H[i]/currentUnit;
			max[i] = high*W[i]*H[i]/currentUnit;
		}
		
		if (plasmaCurrentMins == null) {
			plasmaCurrentMins = new DoubleArrayImpl(g, "plasmaCurrentMins", min); 
			((TruncatedMultivariateNormal)plasmaBeamCurrents).setConnection("low", plasmaCurrentMins);
		}
		else {
			plasmaCurrentMins.setDoubleArray(min);
		}
		
		if (plasmaCurrentMaxs == null) {
			plasmaCurrentMaxs = new DoubleArrayImpl(g, "plasmaCurrentMaxs", max); 
			((TruncatedMultivariateNormal)plasmaBeamCurrents).setConnection("high", plasmaCurrentMaxs);
		}
		else {
			plasmaCurrentMaxs.setDoubleArray(max);
		}
	}

	/**
	 * Centres the iron ranges on the midpoint c of the present iron currents, with span l: hard
	 * limits c±5l and typical limits c±2l. For currents from −2 to 4, c = 1 and l = 6, giving hard
	 * −29 to 31 and typical −11 to 13. If all currents are equal, l = 0 and every bound collapses
	 * to c.
	 */
	public void setIronCurrentRangesToApproxCurrent() {
		double[] I = ironCurrents.getDoubleArray();
		
		double[] range = OneLiners.getRange(I);
		double c = (range[0] + range[1])/2;
		double l = range[1] - range[0];
		
		double[] min = new double[I.length];
		double[] max = new double[I.length];
		double[] typMin = new double[I.length];
		double[] typMax = new double[I.length];
		
		System.out.println("Iron Currents max range: " + range[0] +  " - " + range[1]);
		for (int i = 0; i < I.length; i++) {
			min[i] = c-5*l;
			max[i] = c+5*l;
			typMin[i] = c-2*l;
			typMax[i] = c+2*l;
		}
		
		if (ironCurrentMins == null) {
			ironCurrentMins = new DoubleArrayImpl(g, "ironCurrentMins", min);
			ironCurrents.setConnection("low", ironCurrentMins);
		}
		else {
			ironCurrentMins.setDoubleArray(min);
		}
		
		if (ironCurrentMaxs == null) {
			ironCurrentMaxs = new DoubleArrayImpl(g, "ironCurrentMaxs", max); 
			ironCurrents.setConnection("high", ironCurrentMaxs);
		}
		else {
			ironCurrentMaxs.setDoubleArray(max);
		}
		
		if (ironCurrentTypMins == null) {
			ironCurrentTypMins = new DoubleArrayImpl(g, "ironCurrentTypMins", typMin);
			ironCurrents.setConnection("typicalMinimum", ironCurrentTypMins);
		}
		else {
			ironCurrentTypMins.setDoubleArray(typMin);
		}
		
		if (ironCurrentTypMaxs == null) {
			ironCurrentTypMaxs = new DoubleArrayImpl(g, "ironCurrentTypMaxs", typMax); 
			ironCurrents.setConnection("typicalMaximum", ironCurrentTypMaxs);
		}
		else {
			ironCurrentTypMaxs.setDoubleArray(typMax);
		}
	}
	
	/**
	 * Opens one writer per output under path + "/mag-samples". Each data row starts with the
	 * sample ID, and header rows use ID −1 to record the axes.
	 */
	public void initSampling(String path) {
		sampleOutputPsiGridR = poloidalFlux.getRGrid();
		sampleOutputPsiGridZ = poloidalFlux.getZGrid();
		
		int nGridPts = sampleOutputPsiGridR.length*sampleOutputPsiGridZ.length;
		// The psi-grid header packs nR, nZ, the R axis and the Z axis into a row of nR·nZ values.
		// This needs nR·nZ ≥ 2+nR+nZ; the default 30 by 33 grid gives 990 ≥ 65, and the rest of
		// the row stays zero.
		double[] row = new double[nGridPts];
		row[0] = sampleOutputPsiGridR.length;
		row[1] = sampleOutputPsiGridZ.length;
		System.arraycopy(sampleOutputPsiGridR, 0, row, 2, sampleOutputPsiGridR.length);
		System.arraycopy(sampleOutputPsiGridZ, 0, row, 2+sampleOutputPsiGridR.length, sampleOutputPsiGridZ.length);
		
		sampleWriterPsiGrid = new BinaryMatrixWriter(path+outputSubdir+"-samples/psiGrid.bin", nGridPts+1);
		sampleWriterPsiGrid.writeRow(-1, row);
		
		// The axis-line R positions span the flux grid's own R range, so they stay inside the grid
		// even if its bounds differ from gridR0 and gridR1.
		sampleOutputProfilesOnZMagR = OneLiners.linSpace(sampleOutputPsiGridR[0], sampleOutputPsiGridR[sampleOutputPsiGridR.length-1], nRPsiOnZmag);
		
		sampleWriterPsiOnZMag = new BinaryMatrixWriter(path+outputSubdir+"-samples/psiOnZMag.bin", nRPsiOnZmag+1);
		sampleWriterPsiOnZMag.writeRow(-1, sampleOutputProfilesOnZMagR);
		
		sampleWriterJOnZMag = new BinaryMatrixWriter(path+outputSubdir+"-samples/JOnZMag.bin", nRPsiOnZmag+1);
		sampleWriterJOnZMag.writeRow(-1, sampleOutputProfilesOnZMagR);
		
		sampleWriterFOFS = new BinaryMatrixWriter(path+outputSubdir+"-samples/fofs.bin", 2*sampleOutputFOFSMaxPoints+2);
		
		sampleOutputQProfilePsiN = OneLiners.linSpace(0, 1, nQProfilePoints);
		
		sampleWriterQProfile = new BinaryMatrixWriter(path+outputSubdir+"-samples/qProfile.bin", nQProfilePoints+1);
		sampleWriterQProfile.writeRow(-1, sampleOutputQProfilePsiN);
				
		// Five columns: sample ID, then axis flux, LCFS flux, axis R and axis Z as written in
		// writeSample.
		psiNormInfo = new BinaryMatrixWriter(path+outputSubdir+"-samples/psiNormInfo.bin", 5);
		
		sampleWriterXPoints = new BinaryMatrixWriter(path+outputSubdir+"-samples/xPoints.bin", sampleOutputMaxXPoints*2+2);
		
		// The width is fixed from the number of moments at this point, so the moments node must
		// not change length between initSampling and endSampling.
		sampleWriterMoments = new BinaryMatrixWriter(path+outputSubdir+"-samples/moments.bin", moments.getDoubleArray().length+1);
	}
	
	/**
	 * Appends one row to each sample file for the present model state, keyed by sampleID.
	 * initSampling must have run, and the psi grid must keep the size it had then.
	 */
	public void writeSample(int sampleID) {
		// FIXME: column length shoudln't be slaved to NR
		
		double[] ZZMag = OneLiners.fillArray(psiNOps.getApproxMagneticAxisZ(), nRPsiOnZmag);
		double[] yZMag = OneLiners.fillArray(0.0, nRPsiOnZmag);
		
		sampleWriterPsiOnZMag.writeRow(sampleID, psiNOps.eval(sampleOutputProfilesOnZMagR, ZZMag));
		
		double[] jOnRMag = null;
		
		double[][] pos3D = new double[][]{sampleOutputProfilesOnZMagR, yZMag, ZZMag};
		// The current density is evaluated on the same axis line as the flux. EXTERNAL_BEAMSET and
		// INVALID match no case, so no J row is written and JOnZMag.bin can have fewer rows than
		// the other files.
		switch (currentParam) {
			case CURRENT_PARAM_BEAMSET: 
				jOnRMag = magnetics.toroidalCurrentDensity(pos3D);
				break;
				
			case CURRENT_PARAM_EXTERNAL_DENSITY:
				jOnRMag = externCurrentDensity.toroidalCurrentDensity(pos3D);
				break;
				
			case CURRENT_PARAM_AB_DENSITY:
				jOnRMag = currentDensityAB.toroidalCurrentDensity(pos3D);
				break;
				
			case CURRENT_PARAM_GAUSSIAN_BEAM: 
				jOnRMag = gaussBeamJ.toroidalCurrentDensity(pos3D);
				break;
				
			case CURRENT_PARAM_INTERP2D_REGULAR: 
				jOnRMag = interp2DJRegular.eval(sampleOutputProfilesOnZMagR, ZZMag);
				break;
				
			case CURRENT_PARAM_INTERP2D_TRIANGLES: 
				jOnRMag = trianglesCurrentAdapter.toroidalCurrentDensity(pos3D);
				break;
		} 
		if (jOnRMag != null) {
			sampleWriterJOnZMag.writeRow(sampleID, jOnRMag);
		}
		
		sampleWriterPsiGrid.writeRow(sampleID, OneLiners.flatten(poloidalFlux.getGridFunc()));

		double[][] fofs = psiNOps.getFOFS();
		
		if (fofs != null) {
			// At most sampleOutputFOFSMaxPoints points are kept. A longer surface is cut to its
			// first 400 R values followed by its first 400 Z values. A missing surface is written
			// with a count of 0.
			if (fofs[0].length <= sampleOutputFOFSMaxPoints) sampleWriterFOFS.writeRowShort(Double.NaN, sampleID, fofs[0].length, fofs[0], fofs[1]);
			else {
				double[] shortData = new double[2*sampleOutputFOFSMaxPoints];
				System.arraycopy(fofs[0], 0, shortData, 0, sampleOutputFOFSMaxPoints);
				System.arraycopy(fofs[1], 0, shortData, sampleOutputFOFSMaxPoints, sampleOutputFOFSMaxPoints);
				sampleWriterFOFS.writeRowShort(Double.NaN, sampleID, sampleOutputFOFSMaxPoints, shortData);
			}
		}
		else {
			sampleWriterFOFS.writeRowShort(Double.NaN, sampleID, 0);
		}
		
		sampleWriterQProfile.writeRow(sampleID, qProfile.eval(sampleOutputQProfilePsiN));
		
		psiNormInfo.writeRow(sampleID,
			psiNOps.getAccurateMagneticAxisPsi(),
			psiNOps.getAccuratePsiLCFS(),
			psiNOps.getAccurateMagneticAxisR(),
			psiNOps.getAccurateMagneticAxisZ());
		
		// The row records the total X-point count even when only the first 10 positions fit: with
		// 12 X-points, row[1] is 12 and pairs 10 and 11 are dropped. Unused slots stay zero.
		double[][] xpts = psiNOps.getXPointsInVessel();
		double[] row = new double[sampleOutputMaxXPoints*2+2];
		
		row[0] = sampleID;
		row[1] = xpts.length;
		
		for (int i = 0; i < Math.min(xpts.length, sampleOutputMaxXPoints); i++) {
			row[2+2*i] = xpts[i][0];
			row[3+2*i] = xpts[i][1];
		}
		
		sampleWriterXPoints.writeRow(row);
		
		sampleWriterMoments.writeRow(sampleID, moments.getDoubleArray());
		
	}
	
	/**
	 * Closes every sampling writer; it must follow initSampling.
	 */
	public void endSampling() {
		sampleWriterPsiOnZMag.close();
		sampleWriterJOnZMag.close();
		sampleWriterPsiGrid.close();
		sampleWriterFOFS.close();
		sampleWriterQProfile.close();
		sampleWriterXPoints.close();
		psiNormInfo.close();

		sampleWriterMoments.close();
	}
	
	/////////////////////////////////////////
	
	public static double getPPFPlasmaCurrent(int pulse, double time) {
		// Returns the plasma current signal at the sample nearest the requested time, in the
		// signal's own units.
		JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
		PPF ipPPF = (PPF)jmds.getSig(new PPFDesc(pulse, "magn", "ipla"));
		int idx = OneLiners.getNearestIndex((double[])ipPPF.getTVectorAsType(double.class), time);
		return ((float[])ipPPF.get1DData())[idx];
	}
	
	public static double[] getEfitFluxNormalisation(int pulse, double time) {
		// Returns {axis flux, boundary flux}. The index found on the axis signal's time base is
		// used for both signals.
		JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
		PPF faxsPPF = (PPF)jmds.getSig("/jet/"+pulse+"/ppf/efit/faxs");
		PPF fbndPPF = (PPF)jmds.getSig("/jet/"+pulse+"/ppf/efit/fbnd");
		
		int idx = OneLiners.getNearestIndex((double[])faxsPPF.getTVectorAsType(double.class), time);
		double psiAxis = ((double[])faxsPPF.getDataAsType(double.class))[idx];
		double psiLCFS = ((double[])fbndPPF.getDataAsType(double.class))[idx];
		
		return new double[]{psiAxis, psiLCFS};
	}

	/**
	 * Builds a beam grid inside the first wall, optionally subdividing edge beams. It optionally
	 * adds finer beams near the given LCFS and along a vertical segment at R = 3.8 m from Z −0.5
	 * to 1.0 with 0.05 m margins. The result replaces the data source's beam set.
	 */
	public void setFancyBeamSetOld(int numBeamR, int numBeamZ, boolean doFWSubdiv, double firstWall[][], int maxNEdgeSubDiv, boolean doLCFSSubdiv, double[][] lcfs, double lcfsMarginLHS, double lcfsMarginRHS, double lcfsMinRes, boolean extraLCFSLine) {
		PlasmaModelGenerator.BeamDef beamSet;
		if (doFWSubdiv)  beamSet = PlasmaModelGenerator.generateGridInsideBoundarySubdivide(firstWall, gridR0, gridR1, numBeamR, gridZ0, gridZ1, numBeamZ, maxNEdgeSubDiv);
		else  beamSet = PlasmaModelGenerator.generateGridInsideBoundary(firstWall, gridR0, gridR1, numBeamR, gridZ0, gridZ1, numBeamZ);
		
		if (doLCFSSubdiv) {
			beamSet = PlasmaModelGenerator.generateHighResolutionEdgeGrid(beamSet, lcfs, lcfsMarginLHS, lcfsMarginRHS, lcfsMinRes);
		    
		    if (extraLCFSLine) {
		    	//add a nice narrow bit of resolution for that piesky rho<0 region
		    	double[][] extraLCFSHack = {{3.8, 3.8}, {-0.5, 1.}};
		    	beamSet = PlasmaModelGenerator.generateHighResolutionEdgeGrid(beamSet, extraLCFSHack, 0.05, 0.05, lcfsMinRes);
		    }
		}
		
	    dataSrc.setBeamSet(beamSet);
	}
	
	
	// FIXME: Move these functions into generator util?
	public void setFancyBeamSet(int numBeamR, int numBeamZ, boolean doFWSubdiv, double firstWall[][], int maxNEdgeSubDiv, boolean doLCFSSubdiv, double[][] lcfs, double lcfsMarginLHS, double lcfsMarginRHS, double lcfsMinRes, boolean extraLCFSLine) {
		// Starts from the full rectangular grid, applies the same optional LCFS and extra-line
		// refinement, then drops beams lying partly outside the first wall. The wall is applied
		// after refinement here rather than before.
		PlasmaModelGenerator.BeamDef beamSet = PlasmaModelGenerator.generateNormalGrid(gridR0, gridR1, numBeamR, gridZ0, gridZ1, numBeamZ);
		if (doLCFSSubdiv) {
			beamSet = PlasmaModelGenerator.generateHighResolutionEdgeGrid(beamSet, lcfs, lcfsMarginLHS, lcfsMarginRHS, lcfsMinRes);
		    
		    if (extraLCFSLine) {
		    	//add a nice narrow bit of resolution for that piesky rho<0 region
		    	double[][] extraLCFSHack = {{3.8, 3.8}, {-0.5, 1.}};
		    	beamSet = PlasmaModelGenerator.generateHighResolutionEdgeGrid(beamSet, extraLCFSHack, 0.05, 0.05, lcfsMinRes);
		    }
		}
		beamSet =  PlasmaModelGenerator.rejectBeamsPartlyOutsideBoundary(beamSet, firstWall);
	    dataSrc.setBeamSet(beamSet);
	    // Beam sizes are printed in centimetres, hence the factor 100.
	    System.out.println("Initialized fancy beam set of " + beamSet.r.length + " beams: " + 
	    	"Max beam size = " + (100*Algorithms.max(beamSet.dr, null)) + " x " + (100*Algorithms.max(beamSet.dz, null)) + " cm, " +
	    	"Min beam size = " + (100*Algorithms.min(beamSet.dr, null)) + " x " + (100*Algorithms.min(beamSet.dz, null)) + " cm, ");
	}
	
	// TODO: write some test cases for this confirm correct enable/disable recognition
	private void findWorstFittingEnabledSensor(int type, String[] names, MultivariateNormal obs, Object[] maxInf) {
		// The normalised residuals hold only enabled sensors, so k walks them while i walks all
		// names. The enable array must be non-null here. maxInf carries the best (type, name, χ²)
		// across calls, and a strict comparison keeps the first sensor on ties.
		double[] chi = obs.diffNormalised();
		boolean[] en = obs.getEnable();
		
		for (int i = 0, k = 0; i < names.length; i++) {
			if (en[i]) {
				if (chi[k]*chi[k] > (Double)maxInf[2]) {
					maxInf[0] = type;
					maxInf[1] = names[i];
					maxInf[2] = chi[k]*chi[k];
				}
				k++;
			}
		}
	}
		
	/**
	 * Returns {sensor type (0 pickup, 1 saddle, 2 flux loop), name, largest squared normalised
	 * residual}. It reads names from the version 2 sources. If no sensor is enabled, type and name
	 * stay null and the value stays negative infinity.
	 */
	public Object[] getWorstFittingEnabledSensor() {
		Object[] maxInf = new Object[3];
		maxInf[2] = Double.NEGATIVE_INFINITY;
		
		findWorstFittingEnabledSensor(0, pickupsDS2.getNames(), pickupObservations, maxInf);
		findWorstFittingEnabledSensor(1, saddlesDS2.getNames(), saddleObservations, maxInf);
		findWorstFittingEnabledSensor(2, fluxloopsDS2.getNames(), fluxloopObservations, maxInf);
		
		return maxInf;
	}
	
}
