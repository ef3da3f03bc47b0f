/*
 * Tests a lidar diagnostic model built for one fixed pulse and time, and writes the fitted state
 * to output folders. setUp builds a new GraphicalModel for each test: common data first, then
 * electron density and temperature profiles, then the lidar handler wired to those two profile
 * nodes. The profile nodes interpolate knot values held in the parameter nodes "ne_par" and
 * "Te_par". Each test then picks which parameters are free and sets starting values with
 * loadPPFProfiles, flatProfiles or component bounds. It then runs a MAP inversion, prior sampling
 * or a timing loop, and writes results with saveAll and dumpNeTe.
 */
package tests.lidar;

import garlenex.LinearInterpolation1D;

import java.util.List;

import junit.framework.TestCase;

import oneLiners.AsciiMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.GraphUtil;
import seed.minerva.GraphicalModel;
import seed.minerva.MAPInversion;
import seed.minerva.MinervaSettings;
import seed.minerva.Multivariate;
import seed.minerva.MultivariateNormal;
import seed.minerva.MultivariateUniform;
import seed.minerva.NegLogPdfFunction;
import seed.minerva.Node;
import seed.minerva.ProbabilityNode;
import seed.minerva.ProbabilityNodeImpl;
import seed.minerva.TruncatedMultivariateNormal;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.handlers.JetCommonHandler;
import seed.minerva.handlers.diagSystems.lidar.JetLidarTSHandler;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.Interpolation1DToAnyD;
import seed.minerva.nodetypes.ScalarND;
import seed.minerva.toBeGeneral.FixedKnot1DProfileConfig;
import seed.optimization.BracketingByParameterSpace;
import seed.optimization.ConjugateGradientDirectionFR;
import seed.optimization.CoordinateDescentDirection;
import seed.optimization.GoldenSection;
import seed.optimization.ISearchDirectionMethod;
import seed.optimization.IStoppingCondition;
import seed.optimization.LineSearchOptimizer;
import seed.optimization.MaxIterCondition;
import seed.optimization.Optimizer;
import seed.optimization.StoppingOr;
import seed.optimization.WolfeCondition;
import seed.optimization.genetic.SuperGeneticMk2;

public class BaiscTests extends TestCase {

	/**
	 * Pulse, time and diagnostic index that setUp passes to the two handlers' build calls.
	 */
	public static final int pulse = 75656;
	public static final double time = 59.126;
	public static final int diag = 1;
	
	/**
	 * Upper limits in physical units; they are divided by neUnit and TeUnit before becoming the
	 * knots' hard upper limits.
	 */
	public final double maxNe = 2.0e20;
	public final double maxTe = 12.0e3;
	
	/**
	 * Rebuilt in every setUp, so each test starts from a fresh model; JUnit 3 also creates a new
	 * instance per test method, so common is fresh too.
	 */
	GraphicalModel testBed;
	JetCommonHandler common = new JetCommonHandler();
	JetLidarTSHandler lidarSys = new JetLidarTSHandler();
	
	/**
	 * Root output folder; each test writes into its own subfolder, but dumpNeTe always writes
	 * here.
	 */
	String outPath = MinervaSettings.getTestsOutputPath() + "/lidar";

	/**
	 * Model values are physical values divided by these factors; loadPPFProfiles and flatProfiles
	 * divide by them, and dumpNeTe multiplies back.
	 */
	private static final double neUnit = ServiceManager.getInstance().getUnitManager().getUnit("ElectronDensity");
	private static final double TeUnit = ServiceManager.getInstance().getUnitManager().getUnit("ElectronTemperature");
	
