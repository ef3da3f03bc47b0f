/*
 * Creates pulse and time value nodes and a first-wall node, adds them to a graphical model, and
 * connects the first wall's "pulse" input to the pulse node. It saves pulse, time and wall
 * geometry under a "/common" subdirectory, and restores pulse and time from there. build must run
 * before saveState or loadState, because both read the fields it sets. The sampling hooks do
 * nothing.
 */
package seed.minerva.handlers;

import java.util.Random;

import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.IntegerImpl;
import seed.minerva.MinervaSettings;
import seed.minerva.diagnostics.FirstWallJET;

public class JetCommonHandler implements Handler {
    public final static String outputSubdir = "/common";
    public IntegerImpl pulse;
    public DoubleImpl time;
    public FirstWallJET firstwall;

    /**
     * Looks up the pulse node by name after adding it, so the first wall is wired to the node the
     * graph holds under "pulse".
     */
    public void build(final GraphicalModel g, int initPulse, double initTime) {
        pulse = new IntegerImpl("pulse", initPulse);
        time = new DoubleImpl("time", initTime);
        firstwall = new FirstWallJET("First wall");
        g.add(pulse, time, firstwall);
        firstwall.setConnection("pulse", g.getNode("pulse"));
    }

    /**
     * Shared by all instances; appInstanceRand is drawn once when the class initialises, so every
     * save from one process records the same value.
     */
    static Random randGen = new Random();
    public static int appInstanceRand = randGen.nextInt();

    @Override
    public void saveState(String path) {
        // identify the calling class for the run info file
        String callerId = new Throwable().getStackTrace()[1].getClassName();
        saveState(path, callerId);
    }

    public void saveState(String path, String runIdentString) {
        // Pulse is stored as a double beside time in one row; loadState reads both back from row
        // 0.
        BinaryMatrixFile.mustWrite(path+outputSubdir+"/pulsetime.bin",new double[]{pulse.getInteger(),time.getDouble()});
        BinaryMatrixFile.mustWrite(path+outputSubdir+"/firstwall.bin",firstwall.getRZ(),true);

        // Records this save's directory in current.txt under the applications output path.
        OneLiners.TextToFile(MinervaSettings.getAppsOutputPath() + "/current.txt", path);
        // The info file holds four lines: the save path, a fresh random int, the per-process
        // random int and the run identifier.
        OneLiners.TextToFile(path+outputSubdir+"/info.txt", path + "\n" + randGen.nextInt() + "\n" + appInstanceRand + "\n" + runIdentString);
    }

    @Override
    public void loadState(String path) {
        // Only pulse and time are restored; the first-wall file is not read back, and the pulse is
        // cast back to int.
        double[][] info = BinaryMatrixFile.mustLoad(path+outputSubdir+"/pulsetime.bin",true);
        pulse.setInteger((int)info[0][0]);
        time.setDouble(info[0][1]);
    }

    @Override
    public void initSampling(String path) {

    }

    @Override
    public void writeSample(int sampleIdx) {

    }

    @Override
    public void endSampling() {

    }

}
