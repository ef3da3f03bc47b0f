/*
 * Turns an XML graph description into live Graph and Node objects in two passes over the same
 * tree. A lazily created singleton holds the JAXB context for seed.minerva.ws. deserialize clears
 * the shared map and unmarshals through a StAX reader with DTD support and external entities
 * turned off. createGraphElements then instantiates each graph and node by its recorded class name
 * and records it in the map. createGraph walks the tree again to set names, nest subgraphs, add
 * nodes and wire connections. The first pass lets a connection refer to a parent node anywhere in
 * the tree, even one declared later.
 */
package seed.minerva;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class XMLDeserializer {
	
	private static XMLDeserializer instance = null;
	
	JAXBContext jaxbContext;
	
	/**
	 * Keys are unmarshalled XML elements and values are their created instances. All calls share
	 * this one map.
	 */
	HashMap<seed.minerva.ws.GraphElement, GraphElement> map = new HashMap<seed.minerva.ws.GraphElement, GraphElement>();
	
	protected XMLDeserializer() {
		try {
			jaxbContext = JAXBContext.newInstance("seed.minerva.ws");
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new MinervaRuntimeException("Could not create JAXB context: seed.minerva.ws");
		}
	}
	
	public static XMLDeserializer instance() {
		if (instance == null)
			instance = new XMLDeserializer();
				
		return instance;
	}
	
	public Graph deserialize(InputStream in) throws Exception {

		Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();		
		// Clearing drops entries left over from an earlier call.
		map.clear();
		
		// parse without DTDs or external entities
		XMLInputFactory xif = XMLInputFactory.newFactory();
		xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = xif.createXMLStreamReader(in);
		
		seed.minerva.ws.Graph graph_xml = (seed.minerva.ws.Graph) unmarshaller.unmarshal(reader);
		
		createGraphElements(graph_xml);
		
		return createGraph(graph_xml);
	}
	
	private void createGraphElements(seed.minerva.ws.Graph graph_xml) throws Exception {
		map.put(graph_xml, (Graph) loadClass(graph_xml.getJavaclass(), Graph.class).newInstance());
		
		for(seed.minerva.ws.Graph subgraph_xml : graph_xml.getSubgraphs())
			createGraphElements(subgraph_xml);
		
		for(seed.minerva.ws.Node node_xml : graph_xml.getNodes())
			map.put(node_xml, (Node) loadClass(node_xml.getJavaclass(), Node.class).newInstance());
	}
	
	private static <T> Class<? extends T> loadClass(String className, Class<T> type) throws ClassNotFoundException {
		// The class is looked up without being initialised. asSubclass throws if it is not a
		// subtype of type, before any instance is made.
		return Class.forName(className, false, XMLDeserializer.class.getClassLoader()).asSubclass(type);
	}
		
	private Graph createGraph(seed.minerva.ws.Graph graph_xml) throws Exception {
		Graph g =  (Graph) map.get(graph_xml);
				
		g.setName(graph_xml.getName());
		
		for(seed.minerva.ws.Graph subgraph_xml : graph_xml.getSubgraphs())
			g.addGraph(createGraph(subgraph_xml));
		
		for(seed.minerva.ws.Node node_xml : graph_xml.getNodes())
			g.addNode(createNode(node_xml));
		
		return g;
	}
	
	private Node createNode(seed.minerva.ws.Node node_xml) throws Exception {
		Node node = (Node) map.get(node_xml);
		
		node.setName(node_xml.getName());
		
		for(seed.minerva.ws.Connection connection_xml : node_xml.getConnection()) {
			
			// The parent instance comes from the map filled in the first pass.
			Node parent = (Node) map.get(connection_xml.getParent());
			
			Class parentInterface = null;
			Method parentMethod = null;
			  
			// A null or empty name leaves parentInterface null.
			if (connection_xml.getParentInterface()!=null && !connection_xml.getParentInterface().equals("")) 
				parentInterface = Class.forName(connection_xml.getParentInterface(), false, XMLDeserializer.class.getClassLoader());
			  
			if (connection_xml.getParentMethod()!=null && !connection_xml.getParentMethod().equals(""))
				parentMethod = parent.getMethod(connection_xml.getParentMethod());
	
			node.setConnection(connection_xml.getName(), parent, parentInterface, parentMethod);
		}

		return node;
	}

}
