package seed.minerva.cluster.test;

import junit.framework.TestCase;

import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.digeom.operators.function.OpFuncLinearTransform;
import seed.minerva.DoubleArrayImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.LogPdfFunction;
import seed.minerva.MultivariateNormal;
import seed.minerva.cluster.SlaveProcesses;
import seed.minerva.cluster.common.MinervaClusterMaster;
import seed.minerva.cluster.functionOps.ClusterFunctionOperations;

/**
 * Test the Minerva cluster function ops sub project.
 */
public class TestMinervaCluster extends TestCase
{

  private GraphicalModel g;

  private SlaveProcesses slaves;

  /**
   * Starts one slave on a free loopback port and names it in the hosts file setting that the
   * master reads; tearDown stops it.
   */
  protected void setUp() throws Exception
  {
    slaves = new SlaveProcesses();
    slaves.start(1, 120);
    System.setProperty("minerva.cluster.hostsFile", slaves.hostsFile());
  }

  protected void tearDown() throws Exception
  {
    System.clearProperty("minerva.cluster.hostsFile");
    slaves.stop();
  }

  /**
   * Builds a six-dimensional graph. Free parameters have mean 0 and sigma 100 per dimension. They
   * are observed through a second normal node with unit sigma against values from 0 to nDim - 1 =
   * 5.
   */
  private void makeGraph()
  {

    g = new GraphicalModel("ClusterTestGraph");

    /*
     * Define the uncertain parameter nodes.
     */

    int nDim = 6;

    DoubleArrayImpl pMeanNode = new DoubleArrayImpl(g, "mean",
        OneLiners.fillArray(0.0, nDim));
    DoubleArrayImpl pCovNode = new DoubleArrayImpl(g, "sigma",
        OneLiners.fillArray(100.0, nDim));

    /*
     * The free parameter fitting to the real values. Note that each node
     * specifies an order, reflecting how we want to greedly sample them.
     */
    MultivariateNormal freeParams = new MultivariateNormal(g, "obs", pMeanNode,
        pCovNode, null, new double[nDim], 2);

    /*
     * This is a simple normal pdf node describing how the observed data differs
     * from the actual measured diagnostic.
     */
    double[] realValue = OneLiners.linSpace(0.0, nDim - 1, 1.0);
    DoubleArrayImpl obsCovNode = new DoubleArrayImpl(g, "mean",
        OneLiners.fillArray(1.0, nDim));
    new MultivariateNormal(g, "obs", freeParams, obsCovNode, null, realValue, 1);
  }

  /**
   * Needs reachable slaves: it blocks in waitForInterconnects before any graph is built.
   */
  public void testMinervaCluster() throws Exception
  {

    try
    {
      // Get cluster up and running.
      MinervaClusterMaster master = new MinervaClusterMaster(true);
      master.setEnableForwarding(true);
      // Forwarding failures are not ignored, so they are reported rather than passed over.
      master.setIgnoreForwardingFailure(false);
      System.out
          .print("Waiting for over 80% of the interconnects to get made...");
      master.waitForInterconnects();
      System.out.println("Done.");

      // The graph is built only after the interconnects are up, then handed to the master for
      // distribution.
      makeGraph();

      // Test the basic forwarding framework and disperse
      // graph information to the slaves
      master.setGraph(g);
      master.forceGraphDistributionCheck();
      master.getCommsManager().doCycleInThread(false);

      // Do a simple test on the function operations
      LogPdfFunction f = new LogPdfFunction(g);
      OpFuncLinearTransform tf = f.getTransformedFunction();
      ClusterFunctionOperations fops = new ClusterFunctionOperations(master, g,
          f, tf);

      // Do a simple test on the function operations
      f = new LogPdfFunction(g);
      tf = f.getTransformedFunction();
      fops = new ClusterFunctionOperations(master, g, f, tf);

      // The Hessian is taken in the transformed coordinates of the current free parameters.
      double[][] hessian = fops.getHessian(tf.transform(g.getFreeParameters()),
          0.01);

      // Writes to a fixed path so the matrix can be inspected outside the test.
      BinaryMatrixFile.mustWrite("/tmp/hessian.bin", hessian, false);
    }
    catch ( Exception e )
    {
      // Prints the trace and rethrows, so JUnit still records the failure.
      e.printStackTrace();
      throw e;
    }
  }

}
