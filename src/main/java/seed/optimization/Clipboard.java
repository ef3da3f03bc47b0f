package seed.optimization;

/**
 * Contains pre-computed derivative information between optimization iterations
 *
 */
public class Clipboard {
	double[] grad;
	
	/**
	 * Must be cleared together with grad; reset does both.
	 */
	boolean grad_set = false;
	
	public Clipboard() {
		
	}
	
	public void reset() {
		grad = null;
		grad_set = false;
	}
}
