/*
 * Builds a sub-model inside a parent graphical model for the non-plasma part of a lidar signal. It
 * holds fourteen uniform parameter nodes and three truncated-normal stray-light nodes, which feed
 * a stray-light node and a non-plasma-signal node. build must run first: it creates the container
 * and the nodes, ties each node's bounds, start value and typical range to config-source getters
 * named by string, then links the parameters and the shape data to the signal node. Afterwards
 * createParameterArrays or loadState fill the per-channel arrays, and the free* methods choose
 * which parameters are active. dumpState writes the current values as a tab-separated table in the
 * column order that loadState reads.
 */
package seed.minerva.handlers.diagSystems.lidar;

import java.util.Arrays;

import oneLiners.AsciiMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.GraphicalModel;
import seed.minerva.MultivariateUniform;
import seed.minerva.TruncatedMultivariateNormal;
import seed.minerva.lidar.dataProvision.LidarConfigSource;
import seed.minerva.lidar.model.GaussianPeaksStrayLight;
import seed.minerva.lidar.model.NonPlasmaSignal;

public class SignalComponentsHandler
{
	/**
	 * Container name used by the two-argument build overload.
	 */
	public final static String defaultName = "SignalComponentsContainer";
	/**
	 * Container created by build; it stays null until build runs, and so does every node field
	 * below.
	 */
	public GraphicalModel g;
	
	/**
	 * Uniform nodes hold one entry per channel once createParameterArrays has run; the A, X0 and
	 * Y0 triples start at 1, 0 and 0.
	 */
	public MultivariateUniform baselineA;
	public MultivariateUniform baselineX0;
	public MultivariateUniform baselineY0;

	/**
	 * The tpulse vectors have length 1 when createParameterArrays is called with singleTPulse, and
	 * nCh otherwise; dumpState and loadState both follow that length.
	 */
	public MultivariateUniform tpulseA;
	public MultivariateUniform tpulseX0;
	public MultivariateUniform tpulseY0;

	public MultivariateUniform switchOnA;
	public MultivariateUniform switchOnX0;
	public MultivariateUniform switchOnY0;

	public MultivariateUniform ambientBeginX;
	public MultivariateUniform ambientLevel;

	public MultivariateUniform backwallX0;
	public MultivariateUniform backwallA;
	public MultivariateUniform backwallScaleLength;

	/**
	 * Truncated-normal nodes for the stray-light peak amplitudes, positions and widths, feeding
	 * strayLight's peakAs, peakXs and peakWs inputs. getAllMVUs leaves them out, so
	 * freeStandardSet does not reset their observed flag.
	 */
	public TruncatedMultivariateNormal strayLightA;
	public TruncatedMultivariateNormal strayLightX;
	public TruncatedMultivariateNormal strayLightW;
	public GaussianPeaksStrayLight strayLight;

	/**
	 * Collects all uniform parameters, the shape data and the stray-light node as named inputs.
	 */
	public NonPlasmaSignal nonPlasmaSignal;

	/**
	 * Same as the three-argument build, with defaultName as the container name.
	 */
	public void build(GraphicalModel parent, LidarConfigSource cfgSource)
	{
		// hand over parent with default name
		build(parent, defaultName, cfgSource);
	}

