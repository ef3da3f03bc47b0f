package seed.matrix;

/**
 * Base of the band matrices (only SymmetricBandMatrix, itself abstract, extends it).
 */
public abstract class BandMatrix extends Matrix
{

}
