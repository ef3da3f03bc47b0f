/*
 * Builds a sub-model that turns EFIT equilibrium data for a pulse and time into a poloidal flux
 * grid, flux-contouring operations, a normalised flux map with a private region and a q profile,
 * then writes those results to binary files. build creates each node, adds it to a child
 * GraphicalModel under the parent, and wires them by named connections, so data flows from
 * efitSource into poloidalFlux, then psiNOps, which feeds both psiNMapPriv and qProfile. saveState
 * reads the fields that build sets, so build must run first. The loading and sampling methods do
 * nothing.
 */
package seed.minerva.handlers.diagSystems;

import java.io.File;

import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.IntegerImpl;
import seed.minerva.Node;
import seed.minerva.diagnostics.FirstWall;
import seed.minerva.efitFlush.EfitFlushBJPsi;
import seed.minerva.handlers.Handler;
import seed.minerva.magnetics.jet.FluxContouringOps;
import seed.minerva.magnetics.jet.PoloidalFluxGrid;
import seed.minerva.magnetics.jet.QProfile;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.minerva.physics.FluxMapWithPrivateRegion;

public class JetEFITHandler implements Handler
{
	public final static String outputSubdir = "/mag";
	public final static String defaultName = "EFITHandler";
	public EfitFlushBJPsi efitSource;
	public GraphicalModel g;
	public PoloidalFluxGrid poloidalFlux;
	public FluxContouringOps psiNOps;
	public FluxMapWithPrivateRegion psiNMapPriv;
	public QProfile qProfile;
	/**
	 * Grid-bound nodes for the flux grid; build sets R from 1.8 to 4.0 and Z from -2.0 to 2.1,
	 * with 60 by 100 points.
	 */
	public DoubleImpl fluxGridR0, fluxGridZ0, fluxGridR1, fluxGridZ1;
	public IntegerImpl fluxGridNR, fluxGridNZ;

	public void build(GraphicalModel parent, IntegerValue pulse,
			DoubleValue time, FirstWall firstwall, String efitUID, String efitDDA)
	{
		// Uses the default model name and an EFIT sequence number of 0.
		build(parent, defaultName, pulse, time, firstwall, efitUID, efitDDA, 0);
	}


	public void build(GraphicalModel parent, IntegerValue pulse,
			DoubleValue time, FirstWall firstwall, String efitUID, String efitDDA, int efitSeq
			)
	{
		build(parent, defaultName, pulse, time, firstwall, efitUID, efitDDA, efitSeq);
	}


	public void build(GraphicalModel parent, String name, IntegerValue pulse,
			DoubleValue time, FirstWall firstwall, String efitUID, String efitDDA, int efitSeq
			)
	{
		g = new GraphicalModel(name);
		parent.add(g);

		efitSource = new EfitFlushBJPsi("EFIT-Flush");
		poloidalFlux = new PoloidalFluxGrid("PoloidalFluxGrid");
		psiNOps = new FluxContouringOps("FluxContouringOps");
		psiNMapPriv = new FluxMapWithPrivateRegion("FluxMapWithPrivateRegion");
		qProfile = new QProfile("QProfile");
		g.add(efitSource, poloidalFlux, psiNOps, psiNMapPriv, qProfile);

		// The casts assume the supplied values are Nodes; any other implementation throws
		// ClassCastException here.
		efitSource.setConnection("pulse", (Node) pulse);
		efitSource.setConnection("time", (Node) time);

		fluxGridR0 = new DoubleImpl(g, "fluxGridR0", 1.8);
		fluxGridZ0 = new DoubleImpl(g, "fluxGridZ0", -2.0);
		fluxGridR1 = new DoubleImpl(g, "fluxGridR1", 4.0);
		fluxGridZ1 = new DoubleImpl(g, "fluxGridZ1", 2.1);
		fluxGridNR = new IntegerImpl(g, "fluxGridNR", 60);
		fluxGridNZ = new IntegerImpl(g, "fluxGridNZ", 100);

		poloidalFlux.setConnection("vectorPotential", efitSource);
		poloidalFlux.setConnection("grid_minr", fluxGridR0);
		poloidalFlux.setConnection("grid_maxr", fluxGridR1);
		poloidalFlux.setConnection("grid_numr", fluxGridNR);
		poloidalFlux.setConnection("grid_minz", fluxGridZ0);
		poloidalFlux.setConnection("grid_maxz", fluxGridZ1);
		poloidalFlux.setConnection("grid_numz", fluxGridNZ);

		psiNOps.setConnection("poloidalFlux", poloidalFlux);
		// Connections that name a method take the value from that getter on the source node rather
		// than from the node itself.
		psiNOps.setConnection("fieldZeros", poloidalFlux, "getFieldZeroGridCoords");
		psiNOps.setConnection("bounds", poloidalFlux, "getGridRect");
		psiNOps.setConnection("firstwall", (Node) firstwall);

		psiNMapPriv.setConnection("normalisedFlux", psiNOps);
		psiNMapPriv.setConnection("xPoints", psiNOps, "getXPointsInVessel");

		qProfile.setConnection("contourer", psiNOps);
		qProfile.setConnection("psiMagAxis", psiNOps, "getAccurateMagneticAxisPsi");
		qProfile.setConnection("psiLCFS", psiNOps, "getAccuratePsiLCFS");
		qProfile.setConnection("vacuumField", poloidalFlux, "getVacuumFieldAt1m");

		// The EFIT data source is chosen only after all the wiring is in place.
		efitSource.setEFITDataSource(efitDDA, efitUID, efitSeq);
	}


