/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.diagnostics.types;

/**
 * A named diagnostic made of an array of lines of sight. Comparison and hashing walk that array
 * element by element.
 */
public class Interferometer  extends seed.ws.diagnostics.types.Diagnostic  implements java.io.Serializable {
    /**
     * Held by reference: the constructor, getLos and setLos share the caller's array, so later
     * changes to that array show through this object.
     */
    private seed.ws.diagnostics.types.LineOfSight[] los;

    public Interferometer() {
    }

    public Interferometer(
           java.lang.String name,
           seed.ws.diagnostics.types.LineOfSight[] los) {
        super(
            name);
        this.los = los;
    }

    public seed.ws.diagnostics.types.LineOfSight[] getLos() {
        return los;
    }

    public void setLos(seed.ws.diagnostics.types.LineOfSight[] los) {
        this.los = los;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Beyond the name, the los arrays match when both are null, or when Arrays.equals finds equal
     * lengths and LineOfSight.equals true at every index. A null array never equals an empty one.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Interferometer)) return false;
        Interferometer other = (Interferometer) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = super.equals(obj) && 
            ((this.los==null && other.getLos()==null) || 
             (this.los!=null &&
              java.util.Arrays.equals(this.los, other.getLos())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Adds the hash of each element to Diagnostic's hash, skipping null elements and any element
     * that is itself an array. A null or empty los therefore hashes like the name alone. Element
     * order does not change the sum, although equals does depend on order.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        if (getLos() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getLos());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getLos(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Interferometer.class, true);

    static {
        // Declares the XML type Interferometer with one element, los, of type LineOfSight.
        // minOccurs 0 and an unbounded maxOccurs let the array appear as zero or more repeated los
        // elements.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "Interferometer"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("los");
        elemField.setXmlName(new javax.xml.namespace.QName("", "los"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "LineOfSight"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        elemField.setMaxOccursUnbounded(true);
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
        // Returns a new BeanSerializer over the shared typeDesc on every call; only _javaType and
        // _xmlType are used.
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
        // Returns a new BeanDeserializer over the same typeDesc, so the repeated los elements are
        // read back by the same description.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
