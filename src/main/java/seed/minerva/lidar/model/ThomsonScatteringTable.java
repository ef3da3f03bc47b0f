package seed.minerva.lidar.model;

import garlenex.LinearInterpolation1D;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

import oneLiners.BinaryMatrixFile;
import oneLiners.DataConvertPureJava;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

// Creates a table of scattering distribution values as a function of
// Te.

public class ThomsonScatteringTable extends StateFullNodeImpl implements DoubleMatrix {

	final static private double e = 1.60217646e-19;
	final static private double me = 9.10938188e-31;
	final static private double c = 2.99792458e8;

	public static final String defaultName = "ThomsonScatteringTable";

	// optional cache file for the table
	private String tableCacheFile;

	// input ports
	DoubleMatrix normalisedSpectrumWavelengths;
	DoubleMatrix normalisedSpectrumAmplitudes;
	DoubleValue laserWavelength;

	// if non null loads a spectrum from tableCacheFile if the file exists
	public ThomsonScatteringTable(String tableCacheFile) {
		this(defaultName, tableCacheFile);
	}

	public ThomsonScatteringTable(String name, String tableCacheFile) {

		super(name);

		this.tableCacheFile = tableCacheFile;

		addConnectionPoint(new ConnectionPoint("normalisedSpectrumWavelengths",
				DoubleMatrix.class, false, getField("normalisedSpectrumWavelengths")));
		addConnectionPoint(new ConnectionPoint("normalisedSpectrumAmplitudes",
				DoubleMatrix.class, false, getField("normalisedSpectrumAmplitudes")));
		addConnectionPoint(new ConnectionPoint("laserWavelength", DoubleValue.class, false, getField("laserWavelength")));
	}

	// Number of output temperatures, exponential for low temperatures
	private int nEntries = 10000;
	// Maximum temperature (eV)
	private double TeMax = 50e3;
	// Resolution in spectrum for table generation
	private int nl = 200;

	// -------------------------------------------------
	// table to integrate with to get thom. sca. signal
	// -------------------------------------------------
	private double[][] table;

	// logarithmed Te table setup parameter
	private double logTeTableParam;

