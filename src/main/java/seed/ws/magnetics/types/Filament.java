/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.magnetics.types;

/**
 * Abstract CircuitElement with no fields of its own. FilamentCoil stores an array of this type, so
 * every non-null entry of that array is an instance of some concrete subclass.
 */
public abstract class Filament  extends seed.ws.magnetics.types.CircuitElement  implements java.io.Serializable {
    public Filament() {
    }

    public Filament(
           java.lang.String name) {
        super(
            name);
    }

    /**
     * Guard private to the Filament level, independent of those in CircuitElement and above.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Requires a Filament on both sides, then defers up the chain. At this level, two filaments
     * match when their names match.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Filament)) return false;
        Filament other = (Filament) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = super.equals(obj);
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Adds nothing to the inherited hash, which is 1 plus the name's hash.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Filament.class, true);

    static {
        // Sets only the XML type name; no element fields are declared here.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "Filament"));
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
        // Built from this level's field-free metadata, like the deserializer below.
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
