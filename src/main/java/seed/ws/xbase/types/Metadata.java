/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.xbase.types;

/**
 * Pairs a collection name with a status value as a SOAP bean that Axis maps to the Metadata XML
 * type. Equality requires both fields to match, each compared null-safely, and the hash adds their
 * hashes to a base of 1. The static block describes collection as a nillable string and status as
 * the status type nested in Metadata. The two factory methods pass that description to Axis bean
 * handlers.
 */
public class Metadata  implements java.io.Serializable {
    private java.lang.String collection;

    private seed.ws.xbase.types.MetadataStatus status;

    public Metadata() {
    }

    public Metadata(
           java.lang.String collection,
           seed.ws.xbase.types.MetadataStatus status) {
           this.collection = collection;
           this.status = status;
    }

    public java.lang.String getCollection() {
        return collection;
    }

    public void setCollection(java.lang.String collection) {
        this.collection = collection;
    }

    public seed.ws.xbase.types.MetadataStatus getStatus() {
        return status;
    }

    public void setStatus(seed.ws.xbase.types.MetadataStatus status) {
        this.status = status;
    }

    /**
     * Remembers the argument of the equals call in progress. A nested call on this instance with
     * the same argument returns true, so cyclic graphs terminate; a different argument returns
     * false.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Metadata)) return false;
        Metadata other = (Metadata) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Each field matches when both sides are null, or when this side's equals accepts the
        // other side. Status equality is delegated to MetadataStatus.equals.
        _equals = true && 
            ((this.collection==null && other.getCollection()==null) || 
             (this.collection!=null &&
              this.collection.equals(other.getCollection()))) &&
            ((this.status==null && other.getStatus()==null) || 
             (this.status!=null &&
              this.status.equals(other.getStatus())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * While this flag is set, hashCode returns 0 to break recursion. Null fields add nothing, so a
     * Metadata with both fields null hashes to 1.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getCollection() != null) {
            _hashCode += getCollection().hashCode();
        }
        if (getStatus() != null) {
            _hashCode += getStatus().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Metadata.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Metadata"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("collection");
        elemField.setXmlName(new javax.xml.namespace.QName("", "collection"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        // Collection is the only element of this type that is declared nillable; status, described
        // just below, is not.
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("status");
        elemField.setXmlName(new javax.xml.namespace.QName("", "status"));
        // This QName names the status type declared inside the Metadata element, rather than a
        // top-level type of its own.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", ">Metadata>status"));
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
