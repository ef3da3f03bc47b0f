/*
 * Declares the save, load and per-sample output hooks that handlers implement.
 */
package seed.minerva.handlers;

public interface Handler {

	void saveState(String path);

	void loadState(String path);

	void initSampling(final String path);

	void writeSample(final int sampleIdx);

	void endSampling();

}
