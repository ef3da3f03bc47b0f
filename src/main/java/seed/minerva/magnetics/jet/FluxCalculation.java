/*
 * Adds only a named constructor to FluxCalculation3; EquilibriumModel casts its flux input to this
 * type.
 */
package seed.minerva.magnetics.jet;

public class FluxCalculation extends FluxCalculation3{

	public FluxCalculation(String name) {
		super(name);
	}

}