	protected void setUp() throws Exception {
		super.setUp();

		testBed = new GraphicalModel("Lidar TestBed");
		
		// Fetch data.
		common.build(testBed, pulse, time);
		
		// Fetch initial Te and Ne profiles, formed by hand from specified min/mean/max quantities:
		double R0 = 1.5;
		// With nR = 80 knots spaced linearly from 1.5 to 4.5, adjacent knots are (4.5-1.5)/79 ≈
		// 0.038 apart.
		double R1 = 4.5;
		int nR = 80;
		
		// A positive zeroing sigma with a zero smoothing sigma takes the truncated Gaussian branch
		// with diagonal covariance in addNeTeRProfiles.
		double zeroNe = 2.0e21/neUnit;
		double zeroTe = 1.2e5/TeUnit;
		double smoothNe = 0.0;
		double smoothTe = 0.0;
		
		System.out.println(zeroNe + "\t" + zeroTe + "\t" + smoothNe + "\t" + smoothTe);
		
		// Both profiles must exist before the lidar handler is built, because its build call takes
		// them as inputs.
		ScalarND ne = addNeTeRProfiles(testBed, "ne", R0, R1, nR, zeroNe, smoothNe, maxNe/neUnit);
		ScalarND Te = addNeTeRProfiles(testBed, "Te", R0, R1, nR, zeroTe, smoothTe, maxTe/TeUnit);

		// Add Lidar
		lidarSys = new JetLidarTSHandler();
		// Uses the pulse and time held by the common handler rather than the class constants
		// directly.
		lidarSys.build(testBed, common.pulse, common.time, diag, ne, Te);
		
		// Writes the model graph as an SVG image, laid out left to right.
		GraphUtil.mustCreateDotImageFile(testBed, true, "svg", "-Grankdir=LR ", outPath + "/model-LidarDefaultConstruction.svg", false);

		
		// Dev, tweaks:
		lidarSys.plasmaSignalOnADCTimebase.setEvalMode(2);
	}

	
	/**
	 * Returns the <code>Interpolation1DToAnyD</code> node for a profile over
	 * <code>nNodes</code> knots spaced linearly between <code>R0</code> and <code>R1</code>.
	 * Its knot values are given by a multivariate parameter node. If
	 * <code>zeroingSigma</code> is less than or equal to zero then the parameter
	 * node is a uniform distribution. Otherwise it is a truncated Gaussian: with a
	 * diagonal covariance if <code>firstDiffSigma</code> is less than or equal to zero,
	 * else with <code>firstDiffSigma</code> as the S.D. of the FIRST differences
	 * between adjacent knots.
	 * 
	 * @param g
	 * @param name
	 * @param R0
	 * @param R1
	 * @param nNodes
	 * @param zeroingSigma
	 * @param firstDiffSigma
	 * @param max Upper hard limit of the knot values.
	 * @return
	 */
	public static Interpolation1DToAnyD addNeTeRProfiles(GraphicalModel g, String name, double R0, double R1, int nNodes, double zeroingSigma, double firstDiffSigma, double max) {
		// Nodes are named name+"_cfg" and name+"_par"; loadPPFProfiles, dumpNeTe, flatProfiles and
		// freeProfiles look them up by these names ("ne_par", "Te_cfg" and so on).
		FixedKnot1DProfileConfig cfg = new FixedKnot1DProfileConfig(name + "_cfg");
		Interpolation1DToAnyD profileNode = new Interpolation1DToAnyD(name, 0, 2, 0.0);
		g.add(cfg, profileNode);
		
		// Knot positions are set before the prior is configured, so cfg.getNKnots() further down
		// equals nNodes.
		cfg.setKnotXsLinear(R0, R1, nNodes);
		
		Multivariate knotYs;
		// A zero or negative zeroing sigma gives a uniform prior, bounded only by the low/high
		// connections below.
		if (zeroingSigma <= 0.0) {
			knotYs = new MultivariateUniform(g, name + "_par");
		} else {
			knotYs = new TruncatedMultivariateNormal(g, name + "_par");
			knotYs.setConnection("mean", cfg, "getKnotYMean");
			if (firstDiffSigma <= 0.0) {
				cfg.setPriorNormal(0.0, zeroingSigma);
				knotYs.setConnection("cov", cfg, "getKnotYCovDiag");
			} else {
				// The prior is given through an inverse covariance, and the means and sigmas are
				// forced to act as truncated marginals.
				cfg.setPriorFirstDiffs(firstDiffSigma,0.0,zeroingSigma);
				knotYs.setConnection("invcov", cfg, "getKnotYInvCov");
				((TruncatedMultivariateNormal)knotYs).forceMeansAndSigmasAsTruncatedMarginals(true);
				// Middle knot index; for 80 knots c = 40, and the printed value is the square root
				// of that diagonal element of the covariance.
				int c = cfg.getNKnots()/2;
				System.out.println("Gaussian prior for profile '" + name + "' has overall marginal sigma (profile center): " + Math.sqrt((((MultivariateNormal) knotYs).cov()[c][c])));
			}
		}
		// Applied in every branch; the low and high connections below read these limits, so knot
		// values stay within [0, max].
		cfg.setKnotHardLimits(0.0,max);
		
		knotYs.setConnection("low", cfg, "getKnotYMin");
		knotYs.setConnection("high", cfg, "getKnotYMax");
		
		knotYs.setConnection("typicalMinimum", cfg, "getKnotYTypMin");
		knotYs.setConnection("typicalMaximum", cfg, "getKnotYTypMax");
		
		profileNode.setConnection("knotXs", cfg, "getKnotX");
		// The profile reads its knot values straight from the parameter node, so changing that
		// node changes the profile.
		profileNode.setConnection("knotYs", knotYs);
		
		return profileNode;
	}
	
