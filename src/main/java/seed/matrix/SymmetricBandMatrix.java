package seed.matrix;

/**
 * Band matrix which is symmetric.
 * 
 */
public abstract class SymmetricBandMatrix extends BandMatrix
{

}
