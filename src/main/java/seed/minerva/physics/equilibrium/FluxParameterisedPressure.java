/*
 * Computes total pressure on a normalised-flux coordinate as electron pressure plus ion pressure.
 * eval forms the electron pressure from the density and temperature functions times unit factors
 * and a fixed constant. It then picks the first connected ion input in a set order. An ion
 * pressure function is used directly. Otherwise an ion temperature is taken from an ion
 * temperature function, a Ti/Te profile or a single Ti/Te value, and with none of them it falls
 * back to Te. The ion pressure is built from that temperature and the ion density, or the electron
 * density if no ion density is connected.
 */
package seed.minerva.physics.equilibrium;

import oneLiners.OneLiners;

import seed.minerva.ConnectionPoint;
import seed.minerva.NodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.diagnostics.UnitManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.ScalarFunction1D;

/**
 * Calculates the total (electron plus ion) pressure from density and
 * temperature profiles.
 */
public class FluxParameterisedPressure extends NodeImpl implements ScalarFunction1D {

  private static String defaultName = "FluxParameterisedPressure";
  /**
   * Multiplies the density-times-temperature product after both are scaled by their units.
   */
  private static final double keVPerMeterCubedToPascals = 1.6e-19;
    
  private double neUnit;
  /**
   * Scale factors for density and temperature; the ion terms reuse them too.
   */
  private double TeUnit;
  
  ScalarFunction1D electronDensity;
  ScalarFunction1D electronTemperature;
  DoubleValue TiTeRatioValue;
  ScalarFunction1D TiTeRatioProfile; 
  ScalarFunction1D ionDensity;
  ScalarFunction1D ionTemperature;
  ScalarFunction1D ionPressure;
  
  public FluxParameterisedPressure(){
    this(defaultName);
  }
  
  
  public FluxParameterisedPressure(String name) {
    super(name);
    addConnectionPoint(new ConnectionPoint(
        "electronDensity",ScalarFunction1D.class, false, getField("electronDensity")));
    addConnectionPoint(new ConnectionPoint(
        "electronTemperature",ScalarFunction1D.class, false, getField("electronTemperature")));
    addConnectionPoint(new ConnectionPoint(
        "ionDensity",ScalarFunction1D.class, true, getField("ionDensity")));
    addConnectionPoint(new ConnectionPoint(
        "ionTemperature",ScalarFunction1D.class, true, getField("ionTemperature")));
    addConnectionPoint(new ConnectionPoint(
        "ionPressure",ScalarFunction1D.class, true, getField("ionPressure")));
    addConnectionPoint(new ConnectionPoint(
        "TiTeRatioProfile",ScalarFunction1D.class, true, getField("TiTeRatioProfile")));
    addConnectionPoint(new ConnectionPoint(
        "TiTeRatioValue",DoubleValue.class, true, getField("TiTeRatioValue")));
    
    UnitManager unitMan = ServiceManager.getInstance().getUnitManager();
    
    neUnit = unitMan.getUnit("ElectronDensity");
    TeUnit = unitMan.getUnit("ElectronTemperature");
  }
  
  @Override
  public double[] eval(double[] x) {
    // Output has one pressure value per input coordinate, and every connected function is
    // evaluated on the same points.
    int n = x.length;
    
    double [] ne = electronDensity.eval(x);
    double [] Te = electronTemperature.eval(x);    
    double [] Pe = new double[n];
    for (int i = 0; i < n; i++) {
      Pe[i] = ne[i]*neUnit*(Te[i]*TeUnit)*keVPerMeterCubedToPascals;
    }
    
    double [] Pi = null;
    double [] Ti = null;
    // The first non-null input wins. For example, with ionTemperature connected, any Ti/Te ratio
    // inputs are ignored.
    if( ionPressure != null ){
      // Used as returned, with no unit or constant applied, unlike the pressures built here.
      Pi = ionPressure.eval(x);
    } else if( ionTemperature != null ){
      Ti = ionTemperature.eval(x);
    } else if( TiTeRatioProfile != null ) {
      double [] TiTe = TiTeRatioProfile.eval(x);
      Ti = OneLiners.arrayOp("*", Te, new Object [] { TiTe });
    } else if( TiTeRatioValue != null) {
      // A single ratio of 2 gives Ti = 2·Te, and with no ion density this makes Pi = 2·Pe.
      Ti = OneLiners.arrayMultiply(Te, TiTeRatioValue.getDouble());
    } else {
      // The same array object as Te is shared, and it is only read afterwards.
      Ti = Te; //assume Ti = Te
    }
    
    if( Pi == null && Ti != null){
      // Without an ion density the electron density is used, scaled by the electron density unit.
      double [] Ni = ionDensity != null ? ionDensity.eval(x) : ne;
      Pi = new double[n];
      for (int i = 0; i < n; i++) {
        Pi[i] = Ni[i]*neUnit*(Ti[i]*TeUnit)*keVPerMeterCubedToPascals;
      }
    }
    
    // Adds the two pressures point by point.
    return OneLiners.arrayOp("+", Pe, new Object [] { Pi });
  }
}
