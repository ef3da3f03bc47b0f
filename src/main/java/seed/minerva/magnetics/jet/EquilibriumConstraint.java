/*
 * Builds a small model that ties the given toroidal current to the current an equilibrium model
 * predicts at the same (R, Z) points. EquiDiff produces the residual, and a multivariate normal
 * with variance node constr_var, set to 1.0, is placed on that residual.
 */
package seed.minerva.magnetics.jet;

import seed.minerva.ConnectionPoint;
import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.MultivariateNormal;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;

public class EquilibriumConstraint extends GraphicalModel {
	
	public EquilibriumConstraint() {
		this("Equilibrium constraint");
	}
	
	public EquilibriumConstraint(String name){
		super(name);
		EquiDiff equiDiff = new EquiDiff();
		add(equiDiff);
		new MultivariateNormal(this, "EquiConstraint", equiDiff, new DoubleImpl(this, "constr_var", 1.0), null, 1);	
	}
	
	
	/**
	 * This is the residual node: jtor minus the equilibrium model's toroidal current, point by
	 * point.
	 */
	public static class EquiDiff extends StateFullNodeImpl implements DoubleArray{
		
		DoubleArray R;
		DoubleArray Z;
		DoubleArray jtor;
		EquilibriumModel equilibriumModel;
		
		double[] diff;
		
		public EquiDiff(){
			this("EquiDiff");
		}
		
		public EquiDiff(String name) {
			super(name);
			addConnectionPoint(new ConnectionPoint("R", DoubleArray.class, false, getField("R")));
			addConnectionPoint(new ConnectionPoint("Z", DoubleArray.class, false, getField("Z")));
			addConnectionPoint(new ConnectionPoint("jtor", DoubleArray.class, false, getField("jtor")));
			addConnectionPoint(new ConnectionPoint("equilibriumModel", EquilibriumModel.class, false, getField("equilibriumModel")));
		}

		@Override
		public double[] getDoubleArray() {
			// update() runs before diff is returned, and diff stays null until updateState has run
			// at least once.
			update();
			return diff;
		}

		@Override
		public void updateState() {
			double[] r = R.getDoubleArray();
			double[] z = Z.getDoubleArray();
			double[] j = jtor.getDoubleArray();
			double[] jequi = equilibriumModel.toroidalCurrent(r, z);
			
			// The residual length follows jtor, so R, Z and the model output must cover at least
			// that many points. A new array is allocated on each recompute.
			diff = new double[j.length];
			for(int i=0; i<diff.length; i++)
				diff[i] = j[i] - jequi[i];
		}
		
	}


}