	@Override
	public void saveState(String path)
	{
		// Save the poloidal flux on its R,Z grid.
		double R0 = 1.8;
		double R1 = 4.0;
		double Z0 = -2.0;
		double Z1 = 2.0;
		int nR = 60;
		int nZ = 100;
		int nRPsiOnZmag = 100;
		double[] r = OneLiners.linSpace(R0, R1, nR);
		double[] z = OneLiners.linSpace(Z0, Z1, nZ);
		double[][] psiData = new double[nR+1][nZ+1];
		psiData[0][0] = 1.0;
		System.arraycopy(z, 0, psiData[0], 1, nZ);

		// Builds a bordered matrix whose corner holds psi at the LCFS, whose first row holds the Z
		// grid, and whose first column holds the R grid; psi[i][j] lands at [i+1][j+1]. A 60 by
		// 100 grid gives a 61 by 101 matrix.
		r = poloidalFlux.getRGrid();
		z = poloidalFlux.getZGrid();
		double[][] psi = poloidalFlux.getGridFunc();
		psiData = new double[r.length+1][z.length+1];
		psiData[0][0] = psiNOps.getAccuratePsiLCFS();
		System.arraycopy(z, 0, psiData[0], 1, z.length);
		for (int i=0; i<r.length; i++)
		{
			psiData[i+1][0] = r[i];
			System.arraycopy(psi[i], 0, psiData[i+1], 1, z.length);
		}
		BinaryMatrixFile.mustWrite(path + outputSubdir + "/psiGrid.bin", psiData, true);

		// Samples normalised flux along a horizontal chord at the magnetic axis height, using 100
		// R points from 1.8 to 4.0 with every Z equal to the axis Z. It is written as three rows:
		// R, Z and psiN.
		double[] R = OneLiners.linSpace(R0, R1, nRPsiOnZmag);
		double[] Z = OneLiners.fillArray(psiNOps.getApproxMagneticAxisZ(), nRPsiOnZmag);
		double[] psiN = psiNOps.normalisedFlux(R,Z);
		BinaryMatrixFile.mustWrite(path + outputSubdir + "/psiNOnZmag.bin",
						new double[][] {R, Z, psiN}, true);

		// A 1 by 3 matrix holding psi at the axis, at the LCFS and at the FOFS.
		BinaryMatrixFile.mustWrite(path + outputSubdir + "/psiNorms.bin", new double[][]{{
					psiNOps.getApproxMagneticAxisPsi(), psiNOps.getAccuratePsiLCFS(), psiNOps.getAccuratePsiFOFS()
				}}, true);

		{// Save separatrix.
			double[][] lcfs = psiNOps.getLCFS();
			// Deleting the file when there is no separatrix keeps a lcfs.bin from an earlier save
			// in the same directory from being read as current.
			if (lcfs == null)
			{ // no separatrix.
				new File(path + outputSubdir + "/lcfs.bin").delete();
			} else BinaryMatrixFile.mustWrite(	path + outputSubdir + "/lcfs.bin",	lcfs, true);
		}
		try
		{
			// FOFS contours are saved only when its psi is not NaN, and an
			// IllegalArgumentException from these calls skips the FOFS output.
			double oo = psiNOps.getAccuratePsiFOFS();
			if (!Double.isNaN(oo))
			{
				// If plasma is limited, then FOFS will throw expection; otherwise save.
				// Save FOFS.
				double[][] fofs = psiNOps.getFOFS();
				if (fofs == null)
				{ // no fofs.
					new File(path + outputSubdir + "/fofs.bin").delete();
				} else	BinaryMatrixFile.mustWrite(path + outputSubdir + "/fofs.bin", fofs, true);

			}
		} catch (IllegalArgumentException err)
		{ /* no fofs present.	 */
			System.err.println("Fixme. No, REALLY fix me.");

		}

		// Save a q profile.
		BinaryMatrixFile.mustWrite(path + outputSubdir + "/q.bin",
							qProfile.getDoubleMatrix(), true);
	}


	@Override
	public void loadState(String path)
	{
	}


	@Override
	public void endSampling()
	{
	}


	@Override
	public void initSampling(String path)
	{
	}


	@Override
	public void writeSample(int sampleID)
	{
	}

}
