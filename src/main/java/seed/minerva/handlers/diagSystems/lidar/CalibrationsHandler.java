/*
 * Builds a named sub-model of lidar calibration nodes inside a parent graphical model and wires
 * each node's parameters to getters on a config source. `build` must run first: it creates the
 * sub-model and every node, registers them, then calls `connectToConfigSource`, which dereferences
 * those fields. The remaining methods act on five of the nodes. They set those nodes' values to
 * their means or mark them inactive, and leave the two vignetting scalars and the vignetting
 * profile unchanged.
 */
package seed.minerva.handlers.diagSystems.lidar;

import seed.minerva.GraphicalModel;
import seed.minerva.TruncatedMultivariateNormal;
import seed.minerva.TruncatedNormal;
import seed.minerva.lidar.dataProvision.LidarConfigSource;
import seed.minerva.nodetypes.Interpolation1DToAnyD;

/**
 * All fields are public and stay null until `build` runs, so callers reach the nodes directly
 * through this object after building.
 */
public class CalibrationsHandler {

	/**
	 * Sub-model name used when `build` is called without an explicit name.
	 */
	public static final String defaultName = "CalibrationsContainer";
	/**
	 * Sub-model that owns the calibration nodes; it is itself added to the root model passed to
	 * `build`.
	 */
	public GraphicalModel g;
	public TruncatedNormal uberConstNode;
	public TruncatedNormal timingAdjustNode;
	public TruncatedNormal laserWidthAdjustNode;
	public TruncatedMultivariateNormal tpulseToBackwallTimeNode;
	public TruncatedMultivariateNormal relativeSensitivityNode;
	public Interpolation1DToAnyD vignettingProfile;
	
	/**
	 * These two nodes are created with the sub-model passed to their constructor, unlike the nodes
	 * above, which are registered through `g.add`.
	 */
	public TruncatedNormal vignetShift;
	public TruncatedNormal vignetAdjustGrad;
	
	/**
	 * Does nothing; every field stays null until `build` is called.
	 */
	public CalibrationsHandler(){}
		
	public void build(GraphicalModel modelRoot, LidarConfigSource cfgSource){
		build(modelRoot, defaultName, cfgSource);
	}
	
