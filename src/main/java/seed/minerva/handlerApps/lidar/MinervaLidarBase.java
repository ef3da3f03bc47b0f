/*
 * Builds a probabilistic model of plasma electron density and temperature profiles and runs
 * inference on it. Subclasses supply the ne and Te profile handlers and nodes; this base wires the
 * magnetics/equilibrium, interferometry, polarimetry and two lidar handlers into one shared
 * GraphicalModel g. Call order matters: an initMags method first sets psiNProvider and
 * magFieldProvider, initDiags then builds the diagnostics against them and the subclass nodes, and
 * initEqui needs the CT magnetics handler. The inference routines (local or cluster optimisation,
 * local or distributed Metropolis-Hastings, linear-Gaussian inversion and sampling, replay of
 * earlier chains) work on the free parameters of a model and write parameter lists, binary sample
 * or progress files and periodic saveAll dumps into an output directory. Helpers build or
 * rearrange proposal covariances, knot grids and sensor enables, and pull summary profile data for
 * the current pulse and time.
 */
package seed.minerva.handlerApps.lidar;

import garlenex.LinearInterpolation1D;

import descriptors.JET.PPFDesc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import mds.JetMDSFetcher;

import oneLiners.BinaryMatrixFile;
import oneLiners.BinaryMatrixReader;
import oneLiners.BinaryMatrixWriter;
import oneLiners.OneLiners;

import seed.digeom.IFunction;
import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.matrix.LowerSymmetricDenseMatrix;
import seed.matrix.Mat;
import seed.mcmc.AbstractProposalAdapter;
import seed.mcmc.GaussianProposal;
import seed.mcmc.GaussianProposalRMW;
import seed.mcmc.MetropolisHastingsSampler;
import seed.minerva.Graph;
import seed.minerva.GraphUtil;
import seed.minerva.GraphicalModel;
import seed.minerva.LinearGaussianInversion;
import seed.minerva.LogPdfFunction;
import seed.minerva.MAPInversion;
import seed.minerva.Node;
import seed.minerva.ProbabilityNode;
import seed.minerva.ProbabilityNodeImpl;
import seed.minerva.ProbabilityNodeVisitor;
import seed.minerva.cluster.common.MinervaClusterMaster;
import seed.minerva.cluster.genetic.ClusterGeneticAlgorithm;
import seed.minerva.cluster.genetic.GAMasterConfig;
import seed.minerva.cluster.mcmc.distributed.ClusterDistributedMetropolisHastingsSampler;
import seed.minerva.cluster.mcmc.distributed.DMHMasterConfig;
import seed.minerva.cluster.mcmc.distributed.DMHSample;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.diagnostics.UnitManager;
import seed.minerva.handlers.EquilibriumHandler;
import seed.minerva.handlers.Handler;
import seed.minerva.handlers.JetCommonHandler;
import seed.minerva.handlers.MonotonicityPriorHandler;
import seed.minerva.handlers.diagSystems.JetEFITHandler;
import seed.minerva.handlers.diagSystems.JetInterferometryHandler;
import seed.minerva.handlers.diagSystems.JetMagneticsHandler;
import seed.minerva.handlers.diagSystems.JetPolarimetryHandler;
import seed.minerva.handlers.diagSystems.lidar.JetLidarTSHandler;
import seed.minerva.handlers.profiles.OneDimensionalProfileHandler;
import seed.minerva.interferometry.InterferometerDataSourceJET;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.nodetypes.ScalarND;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.physics.MagneticField;
import seed.optimization.Optimizer;
import seed.optimization.genetic.GenericGenetic;
import seed.optimization.genetic.MSHGPPConfig;
import seed.optimization.genetic.MegaSuperHyperGeneticProblemPacifier;

import signals.JET.PPF;

public abstract class MinervaLidarBase {
	/**
	 * Unit scales are looked up once, when the object is created; loadHRTSProfiles divides raw
	 * profile data by neUnit and TeUnit to bring it into model units.
	 */
	public UnitManager unitMan = ServiceManager.getInstance().getUnitManager();
	public double neUnit = unitMan.getUnit("ElectronDensity");
	public double TeUnit = unitMan.getUnit("ElectronTemperature");

	/**
	 * Single model shared by every handler: all build calls add nodes here, and most inference
	 * methods optimise or sample its free parameters.
	 */
	public GraphicalModel g = new GraphicalModel("MLScripted");

	/**
	 * Handlers stay null until the matching init method builds them; saveAll, loadAll and the
	 * sampling loops skip null entries, so any subset may be present.
	 */
	public JetEFITHandler jetEFIT = null;
	public JetMagneticsHandler jetMag = null;
	public JetInterferometryHandler kg1 = null;
	public JetPolarimetryHandler kg4 = null;
	public JetLidarTSHandler ke3 = null;
	public JetLidarTSHandler ke9 = null;
	public EquilibriumHandler equi = null;
	/**
	 * Supplies the pulse, time and first wall nodes passed to every build call; it is created
	 * eagerly, so it is never null.
	 */
	public JetCommonHandler common = new JetCommonHandler();
	
	public MonotonicityPriorHandler neMono;
	public MonotonicityPriorHandler TeMono;
	
	/**
	 * Set by initMagsEFIT or initMagsCT to whichever magnetics source is active; kg4 is built with
	 * magFieldProvider, and kg1 saving, loadHRTSProfiles and getBasicInfo go through psiNProvider,
	 * so one of those methods must run first.
	 */
	public FluxCoordinateTransform psiNProvider;
	public MagneticField magFieldProvider;
	
	/**
	 * Subclasses return the ne and Te profile handlers; these may be null, since every caller here
	 * checks or uses instanceof before use.
	 */
	public abstract Handler getNeHandler();
	public abstract Handler getTeHandler();
	
	/**
	 * N-dimensional density and temperature nodes handed to the diagnostic build calls in
	 * initDiags, so they must exist before initDiags runs.
	 */
	public abstract ScalarND getNeNDNode();
	public abstract ScalarND getTeNDNode();
	
	/**
	 * Optional 1D profile access; the default throws, so only a subclass that overrides it can be
	 * asked for a 1D node.
	 */
	public ScalarFunction1D getNe1DNode() {
		throw new RuntimeException("getNe1DNode() is not overridden.");
	}
	
	public ScalarFunction1D getTe1DNode() {
		throw new RuntimeException("getTe1DNode() is not overridden.");
	}
		
	/**Initialises EFIT equilibrium and magnetics modules.
	 * Doesn't create the equilibrium handler; sets the psiNProvider
	 * and magFieldProvider references.*/
	public void initMagsEFIT(String efitDDA, String efitUID, int efitSeq) {
		// Clearing jetMag makes EFIT the only magnetics source; initEqui, doMagneticLinearInvert,
		// doCTEquiBilinearIterations and the sensor methods dereference jetMag and so need the CT
		// path instead.
		jetMag = null;
		jetEFIT = new JetEFITHandler();
		jetEFIT.build(g, common.pulse, common.time, common.firstwall, efitUID, efitDDA, efitSeq);
		// The EFIT source is also connected to the common pulse and time nodes, so it follows the
		// same shot and time as the rest of the model.
		jetEFIT.efitSource.setConnection("pulse", this.common.pulse);
		jetEFIT.efitSource.setConnection("time", this.common.time);
		
		// From here on, flux mapping and field queries throughout this class go through EFIT.
		psiNProvider = jetEFIT.psiNMapPriv;
		magFieldProvider = jetEFIT.efitSource;
	}
	
	/**Initialises CT equilibrium and magnetics modules, using the new
	 * input magnetics data.*/
	public void initMagsCT(int numBeamR, int numBeamZ) {
		initMagsCT(numBeamR, numBeamZ, true);
	}
	
	/**As per initMagsCT(), but uses the old input magnetics data.*/
	public void initOldMagsCT(int numBeamR, int numBeamZ) {
		initMagsCT(numBeamR, numBeamZ, /*useNewMags=*/false);
	}
	
	/**Initialises CT equilibrium and magnetics modules.
	 * Doesn't create the equilibrium handler; sets the psiNProvider
	 * and magFieldProvider references.*/
	public void initMagsCT(int numBeamR, int numBeamZ, boolean useNewMags) {
		// Mirror image of initMagsEFIT: jetEFIT is cleared so only one magnetics source is saved
		// and sampled; npsi0 is fixed at 1, and useNewMags picks between the two magnetics input
		// data sets.
		jetEFIT = null;
		jetMag = new JetMagneticsHandler();
		jetMag.build(g, common.pulse, common.time, common.firstwall, numBeamR, numBeamZ, /*npsi0*/1, useNewMags);
		
		// The private psiN map and the magnetics node become the providers used by the diagnostics
		// and by the flux-coordinate lookups.
		psiNProvider = jetMag.psiNMapPriv;
		magFieldProvider = jetMag.magnetics;
	}
	
	
	public void initDiags() {
		// Default set: KG1, KE3 and KE9 on, KG4 off.
		initDiags(true, false, true, true);
	}
	
