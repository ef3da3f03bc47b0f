/*
 * Runs a Metropolis-Hastings sampler whose chains execute on cluster slaves, with this master
 * coordinating them. The constructor registers the sampler as a master module, hands over the
 * graph and sends the proposal covariance. slaveStatusUpdate then moves each slave through a
 * handshake: eval check passed, initial covariance sent and acknowledged, then a start request
 * carrying a heat. Slaves report positions through moduleInstruction. Heat-1 positions become the
 * current pos and are queued as DMHSample objects, which iterate drains. Per-slave flags live in a
 * DMHSlaveInfo stored in SlaveInfo.moduleInfo, and they are read and written under the SlaveInfo's
 * monitor.
 */
package seed.minerva.cluster.mcmc.distributed;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import oneLiners.BinaryMatrixWriter;

import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.mcmc.GaussianProposal;
import seed.mcmc.GaussianProposalRMW;
import seed.mcmc.MetropolisHastingsSampler;
import seed.minerva.GraphicalModel;
import seed.minerva.LogPdfFunction;
import seed.minerva.cluster.common.MasterModule;
import seed.minerva.cluster.common.MinervaClusterMaster;
import seed.minerva.cluster.common.SlaveInfo;
import seed.minerva.cluster.comms.CommsLine2;

public class ClusterDistributedMetropolisHastingsSampler extends MetropolisHastingsSampler implements MasterModule
{
  /**
   * Returns this module's state for the slave. If moduleInfo is null or holds another type, it is
   * replaced by a fresh DMHSlaveInfo, so every handshake flag for that slave starts again from
   * false.
   */
  private DMHSlaveInfo getDMHSlaveInfo(SlaveInfo slave)
  {
    synchronized(slave)
    {
      if(slave.moduleInfo==null || !(slave.moduleInfo instanceof DMHSlaveInfo))
        slave.moduleInfo = new DMHSlaveInfo();
      return (DMHSlaveInfo) slave.moduleInfo;
    }
  }

  /**
   * Heat-1 samples are added in moduleInstruction and removed only in iterate. A concurrent queue
   * lets the two sides run on different threads.
   */
  private ConcurrentLinkedQueue<DMHSample> samps = new ConcurrentLinkedQueue<DMHSample>();
  /**
   * nColdChains counts start requests sent with heat 1 and nChainsStarted counts all start
   * requests. Neither is ever decremented, and together they set the heat of each new chain.
   */
  private int nColdChains,nChainsStarted;

  private MinervaClusterMaster master;
  private BinaryMatrixWriter dbgOut = null;

  private GraphicalModel g;
  private LogPdfFunction f;
  private OpFuncLinearTransform tf;

  private DMHMasterConfig cfg; 
  
  public ClusterDistributedMetropolisHastingsSampler(
      GraphicalModel g, LogPdfFunction f, OpFuncLinearTransform tf,
      GaussianProposal proposalDistribution, double[] pos, 
      MinervaClusterMaster master, DMHMasterConfig cfg)
  {
    super(tf, proposalDistribution, pos, null, true);
    this.cfg = cfg;
    this.g = g;
    this.f = f;
    this.tf = tf;
    this.master = master;
    master.registerModule(this);
    master.setGraph(g);
    master.forceGraphDistributionCheck();
    // Covers slaves that are already active. Slaves that qualify later get the covariance from
    // slaveStatusUpdate.
    distributeCov();
  }

