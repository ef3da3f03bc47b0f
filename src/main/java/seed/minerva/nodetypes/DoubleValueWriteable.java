package seed.minerva.nodetypes;

/** A DoubleValue whose value can be set. */
public interface DoubleValueWriteable extends DoubleValue {
	public void setDouble(double value);
}
