package seed.minerva.physics.equilibrium;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.nodetypes.ScalarFunction2DDifferential;
import seed.minerva.physics.FluxCoordinateTransform;

/**
 * 
 * Evaluates the equilibrium differential in the J direction from the source
 * profiles and compares to the currents by beam set for plasma current
 * tomography.
 * 
 * 
 */
public class EquilibriumModelOnBeamSet extends StateFullNodeImpl {

	public static final String defaultName = "EquilibriumModelOnBeamSet";
	/**
	 * This is 4*pi*1e-7, the vacuum permeability in SI units.
	 */
	public static final double mu0 = 1.2566370614359173E-6;

	/**
	 * The function of p' expressed as a function of normalised flux
	 */
	ScalarFunction1D pprime;

	/**
	 * The function of ff' expressed as a function of normalised flux
	 */
	ScalarFunction1D ffprime;

	/**
	 * The R coordinates of the beams
	 */
	DoubleArray currentBeamR;

	/**
	 * The Z coordinates of the beams
	 */
	DoubleArray currentBeamZ;

	/**
	 * The cross-sectional width of the beams, important for determining the
	 * characteristic width over which the equilibrium diff varies.
	 */
	DoubleArray currentBeamW;

	/**
	 * The cross-sectional height of the beams, important for determining the
	 * characteristic height over which the equilibrium diff varies.
	 */
	DoubleArray currentBeamH;

	/**
	 * The measured currents of the beams
	 */
	DoubleArray currentBeamI;

	/**
	 * The transformation from R,Z coordinate to a normalised flux value. The
	 * normalised flux will provide the x argument for the pressure and ffprime
	 * functions.
	 */
	FluxCoordinateTransform normalisedFlux;

	/**
	 * A function which evaluates the derivatives of the flux function in R and
	 * Z.
	 */
	ScalarFunction2DDifferential fluxDifferential;

	/**
	 * The coordinates of the X-Point
	 */
	DoubleArray xPoint;

	/**
	 * The resolution with which the equilibrium source profiles are sampled on
	 * the beams
	 */
	private int nEvalPerBeamR = 3;
	private int nEvalPerBeamZ = 3;

	/**
	 * The normalised flux at the last closed flux surface (LCFS). Set to 1 -
	 * the last flux surfaces before the plasma divides into two.
	 */
	private double psiNLCFS = 1;

	/**
	 * The characteristic scale in core like regions, within the core and
	 * private flux regions
	 */
	private double equiCurrentSigma;

	/**
	 * The position on axis to consider the plasma core
	 */
	private double coreEvalPsiNCutoff = 0.05;

	/**
	 * The characteristic scale over which negative sigma's in the core. (edge
	 * effects will still push sigma up mask this in the likelihood).
	 */
	private double coreSigmaRaiseScaleLength = 0.1;

	/**
	 * The scale of the scale length. pointTestSigma += coreSigmaRaiseMagnitude
	 * * equiCurrentSigma * Math.exp(-psiNAvg[i] / coreSigmaRaiseScaleLength);
	 */
	private double coreSigmaRaiseMagnitude = 0;

	/**
	 * The characteristic scale in separatrix like regions, i.e. LCFS and the
	 * SOL.
	 */
	private double separatrixCurrentSigma;

	/**
	 * How fast the SOL moves away [in psi] from the LCFS, i.e. the linear scale
	 * length.
	 */
	private double solSigmaFalloff;

	/**
	 * The equilibrium J field is not defined away from the plasma, so to avoid
	 * pushing the mean Jphi to zero all the time due to outliers due to fitting
	 * noise, for positions with psiN > 1 use this as the characteristic JPhi.
	 */
	private double solBaseCurrentSigma = 0.1;

	/**
	 * Cut the equilibrium contribution to Jphi flat for psi > 1.
	 */
	private boolean forceSOLZeroCurrent = false;

	/**
	 * The Z coordinates of the upper or lower boundary of the X-Point.
	 */
	private double xPointUpperLowerBoundaryZ = 0;