  /**
   * Dispatches on the instruction code and returns r, which is false for code 4, code 13 and
   * unknown codes. Every call ends with slaveStatusUpdate, so a slave whose flags just changed can
   * move to its next handshake step at once.
   */
  @Override
  public boolean moduleInstruction(byte insCode, SlaveInfo slave, ByteBuffer packet)
  {
    CommsLine2 comms = slave.comms;

    boolean r = false;
    switch(insCode)
    {
    case 4:
      System.out.println(comms.idStr()+": Slave sent us it's proposal covariance, for some reason.");
      r = false;
      break;

    case 3:
    {
      DMHPosTransfer posTransfer = new DMHPosTransfer();
      posTransfer.get(comms, packet);

      r = true;
      
      // Only an exact heat of 1 counts as a cold sample. Packets from hot chains are still fully
      // read, so the buffer position stays correct, and are then dropped.
      if(posTransfer.sourceChainHeat == 1)
      {
        pos = posTransfer.pos.clone();
        logValue = posTransfer.logP;
        
        DMHSample samp = new DMHSample();
        // The clone keeps the queued sample from sharing an array with pos, which the next
        // transfer replaces.
        samp.pos = pos.clone();
        samp.logP = logValue;
        samp.slaveID = slave.comms.getRemoteID();
        samps.offer(samp);

        accepted = true;
      }
    }
      break;

    case 10:
    {
      synchronized(slave)
      {
        DMHSlaveInfo dmhInfo = getDMHSlaveInfo(slave);
        // Setting dmhRunning and clearing dmhStartSent stops slaveStatusUpdate from sending this
        // slave another start request.
        dmhInfo.dmhRunning = true;
        dmhInfo.dmhStartSent = false;
      }
      System.out.println(slave.comms.idStr()+": Slave has started DMH.");
      r = true;
      break;
    }

    case 12:
      System.out.println(slave.comms.idStr()+": Slave sent us a transfer acknowledge for some reason.");
      r = true;
      break;

    case 13:
    {
      System.out.println(comms.idStr()+": Slave received initCov.");
      synchronized(slave)
      {
        DMHSlaveInfo dmhInfo = getDMHSlaveInfo(slave);
        // With hasInitCov set, the slaveStatusUpdate call at the end of this method can send the
        // start request right away.
        dmhInfo.initCovSent = false;
        dmhInfo.hasInitCov = true;
      }
      break;
    }

    case 14:
    {
      // These reads must follow the slave's stats layout field by field. The five ignored ints
      // keep the later fields aligned.
      long tSinceStart = packet.getLong();
      double logP = packet.getDouble();
      // Hot chain transfer counters, not reported
      packet.getInt();
      packet.getInt();
      packet.getInt();
      packet.getInt();
      packet.getInt();

      int nAttemptsDelta = packet.getInt();
      int nAcceptsDelta = packet.getInt();
      int nPosTransfersInDelta = packet.getInt();
      int nPosTransfersOutDelta = packet.getInt();
      int nPosTransfersInAcceptedDelta = packet.getInt();

      double h;
      synchronized(slave)
      {
        DMHSlaveInfo dmhInfo = getDMHSlaveInfo(slave);
        h = dmhInfo.heat;
      }
      // The ratios are divided as doubles, so a zero count prints NaN or Infinity instead of
      // throwing.
      System.out.println(comms.idStr()+"Slave Stats: "+
          "t="+(tSinceStart/1000)+
          "\tlogP= "+logP+"\tH="+h+
          "\tJMP:"+
          "\tatt="+nAttemptsDelta+
          "\tacc="+nAcceptsDelta+
          "\tacc/att="+((double)nAcceptsDelta/(double)nAttemptsDelta)+
          "\tXFER:"+
          "\tin="+nPosTransfersInDelta+
          "\tacc="+nPosTransfersInAcceptedDelta+
          "\tacc/in="+((double)nPosTransfersInAcceptedDelta/(double)nPosTransfersInDelta)+
          "\tout="+nPosTransfersOutDelta
          );

      if(dbgOut != null)
      {
        int c = 0;
        // Row layout: wall time, remote slave ID, logP written twice, then heat, giving the five
        // columns set in setSlaveInfoOutputFile.
        double[] r2 = new double[5];
        r2[c++] = System.currentTimeMillis();
        r2[c++] = comms.getRemoteID();
        r2[c++] = logP;
        r2[c++] = logP;
        r2[c++] = getDMHSlaveInfo(slave).heat;
        dbgOut.writeRow(r2);
      }
      break;
    }
    }
    slaveStatusUpdate(slave);
    return r;
  }

  public void iterate()
  {
    iterate(3000,100);
  }

  @Override
  public void shutdown()
  {
    if(dbgOut != null)
    {
      dbgOut.close();
      dbgOut = null;
    }
  }

  /**
   * A static field, so every instance shares it; it only times the phases logged by iterate.
   */
  public static long t00 = 0;
  // Blocks until maxTime has passed or maxSamps samples are queued
  public DMHSample[] iterate(long maxTime, int maxSamps)
  {
    master.getCommsManager().doCycleInThread(false);
    if(master.getDebugLevel() >= 3)
    {
      System.out.println("dmhMaster: Time spent outside master.refine() = "+((System.nanoTime() - t00)/1000)+" us.");
      t00 = System.nanoTime();
    }

    // On the first call with no check position, pos is forced inside the limits and registered
    // with its tf value. slaveStatusUpdate waits for slave.evalCheckedOK before doing anything for
    // a slave.
    if(master.getEvalCheckPos() == null)
    {
      f.forceIntoLimits(tf, pos,true,0.001);
      master.setEvalCheckOnGraphComplete(pos.clone(), tf.eval(pos), true);
    }

    t00 = System.nanoTime();
    List<SlaveInfo> slaves = master.getActiveSlaves();
    for(SlaveInfo slave : slaves)
      slaveStatusUpdate(slave);
    System.out.println("dmhMaster: Time spent in initial slave check = "+((System.nanoTime() - t00)/1000)+" us.");
    t00 = System.nanoTime();

    
    double t0 = System.currentTimeMillis();
    // Polls every 100 ms. With the defaults of iterate(), it returns after 3000 ms or once 100
    // samples are queued. On interrupt it stops early and restores the interrupt flag.
    while(System.currentTimeMillis() - t0 < maxTime && samps.size()<maxSamps)
    {
      try
      {
        Thread.sleep(100);
      }
      catch(InterruptedException e)
      {
        Thread.currentThread().interrupt();
        break;
      }
    }

    System.out.println("dmhMaster: Spun for = "+((System.nanoTime() - t00)/1000)+" us, now have "+samps.size()+" samples to process.");
    t00 = System.nanoTime();
    // n is a snapshot of the queue size. Since only this method removes samples, all n polls
    // succeed, and samples added meanwhile wait for the next call.
    int n = samps.size();
    DMHSample[] sampsArray = new DMHSample[n];
    for(int i=0;i<n;i++)
      sampsArray[i] = samps.poll();
    System.out.println("dmhMaster: Time to collect samples from list = "+((System.nanoTime() - t00)/1000)+" us.");
    t00 = System.nanoTime();
    return sampsArray;
  }

