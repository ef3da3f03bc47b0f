package seed.minerva.diagnostics.magnetics;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ChannelDataEnable;
import seed.minerva.nodetypes.DoubleValue;
import seed.ws.diagnostics.types.HallProbe2D;

/**
 * Supplies Hall probe geometry (R, Z, poloidal and toroidal angle), names, data at the current
 * time, variances and bias priors from the JET magnetics data source. Getters call update() first
 * and return the internal arrays, not copies.
 */
public class HallProbes2DDataSourceJET2 extends StateFullNodeImpl {
   
   JETMagneticDiagnosticsDataSource magneticDiagnosticsDataSource;
   
   DoubleValue time;
   
   double relerr = 0.02;
   
   double abserrOffset = .005;
   
   double biasSigma = 0.1;

   ChannelDataEnable enable;

   double[] R;

   double[] Z;
   
   double[] poloidalAngle;
   
   double[] toroidalAngle;
   
   double[] data;

   double[] variance;

   String[] names;
   
   double[] biasMean;

   double[] biasVariance;

   public HallProbes2DDataSourceJET2() {
      this("JET hallprobe data");
   }

   public HallProbes2DDataSourceJET2(String name) {
      super(name);
      addConnectionPoint(new ConnectionPoint("magneticDiagnosticsDataSource", JETMagneticDiagnosticsDataSource.class, false, getField("magneticDiagnosticsDataSource")));
      addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, getField("time")));
   }
   
   /**
    * Returns a double[] of times for the specified hallprobe from the method
    * getPreparedTimeVector of JETMagneticDiagnosticsDataSource, i.e., it calls
    * <code>return magneticDiagnosticsDataSource.getPreparedTimeVector();</code>.
    * @param hallprobeIndex Index of the hallprobe.
    * @return times
    */
   public double[] getTime(int hallprobeIndex) {
      update();
      return magneticDiagnosticsDataSource.getPreparedTimeVector();
   }
   
   /**
    * Returns a double[] of data for the specified hallprobe from the method
    * getPreparedHallprobeSignal of JETMagneticDiagnosticsDataSource, i.e., it
    * calls <code>return magneticDiagnosticsDataSource.getPreparedHallprobeSignal(hallprobeIndex);</code>.
    * @param hallprobeIndex The index of the hallprobe
    * @return data
    */
   public double[] getData(int hallprobeIndex) {
      update();
      return magneticDiagnosticsDataSource.getPreparedHallprobeSignal(hallprobeIndex);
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
    * Returns a vector with the R-coordinates of the hallprobes.
    * @return The R-coordinates
    */
   public double[] getR() {
      update();
      return R;
   }
   /**
    * Returns a vector with the Z-coordinates of the hallprobes.
    * @return The Z-coordinates
    */
   public double[] getZ() {
      update();
      return Z;
   }
   /**
    * Returns a vector with the poloidal angles of the hallprobes.
    * @return The poloidal angles
    */
   public double[] getPoloidalAngle() {
      update();
      return poloidalAngle;
   }
   /**
    * Returns a vector with the toroidal angles of the hallprobes.
    * @return The toroidal angles
    */
   public double[] getToroidalAngle() {
      update();
      return toroidalAngle;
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
    * Returns a vector with the variances of all hallprobes.
    * @return The variances
    */
   public double[] getVariance() {
      update();
      return variance;
   }
   /**
    * Returns a vector with the names of the hallprobes
    * @return String[] with names of hallprobes
    */
   public String[] getNames() {
      update();
      return names;
   }
   /**
    * Sets the enable request of each hallprobe.
    * @param enableRequest The request for each hallprobe
    */
   public void setEnableRequest(int[] enableRequest) {
      // update() runs first because enable is null until loadDiagnostics has run.
      update();
      enable.setEnableRequest(enableRequest);
      enable.updateEnable();
      setChanged();
   }
   /**
    * Sets the same request for all hallprobes.
    * @param enableRequestForAll The request for all hallprobes
    */
   public void setEnableRequest(int enableRequestForAll) {
      update();
      enable.setEnableRequest(OneLiners.fillIntArray(enableRequestForAll, enable.getNumChannels()));
      enable.updateEnable();
      setChanged();
   }
   /**
    * Sets the request to <code>request<code> of channel at index <code>index<code>.
    * @param index The index of the hallprobe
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
    * Sets the request to <code>request[i]<code> of channel with a given name <code>name[i]<code>.
    * @param name The name of the hallprobe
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
    * Sets the request to <code>request<code> of channel with a given name <code>name<code>.
    * @param name The name of the hallprobe
    * @param request The request
    */
   public void setEnableRequest(String name, int request) {
      update();
      setEnableRequest(magneticDiagnosticsDataSource.getHallprobeIndex(name), request);
   }
   /**
    * Gets a boolean[] for the hallprobes which are enabled
    * @return The enable-state of all hallprobes
    */
   public boolean[] getEnable() {
      update();
      return enable.getEnable();
   }
   /**
    * (Re)loads the diagnostics.
    */
   protected void loadDiagnostics() {

      HallProbe2D[] hallprobes = magneticDiagnosticsDataSource.getHallprobes();
      R = new double[hallprobes.length];
      Z = new double[hallprobes.length];
      poloidalAngle = new double[hallprobes.length];
      toroidalAngle = new double[hallprobes.length];
      names = new String[hallprobes.length];
      for (int i = 0; i < hallprobes.length; i++) {
         R[i] = hallprobes[i].getR();
         Z[i] = hallprobes[i].getZ();
         poloidalAngle[i] = hallprobes[i].getPoloidalAngle();
         toroidalAngle[i] = hallprobes[i].getToroidalAngle();
         // Keeps only the text after the last dot, e.g. "a.b.c" becomes "c"; a name without dots
         // is kept whole.
         String[] nameParts = hallprobes[i].getName().split("\\."); // Clean up name
         names[i] = nameParts[nameParts.length - 1];
      }

      // offer same enable-settings as MagneticDiagnosticsDataSource
      enable = magneticDiagnosticsDataSource.createHallprobesChannelDataEnable();
   }

   /**
    * Loads or updates the data.
    */
   protected void updateData(double time) {
      // Load or update data.
      data = magneticDiagnosticsDataSource.getPreparedHallprobeSignals(time);
      // These sigmas only serve to flag NaN channels; the variance below is built from
      // abserrOffset and relerr instead.
      double[] sigma = magneticDiagnosticsDataSource.getPreparedHallprobeSigmas(time);

      // Update channel data enable
      int[] status = enable.getStatus();
      int[] initialStatus = magneticDiagnosticsDataSource.createHallprobesChannelDataEnable().getStatus();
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

      double sigmaScaling = magneticDiagnosticsDataSource.getSigmaScalingFactorHallprobes();
      for (int i = 0; i < variance.length; i++) {
         // Variance is (sigmaScaling * (abserrOffset + relerr * |data|))^2; with scaling 2 and the
         // defaults, data 1.0 gives (2 * 0.025)^2 = 0.0025.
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
      // A reload replaces enable and all geometry arrays, so data and variances are recomputed
      // right away to match the new channel set.
      if (enable == null
            || isAncestorChanged("magneticDiagnosticsDataSource")
            || isPropertyChanged("ok")) {
         loadDiagnostics();
         updateData(time.getDouble());
      } else {
         //Already loaded magnetics.
         if ((isAncestorChanged("time") || isPropertyChanged("relerr") || isPropertyChanged("abserrOffset") || isPropertyChanged("biasSigma") || isPropertyChanged("enable"))) {
            updateData(time.getDouble());
         }
      }
   }
   
   /**
    * User may reset enable request changes to value specified in JETMagneticDiagnosticsDataSource.
    */
   public void resetEnableReqestToDiagsDS() {
      // Replaces all user enable requests with the data source's settings and clears data.
      enable = magneticDiagnosticsDataSource.createHallprobesChannelDataEnable();
      setChanged("enable");
      data = null;
   }
   
}
