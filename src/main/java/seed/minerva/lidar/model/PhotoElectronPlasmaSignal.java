/*
 * Turns plasma profiles into the LIDAR photoelectron signal expected along one line of sight, for
 * each spectral channel. updateState samples the chord given by lineOfSightCoords into points
 * about losDl apart. It evaluates vignetting, electron density and temperature at those points,
 * and it caches window transmission, sensitivities, laser energy and the scaling constant from the
 * connected inputs. Each cached input that changes sets losPhotoElecs to null, and calcScattering
 * then rebuilds the result by interpolating the Thomson scattering table in log temperature. The
 * public getters call update() first and return the cached arrays themselves.
 */
package seed.minerva.lidar.model;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.diagnostics.UnitManager;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarND;

/**
 * {@summary A plasma signal profile in the form expected for detection
 * by a LIDAR system if it was able to give a constant response at all radii.
 * The signal is computed in photoelectrons per unit length (m). }
 */
public class PhotoElectronPlasmaSignal extends StateFullNodeImpl implements DoubleMatrix {
    
    public static final String defaultName = "PhotoElectronPlasmaSignal";
    
    ScalarND electronDensity;
    ScalarND electronTemperature;
    DoubleValue laserEnergy;
    ScalarND vignetting;
    DoubleValue uberConst;
    DoubleArray windowTransmission;
    DoubleMatrix thomsonScatteringTable;
    DoubleArray relativeSensitivity;
    DoubleMatrix lineOfSightCoords;
    /**
     * Registered with the optional flag set, so each of these may be null; updateState tests each
     * before use, and a gradient without a pivot radius throws.
     */
    DoubleValue vignettingShift;
    DoubleValue vignettingAdjustGradient;
    DoubleValue vignettingAdjustPivotR;
    
    

    /**
     * Path integration step in metres
     */
    private double losDl = 0.005;
    
    /**
     * Scattering table taken from thomsonScatteringTable: [0][0] is the log-temperature step used
     * to pick a column, and rows 1 to nCh hold one channel each, so nCh is the row count minus
     * one.
     */
    private double [][] table;
    private int nCh;
    private double [] losR;
    private double [] losZ;
    /**
     * Distance of each line-of-sight point past the backwall point, negative before it; it is also
     * row 0 of the returned matrix and sets the length of the result rows.
     */
    private double [] losDistFromBackwall;
    /**
     * Cached result, with one row per channel and one column per line-of-sight point; null means
     * stale and is what triggers calcScattering.
     */
    private double [][] losPhotoElecs;
    private double [] losNe;
    private double [] losTe;
    private double [] losVignet;
    private int nLos;
    /**
     * Loaded only when isAncestorChanged reports a change for their input; unlike table and losR,
     * they have no null check of their own.
     */
    private double [] winTrans;
    private double [] relSens;
    private double laserEng;
    private double U;
    
    public PhotoElectronPlasmaSignal() {
        this(defaultName);
    }
    
    /**
     * Reads R from row 0 and Z from row 1 of lineOfSightCoords, with the columns being start, end
     * and backwall. The point count rounds the chord length down in steps of losDl and adds one,
     * so the real spacing is at least losDl: a 1.003 m chord with losDl 0.005 gives 201 points
     * 0.005015 m apart.
     */
    private void createLOS() {
        double [][] losCoords = lineOfSightCoords.getDoubleMatrix();
        double r0 = losCoords[0][0];
        double r1 = losCoords[0][1];
        double rBackwall = losCoords[0][2];
        double z0 = losCoords[1][0];
        double z1 = losCoords[1][1];
        double zBackwall = losCoords[1][2];
        double losLength = Math.sqrt( (r1-r0)*(r1-r0) + (z1-z0)*(z1-z0));
        nLos = (int)(losLength / losDl) + 1;
        losR = new double[nLos];
        losZ = new double[nLos];
        losDistFromBackwall = new double[nLos];
        double dR = (r1 - r0) / (nLos-1);
        double dZ = (z1 - z0) / (nLos-1);
        double lBackwall = Math.sqrt((rBackwall - r0)*(rBackwall - r0) +
                (zBackwall - z0)*(zBackwall - z0));
        for(int i = 0; i < nLos; i++) {
            losR[i] = r0 + i*dR;
            losZ[i] = z0 + i*dZ;
            // Distance from the start point is i times the step length; subtracting the
            // start-to-backwall distance puts zero at the backwall, so a backwall 0.8 m from the
            // start gives -0.8 at i = 0.
            double l = Math.sqrt(i*i*(dR*dR + dZ*dZ));
            losDistFromBackwall[i] = l - lBackwall;
        }
    }

