/*
 * Reads lidar data for one pulse or a list of pulses through a KE3 or KE9D data provider and
 * writes each available quantity under outputDir/<pulse>/. Small arrays go to text files, while
 * per-frame signals and the baseline go to binary files. Arguments are checked first and the pulse
 * list is parsed, then one fetcher connection is created and shared by every pulse. A
 * RuntimeException on one pulse prints its trace and the loop moves on to the next.
 */
package seed.minerva.lidar.util;

import java.io.IOException;

import mds.JetMDSFetcher;

import oneLiners.AsciiMatrixFile;
import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.lidar.dataProvision.KE3DataProvider;
import seed.minerva.lidar.dataProvision.KE9DDataProvider;
import seed.minerva.lidar.dataProvision.LidarDataProvider;

// dumps out the lidr data to ascii and binary files
public class dumpLidrData {

    public static void main(final String[] args) {
        boolean offline = false;
        // check sanity of arguments and print usage if wrong
        if(args.length < 6 || (!args[0].equalsIgnoreCase("ke3") && !args[0].equalsIgnoreCase("ke9"))) {
            System.out.println("args: ke3/ke9 pulse/pulseListFile outputdir cacheDir mdsServer mdsPort\n\n");
            return;
        }

        // A seventh argument equal to "offline" in any case turns offline mode on; any other
        // seventh value leaves it false.
        if(args.length > 6) {
            offline = "offline".equalsIgnoreCase(args[6]);
        }

        int[] pulses = (int[])null;
        // args[1] is first tried as a single pulse number. If it does not parse, it is loaded as a
        // text matrix whose first row holds the pulses, each truncated to int, so a row "81234
        // 81235" gives two pulses.
        try {
            pulses = new int[] { Integer.parseInt(args[1]) };
        } catch(NumberFormatException err) {

            // try loading it as a list
            try {
                double[][] tmp = AsciiMatrixFile.load(args[1], true);
                pulses = new int[tmp[0].length];
                for(int i = 0; i < tmp[0].length; i++)
                    pulses[i] = (int)tmp[0][i];
            } catch(IOException err2) {
                System.err.println("First argument '" + args[1] + "' doesn't seem to be a number or a file that exists.");
                return;
            }
        }

        String outputDir = args[2];
        String cacheDir = args[3];
        String mdsServer = args[4];
        // A non-numeric port throws NumberFormatException here, which ends the program before any
        // connection is made.
        int mdsPort = Integer.parseInt(args[5]);

        // create JET server connection
        JetMDSFetcher jmds = new JetMDSFetcher(mdsServer, mdsPort, cacheDir);

        // go through pulse list
        for(int p = 0; p < pulses.length; p++) {
            // The index is zero-based, so the last of three pulses prints as (2/3).
            System.out.println(pulses[p] + " (" + p + "/" + pulses.length + "):");

            try {
                // load data using the KE3 or KE9D data provider
                LidarDataProvider dataProv;
                // Any argument other than "ke3" selects KE9D, which is safe because the first
                // argument was already limited to those two values.
                if (args[0].equalsIgnoreCase("ke3"))
                    dataProv = new KE3DataProvider(jmds, pulses[p], -1, 0, -1, -1, offline);
                else
                    dataProv = new KE9DDataProvider(jmds, pulses[p], -1, 0, -1, -1, offline);

                // Each quantity is written only when the provider returns it non-null, so a
                // missing one just leaves its file out.
                if(dataProv.frameTimes() != null)
                    AsciiMatrixFile.mustWrite(outputDir + "/" + pulses[p] + "/frameTimes.txt",
                        new double[][] { dataProv.frameTimes() }, true);
                if(dataProv.laserEnergies() != null)
                    AsciiMatrixFile.mustWrite(outputDir + "/" + pulses[p] + "/laserEnergies.txt",
                        new double[][]{dataProv.laserEnergies()}, true);
                if(dataProv.normSpectrums() != null) {
                    for(int ch = 0; ch < dataProv.nChannels(); ch++) {
                        AsciiMatrixFile.mustWrite(outputDir + "/" + pulses[p] + "/normSpectrum-ch" + ch + ".txt",
                            dataProv.normSpectrums()[ch], true);
                    }
                }
                // Rows are tab-separated name, value and unit, and these scalar calls have no null
                // guard.
                String miscStr = "nChans\t" + dataProv.nChannels() + "\t1\n" +
                    "nFrames\t" + dataProv.nFrames() + "\t1\n" +
                    "signalDt\t" + dataProv.signalDt() + "\ts\n" +
                    "ADCUnit\t" + dataProv.ADCUnit() + "\tmv Per ADC Unit\n";
                OneLiners.TextToFile(outputDir + "/" + pulses[p] + "/misc.txt", miscStr);
                if(dataProv.gains() != null)
                    AsciiMatrixFile.mustWrite(outputDir + "/" + pulses[p] + "/gains.txt", dataProv.gains(),
                            "// mV per (photoelectron per ns)");
                if(dataProv.relativeSensitivities() != null) {
                    AsciiMatrixFile.mustWrite(outputDir + "/" + pulses[p] + "/relativeSensitivities.txt",
                            dataProv.relativeSensitivities());
                }
                if(dataProv.signalFull() != null) {
                    // Writes one binary file per frame, data-f0.bin onward; signalFull only
                    // decides whether the loop runs, and each file takes signalFrame(f).
                    for (int f = 0; f < dataProv.nFrames(); f++) {
                        BinaryMatrixFile.mustWrite(outputDir + "/" + pulses[p] + "/data-f" + f + ".bin",
                            dataProv.signalFrame(f), true);
                    }
                }
                if(dataProv.baseLine() != null)
                    BinaryMatrixFile.mustWrite(outputDir + "/" + pulses[p] + "/baseline.bin", dataProv.baseLine(), true);
                if(dataProv.vignetting() != null)
                    AsciiMatrixFile.mustWrite(outputDir + "/" + pulses[p] + "/vignetting.txt", dataProv.vignetting(), true);
            } catch(RuntimeException err) {
                err.printStackTrace();
            }
        }
    }
}
