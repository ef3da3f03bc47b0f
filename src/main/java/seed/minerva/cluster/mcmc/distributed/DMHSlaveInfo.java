/*
 * A slave's handshake flags and assigned heat, read and written under that SlaveInfo's lock.
 */
package seed.minerva.cluster.mcmc.distributed;

public class DMHSlaveInfo
{
  boolean dmhStartSent = false, dmhRunning = false;
  boolean hasInitCov = false, initCovSent = false;
  double heat;
}