	/**
	 * Create signal components in GraphicalModel and connect them to the passed configuration source.
	 * @param parent The model, the components are inserted into.
	 * @param name   The name for the container of the components.
	 * @param cfgSource The Configuration Source, that provides minimum and maximum values.
	 */
	public void build(GraphicalModel parent, String name, LidarConfigSource cfgSource)
	{
		// Each call makes a new container under parent and replaces every field, so a second build
		// leaves the earlier nodes in the model but no longer reachable from this handler.
		g = new GraphicalModel(name);
		parent.add(g);

		// create (non) plasma signal
		nonPlasmaSignal = new NonPlasmaSignal("nonPlasmaSignal");
		// create stray light
		strayLight = new GaussianPeaksStrayLight("GaussianPeaksStrayLight");

		// Only these two nodes are added explicitly; the parameter nodes below are given g in
		// their constructors instead.
		g.add(nonPlasmaSignal, strayLight);

		baselineA = new MultivariateUniform(g, "baselineA");
		baselineX0 = new MultivariateUniform(g, "baselineX0");
		baselineY0 = new MultivariateUniform(g, "baselineY0");

		tpulseA = new MultivariateUniform(g, "tpulseA");
		tpulseX0 = new MultivariateUniform(g, "tpulseX0");
		tpulseY0 = new MultivariateUniform(g, "tpulseY0");

		switchOnA = new MultivariateUniform(g, "switchOnA");
		switchOnX0 = new MultivariateUniform(g, "switchOnX0");
		switchOnY0 = new MultivariateUniform(g, "switchOnY0");

		ambientBeginX = new MultivariateUniform(g, "ambientBeginX");
		ambientLevel = new MultivariateUniform(g, "ambientLevel");

		backwallX0 = new MultivariateUniform(g, "backwallX0");
		backwallA = new MultivariateUniform(g, "backwallA");
		backwallScaleLength = new MultivariateUniform(g, "backwallScaleLength");

		strayLightA = new TruncatedMultivariateNormal(g, "strayLightA");
		strayLightX = new TruncatedMultivariateNormal(g, "strayLightX");
		strayLightW = new TruncatedMultivariateNormal(g, "strayLightW");

		//		initialize connections
		connectToConfigSource(cfgSource);

//		conenct Stuff to NonPlasmaSignal
		nonPlasmaSignal.setConnection("baselineA", baselineA);
		nonPlasmaSignal.setConnection("baselineX0", baselineX0);
		nonPlasmaSignal.setConnection("baselineY0", baselineY0);
		nonPlasmaSignal.setConnection("tpulseA", tpulseA);
		nonPlasmaSignal.setConnection("tpulseX0", tpulseX0);
		nonPlasmaSignal.setConnection("tpulseY0", tpulseY0);
		nonPlasmaSignal.setConnection("switchOnA", switchOnA);
		nonPlasmaSignal.setConnection("switchOnX0", switchOnX0);
		nonPlasmaSignal.setConnection("switchOnY0", switchOnY0);
		nonPlasmaSignal.setConnection("ambientBeginX", ambientBeginX);
		nonPlasmaSignal.setConnection("ambientLevel", ambientLevel);
		nonPlasmaSignal.setConnection("backwallX0", backwallX0);
		nonPlasmaSignal.setConnection("backwallA", backwallA);
		nonPlasmaSignal.setConnection("backwallScaleLength", backwallScaleLength);

		// Shape data is wired straight to config getters, not through parameter nodes. The
		// connection names are string keys, so the lowercase 'o' in switchonShapeData is what the
		// node is given; renaming either side breaks the link.
		nonPlasmaSignal.setConnection("baselineShapeDataX", cfgSource, "getBaselineShapeDataX");
		nonPlasmaSignal.setConnection("baselineShapeDataY", cfgSource, "getBaselineShapeDataY");
		nonPlasmaSignal.setConnection("tpulseShapeDataX", cfgSource, "getTpulseShapeDataX");
		nonPlasmaSignal.setConnection("tpulseShapeDataY", cfgSource, "getTpulseShapeDataY");
		nonPlasmaSignal.setConnection("switchonShapeDataX", cfgSource, "getSwitchOnShapeDataX");
		nonPlasmaSignal.setConnection("switchonShapeDataY", cfgSource, "getSwitchOnShapeDataY");


		// connect GaussianPeaks_StrayLight to cfgSource and parameters
		strayLight.setConnection("peakDefChannel", cfgSource, "getStrayLightChs");
		// set ConnectionType = TruncatedMultivariateNormal
		strayLight.setConnection("peakAs", strayLightA);
		// peakDefChannel was set just above from getStrayLightChs; these three inputs take the
		// peak parameters from the truncated-normal nodes.
		strayLight.setConnection("peakXs", strayLightX);
		strayLight.setConnection("peakWs", strayLightW);

//		connect "strayLight" to the NonPlasmaSignal
		nonPlasmaSignal.setConnection("strayLight", strayLight);

	}