	/**
	 * Loads PPF profiles first, so the component sampling fit runs against plasma profiles taken
	 * from the PPF.
	 */
	public void testLidarComponentsFit() {
		
		// Initialize with PPF values.
		loadPPFProfiles();
		
		// Perform initial sampling fit for component parameters:
		lidarSys.fitSignalComponents(500, outPath + "/signalComponents",3000, common);
		
		dumpNeTe();
		
	}
	
	/**
	 * Fits the uberConst calibration with the profiles fixed at the PPF values.
	 */
	public void testLidarUberConstFit() {
		
		final int nIter = 10;
		String outDir = outPath + "/uberConst/";
		
		// Profiles are held during this short component fit, and the plasma and plasma-region
		// signal terms are then switched on.
		freeProfiles(false,false);
		lidarSys.fitSignalComponents(5);
		lidarSys.adcSignal.setEvalPlasma(true);
		lidarSys.adcSignal.setEvalPlasmaRegion(true);
		lidarSys.plasmaSignalOnADCTimebase.setEvalMode(2);
		
		// After PPF profiles are loaded, only the uberConst calibration node is left active:
		// components and other calibrations are fixed and the profiles are held.
		loadPPFProfiles();
		lidarSys.signalComponentsHandler.freeStandardSet(false);
		lidarSys.signalComponentsHandler.freeBackwall(false);
		lidarSys.calibrationsHandler.fixAll();
		lidarSys.calibrationsHandler.uberConstNode.setActive(true);
		freeProfiles(false,false);
		
		
		// Set up an Optimizer.
		
		ISearchDirectionMethod directionMethod = new CoordinateDescentDirection();
		// Each line search stops at whichever comes first, the Wolfe condition or 100 iterations;
		// search directions come from coordinate descent.
		IStoppingCondition stoppingCondition = new StoppingOr(new IStoppingCondition[]{new WolfeCondition(),new MaxIterCondition(100)});
		Optimizer lineOptimizer = new GoldenSection(stoppingCondition);
		Optimizer optimizer = new LineSearchOptimizer(null, directionMethod, lineOptimizer);
		
		// A MAP inversion from which we fetch diagnostic data of the model fit:
		MAPInversion inv = new MAPInversion(testBed, optimizer, true);
		inv.dumpParameterInformation();
		// Prints the starting objective as step 0; each later line gives the step number, the
		// objective value and the current uberConst.
		System.out.println("0 " + inv.getOptimizer().getCurrentValue());
		
		saveAll(outDir);
		
		System.out.println("Starting nonlinear inversion");
		// Ten refinement steps, with the full state saved after each one so progress can be
		// inspected.
		for (int i = 0; i < 10; i++) {
			inv.refine();
			System.out.println((i+1) + "\t" + inv.getOptimizer().getCurrentValue() + "\t" + lidarSys.calibrationsHandler.uberConstNode.getDouble());
			saveAll(outDir);

		}
		
		dumpNeTe();
	}
	
	
	public void testSimpleFit() {
		final int nIter = 100000;		
		
		String outDir = outPath + "/simpleFit/";
		
		freeProfiles(false,false);
		// Component parameters are fitted with the profiles held, and flat profiles at 5e19 and
		// 1000 are then saved as a reference output.
		lidarSys.fitSignalComponents(100,outPath + "/sigFit",3000, common);
		lidarSys.adcSignal.setEvalPlasma(true);
		lidarSys.adcSignal.setEvalPlasmaRegion(true);
		lidarSys.plasmaSignalOnADCTimebase.setEvalMode(2);
		
		flatProfiles(5.0e19,1000.0);
		saveAll(outDir);
		
		// Both profiles become free, while calibrations and components are fixed; the printed
		// unobserved nodes show what the inversion will vary.
		freeProfiles(true, true);
		lidarSys.calibrationsHandler.fixAll();
		lidarSys.signalComponentsHandler.freeStandardSet(false);
		lidarSys.signalComponentsHandler.freeBackwall(false);
		List<ProbabilityNode> b = lidarSys.g.getUnobservedNodes();
		for (ProbabilityNode bi : b) {
			System.out.println("\t" + bi.toString());
		}

		// Set up an Optimizer.
		
		ISearchDirectionMethod directionMethod = new ConjugateGradientDirectionFR();
		
		IStoppingCondition stoppingCondition = new MaxIterCondition(1000);
		GoldenSection lineOptimizer = new GoldenSection(stoppingCondition);
		lineOptimizer.setInitialBracketMethod(new BracketingByParameterSpace());
		// The genetic optimizer drives the MAP inversion below.
		SuperGeneticMk2 optimizer = new SuperGeneticMk2(50,5,false);
		
		// Restarts the profiles flat at 1e19 and 100 and leaves the non-plasma region out of the
		// evaluation before the inversion starts.
		flatProfiles(1.0e19,100.0);
		lidarSys.adcSignal.setEvalNonPlasmaRegion(false);
		
		// A MAP inversion from which we fetch diagnostic data of the model fit:
		MAPInversion inv = new MAPInversion(testBed, optimizer, true);
		inv.dumpParameterInformation();
		saveAll(outDir);
		
		// Prints and saves at most about once every 3000 ms; for example, if refine calls finish
		// at 1000, 2500 and 3100 ms after t0, only the third reports, and t0 resets then.
		double updatePeriod = 3000; // milliseconds.
		double t0 = System.currentTimeMillis();
		for (int i = 0; i < 100000; i++) {
			inv.refine();
			double t1 = System.currentTimeMillis();
			if ((t1-t0) > updatePeriod) {
				if (optimizer instanceof SuperGeneticMk2){
					((SuperGeneticMk2)optimizer).dumpStatus();
				}
				System.out.println((i+1) + "\t" + inv.getOptimizer().getCurrentValue() + "\t" + testBed.logPdf());
				saveAll(outDir);
				t0 = System.currentTimeMillis();
			}
		}
		
		dumpNeTe();
	}
	
	
	/**
	 * Sets profiles from the PPF and evaluates the plasma signal once, then writes the component
	 * state and model outputs for comparison.
	 */
	public void testLidarSinglePlasmaOutput() {
		
		// Get the parameters from the PPF:
		loadPPFProfiles();
		
		lidarSys.adcSignal.setEvalPlasma(true);
		lidarSys.plasmaSignalOnADCTimebase.setEvalMode(2);

		OneLiners.TextToFile(outPath + "/signalComponents.txt", lidarSys.signalComponentsHandler.dumpState());
		
		double[][] d = lidarSys.adcSignal.getADCUPerADCU();
		double[][] s = lidarSys.adcSignal.getADCUPerADCUSigma2();
		
		saveAll(outPath + "/ppfOutput");
		
		dumpNeTe();
		
	}
	
	
	/**
	 * For every active uniform component parameter, copies its "high" (max true) or "low" parent
	 * array into the node; the clone keeps the node from sharing the bound's array. The parent
	 * must implement DoubleArray.
	 */
	private void setComponentsToMaxOrMin(final boolean max) {
		for ( final MultivariateUniform u : lidarSys.signalComponentsHandler.getAllMVUs()) {
			if (u.isActive()) {
				u.setDoubleArray(((DoubleArray)(u.getConnection(max?"high":"low").getParentImplementingObject())).getDoubleArray().clone());
			}
		}
	}
	
