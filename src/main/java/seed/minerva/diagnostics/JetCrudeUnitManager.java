/*
 * Keeps scale factors for named physical quantities in a Properties table seeded with six
 * defaults. It records every quantity read through getUnit, and once a quantity has been read,
 * setUnit no longer changes it.
 */
package seed.minerva.diagnostics;

import java.util.HashSet;
import java.util.Properties;

public class JetCrudeUnitManager implements UnitManager
{
  Properties units = new Properties();
  HashSet<String> unitsInUse = new HashSet<String>();

  public JetCrudeUnitManager()
  {
    units.setProperty("ElectronDensity", "1e19");
    units.setProperty("ElectronTemperature", "1000");
    units.setProperty("Current", "1000");
    units.setProperty("Wavelength", "1e-9");
    units.setProperty("ffPrime", "1e11");
    units.setProperty("pPrime", "1e5");
  }

  public double getUnit(String quantity, double defaultUnit)
  {
    // A non-NaN default is stored only when the quantity has no entry, so an existing entry wins.
    // With NaN and no entry, getProperty returns null and parseDouble throws NullPointerException.
    if ( !Double.isNaN(defaultUnit) && units.getProperty(quantity) == null )
      units.setProperty(quantity, Double.toString(defaultUnit));
    // The quantity is marked in use before parsing, so even a failed read blocks later setUnit
    // changes.
    unitsInUse.add(quantity);
    return Double.parseDouble(units.getProperty(quantity));
  }

  public double getUnit(String quantity)
  {
    return getUnit(quantity, Double.NaN);
  }

  public double setUnit(String quantity, double unit)
  {
    // A unit changes only until it has been read through getUnit; once in use the stored value is
    // returned unchanged.
    if ( !unitsInUse.contains(quantity) )
    {
      units.setProperty(quantity, Double.toString(unit));
      return unit;
    }
    else
      return Double.parseDouble(units.getProperty(quantity));
  }
}