	/**
	 * The eqilibrium J field is not defined in the private flux region due to
	 * the magnetic field null there, so to avoid pushing the mean Jphi to zero
	 * all the time due to outliers due to fitting noise, for positions
	 * determined to be in the private flux region (Z is past the Z of the
	 * x-coords) use the solBaseCurrentSigma to define the sigma when giving an
	 * error.
	 */
	private boolean forcePrivateRegionZeroCurrent = false;

	/**
	 * Calculate the likelihood as if the linesum of the force balance 
	 * residual was the measurement rather than the current, and we expect it to be the equi diff
	 */
	private boolean diffAsForce = false;

	double[] evalR;
	double[] evalZ;
	double[] evalW;
	double[] evalH;
	int nBeams;
	double[] beamR;
	double[] beamZ;
	double[] beamW;
	double[] beamH;
	double[] beamI;
	double[] psiNAvg;
	// true at samples inside the LCFS value but beyond the X point, whose psiN was reflected
	boolean[] privateRegion;
	double[] ppAvg;
	double[] ffpAvg;
	double[] gradPsiAvg;
	double[] equiJ;
	double[] meanEquiDiff;
	double[] sigma2EquiDiff;
	double pp[];
	double ffp[];
	double psiN[];
	double[][] gradPsi;
	double xCoords[];

	/**
	 * Unit factors are read once, when the node is constructed.
	 */
	private double ffpUnit = ServiceManager.getInstance().getUnitManager()
			.getUnit("ffPrime");
	private double ppUnit = ServiceManager.getInstance().getUnitManager()
			.getUnit("pPrime");

	public static double currentUnit = ServiceManager.getInstance()
			.getUnitManager().getUnit("Current");

	public EquilibriumModelOnBeamSet() {
		this(defaultName);
	}

	public EquilibriumModelOnBeamSet(String name) {
		super(name);

		addConnectionPoint(new ConnectionPoint("pprime",
				ScalarFunction1D.class, false, getField("pprime")));
		addConnectionPoint(new ConnectionPoint("ffprime",
				ScalarFunction1D.class, false, getField("ffprime")));
		addConnectionPoint(new ConnectionPoint("currentBeamR",
				DoubleArray.class, false, getField("currentBeamR")));
		addConnectionPoint(new ConnectionPoint("currentBeamZ",
				DoubleArray.class, false, getField("currentBeamZ")));
		addConnectionPoint(new ConnectionPoint("currentBeamW",
				DoubleArray.class, false, getField("currentBeamW")));
		addConnectionPoint(new ConnectionPoint("currentBeamH",
				DoubleArray.class, false, getField("currentBeamH")));
		addConnectionPoint(new ConnectionPoint("currentBeamI",
				DoubleArray.class, false, getField("currentBeamI")));
		addConnectionPoint(new ConnectionPoint("xPoint", DoubleArray.class,
				true, getField("xPoint")));
		addConnectionPoint(new ConnectionPoint("normalisedFlux",
				FluxCoordinateTransform.class, true,
				getField("normalisedFlux")));
		addConnectionPoint(new ConnectionPoint("fluxDifferential",
				ScalarFunction2DDifferential.class, true,
				getField("fluxDifferential")));

	}
	
	/**
	 * True when the X-point lies below xPointUpperLowerBoundaryZ and the sample is below the
	 * X-point, or when both lie above. It is false when xCoords is null or the X-point Z equals
	 * the boundary. The index is a flat sample index into evalZ.
	 */
	private final boolean pointInprivateRegionOrSOL(int i) {
		if (xCoords != null
				&& ((xCoords[1] < xPointUpperLowerBoundaryZ && evalZ[i] < xCoords[1])
						|| (xCoords[1] > xPointUpperLowerBoundaryZ && evalZ[i] > xCoords[1])

				)) {
			return true;
		}
		return false;
	}

