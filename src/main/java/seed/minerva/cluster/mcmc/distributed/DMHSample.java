/*
 * One heat-1 position with its log probability and the remote ID of the slave that sent it, as
 * queued by the master.
 */
package seed.minerva.cluster.mcmc.distributed;

import java.io.Serializable;

public class DMHSample implements Serializable
{
  private static final long serialVersionUID = -683219813105068898L;
  
  public double[] pos;
  public double logP;
  public int slaveID;
}
