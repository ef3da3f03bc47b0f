/*
 * Computes integral moments of a plasma equilibrium on a rectangular R-Z grid spanning the first
 * wall's bounding box: current, current centroid, volume, cross-section, surface area, and
 * thermal, toroidal and poloidal magnetic energies. updateState builds the grid, evaluates
 * normalised flux on it and resets every cached result to NaN. Each calc method fills its own
 * cache only while it is NaN, so repeated getters are cheap. Public getters call update() and then
 * just the calc methods they need.
 */
package seed.minerva.physics.equilibrium;

import static java.lang.Math.PI;
import static java.lang.Math.sqrt;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.FirstWall;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.physics.FluxCoordinateTransform;
import seed.minerva.physics.MagneticField;
import seed.minerva.physics.ToroidalCurrent;

public class CurrentAndEnergyMoments extends StateFullNodeImpl implements DoubleArray {
	public final static String defaultName = "ShafranovIntegrals";
	
	/**
	 * Vacuum permeability, 4π×10⁻⁷ in SI units.
	 */
	public static final double mu0 = 1.2566370614359173e-06;
	ToroidalCurrent toroidalCurrent;
	FluxCoordinateTransform normalisedFlux;
	DoubleMatrix lastClosedFluxSurface;
	ScalarFunction1D pressure;
	ScalarFunction1D poloidalCurrentFlux;
	DoubleValue vacuumField;
	FirstWall firstWall;
	MagneticField poloidalField;

	/**
	 * Grid resolution; changing it through setGridSize triggers a grid rebuild on the next update.
	 */
	private int nR = 100;
	private int nZ = 100;
	private double R0;
	private double R1;
	private double Z0;
	private double Z1;
	private double dR;
	private double dZ;
	private double[] gridR = null;
	private double[] gridZ = null;
	/**
	 * Flattened grid coordinates of length nR*nZ, with point (i, j) stored at index i*nZ + j, so Z
	 * varies fastest.
	 */
	private double[] gridRR = null;
	private double[] gridYY = null;
	private double[] gridZZ = null;
	private double[] psiN = null;
	/**
	 * Current density, pressure and poloidal current function at each flattened grid point, filled
	 * lazily and discarded whenever psiN is recomputed.
	 */
	private double[] j;
	private double[] p;
	private double[] f;
	private double[][] Bpol;
	private double[][] lcfs;
	private double f0 = Double.NaN;

	private double s; // surface area of the plasma
	private double S; // poloidal cross section of plasma
	private double V; // volume of plasma
	private double gridV; // volume of plasma grid
	private double Ip; // total plasma current
	private double Rc; // current average radius 
	private double Zc; // ... and height 
	private double Wp; // total thermal energy
	private double Wm; // toroidal magnetic energy (without vacuum field)
	private double WlGrid; // poloidal magnetic energy in entire grid
	private double WlLCFS; // poloidal magnetic energy in lcfs
	
	/**
	 * Scale applied to Ip, squared, in every normalisation that divides by current.
	 */
	private double currentUnit = ServiceManager.getInstance().getUnitManager().getUnit("Current");

	public CurrentAndEnergyMoments() {
		this(defaultName);
	}

