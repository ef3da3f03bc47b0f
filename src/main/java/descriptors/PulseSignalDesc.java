/*
 * Adds a pulse number, written directly by subclass parsers and constructors.
 */
package descriptors;

public abstract class PulseSignalDesc extends SignalDesc {
	
	protected int pulse;

	public final int getPulse() {
		return pulse;
	}
	
	public final void setPulse(int pulse) {
		this.pulse = pulse;
	}
	
}
