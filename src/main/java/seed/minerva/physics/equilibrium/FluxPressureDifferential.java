/*
 * Gives the flux derivative of a connected pressure profile at normalised-flux inputs. The result
 * is divided by C (the axis-to-edge flux difference over 2π) and by ppUnit. By default, eval calls
 * update; updateState samples pressure from 0 to 1.3 and keeps a cubic interpolant until pressure
 * changes. With the cache off, eval takes finite differences of pressure directly.
 */
package seed.minerva.physics.equilibrium;

import garlenex.CubicInterpolation1D;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarFunction1D;

public class FluxPressureDifferential extends StateFullNodeImpl implements ScalarFunction1D{

    public static final String defaultName = "FluxPressureDifferential";

    ScalarFunction1D pressure;

    DoubleValue psiMagAxis;
    DoubleValue psiLCFS;

    public double ppUnit = ServiceManager.getInstance().getUnitManager().getUnit("pPrime");
	/**
	 * Width of the finite-difference stencil in normalised flux, used only when the cache is off.
	 */
	private double dPsiN = 0.01;

	private boolean enableCubicApproxCache = true; // TODO: make generic cache node
	private double cubicApproxDPsiN = 0.005;
	private CubicInterpolation1D cubicApprox = null;

	public FluxPressureDifferential() {
        this(defaultName);
    }

	public FluxPressureDifferential(String name) {
        super(name);
        addConnectionPoint(new ConnectionPoint("pressure", ScalarFunction1D.class, false, getField("pressure")));
        addConnectionPoint(new ConnectionPoint("psiMagAxis", DoubleValue.class, false, getField("psiMagAxis")));
        addConnectionPoint(new ConnectionPoint("psiLCFS", DoubleValue.class, false, getField("psiLCFS")));

    }

	@Override
	public double[] eval(double[] x) {

		final double C = (psiLCFS.getDouble() - psiMagAxis.getDouble()) / (Math.PI * 2);

		int n = x.length;
		double[] dPdPsi = new double[n];

		if(enableCubicApproxCache) {
			update();
			cubicApprox.eval(x, dPdPsi);
			for (int i = 0; i<n; i++)
				dPdPsi[i] /= C * ppUnit;
		}else {
			double xu[] = new double[n];
			double xl[] = new double[n];
			for (int i=0; i<n; i++) {
				// Near the ends the stencil shifts to stay inside [0, 1]: x = 0.002 uses 0 to
				// 0.01, x = 0.5 uses 0.495 to 0.505, and x = 0.999 uses 0.99 to 1.
				if (x[i] < 0.5 * dPsiN) {
					xl[i] = 0;
					xu[i] = dPsiN;
				} else if (x[i] > 1 - 0.5 * dPsiN) {
					xl[i] = 1 - dPsiN;
					xu[i] = 1;
				} else {
					xl[i] = x[i] - 0.5 * dPsiN;
					xu[i] = x[i] + 0.5 * dPsiN;
				}
			}
			double[] pu = pressure.eval(xu);
			double[] pl = pressure.eval(xl);

			for (int i=0; i<n; i++)
				dPdPsi[i] = (pu[i] - pl[i]) / (C * (xu[i] - xl[i])) / ppUnit;
		}

		return dPdPsi;
	}

	@Override
    public void updateState(){
    	// Rebuilds only when no interpolant exists yet or the pressure input has changed, so
    	// repeated eval calls reuse one set of pressure samples.
    	if(enableCubicApproxCache && (cubicApprox == null || isAncestorChanged("pressure"))) {
    		double ciPsiN[] = OneLiners.linSpace(0, 1.3, cubicApproxDPsiN);
    		cubicApprox = new CubicInterpolation1D(ciPsiN, pressure.eval(ciPsiN));
    	}
    }

    public boolean isCubicApproxCacheEnabled() {
    	update();
    	return enableCubicApproxCache;
    }

    public void setCubicApproxCacheEnabled(boolean enable) {
    	enableCubicApproxCache = enable;
    	setChanged("enableCubicApproxCache");

    }
}