	/**
	 * Writes model output with every active component at its lower bound.
	 */
	public void testOutputComponentsMinimums() {
		setComponentsToMaxOrMin(false);
		dumpNeTe();
		saveAll(outPath + "/componentMins/convol");	
	}
	
	/**
	 * Writes model output with every active component at its upper bound.
	 */
	public void testOutputComponentsMaximums() {
		setComponentsToMaxOrMin(true);
		dumpNeTe();
		saveAll(outPath + "/componentMaxs/convol");
	}
	
	/**
	 * Times signal evaluation under eval modes 2 and 3 (labels as printed). Each pass samples
	 * Te_par from its prior and recomputes the ADC signal.
	 */
	public void testConvolAndSimpleSpeed() {
		
		final int nEvals = 10000;
		
		loadPPFProfiles();
		Multivariate TePar = ((Multivariate)testBed.getNode("Te_par"));
		TePar.sampleAndSet();
		
		System.out.println("Testing speed for 'EVALMODE_CONVOLUTION_ERROR_COMPENSATED:");
		lidarSys.plasmaSignalOnADCTimebase.setEvalMode(2);
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < nEvals; i++) {
			TePar.sampleAndSet();
			double[][] d = lidarSys.adcSignal.getADCUPerADCU();
			if (i%100==0) System.out.print(".");
		}
		// Average cost is elapsed ms over nEvals; for example, 25000 ms for 10000 evals prints 2.5
		// ms/eval.
		t0 = System.currentTimeMillis() - t0;
		System.out.println("\nCompleted "+ nEvals +" evals in " + t0 + "ms, average " + (double)t0/nEvals + "ms/eval");
		saveAll(outPath + "/speedTest/simple");
	
		
		System.out.println("Testing speed for 'EVALMODE_LOS_CONVOLVE_AND_SAMPLE:");
		lidarSys.plasmaSignalOnADCTimebase.setEvalMode(3);
		t0 = System.currentTimeMillis();
		for (int i = 0; i < 10000; i++) {
			TePar.sampleAndSet();
			double[][] d = lidarSys.adcSignal.getADCUPerADCU();
			if (i%100==0) System.out.print(".");
		}
		t0 = System.currentTimeMillis() - t0;
		System.out.println("\nCompleted "+ nEvals +" evals in " + t0 + "ms, average " + (double)t0/nEvals + "ms/eval");
		