	public CurrentAndEnergyMoments(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("toroidalCurrent", ToroidalCurrent.class, false,
				getField("toroidalCurrent")));
		addConnectionPoint(new ConnectionPoint("normalisedFlux", FluxCoordinateTransform.class,
				false, getField("normalisedFlux")));
		addConnectionPoint(new ConnectionPoint("vacuumField", DoubleValue.class,
				false, getField("vacuumField")));
		addConnectionPoint(new ConnectionPoint("firstWall", FirstWall.class, false,
				getField("firstWall")));
		addConnectionPoint(new ConnectionPoint("lastClosedFluxSurface", 
				DoubleMatrix.class, false, getField("lastClosedFluxSurface")));
		addConnectionPoint(new ConnectionPoint("poloidalField", MagneticField.class, false,
				getField("poloidalField")));
		addConnectionPoint(new ConnectionPoint("pressure", ScalarFunction1D.class,
				true, getField("pressure")));
		addConnectionPoint(new ConnectionPoint("poloidalCurrentFlux", ScalarFunction1D.class, 
				true, getField("poloidalCurrentFlux")));
	}
	
	public double getTotalPressure() {
		update();
		calcWp();
		return Wp;
	}
	
	public double getAveragePressureLCFS() {
		update();
		calcWp();
		calcVS();
		return Wp / V;
	}
	
	public double getAveragePressureGrid() {
		update();
		calcWp();
		calcVS();
		return Wp / gridV;
	}
	
	public double getTotalCurrent() {
		update();
		calcIp();
		return Ip;
	}
	
	public double getCurrentAverageR() {
		update();
		calcRcZc();
		return Rc;
	}
	
	public double getCurrentAverageZ() {
		update();
		calcRcZc();
		return Zc;
	}

	public double getPlasmaVolume() {
		update();
		calcVS();
		return V;
	}

	public double getPoloidalArea() {
		update();
		calcVS();
		return S;
	}

	public double getPlasmaSurfaceArea() {
		update();
		calcs();
		return s;
	}

	public double getThermalEnergy() {
		update();
		calcWp();
		return Wp;
	}

	public double getToroidalMagneticEnergy() {
		update();
		calcWm();
		return Wm;
	}

	public double getPoloidalMagneticEnergyLCFS() {
		update();
		calcWl();
		return WlLCFS;
	} 

	public double getPoloidalMagneticEnergyGrid() {
		update();
		calcWl();
		return WlGrid;
	} 
	
	public double getAverageBetaPoloidalBraams() {
		update();
		calcIp();
		calcRcZc();
		calcWp();
		// Normalises energy by mu0*Rc*Ip²/4, with Ip scaled by currentUnit; the same factor is
		// used by the other ratio getters and returned last by getDoubleArray.
		return Wp * 4.0 / (mu0 * Rc * Ip * Ip * currentUnit * currentUnit);
	} 
	
	public double getAverageMagnetisationBraams() {
		update();
		calcIp();
		calcRcZc();
		calcWm();
		return Wm * 4.0 / (mu0 * Rc * Ip * Ip * currentUnit * currentUnit);
	} 
	
	public double getAverageInducanceBraamsLCFS() {
		update();
		calcIp();
		calcRcZc();
		calcWl();
		return WlLCFS * 4.0 / (mu0 * Rc * Ip * Ip * currentUnit * currentUnit);
	} 
	
	public double getAverageInducanceBraamsGrid() {
		update();
		calcIp();
		calcRcZc();
		calcWl();
		return WlGrid * 4.0 / (mu0 * Rc * Ip * Ip * currentUnit * currentUnit);
	} 
	
	@Override
	public double[] getDoubleArray() {
		update();
		calcIp();
		calcRcZc();
		calcs();
		calcVS();
		calcWl();
		calcWm();
		calcWp();
		double braamsNorm = 4.0 / (mu0 * Rc * Ip * Ip * currentUnit * currentUnit);
		// Order matters to consumers: volume, cross-section, surface area, current, centroid R and
		// Z, thermal energy, toroidal energy, poloidal energy inside the LCFS and on the grid,
		// then the normalisation factor.
		return new double[] { V, S, s, Ip, Rc, Zc, Wp, Wm, WlLCFS, WlGrid, braamsNorm };
	}
	
	private void calcIp() {
		if (!Double.isNaN(Ip))
			return; 
		if (j == null) {
			// Y is passed as null, so the current model must work from R and Z alone.
			j = toroidalCurrent.toroidalCurrentDensity(new double[][] { gridRR, null, gridZZ });
		}
		// Riemann sum of density times cell area over the whole grid, not just inside the last
		// closed surface.
		Ip = 0.0;
		for (int i = 0; i < gridRR.length; i++) {
			Ip += j[i];
		}
		Ip *= dR * dZ;
	}
	
	private void calcRcZc() {
		if (!(Double.isNaN(Rc) || Double.isNaN(Zc))) 
			return; 
		// Ensures j is loaded and Ip is set before it is used as the divisor.
		calcIp();
		double Rc2JSum = 0.0;
		double ZcJSum = 0.0;
		for (int i = 0; i < gridRR.length; i++) {
			Rc2JSum += j[i] * gridRR[i] * gridRR[i];
			ZcJSum += j[i] * gridZZ[i];
		}
		// Rc is the square root of the current-weighted mean of R², while Zc is the plain
		// current-weighted mean of Z.
		Rc = sqrt(Rc2JSum * dR * dZ / Ip);
		Zc = ZcJSum * dR * dZ / Ip;
	}

	private void calcWp() {
		// With no pressure model connected, Wp stays NaN.
		if (!Double.isNaN(Wp) || pressure == null) 
			return; 
		if (p == null) {
			p = pressure.eval(psiN);
		}
		Wp = 0.0;
		for (int i = 0; i < gridRR.length; i++) {
			// Each cell is a ring of volume 2πR·dR·dZ; e.g. R = 2, dR = dZ = 0.01 gives about
			// 1.26e-3.
			Wp += p[i] * dR * dZ * (2 * PI * gridRR[i]);
		}
	}
	
	private void calcWm() {
		if (!Double.isNaN(Wm) || poloidalCurrentFlux == null) 
			return; 
		if (f == null) {
			f = poloidalCurrentFlux.eval(psiN);
		}
		if (Double.isNaN(f0)) {
			f0 = vacuumField.getDouble();
		}
		Wm = 0.0;
		double Bphi0;
		double f0 = vacuumField.getDouble();
		double Bphi;
		for (int i = 0; i < gridRR.length; i++) {
			Bphi = f[i] / gridRR[i];
			Bphi0 = f0 / gridRR[i];
			// The vacuum field f0/R is subtracted, so only the plasma's change to toroidal field
			// energy is counted.
			Wm += (Bphi * Bphi - Bphi0 * Bphi0) * dR * dZ * (2 * PI * gridRR[i]);
		}
		Wm /= (2.0 * mu0);
	}
	
	private void calcWl() {
		if (!(Double.isNaN(WlGrid) || Double.isNaN(WlLCFS))) 
			return; 
		if (Bpol == null) {
			double[][] tmp = poloidalField.magneticField(new double[][] {gridRR, gridYY, gridZZ});
			// Components 0 and 2 are kept as the R and Z parts of the field; the toroidal part is
			// ignored.
			Bpol = new double[][] {tmp[0], tmp[2]};
		}
		WlGrid = 0.0;
		WlLCFS = 0.0;
		double dWl;
		for (int i = 0; i < gridRR.length; i++) {
			dWl = ((Bpol[0][i] * Bpol[0][i] + Bpol[1][i] * Bpol[1][i]) * dR * dZ * (2 * PI * gridRR[i]));
			WlGrid += dWl;
			// Strictly inside the boundary here, whereas calcVS also counts points with psiN equal
			// to 1.
			if (psiN[i] < 1) {
				WlLCFS += dWl;
			}
		}
		WlGrid /= (2.0 * mu0);
		WlLCFS /= (2.0 * mu0);
	}
	
	private void calcVS() {
		if (!(Double.isNaN(V) || Double.isNaN(S))) 
			return; 
		V = 0.0;
		S = 0.0;
		gridV = 0.0;
		double dV;
		for (int i = 0; i < gridRR.length; i++) {
			dV = dR * dZ * (2 * PI * gridRR[i]);
			gridV += dV;
			if (psiN[i] <= 1) {
				V += dV;
				S += dR * dZ;
			}
		}
	}

	private void calcs() {
		if (!Double.isNaN(s)) 
			return; 
		if (lcfs == null) {
			lcfs = lastClosedFluxSurface.getDoubleMatrix();
		}
		// Fewer than two boundary points leaves s as NaN.
		if (lcfs == null || lcfs.length < 1 || lcfs[0].length < 2) 
			return; 
		s = 0.0;
		for (int i = 0; i < lcfs[0].length - 1; i++) {
			// Surface of revolution built segment by segment: 2πR at the segment start times the
			// segment length in the R-Z plane, with row 0 as R and row 1 as Z.
			s += 2 * PI * lcfs[0][i]
					* sqrt(((lcfs[0][(i + 1)] - lcfs[0][i]) * (lcfs[0][(i + 1)] - lcfs[0][i]) + (lcfs[1][(i + 1)] - lcfs[1][i])
							* (lcfs[1][(i + 1)] - lcfs[1][i])));
		}
	}

	@Override
	public void updateState() {
		// The grid is rebuilt when it is missing (first use or after tidyUpState), when the first
		// wall changes, or after setGridSize.
		if (gridR == null || gridZ == null || isAncestorChanged("firstWall") || isPropertyChanged("grid")) {
			double[] minMax = OneLiners.getRange(firstWall.getR());
			R0 = minMax[0];
			R1 = minMax[1];
			minMax = OneLiners.getRange(firstWall.getZ());
			Z0 = minMax[0];
			Z1 = minMax[1];
			// Endpoints are included; e.g. R from 1.0 to 3.0 with nR = 100 gives dR = 2/99 ≈
			// 0.0202.
			dR = (R1 - R0) / (nR - 1);
			dZ = (Z1 - Z0) / (nZ - 1);
			gridR = new double[nR];
			gridZ = new double[nZ];
			gridRR = new double[nR * nZ];
			// gridYY is only allocated, so every Y is zero and all points lie in the Y = 0 plane.
			gridYY = new double[nR * nZ];
			gridZZ = new double[nR * nZ];
			for (int j = 0; j < nZ; j++) {
				gridZ[j] = Z0 + j * dZ;
			}
			for (int i = 0; i < nR; i++) {
				gridR[i] = R0 + i * dR;
				for (int j = 0; j < nZ; j++) {
					gridZ[j] = Z0 + j * dZ;
					gridRR[i * nZ + j] = gridR[i];
					gridZZ[i * nZ + j] = gridZ[j];
				}
			}
			// Forces the flux and all caches below to be recomputed on the new grid.
			psiN = null;
		}
		if (psiN == null || isAncestorChanged("normalisedFlux")) {
			psiN = normalisedFlux.toFluxCoord(gridRR, null, gridZZ)[0];
			// Clearing the arrays and setting the results to NaN makes each calc method recompute
			// on demand from the new flux.
			j = null; p = null; f = null; lcfs = null; Bpol = null;
			Wp = Double.NaN; Wm = Double.NaN; WlLCFS = Double.NaN; WlGrid = Double.NaN;
			S = Double.NaN; V = Double.NaN;s = Double.NaN;
			f0 = Double.NaN;
			Ip = Double.NaN; Rc = Double.NaN; Zc = Double.NaN;
		}
	}

	@Override
	public void tidyUpState() {
		// Releases grid and evaluation arrays; because gridR becomes null, the next updateState
		// rebuilds everything.
		super.tidyUpState();
		gridR = null;
		gridZ = null;
		gridRR = null;
		gridYY = null;
		gridZZ = null;
		psiN = null;
		j = null; p = null; f = null; lcfs = null; Bpol = null;
	}

	public void setGridSize(int nR, int nZ) {
		this.nR = nR;
		this.nZ = nZ;
		// Marks the grid property changed so updateState rebuilds with the new sizes.
		setChanged("grid");
	}


}
