package seed.digeom;

import java.util.ArrayList;

/**
 * A node of a graph of functions and operators: operators list the functions they are built on.
 */
public interface INode
{
	/**
	 * @return the nodes this one is built on (empty for a plain function)
	 */
	public ArrayList<INode> parents();
}
