/*
 * Type-safe enumeration of metadata status values for Axis SOAP mapping, with two shared
 * instances, OK and REMOVED, registered by value in a static table. fromValue and fromString look
 * instances up by string, and readResolve maps deserialized copies back to the registered
 * instance. The Axis EnumSerializer and EnumDeserializer use the type description set in the
 * static block.
 */
package seed.ws.xbase.types;

public class MetadataStatus implements java.io.Serializable {
    private java.lang.String _value_;
    /**
     * This map must be initialized before OK and REMOVED below, because static initializers run in
     * textual order and each constructor writes into it.
     */
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected MetadataStatus(java.lang.String value) {
        _value_ = value;
        // A later instance with the same value replaces the earlier map entry.
        _table_.put(_value_,this);
    }

    public static final java.lang.String _OK = "OK";
    public static final java.lang.String _REMOVED = "REMOVED";
    public static final MetadataStatus OK = new MetadataStatus(_OK);
    public static final MetadataStatus REMOVED = new MetadataStatus(_REMOVED);
    public java.lang.String getValue() { return _value_;}
    public static MetadataStatus fromValue(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        MetadataStatus enumeration = (MetadataStatus)
            _table_.get(value);
        // The lookup is exact: "OK" returns OK, while "ok", null or any other string throws
        // IllegalArgumentException.
        if (enumeration==null) throw new java.lang.IllegalArgumentException();
        return enumeration;
    }
    public static MetadataStatus fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        return fromValue(value);
    }
    /**
     * Identity equality holds across serialization only because readResolve below returns the
     * registered instance for every deserialized copy.
     */
    public boolean equals(java.lang.Object obj) {return (obj == this);}
    public int hashCode() { return toString().hashCode();}
    public java.lang.String toString() { return _value_;}
    public java.lang.Object readResolve() throws java.io.ObjectStreamException { return fromValue(_value_);}
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumSerializer(
            _javaType, _xmlType);
    }
    public static org.apache.axis.encoding.Deserializer getDeserializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        return 
          new org.apache.axis.encoding.ser.EnumDeserializer(
            _javaType, _xmlType);
    }
    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(MetadataStatus.class);
    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", ">Metadata>status"));
    }
    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }

}
