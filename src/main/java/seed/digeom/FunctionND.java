package seed.digeom;

/**
 * A function of a vector argument: subclasses implement eval(double[]) and set the domain.
 */
public abstract class FunctionND extends Function
{
}
