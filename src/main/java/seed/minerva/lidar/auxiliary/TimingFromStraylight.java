package seed.minerva.lidar.auxiliary;

import garlenex.Algorithms;

import java.util.Arrays;

import mds.JetMDSFetcher;

import oneLiners.AsciiMatrixFile;
import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.minerva.DoubleImpl;
import seed.minerva.GraphicalModel;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.lidar.dataProvision.KE9DDataProvider;

public class TimingFromStraylight {
	public final static String			outPath		= "/work/lidr/ke9/postUpgrade/timingFromStray";
	public final static String			pulseList	= "/work/lidr/ke9/postUpgrade/dryRuns/plist.txt";
	public final static String			tpulseFile	= "/work/code/minerva/minerva-lidar/shapes/ke9/postUpgrade/tpulse-ke9-C25-ch0-fastIR.txt";
	// Regions relative to the laser saturation point to study, both lie before it.
	public final int[][]				region		= new int[][] { { -320, -260 }, { -200, -40 } };
	/** Output folder: args[1], else outPath. */
	private final String				outDir;
	
	
	/**
	 * Load a shot, use the "straylight" (which appears at the front end of the pulse since the saturation of the
	 * laser) to calculate timings, which we compare to the response shape to see if it agrees.
	 * Optional args: [pulseListFile [outputFolder]], defaulting to pulseList and outPath.
	 */
	public TimingFromStraylight(String[] args) {
		outDir = args.length > 1 ? args[1] : outPath;
		// Pulse numbers are read from the first row of the list file and converted to int.
		int[] pl = OneLiners.doubleToInt(AsciiMatrixFile.mustLoad(args.length > 0 ? args[0] : pulseList,true)[0]);
		double[] GCalcC25 = new double[]{ 850.0d, 415.0d,415.0d, 360.0d};	// From calculations of amplifier gains -> conversion to Volts
		double[] gDataC25 = new double[]{ 0.018507d, 0.014703d, 0.008318d, 0.019103d}; // Conversion from Volts to PEs.
		for (int p = 0; p < pl.length;p++){
			int pulse = pl[p];
			JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
			KE9DDataProvider dataProv = new KE9DDataProvider(jmds, pulse,49,0,-1,-1);
			double[][] baseline = dataProv.baseLine();

			int nf = dataProv.nFrames();
			int nCh = dataProv.nChannels();
			int sigLen = dataProv.signalLength();

			double[] G = new double[nCh];
			double[] gains = dataProv.gains();
			double ADCUnit = dataProv.ADCUnit();
			double signalDt = dataProv.signalDt() / 1.0e-9; // DataProvider dt values are in seconds, everything else is calculated in ns
			// The C25 tables hold four entries, so this loop assumes nCh is at most 4; the signal
			// is divided by G below.
			for (int ch = 0;ch < nCh;ch++) G[ch] = GCalcC25[ch] * gains[ch] / gDataC25[ch];

			double FWHM = 0.5d/signalDt;
			// FWHM = 2*sqrt(2 ln 2)*sigma, which is about 2.3548*sigma, so an FWHM of 1 gives a
			// sigmaC of about 0.4247.
			double sigmaC = FWHM / (2d * Math.sqrt(2d * Math.log(2d)));
			// This is 1/(2*sigma*sqrt(pi)), the integral of the square of a unit-area Gaussian of
			// width sigmaC; it scales the signal-dependent variance term.
			double cheese2 = 1.0d / (2.0d * sigmaC * Math.sqrt(Math.PI));
			double sigmaElec = 2.0d / ADCUnit;	// 2.0d is a guess, check this!
			for (int f = 0; f<nf;f++){
				double[][] sig = dataProv.signalFrame(f);
				double[][] sigma2 = new double[nCh][sigLen];

				int satIdx = -1;
				// Saturation is searched only on channel 2, samples 1001 to 1499, on raw values
				// before baseline subtraction; satIdx stays -1 if nothing exceeds 65e3.
				for (int i = 1001;i<1500;i++){
					if (sig[2][i] > 65e3){
						satIdx = i;
						break;
					}
				}
				if (satIdx <= 0){
					System.err.println("p"+p+ "("+pulse+ "), f"+f+": No or invalid saturation point, dropping frame");
					continue;
				}
				for (int ch = 0;ch<nCh;ch++){
					for (int i = 0;i<sigLen;i++){
						sig[ch][i] = (sig[ch][i]-baseline[ch][i])/G[ch];	// series of ops means conversion happens into same memory.
						// This must follow the conversion above because it uses the converted sig;
						// electronic noise is divided by G squared to put it in the same units.
						sigma2[ch][i] = cheese2 * sig[ch][i] + (sigmaElec*sigmaElec)/G[ch]/G[ch];
					}
				}
				BinaryMatrixFile.mustWrite(outDir+"/signal-p"+p+"-f"+f+".bin", sig, true);
				BinaryMatrixFile.mustWrite(outDir+"/sigma2-p"+p+"-f"+f+".bin", sigma2, true);
				OneLiners.TextToFile(outDir+"/satIdx-p"+p+"-f"+f+".txt",Integer.toString(satIdx)+"\n");

				// See if there are any significant points in the region then run the fit routine
				int nSigma = 3;	// ??? Need to sort out the significance consistently throughout Minerva.
				for (int i = 0; i < region.length;i++){
					// Region bounds are clipped to the signal, and j1 is inclusive.
					int j0 = Math.max(satIdx+region[i][0], 0);
					int j1 = Math.min(satIdx+region[i][1],sigLen-1);
					int chCount = 0;	//how many channels have peaks in this region
					int[] chPointCount = new int[nCh];//how many points, per channel
					for (int ch = 0;ch<nCh;ch++){
						chPointCount[ch] = 0;
						for (int j = j0; j<=j1;j++){
							if (sig[ch][j] > nSigma*Math.sqrt(sigma2[ch][j])){
								// have a point
								chPointCount[ch]++;
							}
						}
						// A channel counts only if at least 5 samples in the region exceed nSigma
						// standard deviations.
						if (chPointCount[ch] >= 5) chCount++;
					}
					if (chCount > 0){
						System.out.print("Region "+i + " ("+region[i][0]+" - "+region[i][1]+") has "+chCount+ " channels out: ");
						for (int ch = 0;ch<nCh;ch++) System.out.print(chPointCount[ch] + ", ");
						System.out.println();
						for (int ch = 0;ch<nCh;ch++){
							if (chPointCount[ch] >= 5){
								// copyOfRange excludes its end index, so j1+1 keeps sample j1.
								double[] d = Arrays.copyOfRange(sig[ch],j0,j1+1);
								double[] s2 = Arrays.copyOfRange(sigma2[ch],j0,j1+1);
								fitRegion(d,s2);
							}
						}						
					}
				}

				// This leaves the constructor entirely, so only the first frame with a saturation
				// point is processed, across all pulses.
				return;	// only the first usable frame is processed
			}
		}
	}
	
	/**
	 * Prepares a fit of the region: writes out the data and variances and sets up the
	 * amplitude, centroid and offset nodes. Currently returns null.
	 */
	public double[] fitRegion(double[] data, double[] sigma2){
		int n = data.length;
		// Every call writes to the same two files, so only the last region fitted remains on disk.
		BinaryMatrixFile.mustWrite(outDir+"/current-data.txt", data);
		BinaryMatrixFile.mustWrite(outDir+"/current-sigma2.txt", sigma2);

		// Get a rough estimate for the centroid and amplitude from the maximum of the data
		int[] tmp = new int[1];
		// tmp[0] is then used as the index of the maximum, giving the start values for A and x0.
		Algorithms.max(data,tmp);
		
		GraphicalModel g = new GraphicalModel();
		new DoubleImpl(g,"A",data[tmp[0]]);	// A
		new DoubleImpl(g,"x0",tmp[0]);
		new DoubleImpl(g,"y0",0d);
		
		
		return null;
	}
	
	public static void main(String[] args) {
    	new TimingFromStraylight(args);
	}

}
