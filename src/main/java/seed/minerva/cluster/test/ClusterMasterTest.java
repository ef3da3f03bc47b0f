/*
 * Drives one master-side pass over a graph. doSomeClusterWork registers this object as a module
 * with the given MinervaClusterMaster, hands it the graph, forces a graph distribution check and
 * then runs one comms cycle, in that order. The module callbacks themselves do nothing: no
 * instruction is handled, the ID is -1, and slave events are ignored.
 */
package seed.minerva.cluster.test;

import java.nio.ByteBuffer;

import seed.minerva.GraphicalModel;
import seed.minerva.cluster.common.MasterModule;
import seed.minerva.cluster.common.MinervaClusterMaster;
import seed.minerva.cluster.common.SlaveInfo;

public class ClusterMasterTest implements MasterModule
{
  private MinervaClusterMaster master;

  public ClusterMasterTest(MinervaClusterMaster master)
  {
    this.master = master;
  }

  public void doSomeClusterWork(GraphicalModel g)
  {
    master.registerModule(this);
    master.setGraph(g);

    master.forceGraphDistributionCheck();

    master.getCommsManager().doCycle();
  }

  @Override
  public boolean moduleInstruction(byte insCode, SlaveInfo slave,
      ByteBuffer packet)
  {
    return false;
  }

  @Override
  public byte getModuleID()
  {
    return -1;
  }

  @Override
  public void shutdown()
  {

  }

  @Override
  public void slaveAdded(SlaveInfo slave)
  {

  }

  @Override
  public void slaveLost(SlaveInfo slave)
  {

  }

  @Override
  public void slaveStatusUpdate(SlaveInfo slave)
  {

  }
}