	public void calcAll() {

		equiJ = new double[nBeams];
		meanEquiDiff = new double[nBeams];
		sigma2EquiDiff = new double[nBeams];

		psiNAvg = new double[nBeams];
		ppAvg = new double[nBeams];
		ffpAvg = new double[nBeams];

		gradPsiAvg = new double[nBeams];

		int nTest = nEvalPerBeamR * nEvalPerBeamZ;

		for (int i = 0; i < nBeams; i++) {
			equiJ[i] = 0;
			meanEquiDiff[i] = 0;
			sigma2EquiDiff[i] = 0;
			psiNAvg[i] = 0;
			ppAvg[i] = 0;
			ffpAvg[i] = 0;

			// This is the measured current spread evenly over the beam cross-section. A zero width
			// or height gives an infinite or NaN density.
			final double beamJ = (beamI[i] * currentUnit / (beamW[i] * beamH[i]));

			for (int j = 0; j < nTest; j++) {

				// Samples are stored flat, one block of nEvalPerBeamR*nEvalPerBeamZ per beam, in
				// the same order updateState fills them. With 3x3 sampling, beam 2, sample 4 is at
				// l = 2*9 + 4 = 22.
				final int l = i * (nEvalPerBeamR * nEvalPerBeamZ) + j;

				// This is the toroidal current density R p' + mu0 ff'/R. Both profile values are
				// converted by their unit factors before use.
				final double pointEquiJ = evalR[l] * pp[l] * ppUnit + mu0
						/ evalR[l] * ffp[l] * ffpUnit;
				final double pointTestSigma;

				psiNAvg[i] += psiN[l];
				ppAvg[i] += pp[l];
				ffpAvg[i] += ffp[l];

				if (diffAsForce) {
					gradPsiAvg[i] += Math.sqrt(gradPsi[l][0] * gradPsi[l][0]
							+ gradPsi[l][1] * gradPsi[l][1]);
				}

				final double pointTestJ;

				if ((psiN[l] >= psiNLCFS || pointInprivateRegionOrSOL(l))) {
					// The SOL sigma grows linearly with distance from psiN = 1. It equals
					// solBaseCurrentSigma at psiN = 1 and reaches separatrixCurrentSigma at a
					// distance of solSigmaFalloff. With base 0.1, separatrix 0.5, falloff 0.2 and
					// psiN 1.1, sigma is 0.1 + 0.4*0.1/0.2 = 0.3. solSigmaFalloff must be nonzero.
					pointTestSigma = solBaseCurrentSigma
							+ (separatrixCurrentSigma - solBaseCurrentSigma)
							* Math.abs(psiN[l] - 1) / solSigmaFalloff;
					pointTestJ = (forceSOLZeroCurrent
							|| (privateRegion[l] && forcePrivateRegionZeroCurrent) ? 0
							: pointEquiJ);
				} else {
					// With the default coreSigmaRaiseMagnitude of 0, the core sigma is simply
					// equiCurrentSigma.
					pointTestSigma = equiCurrentSigma
							+ coreSigmaRaiseMagnitude * equiCurrentSigma
							* Math.exp(-psiNAvg[i] / coreSigmaRaiseScaleLength);
					pointTestJ = pointEquiJ;

				}
				equiJ[i] += pointTestJ;
				sigma2EquiDiff[i] += pointTestSigma;
			}
			equiJ[i] /= nTest;
			psiNAvg[i] /= nTest;
			ppAvg[i] /= nTest;
			ffpAvg[i] /= nTest;
			if (diffAsForce) {
				gradPsiAvg[i] /= nTest;
			}
			// Sample sigmas are averaged linearly and the mean is then squared. Sigmas 0.1 and 0.3
			// give (0.2)^2 = 0.04, not the mean of the variances (0.05). The mean difference
			// (equiJ - beamJ) is scaled by the average |grad psi| only when diffAsForce is set,
			// otherwise by 1.
			sigma2EquiDiff[i] /= nTest;
			sigma2EquiDiff[i] *= sigma2EquiDiff[i]; // evaluated as a variance
													// in the maths, so square.
			meanEquiDiff[i] = (diffAsForce ? gradPsiAvg[i] : 1)
					* (equiJ[i] - beamJ);

			// The NaN is only reported. The value stays in meanEquiDiff.
			if (Double.isNaN(meanEquiDiff[i])) {
				System.err.println("NaN in equi test, going around again...");
			}

		}

	}

