package seed.minerva;

import java.util.ArrayList;
import java.util.List;

import seed.digeom.Function;
import seed.digeom.RectangularDomain;
import seed.digeom.operators.function.OpFuncLinearTransform;

/**
 * The log posterior of a graphical model as a function of its free parameters (the values of the
 * unobserved active nodes, in {@link GraphicalModel#getFreeParameters()} order). The domain holds
 * the parameters' hard limits (infinite for nodes without any) and their paths as names, with
 * [i] appended for the entries of multivariate nodes.
 */
public class LogPdfFunction extends Function {

	/** getConditionalRangeInfo looks for where logP has fallen by this much (one sigma of a normal). */
	static final double RANGE_LOGP_DROP = 0.5;

	GraphicalModel model;
	String[] names;
	long nEvals = 0;

	public LogPdfFunction(GraphicalModel model) {
		this.model = model;
		List<String> n = new ArrayList<String>();
		List<double[]> bounds = new ArrayList<double[]>();
		for (ProbabilityNode p : model.getUnobservedNodes()) {
			int d = p.dim();
			double[][] lim = p instanceof TruncatedDistribution ? ((TruncatedDistribution) p).getHardLimits() : null;
			for (int i = 0; i < d; i++) {
				n.add(p.isUnivariate() ? p.getPath() : p.getPath() + "[" + i + "]");
				bounds.add(lim != null ? lim[i].clone() : new double[] {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY});
			}
		}
		names = n.toArray(new String[n.size()]);
		setDomain(new RectangularDomain(bounds.toArray(new double[bounds.size()][]), names));
	}

	/** Sets the free parameters to x and returns the log posterior. */
	@Override
	public double eval(double[] x) {
		return logPdf(x);
	}

	private double logPdf(double[] x) {
		nEvals++;
		model.setFreeParameters(x);
		return model.logPdf();
	}

	public long numFunctionEvaluations() {
		return nEvals;
	}

	public GraphicalModel getModel() {
		return model;
	}

	public int domainDim() {
		return getDomain().dim();
	}

	public String[] getParameterNames() {
		return names;
	}

	/** The parameter names, one a line. */
	public String freeParamPathList() {
		return String.join("\n", names);
	}

	/** [param][0=min, 1=max] from the nodes' typical ranges. */
	public double[][] getTypicalRanges() {
		List<double[]> r = new ArrayList<double[]>();
		for (ProbabilityNode p : model.getUnobservedNodes())
			for (double[] ri : p.getTypicalRange())
				r.add(ri);
		return r.toArray(new double[r.size()][]);
	}

	/**
	 * This function over normalised coordinates u, where real = min + u (max - min) over each
	 * parameter's typical range: u = 0..1 spans the typical range.
	 */
	public OpFuncLinearTransform getTransformedFunction() {
		double[][] r = getTypicalRanges();
		double[] offset = new double[r.length], scale = new double[r.length];
		for (int i = 0; i < r.length; i++) {
			offset[i] = r[i][0];
			scale[i] = r[i][1] - r[i][0];
		}
		return new OpFuncLinearTransform(this, offset, scale);
	}

	public void forceIntoLimits(OpFuncLinearTransform tf, double[] pos, boolean verbose) {
		forceIntoLimits(tf, pos, verbose, 0);
	}

	/**
	 * Moves pos in place to within the hard limits, keeping margin away from each finite limit.
	 * pos and margin are in the coordinates of tf, or real ones if tf is null.
	 */
	public void forceIntoLimits(OpFuncLinearTransform tf, double[] pos, boolean verbose, double margin) {
		double[][] b = (tf != null ? tf : this).getDomain().getRectangularBounds();
		for (int i = 0; i < pos.length; i++) {
			double p = Math.min(b[i][1] - margin, Math.max(b[i][0] + margin, pos[i]));
			if (p != pos[i] && verbose)
				System.out.println("Parameter " + i + " (" + names[i] + ") moved from " + pos[i] + " to " + p + " to lie within its limits.");
			pos[i] = p;
		}
	}

	/** One line per parameter: index, name, value, typical range, hard limits and, if tf is given, the normalised value. */
	public String getParameterInformation(OpFuncLinearTransform tf) {
		double[] x = model.getFreeParameters();
		double[] u = tf != null ? tf.transform(x) : null;
		double[][] r = getTypicalRanges(), b = getDomain().getRectangularBounds();
		StringBuilder s = new StringBuilder("i\tname\tvalue\ttypMin\ttypMax\tlow\thigh" + (tf != null ? "\tnormalised" : "") + "\n");
		for (int i = 0; i < x.length; i++)
			s.append(i + "\t" + names[i] + "\t" + x[i] + "\t" + r[i][0] + "\t" + r[i][1] + "\t" + b[i][0] + "\t" + b[i][1] + (tf != null ? "\t" + u[i] : "") + "\n");
		return s.toString();
	}

	public void dumpParameterInformation(OpFuncLinearTransform tf) {
		System.out.print(getParameterInformation(tf));
	}

	/**
	 * Along parameter dim from posReal (where logP is logP0), finds on each side the normalised
	 * position where logP has fallen by {@link #RANGE_LOGP_DROP}, searching no further than
	 * normMin and normMax and bisecting (at most maxNBisects times a side) until the bracket is below tol.
	 * The model is left at posReal.
	 *
	 * @return {real left, normalised left, logP left, real right, normalised right, logP right, number of bisections}
	 */
	public double[] getConditionalRangeInfo(double[] posReal, double logP0, int dim, double normMin, double normMax, int maxNBisects, double tol) {
		double[] range = getTypicalRanges()[dim];
		double width = range[1] - range[0];
		double u0 = (posReal[dim] - range[0]) / width;
		double[] ret = new double[7];
		double[] p = posReal.clone();
		for (int side = 0; side < 2; side++) {
			double inner = u0, outer = side == 0 ? normMin : normMax;
			p[dim] = range[0] + outer * width;
			double logP = logPdf(p);
			for (int n = 0; !(logP >= logP0 - RANGE_LOGP_DROP) && n < maxNBisects && Math.abs(outer - inner) > tol; n++) {
				double mid = (inner + outer) / 2;
				p[dim] = range[0] + mid * width;
				double l = logPdf(p);
				ret[6]++;
				if (l >= logP0 - RANGE_LOGP_DROP) {
					inner = mid;
				} else {
					outer = mid;
					logP = l;
				}
			}
			ret[3 * side] = range[0] + outer * width;
			ret[3 * side + 1] = outer;
			ret[3 * side + 2] = logP;
		}
		model.setFreeParameters(posReal);
		return ret;
	}
}
