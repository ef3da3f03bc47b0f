package garlenex.contouring;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Writes polylines into an SVG file. The bounding box {x0, y0, x1, y1} is mapped onto a picture
 * whose longer side is 1000 units, with y pointing up. Call destroy() to finish the file.
 */
public class SVGLineWriter {
	private PrintWriter out;
	private double x0, y1, scale;

	public SVGLineWriter(String fileName, double[] bbox) {
		x0 = bbox[0];
		y1 = bbox[3];
		scale = 1000.0 / Math.max(bbox[2] - bbox[0], bbox[3] - bbox[1]);
		File file = new File(fileName);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try {
			out = new PrintWriter(new FileWriter(file));
		} catch (IOException e) {
			throw new RuntimeException("Cannot write SVG file '" + fileName + "': " + e.getMessage(), e);
		}
		out.printf(Locale.ROOT, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" width=\"%.1f\" height=\"%.1f\">\n",
				(bbox[2] - bbox[0]) * scale, (bbox[3] - bbox[1]) * scale);
	}

	public void addLine(double[] x, double[] y) {
		addLine(x, y, "black");
	}

	/** Points with a NaN coordinate are left out. */
	public void addLine(double[] x, double[] y, String colour) {
		StringBuilder sb = new StringBuilder("<polyline fill=\"none\" stroke-width=\"1\" stroke=\"");
		sb.append(colour).append("\" points=\"");
		for (int i = 0; i < x.length; i++) {
			if (Double.isNaN(x[i]) || Double.isNaN(y[i]))
				continue;
			sb.append(String.format(Locale.ROOT, "%.3f,%.3f ", (x[i] - x0) * scale, (y1 - y[i]) * scale));
		}
		out.println(sb.append("\"/>"));
	}

	/** Closes the SVG element and the file. */
	public void destroy() {
		out.println("</svg>");
		out.close();
	}
}