	/**
	 * The stages run as a cascade: each stage nulls the outputs of the next, so a change upstream
	 * forces everything downstream to be recomputed. The xPoint stage must come before the psiN
	 * stage because the reflection depends on xCoords.
	 */
	public void updateState() {
		if (beamR == null || isAncestorChanged("currentBeamR")
				|| isAncestorChanged("currentBeamZ")
				|| isAncestorChanged("currentBeamW")
				|| isAncestorChanged("currentBeamH")
				|| isPropertyChanged("nEvalPerBeamR")) {
			beamR = currentBeamR.getDoubleArray();
			beamZ = currentBeamZ.getDoubleArray();
			beamW = currentBeamW.getDoubleArray();
			beamH = currentBeamH.getDoubleArray();
			nBeams = beamR.length;

			// These arrays match the old sample grid, so they are dropped to force re-evaluation
			// on the new one.
			pp = null;
			ffp = null;
			psiN = null;
			gradPsi = null;

			evalR = new double[nEvalPerBeamR * nEvalPerBeamZ * nBeams];
			evalZ = new double[nEvalPerBeamR * nEvalPerBeamZ * nBeams];
			evalW = new double[nEvalPerBeamR * nEvalPerBeamZ * nBeams];
			evalH = new double[nEvalPerBeamR * nEvalPerBeamZ * nBeams];

			int l = 0;

			for (int i = 0; i < nBeams; i++) {
				final double dR = beamW[i] / nEvalPerBeamR;
				final double dZ = beamH[i] / nEvalPerBeamZ;
				for (int j = 0; j < nEvalPerBeamR; j++) {
					for (int k = 0; k < nEvalPerBeamZ; k++) {
						// Samples sit at sub-cell centres. With beamW 0.3 and 3 samples, dR is 0.1
						// and the offsets from the beam centre are -0.1, 0 and +0.1.
						evalR[l] = beamR[i] - beamW[i] / 2 + dR / 2 + j * dR;
						evalZ[l] = beamZ[i] - beamH[i] / 2 + dZ / 2 + k * dZ;
						evalW[l] = dR;
						evalH[l] = dZ;
						l++;
					}
				}
			}
		}

		// An X-point set with setFixedXPoint is kept unless xPoint is connected and either xCoords
		// is null or xPoint has changed.
		if (xPoint != null && (xCoords == null || isAncestorChanged("xPoint"))) {
			xCoords = xPoint.getDoubleArray();
			psiN = null;
		}

		if (psiN == null || isAncestorChanged("normalisedFlux")
				|| isPropertyChanged("xCoords")
				|| isPropertyChanged("xPointUpperLowerBoundaryZ")
				|| isPropertyChanged("coreEvalPsiNCutoff")) {
			// The first row of the returned coordinates is taken as psiN for every sample.
			psiN = normalisedFlux.toFluxCoord(evalR, null, evalZ)[0];

			privateRegion = new boolean[psiN.length];
			for (int i = 0; i < psiN.length; i++) {
				// psiN is floored at coreEvalPsiNCutoff, so the profiles are never evaluated
				// closer to the axis than that.
				if (psiN[i] < coreEvalPsiNCutoff) {
					psiN[i] = coreEvalPsiNCutoff;
				}

				privateRegion[i] = psiN[i] < psiNLCFS && pointInprivateRegionOrSOL(i);
				if (privateRegion[i]) {
					// get x of flux surface by reflecting in x point z
					// coordinate
					psiN[i] = 2 - psiN[i];
				}
			}
			pp = null;
			ffp = null;
		}

		if (pp == null || isAncestorChanged("pprime")) {
			pp = pprime.eval(psiN);
			meanEquiDiff = null;
			sigma2EquiDiff = null;
		}

		if (ffp == null || isAncestorChanged("ffprime")) {
			ffp = ffprime.eval(psiN);
			meanEquiDiff = null;
			sigma2EquiDiff = null;
		}

		if (beamI == null || isAncestorChanged("currentBeamI")) {
			beamI = currentBeamI.getDoubleArray();
			meanEquiDiff = null;
			sigma2EquiDiff = null;
		}

		// gradPsi is only evaluated when diffAsForce is set. Otherwise it stays null and
		// getComponentsOnGrid reports NaN for the gradient rows.
		if ((diffAsForce && (gradPsi == null || isAncestorChanged("fluxDifferential")))) {
			if (fluxDifferential == null) {
				throw new RuntimeException(
						"fluxDifferential must be connected for equiDiffGradParaSigma!=NaN or diffAsForce == true");
			}
			gradPsi = fluxDifferential.evalDiffs(evalR, evalZ);
			meanEquiDiff = null;
			sigma2EquiDiff = null;
		}

		// A change to any of these sigma or boundary settings reruns only calcAll. Cached psiN and
		// profile values are reused.
		if (meanEquiDiff == null || isPropertyChanged("psiNLCFS")
				|| isPropertyChanged("solBaseCurrentSigma")
				|| isPropertyChanged("coreSigmaRaiseMagnitude")
				|| isPropertyChanged("coreSigmaRaiseScaleLength")
				|| isPropertyChanged("equiCurrentSigma")
				|| isPropertyChanged("separatrixCurrentSigma")
				|| isPropertyChanged("solSigmaFalloff")
				|| isPropertyChanged("forceSOLZeroCurrent")
				|| isPropertyChanged("forcePrivateRegionZeroCurrent")
				|| isPropertyChanged("diffAsForce")) {
			calcAll();
		}

	}

