package seed.minerva;

import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.optimization.Optimizer;

/**
 * Maximum a posteriori estimate of a graphical model: the given optimiser minimises
 * {@link NegLogPdfFunction} over the free parameters, starting from their current values.
 */
public class MAPInversion extends AbstractInversion {

	Optimizer optimizer;
	NegLogPdfFunction f;
	/** null when optimising in real coordinates. */
	OpFuncLinearTransform tf;

	/**
	 * Sets up and initialises the optimiser (with the objective value at the start, so
	 * optimisers that set up in init(pos, f), such as the genetic ones, are ready).
	 *
	 * @param normalised optimise in coordinates normalised to the parameters' typical ranges
	 */
	public MAPInversion(GraphicalModel model, Optimizer optimizer, boolean normalised) {
		super(model);
		this.optimizer = optimizer;
		f = new NegLogPdfFunction(model);
		double[] pos = model.getFreeParameters();
		if (normalised) {
			tf = f.getTransformedFunction();
			pos = tf.transform(pos);
		}
		optimizer.setObjectiveFunction(normalised ? tf : f);
		optimizer.init(pos, optimizer.getObjectiveFunction().eval(pos));
	}

	/** One optimiser step; the model is then set to the optimiser's best position. */
	@Override
	public void refine() {
		optimizer.refine();
		model.setFreeParameters(getFree());
	}

	/** The optimiser's current position in real coordinates. */
	public double[] getFree() {
		double[] p = optimizer.getCurrentPos();
		return tf != null ? tf.transformBack(p) : p.clone();
	}

	public Optimizer getOptimizer() {
		return optimizer;
	}

	public NegLogPdfFunction getObjectiveFunction() {
		return f;
	}

	public OpFuncLinearTransform getObjectiveFunctionTransformed() {
		return tf;
	}

	public void dumpParameterInformation() {
		f.dumpParameterInformation(tf);
	}
}