	/**
	 * Gives each of the fourteen uniform nodes five inputs (low, high, value, typicalMinimum,
	 * typicalMaximum), and each stray-light node five more (value, mean, cov, low, high), all as
	 * getter names on cfgSource. The names are strings, so the compiler does not check that a
	 * getter exists. The fields must already be created, so calling this before build throws a
	 * NullPointerException.
	 */
	public void connectToConfigSource (LidarConfigSource cfgSource) {

		baselineX0.setConnection("low", cfgSource, "getBaselineX0Min");
		baselineX0.setConnection("high", cfgSource, "getBaselineX0Max");
		baselineX0.setConnection("value", cfgSource, "getBaselineX0Value");
		baselineX0.setConnection("typicalMinimum", cfgSource, "getBaselineX0TypMin");
		baselineX0.setConnection("typicalMaximum", cfgSource, "getBaselineX0TypMax");

		baselineY0.setConnection("low", cfgSource, "getBaselineY0Min");
		baselineY0.setConnection("high", cfgSource, "getBaselineY0Max");
		baselineY0.setConnection("value", cfgSource, "getBaselineY0Value");
		baselineY0.setConnection("typicalMinimum", cfgSource, "getBaselineY0TypMin");
		baselineY0.setConnection("typicalMaximum", cfgSource, "getBaselineY0TypMax");

		baselineA.setConnection("low", cfgSource, "getBaselineAMin");
		baselineA.setConnection("high", cfgSource, "getBaselineAMax");
		baselineA.setConnection("value", cfgSource, "getBaselineAValue");
		baselineA.setConnection("typicalMinimum", cfgSource, "getBaselineATypMin");
		baselineA.setConnection("typicalMaximum", cfgSource, "getBaselineATypMax");

		tpulseX0.setConnection("low", cfgSource, "getTpulseX0Min");
		tpulseX0.setConnection("high", cfgSource, "getTpulseX0Max");
		tpulseX0.setConnection("value", cfgSource, "getTpulseX0Value");
		tpulseX0.setConnection("typicalMinimum", cfgSource, "getTpulseX0TypMin");
		tpulseX0.setConnection("typicalMaximum", cfgSource, "getTpulseX0TypMax");

		tpulseY0.setConnection("low", cfgSource, "getTpulseY0Min");
		tpulseY0.setConnection("high", cfgSource, "getTpulseY0Max");
		tpulseY0.setConnection("value", cfgSource, "getTpulseY0Value");
		tpulseY0.setConnection("typicalMinimum", cfgSource, "getTpulseY0TypMin");
		tpulseY0.setConnection("typicalMaximum", cfgSource, "getTpulseY0TypMax");

		tpulseA.setConnection("low", cfgSource, "getTpulseAMin");
		tpulseA.setConnection("high", cfgSource, "getTpulseAMax");
		tpulseA.setConnection("value", cfgSource, "getTpulseAValue");
		tpulseA.setConnection("typicalMinimum", cfgSource, "getTpulseATypMin");
		tpulseA.setConnection("typicalMaximum", cfgSource, "getTpulseATypMax");

		switchOnX0.setConnection("low", cfgSource, "getSwitchOnX0Min");
		switchOnX0.setConnection("high", cfgSource, "getSwitchOnX0Max");
		switchOnX0.setConnection("value", cfgSource, "getSwitchOnX0Value");
		switchOnX0.setConnection("typicalMinimum", cfgSource, "getSwitchOnX0TypMin");
		switchOnX0.setConnection("typicalMaximum", cfgSource, "getSwitchOnX0TypMax");

		switchOnY0.setConnection("low", cfgSource, "getSwitchOnY0Min");
		switchOnY0.setConnection("high", cfgSource, "getSwitchOnY0Max");
		switchOnY0.setConnection("value", cfgSource, "getSwitchOnY0Value");
		switchOnY0.setConnection("typicalMinimum", cfgSource, "getSwitchOnY0TypMin");
		switchOnY0.setConnection("typicalMaximum", cfgSource, "getSwitchOnY0TypMax");

		switchOnA.setConnection("low", cfgSource, "getSwitchOnAMin");
		switchOnA.setConnection("high", cfgSource, "getSwitchOnAMax");
		switchOnA.setConnection("value", cfgSource, "getSwitchOnAValue");
		switchOnA.setConnection("typicalMinimum", cfgSource, "getSwitchOnATypMin");
		switchOnA.setConnection("typicalMaximum", cfgSource, "getSwitchOnATypMax");

		ambientLevel.setConnection("low", cfgSource, "getAmbientLevelMin");
		ambientLevel.setConnection("high", cfgSource, "getAmbientLevelMax");
		ambientLevel.setConnection("value", cfgSource, "getAmbientLevelValue");
		ambientLevel.setConnection("typicalMinimum", cfgSource, "getAmbientLevelTypMin");
		ambientLevel.setConnection("typicalMaximum", cfgSource, "getAmbientLevelTypMax");

		// The ambientBeginX getters drop the X from their names (getAmbientBeginMin and so on).
		ambientBeginX.setConnection("low", cfgSource, "getAmbientBeginMin");
		ambientBeginX.setConnection("high", cfgSource, "getAmbientBeginMax");
		ambientBeginX.setConnection("value", cfgSource, "getAmbientBeginValue");
		ambientBeginX.setConnection("typicalMinimum", cfgSource, "getAmbientBeginTypMin");
		ambientBeginX.setConnection("typicalMaximum", cfgSource, "getAmbientBeginTypMax");

		backwallX0.setConnection("low", cfgSource, "getBackwallX0Min");
		backwallX0.setConnection("high", cfgSource, "getBackwallX0Max");
		backwallX0.setConnection("value", cfgSource, "getBackwallX0Value");
		backwallX0.setConnection("typicalMinimum", cfgSource, "getBackwallX0TypMin");
		backwallX0.setConnection("typicalMaximum", cfgSource, "getBackwallX0TypMax");

		backwallA.setConnection("low", cfgSource, "getBackwallAMin");
		backwallA.setConnection("high", cfgSource, "getBackwallAMax");
		backwallA.setConnection("value", cfgSource, "getBackwallAValue");
		backwallA.setConnection("typicalMinimum", cfgSource, "getBackwallATypMin");
		backwallA.setConnection("typicalMaximum", cfgSource, "getBackwallATypMax");

		backwallScaleLength.setConnection("low", cfgSource, "getBackwallScaleLengthMin");
		backwallScaleLength.setConnection("high", cfgSource, "getBackwallScaleLengthMax");
		backwallScaleLength.setConnection("value", cfgSource, "getBackwallScaleLengthValue");
		backwallScaleLength.setConnection("typicalMinimum", cfgSource, "getBackwallScaleLengthTypMin");
		backwallScaleLength.setConnection("typicalMaximum", cfgSource, "getBackwallScaleLengthTypMax");
		// initialize strayLight Signal
		strayLightA.setConnection("value", cfgSource, "getStrayLightAValue");
		strayLightA.setConnection("mean", cfgSource, "getStrayLightAMean");
		// The cov input is fed by the Sigma getters; strayLightX reads the X0 getters and
		// strayLightW reads the FWHM getters.
		strayLightA.setConnection("cov", cfgSource, "getStrayLightASigma");
		strayLightA.setConnection("low", cfgSource, "getStrayLightAMin");
		strayLightA.setConnection("high", cfgSource, "getStrayLightAMax");
		strayLightX.setConnection("value", cfgSource, "getStrayLightX0Value");
		strayLightX.setConnection("mean", cfgSource, "getStrayLightX0Mean");
		strayLightX.setConnection("cov", cfgSource, "getStrayLightX0Sigma");
		strayLightX.setConnection("low", cfgSource, "getStrayLightX0Min");
		strayLightX.setConnection("high", cfgSource, "getStrayLightX0Max");
		strayLightW.setConnection("value", cfgSource, "getStrayLightFWHMValue");
		strayLightW.setConnection("mean", cfgSource, "getStrayLightFWHMMean");
		strayLightW.setConnection("cov", cfgSource, "getStrayLightFWHMSigma");
		strayLightW.setConnection("low", cfgSource, "getStrayLightFWHMMin");
		strayLightW.setConnection("high", cfgSource, "getStrayLightFWHMMax");
	}

