package oneLiners;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Text matrix files: one matrix row per line, values separated by whitespace or commas, lines
 * starting with // are comments. Values are written with Double.toString, so they read back exactly
 * (NaN included).
 * <p>
 * The transpose flag means "arrays are file columns": with false d[i] is line i, with true d[i]
 * is column i of the file (so a 1D array is written one value per line).
 */
public final class AsciiMatrixFile {

	private AsciiMatrixFile() { }

	/** Reads a matrix file; with transpose the result is [column][line].
	 * @throws IOException if the file cannot be read (FileNotFoundException when missing) */
	public static double[][] load(String file, boolean transpose) throws IOException {
		List<double[]> rows = new ArrayList<double[]>();
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("//"))
					continue;
				String[] parts = line.split("[\\s,]+");
				double[] row = new double[parts.length];
				for (int i = 0; i < parts.length; i++)
					row[i] = Double.parseDouble(parts[i]);
				rows.add(row);
			}
		}
		double[][] d = rows.toArray(new double[rows.size()][]);
		return transpose ? OneLiners.transpose(d) : d;
	}

	/** As load, but failures are unchecked. */
	public static double[][] mustLoad(String file, boolean transpose) {
		try {
			return load(file, transpose);
		} catch (IOException e) {
			throw new RuntimeException("Cannot load matrix file '" + file + "'", e);
		}
	}

	/** Writes the matrix d, replacing the file. */
	public static void mustWrite(String file, double[][] d, boolean transpose) {
		write(file, null, transpose ? OneLiners.transpose(d) : d);
	}

	/** Writes a as a column, one value per line (read back by load(file, true)[0]). */
	public static void mustWrite(String file, double[] a) {
		mustWrite(file, a, null);
	}

	/** Writes the header line as given, then a as a column. */
	public static void mustWrite(String file, double[] a, String header) {
		write(file, header, OneLiners.transpose(new double[][] { a }));
	}

	private static void write(String file, String header, double[][] rows) {
		StringBuilder s = new StringBuilder();
		if (header != null)
			s.append(header).append('\n');
		for (double[] row : rows) {
			for (int j = 0; j < row.length; j++)
				s.append(j > 0 ? "\t" : "").append(Double.toString(row[j]));
			s.append('\n');
		}
		OneLiners.TextToFile(file, s.toString());
	}
}
