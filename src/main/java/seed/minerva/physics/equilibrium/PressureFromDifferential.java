/*
 * Builds a pressure profile from its connected pressure-gradient profile and returns it by cubic
 * interpolation over normalised flux. On update, doIntegration integrates pPrime inward from the
 * edge. The interpolant stays cached until pPrime, either flux value or the step changes.
 * tidyUpState clears it so that the next eval rebuilds it.
 */
package seed.minerva.physics.equilibrium;

import garlenex.CubicInterpolation1D;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarFunction1D;

public class PressureFromDifferential extends StateFullNodeImpl implements ScalarFunction1D
{
	public static final double mu0 = 1.2566370614359173e-06;
	public static final String defaultName = "PressureFromDifferential";

	ScalarFunction1D pPrime;
	DoubleValue psiMagAxis;
	DoubleValue psiLCFS;

	public double ppUnit = ServiceManager.getInstance().getUnitManager().getUnit("pPrime");

	private double psiN0 =  0.0;
	private double psiN1 =  1.2;
	private double dPsiN = 0.005;

	private CubicInterpolation1D interpP = null;

	public PressureFromDifferential()
	{
		this(defaultName);
	}

	public PressureFromDifferential(String name)
	{
		super(name);
		addConnectionPoint(new ConnectionPoint("pPrime", ScalarFunction1D.class, false, getField("pPrime")));
		addConnectionPoint(new ConnectionPoint("psiMagAxis", DoubleValue.class, false, getField("psiMagAxis")));
		addConnectionPoint(new ConnectionPoint("psiLCFS", DoubleValue.class, false, getField("psiLCFS")));

	}

	@Override
	public double[] eval(double[] x) {
		update();
		return interpP.eval(x);
	}

	private void doIntegration()
	{

		// C converts a step in normalised flux to a step in flux: the axis-to-edge flux difference
		// over 2π.
		final double C = (psiLCFS.getDouble() - psiMagAxis.getDouble()) / (Math.PI * 2);

		double psiN[] = OneLiners.linSpace(0, 1, dPsiN); // TODO: parameterise the 1 part?
		double p[] = new double[psiN.length];

		double[] pp = pPrime.eval(psiN);

		// Pressure is pinned to zero at ψN = 1, and each inward step subtracts a trapezoid area.
		// With a constant pPrime of k, the axis value comes out as −k·C·ppUnit.
		p[p.length - 1] = 0.0;
		for (int i = p.length - 2; i>=0; i--) // integration easier from edge inwards...
			p[i] = p[i + 1] - 0.5 * (pp[i + 1] + pp[i]) * (psiN[i + 1] - psiN[i]) * C * ppUnit;

		interpP = new CubicInterpolation1D(psiN, p, null, 2, Double.NaN);


	}

	@Override
	public void updateState()
	{
		if(interpP == null  || isAncestorChanged("pPrime") || isPropertyChanged("dPsiN") || isAncestorChanged("psiLCFS") || isAncestorChanged("psiMagAxis"))
			doIntegration();
	}

	@Override
	public void tidyUpState()
	{
		super.tidyUpState();
		interpP = null;
	}

	public void setIntegrationInfo(double psiN0, double psiN1, double dPsiN)
	{
		this.psiN0 = psiN0;
		this.psiN1 = psiN1;
		this.dPsiN = dPsiN;
		// Marks dPsiN as changed so that the next update reintegrates with the new step.
		setChanged("dPsiN");
	}
}