	/**
	 * Sets start arrays and typical ranges for all uniform nodes. Amplitudes start at 1, offsets
	 * and every other parameter at 0, and each channel gets the range [-1, 1]. For example, nCh =
	 * 3 gives baselineA {1,1,1}, baselineX0 {0,0,0} and a range {{-1,1},{-1,1},{-1,1}}.
	 */
	public final void createParameterArrays (int nCh, boolean singleTPulse){
		double[] ones = new double[nCh];
		Arrays.fill(ones, 1.0);
		// Each node gets its own copy. loadState writes into arrays returned by getDoubleArray in
		// place, so a shared array would change several parameters at once.
		baselineA.setDoubleArray(ones.clone());
		// A new Java double array is zero-filled, which gives the 0 starting offsets.
		baselineX0.setDoubleArray(new double[nCh]);
		baselineY0.setDoubleArray(new double[nCh]);
		//
		switchOnA.setDoubleArray(ones.clone());
		switchOnX0.setDoubleArray(new double[nCh]);
		switchOnY0.setDoubleArray(new double[nCh]);
		//
		ambientBeginX.setDoubleArray(new double[nCh]);
		ambientLevel.setDoubleArray(new double[nCh]);
		//
		backwallX0.setDoubleArray(new double[nCh]);
		backwallA.setDoubleArray(ones.clone());
		backwallScaleLength.setDoubleArray(new double[nCh]);

		// newOneRangeArray builds a fresh array for each node, so no two nodes share a range
		// array.
		baselineA.setTypicalRangeOverride(newOneRangeArray(nCh));
		baselineX0.setTypicalRangeOverride(newOneRangeArray(nCh));
		baselineY0.setTypicalRangeOverride(newOneRangeArray(nCh));
		switchOnA.setTypicalRangeOverride(newOneRangeArray(nCh));
		switchOnX0.setTypicalRangeOverride(newOneRangeArray(nCh));
		switchOnY0.setTypicalRangeOverride(newOneRangeArray(nCh));
		ambientBeginX.setTypicalRangeOverride(newOneRangeArray(nCh));
		ambientLevel.setTypicalRangeOverride(newOneRangeArray(nCh));
		backwallX0.setTypicalRangeOverride(newOneRangeArray(nCh));
		backwallA.setTypicalRangeOverride(newOneRangeArray(nCh));
		backwallScaleLength.setTypicalRangeOverride(newOneRangeArray(nCh));
		// In single mode one tpulse triple is shared by all channels, with range [-1, 1].
		// dumpState then prints the tpulse values only for channel 0 and NaN for the rest.
		// loadState copies only channel 0's entries from columns 1 to 3.
		if(singleTPulse){
			tpulseA.setDoubleArray(new double[]{1});
			tpulseX0.setDoubleArray(new double[]{0});
			tpulseY0.setDoubleArray(new double[]{0});

			tpulseA.setTypicalRangeOverride(new double[][]{{-1,1}});
			tpulseX0.setTypicalRangeOverride(new double[][]{{-1,1}});
			tpulseY0.setTypicalRangeOverride(new double[][]{{-1,1}});

		}else{
			tpulseA.setDoubleArray(ones.clone());
			tpulseX0.setDoubleArray(new double[nCh]);
			tpulseY0.setDoubleArray(new double[nCh]);

			tpulseA.setTypicalRangeOverride(newOneRangeArray(nCh));
			tpulseX0.setTypicalRangeOverride(newOneRangeArray(nCh));
			tpulseY0.setTypicalRangeOverride(newOneRangeArray(nCh));
		}
	}