    /**
     * Binds each input to the field of the same name via getField; the boolean flag is false for
     * the nine required inputs and true for the three vignetting adjustments.
     */
    public PhotoElectronPlasmaSignal(String name) {
        super(name);
        addConnectionPoint(new ConnectionPoint("laserEnergy", DoubleValue.class, false,
                getField("laserEnergy")));
        addConnectionPoint(new ConnectionPoint("vignetting", ScalarND.class, false,
                getField("vignetting")));
        addConnectionPoint(new ConnectionPoint("electronDensity", ScalarND.class, false,
                getField("electronDensity")));
        addConnectionPoint(new ConnectionPoint("electronTemperature", ScalarND.class, false,
                getField("electronTemperature")));
        addConnectionPoint(new ConnectionPoint("uberConst", DoubleValue.class, false,
                getField("uberConst")));
        addConnectionPoint(new ConnectionPoint("windowTransmission", DoubleArray.class, false,
                getField("windowTransmission")));
        addConnectionPoint(new ConnectionPoint("thomsonScatteringTable", DoubleMatrix.class, false,
                getField("thomsonScatteringTable")));
        addConnectionPoint(new ConnectionPoint("relativeSensitivity", DoubleArray.class, false,
                getField("relativeSensitivity")));
        addConnectionPoint(new ConnectionPoint("lineOfSightCoords", DoubleMatrix.class, false,
                getField("lineOfSightCoords")));
        addConnectionPoint(new ConnectionPoint("vignettingShift", DoubleValue.class, true, getField("vignettingShift")));
        addConnectionPoint(new ConnectionPoint("vignettingAdjustGradient", DoubleValue.class, true, getField("vignettingAdjustGradient")));
        addConnectionPoint(new ConnectionPoint("vignettingAdjustPivotR", DoubleValue.class, true, getField("vignettingAdjustPivotR")));
    }
    
    /**
     * Is reached only when losPhotoElecs is null, so the rows start as a freshly allocated zero
     * array, which is why the in-range branch can use += like an assignment.
     */
    private void calcScattering() {
        
        double logTeTableParam = table[0][0];

        if(losPhotoElecs == null) {
            losPhotoElecs = new double[nCh][losDistFromBackwall.length];
        }
        
        // Interpolate the scattering table in log(Te) for each line of sight point
        for(int i = 0; i < nLos; i++) {
            // ln(Te) divided by the table step gives a fractional column. With step 0.1 and Te
            // 100, ln(100) ≈ 4.605 gives teIdx 46.05, so j = 46, f = 0.05, and the value is 0.95
            // of column 47 plus 0.05 of column 48 of the channel row.
            double teIdx = Math.log(losTe[i]) / logTeTableParam;
            int j = (int)Math.floor(teIdx);
            double f = teIdx - j;
            // At or beyond the last usable column, the point is set to infinity for every channel
            // and an error is printed; below column 1, which with a positive step includes any Te
            // of one or less, it is set to zero.
            if(j >= table[0].length - 2) {
                System.err.println("Temperature table overrun: losTe[" + i + "] = " + losTe[i]);
                j = 0;
                f = 0.0;
                for(int ch = 0; ch < nCh; ch++) {
                    losPhotoElecs[ch][i] = Double.POSITIVE_INFINITY;
                }
            } else if(j < 1) {
                for(int ch = 0; ch < nCh; ch++) {
                    losPhotoElecs[ch][i] = 0.0;
                }
            } else {
                for(int ch = 0; ch < nCh; ch++) {
                    losPhotoElecs[ch][i] += U * laserEng * losNe[i] *
                            ( (1.0 - f) * table[ch + 1][j + 1]
                            + f * table[ch + 1][j + 2]);
                }
            }
            
            // Applied to every point whatever branch it took: scale by the path step, the
            // vignetting at that point, and the channel's window transmission and relative
            // sensitivity, then clamp negatives to zero.
            for(int ch = 0; ch < nCh; ch++) {
                double v = losVignet[i];
                losPhotoElecs[ch][i] *= losDl;
                losPhotoElecs[ch][i] *= v;
                losPhotoElecs[ch][i] *= winTrans[ch];
                losPhotoElecs[ch][i] *= relSens[ch];
                if(losPhotoElecs[ch][i] < 0.0) {
                    losPhotoElecs[ch][i] = 0.0;
                }
            }
        }
    }

