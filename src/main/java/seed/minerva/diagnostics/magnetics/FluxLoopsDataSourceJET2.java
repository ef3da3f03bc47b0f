package seed.minerva.diagnostics.magnetics;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ChannelDataEnable;
import seed.minerva.nodetypes.DoubleValue;

/**
 * Supplies flux loop geometry, names, data at the current time, variances and bias priors, all
 * taken from the connected JET magnetics data source. Getters call update() first, so results
 * follow the latest time and error settings; they return the internal arrays, not copies.
 */
public class FluxLoopsDataSourceJET2 extends StateFullNodeImpl {
   
   JETMagneticDiagnosticsDataSource magneticDiagnosticsDataSource;
   
   DoubleValue time;
   
   double relerr = 0.02;
   
   double abserrOffset = .005;
   
   double biasSigma = 0.1;

   ChannelDataEnable enable;
   
   double[] R;
   
   double[] Z;
   
   double[] data;
   
   double[] variance;
   
   String[] names;
   
   double[] biasMean;

   double[] biasVariance;

   public FluxLoopsDataSourceJET2() {
      this("JET fluxloop data");
   }

   public FluxLoopsDataSourceJET2(String name) {
      super(name);
      addConnectionPoint(new ConnectionPoint("magneticDiagnosticsDataSource", JETMagneticDiagnosticsDataSource.class, false, getField("magneticDiagnosticsDataSource")));
      addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, getField("time")));
   }
   
   /**
    * Returns a double[] of times for the specified fluxloop from the method
    * getPreparedTimeVector of JETMagneticDiagnosticsDataSource, i.e., it calls
    * <code>return magneticDiagnosticsDataSource.getPreparedTimeVector();</code>.
    * @param fluxloopIndex The index of the fluxloop
    * @return times
    */
   public double[] getTime(int fluxloopIndex) {
      update();
      return magneticDiagnosticsDataSource.getPreparedTimeVector();
   }
   
   /**
    * Returns a double[] of data for the specified fluxloop from the method
    * getPreparedFluxloopSignal of JETMagneticDiagnosticsDataSource, i.e., it
    * calls <code>return magneticDiagnosticsDataSource.getPreparedFluxloopSignal(fluxloopIndex);</code>.
    * @param fluxloopIndex The index of the fluxloop
    * @return data
    */
   public double[] getData(int fluxloopIndex) {
      update();
      return magneticDiagnosticsDataSource.getPreparedFluxloopSignal(fluxloopIndex);
   }
   /**
    * Sets the relative error.
    * @param relerr The relative error.
    */
   public void setRelErr(double relerr) {
      this.relerr = relerr;
      setChanged("relerr");
   }
   /**
    * Returns the relative error.
    * @return The relative error
    */
   public double getRelErr() {
      return relerr;
   }
   /**
    * Sets the constant absolute error.
    * @param abserrOffset The constant absolute error
    */
   public void setAbserrOffset(double abserrOffset) {
      this.abserrOffset = abserrOffset;
      setChanged("abserrOffset");
   }
   /**
    * Returns the constant absolute error.
    * @return The constant absolute error
    */
   public double getAbserrOfsset() {
      return abserrOffset;
   }
   
   /**
    * Returns a vector with the R-coordinates of the fluxloops.
    * @return The R-coordinates
    */
   public double[] getR() {
      update();
      return R;
   }
   /**
    * Returns a vector with the Z-coordinates of the fluxloops.
    * @return The Z-coordinates
    */
   public double[] getZ() {
      update();
      return Z;
   }
   /**
    * Returns a vector with the data values at the current time.
    * @return Vector with data values
    */
   public double[] getData() {
      update();
      return data;
   }

   /**
    * Returns a vector with the variances of all fluxloops.
    * @return The variances
    */
   public double[] getVariance() {
      update();
      return variance;
   }
   /**
    * Returns a vector with the names of the fluxloops
    * @return String[] with names of fluxloops
    */
   public String[] getNames() {
      update();
      return names;
   }
   /**
    * Sets the enable request of each fluxloop.
    * @param enableRequest The request for each fluxloop
    */
   public void setEnableRequest(int[] enableRequest) {
      // update() runs first because enable is null until loadDiagnostics has run.
      update();
      enable.setEnableRequest(enableRequest);
      enable.updateEnable();
      setChanged();
   }
   /**
    * Sets the same request for all fluxloops.
    * @param enableRequestForAll The request for all fluxloops
    */
   public void setEnableRequest(int enableRequestForAll) {
      update();
      enable.setEnableRequest(OneLiners.fillIntArray(enableRequestForAll, enable.getNumChannels()));
      enable.updateEnable();
      setChanged();
   }
   /**
    * Sets the request to <code>request<code> of channel at index <code>index<code>.
    * @param index The index of the fluxloop
    * @param request The request
    */
   public void setEnableRequest(int index, int request) {
      update();
      // The current request array is changed at one position and passed back so updateEnable
      // recomputes from it; an index outside 0..channels-1 throws.
      int[] enableRequest = enable.getEnableRequest();
      enableRequest[index] = request;
      enable.setEnableRequest(enableRequest);
      enable.updateEnable();
      setChanged();
   }
   /**
    * Sets the request to <code>request<code> of channel with a given <code>name<code>.
    * @param name The name of the fluxloop
    * @param request The request
    */
   public void setEnableRequest(String name, int request) {
      update();
      setEnableRequest(magneticDiagnosticsDataSource.getFluxloopIndex(name), request);
   }
   /**
    * Sets the request to <code>request<code>[i] of channel with a given <code>name[i]<code>.
    * @param name The name of the fluxloop
    * @param request The request
    */
   public void setEnableRequest(String[] name, int[] request) {
      // request needs at least name.length entries; each name is resolved to an index through the
      // data source.
      for (int i = 0; i < name.length; i++) {
         setEnableRequest(name[i], request[i]);
      }
   }
   /**
    * Gets a boolean[] for the fluxloops which are enabled
    * @return The enable-state of all fluxloops
    */
   public boolean[] getEnable() {
      update();
      return enable.getEnable();
   }
   /**
    * Updates the diagnostics.
    */
   protected void loadDiagnostics() {
      seed.ws.diagnostics.types.FluxLoop[] fluxloops = magneticDiagnosticsDataSource.getFluxloops();
      R = new double[fluxloops.length];
      Z = new double[fluxloops.length];
      names = new String[fluxloops.length];
      for (int i = 0; i < fluxloops.length; i++) {
         R[i] = fluxloops[i].getRadius();
         Z[i] = fluxloops[i].getCentre().getZ();
         // Keeps only the text after the last dot, e.g. "a.b.c" becomes "c"; a name without dots
         // is kept whole.
         String[] nameParts = fluxloops[i].getName().split("\\."); // Clean up name
         names[i] = nameParts[nameParts.length - 1];
      }
      // Clearing data makes updateState call updateData in the same pass, so data and variances
      // match the freshly loaded channel set.
      data = null;

      // offer same enable-settings as MagneticDiagnosticsDataSource
      ChannelDataEnable newEnable = magneticDiagnosticsDataSource.createFluxloopsChannelDataEnable();
      // An existing enable is kept while the channel count is unchanged, so user requests survive
      // a reload; a new count replaces it with the data source's settings.
      if (enable == null || enable.getNumChannels() != newEnable.getNumChannels()) {
         enable = newEnable;
      }
   }
   /**
    * Updates the data and the variances.
    */
   protected void updateData(double time) {
      // Load or update data.
      data = magneticDiagnosticsDataSource.getPreparedFluxloopSignals(time);
      // These sigmas only serve to flag NaN channels; the variance below is built from
      // abserrOffset and relerr instead.
      double[] sigma = magneticDiagnosticsDataSource.getPreparedFluxloopSigmas(time);

      // Update channel data enable
      int[] status = enable.getStatus();
      int[] initialStatus = magneticDiagnosticsDataSource.createFluxloopsChannelDataEnable().getStatus();
      for (int i = 0; i < data.length; i++) {
         // A channel whose signal or sigma is NaN gets status 4 before updateEnable recomputes the
         // enable state; once valid again at this time it gets back its initial status.
         if (Double.isNaN(data[i]) || Double.isNaN(sigma[i])) status[i] = 4;
         else if (status[i] == 4) status[i] = initialStatus[i];
      }
      enable.setStatus(status);
      enable.updateEnable();

      // Load or update the variances.
      variance = new double[data.length];
      biasMean = new double[data.length];
      biasVariance = new double[data.length];

      double sigmaScaling = magneticDiagnosticsDataSource.getSigmaScalingFactorFluxloops();
      for (int i = 0; i < variance.length; i++) {
         // Variance is (sigmaScaling * (abserrOffset + relerr * |data|))^2; with scaling 1 and the
         // defaults, data 0.5 gives (0.005 + 0.01)^2 = 2.25e-4.
         variance[i] = Math.pow(sigmaScaling * (abserrOffset + relerr * Math.abs(data[i])), 2);
         // Every channel gets the same bias variance, 0.01 for the default biasSigma of 0.1;
         // biasMean keeps the zeros it was created with.
         biasVariance[i] = biasSigma * biasSigma;
      }
   }

   public double[] getBiasMean() {
      update();
      return biasMean;
   }

   public double[] getBiasVariance() {
      update();
      return biasVariance;
   }

   public void setBiasSigma(double biasSigma) {
      this.biasSigma = biasSigma;
      setChanged("biasSigma");
   }
   
   public void updateState() {
      // This check must come before the data check: loadDiagnostics clears data, which makes the
      // second branch run as well.
      if ((enable == null) || (isAncestorChanged("magneticDiagnosticsDataSource") || (isPropertyChanged("ok")))) {
         loadDiagnostics();
      }
      // A change of time or of any error setting recomputes data and variances without reloading
      // the geometry.
      if ((data == null) || (isAncestorChanged("time") || isPropertyChanged("relerr") || isPropertyChanged("abserrOffset") || isPropertyChanged("biasSigma"))) {
         updateData(time.getDouble());
      }
   }
   
   /**
    * User may reset enable request changes to value specified in JETMagneticDiagnosticsDataSource.
    */
   public void resetEnableReqestToDiagsDS() {
      // Replaces all user enable requests with the data source's; clearing data makes the next
      // update reload signals and variances.
      enable = magneticDiagnosticsDataSource.createFluxloopsChannelDataEnable();
      setChanged("enable");
      data = null;
   }
   
}
