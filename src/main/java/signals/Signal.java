/*
 * Abstract DataMatrix subclass that ties a matrix to a descriptor so it can be stored in a file
 * cache; each constructor only forwards to DataMatrix, and subclasses must supply getDescriptor,
 * whose path() names the cache file.
 */
package signals;

import base.DataMatrix;

import descriptors.SignalDesc;

import java.io.IOException;

public abstract class Signal extends DataMatrix {

	public Signal(String fileName)
	throws IOException {
		super(fileName);
	}

	public Signal(int rank) {
		super(rank);
	}

	public Signal() {
		super();
	}

	public Signal(Object data) {
		super(data);
	}

	public Signal(Object data, Object[] coords) {
		super(data, coords);
	}

	public Signal(Object data, Object[] coords, boolean ignoreCoordLengthMismatch) {
		super(data, coords, ignoreCoordLengthMismatch);
	}

	/**
	 * Get the SignalDesc describing this signal, for example for hashing to reference
	 * in the cache.
	 */
	abstract public SignalDesc getDescriptor();

	/**
	 * Example: cacheRoot "/c" and a descriptor path "a/b" give "/c/a/b.hdf" here, and
	 * "/c/a/bE.hdf" from writeToCacheE.
	 */
	public void writeToCache(String cacheRoot)
	throws IOException {
		String fileName = cacheRoot + "/" + getDescriptor().path() + ".hdf";
		writeToHD5(fileName);
	}

	public void writeToCacheE(String cacheRoot)
	throws IOException {
		String fileName = cacheRoot + "/" + getDescriptor().path() + "E.hdf";
		writeToHD5(fileName);
	}

}