	public void initDiags(boolean doKG1, boolean doKG4, boolean doKE3, boolean doKE9) {
		// Each diagnostic is either built into g or its field reset to null; a null field drops
		// that handler from saving and sampling, though this method removes nothing from g.
		if(doKG4) {
			kg4 = new JetPolarimetryHandler();
			// KG4 takes magFieldProvider, so an initMags method must have run first;
			// loadInitFromFile is passed true.
			kg4.build(g, common.pulse, common.time, getNeNDNode(), magFieldProvider, /*loadInitFromFile=*/true);
		} else
			kg4 = null;
		
		if(doKG1) {
			kg1 = new JetInterferometryHandler();
			kg1.build(g, common.pulse, common.time, getNeNDNode());
			// Channel enables and fringe corrections depend on the pulse and time held in common,
			// so they are applied right after KG1 is built; changing the pulse or time later needs
			// another call.
			setKG1FringeCorrections();
		} else
			kg1 = null;
		
		if(doKE3) {
			ke3 = new JetLidarTSHandler();
			// The two lidar handlers differ only in dataprov (1 here, 2 for ke9); both take the
			// same ne and Te nodes, so both likelihoods constrain one profile pair.
			ke3.build(g, common.pulse, common.time, /*dataprov=*/1, getNeNDNode(), getTeNDNode());
			ke3.plasmaSignalOnADCTimebase.setEvalMode(2);	//Don't do error propagation.
		}else
			ke3 = null;
		
		
		if(doKE9) {
			ke9 = new JetLidarTSHandler();
			ke9.build(g, common.pulse, common.time, /*dataprov=*/2, getNeNDNode(), getTeNDNode());
			ke9.plasmaSignalOnADCTimebase.setEvalMode(2);	//Don't do error propagation.
		} else
			ke9 = null;
	}
	
	/**Sets pulse specific KG1 channel enables and fringe corrections.*/
	public void setKG1FringeCorrections() {
		// Returns quietly when KG1 is not built, so callers need not check.
		if(kg1 == null)
			return;
		
		int pulse = common.pulse.getInteger();
		double time = common.time.getDouble();
		
		// Overrides are chosen by exact pulse number, some also by a time window. Branches other
		// than 78601 and the default leave the fringe corrections as they were, and only 78625
		// inside 55 < t < 75.39 sets a nonzero correction. Pulse 70545 takes its branch only
		// outside 55..62.5; at t = 60 it falls through to the default.
		if(pulse == 78625) {
			kg1.dataSrc.setChannelEnable(1);
			if(time > 55 && time < 75.39)
				kg1.dataSrc.setFringeCorrections(new int[] {1,0,0,0,0,0,0,0});
			
		} else if(pulse == 75656) {
			kg1.dataSrc.setChannelEnable(new int[] {1,2,1,1,1,1,1,1});
			
		} else if(pulse == 78601) {
			kg1.dataSrc.setFringeCorrections(new int[] {0,0,0,0,0,0,0,0});
			kg1.dataSrc.setChannelEnable(1);
		
		} else if(pulse == 79735) {
			kg1.dataSrc.setChannelEnable(1);
			
		} else if(pulse == 59611) {
			kg1.dataSrc.setChannelEnable(1);
			
		} else if(pulse == 70545 && (time < 55 || time > 62.5)) {
			kg1.dataSrc.setChannelEnable(1);
		} else {
			//Assume normal.
			kg1.dataSrc.setFringeCorrections(new int[] {0,0,0,0,0,0,0,0});
			// Default for any pulse not matched above: all eight fringe corrections zero and
			// enable code 3.
			kg1.dataSrc.setChannelEnable(3);
			
		}
	}
	
	
	public void initEqui(double psi0, double psi1, int nProfileKnots, boolean vsSqrtPsiN, boolean linearInRMag, int equiTest) {
		// Knots start evenly spaced in normalised flux, e.g. psi0 = 0, psi1 = 1 and 5 knots give
		// 0, 0.25, 0.5, 0.75, 1; with vsSqrtPsiN each is square-rooted to 0, 0.5, 0.707, 0.866, 1.
		double[] psiN = OneLiners.linSpace(psi0, psi1, nProfileKnots);
		
		if(vsSqrtPsiN) {
			for (int i = 0; i < nProfileKnots; i++)
				psiN[i] = Math.sqrt(psiN[i]);
		}
		
		// linearInRMag replaces the grid entirely, discarding any square-root step above.
		if(linearInRMag) {
			psiN = createKnotsLinearInRMag(psi0, psi1, nProfileKnots);
		}
		
		// Any decreasing neighbour pair is rejected, e.g. one produced by a flux map that is not
		// monotonic along the midplane chord; equal neighbours pass.
		for (int i = 1; i < psiN.length; i++) {
			if (psiN[i] < psiN[i - 1])
				throw new IllegalArgumentException("psiN not monotonically increasing on midplane.");
		}
		
		// Requires initMagsCT first: jetMag supplies the equilibrium, q profile and moments and is
		// dereferenced unconditionally.
		equi = new EquilibriumHandler();
		equi.build(g, jetMag, psiN, 0, 1E8, -1E8, 1E8, 0, 1E15, -1E14, 1E13, equiTest);
		equi.connectQProfileAndMoments(jetMag.qProfile, jetMag.moments);
	}	
	
	public double[] createKnotsLinearInRMag(double psi0, double psi1, int nProfileKnots) {
		// The magnetic axis and the first wall intersection on a horizontal line out to the wall's
		// maximum R give the outboard midplane chord.
		double Zmag = jetMag.psiNOps.getAccurateMagneticAxisZ();
		double R0 = jetMag.psiNOps.getAccurateMagneticAxisR();
		double R1 = common.firstwall.getFirstIntersection(R0, Zmag, common.firstwall.getMaxR(), Zmag)[0];
		// A fine chord with five times the requested knot count is mapped to psiN, so flux can be
		// inverted to R by linear interpolation.
		double[] rMag = OneLiners.linSpace(R0, R1, nProfileKnots*5);
		double[] psiN = jetMag.psiNOps.normalisedFlux(rMag, OneLiners.fillArray(Zmag, nProfileKnots*5));
		LinearInterpolation1D interpPsiNToRmag = new LinearInterpolation1D(psiN, rMag);
		// The R range is clipped to the axis-to-wall chord, so a psi0 that maps inside the axis or
		// a psi1 that maps beyond the wall is replaced by the chord end.
		R0 = Math.max(R0, interpPsiNToRmag.eval(psi0));
		R1 = Math.min(R1, interpPsiNToRmag.eval(psi1));
		// Knots are then equally spaced in R and mapped back to psiN, so the returned psiN values
		// are generally unevenly spaced; initEqui checks that they increase.
		rMag = OneLiners.linSpace(R0, R1, nProfileKnots);
		psiN = jetMag.psiNOps.normalisedFlux(rMag, OneLiners.fillArray(Zmag, nProfileKnots));
		return psiN;
	}
		
	public void saveAll(String outPath) {
		// Every non-null handler writes into outPath; kg1 additionally receives psiNProvider for
		// its save.
		if(getNeHandler() != null) getNeHandler().saveState(outPath);
		if(getTeHandler() != null) getTeHandler().saveState(outPath);
		if(jetEFIT != null) jetEFIT.saveState(outPath);
		if(jetMag != null) jetMag.saveState(outPath);
		if(equi != null) equi.saveState(outPath);
		if(kg1 != null) kg1.saveState(outPath, psiNProvider);
		if(kg4 != null) kg4.saveState(outPath);
		if(ke3 != null) ke3.saveState(outPath);
		if(ke9 != null) ke9.saveState(outPath);
		common.saveState(outPath);
		
		//Writes out logP as evaluated at this save point.
		try {
			// logPs.txt holds each probability node's logpdf and the model total at this save; an
			// IOException is swallowed, so a failed write leaves the other saved state in place.
			FileOutputStream fos = new FileOutputStream(outPath+"/logPs.txt");
			printNodeEvaluations(new PrintStream(fos));
			fos.close();
		} catch (IOException e) {}
	}

	public void loadAll(String outPath) {
		// Restores only the ne and Te handlers, jetMag, equi, ke3, ke9 and common; these must
		// already be built, since null ones are skipped.
		if(getNeHandler() != null) getNeHandler().loadState(outPath);
		if(getTeHandler() != null) getTeHandler().loadState(outPath);
		if(jetMag != null) jetMag.loadState(outPath);
		if(equi != null) equi.loadState(outPath);
		if(ke3 != null) ke3.loadState(outPath);
		if(ke9 != null) ke9.loadState(outPath);
		common.loadState(outPath);
	}
	
	/**Drive a remote cluster GA on the given graph.*/
	public void doRemoteGA(String outputPath, int nIters, double updatePeriod, MinervaClusterMaster master, GAMasterConfig masterCfg) {
		// Slave status goes to gaSlaveInfo.bin; the rest of the run, including the output files,
		// is the same as with a local optimizer.
		ClusterGeneticAlgorithm clusterGA = new ClusterGeneticAlgorithm(g, master, masterCfg);
		clusterGA.setSlaveInfoOutputFile(outputPath+"/gaSlaveInfo.bin");
		doFullNonLinear(clusterGA, outputPath, nIters, updatePeriod);
	}
	
	/**Drive a GA optimisation of the given graph.
	 * @param updatePeriod Time in milliseconds to wait in between optimisation updates.*/
	public void doGA(String outputPath, int nIters, double updatePeriod, int population, int children) {
		// initFromCurrent defaults to true, so the current model state seeds the population.
		doGA(outputPath, nIters, updatePeriod, population, children, /*initFromCurrent=*/true);
	}
	
	/**Drive a GA optimisation of the given graph.
	 * @param initFromCurrent If true, the current model state (only) is fed into the inital population.*/
	public void doGA(String outputPath, int nIters, double updatePeriod, int population, int children, boolean initFromCurrent) {
		doFullNonLinear(new MegaSuperHyperGeneticProblemPacifier(population, children, initFromCurrent), outputPath, nIters, updatePeriod);
	}
	
