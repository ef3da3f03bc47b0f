package seed.minerva.lidar.model;

/**
 * An instrument function description in which every returned array is indexed by channel.
 */
public interface InsFuncInterface {
	
	/**
	 * Returns instrument function interpolated up to some fine resolution
	 * given in dt
	 * @param dt
	 * @return instrument function for all channels 
	 */
	double[][] getInsFunc( double dt );
	
	/**
	 * Returns a single value (interpreted as t) for the graph
	 * specifying the approximate FWHM of the instrument function
	 * @return
	 */
	double[] getFWHMSeconds();
	
	/**
	 * Returns an approximate FWHM in ADCU unit. NOTE THAT THIS IS ONLY AN APPROXIMATION
	 * IF YOU WARP THE ADCU SIGNAL STRECHTHING WHICH DOES ALTER WHAT YOU SEE FIRST IF 
	 * YOU STRETCH BEFORE CONVOLUTION BUT THE YOUR STRETCH FACTOR IS UNKNOWN
	 * @return
	 */
	double[] getApproxFWHMsInADCUs();

	/**
	 * Coordinate of the observed peaks
	 * @param dt
	 * @return
	 */
	double[] getPeakIdxs( double dt );
	
	/**
	 * Location of the COM of the Instrument function in idx coordinates,
	 * the value is NOT necessarily an integer index
	 * @param dt
	 * @return
	 */
	double[] getCentreOfMassIdxs( double dt );
	
	/**
	 * Is A calculation for the cheesFactor2 which is the ratio of int( Ins2 ) / (int( Ins ))^2
	 * but note the the corresponding _value_ of the centreOfMass & average FHWM do more accurately
	 * describe averaging but need the assumption that the signal if logScale is locally constant
	 * @return
	 */
	double[] getCheeseFactors2();
	
	/**
	 * Location of the peaks of the Instrument function in t coordinates
	 * @return
	 */
	double[] getPeaks();
	
	/**
	 * COM of the Instrument function is t coordinates
	 * @return
	 */
	double[] getCentresOfMasses();
	
		
}