	/**
	 * Each call replaces every field with fresh nodes and adds another sub-model to `modelRoot`.
	 * The previous sub-model is not removed here, so building twice leaves both in the root.
	 */
	public void build(GraphicalModel modelRoot, String newName, LidarConfigSource cfgSource){
		
		g = new GraphicalModel(newName);
		modelRoot.add(g);
		
		uberConstNode = new TruncatedNormal("uberConst");
		timingAdjustNode = new TruncatedNormal("timingAdjust");
		laserWidthAdjustNode = new TruncatedNormal("laserWidthAdjust");		
		tpulseToBackwallTimeNode = new TruncatedMultivariateNormal("tpulseToBackwallTime");
		relativeSensitivityNode = new TruncatedMultivariateNormal("relativeSensitivity");
		vignettingProfile = new Interpolation1DToAnyD("vignettingProfile", 0, 3, 0.0);
		
		g.add(uberConstNode, timingAdjustNode, laserWidthAdjustNode, tpulseToBackwallTimeNode, relativeSensitivityNode, vignettingProfile);

		// These two nodes need `g` to exist, so they must be created after the sub-model is
		// constructed.
		vignetShift = new TruncatedNormal(g, "vignetShift");
		vignetAdjustGrad = new TruncatedNormal(g, "vignetAdjustGrad");
		
		// Wiring is done last because `connectToConfigSource` dereferences every node field and
		// would throw on a null one.
		connectToConfigSource(cfgSource);
	}
	
	
	/**
	 * Each parameter is bound by naming a getter on the config source as a string, so renaming a
	 * getter is not caught at compile time. Calling this before `build` fails on the null node
	 * fields. It can be called again after `build` to point the same nodes at another source.
	 */
	public void connectToConfigSource(LidarConfigSource cfgSource){

		uberConstNode.setConnection("mean", cfgSource, "getUberConstMean");
		uberConstNode.setConnection("sigma", cfgSource, "getUberConstSigma");
		uberConstNode.setConnection("value", cfgSource, "getUberConstValue");
		uberConstNode.setConnection("low", cfgSource, "getUberConstMin");
		uberConstNode.setConnection("high", cfgSource, "getUberConstMax");
		uberConstNode.setConnection("typicalMinimum", cfgSource, "getUberConstTypMin");
		uberConstNode.setConnection("typicalMaximum", cfgSource, "getUberConstTypMax");
		
		// The multivariate nodes take their covariance parameter "cov" from getters whose names
		// end in Sigma.
		relativeSensitivityNode.setConnection("mean", cfgSource, "getRelativeSensitivitiesMean");
		relativeSensitivityNode.setConnection("cov", cfgSource, "getRelativeSensitivitiesSigma");
		relativeSensitivityNode.setConnection("value", cfgSource, "getRelativeSensitivitiesValue");
		relativeSensitivityNode.setConnection("low", cfgSource, "getRelativeSensitivitiesMin");
		relativeSensitivityNode.setConnection("high", cfgSource, "getRelativeSensitivitiesMax");
		relativeSensitivityNode.setConnection("typicalMinimum", cfgSource, "getRelativeSensitivitiesTypMin");
		relativeSensitivityNode.setConnection("typicalMaximum", cfgSource, "getRelativeSensitivitiesTypMax");
		
		timingAdjustNode.setConnection("mean", cfgSource, "getTimingAdjustMean");
		timingAdjustNode.setConnection("sigma", cfgSource, "getTimingAdjustSigma");
		timingAdjustNode.setConnection("value", cfgSource, "getTimingAdjustValue");
		timingAdjustNode.setConnection("low", cfgSource, "getTimingAdjustMin");
		timingAdjustNode.setConnection("high", cfgSource, "getTimingAdjustMax");
		timingAdjustNode.setConnection("typicalMinimum", cfgSource, "getTimingAdjustTypMin");
		timingAdjustNode.setConnection("typicalMaximum", cfgSource, "getTimingAdjustTypMax");
		
		laserWidthAdjustNode.setConnection("mean", cfgSource, "getLaserWidthAdjustMean");
		laserWidthAdjustNode.setConnection("sigma", cfgSource, "getLaserWidthAdjustSigma");
		laserWidthAdjustNode.setConnection("value", cfgSource, "getLaserWidthAdjustValue");
		laserWidthAdjustNode.setConnection("low", cfgSource, "getLaserWidthAdjustMin");
		laserWidthAdjustNode.setConnection("high", cfgSource, "getLaserWidthAdjustMax");
		laserWidthAdjustNode.setConnection("typicalMinimum", cfgSource, "getLaserWidthAdjustTypMin");
		laserWidthAdjustNode.setConnection("typicalMaximum", cfgSource, "getLaserWidthAdjustTypMax");
		
		tpulseToBackwallTimeNode.setConnection("mean", cfgSource, "getTpulseToBackwallTimeMean");
		tpulseToBackwallTimeNode.setConnection("cov", cfgSource, "getTpulseToBackwallTimeSigma");
		tpulseToBackwallTimeNode.setConnection("value", cfgSource, "getTpulseToBackwallTimeValue");
		tpulseToBackwallTimeNode.setConnection("low", cfgSource, "getTpulseToBackwallTimeMin");
		tpulseToBackwallTimeNode.setConnection("high", cfgSource, "getTpulseToBackwallTimeMax");
		tpulseToBackwallTimeNode.setConnection("typicalMinimum", cfgSource, "getTpulseToBackwallTimeTypMin");
		tpulseToBackwallTimeNode.setConnection("typicalMaximum", cfgSource, "getTpulseToBackwallTimeTypMax");
		
		vignetShift.setConnection("mean", cfgSource, "getVignetShiftMean");
		vignetShift.setConnection("sigma", cfgSource, "getVignetShiftSigma");
		vignetShift.setConnection("value", cfgSource, "getVignetShiftValue");
		vignetShift.setConnection("low", cfgSource, "getVignetShiftMin");
		vignetShift.setConnection("high", cfgSource, "getVignetShiftMax");
		vignetShift.setConnection("typicalMinimum", cfgSource, "getVignetShiftTypMin");
		vignetShift.setConnection("typicalMaximum", cfgSource, "getVignetShiftTypMax");
		
		vignetAdjustGrad.setConnection("mean", cfgSource, "getVignetAdjustGradMean");
		vignetAdjustGrad.setConnection("sigma", cfgSource, "getVignetAdjustGradSigma");
		vignetAdjustGrad.setConnection("value", cfgSource, "getVignetAdjustGradValue");
		vignetAdjustGrad.setConnection("low", cfgSource, "getVignetAdjustGradMin");
		vignetAdjustGrad.setConnection("high", cfgSource, "getVignetAdjustGradMax");
		vignetAdjustGrad.setConnection("typicalMinimum", cfgSource, "getVignetAdjustGradTypMin");
		vignetAdjustGrad.setConnection("typicalMaximum", cfgSource, "getVignetAdjustGradTypMax");
		
		// The profile is bound only to knot x and y arrays, with no mean, bounds or value
		// connections.
		vignettingProfile.setConnection("knotXs", cfgSource, "getVignettingProfileX");
		vignettingProfile.setConnection("knotYs", cfgSource, "getVignettingProfileY");	
	}
	
	
	/**
	 * Only relative sensitivity, timing, laser width, pulse-to-backwall time and the uber constant
	 * are reset. The vignetting nodes keep their current values.
	 */
	public void setProbabalisticCalibsToSourceMeans(){
				
		// The mean array is cloned so the node's value does not share storage with its mean.
		relativeSensitivityNode.setDoubleArray((double[])(relativeSensitivityNode.mean().clone()));
		
		// Scalar nodes take `mean1D()` directly, with no copy needed.
		timingAdjustNode.setDouble(timingAdjustNode.mean1D());
	
		laserWidthAdjustNode.setDouble(laserWidthAdjustNode.mean1D());
		
		tpulseToBackwallTimeNode.setDoubleArray((double[])(tpulseToBackwallTimeNode.mean().clone()));

		uberConstNode.setDouble(uberConstNode.mean1D());

	}
	
	/**
	 * Deactivates the same five nodes that `setProbabalisticCalibsToSourceMeans` resets.
	 * `vignetShift`, `vignetAdjustGrad` and the profile keep their active state.
	 */
	public void fixAll(){
		uberConstNode.setActive(false);
		timingAdjustNode.setActive(false);
		laserWidthAdjustNode.setActive(false);
		tpulseToBackwallTimeNode.setActive(false);
		relativeSensitivityNode.setActive(false);
	}
		
	
}