	public void doGA(String outputPath, int nIters, double updatePeriod, MSHGPPConfig cfg) {
		doFullNonLinear(new MegaSuperHyperGeneticProblemPacifier(cfg), outputPath, nIters, updatePeriod);
	}
	
	/**Drive an optimisation of the given graph using the given optimizer.*/
	public void doFullNonLinear(Optimizer optimizer, String outPath, int nIter) {
		// The default reporting period is 3000 ms.
		doFullNonLinear(optimizer, outPath, nIter, /*tUpdate=*/3000);
	}
	
	public void doFullNonLinear(Optimizer optimizer, String outPath, int nIter, double tUpdate) {
		//Writes out a SVG of the graph structure.
		GraphUtil.mustCreateDotImageFile(g, /*print0volatile=*/true, "svg", "-Grankdir=LR ", outPath+"/model.svg", false);
		
		// MAP inversion over all free parameters of g; the optimizer's current value is the
		// negative of the logP reported below.
		MAPInversion inv = new MAPInversion(g, optimizer, true);
		String pList = inv.getObjectiveFunction().freeParamPathList();
		// freeParams.txt fixes the column order of the position part of progress.bin.
		OneLiners.TextToFile(outPath+"/freeParams.txt", pList);
		
		String pInfo = inv.getObjectiveFunction().getParameterInformation(inv.getObjectiveFunctionTransformed());
		System.out.println("\n----------------------------------------\nStarting nonlinear optimisation '" + optimizer.getClass().getName() +"' with free params:\n" + pInfo + "\n");
		OneLiners.TextToFile(outPath+"/paramSpace.txt", pInfo);
		
		// State is saved before the first step, so an aborted run still leaves a complete output
		// directory.
		saveAll(outPath);
		
		int dim = inv.getFree().length;
		// Each progress row has dim+5 columns: position, NaN, iteration, elapsed seconds, logP,
		// NaN; e.g. 3 free parameters give 8 columns.
		BinaryMatrixWriter progressOut = new BinaryMatrixWriter(outPath+"/progress.bin", dim+5);
		double t0 = System.currentTimeMillis();
		// tLast starts at 0 while t is wall-clock milliseconds, so the first iteration always
		// reports and saves.
		double tLast = 0;
		double tLastKick = 0;
		for(int i=0; i<nIter; i++) {
			inv.refine();
			double t = System.currentTimeMillis();
			if(t-tLast > tUpdate) {
				if(optimizer instanceof GenericGenetic) {
					((GenericGenetic)optimizer).dumpStatus();
				}
				
				if(optimizer instanceof ClusterGeneticAlgorithm) {
					System.out.println(((ClusterGeneticAlgorithm)optimizer).getStatusInfoString()+"\n");
				}
				
				System.out.println("i=" + i + "\tt=" + ((t-t0)/1000) + "s\tnEvals=" + inv.getObjectiveFunction().numFunctionEvaluations() + "\tlogP= " + (-inv.getOptimizer().getCurrentValue()) + "\tpath=" + outPath);
				saveAll(outPath);
				
				//Report on progress
				double[] row = new double[dim+5];
				// The position is taken directly from the optimizer, with no transform applied
				// here.
				double[] p = optimizer.getCurrentPos();
				System.arraycopy(p, 0, row, 0, dim);
				row[dim] = Double.NaN;
				row[dim+1] = i;
				row[dim+2] = (t-t0)/1000;
				row[dim+3] = -optimizer.getCurrentValue();
				row[dim+4] = Double.NaN;
				progressOut.writeRow(row);
				// tLast uses the time after saving, so a slow save lengthens the gap to the next
				// report instead of triggering back-to-back ones.
				tLast = System.currentTimeMillis();
			}
		}
		progressOut.close();
	}

	
	
	/**Drive/execute a full nonlinear MCMC on the model, with the
	 * sampler constructed here from the given initial covariance and
	 * adapter. All the file IO is handled here.*/
	public void doMCMC(String outPath, int nIter, int nAcceptsPerWrite, double tUpdate, double[][] initCov, LogPdfFunction f, AbstractProposalAdapter adapter) {
		// This local g shadows the field: the model used here is the one behind f, while saveAll
		// and the handler list still act on this object's fields.
		GraphicalModel g = f.getModel();
		int dim = f.domainDim();
		
		String pList = f.freeParamPathList();
		OneLiners.TextToFile(outPath+"/freeParams.txt", pList);
		
		//Gets into proposal/sampling coords to do samplings.
		OpFuncLinearTransform tf = f.getTransformedFunction();
		double[] initPos = tf.transform(g.getFreeParameters());
		System.out.println("Before limit force eval = " + tf.eval(initPos));
		// The start point is pushed inside the parameter limits in place; the prints before and
		// after show whether that changed logP.
		f.forceIntoLimits(tf, initPos, true);
		System.out.println("After limit force eval = " + tf.eval(initPos));
		
		String pInfo = f.getParameterInformation(tf);
		System.out.println("\n----------------------------------------\nStarting MCMC with free params:\n" + pInfo + "\n");
		OneLiners.TextToFile(outPath+"/paramSpace.txt", pInfo);
		
		//Write out the names of all active probability nodes.
		List<ProbabilityNode> probNodes = g.getActiveProbabilityNodes();
		String logPdfsNames = "";
		for(ProbabilityNode n : probNodes)
			logPdfsNames += n.getPath() + "\n";
		OneLiners.TextToFile(outPath+"/logPdfNames.txt", logPdfsNames);
		
		
		// initCov is the proposal covariance in the sampler's transformed coordinates, as built by
		// initCovFromHessian or initCovUncorrelated.
		GaussianProposalRMW proposal = new GaussianProposalRMW(initCov);
		
		MetropolisHastingsSampler sampler = new MetropolisHastingsSampler(tf, proposal, initPos, adapter, true);
		sampler.setSyncronizeFunctionState(false);
		
		// samples.bin rows have dim+5 columns in the order of this header, with the position in
		// real, untransformed parameters.
		OneLiners.TextToFile(outPath+"/samples.bin.headers.txt", "Params as freeParams.txt, nEvals, nHere, sampleID, time, logP");
		BinaryMatrixWriter allParams = new BinaryMatrixWriter(outPath+"/samples.bin", dim+5);
		BinaryMatrixWriter logPdfs = new BinaryMatrixWriter(outPath+"/logPdfs.bin", probNodes.size());
		
		double t0 = System.currentTimeMillis();
		double tLast = 0;
		int nHere = 0;
		double[] row = new double[dim+5];
		
		// Every non-null handler gets initSampling now, writeSample with each written row and
		// endSampling at the end.
		Handler[] handlers = new Handler[] {getNeHandler(), getTeHandler(), jetMag, equi, jetEFIT, ke3, ke9, kg1, kg4, common};
		//Tell modules to dump traces to the output directory
		for(Handler h : handlers)
			if(h != null)
				h.initSampling(outPath);
		
		//Set up initial state
		int sampleID = 0;
		// row always holds the most recently accepted point and is written lazily, when the next
		// acceptance arrives, by which time column dim+1 holds how many iterations the chain
		// stayed there.
		System.arraycopy(tf.transformBack(initPos), 0, row, 0, dim);
		row[dim] = f.numFunctionEvaluations();
		row[dim+1] = 0;
		row[dim+2] = sampleID;
		row[dim+3] = 0;
		row[dim+4] = tf.eval(initPos);
		
		System.out.println("------------------------ Inital logP = " + row[dim+4] + " ----------------------------");
		
		int nAccepted = 0;
		// Starting the counter at the threshold forces a write on the first acceptance, so the
		// initial state becomes the first row; with nAcceptsPerWrite = 3 rows are then written at
		// acceptances 1, 4, 7 and so on.
		int nAcceptsSinceWrite = nAcceptsPerWrite;
		for(int i=0; i<nIter; i++) {
			sampler.iterate();
			double t = System.currentTimeMillis();
			// nHere is reset on acceptance and then counts this iteration plus the rejections that
			// follow; an acceptance followed by two rejections records nHere = 3 at the next
			// acceptance.
			if(sampler.isAccepted()) {
				row[dim+1] = nHere;
				if(++nAcceptsSinceWrite >= nAcceptsPerWrite) {
					allParams.writeRow(row);
					nAcceptsSinceWrite = 0;
					for(Handler h : handlers)
						if(h != null)
							h.writeSample(sampleID);
					//Write the logpdf of each probability node.
					double[] lpdfs = new double[probNodes.size()];
					int j=0;
					for(ProbabilityNode n : probNodes)
						lpdfs[j++] = n.logpdf();							
					logPdfs.writeRow(lpdfs);
				}
				nHere = 0;
				System.arraycopy(tf.transformBack(sampler.getPos()), 0, row, 0, dim);
				row[dim] = f.numFunctionEvaluations();
				row[dim+1] = 0;
				row[dim+2] = sampleID;
				row[dim+3] = (t-t0)/1000;
				row[dim+4] = sampler.getLogValue();
				nAccepted++;
				sampleID++;
			}
			
			nHere++;
			// The report, the re-evaluation check and saveAll happen at most once per tUpdate ms
			// of wall time.
			if(t - tLast > tUpdate) {
				System.out.println("att=" + i + "\tt=" + ((t-t0)/1000) + "s\tnEv=" + f.numFunctionEvaluations() + "\tacc=" + nAccepted + "\tacc/att=" + ((double)nAccepted/(double)i) + "\tlogP= " + row[dim+4] + "\tpath=" + outPath);
				tLast = System.currentTimeMillis();
				
				
				// The stored real-space position is transformed forward and re-evaluated; any
				// exact mismatch with the stored logP is printed as a warning.
				double[] p = new double[dim];
				System.arraycopy(row, 0, p, 0, dim);
				double reevalLogP = tf.eval(tf.transform(p));
				if(reevalLogP != row[dim+4]) 
					System.err.println("WARNING: logP for written sample differs from origina eval: original = "+row[dim+4]+", re-eval = "+reevalLogP);
				
				saveAll(outPath);
				// With an adapter the proposal covariance changes during the run, so its current
				// value is saved as jumpCov.bin; the cast expects a GaussianProposal.
				if(adapter != null) BinaryMatrixFile.mustWrite(outPath+"/jumpCov.bin", ((GaussianProposal)sampler.getProposalDistribution()).getCovarianceMatrix(), /*verbose=*/false);
			}
		}
		logPdfs.close();
		
		allParams.close();
		
		for(Handler h : handlers)
			if(h != null)
				h.endSampling();
	}
	
	
	
