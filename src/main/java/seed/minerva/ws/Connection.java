package seed.minerva.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Connection complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="Connection">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="parent" type="{http://www.w3.org/2001/XMLSchema}IDREF"/>
 *         &lt;element name="parentInterface" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="parentMethod" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Connection", propOrder = {
    "name",
    "parent",
    "parentInterface",
    "parentMethod"
})
public class Connection {

    // This is a required element. With FIELD access, JAXB binds these fields directly, and
    // propOrder fixes the element order when marshalling.
    @XmlElement(required = true)
    protected String name;
    // An IDREF. It is written as the id of the referenced object, which must carry an @XmlID such
    // as Node.id. On unmarshal it resolves to that object, and it is null if the id is not found
    // in the document.
    @XmlElement(required = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object parent;
    // Optional elements. They stay null when absent from the document.
    protected String parentInterface;
    protected String parentMethod;

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the parent property.
     *
     * @return
     *     possible object is
     *     {@link Object }
     *
     */
    public Object getParent() {
        return parent;
    }

    /**
     * Sets the value of the parent property.
     *
     * @param value
     *     allowed object is
     *     {@link Object }
     *
     */
    public void setParent(Object value) {
        this.parent = value;
    }

    /**
     * Gets the value of the parentInterface property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getParentInterface() {
        return parentInterface;
    }

    /**
     * Sets the value of the parentInterface property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setParentInterface(String value) {
        this.parentInterface = value;
    }

    /**
     * Gets the value of the parentMethod property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getParentMethod() {
        return parentMethod;
    }

    /**
     * Sets the value of the parentMethod property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setParentMethod(String value) {
        this.parentMethod = value;
    }

}
