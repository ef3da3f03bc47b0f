package base;

import descriptors.SignalDesc;

import signals.Signal;

/** Interface for external objects that can provide data to bundles. */
public interface SignalFetcher {
	/** Obtain the signal described by the given SignalDesc. */
	public Signal getSig(SignalDesc desc);
	
	/** Obtain a signal with the given channel name. */
	public Signal getSig(String name);
	
	/** Obtain the root directory where data can be cached to disk
	 * */
	public String getCacheRoot();
	
	/** Whether signals are being cached to disk.
	 * */
	public boolean isCachingToDisk();
		
	/** Inform the cache that it can free the given signal from memory.
	 * */
	public void freeFromMemory(Signal sig);
}
