/*
 * Runs the signal fetcher against live paths and then against its on-disk cache. testSignalFetch
 * empties the cache directory, fetches many PPF and JPF signals through JetMDSFetcher and writes
 * one locally built PPF into the cache. testReloadFromCache builds a fetcher aimed at a host that
 * should not be reached. It then asks only for signals the first test fetched, so it depends on
 * the cache that test leaves behind.
 */
package tests;

import descriptors.JET.PPFDesc;

import java.io.IOException;

import junit.framework.TestCase;

import mds.JetMDSFetcher;

import oneLiners.OneLiners;

import signals.JET.JPF;
import signals.JET.PPF;

public class JetPFTests extends TestCase {

  /**
   * Both tests build the same path from the temp directory, which is how the second test finds the
   * files the first one wrote.
   */
  String cachePath = System.getProperty("java.io.tmpdir") + "/jetSignalCache";
  
  public void testSignalFetch() {
    try {      
      System.out.println(System.getProperty("ncsa.hdf.hdf5lib.H5.hdf5lib"));
      // Starting from an empty cache makes every fetch below go to the server rather than to
      // leftover files.
      OneLiners.recursiveDelete(cachePath);
      JetMDSFetcher jmds = new JetMDSFetcher(cachePath);
            
      JPF ks5JPFa = (JPF)jmds.getSig("/jet/67730/jpf/dg/s5-spec:001#sca");
      double[] ks5D = (double[])ks5JPFa.getDataAsType(double.class);
      double[] ks5T = (double[])ks5JPFa.getTVectorAsType(double.class);
      
      jmds.getSig("/jet/70545/ppf/lidr/ne");
      
      System.out.println("Latest pulse: "+jmds.getLatestPulse());

      
      PPFDesc ssprPPFDesc = new PPFDesc(70545,"efit", "sspr", 0);
      PPF ssprPPF = (PPF)jmds.getSig(ssprPPFDesc, true);
      float[][] sspr = (float[][])ssprPPF.get2DData();
      float[] t = (float[])ssprPPF.getTVector();
      
      PPF iplaPPF = (PPF)jmds.getSig("/jet/65977/ppf/magn/ipla");
      float[] ip = (float[])iplaPPF.get1DData();
      t = (float[])iplaPPF.getTVector();
      PPFDesc desc = new PPFDesc(65977, "MAGN", "IPLA", "test");
      PPF ppfNew = new PPF(desc, ip, t);
      // A failed cache write is only printed and does not fail the test.
      try {
        ppfNew.writeToCache(cachePath);
      } catch (IOException e) {
        e.printStackTrace();
      }
      
      
      
      double[][] ssprd = (double[][])ssprPPF.getDataAsType(double.class);
      double[] td = (double[])ssprPPF.getTVectorAsType(double.class);
      
      // The doubled slashes make this path differ from the plain one on the next line, which names
      // the same signal.
      double[] bvac = (double[])jmds.getSig("/jet/70545///ppf/efit/////bvac").getDataAsType(double.class);
      
      double[] bvact = (double[])jmds.getSig("/jet/70545/ppf/efit/bvac").getCoordsAsType(0, double.class);
      
      // The result is discarded, so this line only checks that the fetch does not throw.
      jmds.getSig("/jet/70545/ppf-mbrix/eftf/bvac").getData();
            
      System.out.println("68547/ke9d/ne comment: "+((PPF)jmds.getSig("/jet/68547/ppf/ke9d/ne", true)).getComment());
      System.out.println("68547/kg1v/lid3 status: "+((PPF)jmds.getSig("/jet/68547/ppf/kg1v/lid3", true)).getSystemStatusFlag());
      
      
      int[] jpfdata = (int[])jmds.getSig("/jet/70545/jpf/df/g4-hwp1<pos").getDataAsType(int.class);
      
      // The same signal as the previous line, this time with start and end query parameters added
      // to the path.
      jpfdata = (int[])jmds.getSig("/jet/70545/jpf/df/g4-hwp1<pos?start=40&end=80").getDataAsType(int.class);
      
      
      JPF rawJPF = (JPF)jmds.getSig("/jet/70545/jpf/dc/ke3-spho3#raw");
      byte[] rawdata = (byte[])rawJPF.getData();
      // This is the test's only assertion; every other check passes as long as nothing throws.
      assertTrue("Check no t vector on raw JPF data", rawJPF.getTVector() == null);
      
      JPF kg10JPF = (JPF)jmds.getSig("/jet/79698/jpf/di/g10-q:2?start=10&end=20#sca");
      // Fetches the same path as the first fetch of this test again.
      JPF ks5JPF = (JPF)jmds.getSig("/jet/67730/jpf/dg/s5-spec:001#sca");
      
      
      System.out.println("done");
      jmds.dumpMemoryCache();
    } catch (RuntimeException e) {
      e.printStackTrace();
      throw e;
    }
  }

  public void testReloadFromCache() {
    try {
      System.out.println("Getting from cache...");
      JetMDSFetcher jmds = new JetMDSFetcher("fake.server.please.dont.connect.com", 1234, cachePath);
      
      double[] bvact = (double[])jmds.getSig("/jet/70545/ppf/efit/bvac").getCoordsAsType(0, double.class);
      
      System.out.println("68547/ke9d/ne comment: "+((PPF)jmds.getSig("/jet/68547/ppf/ke9d/ne")).getComment());
      System.out.println("68547/kg1v/lid3 status: "+((PPF)jmds.getSig("/jet/68547/ppf/kg1v/lid3")).getSystemStatusFlag());
      
      jmds.dumpMemoryCache();
      
    } catch (RuntimeException e) {
      e.printStackTrace();
      throw e;
    }
  }
}
