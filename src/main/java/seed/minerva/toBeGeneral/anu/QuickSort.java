package seed.minerva.toBeGeneral.anu;

import garlenex.Algorithms;

/**
 * Sorts the columns of a table by one of its rows.
 */
public final class QuickSort {

	private QuickSort() {
	}

	/**
	 * Sorts rows[keyRow] ascending in place and applies the same permutation to every other row,
	 * e.g. sorting {values, abscissae} by row 1 carries the values along with their abscissae.
	 */
	public static void quicksort(double[][] rows, int keyRow) {
		int[] idx = new int[rows[keyRow].length];
		Algorithms.quicksort(rows[keyRow], idx);
		for (int r = 0; r < rows.length; r++)
			if (r != keyRow)
				Algorithms.order(rows[r], idx);
	}
}