	// integrates the scattering formula for each channel
	// (over the channel's spectrum range with resolution nl)
	@Override
	public void updateState() {

		// -------------------------------------------------------------

		if (table != null
				&& !isAncestorChanged("normalisedSpectrumWavelengths")
				&& !isAncestorChanged("normalisedSpectrumAmplitudes")
				&& !isAncestorChanged("laserWavelength"))
			return;

		// -------------------------------------------------------------

		double ll = laserWavelength.getDouble();

		// get as arrays for loop speed
		double[][] normSpecWave = normalisedSpectrumWavelengths.getDoubleMatrix();
		double[][] normSpecAmp = normalisedSpectrumAmplitudes.getDoubleMatrix();
		int nCh = normSpecWave.length;

		// crc for each channel
		CRC32[] crcs = new CRC32[nCh];
		// calculate crc (over laser wavelength and detector spectrum values) for each channel
		for(int ch = 0; ch < nCh; ch++) {
			// Each channel's CRC covers the laser wavelength plus that channel's wavelengths and
			// amplitudes as little-endian doubles. A change to any of these forces regeneration
			// for the whole table.
			crcs[ch] = new CRC32();
			crcs[ch].update(DataConvertPureJava.arrayToData1D(new double[]{ll}, double.class, ByteOrder.LITTLE_ENDIAN));
			crcs[ch].update(DataConvertPureJava.arrayToData1D(normSpecWave[ch], double.class, ByteOrder.LITTLE_ENDIAN));
			crcs[ch].update(DataConvertPureJava.arrayToData1D(normSpecAmp[ch], double.class, ByteOrder.LITTLE_ENDIAN));
		}

		if(tableCacheFile != null) {
			String fileName = tableCacheFile.replace("%SIGNALS_CACHE_PATH%", ServiceManager.getDataSignalsCachePath());

			try {
				// try to load cache file
				table = BinaryMatrixFile.load(fileName, true);

				// check CRCs
				int ch;
				for(ch = 0; ch < nCh; ch++) {
					// A CRC32 value fits exactly in a double, so the exact comparison is sound. A
					// cache with fewer than nCh channel rows fails here.
					if(ch + 1 >= table.length || table[ch+1][0] != crcs[ch].getValue())
						break;
				}
				
				// ch reaches nCh only when no channel broke out of the loop.
				if (ch >= nCh) {
					// if check passed update logTeTable and we're done here					
					logTeTableParam = table[0][0];					
					System.out.println("Preloaded " + nEntries + " scattering table entires from '" + fileName + "' - Spectra CRCs all matched.");
					return;
				} else {
					System.out.println("Scattering table in '" + fileName + "' has different checksum for channel " + ch);
				}
			} catch(IOException err) {
				// Printed without a newline so the "Generating" message continues this line.
				System.out.print("Cannot read cached temperature table from file '" + fileName + "', ");
			}
		}

		// -------------------------------------------------------------

		System.out.print("Generating " + nEntries + " scattering table entires to " + TeMax + ": ");

		// initialise array for Scattering formula integration results
		// -------------------------------------------------------------

		// array for scattering integration w.r.t. Te
		// (row 0 holds the Te values, column 0 holds the table parameter and CRCs)
		table = new double[nCh + 1][nEntries + 1];

		// detector data arrays for integration
		double[][] detSpect = new double[nCh][];
		double[] dl = new double[nCh]; // mean spectrum step length
		// Creating a spectrum array for integration
		double[][] l = new double[nCh][nl];

		for(int ch = 0; ch < nCh; ch++) {

			// setting lengths to integrate
			// -------------------------------------------------------------
			// Spectrum boundaries, l0 < 0 should cut in the Q=0 region

			double l0 = normSpecWave[ch][0]; //  starting wavelength
			double l1 = normSpecWave[ch][normSpecWave[ch].length-1]; //ending wavelength

			// nl points span l0 to l1 inclusive. For example l0 = 500 and l1 = 700 give dl =
			// 200/199, about 1.005.
			dl[ch] = (l1 - l0)/(nl - 1); // spectum step

			for(int i=0; i<nl; i++)
				l[ch][i] = l0 + i*dl[ch];

			// Copy and interpolate detector spectrum data to the output array
			// -------------------------------------------------------------
			detSpect[ch] = (new LinearInterpolation1D(normSpecWave[ch], normSpecAmp[ch], 0.0)).eval(l[ch]);
		}

		// setting scattering formula integration to output array
		// -------------------------------------------------------------
		// nEntries values for Te, exponentially spaced up to TeMax

		double teTableParam = Math.pow(TeMax, 1.0 / (nEntries - 1));
		// Stored in table[0][0] so a cached table gives the same index mapping: the Te of column k
		// is exp(k * logTeTableParam).
		logTeTableParam = Math.log(teTableParam);
		table[0][0] = logTeTableParam;

		// set CRCs
		for(int ch = 0; ch < nCh; ch++) {
			table[ch+1][0] = crcs[ch].getValue();
		}

		// Integration calculations
		double Te = 1.0;
		for(int i=0; i<nEntries; i++) {

			Te *= teTableParam;

			// do for each channel
			for (int ch=0; ch<nCh; ch++) {

				for (int j = 0; j < l[ch].length; j++) {

					// Only points with positive wavelength and positive detector response
					// contribute. If none do in any channel, row 0 keeps 0 for this Te.
					if (l[ch][j] > 0.0 && detSpect[ch][j] > 0.0) {
						table[0][i + 1] = Te;
						// Rectangle-rule sum of detector response times spectral density, at a
						// scattering angle of pi (backscatter).
						table[ch + 1][i + 1] += detSpect[ch][j] * S(Te, ll, l[ch][j], Math.PI) * dl[ch];
					}

				}

			}

			// Prints 50 dots in all. nEntries must be at least 50, or the modulus divides by zero.
			if(i%(nEntries/50) == 0)
				System.out.print(".");

		}

		System.out.println(" Done.");

		if(tableCacheFile != null) {
			String fileName = tableCacheFile.replace("%SIGNALS_CACHE_PATH%", ServiceManager.getDataSignalsCachePath());

			try {
				// A write failure is only logged; the freshly computed table is still used.
				BinaryMatrixFile.write(fileName, table, true);
			} catch (IOException e) {
				System.err.println("Unable to write to thomson table cache file '" + fileName + "':");
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void tidyUpState() {
		super.tidyUpState();
		// Clearing table defeats the early return in updateState, so the next update reloads or
		// regenerates.
		table = null;
	}

	// -------------------------------------------------
	// implement the relativistic formula for the Thomson scattering spectrum
	// -------------------------------------------------

	/**
	 *
	 * @param Te 	Electron temperature in eV
	 * @param ll 	Laser wavelength
	 * @param l 	Scattering wavelength (same units as ll)
	 * @param theta Scattering angle in rad
	 * @return scattered spectral density at wavelength l
	 */
	public static final double S(double Te, double ll, double l, double theta) {

		// relative wavelength
		double ep = (l - ll) / ll;

		// required Te division and good units order
		double alpha = me * c * c / (2.0 * Te * e);

		// more notations only
		double u = Math.sin(theta) / (1.0 - Math.cos(theta));

		// notations
		double x = Math.sqrt(1.0 + ep * ep / (2.0 * (1.0 - Math.cos(theta)) * (1.0 + ep)));
		// At theta = pi, u is numerically almost zero, so y is about 1/x.
		double y = 1.0 / Math.sqrt(x * x + u * u);

		// notations
		double eta = y / (2.0 * alpha);
		// alpha = 510999 eV / (2 Te); at Te = 1000 eV, alpha is about 255.5.
		double zeta = x * y;

		// Bessel approx.
		double bes = Math.sqrt(3.1416 / (4.0 * alpha))
						* (1.0 + 15.0 / (16.0 * alpha) + 105.0 / (512.0 * alpha * alpha));

		// Sz = Bessel function inverse (first part) without h-bar, l, Te dependencies
		double Sz = Math.exp(-2.0 * alpha * (x - 1.0)) / (2.0 * bes * (1.0 + ep) * (1.0 + ep));
		Sz /= Math.sqrt(2.0 * (1.0 - Math.cos(theta)) * (1.0 + ep) + ep * ep);

		// correction factor
		double nom = (2.0 * zeta - (2.0 - 3.0 * zeta * zeta) * eta);
		double den = (2.0 * zeta - (2.0 - 15.0 * zeta * zeta) * eta);
		double q11 = 1.0 - 4.0 * eta * zeta * nom / den;

		double S11 = Sz * q11;

		return S11;

	}

	@Override
    public double[][] getDoubleMatrix() {
		// Returns the internal array itself, refreshed first by update().
		update();
		return table;
	}
}