	/**
	 * All cached arrays are cleared, so the next update rebuilds the grid and every stage from the
	 * inputs.
	 */
	public void tidyUpState() {
		super.tidyUpState();
		evalR = null;
		evalZ = null;
		evalW = null;
		evalH = null;
		beamR = null;
		beamZ = null;
		beamW = null;
		beamH = null;
		beamI = null;
		psiNAvg = null;
		ppAvg = null;
		ffpAvg = null;
		equiJ = null;
		meanEquiDiff = null;
		sigma2EquiDiff = null;
		pp = null;
		ffp = null;
		psiN = null;
		xCoords = null;
		gradPsi = null;
	}

	/**
	 * Mostly for diagnostic purposes, return the components of the equilibrium
	 * current balance
	 * 
	 * @return [R,Z,psiN,pPrime,ffPrime,currentDensityMeas,
	 *         pressureContribution,B0contribution,total,sigma2,
	 *         dPsi/dR,dPsi/dZ]
	 */
	public double[][] getComponentsOnGrid() {
		this.update();
		// There are twelve rows in the order of the return tag above, with one column per sample.
		// Row 5 repeats the beam-level measured density for each of its samples. Row 9 is the
		// per-beam variance. Row 8 is the pressure term plus the ff' term minus the measured
		// density.
		double[][] out = new double[12][nBeams * nEvalPerBeamR * nEvalPerBeamZ];
		int l = 0;
		for (int i = 0; i < nBeams; i++) {

			for (int j = 0; j < nEvalPerBeamR; j++) {
				for (int k = 0; k < nEvalPerBeamZ; k++) {
					out[0][l] = evalR[l];
					out[1][l] = evalZ[l];
					out[2][l] = psiN[l];
					out[3][l] = pp[l] * ppUnit;
					out[4][l] = ffp[l] * ffpUnit;
					out[5][l] = (beamI[i] * currentUnit / (beamW[i] * beamH[i]));
					out[6][l] = evalR[l] * pp[l] * ppUnit;
					out[7][l] = mu0 / evalR[l] * ffp[l] * ffpUnit;
					out[8][l] = out[6][l] + out[7][l] - out[5][l];
					out[9][l] = sigma2EquiDiff[i];
					out[10][l] = gradPsi != null ? gradPsi[l][0] : Double.NaN;
					out[11][l] = gradPsi != null ? gradPsi[l][1] : Double.NaN;
					l++;
				}
			}
		}
		return out;
	}

	public double[] getEquiDiffMean() {
		this.update();
		return meanEquiDiff;
	}

	public double[] getEquiDiffSigma2() {
		this.update();
		return sigma2EquiDiff;
	}

	public double[] getR() {
		this.update();
		return evalR;
	}

	public double[] getZ() {
		this.update();
		return evalZ;
	}

	public double[] getEvalW() {
		this.update();
		return evalW;
	}
	
	public double[] getEvalH() {
		this.update();
		return evalH;
	}