  @Override
  public void slaveLost(SlaveInfo slave)
  {
  }

  @Override
  public void slaveAdded(SlaveInfo slave){}

  @Override
  public byte getModuleID()
  {
    return 4;
  }

  /**
   * Sends at most one handshake message per call. It does nothing until the eval check passes, and
   * nothing once a start has been sent or acknowledged. A missing covariance is sent once, with
   * initCovSent preventing resends, and the method then waits for code 13.
   */
  @Override
  public void slaveStatusUpdate(SlaveInfo slave)
  {
    synchronized(slave)
    {
      DMHSlaveInfo dmhInfo = getDMHSlaveInfo(slave);
      if(!slave.evalCheckedOK)
        return;
      if(dmhInfo.dmhRunning || dmhInfo.dmhStartSent)
        return;

      if(!dmhInfo.hasInitCov)
      {
        if(!dmhInfo.initCovSent)
        {
          ArrayList<SlaveInfo> distribList = new ArrayList<SlaveInfo>(1);
          distribList.add(slave);
          sendInitCov(distribList);
        }
        return;
      }

      DMHStartRequest req = new DMHStartRequest();
      req.initPos = pos.clone();
      req.proposalCov = null;
      req.adaptProposal = cfg.adaptProposal;
      // Tempering mode: once enough cold chains run, further chains get increasing temperatures
      if(cfg.transferAcceptMode != 3 || nColdChains < cfg.nMinColdChains)
      {
        req.heat = 1;
        nColdChains++;
      }
      else
        req.heat = 1./(1+cfg.T*(nChainsStarted-nColdChains+1));
      heat = Double.NaN;
      dmhInfo.heat = req.heat;
      nChainsStarted++;

      req.transferAcceptMode = cfg.transferAcceptMode;
      req.acceptsPerTransfer = cfg.acceptsPerTransfer;
      req.attemptsPerTransfer = cfg.attemptsPerTransfer;
      req.timePerTransfer = cfg.timePerTransfer;

      // Cold and hot chains take separate download settings. With the defaults, cold chains report
      // to the master after 20 accepts and hot chains after 1000.
      if(req.heat == 1)
      {
        req.acceptsPerDownloadToMaster = cfg.acceptsPerDownloadToMasterCold;
        req.attemptsPerDownloadToMaster = cfg.attemptsPerDownloadToMasterCold;
        req.timePerDownloadToMaster = cfg.timePerDownloadToMasterCold;
      }
      else
      {
        req.acceptsPerDownloadToMaster = cfg.acceptsPerDownloadToMasterHot;
        req.attemptsPerDownloadToMaster = cfg.attemptsPerDownloadToMasterHot;   
        req.timePerDownloadToMaster = cfg.timePerDownloadToMasterHot;         
      }
      req.timePerStatsToMaster = cfg.timePerStatsToMaster;
      
      req.localSamplesWritePrefix = cfg.localSamplesWritePrefix;
      req.samplesPerLocalWrite = cfg.samplesPerLocalWrite;

      // Craft the packet: module instruction header followed by the start request
      if(master.getDebugLevel() >= 1)
        System.out.println(slave.comms.idStr()+": Sending DMH start request.");
      // Locking comms keeps concurrent writers from interleaving packets. The header bytes are 6,
      // then 4 (this module's ID, matching getModuleID), then instruction 1, and sizeInPacket plus
      // 3 counts them.
      synchronized(slave.comms)
      {
        ByteBuffer out = slave.comms.packetStart(3+req.sizeInPacket());
        out.put((byte) 6);
        out.put((byte) 4);
        out.put((byte) 1);
        req.put(slave.comms, out);
        slave.comms.packetDone();
      }
      // Marked sent only after the packet is queued. This blocks a duplicate start until code 10
      // turns it into dmhRunning.
      dmhInfo.dmhStartSent = true;
    }
  }


