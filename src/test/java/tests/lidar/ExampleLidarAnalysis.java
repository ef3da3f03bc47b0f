package tests.lidar;

import seed.minerva.LogPdfFunction;
import seed.minerva.handlerApps.lidar.MinervaLidarBase;
import seed.minerva.handlers.Handler;
import seed.minerva.handlers.profiles.FluxMapped1DProfileHandler;
import seed.minerva.nodetypes.ScalarND;

/**
 * An example analysis program on MinervaLidarBase: ne and Te as profiles of psiN (knots from 0 to
 * 1.2) mapped over the EFIT equilibrium, seen by the KE3 core lidar alone. run() frees the profile
 * knots, searches the MAP with the GA and samples the posterior with MCMC from there.
 * <p>
 * Usage: {@code java tests.lidar.ExampleLidarAnalysis pulse time outPath [nGA nMCMC]}, with the
 * settings pointing at the data, XBase and MDSplus servers.
 */
public class ExampleLidarAnalysis extends MinervaLidarBase {
	public final FluxMapped1DProfileHandler ne = new FluxMapped1DProfileHandler(), te = new FluxMapped1DProfileHandler();

	public ExampleLidarAnalysis(int pulse, double time) {
		common.build(g, pulse, time);
		initMagsEFIT("efit", "jetppf", 0);
		buildProfile(ne, "ne", 3);
		buildProfile(te, "Te", 2);
		initDiags(false, false, true, false);
	}

	/** Knots (in the units of the unit manager) at psiN 0..1.2, starting flat at start, prior N(0, 10) within 0..20; samples on 12 points. */
	private void buildProfile(FluxMapped1DProfileHandler h, String name, double start) {
		h.build(g, name, psiNProvider, true);
		h.cfg.setKnotXsLinear(0, 1.2, 6);
		h.cfg.setPriorNormal(0, 10);
		h.cfg.setKnotHardLimits(0, 20);
		h.setIsDiagonal(true);
		h.makeFlat(start);
		h.setupProfileSampling(12);
	}

	public Handler getNeHandler() {
		return ne;
	}

	public Handler getTeHandler() {
		return te;
	}

	public ScalarND getNeNDNode() {
		return ne.funcND;
	}

	public ScalarND getTeNDNode() {
		return te.funcND;
	}

	/** Only the ne and Te knots free, against the KE3 signal including its plasma region. */
	public void freeProfiles() {
		disableAll();
		ne.knotVals.setActive(true);
		te.knotVals.setActive(true);
		ke3.obs.setActive(true);
		ke3.adcSignal.setEvalPlasmaRegion(true);
	}

	/** freeProfiles, then nGA GA steps into outPath/ga and nMCMC MCMC steps from the GA's best into outPath/mcmc. */
	public void run(String outPath, int nGA, int nMCMC) {
		freeProfiles();
		doGA(outPath + "/ga", nGA, 3000, 20, 10);
		doMCMC(outPath + "/mcmc", nMCMC, 1, 3000, initCovUncorrelated(1e-7), new LogPdfFunction(g), null);
	}

	public static void main(String[] args) {
		ExampleLidarAnalysis a = new ExampleLidarAnalysis(Integer.parseInt(args[0]), Double.parseDouble(args[1]));
		a.run(args[2], args.length > 3 ? Integer.parseInt(args[3]) : 100, args.length > 4 ? Integer.parseInt(args[4]) : 1000);
	}
}
