/*
 * Holds the settings the master copies into each slave's DMH start request. Transfer and download
 * triggers are given as counts of accepts or attempts, or as times. Cold-chain downloads default
 * to far more frequent than hot ones. transferAcceptMode 3 turns on tempering driven by T and
 * nMinColdChains.
 */
package seed.minerva.cluster.mcmc.distributed;

public class DMHMasterConfig
{
  public int acceptsPerTransfer = 100;
  public int attemptsPerTransfer = 100000;
  public int timePerTransfer = 100;

  public int acceptsPerDownloadToMasterCold = 20;
  public int attemptsPerDownloadToMasterCold = 10000;
  public int timePerDownloadToMasterCold = 100;

  public int acceptsPerDownloadToMasterHot = 1000;
  public int attemptsPerDownloadToMasterHot = 100000;
  public int timePerDownloadToMasterHot = 5000;

  public int timePerStatsToMaster = 5000;
  
  public int transferAcceptMode;
  public boolean adaptProposal;
  public int maxFailedAttemptsBeforeProposalReset;
  public long maxFailureTimeBeforeProposalReset;
  public double T;
  public int nMinColdChains;
  
  public String localSamplesWritePrefix;
  public int samplesPerLocalWrite;
}