	/**Drive/execute a full nonlinear MCMC on the model, distributed over
	 * the cluster. All the file IO is handled here.*/
	public void doRemoteMCMC(String outPath, int nIter, int nAcceptsPerParamsWrite, int nParamsWritesPerDetailedWrite, double tUpdate, double[][] initCov,
							 GraphicalModel g, long cycleTime, MinervaClusterMaster master, DMHMasterConfig cfg) {
		// Works on the graph passed in, which shadows the field g; saveAll and the handler list
		// still refer to this object's fields.
		LogPdfFunction f = new LogPdfFunction(g);
		int dim = f.domainDim();
		
		String pList = f.freeParamPathList();
		OneLiners.TextToFile(outPath+"/freeParams.txt", pList);
		
		//Gets into proposal/sampling coords to do samplings.
		OpFuncLinearTransform tf = f.getTransformedFunction();
		double[] initPos = tf.transform(g.getFreeParameters());
		// The start point is forced within the limits in transformed coordinates before the
		// distributed sampler is created.
		f.forceIntoLimits(tf, initPos, true);
		
		String pInfo = f.getParameterInformation(tf);
		System.out.println("\n----------------------------------------\nStarting MCMC with free params:\n" + pInfo + "\n");
		OneLiners.TextToFile(outPath+"/paramSpace.txt", pInfo);
		
		//Write out the names of all active probability nodes.
		List<ProbabilityNode> probNodes = g.getActiveProbabilityNodes();
		String logPdfsNames = "";
		for(ProbabilityNode n : probNodes)
			logPdfsNames += n.getPath() + "\n";
		OneLiners.TextToFile(outPath+"/logPdfNames.txt", logPdfsNames);
		
		
		GaussianProposalRMW proposal = new GaussianProposalRMW(initCov);

		// Proposals are evaluated through the cluster master; dmhSlaveInfo.bin collects the slave
		// status.
		ClusterDistributedMetropolisHastingsSampler sampler = new ClusterDistributedMetropolisHastingsSampler(g, f, tf, proposal, initPos, master, cfg);
		sampler.setSyncronizeFunctionState(false);
		
		sampler.setSlaveInfoOutputFile(outPath+"/dmhSlaveInfo.bin");
		
		OneLiners.TextToFile(outPath+"/samples.bin.headers.txt", "Params as freeParams.txt, slaveID, sampleID, time, logP");
		// Rows here have dim+4 columns: real-space position, slave ID (-1 for the initial state),
		// sample ID, elapsed seconds, logP.
		BinaryMatrixWriter allParams = new BinaryMatrixWriter(outPath+"/samples.bin", dim+4);
		BinaryMatrixWriter logPdfs = new BinaryMatrixWriter(outPath+"/logPdfs.bin", probNodes.size());
		
		double t0 = System.currentTimeMillis();
		double tLast = 0;
		
		
		Handler[] handlers = new Handler[] {getNeHandler(), getTeHandler(), jetMag, equi, jetEFIT, ke3, ke9, kg1, kg4, common};
		//Tell modules to dump traces to the output directory
		for(Handler h : handlers)
			if(h != null)
				h.initSampling(outPath);
		
		//Write out initial state
		double[] row = new double[dim+4];
		double[] posReal = null;
		int sampleID = 0;
		
		
		posReal = tf.transformBack(initPos);
		System.arraycopy(posReal, 0, row, 0, dim);
		row[dim] = -1;
		row[dim+1] = sampleID;
		row[dim+2] = 0;
		row[dim+3] = tf.eval(initPos);
		
		// Unlike doMCMC, the initial state is written immediately.
		allParams.writeRow(row);
		
		saveAll(outPath);
		
		System.out.println("------------------------ Inital logP = " + row[dim+3] + " ----------------------------");
		
		int nAccepted = 0;
		// Both thinning counters start at their thresholds, so the first sample received is
		// written both to samples.bin and in detail.
		int nAcceptsSinceParamsWrite = nAcceptsPerParamsWrite;
		int nParamsWritesSinceDetailedWrite = nParamsWritesPerDetailedWrite;
		// Up to 1000 processing exceptions are tolerated; the 1001st shuts down the cluster comms
		// and exits the JVM with status -1.
		int nFailuresLeft = 1000;
		for(int i=0; i<nIter; i++) {
			// Returns the samples gathered during one cycle; the array may be empty.
			DMHSample[] samples = sampler.iterate(cycleTime, 100);
			double t = System.currentTimeMillis();
			
			//Samples are not guaranteed to have arrived during this iterate. So we must be careful to work out
			//the most recent point in our samples that we have actually transformed back into our real-parameter
			//space. By the time we get to writting out, lastAcc___ MUST contain a full specification of the
			//last accpeted point! (They may be null if no samples were written during this iterate).
			double[] lastAccPos = null;
			double[] lastAccRealPos = null;
			double lastAccLogP = 0;
			
			//This is for determining how much less often to write, based on the time taken
			//to process the samples.
			boolean timeIncludesDetailedWrite = false;

			for(int j=0; j<samples.length; j++) {
				posReal = null;
				try {
					// Two-level thinning: every nAcceptsPerParamsWrite-th sample goes to
					// samples.bin, and every nParamsWritesPerDetailedWrite-th of those also drives
					// handler traces and per-node logpdfs; e.g. 5 and 4 give a detailed write
					// every 20th sample.
					if(++nAcceptsSinceParamsWrite >= nAcceptsPerParamsWrite) {
						row = new double[dim+4];
						posReal = tf.transformBack(samples[j].pos);
						System.arraycopy(posReal, 0, row, 0, dim);
						row[dim] = samples[j].slaveID;
						row[dim+1] = sampleID;
						row[dim+2] = (t-t0)/1000;
						row[dim+3] = samples[j].logP;
						allParams.writeRow(row);
						nAcceptsSinceParamsWrite = 0;
						if(++nParamsWritesSinceDetailedWrite >= nParamsWritesPerDetailedWrite) {
							// Evaluating at the sample's transformed position puts the model into
							// that state, so the handlers and nodes below read this sample.
							tf.eval(samples[j].pos);
							for(Handler h : handlers)
								if(h != null)
									h.writeSample(sampleID);
							//Write the logpdf of each probability node.
							double[] lpdfs = new double[probNodes.size()];
							int k=0;
							for(ProbabilityNode n : probNodes)
								lpdfs[k++] = n.logpdf();							
							logPdfs.writeRow(lpdfs);
							nParamsWritesSinceDetailedWrite = 0;
							timeIncludesDetailedWrite = true;
						}
						// Only written samples update the last-accepted record, so the progress
						// report shows the latest written point.
						lastAccLogP = samples[j].logP;
						lastAccPos = samples[j].pos.clone();
						lastAccRealPos = posReal.clone();
						sampleID++;
					}
				} catch (Exception e) {
					System.err.println("Caught Exception while reprocessing samples:");
					e.printStackTrace();
					
					if(--nFailuresLeft < 0) {
						master.getCommsManager().shutdown(false);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {}
						System.exit(-1);
					}
					
					System.err.println("Will accept "+nFailuresLeft+" more failures before giving up.");
				}
				
				// tProcess is measured from when the batch arrived, so it accumulates over all
				// samples handled so far in this batch.
				double tProcess = System.currentTimeMillis() - t;
				// Back-off: if handling the batch overruns cycleTime, the thinning period
				// responsible grows by 25% plus one (10 becomes 13, 1 becomes 2) and the rest of
				// this batch is dropped.
				if(tProcess > cycleTime) {
					System.err.println("WARNING: Taking longer ("+tProcess+"ms) to process samples than waited for samples to come in ("+cycleTime+"ms)");
					
					if(timeIncludesDetailedWrite) {
						int increased = (int)(nParamsWritesPerDetailedWrite*1.25) + 1;
						System.err.println("This included a detailed write, so increasing nParamsWritesPerDetailedWrite from "+nParamsWritesPerDetailedWrite+" to "+increased+".");
						nParamsWritesPerDetailedWrite = increased;
					} else {
						int increased = (int)(nAcceptsPerParamsWrite*1.25) + 1;
						System.err.println("This didn't include a detailed write, so increasing nAcceptsPerParamsWrite from "+nAcceptsPerParamsWrite+" to "+increased+".");
						nAcceptsPerParamsWrite = increased;
					}
					break;
				} else {
					// nAccepted counts samples handled within the cycle time, whether or not they
					// were written.
					nAccepted++;
				}
			}
			
			if(t - tLast > tUpdate) {
				System.out.println("att=" + i + "\tt=" + ((t-t0)/1000) + "s\tnEv=" + f.numFunctionEvaluations() + "\tacc=" + nAccepted + "\tacc/att=" + ((double)nAccepted/(double)i) + "\tlogP= " + lastAccLogP + "\tpath=" + outPath);
				tLast = System.currentTimeMillis();
				// With no sample written in this batch, the re-evaluation check and the save are
				// skipped, but the covariance and sampler status are still written.
				if(lastAccPos != null) {
					if(lastAccRealPos == null)
						lastAccRealPos = tf.transformBack(lastAccPos);
					double[] p = new double[dim];
					double reevalLogP = tf.eval(tf.transform(lastAccRealPos));
					if(reevalLogP != lastAccLogP) 
						System.err.println("WARNING: logP for written sample differs from origina eval: original = "+lastAccLogP+", re-eval = "+reevalLogP);
					
					saveAll(outPath);
				}
				
				// The cast expects the sampler's proposal to be a GaussianProposal.
				BinaryMatrixFile.mustWrite(outPath+"/jumpCov.bin", ((GaussianProposal)sampler.getProposalDistribution()).getCovarianceMatrix(), /*verbose=*/false);
				System.out.println(sampler.getStatusInfoString()+"\n");
			}
		}
		logPdfs.close();
		
		allParams.close();
		
		for(Handler h : handlers)
			if(h != null)
				h.endSampling();
	}
	
