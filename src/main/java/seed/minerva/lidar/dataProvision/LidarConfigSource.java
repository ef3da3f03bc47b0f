/*
 * Builds and holds the per-channel and global calibration set for a LIDAR signal model as a
 * stateful graph node, filled by running config scripts chosen by diagnostic, pulse and frame. On
 * first use, or when the connected pulse or frame value changes, updateState resets the
 * configuration to NaN or empty arrays sized by the connected channel count. It then runs the base
 * script followed by the matching pulse-range, single-pulse and pulse/frame scripts, and throws if
 * any required value is still NaN or null. The script-prefixed methods either set values directly
 * or derive them from the connected signal, data-source inputs and values set earlier, so their
 * call order within a script matters. Getters call update before returning the stored fields, and
 * stray light peaks are kept as a list of small matrices that are read back one cell position at a
 * time.
 */
package seed.minerva.lidar.dataProvision;

import garlenex.LinearInterpolation1D;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import oneLiners.AsciiMatrixFile;
import oneLiners.OneLiners;

import otherSupport.SimpleScriptParser;

import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaSettings;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;

/**
 * Configuration of all fixed and default quantities for a LIDAR system.
 * 
 * The configuration is built from config scripts that are selected by diagnostic,
 * pulse and frame, so the initial configuration can be programmed on a per pulse/frame basis.
 * 
 * In order to connect the state dependent evaluation of configurations, 
 * connect the {@code pulse} and {@code frame} connection points to IntegerValue nodes 
 * that contain the pulse and frame number respectively.
 */
public class LidarConfigSource extends StateFullNodeImpl {

	public static final String defaultName = "LidarConfigSource";

	/**
	 * Set only after a reload has finished and passed isConfigComplete. While it is false,
	 * updateState reloads no matter which ancestors report a change.
	 */
	private boolean isInitied = false;
	/**
	 * When true, updateState keeps the current configuration and only prints a warning, even
	 * though the connected pulse or frame now differs from the loaded one.
	 */
	private boolean isFrozen = false;
	/**
	 * Pulse and frame numbers of the last successful load, -1 until then. updateState compares
	 * them with the connected values, so a changed ancestor that carries the same number does not
	 * force a reload.
	 */
	private int configedPulse = -1;
	private int configedFrame = -1;

	/* connection points */

	private IntegerValue pulse;
	private IntegerValue frame;
	private IntegerValue nChannels;			// number of channels
	private IntegerValue diag;				// 1 for KE3, otherwise KE9
	/**
	 * Read only by scriptBaselinesFromDataSource, where each matrix row is taken as the baseline
	 * of the channel with that index.
	 */
	private DoubleMatrix dSrcBaselineX;		// baselines				per channel in ns
	private DoubleMatrix dSrcBaselineY;		// baselines				per channel
	/**
	 * Indexed as [channel][sample]. The length of row 0 serves as the signal length in
	 * scriptUseFlatBaselines, scriptAddSaturationRelativeStrayLight and
	 * scriptSaturationRelativePlasmaRegion.
	 */
	private DoubleMatrix signal;				// signal data to search for peak positions
	/**
	 * Read by scriptFindSaturationPoint as the threshold a sample must reach, and by
	 * scriptInitBackwall to derive the backwall amplitude.
	 */
	private DoubleValue saturationLevel;	// saturation level of the signal
	/**
	 * Each dSrc input is read only inside its matching FromDataSource script and never during the
	 * reset, so it has to be connected only when a config script calls that script.
	 */
	private DoubleArray dSrcRelativeSensitivities;				// relative sensitivities per channel
	private DoubleArray dSrcTPulseToBackwallTimes;				// Time between timing pulse and backwall in ns.
	private DoubleArray dSrcPhotoElectronFactors;				// photo electron factors per channel
	private DoubleArray dSrcVignettingR;			// R coordinates for the vignetting profile
	private DoubleArray dSrcVignettingAmp;		// vignetting profile (y coordinates)
	private DoubleMatrix dSrcLineOfSightCoords;	// [2][3]-matrix: R and Z coordinates of the line of sight ends and the backwall
	
	/**
	 * Shape data of the template pulses for each channel
     */
	private double[][] baselineShapeDataX, baselineShapeDataY, tpulseShapeDataX, tpulseShapeDataY, switchOnShapeDataX, switchOnShapeDataY;

	/**
	 * Interpolators are evaluated by the baseline, ambient and shape-matching scripts, so the
	 * baseline shapes must be loaded for a channel before any of those scripts run on it.
	 */
	private LinearInterpolation1D[] baselineShapes;                  // baseline shapes
	private LinearInterpolation1D[] tpulseShapes, switchOnShapes;    // pulse shape templates per channel

	// Calibration parameters describing the template pulse for each channel
	 
	private double[] baselineX0Min, baselineX0Max, baselineX0Value;          // horizontal shift of baseline shape per channel in ns
	private double[] baselineX0TypMin, baselineX0TypMax;                     // Truncated range for Monte Carlo studies
	private double[] baselineY0Min, baselineY0Max, baselineY0Value;          // vertical offset of baseline shape per channel
	private double[] baselineY0TypMin, baselineY0TypMax;                     // Truncated range for Monte Carlo studies
	private double[] baselineAMin, baselineAMax, baselineAValue;             // scale factor of baseline shape per channel
	private double[] baselineATypMin, baselineATypMax;                       // Truncated range for Monte Carlo studies

	/**
	 * Unlike the other per-channel arrays, the timing pulse arrays may hold a single entry after
	 * scriptSingleTimingPulse. Code that indexes them by channel has to respect their actual
	 * length.
	 */
	private double[] tpulseX0Min, tpulseX0Max, tpulseX0Value;                // horizontal shift of timing pulse shape per channel in ns
	private double[] tpulseX0TypMin, tpulseX0TypMax;                         // Truncated range for Monte Carlo studies
	private double[] tpulseY0Min, tpulseY0Max, tpulseY0Value;                // vertical offset of timing pulse shape per channel
	private double[] tpulseY0TypMin, tpulseY0TypMax;                         // Truncated range for Monte Carlo studies
	private double[] tpulseAMin, tpulseAMax, tpulseAValue;                   // scale factor of timing pulse shape per channel
	private double[] tpulseATypMin, tpulseATypMax;                           // Truncated range for Monte Carlo studies

	private double[] switchOnX0Min, switchOnX0Max, switchOnX0Value;          // horizontal shift of switch-on shape per channel in ns
	private double[] switchOnX0TypMin, switchOnX0TypMax;                     // Truncated range for Monte Carlo studies
	private double[] switchOnY0Min, switchOnY0Max, switchOnY0Value;          // vertical offset of switch-on shape per channel
	private double[] switchOnY0TypMin, switchOnY0TypMax;                     // Truncated range for Monte Carlo studies
	private double[] switchOnAMin, switchOnAMax, switchOnAValue;             // scale factor of switch-on shape per channel
	private double[] switchOnATypMin, switchOnATypMax;                       // Truncated range for Monte Carlo studies

	private double[] ambientLevelMin, ambientLevelMax, ambientLevelValue;    // ambient background level per channel
	private double[] ambientLevelTypMin, ambientLevelTypMax;                 // Truncated range for Monte Carlo studies
	
	/**
	 * Filled by scriptInitSwitchOnPulseFromData from the detected switch-on peak position, in the
	 * same sample-index scale as that position.
	 */
	private double[] ambientBeginMin, ambientBeginMax, ambientBeginValue;    // when switch on ends and ambient level begins
	private double[] ambientBeginTypMin, ambientBeginTypMax;                 // Truncated range for Monte Carlo studies

	/**
	 * Sample index of the backwall peak. scriptInitBackwall sets it from the channel's saturation
	 * index.
	 */
	private double[] backwallX0Min, backwallX0Max, backwallX0Value;          // position of the backwall
	private double[] backwallX0TypMin, backwallX0TypMax;                     // Truncated range for Monte Carlo studies
	private double[] backwallAMin, backwallAMax, backwallAValue;             // amplitude of backwall
	private double[] backwallATypMin, backwallATypMax;                       // Truncated range for Monte Carlo studies
	private double[] backwallScaleLengthMin, backwallScaleLengthMax, backwallScaleLengthValue;  // scale length factor of backwall exp function
	private double[] backwallScaleLengthTypMin, backwallScaleLengthTypMax;   // Truncated range for Monte Carlo studies

	// Calibration parameters of overall detector behavior

	private double uberConstMean, uberConstSigma, uberConstValue;           // global normalization constant for all channels
	private double uberConstMin, uberConstMax, uberConstTypMin, uberConstTypMax;  // ranges for Monte Carlo simulations

	private double elecSigma;  // default electronics noise

	/**
	 * Filled by scriptWindowTransmission, which parses one string per channel.
	 */
	private double[] windowTransmission;    // optics transmission for each channel

	/**
	 * These stay null after a reset, and isConfigComplete rejects null. A script must therefore
	 * supply both arrays, for example through scriptVignettingFromDataSource.
	 */
	private double[] vignettingProfileX;    // vignetting profile as R coordinates        (calibration)
	private double[] vignettingProfileY;    // vignetting profile amplitudes              (calibration)

	/**
	 * Set from a fractional sigma by scriptRelativeSensitivitiesFromDataSource or one by one by
	 * the per-channel setters. scriptOverridePhotoElectronFactor can rescale them.
	 */
	private double[] relativeSensitivitiesMean, relativeSensitivitiesSigma;		// gaussian for systematic Monte Carlo 
	private double[] relativeSensitivitiesValue, relativeSensitivitiesMin, relativeSensitivitiesMax;  // central value and ranges per channel
	private double[] relativeSensitivitiesTypMin, relativeSensitivitiesTypMax;  // Truncated range for Monte Carlo studies

	private double laserWidthAdjustMean, laserWidthAdjustSigma;    // laser pulse width adjustment times laser width (model uncertainty)
	private double laserWidthAdjustValue, laserWidthAdjustMin, laserWidthAdjustMax;  // adjustment times laser width (actual)
	private double laserWidthAdjustTypMin, laserWidthAdjustTypMax;  // Truncated range for Monte Carlo studies

	private double timingAdjustMean, timingAdjustSigma, timingAdjustValue;  // laser timing adjustments (model uncertainty)
	private double timingAdjustMin, timingAdjustMax;  // timing adjustments (allowed range)
	private double timingAdjustTypMin, timingAdjustTypMax;  // Truncated range for Monte Carlo studies

	/**
	 * scriptTPulseToBackwallFromDataSource sets all seven of these arrays from the data source and
	 * a single absolute sigma.
	 */
	private double[] tpulseToBackwallTimeMean, tpulseToBackwallTimeSigma, tpulseToBackwallTimeValue;  // timing per channel
	private double[] tpulseToBackwallTimeMin, tpulseToBackwallTimeMax;  // ranges for Monte Carlo simulations
	private double[] tpulseToBackwallTimeTypMin, tpulseToBackwallTimeTypMax;  // Truncated range for Monte Carlo studies

	/**
	 * Used as a divisor by scriptInitAmbientFromData, scriptInitBackwall and matchShape. Each
	 * channel's factor must be set before those scripts run on it.
	 */
	private double[] photoElectronFactors;	// photo electron factors per channel

	private double[][] lineOfSightCoords;	// line of sight coordinates: [0] = R coordinates, [1] = Z coordinates; third column is the backwall

	/**
	 * Sample indices. A reset leaves each row as {0, 0}, and the completeness check only tests the
	 * outer length, so zero regions pass if no script sets them.
	 */
	private int[][] plasmaRegion;   // region of interest per channel [start, end]
	/**
	 * All entries are false after a reset. As with plasmaRegion, the completeness check only tests
	 * the array length.
	 */
	private boolean[] channelEnable;    // per-channel enable flags

	// vignetting profile stuff
	private double vignetPivotR;    // pivot R of the vignetting profile
	private double vignetShiftMean, vignetShiftSigma;  // vignetting shift correction factor
	private double vignetShiftMin, vignetShiftMax;  // vignetting shift correction factor (various ranges for MC studies)
	private double vignetShiftTypMin, vignetShiftTypMax;  // Truncated range for Monte Carlo studies
	private double vignetShiftValue;  // vignetting shift correction factor
	private double vignetAdjustGradMean, vignetAdjustGradSigma;  // (relative) correction factor of the vignetting gradient dI/dR
	private double vignetAdjustGradMin, vignetAdjustGradMax;  // (relative) correction factor of the vignetting gradient dI/dR
	private double vignetAdjustGradTypMin, vignetAdjustGradTypMax;  // Truncated range for Monte Carlo studies
	private double vignetAdjustGradValue;  // (relative) correction factor of the vignetting gradient dI/dR
	
	/**
	 * List storing all additional stray light sources.
	 * Each element of the list is a 4-row array storing the information of one stray light peak.
	 * - [0][0] = channel number
	 * - [1][0] = scaling factor, Ascaling     ; [1][1] = mean of Ascaling; [1][2] = sigma of Ascaling; [1][3] = min and [1][4] = max of Ascaling
	 * - [2][0] = peak position, X0            ; [2][1] = mean of X0      ; [2][2] = sigma of X0      ; [2][3] = min and [2][4] = max of X0.
	 * - [3][0] = peak with FWHM, W1           ; [3][1] = mean of W       ; [3][2] = sigma of W       ; [3][3] = min and [3][4] = max of W
	 */
	private ArrayList<double[][]> strayLightPeaks; 

	// index of signal saturation for all channels
	private int[] satIdx;
	
	public LidarConfigSource() {
		this(defaultName);
	}

