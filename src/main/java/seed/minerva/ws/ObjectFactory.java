package seed.minerva.ws;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the seed.minerva.ws package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {


	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: seed.minerva.ws
	 * 
	 */	
	public ObjectFactory() {
	}

	/**
     * Create a new Connection instance.
     */
    public Connection createConnection() {
        // Each factory method returns a fresh instance with all fields null. Its lists are created
        // on first access.
        return new Connection();
    }


	/**
	 * Create a new GraphElement instance.
	 */	
	 public GraphElement createGraphElement(){
	 	return new GraphElement();
	 }


	/**
	 * Create a new GraphicalModel instance.
	 */	
	 public GraphicalModel createGraphicalModel(){
	 	return new GraphicalModel();
	 }


	/**
	 * Create a new Property instance.
	 */	
	 public Property createProperty(){
	 	return new Property();
	 }


	/**
	 * Create a new Node instance.
	 */	
	 public Node createNode(){
	 	return new Node();
	 }


	/**
	 * Create a new Graph instance.
	 */	
	 public Graph createGraph(){
	 	return new Graph();
	 }


}