	/**
	 * Returns nCh rows of {-1, 1}; nCh = 0 gives an empty array, and a negative nCh throws
	 * NegativeArraySizeException.
	 */
	private double[][] newOneRangeArray(int nCh){
		double[][] ret = new double[nCh][2];
		for (int i = 0; i < ret.length; i++) {
			ret[i][0] = -1;
			ret[i][1] = 1;
		}
		return ret;
	}

	/**
	 * Two header lines start with '//', then one line per channel: the index and fourteen values
	 * in the header's order. The loop length is taken from baselineX0, so every other array except
	 * the tpulse ones must have at least that many entries or indexing throws. For channel 2 with
	 * a single tpulse, the line starts "2\tNaN\tNaN\tNaN\t" and then the baseline values.
	 */
	public String dumpState (){
		String str = "// SignalComponents:\n"+
				"// ch tpulseA\ttpulseY0\ttpulseX0\tbaselineA\tbaselineY0\tbaselineX0\tbackwallA\tbackwallX0\tbackwallScaleLength\tswitchOnA\tswitchOnY0\tswitchOnX0\tambientLevel\tambientBeginX\n";
		double[] blX0 = baselineX0.getDoubleArray();
		double[] blY0 = baselineY0.getDoubleArray();
		double[] blA = baselineA.getDoubleArray();

		double[] tpX0 = tpulseX0.getDoubleArray();
		double[] tpY0 = tpulseY0.getDoubleArray();
		double[] tpA = tpulseA.getDoubleArray();

		double[] soX0 = switchOnX0.getDoubleArray();
		double[] soY0 = switchOnY0.getDoubleArray();
		double[] soA = switchOnA.getDoubleArray();

		double[] bwX0 = backwallX0.getDoubleArray();
		double[] bwA = backwallA.getDoubleArray();
		double[] bwL = backwallScaleLength.getDoubleArray();

		double[] alBegin = ambientBeginX.getDoubleArray();
		double[] alLevel = ambientLevel.getDoubleArray();

		// The tpulse block is guarded by tpA.length, which covers the length-1 single-pulse case;
		// the other arrays are indexed without a check.
		for (int ch = 0; ch < blX0.length; ch++) {
			str += ch + "\t"
					+ (tpA.length> ch ?
							tpA[ch] + "\t" + tpY0[ch] + "\t" + tpX0[ch] + "\t":
							"NaN\tNaN\tNaN\t")
					+ blA[ch] + "\t" + blY0[ch] + "\t" + blX0[ch] + "\t"
					+ bwA[ch] + "\t" + bwX0[ch] + "\t" + bwL[ch] + "\t"
					+ soA[ch] + "\t" + soY0[ch] + "\t" + soX0[ch] + "\t"
					+ alLevel[ch] + "\t" + alBegin[ch] + "\n";
		}
		return str;
	}