	public void reSample(String inPath, int s0, int s1, String outPath, int outPerIn, LogPdfFunction f, long tUpdate) {
		// Replays an earlier chain: each stored position is re-evaluated so the handlers and
		// per-node logpdfs can be written for it, with no new sampling.
		BinaryMatrixReader sampsIn = new BinaryMatrixReader(inPath+"/samples.bin");
		if(s0 > 0) {
			for(int i=0; i<s0; i++)
				sampsIn.readRow();
		}
		
		GraphicalModel g = f.getModel();
		int dim = f.domainDim();
		
		String pList = f.freeParamPathList();
		OneLiners.TextToFile(outPath+"/freeParams.txt", pList);
		
		//Gets into proposal/sampling coords to do samplings.
		OpFuncLinearTransform tf = f.getTransformedFunction();
		double[] initPos = tf.transform(g.getFreeParameters());
		f.forceIntoLimits(tf, initPos, true);
		
		String pInfo = f.getParameterInformation(tf);
		System.out.println("\n----------------------------------------\nStarting MCMC with free params:\n" + pInfo + "\n");
		OneLiners.TextToFile(outPath+"/paramSpace.txt", pInfo);
		
		//Write out the names of all active probability nodes.
		List<ProbabilityNode> probNodes = g.getActiveProbabilityNodes();
		String logPdfsNames = "";
		for(ProbabilityNode n : probNodes)
			logPdfsNames += n.getPath() + "\n";
		OneLiners.TextToFile(outPath+"/logPdfNames.txt", logPdfsNames);
		
		
		OneLiners.TextToFile(outPath+"/samples.bin.headers.txt", "Params as freeParams.txt, sampleID, time, logP");
		BinaryMatrixWriter allParams = new BinaryMatrixWriter(outPath+"/samples.bin", dim+3);
		BinaryMatrixWriter logPdfs = new BinaryMatrixWriter(outPath+"/logPdfs.bin", probNodes.size());
		
		double t0 = System.currentTimeMillis();
		double tLast = 0;
		
		
		Handler[] handlers = new Handler[] {getNeHandler(), getTeHandler(), jetMag, equi, jetEFIT, ke3, ke9, kg1, kg4, common};
		//Tell modules to dump traces to the output directory
		for(Handler h : handlers)
			if(h != null)
				h.initSampling(outPath);
		
		double[] row = new double[dim+4];
		double[] posReal = new double[dim];
		
		saveAll(outPath);
		
		System.out.println("------------------------ Inital logP = " + g.logPdf() + " ----------------------------");
		
		// s1 is an exclusive end clipped to the file: 1000 rows, s0 = 100 and s1 = 500 give 400
		// samples, rows 100..499; s1 = 5000 gives 900.
		int nS = Math.min(sampsIn.nRows(), s1) - s0;
		int nC = sampsIn.nCols();
		int sampleID = 0;
		for(int i=0; i<nS; i++) {	//loop over the input samples
			row = sampsIn.readRow();
			System.arraycopy(row, 0, posReal, 0, dim);
			// Reading the last three columns from the end fits both the doMCMC and doRemoteMCMC
			// layouts, which end in sampleID, time, logP; the first dim columns must be the
			// real-space position in this model's free-parameter order.
			int oldSampleID = (int)row[nC-3];
			double t = row[nC-2];
			double logP = row[nC-1];
			
			double[] posNorm = tf.transform(posReal);
			try {
				// Output rows have dim+3 columns; time and logP are copied from the input, not
				// recomputed, and sampleID restarts from 0.
				row = new double[dim+3];
				System.arraycopy(posReal, 0, row, 0, dim);
				row[dim] = sampleID;
				row[dim+1] = t;
				row[dim+2] = logP;
				allParams.writeRow(row);
				// Evaluating here sets the model to this sample before the handlers and node
				// logpdfs are read.
				tf.eval(posNorm);
				for(Handler h : handlers)
					if(h != null)
						h.writeSample(sampleID);
				//Write the logpdf of each probability node.
				double[] lpdfs = new double[probNodes.size()];
				int k=0;
				for(ProbabilityNode n : probNodes)
					lpdfs[k++] = n.logpdf();							
				logPdfs.writeRow(lpdfs);
			} catch (Exception e) {
				System.err.println("Caught Exception while reprocessing samples:");
				e.printStackTrace();
			}
			
			if(System.currentTimeMillis() - tLast > tUpdate) {
				System.out.println("n=" + i + "/" + nS + "\tt=" + ((t-t0)/1000) + "s\tnEv=" + f.numFunctionEvaluations() + "\tpath=" + outPath);
				tLast = System.currentTimeMillis();
				saveAll(outPath);
			}
			sampleID++;
		}
		logPdfs.close();
		
		allParams.close();
		
		for(Handler h : handlers)
			if(h != null)
				h.endSampling();
	}
	
	public double[][] initCovFromHessian(IFunction tf, double[] initPos) {
		// Builds the proposal covariance from the local curvature of tf at initPos by finite
		// differences and inverts it; tf should be the function the sampler uses, in the same
		// coordinates.
		int dim = initPos.length;
		double[][] initCov = new double[dim][dim];
		double dx = 1e-6;
		double[][] hess = new double[dim][dim];
		double[] x = initPos.clone();
		
		System.out.print("Evaluation Hessian matrix: ");
		// About one progress dot per 1% of the dim*dim entries, e.g. dim = 30 gives 900/100 = 9, a
		// dot whenever i*30+j is a multiple of 9.
		int nPerDot = Math.max(1, (x.length*x.length) / 100);
		
		
		//d2f(x,y)/dxdy = 0.25/dx^2 * (f(x+dx,y-dx)-f(x-dx,y-dx)-f(x+dx,y+dx)+f(x-dx,y+dx))
		for(int i=0; i<dim; i++) {
			// Only j >= i is evaluated, four function calls each, then mirrored; dim = 30 costs
			// 465 entries and 1860 evaluations.
			for(int j=i; j<dim; j++) {
				//First : (x+dx,y-dx)
				x[i] += dx;
				// On the diagonal the two shifts cancel, so a and d are f(x) while b and c are
				// f(x-2dx) and f(x+2dx); the same formula then gives -(f(x+2dx) - 2f(x) +
				// f(x-2dx)) / (4dx^2), a second difference with step 2dx.
				x[j] -= dx;
				double a = tf.eval(x);
				
				//Second : (x-dx,y-dx)
				x[i] -= 2*dx;
				double b = tf.eval(x);
				
				//Third : (x+dx,y+dx)
				x[i] += 2*dx;
				x[j] += 2*dx;
				double c = tf.eval(x);
				
				//Fourth : (x-dx,y+dx)
				x[i] -= 2*dx;
				double d = tf.eval(x);
				
				// These shifts restore x to initPos, since x is reused for the next pair.
				x[i] += dx;
				x[j] -= dx;
				
				// (a-b-c+d) is the negative of the usual mixed difference, so hess holds minus the
				// second derivatives: for a log-density -x^2/(2s^2) it gives 1/s^2, and the
				// inverse s^2 is the covariance.
				hess[i][j] = 0.25 * (a-b-c+d) / (dx*dx);
				hess[j][i] = hess[i][j];
				
				int nDone = i*x.length+j;
				if(nDone % nPerDot == 0)
					System.out.print(".");
			}
		}
		System.out.println();
		
		// The matrix is wrapped as symmetric and inverted; it must be positive definite, as at a
		// local maximum of tf, for the result to be a valid covariance.
		LowerSymmetricDenseMatrix hessMat = new LowerSymmetricDenseMatrix(hess);
        //The input jumps matrix to GaussianProposalRMW must be the covariance 
        //matrix of the distribution; i.e. inverse hessian at MAP.
        initCov = Mat.inv(hessMat).toArray();
        
        return initCov;
	}
	
	public double[][] initCovUncorrelated(double initialJumpSigma2) {
		// Diagonal proposal covariance with each entry initialJumpSigma2 * 2.4^2 / dim, e.g. 0.01
		// with 10 free parameters gives 0.00576; dim is read from this.g.
		int dim = g.numFree();
		double[][] cov = new double[dim][dim];
		double sd = initialJumpSigma2 * 2.4*2.4 / dim;
		for(int i=0; i<dim; i++)
			cov[i][i] = sd;
		return cov;
	}
	
