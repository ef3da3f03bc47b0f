package seed.optimization.genetic;

/**
 * Settings of SuperGeneticMk2 (all in GenericGeneticConfig).
 */
public class SuperGeneticMk2Config extends GenericGeneticConfig
{
	private static final long serialVersionUID = 1L;
}
