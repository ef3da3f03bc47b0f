/*
 * Common base for one-dimensional optimizers such as GoldenSection; it adds nothing to Optimizer.
 */
package seed.optimization;

public abstract class LineOptimizer extends Optimizer {
}