	public double[][] rescaleCov(double[][] cov, double scale) {
		// Scales every entry in place and returns the same array.
		for(int i=0; i<cov.length; i++)
			for(int j=0; j<cov[i].length; j++)
				cov[i][j] *= scale;
		
		return cov;
	}
	
	/**Rescales the provided covariance by the parameter ranges
	 * 'range[i] = {min, max}' provided vs all g.getFreeParameters().*/
	public double[][] rescaleToNormSpace(double[][] cov, double[][] range) {
		// Divides entry (i, j) in place by the product of the two range widths, e.g. widths 2 and
		// 5 divide by 10; cov must be square with one range row per parameter.
		for(int i=0; i<cov.length; i++)
			for(int j=0; j<cov.length; j++)
				cov[i][j] /= (range[i][1]-range[i][0]) * (range[j][1]-range[j][0]);
		
		return cov;
	}
	
	/**Re-arranges the oldCov and oldMean arrays to the ordering specified by newNames, as dictated
	 * by oldNames. The other entries are placed 'newCovDefaultVariance' and newMeanDefaults[i]; the
	 * covaraince off-diagonal terms are set to zero.
	 * 
	 * If oldCov or oldMean are null, the returned newCov or newMean will also be null.*/
	public double[][][] shuffleMeanAndCov(double[][] oldCov, double[] oldMean, String[] oldNames, String[] newNames, double newCovDefaultVariance, double[] newMeanDefaults) {
		// Each new name maps to the index of the first old name that is equal after one trailing
		// "_0" is stripped, so "ne_0" matches "ne" but "ne_1" matches only "ne_1".
		int oldN = oldNames.length;
		int newN = newNames.length;
		double[][] newCov = null;
		double[] newMean = null;
		int[] oldIdx = new int[newN];
		for(int i=0; i<newN; i++) {
			// -1 marks a new parameter with no old counterpart.
			oldIdx[i] = -1;
				
			//Strip the _0 off the variable names.
			String newName = newNames[i].replaceAll("_0$", "");
			
			for(int j=0; j<oldN; j++) {
				//Strip the _0 off the variable names.
				String oldName = oldNames[j].replaceAll("_0$", "");
				
				if(newName.equals(oldName)) {
					oldIdx[i] = j;
					break;
				}
			}
		}
		
		// Unmatched rows and columns get zero covariance and newCovDefaultVariance on the
		// diagonal, so new parameters start uncorrelated.
		if(oldCov != null) {
			newCov = new double[newN][newN];
			for(int i=0; i<newN; i++) {
				for(int j=0; j<newN; j++) {
					if(oldIdx[i] >= 0 && oldIdx[j] >= 0)
						newCov[i][j] = oldCov[oldIdx[i]][oldIdx[j]];
					else
						newCov[i][j] = i==j ? newCovDefaultVariance : 0;
				}
			}
		}
		
		if(oldMean != null) {
			newMean = new double[newN];
			for(int i=0; i<newN; i++) {
				// newMeanDefaults is read only for unmatched entries and must have newN elements.
				if(oldIdx[i] >= 0)
					newMean[i] = oldMean[oldIdx[i]];
				else
					newMean[i] = newMeanDefaults[i];
			}
		}
		
		// Result layout: [0][0] is the mean (null if oldMean was null) and [1] the covariance,
		// matching meanAndCovFromSamples.
		return new double[][][] {new double[][] {newMean}, newCov};
	}
	
	public String[] namesFromFreeParamsFile(String paramsFile) {
		// Each line is read as tab-separated fields, field 1 a count and field 2 a path; the total
		// name count is field 0 plus field 1 of the last line.
		String text = OneLiners.fileToText(paramsFile);
		String[] lines = text.split("\n");
		String[] parts = lines[lines.length-1].split("\t");
		int nOld = Integer.parseInt(parts[0]) + Integer.parseInt(parts[1]);
		String[] oldNames = new String[nOld];
		
		int k=0;
		// Each path expands to path_0 up to path_(count-1); lines with fields (0, 3, ne) and (3,
		// 1, Te) give ne_0, ne_1, ne_2, Te_0.
		for(int i=0; i<lines.length; i++) {
			parts = lines[i].split("\t");
			int nElements = Integer.parseInt(parts[1]);
			for(int j=0; j<nElements; j++)
				oldNames[k++] = parts[2]+"_"+j;
		}
		
		return oldNames;
	}
	
	/**Load samples from the given file and construct the mean and covariance from them.*/
	public double[][][] meanAndCovFromSamples(String samplesFile, int nP, int s0, int s1) {
		// The whole matrix is loaded but only the first nP columns are used, which fits sample
		// files whose rows start with the position.
		double[][] samps = BinaryMatrixFile.mustLoad(samplesFile, /*verbose=*/false);
		
		double[][] cov = new double[nP][nP];
		double[] mean = new double[nP];
		
		// Bounds are clamped and s1 is inclusive; an s1 past the end or below s0 means the last
		// row, so 500 rows with s0 = -5, s1 = 1000 use rows 0..499.
		if(s0 < 0)
			s0 = 0;
		if(s1 >= samps.length || s1 < s0)
			s1 = samps.length-1;
		
		int nS = s1-s0+1;
		
		for(int i=0; i<nS; i++)
			for(int j=0; j<nP; j++)
				mean[j] += samps[i+s0][j];
		
		for(int j=0; j<nP; j++)
			mean[j] /= (double)nS;
		
		System.out.println("Generating covaraince from "+nS+" samples over " +nP+" dims: ");
		// Only the upper triangle is accumulated and mirrored afterwards; the divisor is nS, not
		// nS-1.
		for(int i=0; i<nS; i++) {
			System.out.print("."+(i%100 == 99 ? "\n" : ""));
			for(int j=0; j<nP; j++) {
				for(int k=j; k<nP; k++) {
					cov[j][k] += (samps[i+s0][j]-mean[j]) * (samps[i+s0][k]-mean[k]);
				}
			}
		}
		
		for(int j=0; j<nP; j++) {
			for(int k=j; k<nP; k++) {
				cov[j][k] /= (double)nS;
				cov[k][j] = cov[j][k];
			}
		}
		
		System.out.println("Done.");
	
		return new double[][][] {{mean}, cov};
	}
	
	/**
	 * Frees the magnetics parameters, enables only the magnetics observations
	 * and solves the resulting linear-gaussian inversion problem.
	 */
	public LinearGaussianInversion doMagneticLinearInvert(String outPath) {
		// All probability nodes are deactivated first, so the inversion sees only the magnetics
		// observations; jetMag must come from initMagsCT.
		disableAll();
		
		jetMag.freeParams(true);
		jetMag.enableObservations(true);
		
		LinearGaussianInversion linv = new LinearGaussianInversion(g);
		linv.refine();
		
		saveAll(outPath);
		return linv;
	}
	
	/**Writes samples drawn from the LGI invert of the current graphical model.
	 * @param nTruncatedPreinit If > 0, samples are drawn from the truncated distribution.*/
	public LinearGaussianInversion doLGISamples(String outPath, int nSamps, int nTruncatedPreinit, long tUpdate) {
		// The linear-Gaussian solution of the current model is computed and saved before any
		// sampling.
		LinearGaussianInversion linv = new LinearGaussianInversion(g);
		linv.refine();
		
		//Write out the LGI result
		saveAll(outPath);
		
		// A positive nTruncatedPreinit selects truncated sampling, whose initialisation runs once
		// here before the loop.
		if(nTruncatedPreinit > 0)
			linv.sampleTruncatedInit(100);
		
		LogPdfFunction f = new LogPdfFunction(g);
		int dim = f.domainDim();
		
		String pList = f.freeParamPathList();
		OneLiners.TextToFile(outPath+"/freeParams.txt", pList);
		
		//Write out the names of all active probability nodes.
		List<ProbabilityNode> probNodes = g.getActiveProbabilityNodes();
		String logPdfsNames = "";
		for(ProbabilityNode n : probNodes)
			logPdfsNames += n.getPath() + "\n";
		OneLiners.TextToFile(outPath+"/logPdfNames.txt", logPdfsNames);
		
		OneLiners.TextToFile(outPath+"/samples.bin.headers.txt", "Params as freeParams.txt, sampleID, time, logP");
		BinaryMatrixWriter allParams = new BinaryMatrixWriter(outPath+"/samples.bin", dim+3);
		BinaryMatrixWriter logPdfs = new BinaryMatrixWriter(outPath+"/logPdfs.bin", probNodes.size());
		
		double t0 = System.currentTimeMillis();
		double tLast = 0;
		
		
		Handler[] handlers = new Handler[] {getNeHandler(), getTeHandler(), jetMag, equi, jetEFIT, ke3, ke9, kg1, kg4, common};
		//Tell modules to dump traces to the output directory
		for(Handler h : handlers)
			if(h != null)
				h.initSampling(outPath);
		
		
		
		//Write out initial state
		double[] pos = new double[dim];
		
		saveAll(outPath);
		
		int sampleID = 0;
		// Rows have dim+3 columns: position, sampleID, elapsed seconds, model logP.
		allParams.writeRow(pos, sampleID++, 0, g.logPdf());
		
		System.out.println("------------------------ Inital logP = " + g.logPdf() + " ----------------------------");
		
		for(int i=0; i<nSamps; i++) {
			// Each draw is set into the model, so g.logPdf, the handlers and the node logpdfs
			// below all describe that draw.
			if(nTruncatedPreinit > 0)
				pos = linv.sampleTruncatedAndSet();
			else
				pos = linv.sampleAndSet();
			
			double logPDF = g.logPdf();
			long t = System.currentTimeMillis();
			try {
				allParams.writeRow(pos, sampleID, (t-t0)/1000.d, logPDF);
				for(Handler h : handlers)
					if(h != null)
						h.writeSample(sampleID);
				//Write the logpdf of each probability node.
				double[] lpdfs = new double[probNodes.size()];
				int k=0;
				for(ProbabilityNode n : probNodes)
					lpdfs[k++] = n.logpdf();							
				logPdfs.writeRow(lpdfs);
			} catch (Exception e) {
				System.err.println("Caught Exception while reprocessing samples:");
				e.printStackTrace();
			}
			
			if(System.currentTimeMillis() - tLast > tUpdate) {
				System.out.println("n=" + i + "/" + nSamps + "\tt=" + ((t-t0)/1000) + "s\tlogPDF=" + logPDF + "\tnEv=" + f.numFunctionEvaluations() + "\tpath=" + outPath);
				tLast = System.currentTimeMillis();
				saveAll(outPath);
			}
			sampleID++;
		}
		logPdfs.close();
		
		allParams.close();
		
		for(Handler h : handlers)
			if(h != null)
				h.endSampling();
		
		return linv;
	}

