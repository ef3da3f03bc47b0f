/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.diagnostics.types;

/**
 * Abstract base of the diagnostic beans in this package. It holds only the name, and each
 * subclass's equals and hashCode begin from this class's result, so two diagnostics must first
 * match here by name.
 */
public abstract class Diagnostic  implements java.io.Serializable {
    /**
     * May be null: equals treats two null names as equal, and hashCode then adds nothing for it.
     */
    private java.lang.String name;

    public Diagnostic() {
    }

    public Diagnostic(
           java.lang.String name) {
           this.name = name;
    }

    public java.lang.String getName() {
        return name;
    }

    public void setName(java.lang.String name) {
        this.name = name;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Compares the names only, using String.equals. __equalsCalc records the object being
     * compared, so a re-entrant call during the comparison answers by identity with that object
     * instead of recursing. It is cleared before returning. Any subclass instance passes the
     * instanceof test.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Diagnostic)) return false;
        Diagnostic other = (Diagnostic) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = true && 
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Starts from 1 and adds the name's String hash, so a null name gives 1 and the name "a" gives
     * 1 + 97 = 98. A re-entrant call made while the flag is set returns 0.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Diagnostic.class, true);

    static {
        // Maps this class to the XML type Diagnostic in the diagnostics namespace, with a single
        // non-nillable xsd:string element, name, which has no namespace.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "Diagnostic"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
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
        // mechType is ignored. Each call builds a new BeanSerializer bound to the shared typeDesc,
        // so element names and order come from the static block.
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
        // Counterpart of getSerializer: it returns a new BeanDeserializer per call over the same
        // typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