	/**
	 * Registers one connection point per input field, tying each name string to its field through
	 * getField, so renaming a field needs the matching string changed too. updateState and
	 * doEmptyInit read nChannels, diag, pulse and frame, while the other inputs are read only by
	 * the script methods that use them.
	 */
	public LidarConfigSource(String name) {
		super(name);
		addConnectionPoint(new ConnectionPoint("frame", IntegerValue.class, false, getField("frame")));
		addConnectionPoint(new ConnectionPoint("signal", DoubleMatrix.class, false, getField("signal")));
		addConnectionPoint(new ConnectionPoint("dSrcBaselineX", DoubleMatrix.class, false, getField("dSrcBaselineX")));
		addConnectionPoint(new ConnectionPoint("dSrcBaselineY", DoubleMatrix.class, false, getField("dSrcBaselineY")));
		addConnectionPoint(new ConnectionPoint("dSrcRelativeSensitivities", DoubleArray.class, false, getField("dSrcRelativeSensitivities")));
		addConnectionPoint(new ConnectionPoint("dSrcTPulseToBackwallTimes", DoubleArray.class, false, getField("dSrcTPulseToBackwallTimes")));
		addConnectionPoint(new ConnectionPoint("dSrcPhotoElectronFactors", DoubleArray.class, false, getField("dSrcPhotoElectronFactors")));
		addConnectionPoint(new ConnectionPoint("nChannels", IntegerValue.class, false, getField("nChannels")));
		addConnectionPoint(new ConnectionPoint("diag", IntegerValue.class, false, getField("diag")));
		addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, getField("pulse")));
		addConnectionPoint(new ConnectionPoint("saturationLevel", DoubleValue.class, false, getField("saturationLevel")));
		addConnectionPoint(new ConnectionPoint("dSrcVignettingR", DoubleArray.class, false, getField("dSrcVignettingR")));
		addConnectionPoint(new ConnectionPoint("dSrcVignettingAmp", DoubleArray.class, false, getField("dSrcVignettingAmp")));
		addConnectionPoint(new ConnectionPoint("dSrcLineOfSightCoords", DoubleMatrix.class, false, getField("dSrcLineOfSightCoords")));
	}

	/**
	 * A reload happens when nothing has been loaded yet, or when pulse or frame reports a change
	 * and its number differs from the one last loaded. Example: after loading pulse 100 frame 2,
	 * frame 3 triggers a reload; returning to frame 2 later triggers another.
	 */
	@Override
	public void updateState() {
		if (!isInitied || (isAncestorChanged("pulse") && pulse.getInteger() != configedPulse) || (isAncestorChanged("frame") && frame.getInteger() != configedFrame)) {
			if (isFrozen) {
				System.err.println("WARNING: Pulse and/or frame have changed and configuration is fronzen. "
						+ "Calibrations etc will not change to defaults for theis pulse/frame.");
				return;
			} else {
				// The first load is silent. Later reloads warn because doEmptyInit discards every
				// value set by hand or by earlier scripts.
				if (isInitied) {
					System.err.println("WARNING: Pulse and/or frame have change, Lidar configuration is being reloaded. "
									+ "All nodes connected with value connected will now be reset.");
				}
			}
			
			// The reset must come before the scripts. Every completeness test is a NaN or null
			// test, so any value the new scripts do not set again fails the load rather than
			// keeping a value from the previous pulse.
			doEmptyInit();
			doConfigInit();

			// The throw comes before isInitied and the stored pulse and frame are updated, so
			// after a failure these keep their previous values. The CONFIG ERROR lines printed by
			// the check helpers name each missing item.
			if (!isConfigComplete()) {
				throw new RuntimeException("Config is incomplete!.");
			}
			isInitied = true;
			// Recorded only after a complete load, so that later comparisons in updateState are
			// made against a configuration that passed the checks.
			configedPulse = pulse.getInteger();
			configedFrame = frame.getInteger();
		}
	}

	// resets all configuration values to NaN / empty for the current number of channels
	public void doEmptyInit() {
		// Every per-channel array is sized from this count, so nChannels must be connected before
		// a reload. A count of zero or less yields empty arrays, and isConfigComplete then fails.
		int nCh = nChannels.getInteger();
		// Shape data rows stay null until a loader fills them. The two-dimensional check reports
		// any channel that is left null.
		baselineShapeDataX = new double[nCh][];
		baselineShapeDataY = new double[nCh][];
		tpulseShapeDataX = new double[nCh][];
		tpulseShapeDataY = new double[nCh][];
		switchOnShapeDataX = new double[nCh][];
		switchOnShapeDataY = new double[nCh][];

		// Interpolator slots start null. A script that evaluates a channel's shape before that
		// shape is loaded hits the null slot.
		baselineShapes = new LinearInterpolation1D[nCh];
		tpulseShapes = new LinearInterpolation1D[nCh];
		switchOnShapes = new LinearInterpolation1D[nCh];

		// NaN is the marker for an unset value throughout this class. Each filled array has nCh
		// entries so that checkChannelArray1D's length test passes.
		baselineX0Min = OneLiners.fillArray(Double.NaN, nCh);
		baselineX0Max = OneLiners.fillArray(Double.NaN, nCh);
		baselineX0Value = OneLiners.fillArray(Double.NaN, nCh);
		baselineX0TypMin = OneLiners.fillArray(Double.NaN, nCh);
		baselineX0TypMax = OneLiners.fillArray(Double.NaN, nCh);
		baselineY0Min = OneLiners.fillArray(Double.NaN, nCh);
		baselineY0Max = OneLiners.fillArray(Double.NaN, nCh);
		baselineY0Value = OneLiners.fillArray(Double.NaN, nCh);
		baselineY0TypMin = OneLiners.fillArray(Double.NaN, nCh);
		baselineY0TypMax = OneLiners.fillArray(Double.NaN, nCh);
		baselineAMin = OneLiners.fillArray(Double.NaN, nCh);
		baselineAMax = OneLiners.fillArray(Double.NaN, nCh);
		baselineAValue = OneLiners.fillArray(Double.NaN, nCh);
		baselineATypMin = OneLiners.fillArray(Double.NaN, nCh);
		baselineATypMax = OneLiners.fillArray(Double.NaN, nCh);

		// These start with one entry per channel, but scriptSingleTimingPulse can later shrink all
		// fifteen to a single entry.
		tpulseX0Min = OneLiners.fillArray(Double.NaN, nCh);
		tpulseX0Max = OneLiners.fillArray(Double.NaN, nCh);
		tpulseX0Value = OneLiners.fillArray(Double.NaN, nCh);
		tpulseX0TypMin = OneLiners.fillArray(Double.NaN, nCh);
		tpulseX0TypMax = OneLiners.fillArray(Double.NaN, nCh);
		tpulseY0Min = OneLiners.fillArray(Double.NaN, nCh);
		tpulseY0Max = OneLiners.fillArray(Double.NaN, nCh);
		tpulseY0Value = OneLiners.fillArray(Double.NaN, nCh);
		tpulseY0TypMin = OneLiners.fillArray(Double.NaN, nCh);
		tpulseY0TypMax = OneLiners.fillArray(Double.NaN, nCh);
		tpulseAMin = OneLiners.fillArray(Double.NaN, nCh);
		tpulseAMax = OneLiners.fillArray(Double.NaN, nCh);
		tpulseAValue = OneLiners.fillArray(Double.NaN, nCh);
		tpulseATypMin = OneLiners.fillArray(Double.NaN, nCh);
		tpulseATypMax = OneLiners.fillArray(Double.NaN, nCh);

		switchOnX0Min = OneLiners.fillArray(Double.NaN, nCh);
		switchOnX0Max = OneLiners.fillArray(Double.NaN, nCh);
		switchOnX0Value = OneLiners.fillArray(Double.NaN, nCh);
		switchOnX0TypMin = OneLiners.fillArray(Double.NaN, nCh);
		switchOnX0TypMax = OneLiners.fillArray(Double.NaN, nCh);
		switchOnY0Min = OneLiners.fillArray(Double.NaN, nCh);
		switchOnY0Max = OneLiners.fillArray(Double.NaN, nCh);
		switchOnY0Value = OneLiners.fillArray(Double.NaN, nCh);
		switchOnY0TypMin = OneLiners.fillArray(Double.NaN, nCh);
		switchOnY0TypMax = OneLiners.fillArray(Double.NaN, nCh);
		switchOnAMin = OneLiners.fillArray(Double.NaN, nCh);
		switchOnAMax = OneLiners.fillArray(Double.NaN, nCh);
		switchOnAValue = OneLiners.fillArray(Double.NaN, nCh);
		switchOnATypMin = OneLiners.fillArray(Double.NaN, nCh);
		switchOnATypMax = OneLiners.fillArray(Double.NaN, nCh);

		ambientLevelMin = OneLiners.fillArray(Double.NaN, nCh);
		ambientLevelMax = OneLiners.fillArray(Double.NaN, nCh);
		ambientLevelValue = OneLiners.fillArray(Double.NaN, nCh);
		ambientLevelTypMin = OneLiners.fillArray(Double.NaN, nCh);
		ambientLevelTypMax = OneLiners.fillArray(Double.NaN, nCh);
		
		ambientBeginMin = OneLiners.fillArray(Double.NaN, nCh);
		ambientBeginMax = OneLiners.fillArray(Double.NaN, nCh);
		ambientBeginValue = OneLiners.fillArray(Double.NaN, nCh);
		ambientBeginTypMin = OneLiners.fillArray(Double.NaN, nCh);
		ambientBeginTypMax = OneLiners.fillArray(Double.NaN, nCh);

		backwallX0Min = OneLiners.fillArray(Double.NaN, nCh);
		backwallX0Max = OneLiners.fillArray(Double.NaN, nCh);
		backwallX0Value = OneLiners.fillArray(Double.NaN, nCh);
		backwallX0TypMin = OneLiners.fillArray(Double.NaN, nCh);
		backwallX0TypMax = OneLiners.fillArray(Double.NaN, nCh);
		backwallAMin = OneLiners.fillArray(Double.NaN, nCh);
		backwallAMax = OneLiners.fillArray(Double.NaN, nCh);
		backwallAValue = OneLiners.fillArray(Double.NaN, nCh);
		backwallATypMin = OneLiners.fillArray(Double.NaN, nCh);
		backwallATypMax = OneLiners.fillArray(Double.NaN, nCh);
		backwallScaleLengthMin = OneLiners.fillArray(Double.NaN, nCh);
		backwallScaleLengthMax = OneLiners.fillArray(Double.NaN, nCh);
		backwallScaleLengthValue = OneLiners.fillArray(Double.NaN, nCh);
		backwallScaleLengthTypMin = OneLiners.fillArray(Double.NaN, nCh);
		backwallScaleLengthTypMax = OneLiners.fillArray(Double.NaN, nCh);

		// Global scalars have no per-channel form. NaN again means that some script must supply
		// them.
		uberConstMean = Double.NaN;
		uberConstSigma = Double.NaN;
		uberConstValue = Double.NaN;
		uberConstMin = Double.NaN;
		uberConstMax = Double.NaN;
		uberConstTypMin = Double.NaN;
		uberConstTypMax = Double.NaN;

		elecSigma = Double.NaN;

		windowTransmission = OneLiners.fillArray(Double.NaN, nCh);

		// Left null rather than NaN-filled, because the profile length comes from the data and not
		// from the channel count.
		vignettingProfileX = null;
		vignettingProfileY = null;

		relativeSensitivitiesMean  = OneLiners.fillArray(Double.NaN, nCh);
		relativeSensitivitiesSigma = OneLiners.fillArray(Double.NaN, nCh);
		relativeSensitivitiesValue = OneLiners.fillArray(Double.NaN, nCh);
		relativeSensitivitiesMin = OneLiners.fillArray(Double.NaN, nCh);
		relativeSensitivitiesMax = OneLiners.fillArray(Double.NaN, nCh);
		relativeSensitivitiesTypMin = OneLiners.fillArray(Double.NaN, nCh);
		relativeSensitivitiesTypMax = OneLiners.fillArray(Double.NaN, nCh);

		laserWidthAdjustMean = Double.NaN;
		laserWidthAdjustSigma = Double.NaN;
		laserWidthAdjustValue = Double.NaN;
		laserWidthAdjustMin = Double.NaN;
		laserWidthAdjustMax = Double.NaN;
		laserWidthAdjustTypMin = Double.NaN;
		laserWidthAdjustTypMax = Double.NaN;

		timingAdjustMean = Double.NaN;
		timingAdjustSigma = Double.NaN;
		timingAdjustValue = Double.NaN;
		timingAdjustMin = Double.NaN;
		timingAdjustMax = Double.NaN;
		timingAdjustTypMin = Double.NaN;
		timingAdjustTypMax = Double.NaN;

		tpulseToBackwallTimeMean  = OneLiners.fillArray(Double.NaN, nCh);
		tpulseToBackwallTimeSigma = OneLiners.fillArray(Double.NaN, nCh);
		tpulseToBackwallTimeValue = OneLiners.fillArray(Double.NaN, nCh);
		tpulseToBackwallTimeMin   = OneLiners.fillArray(Double.NaN, nCh);
		tpulseToBackwallTimeMax   = OneLiners.fillArray(Double.NaN, nCh);
		tpulseToBackwallTimeTypMin = OneLiners.fillArray(Double.NaN, nCh);
		tpulseToBackwallTimeTypMax = OneLiners.fillArray(Double.NaN, nCh);

		photoElectronFactors = OneLiners.fillArray(Double.NaN, nCh);

		// Two rows (R, Z) by three columns (the two sight-line ends and the backwall).
		// checkArray2D requires all six values to be set.
		lineOfSightCoords = new double[][] { { Double.NaN, Double.NaN, Double.NaN },
				 							 { Double.NaN, Double.NaN, Double.NaN } };

		// Java zero-initialises each {start, end} row. Nothing here marks the rows as unset.
		plasmaRegion = new int[nCh][2];

		channelEnable = new boolean[nCh];

		vignetPivotR = Double.NaN;
		vignetShiftMean = Double.NaN;
		vignetShiftSigma = Double.NaN;
		vignetShiftValue = Double.NaN;
		vignetShiftMin = Double.NaN;
		vignetShiftMax = Double.NaN;
		vignetShiftTypMin = Double.NaN;
		vignetShiftTypMax = Double.NaN;
		vignetAdjustGradMean = Double.NaN;
		vignetAdjustGradSigma = Double.NaN;
		vignetAdjustGradValue = Double.NaN;
		vignetAdjustGradMin = Double.NaN;
		vignetAdjustGradMax = Double.NaN;
		vignetAdjustGradTypMin = Double.NaN;
		vignetAdjustGradTypMax = Double.NaN;

		// Stray light starts empty on each reload and scripts only append to it, so peaks from an
		// earlier pulse never carry over.
		strayLightPeaks = new ArrayList<double[][]>();

		// no saturation point known yet for any channel
		satIdx = new int[nCh];
		// -1 marks that no saturation point is known. The saturation-relative scripts throw on it,
		// and scriptInitBackwall treats any value of 0 or less as not yet found.
		for ( int ch=0; ch<nCh; ch++) {
		   satIdx[ch] = -1;
		}
	}

	/**
	 * Applies the base script for the diagnostic, then pulse-range, single-pulse and pulse/frame
	 * scripts from the config directory, so later and more specific scripts overwrite earlier
	 * values. Example with configPath /cfg, diag 1, pulse 150, frame 3: config-ke3.txt, then
	 * config-ke3-p100_200.txt, then config-ke3-p150.txt, then config-ke3-p150-f3.txt.
	 */
	private void doConfigInit() {
		String configPath = MinervaSettings.instance().getProperty("minerva.lidar.configPath");
        // Any value other than exactly 1 selects the ke9 file set, including 0 and negative
        // values.
        String diagStr = (diag.getInteger() == 1) ? "ke3" : "ke9";
        String prefix = configPath + "/config-" + diagStr;

        int p = pulse.getInteger();
		int fr = frame.getInteger();

		// Parsed before the directory is listed. parseScript returns false without printing
		// anything when the file cannot be read, so a missing base script shows up only through
		// the completeness check.
		parseScript(prefix + ".txt");
  	
		File dir = new File(configPath);
		// listFiles returns null when the path is not a readable directory. The early return then
		// skips every pulse-specific script but keeps whatever the base script set.
		File [] files = dir.listFiles();
		if (files == null) {
			System.err.println("WARNING: No files found in LIDAR configs dir '" + configPath + "'");
			return;
		}
    
		Arrays.sort(files);  // scripts are applied in name order
    
		// pulse range scripts, then single pulse scripts, then pulse/frame scripts
		for (File f : files) {
			// Matches range scripts such as config-ke3-calib-p100_200.txt. replaceAll keeps only
			// the captured 100_200, and split yields inclusive bounds, so pulses 100 to 200 load
			// it and pulse 201 does not. Because [0-9]* also accepts no digits, a name like
			// config-ke3-p_200.txt matches and then makes Integer.parseInt throw
			// NumberFormatException.
			if (f.getName().matches("config-" + diagStr + ".*-p[0-9]*_[0-9]*\\.txt")) {
				String[] parts = f.getName().replaceAll("config-" + diagStr + ".*-p([0-9]*_[0-9]*)\\.txt", "$1").split("_");
				if ((p >= Integer.parseInt(parts[0])) && (p <= Integer.parseInt(parts[1]))) {
					parseScript(f.getAbsolutePath());
				}
			}
		}
    
		// Second pass handles single-pulse scripts, with any infix allowed between the diagnostic
		// and -p. The pattern ends right after the pulse digits, so config-ke3-p150.txt matches
		// pulse 150, while config-ke3-p1500.txt and config-ke3-p150-f3.txt do not.
		for (File f : files) {
			if (f.getName().matches("config-" + diagStr + ".*-p" + p + "\\.txt")) {
				parseScript(f.getAbsolutePath());
			}
		}
    
		// Third pass requires both pulse and frame, for example config-ke3-p150-f3.txt for pulse
		// 150 frame 3. It runs last, so frame-specific values override everything set before.
		for ( File f : files) {
			if (f.getName().matches("config-" + diagStr + ".*-p" + p + "-f" + fr + "\\.txt")) {
				parseScript(f.getAbsolutePath());
			}
		}    
	}

	/**
	 * Uses &= instead of && so every check runs, and all missing items are printed in one pass
	 * instead of stopping at the first. Only NaN, null and lengths are tested. Relations such as a
	 * minimum above its maximum, or a value outside its range, are not checked.
	 */
	private boolean isConfigComplete() {
		int nCh = nChannels.getInteger();
		
		// A non-positive channel count fails at once, before any per-array message is printed.
		if (nCh <= 0) return false;

		boolean cfgOK = true;

		// checking channel related 2D arrays
		cfgOK &= checkChannelArray2D("baselineShapeDataX", nCh, baselineShapeDataX);
		// Each shape needs both its X and Y rows present and free of NaN for every channel. The
		// lengths of X and Y are not compared with each other.
		cfgOK &= checkChannelArray2D("baselineShapeDataY", nCh, baselineShapeDataY);
		cfgOK &= checkChannelArray2D("tpulseShapeDataX", nCh, tpulseShapeDataX);
		cfgOK &= checkChannelArray2D("tpulseShapeDataY", nCh, tpulseShapeDataY);
		cfgOK &= checkChannelArray2D("switchOnShapeDataX", nCh, switchOnShapeDataX);
		cfgOK &= checkChannelArray2D("switchOnShapeDataY", nCh, switchOnShapeDataY);

		// checking channel related 1D arrays
		cfgOK &= checkChannelArray1D("baselineX0Min", nCh, baselineX0Min);
		cfgOK &= checkChannelArray1D("baselineX0Max", nCh, baselineX0Max);
		cfgOK &= checkChannelArray1D("baselineX0Value", nCh, baselineX0Value);
		cfgOK &= checkChannelArray1D("baselineX0TypMin", nCh, baselineX0TypMin);
		cfgOK &= checkChannelArray1D("baselineX0TypMax", nCh, baselineX0TypMax);
		cfgOK &= checkChannelArray1D("baselineY0Min", nCh, baselineY0Min);
		cfgOK &= checkChannelArray1D("baselineY0Max", nCh, baselineY0Max);
		cfgOK &= checkChannelArray1D("baselineY0Value", nCh, baselineY0Value);
		cfgOK &= checkChannelArray1D("baselineY0TypMin", nCh, baselineY0TypMin);
		cfgOK &= checkChannelArray1D("baselineY0TypMax", nCh, baselineY0TypMax);
		cfgOK &= checkChannelArray1D("baselineAMin", nCh, baselineAMin);
		cfgOK &= checkChannelArray1D("baselineAMax", nCh, baselineAMax);
		cfgOK &= checkChannelArray1D("baselineAValue", nCh, baselineAValue);
		cfgOK &= checkChannelArray1D("baselineATypMin", nCh, baselineATypMin);
		cfgOK &= checkChannelArray1D("baselineATypMax", nCh, baselineATypMax);

		// Switch-on, ambient and backwall groups follow the same pattern: per-channel length equal
		// to nCh and no NaN entry.
		cfgOK &= checkChannelArray1D("switchOnX0Min", nCh, switchOnX0Min);
		cfgOK &= checkChannelArray1D("switchOnX0Max", nCh, switchOnX0Max);
		cfgOK &= checkChannelArray1D("switchOnX0Value", nCh, switchOnX0Value);
		cfgOK &= checkChannelArray1D("switchOnX0TypMin", nCh, switchOnX0TypMin);
		cfgOK &= checkChannelArray1D("switchOnX0TypMax", nCh, switchOnX0TypMax);
		cfgOK &= checkChannelArray1D("switchOnY0Min", nCh, switchOnY0Min);
		cfgOK &= checkChannelArray1D("switchOnY0Max", nCh, switchOnY0Max);
		cfgOK &= checkChannelArray1D("switchOnY0Value", nCh, switchOnY0Value);
		cfgOK &= checkChannelArray1D("switchOnY0TypMin", nCh, switchOnY0TypMin);
		cfgOK &= checkChannelArray1D("switchOnY0TypMax", nCh, switchOnY0TypMax);
		cfgOK &= checkChannelArray1D("switchOnAMin", nCh, switchOnAMin);
		cfgOK &= checkChannelArray1D("switchOnAMax", nCh, switchOnAMax);
		cfgOK &= checkChannelArray1D("switchOnAValue", nCh, switchOnAValue);
		cfgOK &= checkChannelArray1D("switchOnATypMin", nCh, switchOnATypMin);
		cfgOK &= checkChannelArray1D("switchOnATypMax", nCh, switchOnATypMax);
		cfgOK &= checkChannelArray1D("ambientLevelMin", nCh, ambientLevelMin);
		cfgOK &= checkChannelArray1D("ambientLevelMax", nCh, ambientLevelMax);
		cfgOK &= checkChannelArray1D("ambientLevelValue", nCh, ambientLevelValue);
		cfgOK &= checkChannelArray1D("ambientLevelTypMin", nCh, ambientLevelTypMin);
		cfgOK &= checkChannelArray1D("ambientLevelTypMax", nCh, ambientLevelTypMax);
		cfgOK &= checkChannelArray1D("ambientBeginMin", nCh, ambientBeginMin);
		cfgOK &= checkChannelArray1D("ambientBeginMax", nCh, ambientBeginMax);
		cfgOK &= checkChannelArray1D("ambientBeginValue", nCh, ambientBeginValue);
		cfgOK &= checkChannelArray1D("ambientBeginTypMin", nCh, ambientBeginTypMin);
		cfgOK &= checkChannelArray1D("ambientBeginTypMax", nCh, ambientBeginTypMax);

		cfgOK &= checkChannelArray1D("backwallX0Min", nCh, backwallX0Min);
		cfgOK &= checkChannelArray1D("backwallX0Max", nCh, backwallX0Max);
		cfgOK &= checkChannelArray1D("backwallX0Value", nCh, backwallX0Value);
		cfgOK &= checkChannelArray1D("backwallX0TypMin", nCh, backwallX0TypMin);
		cfgOK &= checkChannelArray1D("backwallX0TypMax", nCh, backwallX0TypMax);
		cfgOK &= checkChannelArray1D("backwallAMin", nCh, backwallAMin);
		cfgOK &= checkChannelArray1D("backwallAMax", nCh, backwallAMax);
		cfgOK &= checkChannelArray1D("backwallAValue", nCh, backwallAValue);
		cfgOK &= checkChannelArray1D("backwallATypMin", nCh, backwallATypMin);
		cfgOK &= checkChannelArray1D("backwallATypMax", nCh, backwallATypMax);
		cfgOK &= checkChannelArray1D("backwallScaleLengthMin", nCh, backwallScaleLengthMin);
		cfgOK &= checkChannelArray1D("backwallScaleLengthMax", nCh, backwallScaleLengthMax);
		cfgOK &= checkChannelArray1D("backwallScaleLengthValue", nCh, backwallScaleLengthValue);
		cfgOK &= checkChannelArray1D("backwallScaleLengthTypMin", nCh, backwallScaleLengthTypMin);
		cfgOK &= checkChannelArray1D("backwallScaleLengthTypMax", nCh, backwallScaleLengthTypMax);

		// Relative sensitivities and the timing-pulse-to-backwall times need all seven arrays
		// filled. The FromDataSource scripts fill all of them in one call.
		cfgOK &= checkChannelArray1D("relativeSensitivitiesMean", nCh, relativeSensitivitiesMean);
		cfgOK &= checkChannelArray1D("relativeSensitivitiesSigma", nCh, relativeSensitivitiesSigma);
		cfgOK &= checkChannelArray1D("relativeSensitivitiesValue", nCh, relativeSensitivitiesValue);
		cfgOK &= checkChannelArray1D("relativeSensitivitiesMin", nCh, relativeSensitivitiesMin);
		cfgOK &= checkChannelArray1D("relativeSensitivitiesMax", nCh, relativeSensitivitiesMax);
		cfgOK &= checkChannelArray1D("relativeSensitivitiesTypMin", nCh, relativeSensitivitiesTypMin);
		cfgOK &= checkChannelArray1D("relativeSensitivitiesTypMax", nCh, relativeSensitivitiesTypMax);

		cfgOK &= checkChannelArray1D("tpulseToBackwallTimeMean", nCh, tpulseToBackwallTimeMean);
		cfgOK &= checkChannelArray1D("tpulseToBackwallTimeSigma", nCh, tpulseToBackwallTimeSigma);
		cfgOK &= checkChannelArray1D("tpulseToBackwallTimeValue", nCh, tpulseToBackwallTimeValue);
		cfgOK &= checkChannelArray1D("tpulseToBackwallTimeMin", nCh, tpulseToBackwallTimeMin);
		cfgOK &= checkChannelArray1D("tpulseToBackwallTimeMax", nCh, tpulseToBackwallTimeMax);
		cfgOK &= checkChannelArray1D("tpulseToBackwallTimeTypMin", nCh, tpulseToBackwallTimeTypMin);
		cfgOK &= checkChannelArray1D("tpulseToBackwallTimeTypMax", nCh, tpulseToBackwallTimeTypMax);
		
		// Must be fully set, because several deriving scripts divide by these factors.
		cfgOK &= checkChannelArray1D("photoElectronFactors", nCh, photoElectronFactors);

		cfgOK &= checkChannelArray1D("windowTransmission", nCh, windowTransmission);
		
		// checking separate arrays
		cfgOK &= checkArray1D("tpulseX0Min", tpulseX0Min);
		// The timing pulse arrays skip the channel-count test because scriptSingleTimingPulse may
		// have reduced them to one entry. Any length passes as long as no entry is NaN and the
		// array is not null.
		cfgOK &= checkArray1D("tpulseX0Max", tpulseX0Max);
		cfgOK &= checkArray1D("tpulseX0Value", tpulseX0Value);
		cfgOK &= checkArray1D("tpulseX0TypMin", tpulseX0TypMin);
		cfgOK &= checkArray1D("tpulseX0TypMax", tpulseX0TypMax);
		cfgOK &= checkArray1D("tpulseY0Min", tpulseY0Min);
		cfgOK &= checkArray1D("tpulseY0Max", tpulseY0Max);
		cfgOK &= checkArray1D("tpulseY0Value", tpulseY0Value);
		cfgOK &= checkArray1D("tpulseY0TypMin", tpulseY0TypMin);
		cfgOK &= checkArray1D("tpulseY0TypMax", tpulseY0TypMax);
		cfgOK &= checkArray1D("tpulseAMin", tpulseAMin);
		cfgOK &= checkArray1D("tpulseAMax", tpulseAMax);
		cfgOK &= checkArray1D("tpulseAValue", tpulseAValue);
		cfgOK &= checkArray1D("tpulseATypMin", tpulseATypMin);
		cfgOK &= checkArray1D("tpulseATypMax", tpulseATypMax);

		// checking overall calibrations
		cfgOK &= checkValue("uberConstMean", uberConstMean);
		// Every uberConst value, including the sigma and the typical range, must be set; a NaN in
		// any one of them fails the load.
		cfgOK &= checkValue("uberConstSigma", uberConstSigma);
		cfgOK &= checkValue("uberConstValue", uberConstValue);
		cfgOK &= checkValue("uberConstMin", uberConstMin);
		cfgOK &= checkValue("uberConstMax", uberConstMax);
		cfgOK &= checkValue("uberConstTypMin", uberConstTypMin);
		cfgOK &= checkValue("uberConstTypMax", uberConstTypMax);
		
		cfgOK &= checkValue("elecSigma", elecSigma);

		// checking overall systematic effects
		cfgOK &= checkValue("vignetPivotR", vignetPivotR);
		// The vignetting correction scalars, including the pivot R, are checked one by one, so the
		// config scripts must supply all fifteen of them.
		cfgOK &= checkValue("vignetShiftMean", vignetShiftMean);
		cfgOK &= checkValue("vignetShiftSigma", vignetShiftSigma);
		cfgOK &= checkValue("vignetShiftValue", vignetShiftValue);
		cfgOK &= checkValue("vignetShiftMin", vignetShiftMin);
		cfgOK &= checkValue("vignetShiftMax", vignetShiftMax);
		cfgOK &= checkValue("vignetShiftTypMin", vignetShiftTypMin);
		cfgOK &= checkValue("vignetShiftTypMax", vignetShiftTypMax);
		cfgOK &= checkValue("vignetAdjustGradMean", vignetAdjustGradMean);
		cfgOK &= checkValue("vignetAdjustGradSigma", vignetAdjustGradSigma);
		cfgOK &= checkValue("vignetAdjustGradValue", vignetAdjustGradValue);
		cfgOK &= checkValue("vignetAdjustGradMin", vignetAdjustGradMin);
		cfgOK &= checkValue("vignetAdjustGradMax", vignetAdjustGradMax);
		cfgOK &= checkValue("vignetAdjustGradTypMin", vignetAdjustGradTypMin);
		cfgOK &= checkValue("vignetAdjustGradTypMax", vignetAdjustGradTypMax);

		cfgOK &= checkValue("timingAdjustMean", timingAdjustMean);
		cfgOK &= checkValue("timingAdjustSigma", timingAdjustSigma);
		cfgOK &= checkValue("timingAdjustValue", timingAdjustValue);
		cfgOK &= checkValue("timingAdjustMin", timingAdjustMin);
		cfgOK &= checkValue("timingAdjustMax", timingAdjustMax);
		cfgOK &= checkValue("timingAdjustTypMin", timingAdjustTypMin);
		cfgOK &= checkValue("timingAdjustTypMax", timingAdjustTypMax);

		cfgOK &= checkValue("laserWidthAdjustMean", laserWidthAdjustMean);
		cfgOK &= checkValue("laserWidthAdjustSigma", laserWidthAdjustSigma);
		cfgOK &= checkValue("laserWidthAdjustValue", laserWidthAdjustValue);
		cfgOK &= checkValue("laserWidthAdjustMin", laserWidthAdjustMin);
		cfgOK &= checkValue("laserWidthAdjustMax", laserWidthAdjustMax);
		cfgOK &= checkValue("laserWidthAdjustTypMin", laserWidthAdjustTypMin);
		cfgOK &= checkValue("laserWidthAdjustTypMax", laserWidthAdjustTypMax);

		// Vignetting X and Y need only be non-null and free of NaN. Their lengths are not compared
		// with each other.
		cfgOK &= checkArray1D("vignettingProfileX", vignettingProfileX);
		cfgOK &= checkArray1D("vignettingProfileY", vignettingProfileY);

		// Checks each row for NaN. The outer length is not fixed at two here.
		cfgOK &= checkArray2D("lineOfSightCoords", lineOfSightCoords);

		// For the int and boolean arrays only the outer length is tested, since these types have
		// no NaN marker.
		if (plasmaRegion == null || plasmaRegion.length != nCh) {
			System.err.println("CONFIG ERROR: Config incomplete/invalid: plasmaRegion is null or wrong length");
			cfgOK = false;
		}
		if (channelEnable == null || channelEnable.length != nCh) {
			System.err.println("CONFIG ERROR: Config incomplete/invalid: channelEnables is null or wrong length");
			cfgOK = false;
		}

		return cfgOK;
	}

	/**
	 * Tests for null, then compares the length with nCh, then scans for NaN through checkArray1D.
	 * It returns at the first failing stage, so each array prints at most one message.
	 */
	private boolean checkChannelArray1D(String name, int nCh, double[] array) {
		if (array == null) {
			System.err.println("CONFIG ERROR: Config incomplete/invalid: " + name + " is null.");
			return false;			
		}
		if (array.length != nCh) {
			System.err.println("CONFIG ERROR: Config incomplete/invalid: " + name + " has different dimension ("
								+ array.length + ") to nChannels + (" + nCh + ")");
			return false;
		}
		return checkArray1D(name, array); 
	}
	
	/**
	 * An empty array passes because the loop finds nothing to reject. Only null or a NaN entry
	 * fails, and the first NaN found ends the scan, named like windowTransmission[3] in the
	 * message.
	 */
	private boolean checkArray1D(String name, double[] array) {
		if (array == null) {
			System.err.println("CONFIG ERROR: Config incomplete/invalid: " + name + " is null.");
			return false;			
		}
		for (int i=0; i < array.length; i++) {
			if(!checkValue(name + "[" + i + "]", array[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Infinite values pass; only NaN counts as unset.
	 */
	private boolean checkValue(String name, double value) {
		if (Double.isNaN(value)) {
			System.err.println("CONFIG ERROR: Config incomplete/invalid '" + name + "'.");
			return false;			
		}
		return true;
	}

	/**
	 * Bad rows are reported in the form name[ch=2], and the loop stops at the first bad channel.
	 * Rows may differ in length.
	 */
	private boolean checkChannelArray2D(String name, int nCh, double[][] array) {
		if (array == null) {
			System.err.println("CONFIG ERROR: Config incomplete/invalid: " + name + " is null.");
			return false;			
		}
		if (array.length != nCh) {
			System.err.println("CONFIG ERROR: Config incomplete/invalid: " + name
					+ " has different dimension (" + array.length + ") to nChannels (" + nCh + ")");
			return false;
		}
		for (int i=0; i < nCh; i++) {
			if (!checkArray1D(name + "[ch=" + i + "]",  array[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same as checkChannelArray2D but without the channel-count test, so an empty outer array
	 * passes.
	 */
	private boolean checkArray2D(String name, double[][] array) {
		if (array == null) {
			System.err.println("CONFIG ERROR: Config incomplete/invalid: " + name + " is null.");
			return false;			
		}
		for (int i=0; i < array.length; i++) {
			if (!checkArray1D(name + "[ch=" + i + "]",  array[i])) {
				return false;
			}
		}
		return true;
	}
	

	/**
	 * Missing or unreadable files return false without a message. This is how optional pulse
	 * scripts and a missing base script are both skipped. At debug level 3 or higher, each file
	 * parsed is logged to standard output.
	 */
	private boolean parseScript(String fileName) {
		if (!new File(fileName).canRead()) {
			return false;
		}
		if (MinervaSettings.getDbgLevel() >= 3) System.out.println("Parsing LIDAR config script '" + fileName + "'.");
		SimpleScriptParser.parse(this, fileName, "script");
		return true;
	}

	// The scriptXXX methods are called from the config scripts; ch < 0 applies to all channels where supported.

	public void scriptLoadTPulses(int ch, String pathTemplate) {
		// Writes into whichever arrays the tpulse fields hold at the time of the call.
		// Extrapolation type 1 is used for both the timing and switch-on pulse loaders.
		loadShapeData(ch, pathTemplate, tpulseShapeDataX, tpulseShapeDataY, tpulseShapes, 1);
		setChanged();
	}
	 
	/**
	 * If scriptSwitchOnFromTPulses ran earlier, switchOnShapes and tpulseShapes are the same array
	 * object. This call then replaces the timing-pulse interpolators as well.
	 */
	public void scriptLoadSwitchOnPulses(int ch, String pathTemplate) {
		loadShapeData(ch, pathTemplate, switchOnShapeDataX, switchOnShapeDataY, switchOnShapes, 1);
	    setChanged();
	}

	public void scriptLoadBaselines(int ch, String pathTemplate) {
		// Baselines use extrapolation type 2, unlike the two pulse loaders.
		loadShapeData(ch, pathTemplate, baselineShapeDataX, baselineShapeDataY, baselineShapes, 2);
	    setChanged();
	}

	/**
	 * Recurses over channels 0 to nCh-1 when ch is negative. The template is expanded per channel,
	 * for example %SHAPESPATH%/tpulse_ch%CH%.txt with shapes path /data/shapes and ch 3 gives
	 * /data/shapes/tpulse_ch3.txt. The arrays passed in must already have a slot for ch.
	 */
	public void loadShapeData(int ch, String pathTemplate, double[][] dataX, double[][] dataY, LinearInterpolation1D[] shapes, int extrapolationType) {
		int nCh = nChannels.getInteger();
		if (ch < 0) {
			for (int i=0; i < nCh; i++) loadShapeData(i, pathTemplate, dataX, dataY, shapes, extrapolationType);
			return;
		}
		String shapesPath = MinervaSettings.instance().getProperty("minerva.lidar.shapesPath");
		// %CH% goes through replaceAll, where % has no regex meaning, so it matches literally. The
		// shapes path goes through replace, which substitutes literally, so characters such as $
		// or a backslash in the path are kept as they are.
		String fileName = pathTemplate.replaceAll("%CH%", Integer.toString(ch)).replace("%SHAPESPATH%", shapesPath);
		double[][] dataIn = AsciiMatrixFile.mustLoad(fileName, true);
		// Row 0 of the loaded matrix becomes the X nodes and row 1 the Y values; any further rows
		// are not used.
		dataX[ch] = dataIn[0]; 
		dataY[ch] = dataIn[1];
		// A fresh interpolator is built on the stored rows each time, so reloading a channel
		// replaces its shape completely.
		shapes[ch] = new LinearInterpolation1D(dataX[ch], dataY[ch], extrapolationType);
	}

	/**
	 * Replaces the fifteen timing-pulse parameter arrays with one-entry NaN arrays. The
	 * completeness check accepts that length, and scriptOverridePhotoElectronFactor skips channels
	 * beyond it. Index 0 must then be filled, for example by scriptTpulseAValue(-1, v), because
	 * the ch < 0 form loops over only that one entry.
	 */
	public void scriptSingleTimingPulse() {
		tpulseX0Min	 = new double[] { Double.NaN };
		tpulseX0Max	 = new double[] { Double.NaN };
		tpulseX0Value	 = new double[] { Double.NaN };
		tpulseX0TypMin	= new double[] { Double.NaN };
		tpulseX0TypMax	= new double[] { Double.NaN };
		tpulseY0Min	 = new double[] { Double.NaN };
		tpulseY0Max	 = new double[] { Double.NaN };
		tpulseY0Value	 = new double[] { Double.NaN };
		tpulseY0TypMin	= new double[] { Double.NaN };
		tpulseY0TypMax	= new double[] { Double.NaN };
		tpulseAMin	  = new double[] { Double.NaN };
		tpulseAMax	  = new double[] { Double.NaN };
		tpulseAValue	  = new double[] { Double.NaN };
		tpulseATypMin	 = new double[] { Double.NaN };
		tpulseATypMax	 = new double[] { Double.NaN };
		setChanged();
	}
	/**
	 * Takes the shape data through OneLiners.copyArray but assigns the interpolator array
	 * directly. Both fields then refer to one array of interpolators, so a later per-channel load
	 * through either field changes both.
	 */
	public void scriptSwitchOnFromTPulses() {
		switchOnShapeDataX = OneLiners.copyArray(tpulseShapeDataX);
		switchOnShapeDataY = OneLiners.copyArray(tpulseShapeDataY);
		switchOnShapes = tpulseShapes;
		setChanged();
	}
	/**
	 * Takes one baseline per matrix row, with row index equal to channel, and rebuilds each
	 * interpolator with extrapolation 2.0 as the file loader does. baselineShapes keeps its
	 * nChannels length, so the source matrix may not have more rows than that.
	 */
	public void scriptBaselinesFromDataSource() {
		baselineShapeDataX = OneLiners.copyArray(dSrcBaselineX.getDoubleMatrix());
		baselineShapeDataY = OneLiners.copyArray(dSrcBaselineY.getDoubleMatrix());
		for (int ch = 0; ch < baselineShapeDataX.length; ch++) {
			baselineShapes[ch] = new LinearInterpolation1D(baselineShapeDataX[ch], baselineShapeDataY[ch], 2.0);
		}
		setChanged();
	}
	/**
	 * Uses the sample count of signal row 0 as the X extent, so 2000 samples give nodes (0, 0) and
	 * (2000, 0). The shape is then zero across the signal, leaving baselineY0 to carry the whole
	 * offset.
	 */
	public void scriptUseFlatBaselines() {
		int nCh = nChannels.getInteger();
		int sigLen = signal.getDoubleMatrix()[0].length;
		baselineShapeDataX = new double[nCh][];
		baselineShapeDataY = new double[nCh][];
		for (int ch = 0; ch < nCh; ch++) {
			baselineShapeDataX[ch] = new double[] { 0.0, sigLen };
			baselineShapeDataY[ch] = new double[] { 0.0, 0.0 };
			baselineShapes[ch] = new LinearInterpolation1D(baselineShapeDataX[ch], baselineShapeDataY[ch], 2.0);
		}
		setChanged();
	}
	/**
	 * The clone keeps later edits, such as scriptOverridePhotoElectronFactor, from writing into
	 * the data source's own array.
	 */
	public void scriptPhotoElectronFactorsFromDataSource() {
		photoElectronFactors = dSrcPhotoElectronFactors.getDoubleArray().clone();
	    setChanged();
	}
	/**
	 * Ranges scale with the value: value 1.2 with fractionalSigma 0.05 gives sigma 0.06, limits
	 * 0.9 to 1.5 (five sigma) and typical limits 1.02 to 1.38 (three sigma). Lower limits are
	 * clipped at 0. The loop runs over the source length but writes into arrays sized by
	 * nChannels.
	 */
	public void scriptRelativeSensitivitiesFromDataSource(double fractionalSigma) {
		relativeSensitivitiesValue = dSrcRelativeSensitivities.getDoubleArray().clone();
		for (int ch = 0; ch < relativeSensitivitiesValue.length; ch++) {
			relativeSensitivitiesMean[ch] = relativeSensitivitiesValue[ch];
        	relativeSensitivitiesSigma[ch] = relativeSensitivitiesValue[ch] * fractionalSigma;
        	relativeSensitivitiesMin[ch] = Math.max(0, relativeSensitivitiesValue[ch] * (1.0 - 5 * fractionalSigma));
        	relativeSensitivitiesMax[ch] = relativeSensitivitiesValue[ch] * (1.0 + 5 * fractionalSigma);
        	relativeSensitivitiesTypMin[ch] = Math.max(0, relativeSensitivitiesValue[ch] * (1.0 - 3 * fractionalSigma));
        	relativeSensitivitiesTypMax[ch] = relativeSensitivitiesValue[ch] * (1.0 + 3 * fractionalSigma);
    	}
	}
	/**
	 * Both arrays are cloned from their sources. Their lengths are not checked against each other.
	 */
	public void scriptVignettingFromDataSource() {
		vignettingProfileX = dSrcVignettingR.getDoubleArray().clone();
	    vignettingProfileY = dSrcVignettingAmp.getDoubleArray().clone();
	    setChanged();
	}
	
	/**
	 * Here sigma is absolute, not fractional: value 40 with sigma 0.5 gives limits 37.5 to 42.5
	 * and typical limits 38.5 to 41.5 for every channel.
	 */
	public void scriptTPulseToBackwallFromDataSource(double sigma) {
		tpulseToBackwallTimeValue = dSrcTPulseToBackwallTimes.getDoubleArray().clone();
		for (int ch = 0; ch < tpulseToBackwallTimeValue.length; ch++) {
			tpulseToBackwallTimeMean[ch]    = tpulseToBackwallTimeValue[ch];
        	tpulseToBackwallTimeSigma[ch]   = sigma;
        	tpulseToBackwallTimeMin[ch]     = tpulseToBackwallTimeValue[ch] - 5.0 * sigma;
        	tpulseToBackwallTimeMax[ch]     = tpulseToBackwallTimeValue[ch] + 5.0 * sigma;
        	tpulseToBackwallTimeTypMin[ch]  = tpulseToBackwallTimeValue[ch] - 3.0 * sigma;
        	tpulseToBackwallTimeTypMax[ch]  = tpulseToBackwallTimeValue[ch] + 3.0 * sigma;
        }
        setChanged();
	}	
	/**
	 * Takes the full matrix, backwall column included, through OneLiners.copyArray with no
	 * clipping.
	 */
	public void scriptLineOfSightFromDataSource() {
		lineOfSightCoords = OneLiners.copyArray(dSrcLineOfSightCoords.getDoubleMatrix());
		setChanged();
	}
	
	/**
	 * Clips the two sight-line ends to R in [minR, maxR] by sliding them along the line. Example:
	 * ends (1.0, 0.0) and (3.0, 1.0) with minR 1.5 and maxR 2.5 become (1.5, 0.25) and (2.5,
	 * 0.75). Either bound may be NaN to disable it. Both ends outside on the same side throws
	 * IllegalArgumentException.
	 */
	public void scriptLineOfSightFromDataSource(double minR, double maxR) {
		double[][] los = dSrcLineOfSightCoords.getDoubleMatrix();

		// A NaN bound makes this comparison false, so one-sided clipping with the other bound set
		// to NaN is accepted.
		if (minR >= maxR) {
			throw new IllegalArgumentException("minimumR >= maximumR (" + minR + " >= " + maxR + ").");
		}

		double R0 = los[0][0];
		double Z0 = los[1][0];
		double R1 = los[0][1];
		double Z1 = los[1][1];

		double Rbackwall = los[0][2];
		double Zbackwall = los[1][2];

		// clip the line of sight ends to [minR, maxR] along the line
		if (!Double.isNaN(minR)) {
			if (R0 < minR) {
				if (R1 < minR) {
					throw new IllegalArgumentException("Both ends of LOS R=(" + R0 + ", " + R1 + ") are < minimumR (" + minR + ").");
				}
				// Moves end 0 along the line to R = minR. R1 - R0 cannot be zero here, because R1
				// >= minR > R0.
				Z0 += (minR - R0) * (Z1 - Z0) / (R1 - R0);
				R0 = minR;
			} else if (R1 < minR) {
				// Here R0 >= minR > R1, so R0 - R1 is positive and the division is defined.
				Z1 += (minR - R1) * (Z0 - Z1) / (R0 - R1);
				R1 = minR;
			}
		}

		if (!Double.isNaN(maxR)) {
			if (R0 > maxR) {
				if (R1 > maxR) {
					throw new IllegalArgumentException("Both ends of LOS R=(" + R0 + ", " + R1 +") are > maximumR (" + maxR + ").");
				}
				// Here R0 > maxR >= R1, so R1 - R0 is negative and nonzero.
				Z0 += (maxR - R0) * (Z1 - Z0) / (R1 - R0);
				R0 = maxR;
			} else if (R1 > maxR) {
				// Uses the possibly already-clipped end 0, so the minR and maxR corrections
				// combine along one straight line.
				Z1 += (maxR - R1) * (Z0 - Z1) / (R0 - R1);
				R1 = maxR;
			}
		}
		// Backwall coordinates pass through unchanged.
		lineOfSightCoords = new double[][] { { R0, R1, Rbackwall }, { Z0, Z1, Zbackwall } };
		setChanged();
	}

	// rangeA, rangeX, rangeY set the allowed ranges of the baseline parameters
	
	public void scriptSaturationRelativeInitBaselineFromData(int ch, int X0, int X1, double rangeA, double rangeX, double rangeY) {
		// Window offsets are relative to the channel's saturation index. For example, satIdx 500
		// with X0 -200 and X1 -100 averages samples 300 to 400. scriptFindSaturationPoint or
		// scriptInitBackwall must have run for the channel first, or this throws.
		if (ch < 0) {
			// apply to all channels
			for (int i=0; i < nChannels.getInteger(); i++) {
				scriptSaturationRelativeInitBaselineFromData(i, X0, X1, rangeA, rangeX, rangeY);
			}
			return;
		}
		if (satIdx[ch] < 0) {
			throw new RuntimeException("No saturation point stored for channel " + ch);
		}
		scriptInitBaselineFromData(ch, satIdx[ch] + X0, satIdx[ch] + X1, rangeA, rangeX, rangeY);
		setChanged();
	}
	
	/**
	 * Chooses the baseline offset so that the data mean equals the mean of the unshifted shape
	 * plus that offset over samples X0 to X1 inclusive. Data mean 105 and shape mean 5 give Y0
	 * 100, and rangeY 20 gives 90 to 110. The shift starts at 0 within plus or minus rangeX/2. The
	 * scale starts at 1 within 0 to rangeA, or 0 to 2 when rangeA is 0.
	 */
	public void scriptInitBaselineFromData(int ch, int X0, int X1, double rangeA, double rangeX, double rangeY) {
		if (ch < 0) {
			// apply to all channels
			for (int i=0; i < nChannels.getInteger(); i++) {
				scriptInitBaselineFromData(i, X0, X1, rangeA, rangeX, rangeY);
			}
			return;
		}

		double a = 0;
		double b = 0;
	
		double[][] data = signal.getDoubleMatrix();
		for (int i=X0; i <= X1; i++) {
			a += data[ch][i];
			// The shape is evaluated at the raw sample index, without any baseline shift, which
			// matches the shift being reset to 0 below.
			b += baselineShapes[ch].eval(i);
		}
			
		a /= X1 + 1 - X0;
		b /= X1 + 1 - X0;
	
		baselineY0Value[ch]   = a - b;  
		baselineY0Min[ch]     = a - b - rangeY/2.0; 
		baselineY0Max[ch]     = a - b + rangeY/2.0; 
		// Typical ranges are set equal to the full ranges, so Monte Carlo studies draw from the
		// same window here.
		baselineY0TypMin[ch]  = baselineY0Min[ch];
		baselineY0TypMax[ch]  = baselineY0Max[ch];
		baselineX0Value[ch]     = 0;  
		baselineX0Min[ch]	   = - rangeX / 2.0; 
		baselineX0Max[ch]	   = rangeX / 2.0; 
		baselineX0TypMin[ch]  = baselineX0Min[ch];
		baselineX0TypMax[ch]  = baselineX0Max[ch];
		baselineAValue[ch] = 1; 
		baselineAMin[ch] = 0; 
		baselineAMax[ch] = rangeA == 0 ? 2 : rangeA; 
		baselineATypMin[ch]  = baselineAMin[ch];
		baselineATypMax[ch]  = baselineAMax[ch];
		setChanged();
	}

	// mean levels above threshold are taken as ambient light
	public void scriptSaturationRelativeInitAmbientFromData(int ch, int X0, int X1, double threshold) {
		// Uses the same saturation-relative offsets as the baseline variant and passes threshold
		// through unchanged.
		if (ch < 0) {
			// apply to all channels
			for (int i=0; i < nChannels.getInteger(); i++) {
				scriptSaturationRelativeInitAmbientFromData(i, X0, X1, threshold);
			}
			return;
		}
		if (satIdx[ch] < 0) {
			throw new RuntimeException("No saturation point stored for channel " + ch);
		}
		scriptInitAmbientFromData(ch, satIdx[ch] + X0, satIdx[ch] + X1, threshold);
		setChanged();
	}

	/**
	 * Averages data minus the current baseline model over X0 to X1 inclusive. A mean above
	 * threshold becomes the ambient level, divided by the photo electron factor. The baseline
	 * values and photoElectronFactors must be set for the channel first. A NaN among them makes
	 * the mean NaN, which fails the threshold test and sets the level to 0.
	 */
	public void scriptInitAmbientFromData(int ch, int X0, int X1, double threshold) {
		if (ch < 0) {
			// apply to all channels
			for (int i=0; i < nChannels.getInteger(); i++) {
				scriptInitAmbientFromData(i, X0, X1, threshold);
			}
			return;
		}
		double[][] data = signal.getDoubleMatrix();
		double a = 0;
		for (int i=X0; i <= X1; i++) {
			// Baseline model: offset plus the scaled shape, evaluated at the sample index minus
			// the baseline shift.
			double baseline = baselineY0Value[ch] + baselineAValue[ch] * baselineShapes[ch].eval(i - baselineX0Value[ch]);
			a += data[ch][i] - baseline;
		}
		a /= X1 + 1 - X0;

		ambientLevelMin[ch] = 0;
		
		// Example: a mean excess of 50 with threshold 10 and factor 5 gives value 10 and maximum
		// 20. The minimum stays 0.
		if (a > threshold) {
			// ambient signal present
			a /= photoElectronFactors[ch];
			ambientLevelValue[ch] = a;
			ambientLevelMax[ch] = 2 * a;
		} else {
			// baseline, ambient pretty much zero
			ambientLevelValue[ch] = 0;
			// With no ambient signal detected, the upper limit is 20 divided by the factor, so
			// factor 5 allows up to 4.
			ambientLevelMax[ch] = 20/photoElectronFactors[ch];
		}
		ambientLevelTypMin[ch] = ambientLevelMin[ch];
		ambientLevelTypMax[ch] = ambientLevelMax[ch];
		setChanged();
	}

	/**
	 * Uses the same saturation-relative offsets as the other saturation-relative scripts, applied
	 * to the timing-pulse window.
	 */
	public void scriptSaturationRelativeInitTimingPulseFromData(int ch, int X0, int X1) {
		if (ch < 0) {
			// apply to all channels
			for (int i=0; i < nChannels.getInteger(); i++) {
				scriptSaturationRelativeInitTimingPulseFromData(i, X0, X1);
			}
			return;
		}
		if (satIdx[ch] < 0) {
			throw new RuntimeException("No saturation point stored for channel " + ch);
		}
		scriptInitTimingPulseFromData(ch, satIdx[ch] + X0, satIdx[ch] + X1);
		setChanged();
	}

	/**
	 * Fits position and amplitude only for a valid window, X0 >= 0 and X1 > X0. Otherwise the
	 * position values become NaN, which fails the completeness check unless a later script sets
	 * them, and the amplitude values keep what they had. After scriptSingleTimingPulse, only
	 * channel 0 is in range.
	 */
	public void scriptInitTimingPulseFromData(int ch, int X0, int X1) {
		if (ch < 0) {
			// apply to all channels
			for (int i=0; i < nChannels.getInteger(); i++) {
				scriptInitTimingPulseFromData(i, X0, X1);
			}
			return;
		}
		
		if (X1 > X0 && X0 >= 0 && X1 >= 0) {
			// matchShape scans samples X0 up to X1 - 1, and the timing-pulse arrays may hold only
			// one entry.
			matchShape(ch, tpulseShapes, tpulseX0Min, tpulseAMin, tpulseX0Max, tpulseAMax, tpulseX0TypMin, tpulseATypMin, tpulseX0TypMax, tpulseATypMax, tpulseX0Value, tpulseAValue, X0, X1);
		} else {
			tpulseX0Value[ch] = Double.NaN;
			tpulseX0Min[ch] = Double.NaN;
			tpulseX0Max[ch] = Double.NaN;
			tpulseX0TypMin[ch] = tpulseX0Min[ch];
			tpulseX0TypMax[ch] = tpulseX0Max[ch];
		}
		// The vertical offset is reset to 0 with range 0 to 1 in both branches.
		tpulseY0Value[ch] = 0;
		tpulseY0Min[ch] = 0;
		tpulseY0Max[ch] = 1;
		tpulseY0TypMin[ch] = tpulseY0Min[ch];
		tpulseY0TypMax[ch] = tpulseY0Max[ch];
		
		setChanged();
	}

	/**
	 * Uses the same saturation-relative offsets as the other saturation-relative scripts, applied
	 * to the switch-on window.
	 */
	public void scriptSaturationRelativeInitSwitchOnPulseFromData(int ch, int X0, int X1) {
		if (ch < 0) {
			// apply to all channels
			for (int i=0; i < nChannels.getInteger(); i++) {
				scriptSaturationRelativeInitSwitchOnPulseFromData(i, X0, X1);
			}
			return;
		}
		if (satIdx[ch] < 0) {
			throw new RuntimeException("No saturation point stored for channel " + ch);
		}
		scriptInitSwitchOnPulseFromData(ch, satIdx[ch] + X0, satIdx[ch] + X1);
		setChanged();
	}

	/**
	 * There is no window check here, unlike the timing-pulse variant. The peak position returned
	 * by matchShape fixes the ambient start window: peak 120 gives value 115 and range 110 to 120.
	 */
	public void scriptInitSwitchOnPulseFromData(int ch, int X0, int X1) {
		if (ch < 0) {
			// apply to all channels
			for (int i=0; i < nChannels.getInteger(); i++) {
				scriptInitSwitchOnPulseFromData(i, X0, X1);
			}
			return;
		}
		
		double a = matchShape(ch, switchOnShapes, switchOnX0Min, switchOnAMin, switchOnX0Max, switchOnAMax, 
													switchOnX0TypMin, switchOnATypMin, switchOnX0TypMax, switchOnATypMax, switchOnX0Value, switchOnAValue, X0, X1);

		// calculate end of switch-on pulse and start of ambient level
		ambientBeginValue[ch] = a - 5.0;
		ambientBeginMin[ch] = a - 10.0;
		ambientBeginMax[ch] = a;
		ambientBeginTypMin[ch] = ambientBeginMin[ch];
		ambientBeginTypMax[ch] = ambientBeginMax[ch];

		switchOnY0Value[ch] = 0;
		switchOnY0Min[ch] = 0;
		switchOnY0Max[ch] = 1;
		switchOnY0TypMin[ch] = switchOnY0Min[ch];
		switchOnY0TypMax[ch] = switchOnY0Max[ch];

		setChanged();
	}

	/**
	 * Stores the first sample index in X0 to X1 whose value reaches the saturation level. For
	 * example, samples 3990 and 4001 at indices 512 and 513 with level 4000 give satIdx 513. With
	 * ch < 0 each channel is searched in the same window.
	 */
	public void scriptFindSaturationPoint(int ch, int X0, int X1) {
		if (ch < 0) {
			// apply to all channels
			for (int i=0; i < nChannels.getInteger(); i++) {
				scriptFindSaturationPoint(i, X0, X1);
			}
			return;
		}

		double[][] data = signal.getDoubleMatrix();
		// Read fresh on each call, so the same script can be reused with a different connected
		// saturation level.
		double satLevel = saturationLevel.getDouble();

		// find point in signal that saturates
		satIdx[ch] = X0;
		while (satIdx[ch] <= X1 && !(data[ch][satIdx[ch]] >= satLevel)) { // negated comparison so NaN samples count as unsaturated
			satIdx[ch]++;
		}
		
		// satIdx went past X1 only when no sample in the window reached the level.
		if (satIdx[ch] > X1) {
			System.err.println("Signal doesn't seem to saturate, can't determine backwall position."
									+ " Will try to use highest value in the given range (" + X0 + " <= X <= " + X1 + ")");
			// fall back to the position of the maximum in the range
			satIdx[ch] = X0;
			// The fallback covers X0 up to X1 - 1, and the strict > keeps the earliest index when
			// several samples share the maximum.
			for (int i=X0; i < X1; i++) {
				if (data[ch][i] > data[ch][satIdx[ch]]) {
					satIdx[ch] = i;
				}
			}
		}
		setChanged();
	}

	/**
	 * Sets the backwall amplitude to the saturation level divided by the factor, within plus or
	 * minus 10 percent: level 4000 and factor 8 give 500 with range 450 to 550. The position is
	 * the saturation index within plus or minus rangeX/2. The scale length takes L within L0 to L1
	 * as given.
	 */
	public void scriptInitBackwall(int ch, int X0, int X1, int rangeX, double L0, double L, double L1) {
		if (ch < 0) {
			// apply to all channels
			for (int i=0; i < nChannels.getInteger(); i++) {
				scriptInitBackwall(i, X0, X1, rangeX, L0, L, L1);
			}
			return;
		}
		
		signal.getDoubleMatrix();
		double satLevel = saturationLevel.getDouble();

		// Index 0 is also treated as not found, so a saturation at sample 0 is searched for again
		// in X0 to X1.
		if (satIdx[ch] <= 0) {
			// no backwall found yet
			scriptFindSaturationPoint(ch, X0, X1);
		} 

		double a = satLevel / photoElectronFactors[ch];
		backwallAValue[ch] = a; 
		backwallAMin[ch] = 0.9 * a; 
		backwallAMax[ch] = 1.1 * a;
		backwallATypMin[ch] = backwallAMin[ch];
		backwallATypMax[ch] = backwallAMax[ch];
					
		backwallX0Value[ch] = satIdx[ch];
		// rangeX is an int, so rangeX / 2 truncates: rangeX 5 with satIdx 500 gives 498 to 502.
		backwallX0Min[ch] = satIdx[ch] - rangeX / 2;
		backwallX0Max[ch] = satIdx[ch] + rangeX / 2;
		backwallX0TypMin[ch] = backwallX0Min[ch];
		backwallX0TypMax[ch] = backwallX0Max[ch];

		backwallScaleLengthValue[ch] = L;
		backwallScaleLengthMin[ch] = L0;
		backwallScaleLengthMax[ch] = L1;
		backwallScaleLengthTypMin[ch] = backwallScaleLengthMin[ch];
		backwallScaleLengthTypMax[ch] = backwallScaleLengthMax[ch];

		setChanged();
	}

	/**
	 * Replaces the list rather than clearing it, so arrays returned earlier by the getters are
	 * unaffected.
	 */
	public void scriptClearStrayLight() {
		strayLightPeaks = new ArrayList<double[][]>();
		setChanged();
	}

	// Functions used to setup default LIDAR configs (calibrations)

	public void scriptAddSaturationRelativeStrayLight(int ch, double A, double AMean, double ASigma, double AMin, double AMax, double X, double XMean, double XSigma, double XMin, double XMax, double W, double WMean, double WSigma, double WMin, double WMax) {
		// Shifts the position value, mean, min and max by the channel's saturation index, keeps
		// sigma and the amplitude and width groups as given, then clamps each shifted position to
		// 0 to sigLen-1. Example: satIdx 500, sigLen 1000, X -30, XMin -600 and XMax 600 give 470,
		// 0 and 999. satIdx is not checked here, so -1 shifts positions by -1.
		int sigLen = signal.getDoubleMatrix()[0].length;
		X += satIdx[ch];
		XMean += satIdx[ch];
		XMin += satIdx[ch];
		XMax += satIdx[ch];
		
		// clamp positions to the signal range
		if (X < 0) 	X = 0;
		if (X >= sigLen) X = sigLen-1;
		if (XMean < 0)	 XMean= 0;
		if (XMean >= sigLen) XMean = sigLen-1;
		if (XMin < 0)	 XMin= 0;
		if (XMin >= sigLen) XMin = sigLen-1;
		if (XMax < 0)	 XMax= 0;
		if (XMax >= sigLen) XMax = sigLen-1;
		
		// Row layout follows the strayLightPeaks description. The channel is stored as a double
		// and cast back to int by getStrayLightChs.
		strayLightPeaks.add(new double[][] {
							{ ch }, 
							{ A, AMean, ASigma, AMin, AMax }, {X, XMean, XSigma, XMin, XMax }, { W, WMean, WSigma, WMin, WMax },
							});
		setChanged();
	}	

	/**
	 * Sets the global electronics noise directly, with no per-channel form.
	 */
	public void scriptElecSigma(double val) {
		elecSigma = val;
	}

	/**
	 * Arguments are grouped by coordinate: R for the two ends and the backwall first, then the
	 * matching Z values.
	 */
	public void scriptLineOfSightCoords(double R0, double R1, double R2, double Z0, double Z1, double Z2) {
		lineOfSightCoords = new double[][] { { R0, R1, R2 }, { Z0, Z1, Z2 } };
		setChanged();
	}

	/**
	 * Helper function that fills the parameters of a pulse shape by matching it to the signal peak
	 * @param ch      	  Channel number
	 * @param shape   	  Pulse shapes per channel
	 * @param X0Min       
	 * @param X0Max       Range of the pulse shape time shift parameter
	 * @param AMin        
	 * @param AMax        Range of the pulse shape amplitude parameter
	 * @param X0TypMin       
	 * @param X0TypMax    Typical range of the pulse shape time shift parameter
	 * @param ATypMin        
	 * @param ATypMax     Typical range of the pulse shape amplitude parameter
	 * @param X0Value     Value of the pulse shape time shift parameter
	 * @param AValue      Value of the pulse shape amplitude parameter
	 * @param i0          First index of the searched signal range
	 * @param i1          End index (exclusive) of the searched signal range
	 * @return            Position of the signal peak
	 */
	
	private double matchShape(int ch, LinearInterpolation1D[] shape, double[] X0Min, double[] AMin, double[] X0Max, double[] AMax, 
			double[] X0TypMin, double[] ATypMin, double[] X0TypMax, double[] ATypMax, double[] X0Value, double[] AValue, int i0, int i1) {

		double[][] data = signal.getDoubleMatrix();
		
		// find the peak position of the local shape
		double shapePeak = Double.NEGATIVE_INFINITY;
		double shapePeakPos = 0;
		// The shape peak is taken from the stored nodes only, the largest Y and its X, not from
		// values between nodes. When maxima are equal, the first node wins.
		double[] nodes = shape[ch].getF();
		double[] nodeX = shape[ch].getX();
		for (int i=0; i < nodes.length; i++) {
			double val = nodes[i];
			if (val > shapePeak) {
				shapePeakPos = nodeX[i];
				shapePeak = val;
			}
		}

		// look for a peak in the data array within the observed range
	    // after subtracting baseline and ambient level

	    double dataPeak = Double.NEGATIVE_INFINITY;
	    // If the range is empty or every value is NaN, for example because a baseline or ambient
	    // level is unset, no comparison succeeds. dataPeak then stays negative infinity and
	    // dataPeakPos stays 0, which leads to the no-signal branch below.
	    int dataPeakPos = 0;

	    for (int i=i0; i < i1; i++) {
	    	double baseline = baselineY0Value[ch] + baselineAValue[ch] * baselineShapes[ch].eval(i - baselineX0Value[ch]);
	    	// The ambient level is stored divided by the photo electron factor by
	    	// scriptInitAmbientFromData, so it is multiplied back before subtraction.
	    	double val = data[ch][i] - baseline - ambientLevelValue[ch] * photoElectronFactors[ch];
	    	if (val > dataPeak) {
	    		dataPeakPos = i;
	    		dataPeak = val;
	    	}
	    }
	    // The shift aligns the shape peak with the data peak: a shape peak at X 5 and a data peak
	    // at sample 205 give X0Value 200. The range is plus or minus 10 samples around the data
	    // peak position, 195 to 215, not around the shift value.
	    X0Value[ch] = dataPeakPos - shapePeakPos;
		X0Min[ch] = dataPeakPos - 10.0;
		X0Max[ch] = dataPeakPos + 10.0;
		X0TypMin[ch] = X0Min[ch];
		X0TypMax[ch] = X0Max[ch];
		// Peaks of 10 or less after subtraction count as no signal. Example: data peak 400, shape
		// peak 1.0 and factor 4 give scale 100, with range 50 to 200.
		if (dataPeak > 10.0) {
	    	// real signal
	    	double scale = dataPeak / (shapePeak * photoElectronFactors[ch]);
			AValue[ch] = scale;
			AMin[ch] = 0.5 * scale;
			AMax[ch] = 2.0 * scale;
		} else {
	    	// no signal in this channel in this shot
	    	AValue[ch] = 0.0;
	    	AMin[ch] = 0.0;
	    	AMax[ch] = 2.0;
		}
	    ATypMin[ch] = AMin[ch];
	    ATypMax[ch] = AMax[ch];
		// Returned for scriptInitSwitchOnPulseFromData, which places the ambient start just before
		// this position.
		return dataPeakPos;
	}

	/**
	 * p holds one decimal string per channel, in channel order. It needs at least nChannels
	 * entries, and extra entries are ignored. A malformed entry makes Double.parseDouble throw,
	 * after the earlier channels have already been set.
	 */
	public void scriptWindowTransmission(String[] p) {
		for (int i=0; i<windowTransmission.length; i++) {
			windowTransmission[i] = Double.parseDouble(p[i]);
		}
		setChanged();
	}

	/**
	 * Also used by the ch < 0 form of the per-channel variant below.
	 */
	public void scriptChannelEnable(boolean enable) {
		for (int i=0; i<channelEnable.length; i++) {
			channelEnable[i] = enable;
		}
		setChanged();
	}
	
	public void scriptChannelEnable(int ch, boolean enable) {
		if (ch < 0) {
			scriptChannelEnable(enable);
		} else {
			channelEnable[ch] = enable;
		}
		setChanged();
	}

	/**
	 * Replaces one channel's factor and can rescale dependent values by old over new, so
	 * quantities stored divided by the factor keep the same product. Old 4 and new 5 give 0.8,
	 * turning an ambient level of 10 into 8. ch must be a real channel index, since there is no ch
	 * < 0 form.
	 */
	public void scriptOverridePhotoElectronFactor(int ch, double newPEFactor, boolean adjustRelativeSensitivities, boolean adjustSignalComponents) {
		if (adjustRelativeSensitivities) {
			relativeSensitivitiesValue[ch]   *= photoElectronFactors[ch] / newPEFactor;
			// The mean is set to the rescaled value rather than being scaled separately.
			relativeSensitivitiesMean[ch]     = relativeSensitivitiesValue[ch];
			relativeSensitivitiesSigma[ch]   *= photoElectronFactors[ch] / newPEFactor;
			relativeSensitivitiesMin[ch]     *= photoElectronFactors[ch] / newPEFactor;
			relativeSensitivitiesMax[ch]     *= photoElectronFactors[ch] / newPEFactor;
			relativeSensitivitiesTypMin[ch]  *= photoElectronFactors[ch] / newPEFactor;
			relativeSensitivitiesTypMax[ch]  *= photoElectronFactors[ch] / newPEFactor;
		}

		if (adjustSignalComponents) {
			ambientLevelValue[ch]   *= photoElectronFactors[ch] / newPEFactor;
			ambientLevelMin[ch]     *= photoElectronFactors[ch] / newPEFactor;
			ambientLevelMax[ch]     *= photoElectronFactors[ch] / newPEFactor;
			ambientLevelTypMin[ch]  *= photoElectronFactors[ch] / newPEFactor;
			ambientLevelTypMax[ch]  *= photoElectronFactors[ch] / newPEFactor;
			// The timing amplitude arrays may hold a single entry after scriptSingleTimingPulse,
			// and channels beyond it are skipped.
			if (ch < tpulseAValue.length) {
				tpulseAValue[ch]  *= photoElectronFactors[ch] / newPEFactor;
				tpulseAMin[ch]    *= photoElectronFactors[ch] / newPEFactor;
				tpulseAMax[ch]    *= photoElectronFactors[ch] / newPEFactor;
				tpulseATypMin[ch] *= photoElectronFactors[ch] / newPEFactor;
				tpulseATypMax[ch] *= photoElectronFactors[ch] / newPEFactor;
			}
			switchOnAValue[ch]  *= photoElectronFactors[ch] / newPEFactor;
			switchOnAMin[ch]    *= photoElectronFactors[ch] / newPEFactor;
			switchOnAMax[ch]    *= photoElectronFactors[ch] / newPEFactor;
			switchOnATypMin[ch] *= photoElectronFactors[ch] / newPEFactor;
			switchOnATypMax[ch] *= photoElectronFactors[ch] / newPEFactor;
			backwallAValue[ch]  *= photoElectronFactors[ch] / newPEFactor;
			backwallAMin[ch]    *= photoElectronFactors[ch] / newPEFactor;
			backwallAMax[ch]    *= photoElectronFactors[ch] / newPEFactor;
			backwallATypMin[ch] *= photoElectronFactors[ch] / newPEFactor;
			backwallATypMax[ch] *= photoElectronFactors[ch] / newPEFactor;
		}

		// Must come last, because every ratio above reads the old factor.
		photoElectronFactors[ch] = newPEFactor;
		setChanged();
	}

	// These are used to set up plasma regions; first half of p holds the start indices, second half the end indices

	public void scriptSaturationRelativePlasmaRegion(String[] p) {
		// p holds nChannels start offsets followed by nChannels end offsets, each relative to that
		// channel's saturation index, and the results are clamped to the signal. With two
		// channels, satIdx {500, 510} and p {-300, -280, -10, -5}, this gives {200, 490} and {230,
		// 505}. A channel without a saturation point throws after earlier channels are already
		// set.
		int sigLen = signal.getDoubleMatrix()[0].length;
		for (int i=0; i<plasmaRegion.length; i++) {
			if (satIdx[i] < 0) {
				throw new RuntimeException("No saturation point stored for channel " + i);
			}
			int i0 = satIdx[i] + Integer.parseInt(p[i]);
			int i1 = satIdx[i] + Integer.parseInt(p[plasmaRegion.length + i]);
			// clamp to the signal range
			plasmaRegion[i] = new int[] { Math.max(i0, 0), Math.min(i1, sigLen - 1) };
		}
		setChanged();
	}
	
	/**
	 * Same layout as the saturation-relative form, but with absolute indices and no clamping. p
	 * needs 2 * nChannels entries.
	 */
	public void scriptPlasmaRegion(String[] p) {
		for (int i=0; i<plasmaRegion.length; i++) {
			plasmaRegion[i] = new int[] { Integer.parseInt(p[i]), Integer.parseInt(p[plasmaRegion.length + i]) };
		}
		setChanged();
	}

	// script level functions to report warnings and errors

	public void scriptWarning(String s) {
		// Printed to standard error only; nothing else changes.
		System.err.println("WARNING: " + s);
	}

	public void scriptError(String s) {
		throw new RuntimeException("Script induced error: " + s);
	}

	// Per-channel setters: ch < 0 sets all channels, otherwise only channel ch.
	
	private void setChannelArray(double[] array, int ch, double val) {
		// With ch < 0 the loop covers the array's own length, so for a one-entry timing array it
		// sets just that entry. A ch at or beyond the length throws
		// ArrayIndexOutOfBoundsException.
		if (ch < 0) {
			for (int i=0; i < array.length; i++) {
				array[i] = val;
			}
		} else {
			array[ch] = val;
		}
		setChanged(); 
	}

	/**
	 * Each setter in this block writes into the current array in place, so it only has an effect
	 * after doEmptyInit has sized the array, and a later script that replaces or derives the array
	 * overrides it. Within one script, the last write wins.
	 */
	public void scriptBaselineX0Min(int ch, double val) {
		setChannelArray(baselineX0Min, ch, val);
		setChanged(); 
	}
	
	public void scriptBaselineX0Max(int ch, double val) {
		setChannelArray(baselineX0Max, ch, val);
		setChanged(); 
	}
	
	public void scriptBaselineX0Value(int ch, double val) {
		setChannelArray(baselineX0Value, ch, val);
		setChanged(); 
	}

	public void scriptBaselineX0TypMin(int ch, double val) {
		setChannelArray(baselineX0TypMin, ch, val);
		setChanged(); 
	}

	public void scriptBaselineX0TypMax(int ch, double val) {
		setChannelArray(baselineX0TypMax, ch, val);
		setChanged(); 
	}

	public void scriptBaselineY0Min(int ch, double val) {
		setChannelArray(baselineY0Min, ch, val);
		setChanged(); 
	}

	public void scriptBaselineY0Max(int ch, double val) {
		setChannelArray(baselineY0Max, ch, val);
		setChanged(); 
	}

	public void scriptBaselineY0Value(int ch, double val) {
		setChannelArray(baselineY0Value, ch, val);
		setChanged(); 
	}

	public void scriptBaselineY0TypMin(int ch, double val) {
		setChannelArray(baselineY0TypMin, ch, val);
		setChanged(); 
	}

	public void scriptBaselineY0TypMax(int ch, double val) {
		setChannelArray(baselineY0TypMax, ch, val);
		setChanged(); 
	}

	public void scriptBaselineAMin(int ch, double val) {
		setChannelArray(baselineAMin, ch, val);
		setChanged(); 
	}

	public void scriptBaselineAMax(int ch, double val) {
		setChannelArray(baselineAMax, ch, val);
		setChanged(); 
	}
	
	public void scriptBaselineAValue(int ch, double val) {
		setChannelArray(baselineAValue, ch, val);
		setChanged(); 
	}
	
	public void scriptBaselineATypMin(int ch, double val) {
		setChannelArray(baselineATypMin, ch, val);
		setChanged(); 
	}
	
	public void scriptBaselineATypMax(int ch, double val) {
		setChannelArray(baselineATypMax, ch, val);
		setChanged(); 
	}
	
	/**
	 * After scriptSingleTimingPulse, only ch 0 or a negative ch is valid for these timing-pulse
	 * setters.
	 */
	public void scriptTpulseX0Min(int ch, double val) {
		setChannelArray(tpulseX0Min, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseX0Max(int ch, double val) {
		setChannelArray(tpulseX0Max, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseX0Value(int ch, double val) {
		setChannelArray(tpulseX0Value, ch, val);
		setChanged(); 
	}

	public void scriptTpulseX0TypMin(int ch, double val) {
		setChannelArray(tpulseX0TypMin, ch, val);
		setChanged(); 
	}

	public void scriptTpulseX0TypMax(int ch, double val) {
		setChannelArray(tpulseX0TypMax, ch, val);
		setChanged(); 
	}

	public void scriptTpulseY0Min(int ch, double val) {
		setChannelArray(tpulseY0Min, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseY0Max(int ch, double val) {
		setChannelArray(tpulseY0Max, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseY0Value(int ch, double val) {
		setChannelArray(tpulseY0Value, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseY0TypMin(int ch, double val) {
		setChannelArray(tpulseY0TypMin, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseY0TypMax(int ch, double val) {
		setChannelArray(tpulseY0TypMax, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseAMin(int ch, double val) {
		setChannelArray(tpulseAMin, ch, val);
		setChanged(); 
	}

	public void scriptTpulseAMax(int ch, double val) {
		setChannelArray(tpulseAMax, ch, val);
		setChanged(); 
	}
	
	public  void scriptTpulseAValue(int ch, double val) {
		setChannelArray(tpulseAValue, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseATypMin(int ch, double val) {
		setChannelArray(tpulseATypMin, ch, val);
		setChanged(); 
	}

	public void scriptTpulseATypMax(int ch, double val) {
		setChannelArray(tpulseATypMax, ch, val);
		setChanged(); 
	}

	/**
	 * A later scriptInitSwitchOnPulseFromData in the same script overwrites the switch-on position
	 * and amplitude values set here, so script order decides which value stays.
	 */
	public void scriptSwitchOnX0Min(int ch, double val) {
		setChannelArray(switchOnX0Min, ch, val);
		setChanged(); 
	}

	public void scriptSwitchOnX0Max(int ch, double val) {
		setChannelArray(switchOnX0Max, ch, val);
		setChanged(); 
	}
	
	public void scriptSwitchOnX0Value(int ch, double val) {
		setChannelArray(switchOnX0Value, ch, val);
		setChanged(); 
	}
	public void scriptSwitchOnX0TypMin(int ch, double val) {
		setChannelArray(switchOnX0TypMin, ch, val);
		setChanged(); 
	}
	public void scriptSwitchOnX0TypMax(int ch, double val) {
		setChannelArray(switchOnX0TypMax, ch, val);
		setChanged(); 
	}
	public void scriptSwitchOnY0Min(int ch, double val) {
		setChannelArray(switchOnY0Min, ch, val);
		setChanged(); 
	}

	public void scriptSwitchOnY0Max(int ch, double val) {
		setChannelArray(switchOnY0Max, ch, val);
		setChanged(); 
	}
	
	public void scriptSwitchOnY0Value(int ch, double val) {
		setChannelArray(switchOnY0Value, ch, val);
		setChanged(); 
	}
	public void scriptSwitchOnY0TypMin(int ch, double val) {
		setChannelArray(switchOnY0TypMin, ch, val);
		setChanged(); 
	}
	public void scriptSwitchOnY0TypMax(int ch, double val) {
		setChannelArray(switchOnY0TypMax, ch, val);
		setChanged(); 
	}
	public void scriptSwitchOnAMin(int ch, double val) {
		setChannelArray(switchOnAMin, ch, val);
		setChanged(); 
	}

	public void scriptSwitchOnAMax(int ch, double val) {
		setChannelArray(switchOnAMax, ch, val);
		setChanged(); 
	}
	
	public void scriptSwitchOnAValue(int ch, double val) {
		setChannelArray(switchOnAValue, ch, val);
		setChanged(); 
	}
	public void scriptSwitchOnATypMin(int ch, double val) {
		setChannelArray(switchOnATypMin, ch, val);
		setChanged(); 
	}
	public void scriptSwitchOnATypMax(int ch, double val) {
		setChannelArray(switchOnATypMax, ch, val);
		setChanged(); 
	}
	/**
	 * Ambient values are in signal units divided by the photo electron factor, matching what
	 * scriptInitAmbientFromData writes and what matchShape multiplies back.
	 */
	public void scriptAmbientLevelMin(int ch, double val) {
		setChannelArray(ambientLevelMin, ch, val);
		setChanged(); 
	}
	public void scriptAmbientLevelMax(int ch, double val) {
		setChannelArray(ambientLevelMax, ch, val);
		setChanged(); 
	}
	
	public void scriptAmbientLevelValue(int ch, double val) {
		setChannelArray(ambientLevelValue, ch, val);
		setChanged(); 
	}
	public void scriptAmbientLevelTypMin(int ch, double val) {
		setChannelArray(ambientLevelTypMin, ch, val);
		setChanged(); 
	}
	public void scriptAmbientLevelTypMax(int ch, double val) {
		setChannelArray(ambientLevelTypMax, ch, val);
		setChanged(); 
	}

	/**
	 * Uses the same sample-index scale as the switch-on peak position from which
	 * scriptInitSwitchOnPulseFromData derives these values.
	 */
	public void scriptAmbientBeginMin(int ch, double val) {
		setChannelArray(ambientBeginMin, ch, val);
		setChanged(); 
	}

	public void scriptAmbientBeginMax(int ch, double val) {
		setChannelArray(ambientBeginMax, ch, val);
		setChanged(); 
	}
	
	public void scriptAmbientBeginValue(int ch, double val) {
		setChannelArray(ambientBeginValue, ch, val);
		setChanged(); 
	}
	
	public void scriptAmbientBeginTypMin(int ch, double val) {
		setChannelArray(ambientBeginTypMin, ch, val);
		setChanged(); 
	}
	public void scriptAmbientBeginTypMax(int ch, double val) {
		setChannelArray(ambientBeginTypMax, ch, val);
		setChanged(); 
	}
	/**
	 * scriptInitBackwall overwrites all of these backwall values for its channel when it runs
	 * later.
	 */
	public void scriptBackwallX0Min(int ch, double val) {
		setChannelArray(backwallX0Min, ch, val);
		setChanged(); 
	}

	public void scriptBackwallX0Max(int ch, double val) {
		setChannelArray(backwallX0Max, ch, val);
		setChanged(); 
	}
	
	public void scriptBackwallX0Value(int ch, double val) {
		setChannelArray(backwallX0Value, ch, val);
		setChanged(); 
	}
	public void scriptBackwallX0TypMin(int ch, double val) {
		setChannelArray(backwallX0TypMin, ch, val);
		setChanged(); 
	}
	public void scriptBackwallX0TypMax(int ch, double val) {
		setChannelArray(backwallX0TypMax, ch, val);
		setChanged(); 
	}	
	
	public void scriptBackwallAMin(int ch, double val) {
		setChannelArray(backwallAMin, ch, val);
		setChanged(); 
	}

	public void scriptBackwallAMax(int ch, double val) {
		setChannelArray(backwallAMax, ch, val);
		setChanged(); 
	}
	
	public void scriptBackwallAValue(int ch, double val) {
		setChannelArray(backwallAValue, ch, val);
		setChanged(); 
	}
	public void scriptBackwallATypMin(int ch, double val) {
		setChannelArray(backwallATypMin, ch, val);
		setChanged(); 
	}
	public void scriptBackwallATypMax(int ch, double val) {
		setChannelArray(backwallATypMax, ch, val);
		setChanged(); 
	}
	public void scriptBackwallScaleLengthMin(int ch, double val) {
		setChannelArray(backwallScaleLengthMin, ch, val);
		setChanged(); 
	}
	public void scriptBackwallScaleLengthMax(int ch, double val) {
		setChannelArray(backwallScaleLengthMax, ch, val);
		setChanged(); 
	}
	
	public void scriptBackwallScaleLengthValue(int ch, double val) {
		setChannelArray(backwallScaleLengthValue, ch, val);
		setChanged(); 
	}
	
	public void scriptBackwallScaleLengthTypMin(int ch, double val) {
		setChannelArray(backwallScaleLengthTypMin, ch, val);
		setChanged(); 
	}
	
	public void scriptBackwallScaleLengthTypMax(int ch, double val) {
		setChannelArray(backwallScaleLengthTypMax, ch, val);
		setChanged(); 
	}
	
	/**
	 * scriptOverridePhotoElectronFactor later rescales all seven of these arrays when asked to
	 * adjust relative sensitivities.
	 */
	public void scriptRelativeSensitivitiesMean(int ch, double val) {
		setChannelArray(relativeSensitivitiesMean, ch, val);
		setChanged(); 
	}
	
	public void scriptRelativeSensitivitiesSigma(int ch, double val) {
		setChannelArray(relativeSensitivitiesSigma, ch, val);
		setChanged(); 
	}
	
	public void scriptRelativeSensitivitiesValue(int ch, double val) {
		setChannelArray(relativeSensitivitiesValue, ch, val);
		setChanged(); 
	}
	public void scriptRelativeSensitivitiesMin(int ch, double val) {
		setChannelArray(relativeSensitivitiesMin, ch, val);
		setChanged(); 
	}
	public void scriptRelativeSensitivitiesMax(int ch, double val) {
		setChannelArray(relativeSensitivitiesMax, ch, val);
		setChanged(); 
	}
	public void scriptRelativeSensitivitiesTypMin(int ch, double val) {
		setChannelArray(relativeSensitivitiesTypMin, ch, val);
		setChanged(); 
	}
	public void scriptRelativeSensitivitiesTypMax(int ch, double val) {
		setChannelArray(relativeSensitivitiesTypMax, ch, val);
		setChanged(); 
	}
	
	/**
	 * scriptTPulseToBackwallFromDataSource sets all seven of these timing arrays in one call;
	 * these setters change them one at a time.
	 */
	public void scriptTpulseToBackwallTimeMean(int ch, double val) {
		setChannelArray(tpulseToBackwallTimeMean, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseToBackwallTimeSigma(int ch, double val) {
		update();
		setChannelArray(tpulseToBackwallTimeSigma, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseToBackwallTimeValue(int ch, double val) {
		setChannelArray(tpulseToBackwallTimeValue, ch, val);
		setChanged(); 
	}
	public void scriptTpulseToBackwallTimeMin(int ch, double val) {
		setChannelArray(tpulseToBackwallTimeMin, ch, val);
		setChanged(); 
	}
	public void scriptTpulseToBackwallTimeMax(int ch, double val) {
		setChannelArray(tpulseToBackwallTimeMax, ch, val);
		setChanged(); 
	}
	
	public void scriptTpulseToBackwallTimeTypMin(int ch, double val) {
		setChannelArray(tpulseToBackwallTimeTypMin, ch, val);
		setChanged(); 
	}
	public void scriptTpulseToBackwallTimeTypMax(int ch, double val) {
		setChannelArray(tpulseToBackwallTimeTypMax, ch, val);
		setChanged(); 
	}
	
	
	// these ones are just simple setters, used for overall calibrations etc
	// that do not change channel to channel
	
	public void scriptTimingAdjustMean(double val) {
		// Global setters take no channel index and replace a single value. No other method in this
		// class reads these values.
		timingAdjustMean = val;
		setChanged(); 
	}
	public void scriptTimingAdjustSigma(double val) {
		timingAdjustSigma = val;
		setChanged(); 
	}
	public void scriptTimingAdjustValue(double val) {
		timingAdjustValue = val;
		setChanged(); 
	}	
	public void scriptTimingAdjustMin(double val) {
		timingAdjustMin = val;
		setChanged(); 
	}
	public void scriptTimingAdjustMax(double val) {
		timingAdjustMax = val;
		setChanged(); 
	}
	public void scriptTimingAdjustTypMin(double val) {
		timingAdjustTypMin = val;
		setChanged(); 
	}
	public void scriptTimingAdjustTypMax(double val) {
		timingAdjustTypMax = val;
		setChanged(); 
	}
	/**
	 * The laser width adjustment has the same seven-value layout as the timing adjustment, and
	 * each value is checked separately.
	 */
	public void scriptLaserWidthAdjustMean(double val) {
		laserWidthAdjustMean = val;
		setChanged(); 
	}
	public void scriptLaserWidthAdjustSigma(double val) {
		laserWidthAdjustSigma = val;
		setChanged(); 
	}
	public void scriptLaserWidthAdjustValue(double val) {
		laserWidthAdjustValue = val;
		setChanged(); 
	}
	public void scriptLaserWidthAdjustMin(double val) {
		laserWidthAdjustMin = val;
		setChanged(); 
	}
	public void scriptLaserWidthAdjustMax(double val) {
		laserWidthAdjustMax = val;
		setChanged(); 
	}
	public void scriptLaserWidthAdjustTypMin(double val) {
		laserWidthAdjustTypMin = val;
		setChanged(); 
	}
	public void scriptLaserWidthAdjustTypMax(double val) {
		laserWidthAdjustTypMax = val;
		setChanged(); 
	}
	/**
	 * Each of the seven uberConst values is checked for NaN separately, so a script must set every
	 * one of them.
	 */
	public void scriptUberConstMean(double val) {
		uberConstMean = val;
		setChanged(); 
	}
	public void scriptUberConstSigma(double val) {
		uberConstSigma = val;
		setChanged(); 
	}	
	public void scriptUberConstValue(double val) {
		uberConstValue = val;
		setChanged(); 
	}	
	public void scriptUberConstMin(double val) {
		uberConstMin = val;
		setChanged(); 
	}
	public void scriptUberConstMax(double val) {
		uberConstMax = val;
		setChanged(); 
	}
	public void scriptUberConstTypMin(double val) {
		uberConstTypMin = val;
		setChanged(); 
	}
	public void scriptUberConstTypMax(double val) {
		uberConstTypMax = val;
		setChanged(); 
	}

	/**
	 * The pivot has only a value, with no mean, sigma or range.
	 */
	public void scriptVignetPivotR(double val) {
		vignetPivotR = val;
		setChanged(); 
	}

	/**
	 * The vignetting shift, like the gradient adjustment below, needs mean, sigma, value, limits
	 * and typical limits all set.
	 */
	public void scriptVignetShiftMean(double val) {
		vignetShiftMean = val;
		setChanged(); 
	}	
	public void scriptVignetShiftSigma(double val) {
		vignetShiftSigma = val;
		setChanged(); 
	}
	public void scriptVignetShiftValue(double val) {
		vignetShiftValue = val;
		setChanged(); 
	}	
	public void scriptVignetShiftMin(double val) {
		vignetShiftMin = val;
		setChanged(); 
	}
	public void scriptVignetShiftMax(double val) {
		vignetShiftMax = val;
		setChanged(); 
	}
	public void scriptVignetShiftTypMin(double val) {
		vignetShiftTypMin = val;
		setChanged(); 
	}	
	public void scriptVignetShiftTypMax(double val) {
		vignetShiftTypMax = val;
		setChanged(); 
	}

	/**
	 * A relative correction factor for the vignetting gradient, with the same seven-value layout
	 * as the shift.
	 */
	public void scriptVignetAdjustGradMean(double val) {
		vignetAdjustGradMean = val;
		setChanged(); 
	}	
	public void scriptVignetAdjustGradSigma(double val) {
		vignetAdjustGradSigma = val;
		setChanged(); 
	}	

	public void scriptVignetAdjustGradValue(double val) {
		vignetAdjustGradValue = val;
		setChanged(); 
	}	
	public void scriptVignetAdjustGradMin(double val) {
		vignetAdjustGradMin = val;
		setChanged(); 
	}
	public void scriptVignetAdjustGradMax(double val) {
		vignetAdjustGradMax = val;
		setChanged(); 
	}
	public void scriptVignetAdjustGradTypMin(double val) {
		vignetAdjustGradTypMin = val;
		setChanged(); 
	}	
	public void scriptVignetAdjustGradTypMax(double val) {
		vignetAdjustGradTypMax = val;
		setChanged(); 
	}	
	
	
	/*****
	 * Getter and setters
	 *****/

	public void setBaselineShapeDataX(double[][] baselineShapeDataX) {
		// These setters store the array passed in and do no length or NaN test. The next reload
		// replaces it through doEmptyInit. The shape-data setters do not rebuild the
		// interpolators, so the shape arrays keep the old curves.
		this.baselineShapeDataX = baselineShapeDataX;
		setChanged();
	}
	public void setBaselineShapeDataY(double[][] baselineShapeDataY) {
		this.baselineShapeDataY = baselineShapeDataY;
		setChanged();
	}
	public void setTpulseShapeDataX(double[][] tpulseShapeDataX) {
		this.tpulseShapeDataX = tpulseShapeDataX;
		setChanged();
	}
	public void setTpulseShapeDataY(double[][] tpulseShapeDataY) {
		this.tpulseShapeDataY = tpulseShapeDataY;
		setChanged();
	}
	public void setSwitchOnShapeDataX(double[][] switchOnShapeDataX) {
		this.switchOnShapeDataX = switchOnShapeDataX;
		setChanged();
	}
	public void setSwitchOnShapeDataY(double[][] switchOnShapeDataY) {
		this.switchOnShapeDataY = switchOnShapeDataY;
		setChanged();
	}
	/**
	 * Values set here last only until the next reload, which replaces every array through
	 * doEmptyInit.
	 */
	public void setBaselineX0Min(double[] baselineX0Min) {
		this.baselineX0Min = baselineX0Min;
		setChanged();
	}
	public void setBaselineX0Max(double[] baselineX0Max) {
		this.baselineX0Max = baselineX0Max;
		setChanged();
	}
	public void setBaselineX0Value(double[] baselineX0Value) {
		this.baselineX0Value = baselineX0Value;
		setChanged();
	}
	public void setBaselineX0TypMin(double[] baselineX0TypMin) {
		this.baselineX0TypMin = baselineX0TypMin;
		setChanged();
	}
	public void setBaselineX0TypMax(double[] baselineX0TypMax) {
		this.baselineX0TypMax = baselineX0TypMax;
		setChanged();
	}
	public void setBaselineY0Min(double[] baselineY0Min) {
		this.baselineY0Min = baselineY0Min;
		setChanged();
	}
	public void setBaselineY0Max(double[] baselineY0Max) {
		this.baselineY0Max = baselineY0Max;
		setChanged();
	}
	public void setBaselineY0Value(double[] baselineY0Value) {
		this.baselineY0Value = baselineY0Value;
		setChanged();
	}
	public void setBaselineY0TypMin(double[] baselineY0TypMin) {
		this.baselineY0TypMin = baselineY0TypMin;
		setChanged();
	}
	public void setBaselineY0TypMax(double[] baselineY0TypMax) {
		this.baselineY0TypMax = baselineY0TypMax;
		setChanged();
	}
	public void setBaselineAMin(double[] baselineAMin) {
		this.baselineAMin = baselineAMin;
		setChanged();
	}
	public void setBaselineAMax(double[] baselineAMax) {
		this.baselineAMax = baselineAMax;
		setChanged();
	}
	public void setBaselineAValue(double[] baselineAValue) {
		this.baselineAValue = baselineAValue;
		setChanged();
	}
	public void setBaselineATypMin(double[] baselineATypMin) {
		this.baselineATypMin = baselineATypMin;
		setChanged();
	}
	public void setBaselineATypMax(double[] baselineATypMax) {
		this.baselineATypMax = baselineATypMax;
		setChanged();
	}
	/**
	 * Any length is accepted for the timing arrays. setChannelArray and
	 * scriptOverridePhotoElectronFactor use the array's own length.
	 */
	public void setTpulseX0Min(double[] tpulseX0Min) {
		this.tpulseX0Min = tpulseX0Min;
		setChanged();
	}
	public void setTpulseX0Max(double[] tpulseX0Max) {
		this.tpulseX0Max = tpulseX0Max;
		setChanged();
	}
	public void setTpulseX0Value(double[] tpulseX0Value) {
		this.tpulseX0Value = tpulseX0Value;
		setChanged();
	}
	public void setTpulseX0TypMin(double[] tpulseX0TypMin) {
		this.tpulseX0TypMin = tpulseX0TypMin;
		setChanged();
	}
	public void setTpulseX0TypMax(double[] tpulseX0TypMax) {
		this.tpulseX0TypMax = tpulseX0TypMax;
		setChanged();
	}
	public void setTpulseY0Min(double[] tpulseY0Min) {
		this.tpulseY0Min = tpulseY0Min;
		setChanged();
	}
	public void setTpulseY0Max(double[] tpulseY0Max) {
		this.tpulseY0Max = tpulseY0Max;
		setChanged();
	}
	public void setTpulseY0Value(double[] tpulseY0Value) {
		this.tpulseY0Value = tpulseY0Value;
		setChanged();
	}
	public void setTpulseY0TypMin(double[] tpulseY0TypMin) {
		this.tpulseY0TypMin = tpulseY0TypMin;
		setChanged();
	}
	public void setTpulseY0TypMax(double[] tpulseY0TypMax) {
		this.tpulseY0TypMax = tpulseY0TypMax;
		setChanged();
	}
	public void setTpulseAMin(double[] tpulseAMin) {
		this.tpulseAMin = tpulseAMin;
		setChanged();
	}
	public void setTpulseAMax(double[] tpulseAMax) {
		this.tpulseAMax = tpulseAMax;
		setChanged();
	}
	public void setTpulseAValue(double[] tpulseAValue) {
		this.tpulseAValue = tpulseAValue;
		setChanged();
	}
	public void setTpulseATypMin(double[] tpulseATypMin) {
		this.tpulseATypMin = tpulseATypMin;
		setChanged();
	}
	public void setTpulseATypMax(double[] tpulseATypMax) {
		this.tpulseATypMax = tpulseATypMax;
		setChanged();
	}
	public void setSwitchOnX0Min(double[] switchOnX0Min) {
		this.switchOnX0Min = switchOnX0Min;
		setChanged();
	}
	public void setSwitchOnX0Max(double[] switchOnX0Max) {
		this.switchOnX0Max = switchOnX0Max;
		setChanged();
	}
	public void setSwitchOnX0Value(double[] switchOnX0Value) {
		this.switchOnX0Value = switchOnX0Value;
		setChanged();
	}
	public void setSwitchOnX0TypMin(double[] switchOnX0TypMin) {
		this.switchOnX0TypMin = switchOnX0TypMin;
		setChanged();
	}
	public void setSwitchOnX0TypMax(double[] switchOnX0TypMax) {
		this.switchOnX0TypMax = switchOnX0TypMax;
		setChanged();
	}
	public void setSwitchOnY0Min(double[] switchOnY0Min) {
		this.switchOnY0Min = switchOnY0Min;
		setChanged();
	}
	public void setSwitchOnY0Max(double[] switchOnY0Max) {
		this.switchOnY0Max = switchOnY0Max;
		setChanged();
	}
	public void setSwitchOnY0Value(double[] switchOnY0Value) {
		this.switchOnY0Value = switchOnY0Value;
		setChanged();
	}
	public void setSwitchOnY0TypMin(double[] switchOnY0TypMin) {
		this.switchOnY0TypMin = switchOnY0TypMin;
		setChanged();
	}
	public void setSwitchOnY0TypMax(double[] switchOnY0TypMax) {
		this.switchOnY0TypMax = switchOnY0TypMax;
		setChanged();
	}
	public void setSwitchOnAMin(double[] switchOnAMin) {
		this.switchOnAMin = switchOnAMin;
		setChanged();
	}
	public void setSwitchOnAMax(double[] switchOnAMax) {
		this.switchOnAMax = switchOnAMax;
		setChanged();
	}
	public void setSwitchOnAValue(double[] switchOnAValue) {
		this.switchOnAValue = switchOnAValue;
		setChanged();
	}
	public void setSwitchOnATypMin(double[] switchOnATypMin) {
		this.switchOnATypMin = switchOnATypMin;
		setChanged();
	}
	public void setSwitchOnATypMax(double[] switchOnATypMax) {
		this.switchOnATypMax = switchOnATypMax;
		setChanged();
	}
	public void setAmbientLevelMin(double[] ambientLevelMin) {
		this.ambientLevelMin = ambientLevelMin;
		setChanged();
	}
	public void setAmbientLevelMax(double[] ambientLevelMax) {
		this.ambientLevelMax = ambientLevelMax;
		setChanged();
	}
	public void setAmbientLevelValue(double[] ambientLevelValue) {
		this.ambientLevelValue = ambientLevelValue;
		setChanged();
	}
	public void setAmbientLevelTypMin(double[] ambientLevelTypMin) {
		this.ambientLevelTypMin = ambientLevelTypMin;
		setChanged();
	}
	public void setAmbientLevelTypMax(double[] ambientLevelTypMax) {
		this.ambientLevelTypMax = ambientLevelTypMax;
		setChanged();
	}
	
	public void setAmbientBeginMin(double[] ambientBeginMin) {
		this.ambientBeginMin = ambientBeginMin;
		setChanged();
	}
	public void setAmbientBeginMax(double[] ambientBeginMax) {
		this.ambientBeginMax = ambientBeginMax;
		setChanged();
	}
	public void setAmbientBeginValue(double[] ambientBeginValue) {
		this.ambientBeginValue = ambientBeginValue;
		setChanged();
	}
	public void setAmbientBeginTypMin(double[] ambientBeginTypMin) {
		this.ambientBeginTypMin = ambientBeginTypMin;
		setChanged();
	}
	public void setAmbientBeginTypMax(double[] ambientBeginTypMax) {
		this.ambientBeginTypMax = ambientBeginTypMax;
		setChanged();
	}
	
	public void setBackwallX0Min(double[] backwallX0Min) {
		this.backwallX0Min = backwallX0Min;
		setChanged();
	}
	public void setBackwallX0Max(double[] backwallX0Max) {
		this.backwallX0Max = backwallX0Max;
		setChanged();
	}
	public void setBackwallX0Value(double[] backwallX0Value) {
		this.backwallX0Value = backwallX0Value;
		setChanged();
	}
	public void setBackwallX0TypMin(double[] backwallX0TypMin) {
		this.backwallX0TypMin = backwallX0TypMin;
		setChanged();
	}
	public void setBackwallX0TypMax(double[] backwallX0TypMax) {
		this.backwallX0TypMax = backwallX0TypMax;
		setChanged();
	}
	public void setBackwallAMin(double[] backwallAMin) {
		this.backwallAMin = backwallAMin;
		setChanged();
	}
	public void setBackwallAMax(double[] backwallAMax) {
		this.backwallAMax = backwallAMax;
		setChanged();
	}
	public void setBackwallAValue(double[] backwallAValue) {
		this.backwallAValue = backwallAValue;
		setChanged();
	}
	public void setBackwallATypMin(double[] backwallATypMin) {
		this.backwallATypMin = backwallATypMin;
		setChanged();
	}
	public void setBackwallATypMax(double[] backwallATypMax) {
		this.backwallATypMax = backwallATypMax;
		setChanged();
	}
	public void setBackwallScaleLengthMin(double[] backwallScaleLengthMin) {
		this.backwallScaleLengthMin = backwallScaleLengthMin;
		setChanged();
	}
	public void setBackwallScaleLengthMax(double[] backwallScaleLengthMax) {
		this.backwallScaleLengthMax = backwallScaleLengthMax;
		setChanged();
	}
	public void setBackwallScaleLengthValue(double[] backwallScaleLengthValue) {
		this.backwallScaleLengthValue = backwallScaleLengthValue;
		setChanged();
	}
	public void setBackwallScaleLengthTypMin(double[] backwallScaleLengthTypMin) {
		this.backwallScaleLengthTypMin = backwallScaleLengthTypMin;
		setChanged();
	}
	public void setBackwallScaleLengthTypMax(double[] backwallScaleLengthTypMax) {
		this.backwallScaleLengthTypMax = backwallScaleLengthTypMax;
		setChanged();
	}
	/**
	 * Scalar setters replace the value and mark the node changed, with no range or NaN check.
	 */
	public void setUberConstMean(double uberConstMean) {
		this.uberConstMean = uberConstMean;
		setChanged();
	}
	public void setUberConstSigma(double uberConstSigma) {
		this.uberConstSigma = uberConstSigma;
		setChanged();
	}
	public void setUberConstValue(double uberConstValue) {
		this.uberConstValue = uberConstValue;
		setChanged();
	}
	public void setUberConstMin(double uberConstMin) {
		this.uberConstMin = uberConstMin;
		setChanged();
	}
	public void setUberConstMax(double uberConstMax) {
		this.uberConstMax = uberConstMax;
		setChanged();
	}
	public void setUberConstTypMin(double uberConstTypMin) {
		this.uberConstTypMin = uberConstTypMin;
		setChanged();
	}
	public void setUberConstTypMax(double uberConstTypMax) {
		this.uberConstTypMax = uberConstTypMax;
		setChanged();
	}
	public void setElecSigma(double elecSigma) {
		this.elecSigma = elecSigma;
		setChanged();
	}
	/**
	 * The stored array is the one scriptWindowTransmission later writes into, and its length
	 * limits how many entries that script reads.
	 */
	public void setWindowTransmission(double[] windowTransmission) {
		this.windowTransmission = windowTransmission;
		setChanged();
	}
	public void setVignettingProfileX(double[] vignettingProfileX) {
		this.vignettingProfileX = vignettingProfileX;
		setChanged();
	}
	public void setVignettingProfileY(double[] vignettingProfileY) {
		this.vignettingProfileY = vignettingProfileY;
		setChanged();
	}
	public void setRelativeSensitivitiesMean(double[] relativeSensitivitiesMean) {
		this.relativeSensitivitiesMean = relativeSensitivitiesMean;
		setChanged();
	}
	public void setRelativeSensitivitiesSigma(double[] relativeSensitivitiesSigma) {
		this.relativeSensitivitiesSigma = relativeSensitivitiesSigma;
		setChanged();
	}
	public void setRelativeSensitivitiesValue(double[] relativeSensitivitiesValue) {
		this.relativeSensitivitiesValue = relativeSensitivitiesValue;
		setChanged();
	}
	public void setRelativeSensitivitiesMin(double[] relativeSensitivitiesMin) {
		this.relativeSensitivitiesMin = relativeSensitivitiesMin;
		setChanged();
	}
	public void setRelativeSensitivitiesMax(double[] relativeSensitivitiesMax) {
		this.relativeSensitivitiesMax = relativeSensitivitiesMax;
		setChanged();
	}
	public void setRelativeSensitivitiesTypMin(double[] relativeSensitivitiesTypMin) {
		this.relativeSensitivitiesTypMin = relativeSensitivitiesTypMin;
		setChanged();
	}
	public void setRelativeSensitivitiesTypMax(double[] relativeSensitivitiesTypMax) {
		this.relativeSensitivitiesTypMax = relativeSensitivitiesTypMax;
		setChanged();
	}
	public void setTimingAdjustMean(double timingAdjustMean) {
		this.timingAdjustMean = timingAdjustMean;
		setChanged();
	}
	public void setTimingAdjustSigma(double timingAdjustSigma) {
		this.timingAdjustSigma = timingAdjustSigma;
		setChanged();
	}
	public void setTimingAdjustValue(double timingAdjustValue) {
		this.timingAdjustValue = timingAdjustValue;
		setChanged();
	}
	public void setTimingAdjustMin(double timingAdjustMin) {
		this.timingAdjustMin = timingAdjustMin;
		setChanged();
	}
	public void setTimingAdjustMax(double timingAdjustMax) {
		this.timingAdjustMax = timingAdjustMax;
		setChanged();
	}
	public void setTimingAdjustTypMin(double timingAdjustTypMin) {
		this.timingAdjustTypMin = timingAdjustTypMin;
		setChanged();
	}
	public void setTimingAdjustTypMax(double timingAdjustTypMax) {
		this.timingAdjustTypMax = timingAdjustTypMax;
		setChanged();
	}
	public void setLaserWidthAdjustMean(double laserWidthAdjustMean) {
		this.laserWidthAdjustMean = laserWidthAdjustMean;
		setChanged();
	}
	public void setLaserWidthAdjustSigma(double laserWidthAdjustSigma) {
		this.laserWidthAdjustSigma = laserWidthAdjustSigma;
		setChanged();
	}
	public void setLaserWidthAdjustValue(double laserWidthAdjustValue) {
		this.laserWidthAdjustValue = laserWidthAdjustValue;
		setChanged();
	}
	public void setLaserWidthAdjustMin(double laserWidthAdjustMin) {
		this.laserWidthAdjustMin = laserWidthAdjustMin;
		setChanged();
	}
	public void setLaserWidthAdjustMax(double laserWidthAdjustMax) {
		this.laserWidthAdjustMax = laserWidthAdjustMax;
		setChanged();
	}
	public void setLaserWidthAdjustTypMin(double laserWidthAdjustTypMin) {
		this.laserWidthAdjustTypMin = laserWidthAdjustTypMin;
		setChanged();
	}
	public void setLaserWidthAdjustTypMax(double laserWidthAdjustTypMax) {
		this.laserWidthAdjustTypMax = laserWidthAdjustTypMax;
		setChanged();
	}
	public void setTpulseToBackwallTimeMean(double[] tpulseToBackwallTimeMean) {
		this.tpulseToBackwallTimeMean = tpulseToBackwallTimeMean;
		setChanged();
	}
	public void setTpulseToBackwallTimeSigma(double[] tpulseToBackwallTimeSigma) {
		this.tpulseToBackwallTimeSigma = tpulseToBackwallTimeSigma;
		setChanged();
	}
	public void setTpulseToBackwallTimeValue(double[] tpulseToBackwallTimeValue) {
		this.tpulseToBackwallTimeValue = tpulseToBackwallTimeValue;
		setChanged();
	}
	public void setTpulseToBackwallTimeMin(double[] tpulseToBackwallTimeMin) {
		this.tpulseToBackwallTimeMin = tpulseToBackwallTimeMin;
		setChanged();
	}
	public void setTpulseToBackwallTimeMax(double[] tpulseToBackwallTimeMax) {
		this.tpulseToBackwallTimeMax = tpulseToBackwallTimeMax;
		setChanged();
	}
	public void setTpulseToBackwallTimeTypMin(double[] tpulseToBackwallTimeTypMin) {
		this.tpulseToBackwallTimeTypMin = tpulseToBackwallTimeTypMin;
		setChanged();
	}
	public void setTpulseToBackwallTimeTypMax(double[] tpulseToBackwallTimeTypMax) {
		this.tpulseToBackwallTimeTypMax = tpulseToBackwallTimeTypMax;
		setChanged();
	}
	/**
	 * Replaces the divisor used by the ambient, backwall and shape-matching scripts without
	 * rescaling anything, unlike scriptOverridePhotoElectronFactor.
	 */
	public void setPhotoElectronFactors(double[] photoElectronFactors) {
		this.photoElectronFactors = photoElectronFactors;
		setChanged();
	}
	public void setLineOfSightCoords(double[][] lineOfSightCoords) {
		this.lineOfSightCoords = lineOfSightCoords;
		setChanged();
	}
	/**
	 * Each row is read as {start, end}, as the script forms produce. Only the outer length is
	 * checked on the next reload.
	 */
	public void setPlasmaRegion(int[][] plasmaRegion) {
		this.plasmaRegion = plasmaRegion;
		setChanged();
	}
	public void setChannelEnable(boolean[] channelEnable) {
		this.channelEnable = channelEnable;
		setChanged();
	}
	public void setVignetPivotR(double vignetPivotR) {
		this.vignetPivotR = vignetPivotR;
		setChanged();
	}
	public void setVignetShiftMin(double vignetShiftMin) {
		this.vignetShiftMin = vignetShiftMin;
		setChanged();
	}
	public void setVignetShiftMax(double vignetShiftMax) {
		this.vignetShiftMax = vignetShiftMax;
		setChanged();
	}
	public void setVignetShiftMean(double vignetShiftMean) {
		this.vignetShiftMean = vignetShiftMean;
		setChanged();
	}
	public void setVignetShiftSigma(double vignetShiftSigma) {
		this.vignetShiftSigma = vignetShiftSigma;
		setChanged();
	}
	public void setVignetShiftValue(double vignetShiftValue) {
		this.vignetShiftValue = vignetShiftValue;
		setChanged();
	}
	
	public void setVignetShiftTypMin(double vignetShiftTypMin) {
		this.vignetShiftTypMin = vignetShiftTypMin;
		setChanged();
	}
	public void setVignetShiftTypMax(double vignetShiftTypMax) {
		this.vignetShiftTypMax = vignetShiftTypMax;
		setChanged();
	}
	public void setVignetAdjustGradMean(double vignetAdjustGradMean) {
		this.vignetAdjustGradMean = vignetAdjustGradMean;
		setChanged();
	}
	public void setVignetAdjustGradSigma(double vignetAdjustGradSigma) {
		this.vignetAdjustGradSigma = vignetAdjustGradSigma;
		setChanged();
	}
	
	public void setVignetAdjustGradValue(double vignetAdjustGradValue) {
		this.vignetAdjustGradValue = vignetAdjustGradValue;
		setChanged();
	}
	public void setVignetAdjustGradMin(double vignetAdjustGradMin) {
		this.vignetAdjustGradMin = vignetAdjustGradMin;
		setChanged();
	}
	public void setVignetAdjustGradMax(double vignetAdjustGradMax) {
		this.vignetAdjustGradMax = vignetAdjustGradMax;
		setChanged();
	}
	
	public void setVignetAdjustGradTypMin(double vignetAdjustGradTypMin) {
		this.vignetAdjustGradTypMin = vignetAdjustGradTypMin;
		setChanged();
	}
	public void setVignetAdjustGradTypMax(double vignetAdjustGradTypMax) {
		this.vignetAdjustGradTypMax = vignetAdjustGradTypMax;
		setChanged();
	}
	
	/**
	 * Getters call the inherited update() before reading and return the stored field itself.
	 * Writing into a returned array therefore changes this node's configuration without
	 * setChanged.
	 */
	public double[][] getBaselineShapeDataX() {
		update();
		return baselineShapeDataX;
	}
	public double[][] getBaselineShapeDataY() {
		update();
		return baselineShapeDataY;
	}
	public double[][] getTpulseShapeDataX() {
		update();
		return tpulseShapeDataX;
	}
	public double[][] getTpulseShapeDataY() {
		update();
		return tpulseShapeDataY;
	}
	public double[][] getSwitchOnShapeDataX() {
		update();
		return switchOnShapeDataX;
	}
	public double[][] getSwitchOnShapeDataY() {
		update();
		return switchOnShapeDataY;
	}
	public double[] getBaselineX0Min() {
		update();
		return baselineX0Min;
	}
	public double[] getBaselineX0Max() {
		update();
		return baselineX0Max;
	}
	public double[] getBaselineX0Value() {
		update();
		return baselineX0Value;
	}
	public double[] getBaselineX0TypMin() {
		update();
		return baselineX0TypMin;
	}
	public double[] getBaselineX0TypMax() {
		update();
		return baselineX0TypMax;
	}
	public double[] getBaselineY0Min() {
		update();
		return baselineY0Min;
	}
	public double[] getBaselineY0Max() {
		update();
		return baselineY0Max;
	}
	public double[] getBaselineY0Value() {
		update();
		return baselineY0Value;
	}
	public double[] getBaselineY0TypMin() {
		update();
		return baselineY0TypMin;
	}
	public double[] getBaselineY0TypMax() {
		update();
		return baselineY0TypMax;
	}
	public double[] getBaselineAMin() {
		update();
		return baselineAMin;
	}
	public double[] getBaselineAMax() {
		update();
		return baselineAMax;
	}
	public double[] getBaselineAValue() {
		update();
		return baselineAValue;
	}
	public double[] getBaselineATypMin() {
		update();
		return baselineATypMin;
	}
	public double[] getBaselineATypMax() {
		update();
		return baselineATypMax;
	}
	/**
	 * Timing-pulse getters may return one-entry arrays after scriptSingleTimingPulse.
	 */
	public double[] getTpulseX0Min() {
		update();
		return tpulseX0Min;
	}
	public double[] getTpulseX0Max() {
		update();
		return tpulseX0Max;
	}
	public double[] getTpulseX0Value() {
		update();
		return tpulseX0Value;
	}
	public double[] getTpulseX0TypMin() {
		update();
		return tpulseX0TypMin;
	}
	public double[] getTpulseX0TypMax() {
		update();
		return tpulseX0TypMax;
	}
	public double[] getTpulseY0Min() {
		update();
		return tpulseY0Min;
	}
	public double[] getTpulseY0Max() {
		update();
		return tpulseY0Max;
	}
	public double[] getTpulseY0Value() {
		update();
		return tpulseY0Value;
	}
	public double[] getTpulseY0TypMin() {
		update();
		return tpulseY0TypMin;
	}
	public double[] getTpulseY0TypMax() {
		update();
		return tpulseY0TypMax;
	}
	public double[] getTpulseAMin() {
		update();
		return tpulseAMin;
	}
	public double[] getTpulseAMax() {
		update();
		return tpulseAMax;
	}
	public double[] getTpulseAValue() {
		update();
		return tpulseAValue;
	}
	public double[] getTpulseATypMin() {
		update();
		return tpulseATypMin;
	}
	public double[] getTpulseATypMax() {
		update();
		return tpulseATypMax;
	}
	public double[] getSwitchOnX0Min() {
		update();
		return switchOnX0Min;
	}
	public double[] getSwitchOnX0Max() {
		update();
		return switchOnX0Max;
	}
	public double[] getSwitchOnX0Value() {
		update();
		return switchOnX0Value;
	}
	public double[] getSwitchOnX0TypMin() {
		update();
		return switchOnX0TypMin;
	}
	public double[] getSwitchOnX0TypMax() {
		update();
		return switchOnX0TypMax;
	}
	public double[] getSwitchOnY0Min() {
		update();
		return switchOnY0Min;
	}
	public double[] getSwitchOnY0Max() {
		update();
		return switchOnY0Max;
	}
	public double[] getSwitchOnY0Value() {
		update();
		return switchOnY0Value;
	}
	public double[] getSwitchOnY0TypMin() {
		update();
		return switchOnY0TypMin;
	}
	public double[] getSwitchOnY0TypMax() {
		update();
		return switchOnY0TypMax;
	}
	public double[] getSwitchOnAMin() {
		update();
		return switchOnAMin;
	}
	public double[] getSwitchOnAMax() {
		update();
		return switchOnAMax;
	}
	public double[] getSwitchOnAValue() {
		update();
		return switchOnAValue;
	}
	public double[] getSwitchOnATypMin() {
		update();
		return switchOnATypMin;
	}
	public double[] getSwitchOnATypMax() {
		update();
		return switchOnATypMax;
	}
	/**
	 * Ambient levels come back divided by each channel's photo electron factor.
	 */
	public double[] getAmbientLevelMin() {
		update();
		return ambientLevelMin;
	}
	public double[] getAmbientLevelMax() {
		update();
		return ambientLevelMax;
	}
	public double[] getAmbientLevelValue() {
		update();
		return ambientLevelValue;
	}
	public double[] getAmbientLevelTypMin() {
		update();
		return ambientLevelTypMin;
	}
	public double[] getAmbientLevelTypMax() {
		update();
		return ambientLevelTypMax;
	}
	
	public double[] getAmbientBeginMin() {
		update();
		return ambientBeginMin;
	}
	public double[] getAmbientBeginMax() {
		update();
		return ambientBeginMax;
	}
	public double[] getAmbientBeginValue() {
		update();
		return ambientBeginValue;
	}
	public double[] getAmbientBeginTypMin() {
		update();
		return ambientBeginTypMin;
	}
	public double[] getAmbientBeginTypMax() {
		update();
		return ambientBeginTypMax;
	}
	
	public double[] getBackwallX0Min() {
		update();
		return backwallX0Min;
	}
	public double[] getBackwallX0Max() {
		update();
		return backwallX0Max;
	}
	public double[] getBackwallX0Value() {
		update();
		return backwallX0Value;
	}
	public double[] getBackwallX0TypMin() {
		update();
		return backwallX0TypMin;
	}
	public double[] getBackwallX0TypMax() {
		update();
		return backwallX0TypMax;
	}
	public double[] getBackwallAMin() {
		update();
		return backwallAMin;
	}
	public double[] getBackwallAMax() {
		update();
		return backwallAMax;
	}
	public double[] getBackwallAValue() {
		update();
		return backwallAValue;
	}
	public double[] getBackwallATypMin() {
		update();
		return backwallATypMin;
	}
	public double[] getBackwallATypMax() {
		update();
		return backwallATypMax;
	}
	public double[] getBackwallScaleLengthMin() {
		update();
		return backwallScaleLengthMin;
	}
	public double[] getBackwallScaleLengthMax() {
		update();
		return backwallScaleLengthMax;
	}
	public double[] getBackwallScaleLengthValue() {
		update();
		return backwallScaleLengthValue;
	}
	public double[] getBackwallScaleLengthTypMin() {
		update();
		return backwallScaleLengthTypMin;
	}
	public double[] getBackwallScaleLengthTypMax() {
		update();
		return backwallScaleLengthTypMax;
	}
	/**
	 * Global calibration getters return single values rather than per-channel arrays.
	 */
	public double getUberConstMean() {
		update();
		return uberConstMean;
	}
	public double getUberConstSigma() {
		update();
		return uberConstSigma;
	}
	public double getUberConstValue() {
		update();
		return uberConstValue;
	}
	public double getUberConstMin() {
		update();
		return uberConstMin;
	}
	public double getUberConstMax() {
		update();
		return uberConstMax;
	}
	public double getUberConstTypMin() {
		update();
		return uberConstTypMin;
	}
	public double getUberConstTypMax() {
		update();
		return uberConstTypMax;
	}
	public double getElecSigma() {
		update();
		return elecSigma;
	}
	public double[] getWindowTransmission() {
		update();
		return windowTransmission;
	}
	public double[] getVignettingProfileX() {
		update();
		return vignettingProfileX;
	}
	public double[] getVignettingProfileY() {
		update();
		return vignettingProfileY;
	}
	public double[] getRelativeSensitivitiesMean() {
		update();
		return relativeSensitivitiesMean;
	}
	public double[] getRelativeSensitivitiesSigma() {
		update();
		return relativeSensitivitiesSigma;
	}
	public double[] getRelativeSensitivitiesValue() {
		update();
		return relativeSensitivitiesValue;
	}
	public double[] getRelativeSensitivitiesMin() {
		update();
		return relativeSensitivitiesMin;
	}
	public double[] getRelativeSensitivitiesMax() {
		update();
		return relativeSensitivitiesMax;
	}
	public double[] getRelativeSensitivitiesTypMin() {
		update();
		return relativeSensitivitiesTypMin;
	}
	public double[] getRelativeSensitivitiesTypMax() {
		update();
		return relativeSensitivitiesTypMax;
	}
	public double getTimingAdjustMean() {
		update();
		return timingAdjustMean;
	}
	public double getTimingAdjustSigma() {
		update();
		return timingAdjustSigma;
	}
	public double getTimingAdjustValue() {
		update();
		return timingAdjustValue;
	}
	public double getTimingAdjustMin() {
		update();
		return timingAdjustMin;
	}
	public double getTimingAdjustMax() {
		update();
		return timingAdjustMax;
	}
	public double getTimingAdjustTypMin() {
		update();
		return timingAdjustTypMin;
	}
	public double getTimingAdjustTypMax() {
		update();
		return timingAdjustTypMax;
	}
	public double getLaserWidthAdjustMean() {
		update();
		return laserWidthAdjustMean;
	}
	public double getLaserWidthAdjustSigma() {
		update();
		return laserWidthAdjustSigma;
	}
	public double getLaserWidthAdjustValue() {
		update();
		return laserWidthAdjustValue;
	}
	public double getLaserWidthAdjustMin() {
		update();
		return laserWidthAdjustMin;
	}
	public double getLaserWidthAdjustMax() {
		update();
		return laserWidthAdjustMax;
	}
	public double getLaserWidthAdjustTypMin() {
		update();
		return laserWidthAdjustTypMin;
	}
	public double getLaserWidthAdjustTypMax() {
		update();
		return laserWidthAdjustTypMax;
	}
	public double[] getTpulseToBackwallTimeMean() {
		update();
		return tpulseToBackwallTimeMean;
	}
	public double[] getTpulseToBackwallTimeSigma() {
		update();
		return tpulseToBackwallTimeSigma;
	}
	public double[] getTpulseToBackwallTimeValue() {
		update();
		return tpulseToBackwallTimeValue;
	}
	public double[] getTpulseToBackwallTimeMin() {
		update();
		return tpulseToBackwallTimeMin;
	}
	public double[] getTpulseToBackwallTimeMax() {
		update();
		return tpulseToBackwallTimeMax;
	}
	public double[] getTpulseToBackwallTimeTypMin() {
		update();
		return tpulseToBackwallTimeTypMin;
	}
	public double[] getTpulseToBackwallTimeTypMax() {
		update();
		return tpulseToBackwallTimeTypMax;
	}
	/**
	 * Returns the divisor array that the deriving scripts used.
	 */
	public double[] getPhotoElectronFactors() {
		update();
		return photoElectronFactors;
	}
	/**
	 * Row 0 holds R and row 1 holds Z. Columns 0 and 1 are the sight-line ends and column 2 is the
	 * backwall.
	 */
	public double[][] getLineOfSightCoords() {
		update();
		return lineOfSightCoords;
	}
	/**
	 * One {start, end} sample-index row per channel.
	 */
	public int[][] getPlasmaRegion() {
		update();
		return plasmaRegion;
	}
	public boolean[] getChannelEnable() {
		update();
		return channelEnable;
	}
	public double getVignetPivotR() {
		update();
		return vignetPivotR;
	}
	public double getVignetShiftMean() {
		update();
		return vignetShiftMean;
	}
	public double getVignetShiftSigma() {
		update();
		return vignetShiftSigma;
	}
	public double getVignetShiftValue() {
		update();
		return vignetShiftValue;
	}
	
	public double getVignetShiftMin() {
		update();
		return vignetShiftMin;
	}
	
	public double getVignetShiftMax() {
		update();
		return vignetShiftMax;
	}
	
	public double getVignetShiftTypMin() {
		update();
		return vignetShiftTypMin;
	}
	
	public double getVignetShiftTypMax() {
		update();
		return vignetShiftTypMax;
	}
	
	public double getVignetAdjustGradMean() {
		update();
		return vignetAdjustGradMean;
	}
	
	public double getVignetAdjustGradSigma() {
		update();
		return vignetAdjustGradSigma;
	}
		
	public double getVignetAdjustGradValue() {
		update();
		return vignetAdjustGradValue;
	}
	
	public double getVignetAdjustGradMin() {
		update();
		return vignetAdjustGradMin;
	}
	
	public double getVignetAdjustGradMax() {
		update();
		return vignetAdjustGradMax;
	}
	
	public double getVignetAdjustGradTypMin() {
		update();
		return vignetAdjustGradTypMin;
	}
	
	public double getVignetAdjustGradTypMax() {
		update();
		return vignetAdjustGradTypMax;
	}
	
	/**
	* Stray light peak properties, one entry per stray light peak.
	*/
	   
	public int[] getStrayLightChs() {
		// One entry per added peak, in the order the scripts added them. The array is empty after
		// scriptClearStrayLight or a reload.
		update();
		int n = strayLightPeaks.size();
		int[] ch = new int[n];
		for (int i=0; i<n; i++) {
			// The channel is stored as a double in the peak matrix and truncated back to int here.
			ch[i] = (int) strayLightPeaks.get(i)[0][0];
		}
		return ch;
	}

	/**
	 * Reads one cell from every peak matrix: row 1 is the amplitude, row 2 the position and row 3
	 * the width, and columns 0 to 4 are value, mean, sigma, min and max. It does not call update
	 * itself, so the public getters call it first.
	 */
	private double[] getStrayLightEntries(int row, int col) {
		int n = strayLightPeaks.size();
		double[] ret = new double[n];
		for (int i=0; i<n; i++) {
			ret[i] =  strayLightPeaks.get(i)[row][col];
		}
		return ret;
	}

	/**
	 * The amplitude getters read row 1, holding the A arguments given to
	 * scriptAddSaturationRelativeStrayLight.
	 */
	public double[] getStrayLightAValue() {
		update();
		return getStrayLightEntries(1, 0);
	}
	
	public double[] getStrayLightAMean() {
		update();
		return getStrayLightEntries(1, 1);
	}
	
	public double[] getStrayLightASigma() {
		update();
		return getStrayLightEntries(1, 2);
	}
	
	public double[] getStrayLightAMin() {
		update();
		return getStrayLightEntries(1, 3);
	}
	
	public double[] getStrayLightAMax() {
		update();
		return getStrayLightEntries(1, 4);
	}

	/**
	 * The position getters read row 2, holding values already shifted by the saturation index and
	 * clamped to the signal range.
	 */
	public double[] getStrayLightX0Value() {
		update();
		return getStrayLightEntries(2, 0);
	}
	
	public double[] getStrayLightX0Mean() {
		update();
		return getStrayLightEntries(2, 1);
	}
	
	public double[] getStrayLightX0Sigma() {
		update();
		return getStrayLightEntries(2, 2);
	}
	
	public double[] getStrayLightX0Min() {
		update();
		return getStrayLightEntries(2, 3);
	}
	
	public double[] getStrayLightX0Max() {
		update();
		return getStrayLightEntries(2, 4);
	}

	/**
	 * The width getters read row 3, holding the W arguments, which are stored unshifted.
	 */
	public double[] getStrayLightFWHMValue() {
		update();
		return getStrayLightEntries(3, 0);
	}
	
	public double[] getStrayLightFWHMMean() {
		update();
		return getStrayLightEntries(3, 1);
	}
	
	public double[] getStrayLightFWHMSigma() {
		update();
		return getStrayLightEntries(3, 2);
	}
	
	public double[] getStrayLightFWHMMin() {
		update();
		return getStrayLightEntries(3, 3);
	}
	
	/**
	 * The last column of row 3 is the width maximum. Like every stray light getter, it returns one
	 * value per peak.
	 */
	public double[] getStrayLightFWHMMax() {
		update();
		return getStrayLightEntries(3, 4);
	}
}