	/**
	 * Performs alternate bi-linear iterations: first a linear inversion of the equilibrium
	 * profiles alone, then repeated linear inversions with the magnetics parameters freed too.
	 * 
	 * @param nIters Number of iterations to perform
	 */
	public LinearGaussianInversion doCTEquiBilinearIterations(String outPath, int nIters) {
		// Returns null and changes nothing when initEqui has not run.
		if(equi == null)
			return null;
		
		// Stage one frees only the equilibrium profiles, with the ti/Te ratio node and KG4's dPsi
		// observation active when present, for one linear inversion.
		disableAll();
		equi.freeProfiles(true, true);
		if(equi.tiTeRatioNode != null)
			equi.tiTeRatioNode.setActive(true);
		
		if(kg4 != null)
			kg4.obsDPsi.setActive(true);
		
		LinearGaussianInversion linv = new LinearGaussianInversion(g);
		linv.refine();
		saveAll(outPath);
		
		// Stage two frees and observes the magnetics as well; from here on each pass inverts
		// profiles and magnetics together.
		jetMag.freeParams(true);
		jetMag.enableObservations(true);
		
		for(int i=0; i<nIters; i++) {
			//The LGI is reconstructed each iteration so that it picks up changes
			//in nonlinearly dependent variables.
			linv = new LinearGaussianInversion(g);
			linv.refine();
			
			//Update the basis when using parameterisation 4.
			if(jetMag.currentParam == 4) {
				// With currentParam 4 the basis is refreshed after each inversion, so the next
				// rebuilt inversion uses it.
				jetMag.updateABParam();
			}
			
			//Write out new data.
			saveAll(outPath);
			
			//Try to free some memory...
			System.gc();
		}
		
		return linv;
	}
	
	public void disableAll() {
		disableAll(g);
	}
	
	public void disableAll(GraphicalModel graph) {
		// Every ProbabilityNodeImpl in the graph is deactivated; callers then reactivate the ones
		// they want.
		for(Node n : graph.getAllNodes()) {
			if(n instanceof ProbabilityNodeImpl) {
				((ProbabilityNodeImpl)n).setActive(false);
			}
		}
	}
	
	/**Writes out 'path: logpdf' for each probability node and for the whole model to the given PrintStream.*/
	public void printNodeEvaluations(PrintStream out) {
		//Evaluate each ProbabilityNode.
		Graph root = g.getRootGraph();
		// Changes are broadcast from the root, then the visitor collects the probability nodes in
		// topological order; each logpdf is printed, followed by the model total.
		root.broadcastChanges();
		ProbabilityNodeVisitor visitor = new ProbabilityNodeVisitor();
		root.topologicalSort(visitor);
		List<ProbabilityNode> nodes = visitor.getVisitedNodes();
		double logLhd = 0.0;
		for(ProbabilityNode node : nodes) {
			out.println(node.getPath()+": "+node.logpdf());
		}
		
		out.println(g.getPath()+": "+g.logPdf());
	}
	
	/**Create a non-uniform knot grid with more (fraction 'fracBefore'*'nNodes')
	 * between 'psi0' and 'psiMid' and less between 'psiMid' and 'psiMax'.
	 * 
	 * Entries in returned: [psi0-psiMid] [psiMid-psiMax].*/
	public double[] creatHighResEdge(double psi0, double psiMid, double fracBefore, int nNodes, double psiMax) {
		// The first nBefore knots run from psi0 up to but excluding psiMid, the rest from psiMid
		// to psiMax inclusive; psi0 = 0, psiMid = 0.8, fracBefore = 0.5, nNodes = 10, psiMax = 1
		// give 0, 0.16, 0.32, 0.48, 0.64, then 0.8, 0.85, 0.9, 0.95, 1.
		int nBefore = (int)(fracBefore * nNodes);
		int nAfter = nNodes - nBefore;
		double[] knotPsis = new double[nNodes];
		double dPsiBefore = (psiMid - psi0) / nBefore;
		for(int i=0; i<nBefore; i++)
			knotPsis[i] = psi0 + i * dPsiBefore;
		
		double dPsiAfter = (psiMax - psiMid) / (nAfter-1);
		for(int i=0; i<nAfter; i++)
			knotPsis[nBefore+i] = psiMid + i * dPsiAfter;
		
		return knotPsis;
	}
	
	public void loadHRTSProfiles() {
		if(getNeHandler() instanceof OneDimensionalProfileHandler && getTeHandler() instanceof OneDimensionalProfileHandler) {
			OneDimensionalProfileHandler ne = (OneDimensionalProfileHandler) getNeHandler();
			OneDimensionalProfileHandler Te = (OneDimensionalProfileHandler) getTeHandler();
			
			JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
			// Reads the hrts ne, te and z signals for the current pulse through the shared
			// fetcher.
			PPF nePPF = (PPF) jmds.getSig(new PPFDesc(common.pulse.getInteger(), "hrts", "ne"));
			PPF TePPF = (PPF) jmds.getSig(new PPFDesc(common.pulse.getInteger(), "hrts", "te"));
			PPF hrtsZ = (PPF) jmds.getSig(new PPFDesc(common.pulse.getInteger(), "hrts", "z"));
			
			// Channel R comes from the z signal's x vector and Z from the first row of its
			// transposed data; both are then mapped to flux coordinates.
			double[] R = (double[])hrtsZ.getXVectorAsType(double.class);
			double[] Z = OneLiners.transpose((double[][])hrtsZ.getDataAsType(double.class))[0];
			
			double[] psi = psiNProvider.toFluxCoord(R, /*T=*/null, Z)[0];
			
			// The frame nearest the model time is found on ne's time vector and used for Te as
			// well.
			int idx = OneLiners.getNearestIndex((double[]) nePPF.getTVectorAsType(double.class), common.time.getDouble());
			
			double[][] allNe = (double[][])nePPF.getDataAsType(double.class);
			double[][] allTe = (double[][])TePPF.getDataAsType(double.class);
			int n = psi.length;
			
			double[] frameNe = new double[n];
			double[] frameTe = new double[n];
			for(int i=0; i<n; i++) {
				// Dividing by the unit puts the data into model units, e.g. with a unit of 1e19 a
				// reading of 3e19 becomes 3.
				frameNe[i] = allNe[i][idx] / this.neUnit;
				frameTe[i] = allTe[i][idx] / this.TeUnit;
			}
			
			ne.setFromData(psi, frameNe);
			Te.setFromData(psi, frameTe);
		} else {
			throw new RuntimeException("Can only loadHRTSProfiles() if ne and Te are both a OneDimensionalProfileHandler.");
		}
	}
	
