/*
 * Builds the poloidal current function F from its connected FF′ profile and returns it by cubic
 * interpolation over normalised flux. On update, doIntegration integrates FF′ outward from the
 * axis and fixes the constant so that F matches the vacuum field at the edge. The result stays
 * cached until an input or the step changes, and tidyUpState drops it.
 */
package seed.minerva.physics.equilibrium;

import garlenex.CubicInterpolation1D;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarFunction1D;

public class PoloidalCurrentFluxFromDifferential extends StateFullNodeImpl implements ScalarFunction1D
{
	public static final double mu0 = 1.2566370614359173e-06;
	public static final String defaultName = "PoloidalCurrentFluxFromDifferential";

	ScalarFunction1D ffPrime;
	DoubleValue psiMagAxis;
	DoubleValue psiLCFS;
	DoubleValue vacuumField;

	public double ffpUnit = ServiceManager.getInstance().getUnitManager().getUnit("ffPrime");

	private double psiN0 =  0.0;
	private double psiN1 =  1.2;
	private double dPsiN = 0.005;

	private CubicInterpolation1D interpF = null;

	public PoloidalCurrentFluxFromDifferential()
	{
		this(defaultName);
	}

	public PoloidalCurrentFluxFromDifferential(String name)
	{
		super(name);
		addConnectionPoint(new ConnectionPoint("ffPrime", ScalarFunction1D.class, false, getField("ffPrime")));
		addConnectionPoint(new ConnectionPoint("psiMagAxis", DoubleValue.class, false, getField("psiMagAxis")));
		addConnectionPoint(new ConnectionPoint("psiLCFS", DoubleValue.class, false, getField("psiLCFS")));
		addConnectionPoint(new ConnectionPoint("vacuumField", DoubleValue.class, false, getField("vacuumField")));

	}

	@Override
	public double[] eval(double[] x) {
		update();
		return interpF.eval(x);
	}

	private void doIntegration() {

		final double C = (psiLCFS.getDouble() - psiMagAxis.getDouble()) / (Math.PI * 2);

		double psiN[] = OneLiners.linSpace(0, 1, dPsiN); // TODO: parameterise the 1 part?
		double f[] = new double[psiN.length];

		// Edge value of F before the mu0 factor; the final multiplication by mu0 turns it back
		// into vacuumField.
		double f0 = vacuumField.getDouble() / mu0;

		double[] ffp = ffPrime.eval(psiN);

		double fInt = 0.0;
		f[0] = 0;

		for (int i = 1; i<psiN.length; i++) {
			// Trapezoid step of FF′ over ψN, scaled by C to convert to flux; doubling gives F²
			// because d(F²)/dψ = 2FF′.
			fInt += 0.5 * (ffp[i] + ffp[i - 1]) * (psiN[i] - psiN[i - 1]) * C * ffpUnit;
			f[i] = 2*fInt;
		}

		// At the last point f − intC equals f0², so after the square root and the mu0 factor F
		// there equals |vacuumField|. Any point where f − intC is negative becomes NaN from
		// Math.sqrt.
		double intC = f[f.length - 1] - f0 * f0; // makes f equal f0 at the edge

		for (int i = 0; i<f.length; i++) {
			f[i] = Math.sqrt(f[i] - intC);
			f[i] = f[i] * mu0;
		}

		interpF = new CubicInterpolation1D(psiN, f, null, 2, Double.NaN);

	}

	@Override
	public void updateState() {
		if(interpF == null  || isAncestorChanged("ffPrime") || isPropertyChanged("dPsiN") || isAncestorChanged("psiLCFS") || isAncestorChanged("psiMagAxis")
				|| isAncestorChanged("vacuumField")) {
			doIntegration();
		}
	}

	@Override
	public void tidyUpState() {
		super.tidyUpState();
		interpF = null;
	}

	public void setIntegrationInfo(double psiN0, double psiN1, double dPsiN) {
		this.psiN0 = psiN0;
		this.psiN1 = psiN1;
		this.dPsiN = dPsiN;
		// updateState watches dPsiN, so this forces a new integration on the next update.
		setChanged("dPsiN");
	}
}
