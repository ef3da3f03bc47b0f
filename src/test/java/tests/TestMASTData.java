/*
 * Fetches signal ip for shot 13500 through a fetcher that caches under the JVM temp directory,
 * then prints its time vector and data, both converted to float arrays.
 */
package tests;

import descriptors.mast.IDAMDesc;

import junit.framework.TestCase;

import mds.MastMDSFetcher;
import mds.MdsPlus;

import oneLiners.OneLiners;

import signals.mast.IDAM;

public class TestMASTData extends TestCase {

  String cachePath = System.getProperty("java.io.tmpdir") + "/mastSignalCache";

  public void testBasics() {
    MdsPlus mmds2 = new MdsPlus("data-host.example", 8766);
    MastMDSFetcher mmds = new MastMDSFetcher(cachePath);
    IDAMDesc desc = new IDAMDesc(13500,"ip");
    // The cast throws ClassCastException if the fetcher returns anything but an IDAM for this
    // descriptor.
    IDAM d = (IDAM)mmds.getSig(desc);
    float tvec[];
    // The server sends doubles (get_datadble/get_dimdble), so they are converted to float here.
    tvec = (float[])d.getTVectorAsType(float.class);
    OneLiners.dumpArray(tvec);
    
    float sigvec[];
    sigvec = (float[])d.getDataAsType(float.class);
    OneLiners.dumpArray(sigvec);
  }
}
