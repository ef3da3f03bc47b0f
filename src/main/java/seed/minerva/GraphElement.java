package seed.minerva;

import java.io.Serializable;

/**
 * Common type of nodes and graphs. Serializable because whole graphs are shipped to cluster
 * slaves by Java serialisation.
 */
public interface GraphElement extends Serializable {

	public String getName();

	public void setName(String name);

	/** Path of the owning graph + "/" + name; a root graph's path is its name. */
	public String getPath();

	/** The graph this element belongs to, or null. */
	public Graph getGraph();
}