	/**
	 * Writes the table from dumpState() to the file given by name.
	 */
	public void dumpState(String name){
		OneLiners.TextToFile(name, dumpState());
	}

	/**
	 * Reads a table in dumpState's column order and uses it as fixed parameter values. build and
	 * createParameterArrays must have run first, because the channel count comes from baselineA's
	 * dimension. The boolean passed to mustLoad yields arrays indexed by column, so
	 * translations[k] holds column k across all channels.
	 */
	public void loadState(String name) {
//		loads a translation matrix and sets up the whole container by setting that fixed translations to the parameters.
		double[][] translations = AsciiMatrixFile.mustLoad(name, true);
		// The check compares column 0's length with the channel count and throws before any node
		// is changed.
		int nCh = baselineA.dim();
		if(translations[0].length != nCh )
			throw new RuntimeException("Translations file '"+name+"' has "+translations[0].length+" rows but there are "+nCh+" channels.");

		// Detaches the value input of all fourteen uniform nodes from the config source, so these
		// inputs no longer come from its getters.
		tpulseA.setConnection("value", null);
		tpulseY0.setConnection("value", null);
		tpulseX0.setConnection("value", null);

		baselineA.setConnection("value", null);
		baselineY0.setConnection("value", null);
		baselineX0.setConnection("value", null);

		backwallA.setConnection("value", null);
		backwallX0.setConnection("value", null);
		backwallScaleLength.setConnection("value", null);

		switchOnA.setConnection("value", null);
		switchOnY0.setConnection("value", null);
		switchOnX0.setConnection("value", null);

		ambientLevel.setConnection("value", null);
		ambientBeginX.setConnection("value", null);

		// Column 0: Indizes
		// Column 1: tpA
		// Column 2: tpY0
		// Column 3: tpX0
		// Column 4: blA
		// Column 5: blY0
		// Column 6: blX0
		// Column 7: bwA
		// Column 8: bwX0
		// Column 9: bwScaleLength
		// Column 10: soA
		// Column 11: soY0
		// Column 12: soX0
		// Column 13: alLevel
		// Column 14: alBeginX

		double[] tpA = tpulseA.getDoubleArray();
		double[] tpY0 = tpulseY0.getDoubleArray();
		double[] tpX0 = tpulseX0.getDoubleArray();

		// The tpulse arrays are filled in place, over their current length (1 in single mode).
		// setChanged then flags the nodes, because writing into the array returned by
		// getDoubleArray bypasses setDoubleArray.
		for (int i = 0; i < tpA.length; i++) {
			tpA[i] = translations[1][i];
			tpY0[i] = translations[2][i];
			tpX0[i] = translations[3][i];
		}
		tpulseA.setChanged();
		tpulseY0.setChanged();
		tpulseX0.setChanged();

		// These nodes take the column arrays directly as their values; column 0, the channel
		// index, is not read.
		baselineA.setDoubleArray(translations[4]);
		baselineY0.setDoubleArray(translations[5]);
		baselineX0.setDoubleArray(translations[6]);

		backwallA.setDoubleArray(translations[7]);
		backwallX0.setDoubleArray(translations[8]);
		backwallScaleLength.setDoubleArray(translations[9]);

		switchOnA.setDoubleArray(translations[10]);
		switchOnY0.setDoubleArray(translations[11]);
		switchOnX0.setDoubleArray(translations[12]);

		ambientLevel.setDoubleArray(translations[13]);
		ambientBeginX.setDoubleArray(translations[14]);
	}

