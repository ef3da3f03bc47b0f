package seed.minerva;

/**
 * Minus the log posterior of a graphical model: the objective handed to minimising optimisers.
 */
public class NegLogPdfFunction extends LogPdfFunction {

	public NegLogPdfFunction(GraphicalModel model) {
		super(model);
	}

	@Override
	public double eval(double[] x) {
		return -super.eval(x);
	}
}
