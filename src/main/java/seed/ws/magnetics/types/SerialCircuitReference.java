/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.magnetics.types;

/**
 * Adds an EntityReference to the name that the constructor passes to SerialCircuitHolder. Because
 * it is a SerialCircuitHolder, an instance can sit in a SerialCircuitSet's serialCircuit array.
 * Its equals and hashCode fold in the superclass result first.
 */
public class SerialCircuitReference  extends seed.ws.magnetics.types.SerialCircuitHolder  implements java.io.Serializable {
    /**
     * Described below as a non-nillable element, yet it may still be null in memory. equals and
     * hashCode both treat null as a distinct value.
     */
    private seed.ws.xbase.types.EntityReference entityReference;

    public SerialCircuitReference() {
    }

    /**
     * The name goes to the superclass constructor and the reference is stored as given, with no
     * copy. Later changes to that EntityReference object show through this instance.
     */
    public SerialCircuitReference(
           java.lang.String name,
           seed.ws.xbase.types.EntityReference entityReference) {
        super(
            name);
        this.entityReference = entityReference;
    }

    public seed.ws.xbase.types.EntityReference getEntityReference() {
        return entityReference;
    }

    public void setEntityReference(seed.ws.xbase.types.EntityReference entityReference) {
        this.entityReference = entityReference;
    }

    /**
     * Holds the object being compared while equals runs. A re-entrant call on this instance, such
     * as one reached through a cycle in the object graph, then answers by identity instead of
     * recursing without end. It is cleared before equals returns. The method is synchronized, so
     * two threads cannot overwrite each other's marker.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof SerialCircuitReference)) return false;
        SerialCircuitReference other = (SerialCircuitReference) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Equal only when the superclass fields match and both references are null, or both are
        // equal by EntityReference.equals. A null reference never equals a non-null one.
        _equals = super.equals(obj) && 
            ((this.entityReference==null && other.getEntityReference()==null) || 
             (this.entityReference!=null &&
              this.entityReference.equals(other.getEntityReference())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode is running. A re-entrant call returns 0 so that a cyclic graph
     * still ends.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        // A null reference adds nothing. With no reference the hash is exactly the superclass
        // hash.
        if (getEntityReference() != null) {
            _hashCode += getEntityReference().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SerialCircuitReference.class, true);

    static {
        // Binds the class to the SerialCircuitReference schema type in the magnetics namespace.
        // The empty namespace on the element name makes entityReference an unqualified child
        // element.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitReference"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("entityReference");
        elemField.setXmlName(new javax.xml.namespace.QName("", "entityReference"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "EntityReference"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // mechType is ignored. The bean serializer reads this object's properties and takes each
        // element's name and XML type from typeDesc, so a property left out of typeDesc has no
        // schema mapping here.
        return 
          new  org.apache.axis.encoding.ser.BeanSerializer(
            _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
