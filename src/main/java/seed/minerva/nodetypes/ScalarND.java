package seed.minerva.nodetypes;

/** f(pos), where pos[k] holds coordinate k of every point. */
public interface ScalarND {
	public double[] eval(double[][] pos);
}