    @Override
    public void updateState() {
        // Order matters here. The table sets nCh, which is used when allocating the result, and
        // the line of sight must exist before vignetting, density and temperature are evaluated on
        // its points, so rebuilding it nulls those arrays to force their blocks to run.
        if(table == null || isAncestorChanged("thomsonScatteringTable")) {
            table = thomsonScatteringTable.getDoubleMatrix();
            nCh = table.length - 1;
            losPhotoElecs = null;
        }
        if(losR == null || isAncestorChanged("lineOfSightCoords") ||
                isPropertyChanged("losDl") || losDistFromBackwall == null) {
            createLOS();
            losNe = null;
            losTe = null;
            losVignet = null;
        }
        if(losVignet == null || isAncestorChanged("vignetting") ||
                vignettingShift != null && isAncestorChanged("vignettingShift") ||
                vignettingAdjustPivotR != null && isAncestorChanged("vignettingAdjustPivotR") ||
                vignettingAdjustGradient != null && isAncestorChanged("vignettingAdjustGradient")) {
            // The vignetting profile is evaluated at R minus the optional shift; the coordinates
            // are passed as R, a zero middle coordinate and Z, as for density and temperature.
            double [] vigR = losR;                        
            if(vignettingShift != null) {
                double Rshift = vignettingShift.getDouble();
                vigR = new double[losR.length];
                for(int i = 0; i < losR.length; i++) {
                    vigR[i] = losR[i] - Rshift;
                }
            }
            losVignet = vignetting.eval(new double[][]{ vigR, new double[nLos], losZ});
            if(vignettingAdjustGradient != null) {
                if(vignettingAdjustPivotR == null) {
                    throw new RuntimeException("Must have both or niether vignettingAdjustGradient and vignettingAdjustPivotR");
                }
                double R0 = vignettingAdjustPivotR.getDouble();
                double grad = vignettingAdjustGradient.getDouble();
                for(int i = 0; i < losR.length; i++) {
                    // Linear tilt about the pivot radius: with pivot 1.0, gradient 0.5 and R 1.2
                    // the factor is 1 + 0.2 × 0.5 = 1.1, and points inside the pivot are reduced.
                    losVignet[i] *= 1.0 + ((losR[i] - R0) * grad);
                }
            }
            losPhotoElecs = null;
        }
        if(isAncestorChanged("windowTransmission")) {
            winTrans = windowTransmission.getDoubleArray();
            losPhotoElecs = null;
        }
        if(isAncestorChanged("relativeSensitivity")) {
            relSens = relativeSensitivity.getDoubleArray();
            losPhotoElecs = null;
        }
        if(isAncestorChanged("laserEnergy")) {
            laserEng = laserEnergy.getDouble();
            losPhotoElecs = null;
        }
        if(isAncestorChanged("uberConst")) {
            // A negative constant is clamped to zero before calcScattering multiplies by it.
            U = uberConst.getDouble();
            if(U < 0.0) {
                U = 0.0;
            }
            losPhotoElecs = null;
        }
        if(losNe == null || isAncestorChanged("electronDensity") ||
                isAncestorChanged("electronTemperature")) {
            double [][] losCoords = new double [][] {
                losR,
                new double[nLos],
                losZ
            };
            losNe = electronDensity.eval(losCoords);
            losTe = electronTemperature.eval(losCoords);
            // Both profiles are evaluated on the line-of-sight points and multiplied by the
            // UnitManager factors for ElectronDensity and ElectronTemperature, so the table lookup
            // works on the converted temperature.
            UnitManager unitMan = ServiceManager.getInstance().getUnitManager();
            double neUnit = unitMan.getUnit("ElectronDensity");
            double TeUnit = unitMan.getUnit("ElectronTemperature");
            for(int i = 0; i < losNe.length; i++) {
                losNe[i] *= neUnit;
                losTe[i] *= TeUnit;
            }
            losPhotoElecs = null;
      }
        // Any invalidation above leaves losPhotoElecs null, so the scattering result is rebuilt at
        // most once per update.
        if(losPhotoElecs == null) {
            calcScattering();
        }
    }
    
    @Override
    public void tidyUpState() {
        super.tidyUpState();
        
        losPhotoElecs = null;
        losNe = null;
        losTe = null;
        losVignet = null;
        losR = null;
        losZ = null;
        losDistFromBackwall = null;
        
        table = null;
    }
    
    /**
     * Get the matrix of photoelectrons per metre
     * @return the signal
     */
    @Override
    public double [][] getDoubleMatrix() {
        // Row 0 is the distance-from-backwall array and rows 1 to nCh are the cached channel rows;
        // only the outer array is new, and the rows are the same arrays this node holds.
        update();
        double [][] ret = new double[nCh + 1][];
        ret[0] = losDistFromBackwall;
        System.arraycopy(losPhotoElecs, 0, ret, 1, nCh);
        return ret;
    }
    
    /**
     * Get the R position in metres of each photoelectron result
     */
    public double [] getLosR() {
        update();
        return losR;
    }

    /**
     * Get the Z position in metres of each photoelectron result
     */
    public double [] getLosZ() {
        update();
        return losZ;
    }

    /**
     * Get the density used for each value of the photoelectron 
     * calculations
     */
    public double [] getLosNe() {
        update();
        return losNe;
    }

    /**
     * Get the temperature used for each value of the photoelectron
     * calculations
     */
    public double [] getLosTe() {
        update();
        return losTe;
    }
    
    /**
     * Set the steps to take along the line of sight for the integration
     * in metres.
     *   
     * @param losDl the step length
     */
    public void setLosDl(double losDl) {
        // Marking losDl as changed makes the next update call createLOS and recompute everything
        // that depends on the points.
        setChanged("losDl");
        this.losDl = losDl;
    }

    public double getLosDl(double losDl) {
        return this.losDl;
    }

}
