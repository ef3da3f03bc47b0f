/*
 * Graph-model base for diagnostics that holds two Calendar values, a factual date and a
 * transaction date, through plain getters and setters, plus the same request and status codes as
 * ChannelDataEnable. Both dates stay null until they are set.
 */
package seed.minerva.diagnostics;

import java.util.Calendar;

import seed.minerva.GraphicalModel;

public class Diagnostic extends GraphicalModel
{
  Calendar factualDate;
  Calendar transactionDate;

  public static final int ON = 1;
  public static final int OFF = 2;
  public static final int AUTOMATIC = 3;
  public static final int DATA_NOT_PRESENT = 4;
  public static final int DATA_NOT_VALID = 5;
  public static final int DATA_VALID = 6;

  public Diagnostic(String friendlyName)
  {
    super(friendlyName);
  }

  public void setFactualDate(Calendar factualDate)
  {
    this.factualDate = factualDate;
  }

  public Calendar getFactualDate()
  {
    return factualDate;
  }

  public void setTransactionDate(Calendar transactionDate)
  {
    this.transactionDate = transactionDate;
  }

  public Calendar getTransactionDate()
  {
    return transactionDate;
  }
}