	/**Returns [neCore, TeCore, neEdge, teEdge] for the current shot and time,
	 * as a double[4].
	 * 
	 * If forceLidar is set, the routine will always load LIDR data. Otherwise
	 * it will access HRTS data preferentially.
	 * */
	public double[] getBasicInfo(boolean forceLidar) {
		// HRTS is tried first unless forceLidar is set; LIDR is the fallback, and a LIDR failure
		// throws.
		JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
		
		int pulse = common.pulse.getInteger();
		double time = common.time.getDouble();
		PPF nePPF = null;
		PPF TePPF = null;
		PPF zPPF = null;
		boolean isHRTS = false;
		
		// A RuntimeException on any HRTS signal resets nePPF, so the LIDR branch runs and
		// overwrites TePPF and zPPF too.
		if(!forceLidar) {
			try {
			 nePPF = (PPF) jmds.getSig(new PPFDesc(pulse, "hrts", "ne"));
			 TePPF = (PPF) jmds.getSig(new PPFDesc(pulse, "hrts", "te"));
			 zPPF = (PPF) jmds.getSig(new PPFDesc(pulse, "hrts", "z"));
			 isHRTS = true;
			} catch(RuntimeException e) {nePPF = null;}
		}
		
		if(nePPF == null) {
			try {
				 nePPF = (PPF) jmds.getSig(new PPFDesc(pulse, "lidr", "ne"));
				 TePPF = (PPF) jmds.getSig(new PPFDesc(pulse, "lidr", "te"));
				 zPPF = (PPF) jmds.getSig(new PPFDesc(pulse, "lidr", "z"));
				 isHRTS = false;
			} catch(RuntimeException e) {throw new RuntimeException("Could not get HRTS or LIDR PPFs for getBasicInfo()");}
		}
		
		//Get current data.
		int idx = OneLiners.getNearestIndex((double[]) nePPF.getTVectorAsType(double.class), time);
		double[] ne = OneLiners.getColumn((double[][])nePPF.getDataAsType(double.class), idx);
		double[] Te = OneLiners.getColumn((double[][])TePPF.getDataAsType(double.class), idx);
		double[] r = (double[])nePPF.getXVectorAsType(double.class);
		double[] z = OneLiners.transpose((double[][])zPPF.getDataAsType(double.class))[0];
		double[] psi = psiNProvider.toFluxCoord(r, /*T=*/null, z)[0];
		
		int nCore=0, nEdge=0;
		double coreNeSum = 0;
		double coreTeSum = 0;
		double edgeNeSum = 0;
		double edgeTeSum = 0;
		// Core is psi < 0.2; the edge window is 0.9 < psi < 0.97 for HRTS and 0.8 < psi < 1 for
		// LIDR, so a channel at 0.85 is edge only for LIDR. A band with no channels yields a NaN
		// average (0/0).
		for(int i=0; i<psi.length; i++) {
			if(psi[i] < 0.2) {
				coreTeSum += Te[i];
				coreNeSum += ne[i];
				nCore++;
			} else if((isHRTS && psi[i] > 0.9 && psi[i] < 0.97) || (!isHRTS && psi[i] > 0.8 && psi[i] < 1)) {
				edgeTeSum += Te[i];
				edgeNeSum += ne[i];
				nEdge++;
			}
		}
		
		double[] info = new double[] {coreNeSum / nCore, coreTeSum / nCore, edgeNeSum / nEdge, edgeTeSum / nEdge};
		
		return info;
	}
	
	/**Disables the worst fitting enabled magnetics sensor, one at a time, until its chi^2 is below 'maxChi2'.
	 * @param pathPrefix If non-null, the state is saved to pathPrefix+k after each removal.*/
	public void removeSensorsUntilChi2(String pathPrefix, double maxChi2, boolean startAllEnabled, boolean freePlasma, boolean freeIron) {
		// Throws unless jetMag has the pickupsDS2 source, which this method needs along with the
		// fluxloop and saddle sources.
		if(jetMag.pickupsDS2 == null)
			throw new RuntimeException("Need to be using new magnetics for this.");
		
		if(startAllEnabled) {
			// Enable request 1 switches a whole sensor group on; request 2, used below on single
			// sensors, switches one off.
			jetMag.pickupsDS2.setEnableRequest(1);
			jetMag.fluxloopsDS2.setEnableRequest(1);
			jetMag.saddlesDS2.setEnableRequest(1);
		}
		
		int k=0;
		while(true) {
			// With freePlasma or freeIron the magnetics are re-inverted before each check, so the
			// chi^2 reflects a refit without the removed sensors; otherwise it comes from the
			// current state.
			if(freeIron || freePlasma) {
				disableAll();
				jetMag.freeParams(freePlasma, freeIron, /*tentativeProfiles=*/false);
				jetMag.enableObservations(true);
				LinearGaussianInversion linv = new LinearGaussianInversion(g);
				linv.refine();
			}
			
			// maxInf holds the group code, the sensor name and its chi^2; the switch maps group 0
			// to pickups, 1 to saddles and 2 to fluxloops.
			Object[] maxInf = jetMag.getWorstFittingEnabledSensor();
			// The loop ends only once the worst enabled sensor is below maxChi2.
			if(((Double)maxInf[2]) < maxChi2)
				break;
			
			System.out.println("Removing sensor "+((String)maxInf[1])+" with chi^2 = "+((Double)maxInf[2]));
			
			switch((Integer)maxInf[0]) {
			case 0: jetMag.pickupsDS2.setEnableRequest((String)maxInf[1], 2); break;
			case 1: jetMag.saddlesDS2.setEnableRequest((String)maxInf[1], 2); break;
			case 2: jetMag.fluxloopsDS2.setEnableRequest((String)maxInf[1], 2); break;
			}
			
			// Saves to pathPrefix followed by the removal count, e.g. "out/run" gives out/run0,
			// out/run1 and so on.
			if(pathPrefix != null)
				saveAll(pathPrefix+k);
			
			k++;
		}
	}
	
	/**Loads the sensor enables (values neither NaN nor zero) from the
	 * pickups, fluxloops and saddles files in 'inpath+"/mag/sensors"'.*/
	public void loadMagsEnables(String inpath) {
		// Row 3 of each sensor file sets the request: NaN or 0 gives 2 (off), any other value 1
		// (on).
		double[][] info = BinaryMatrixFile.mustLoad(inpath+"/mag/sensors/pickups-vals.bin", true);
		int[] enable = new int[info[3].length];
		for(int i=0; i<info[3].length; i++)
			enable[i] = Double.isNaN(info[3][i]) || info[3][i] == 0 ? 2 : 1;
		jetMag.pickupsDS2.setEnableRequest(enable);
		
		info = BinaryMatrixFile.mustLoad(inpath+"/mag/sensors/fluxloops-vals.bin", true);
		enable = new int[info[3].length];
		for(int i=0; i<info[3].length; i++)
			enable[i] = Double.isNaN(info[3][i]) || info[3][i] == 0 ? 2 : 1;
		jetMag.fluxloopsDS2.setEnableRequest(enable);
		
		info = BinaryMatrixFile.mustLoad(inpath+"/mag/sensors/saddles-vals.bin", true);
		enable = new int[info[3].length];
		for(int i=0; i<info[3].length; i++)
			enable[i] = Double.isNaN(info[3][i]) || info[3][i] == 0 ? 2 : 1;
		jetMag.saddlesDS2.setEnableRequest(enable);
	}
	
	/**Frees only the LIDAR signal components and does a simple GA opt.*/
	public void doLIDARSignalComponents(String outputPath) {
		// KE3: plasma evaluation is switched off in the ADC signal and only the standard
		// signal-component set is freed, with its observation active, then a 500-iteration GA
		// (3000 ms updates, population 20, 5 children) fits them.
		if(ke3 != null) {
			disableAll();
			ke3.adcSignal.setEvalPlasmaRegion(false);
			ke3.adcSignal.setEvalPlasma(false);
			ke3.signalComponentsHandler.freeStandardSet(true);
			ke3.obs.setActive(true);
			ke3.obs.setObserved(true);
			doGA(outputPath, 500, 3000, 20, 5);
		}
		
		if(ke9 != null) {
			// KE9: the widthAdjust connection is removed, the pulse amplitude, X0 and laser width
			// adjust nodes are activated while Y0 stays inactive, then a 300-iteration GA runs;
			// both GA runs write to the same outputPath.
			ke9.instrumentFunctions.setConnection("widthAdjust", null);
			disableAll();
			ke9.adcSignal.setEvalPlasmaRegion(false);
			ke9.adcSignal.setEvalPlasma(false);
			
			ke9.signalComponentsHandler.tpulseA.setActive(true);
		    ke9.signalComponentsHandler.tpulseX0.setActive(true);
		    ke9.signalComponentsHandler.tpulseY0.setActive(false);
		    ke9.calibrationsHandler.laserWidthAdjustNode.setActive(true);
		    ke9.obs.setActive(true);
		    ke9.obs.setObserved(true);
		    
			doGA(outputPath, 300, 3000, 20, 5);
		}
	}
	
	public void outputConditionals(String path, double xNormMin, double xNormMax, int nScan) {
		// For each free parameter in turn, its normalised coordinate is scanned over nScan points
		// between xNormMin and xNormMax with all others held at the current state, recording logP.
		LogPdfFunction f = new LogPdfFunction(g);
		String[] names = f.getParameterNames();
		OpFuncLinearTransform tf = f.getTransformedFunction();
		double[] xScanNorm = OneLiners.linSpace(xNormMin, xNormMax, nScan);
		// xScanNorm.bin holds the shared scan grid; xScanReal.bin and logP.bin get one row per
		// parameter, in getParameterNames order.
		BinaryMatrixFile.mustWrite(path+"/xScanNorm.bin", new double[][] {xScanNorm}, /*verbose=*/false);
		
		BinaryMatrixWriter xScanRealOut = new BinaryMatrixWriter(path+"/xScanReal.bin", nScan);
		BinaryMatrixWriter logPOut = new BinaryMatrixWriter(path+"/logP.bin", nScan);
		
		double[] xReal0 = g.getFreeParameters();
        double[] xNorm0 = tf.transform(xReal0);
        
		for(int i=0; i<names.length; i++) {
			System.out.print(names[i]+": ");
			
			double[] logPRow = new double[nScan];
			double[] xScanReal = new double[nScan];
			for(int j=0; j<nScan; j++) {
				double[] xNorm = xNorm0.clone();
				xNorm[i] = xScanNorm[j];
				
				logPRow[j] = tf.eval(xNorm);
				// The real-space value is read back from the model after the evaluation, so it
				// shows where tf.eval put the parameter.
				xScanReal[j] = g.getFreeParameters()[i];
				
				if(j%20 == 0)
					System.out.print(".");
			}
			xScanRealOut.writeRow(xScanReal);
			logPOut.writeRow(logPRow);
			
			System.out.println("");
		}
		xScanRealOut.close();
		logPOut.close();
	}

}
