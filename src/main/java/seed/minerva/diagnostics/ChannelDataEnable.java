/*
 * Decides per channel whether a diagnostic channel is enabled, using two parallel int arrays: a
 * requested mode (ON, OFF, AUTOMATIC) and a data status (DATA_NOT_PRESENT, DATA_NOT_VALID,
 * DATA_VALID). The setters store the given arrays by reference and do not recompute anything.
 * updateEnable must be called after either array changes; it rebuilds the boolean enable array
 * that the getEnable methods return.
 */
package seed.minerva.diagnostics;

import seed.minerva.MinervaRuntimeException;

public class ChannelDataEnable
{
  boolean[] enable;
  int[] enableRequest;
  int[] status;

  public static final int ON = 1;
  public static final int OFF = 2;
  public static final int AUTOMATIC = 3;
  public static final int DATA_NOT_PRESENT = 4;
  public static final int DATA_NOT_VALID = 5;
  public static final int DATA_VALID = 6;

  public ChannelDataEnable()
  {
  }

  public ChannelDataEnable(int channels)
  {
    setDefaults(channels);
  }

  public ChannelDataEnable(int[] enableRequest, int[] status)
  {
    setEnableRequest(enableRequest);
    setStatus(status);
    updateEnable();
  }

  public void setDefaults(int channels)
  {
    enableRequest = new int[channels];
    status = new int[channels];

    for ( int i = 0; i < channels; i++ )
    {
      enableRequest[i] = AUTOMATIC;
      status[i] = DATA_VALID;
    }

    updateEnable();
  }

  public void setNumChannels(int numChannels)
  {
    // Resets to defaults only when nothing is set yet or the length differs, so calling it with
    // the current count keeps the existing requests and statuses.
    if ( enableRequest == null || enableRequest.length != numChannels )
      setDefaults(numChannels);
  }

  public int getNumChannels()
  {
    if ( enableRequest == null )
      throw new MinervaRuntimeException("Number of channels not yet defined");
    return enableRequest.length;
  }

  public void updateEnable()
  {
    if ( enableRequest == null || status == null
        || enableRequest.length != status.length )
      throw new MinervaRuntimeException(
          "enableRequest and/or status arrays not properly set.");

    enable = new boolean[enableRequest.length];

    for ( int i = 0; i < enable.length; i++ )
    {
      // A channel is enabled when it is requested ON and its data is present at all (even if not
      // valid), or when it is AUTOMATIC and the data is DATA_VALID. For example, ON with
      // DATA_NOT_VALID gives true, AUTOMATIC with DATA_NOT_VALID gives false, and OFF gives false
      // for every status.
      enable[i] = ( ( status[i] != DATA_NOT_PRESENT ) && ( enableRequest[i] == ON ) )
          || ( ( status[i] == DATA_VALID ) && ( enableRequest[i] == AUTOMATIC ) );
    }
  }

  public int[] getEnableRequest()
  {
    return enableRequest;
  }

  public void setEnableRequest(int[] enableRequest)
  {
    this.enableRequest = enableRequest;
  }

  public int[] getStatus()
  {
    return status;
  }

  public void setStatus(int[] status)
  {
    this.status = status;
  }

  public boolean[] getEnable()
  {
    return enable;
  }

  public boolean getEnable(int channelNum)
  {
    return enable[channelNum];
  }

  public int getEnableRequest(int channelNum)
  {
    return enableRequest[channelNum];
  }

  public int getStatus(int channelNum)
  {
    return status[channelNum];
  }

}