	/**
	 * Both resolutions are flagged under the one name "nEvalPerBeamR", which updateState watches
	 * to rebuild the sample grid.
	 */
	public void setEvalResolution(int nR, int nZ) {
		nEvalPerBeamR = nR;
		nEvalPerBeamZ = nZ;
		setChanged("nEvalPerBeamR");
	}

	public double getPsiNLCFS() {
		this.update();
		return psiNLCFS;
	}

	public void setPsiNLCFS(double psiNLCFS) {
		this.psiNLCFS = psiNLCFS;
		setChanged("psiNLCFS");
	}

	public double getEquiCurrentSigma() {
		return equiCurrentSigma;
	}

	public void setEquiCurrentSigma(double equiCurrentSigma) {
		this.equiCurrentSigma = equiCurrentSigma;
		setChanged("equiCurrentSigma");
	}

	public double getCoreEvalPsiNCutoff() {
		return coreEvalPsiNCutoff;
	}

	public void setCoreEvalPsiNCutoff(double coreEvalPsiNCutoff) {
		this.coreEvalPsiNCutoff = coreEvalPsiNCutoff;
		setChanged("coreEvalPsiNCutoff");
	}

	public double getCoreSigmaRaiseScaleLength() {
		return coreSigmaRaiseScaleLength;
	}

	public void setCoreSigmaRaiseScaleLength(double coreSigmaRaiseScaleLength) {
		this.coreSigmaRaiseScaleLength = coreSigmaRaiseScaleLength;
		setChanged("coreSigmaRaiseScaleLength");
	}

	public double getCoreSigmaRaiseMagnitude() {
		return coreSigmaRaiseMagnitude;
	}

	public void setCoreSigmaRaiseMagnitude(double coreSigmaRaiseMagnitude) {
		this.coreSigmaRaiseMagnitude = coreSigmaRaiseMagnitude;
		setChanged("coreSigmaRaiseMagnitude");
	}

	public double getSeparatrixCurrentSigma() {
		return separatrixCurrentSigma;
	}

	public void setSeparatrixCurrentSigma(double separatrixCurrentSigma) {
		this.separatrixCurrentSigma = separatrixCurrentSigma;
		setChanged("separatrixCurrentSigma");
	}

	public double getSOLSigmaFalloff() {
		return solSigmaFalloff;
	}

	public void setSOLSigmaFalloff(double solSigmaFalloff) {
		this.solSigmaFalloff = solSigmaFalloff;
		setChanged("solSigmaFalloff");
	}

	public double getSOLlBaseCurrentSigma() {
		return solBaseCurrentSigma;
	}

	public void setSOLBaseCurrentSigma(double solBaseCurrentSigma) {
		this.solBaseCurrentSigma = solBaseCurrentSigma;
		setChanged("solBaseCurrentSigma");
	}

	public boolean getForceSOLZeroCurrent() {
		return forceSOLZeroCurrent;
	}

	public void setForceSOLZeroCurrent(boolean forceSOLZeroCurrent) {
		this.forceSOLZeroCurrent = forceSOLZeroCurrent;
		setChanged("forceSOLZeroCurrent");
	}

	public double getXPointUpperLowerBoundaryZ() {
		return xPointUpperLowerBoundaryZ;
	}

	public void setXPointUpperLowerBoundaryZ(
			double xPointUpperLowerBoundaryZ) {
		this.xPointUpperLowerBoundaryZ = xPointUpperLowerBoundaryZ;
		setChanged("xPointUpperLowerBoundaryZ");
	}

	public boolean getForcePrivateRegionZeroCurrent() {
		return forcePrivateRegionZeroCurrent;
	}

	public void setForcePrivateRegionZeroCurrent(
			boolean forcePrivateRegionZeroCurrent) {
		this.forcePrivateRegionZeroCurrent = forcePrivateRegionZeroCurrent;
		setChanged("forcePrivateRegionZeroCurrent");
	}
	
	public void setDiffAsForce(boolean force) {
		diffAsForce = force;
		setChanged("diffAsForce");
	}
	
	public void setFixedXPoint(double R, double Z) {
		xCoords = new double[]{R,Z};
		setChanged("xCoords");
	}

}
