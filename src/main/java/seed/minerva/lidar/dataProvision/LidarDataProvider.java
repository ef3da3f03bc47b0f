package seed.minerva.lidar.dataProvision;

/**
 * A data provider class for diagnostic data as used in Minerva/Mithril modelling of profiles.
 * The start point is to provide all the signal, baseline, vignetting and calibration data
 * required for a Thomson Scattering analysis.
 */
public interface LidarDataProvider {
	
	/**
	 * Each flag is a separate bit so they can be OR-ed into one mask; a new flag needs the next
	 * unused bit, 1<<8.
	 */
	public static final int LD_SIGNAL			= 1<<0;
	public static final int LD_SPECTRA			= 1<<1;
	public static final int LD_VIGNET			= 1<<2;
	public static final int LD_PROFILES			= 1<<3;
	public static final int LD_BASELINE			= 1<<4;
	public static final int LD_GAINS			= 1<<5;
	public static final int LD_TIMING			= 1<<6;
	public static final int LD_ENERGY_MON		= 1<<7;
	
	
	/**
	 * Returns a long although setPulse takes an int; MinervaLidarDataSource treats a non-positive
	 * value as a reason to call setPulse.
	 */
	public long getPulse(); // return the (loaded) shot number.
	public void setPulse(int pulse);
	/**
	 * The central objective of this interface. An array of all the channels of signal in a frame. All channels may not look at the "same" 
	 * region as it is purely array slots and there may be different physical areas for each slot
	 * @return an array, [signalFlatIndex][signalElecNumber] such that signalFlatIndex is long enough to include all signals though some
	 * will be smaller than others
	 */
	public double[][] signalFrame(int frame);
	public double[] laserEnergies();
	public double laserEnergy(int frame);
	
	public double[][][] signalFull();
	public double[][] baseLine();
	public int nChannels();
	public int nFrames();
	/**
	 * MinervaLidarDataSource picks the frame whose entry here is nearest the requested time,
	 * printed in seconds.
	 */
	public double[] frameTimes();
	public double[][] vignetting();

	/**
	 *  Returns a full 3-index array for all channels, with wavelengths in first index, amplitudes in second {spec_index[ctrl_mon, spec_idx]}
	 * @return a full 3-index array for all channels, with wavelengths in first index, amplitudes in second.
	 */
	public double[][][] spectrums();

	/**
	 * Normalised spectrum
	 * @return a full 3-index array for all channels, with wavelengths in first index, amplitudes in second. 
	 */
	public double[][][] normSpectrums();

	public double[] relativeSensitivities();
	/**
	 * Indexed by channel; callers use it with ADCUnit and signalDt to build per-channel conversion
	 * factors.
	 */
	public double[] gains();
	public double[] timing();
	/**
	 * The ADC units. The number of different quanta stored in binary units. Usually powers of 2 smaller than the max ADC unit value
	 */
	public double ADCUnit();
	/**
	 * The maximum value of the ADC, in ADCUnits
	 */
	public double signalMax();
	// Assume that all channels have the same length and sampling
	public int signalLength();
	/**
	 * Bin times
	 */
	public double signalDt();
	
	/**
	 * Warning level for system "alerts", 0 is fully operational, non-zero means that something is somewhat broken.
	 * Each implementation will define what this means.
	 */
	public int warningLevel();
	
	// PPF profile data.

	/**
	 * Cannot decide on a return type for this
	 */
	public double[] ppfFramene(int frame);
	/**
	 * Cannot decide on a return type for this
	 */
	public double[] ppfFrameTe(int frame);
	public double[] ppfR();
	public double[] ppfZ();
	/**
	 * Maps a lidar frame index to the index expected by ppfFramene and ppfFrameTe.
	 */
	public int pffNearestFrame(int lidarFrame);
	
	
}
