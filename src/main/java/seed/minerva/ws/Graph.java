package seed.minerva.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Graph complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="Graph">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.seed-escience.org/ns/minerva}GraphElement">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.seed-escience.org/ns/minerva}nodes" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{http://www.seed-escience.org/ns/minerva}subgraphs" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Graph", propOrder = {
    "nodes",
    "subgraphs"
})
@XmlSeeAlso({
    // Listing the subclass lets a JAXB context built from Graph also bind GraphicalModel.
    GraphicalModel.class
})
public class Graph
    extends GraphElement
{

    // These lists stay null until unmarshalling fills them or a getter creates them. Because of
    // that, the getters never return null.
    protected List<Node> nodes;
    // Graphs nest through this list of child graphs.
    protected List<Graph> subgraphs;

    /**
     * Gets the value of the nodes property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the nodes property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNodes().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Node }
     *
     *
     */
    public List<Node> getNodes() {
        if (nodes == null) {
            nodes = new ArrayList<Node>();
        }
        return this.nodes;
    }

    /**
     * Gets the value of the subgraphs property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the subgraphs property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSubgraphs().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Graph }
     *
     *
     */
    public List<Graph> getSubgraphs() {
        if (subgraphs == null) {
            subgraphs = new ArrayList<Graph>();
        }
        return this.subgraphs;
    }

}
