/*
 * Supplies a list of contours for the given normalised flux values psiBN.
 */
package seed.minerva.toBeGeneral;

import garlenex.contouring.ContourCollector;

import java.util.ArrayList;

public interface NormalisedFluxContours{
	public ArrayList<ContourCollector.Contour> getNormalisedFluxContours(double[] psiBN);
}
