package seed.minerva.diagnostics;

/**
 * Maps owner-qualified quantity names to multiplicative factors that convert values into SI units.
 */
public interface UnitManager {
	/**
	 * Returns the conversion factor to SI units for a quantity.
	 *
	 * @param name
	 *            The owner and name of the quantity, e.g. "HR.T_1M".
	 * @return Conversion factor multiply by which to obtain the quantity in SI
	 *         units.
	 */
	public double getUnit(String name);

	/**
	 * set the unit name to the specified conversion factor
	 *
	 * @param name
	 *            The owner and name of the quantity, e.g. "HR.T_1M".
	 * @param alpha
	 *            The conversion factor to assign to the quantity.
	 */
	public double setUnit(String name, double alpha);
}