  /**
   * Selects slaves that have comms and neither hold the covariance nor are still waiting for it,
   * then sends them all one shared packet.
   */
  public void distributeCov()
  {
    List<SlaveInfo> activeSlaves = master.getActiveSlaves();
    ArrayList<SlaveInfo> distributionList = new ArrayList<SlaveInfo>();
    for(SlaveInfo slave : activeSlaves)
    {
      synchronized(slave)
      {
        DMHSlaveInfo dmhInfo = getDMHSlaveInfo(slave);
        if(slave.comms != null && !dmhInfo.hasInitCov && !dmhInfo.initCovSent)
          distributionList.add(slave);
      }
    }
    sendInitCov(distributionList);
  }

  public void sendInitCov(List<SlaveInfo> targets)
  {
    // Requires the proposal to be a GaussianProposalRMW, otherwise the cast throws.
    double cov[][] = ((GaussianProposalRMW) proposalDistribution).getCovarianceMatrix();
    int n=cov.length;

    System.out.println("Distributing init cov to "+targets.size()+" slaves ("+n*n*8+" bytes).");

    ByteBuffer out;
    // Module instruction header (3 bytes), matrix size (int), then the matrix row by row
    int packetSize = 7 + n*n*8;
    out = ByteBuffer.allocate(4+packetSize);
    out.putInt(packetSize);
    out.put((byte) 6);
    out.put((byte) 4);
    out.put((byte) 4);
    out.putInt(n);
    DoubleBuffer dblBuff = out.asDoubleBuffer();
    for(int i=0;i<n;i++)
      dblBuff.put(cov[i]);
    out.position(out.position() + n*n*8);

    for(SlaveInfo target : targets)
    {
      synchronized(target)
      {
        DMHSlaveInfo dmhInfo = getDMHSlaveInfo(target);
        // Flags are set before sending, so slaveStatusUpdate will not queue a second copy for
        // these targets while the acknowledgement is pending.
        dmhInfo.hasInitCov = false;
        dmhInfo.initCovSent = true;
      }
    }
    master.distributePacket(null, targets, out);
  }

  public void setSlaveInfoOutputFile(String fileName)
  {
    if(dbgOut != null)
      dbgOut.close();
    // Any earlier writer is closed first. The five columns match the rows written for stats code
    // 14.
    dbgOut = new BinaryMatrixWriter(fileName, 5);
  }
  
  /**
   * Builds a line of codes for each slave: uppercase means done, braces mean sent and awaiting
   * acknowledgement, and lowercase means neither. G is the graph (matched by CRC), C the initial
   * covariance and D the DMH start. A newline follows every tenth slave.
   */
  public String getStatusInfoString()
  {
    String s = "\nStatus:";
    List<SlaveInfo> slaves = master.getActiveSlaves();
    
    int i=0;
    int nGraphDone = 0, nGraphSent = 0;
    int nHasCov = 0, nCovSent = 0;
    int nInitDone = 0, nInitSent = 0;
    for(SlaveInfo slave : slaves)
    {
      s+= "["+slave.comms.idStr()+":";
      DMHSlaveInfo lgInfo = getDMHSlaveInfo(slave);
      if(master.getCurrentGraphCRC() == null)
        s+= "g";
      else if(slave.lastGraphDeserialsedCRC != null && slave.lastGraphDeserialsedCRC.getValue() == master.getCurrentGraphCRC().getValue())
      {
        s+= "G";
        nGraphDone++;
      }
      else if(slave.lastGraphSentCRC!= null && slave.lastGraphSentCRC.getValue() == master.getCurrentGraphCRC().getValue())
      {
        s+= "{G}";
        nGraphSent++;
      }
      else
        s+= "g";
      synchronized(slave)
      {
        if(lgInfo.hasInitCov)
        {
          s+= "C";
          nHasCov++;
        }
        else if(lgInfo.initCovSent)
        {
          s+= "{C}";
          nCovSent++;
        }
        else
          s+= "c";
        if(lgInfo.dmhRunning)
        {
          s+= "D";
          nInitDone++;
        }
        else if(lgInfo.dmhStartSent)
        {
          s+="{D}";
          nInitSent++;
        }
        else
          s+= "d";
      }

      s+= "] ";
      if(i % 10 == 9)
        s+="\n";
      i++;
    }

    s+= "\nnTotal = "+slaves.size()+
    ", nGraphDone = "+nGraphDone+"("+nGraphSent+" sent)"+
    ", nHasInitCov = "+nHasCov+"("+nCovSent+" sent)"+
    ", nDMHStartDone = "+nInitDone+"("+nInitSent+" sent)";
    return s;
  }



}
