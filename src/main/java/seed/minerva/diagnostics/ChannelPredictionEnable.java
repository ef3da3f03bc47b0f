/*
 * Applies a looser channel rule for predictions: an ON channel is enabled whatever its status,
 * even DATA_NOT_PRESENT. AUTOMATIC still needs DATA_VALID, and OFF stays disabled.
 */
package seed.minerva.diagnostics;

import seed.minerva.MinervaRuntimeException;

public class ChannelPredictionEnable extends ChannelDataEnable
{
  public ChannelPredictionEnable()
  {
  }

  public void updateEnable()
  {
    if ( enableRequest == null || status == null
        || enableRequest.length != status.length )
      throw new MinervaRuntimeException(
          "enableRequest and/or status arrays not properly set.");

    enable = new boolean[enableRequest.length];

    for ( int i = 0; i < enable.length; i++ )
      enable[i] = ( ( ( enableRequest[i] == AUTOMATIC ) && ( status[i] == DATA_VALID ) ) ||
                  ( enableRequest[i] == ON ) );
  }
}