		dumpNeTe();
		saveAll(outPath + "/speedTest/convol");
	}
	
	
	/**
	 * Samples the (uniform) priors for the component parameters and keeps the sample with the lowest negative logPdf.
	 */
	public void testSampleComponentsPriors() {
			
		final int nSamples = 10000;
		final int outputPeriod = 100;
		
		final String outDir = outPath  + "/sampleComponentsPriors";


		// Plasma terms are off and only the standard component set is free, so sampling varies
		// component parameters alone.
		lidarSys.adcSignal.setEvalPlasmaRegion(false);
		lidarSys.adcSignal.setEvalPlasma(false);
		lidarSys.signalComponentsHandler.freeBackwall(false);
		lidarSys.signalComponentsHandler.freeStandardSet(true);
		lidarSys.calibrationsHandler.fixAll();
		
		System.out.println("Sampling priors of these component parameters:");
		
		List<ProbabilityNode> b = lidarSys.g.getUnobservedNodes();

		for (ProbabilityNode bi : b) {
			System.out.println("\t" + bi.toString());
		}

		NegLogPdfFunction nlogpdf = new NegLogPdfFunction(lidarSys.g);
		
		// Starts from the current parameters, so the kept result is never worse than the starting
		// point.
		double[] bestP = lidarSys.g.getFreeParameters();
		double best = nlogpdf.eval(bestP);
		
		long t0 = System.currentTimeMillis();
		for (int i = 0; i < 10000; i++) {
			// Each active uniform component is redrawn independently from its prior on every
			// iteration.
			for (MultivariateUniform u : lidarSys.signalComponentsHandler.getAllMVUs()) {
				if (u.isActive()) {
					u.sampleAndSet();
				}
			}
			double thisVal = nlogpdf.eval(lidarSys.g.getFreeParameters());
			// A strict comparison keeps the earliest sample when values tie.
			if (thisVal < best) {
				best = thisVal;
				bestP = lidarSys.g.getFreeParameters();
			}
			System.out.print(".");
			// At i = 0, 100, 200 and so on, saves the state and prints the ms since the last
			// report, followed directly by the best value.
			if (i%100==0) {
				saveAll(outDir);
				System.out.println("\n" + (System.currentTimeMillis()-t0) + "best: " + best);
				t0 = System.currentTimeMillis();
			};
		}
		// Leaves the model at the best sample found before the final save.
		lidarSys.g.setFreeParameters(bestP);
		saveAll(outDir);
	}
	
	
	
	/**
	 * Knot values are the PPF profiles linearly interpolated at the knot positions, then divided
	 * by the unit factors.
	 */
	public void loadPPFProfiles() {
		
		Multivariate nePar = ((Multivariate)testBed.getNode("ne_par"));
		Multivariate TePar = ((Multivariate)testBed.getNode("Te_par"));
		
		double[] nePos = ((FixedKnot1DProfileConfig)testBed.getNode("ne_cfg")).getKnotX();
		double[] TePos = ((FixedKnot1DProfileConfig)testBed.getNode("Te_cfg")).getKnotX();
		
		LinearInterpolation1D ppfNe = new LinearInterpolation1D(lidarSys.dataSource.ppfR(), lidarSys.dataSource.ppfNe());
		LinearInterpolation1D ppfTe = new LinearInterpolation1D(lidarSys.dataSource.ppfR(), lidarSys.dataSource.ppfTe());
		
		// Set the knot values from the PPF profiles, interpolated linearly at the knot positions:
		nePar.setDoubleArray(OneLiners.arrayMultiply(ppfNe.eval(nePos), 1.0/neUnit));
		TePar.setDoubleArray(OneLiners.arrayMultiply(ppfTe.eval(TePos), 1.0/TeUnit));
	}
	
	
	/**
	 * Each file holds two rows: knot positions, then knot values converted back to physical units.
	 */
	public void dumpNeTe() {
		Multivariate nePar = ((Multivariate)testBed.getNode("ne_par"));
		Multivariate TePar = ((Multivariate)testBed.getNode("Te_par"));
		
		double[] nePos = ((FixedKnot1DProfileConfig)testBed.getNode("ne_cfg")).getKnotX();
		double[] TePos = ((FixedKnot1DProfileConfig)testBed.getNode("Te_cfg")).getKnotX();
		
		// Then save to file:
		AsciiMatrixFile.mustWrite(outPath + "/ne.txt", new double[][]{nePos,OneLiners.arrayMultiply(nePar.getDoubleArray(), neUnit)},true);
		AsciiMatrixFile.mustWrite(outPath + "/Te.txt", new double[][]{TePos,OneLiners.arrayMultiply(TePar.getDoubleArray(), TeUnit)},true);
	}

	
	
	
	/**
	 * Tests pass false to hold a profile at its current values while other parameters are fitted,
	 * and true to let an inversion vary it.
	 */
	public void freeProfiles(boolean freeNe, boolean freeTe) {
		((Multivariate)testBed.getNode("ne_par")).setActive(freeNe);
		((Multivariate)testBed.getNode("Te_par")).setActive(freeTe);
	}
	
	/**
	 * Writes into the array returned by getDoubleArray and then calls setChanged; with ne = 5e19,
	 * every ne knot becomes 5e19/neUnit.
	 */
	public void flatProfiles(double ne, double Te) {
		
		// Set Ne:
		Multivariate nePar = ((Multivariate)testBed.getNode("ne_par"));
		double[] neVals = nePar.getDoubleArray();
		for (int i = 0; i < neVals.length; i++) {
			neVals[i] = ne/neUnit;
		}
		nePar.setChanged();
		
		// Set Te:
		Multivariate TePar = ((Multivariate)testBed.getNode("Te_par"));
		double[] TeVals = TePar.getDoubleArray();
		for (int i = 0; i < TeVals.length; i++) {
			TeVals[i] = Te/TeUnit;
		}
		TePar.setChanged();
		
	}
	
	
	/**
	 * Lidar and common handler states are written to the same path.
	 */
	public void saveAll(String path) {
		lidarSys.saveState(path);
		common.saveState(path);
	}
	
	/**
	 * Deactivates every ProbabilityNodeImpl in the root graph.
	 */
	public void disableAll() {
		for (Node n : testBed.getRootGraph().getAllNodes()) {
			if (n instanceof ProbabilityNodeImpl) {
				((ProbabilityNodeImpl)n).setActive(false);
			}
		}
	}

}