	/**
	 * Turns on or off the main fit parameters. baselineA, tpulseY0 and switchOnY0 are set inactive
	 * whatever free is. The backwall and stray-light nodes are left as they are; freeBackwall and
	 * freeStrayLight handle them. Every uniform, backwall included, is then marked as not
	 * observed.
	 */
	public void freeStandardSet (boolean free){
		baselineA.setActive(false);
		baselineX0.setActive(free);
		baselineY0.setActive(free);
		tpulseA.setActive(free);
		tpulseX0.setActive(free);
		tpulseY0.setActive(false);
		switchOnA.setActive(free);
		switchOnX0.setActive(free);
		switchOnY0.setActive(false);
		ambientBeginX.setActive(free);
		ambientLevel.setActive(free);

		for(MultivariateUniform mvu: getAllMVUs()){
			mvu.setObserved(false);
		}
	}

	/**
	 * Sets the three stray-light nodes together; their observed flags are not touched.
	 */
	public void freeStrayLight (boolean free){
		strayLightA.setActive(free);
		strayLightX.setActive(free);
		strayLightW.setActive(free);
	}

	/**
	 * backwallA is always set inactive; only the position and scale length follow free.
	 */
	public void freeBackwall (boolean free){
		backwallX0.setActive(free);
		backwallA.setActive(false);
		backwallScaleLength.setActive(free);
	}

	/**
	 * Builds a new array on each call with the fourteen uniform nodes in a fixed order; the
	 * stray-light nodes are not included. Before build the entries are null.
	 */
	public MultivariateUniform[] getAllMVUs (){
		MultivariateUniform[] allMVUs= new MultivariateUniform[]{
				baselineA, baselineX0, baselineY0,
				tpulseA, tpulseX0, tpulseY0,
				switchOnA, switchOnX0, switchOnY0,
				ambientBeginX, ambientLevel,
				backwallX0, backwallA, backwallScaleLength};
		return allMVUs;
	}
}
