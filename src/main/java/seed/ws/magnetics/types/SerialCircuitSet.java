/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.magnetics.types;

/**
 * Extends CurrentCarrier with an ordered array of SerialCircuitHolder entries. Any entry may be a
 * subtype such as SerialCircuitReference. The constructor hands the name to the superclass and
 * keeps the array reference as given.
 */
public class SerialCircuitSet  extends seed.ws.magnetics.types.CurrentCarrier  implements java.io.Serializable {
    /**
     * May be null or empty. On the wire each entry becomes one repeated serialCircuit element.
     */
    private seed.ws.magnetics.types.SerialCircuitHolder[] serialCircuit;

    public SerialCircuitSet() {
    }

    public SerialCircuitSet(
           java.lang.String name,
           seed.ws.magnetics.types.SerialCircuitHolder[] serialCircuit) {
        super(
            name);
        // The caller's array is stored without copying, so writes to it after construction change
        // this set.
        this.serialCircuit = serialCircuit;
    }

    public seed.ws.magnetics.types.SerialCircuitHolder[] getSerialCircuit() {
        return serialCircuit;
    }

    public void setSerialCircuit(seed.ws.magnetics.types.SerialCircuitHolder[] serialCircuit) {
        this.serialCircuit = serialCircuit;
    }

    /**
     * Remembers the object under comparison so that a nested equals call on this same instance,
     * for example one coming back through an entry that refers to this set, answers by identity
     * instead of looping.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof SerialCircuitSet)) return false;
        SerialCircuitSet other = (SerialCircuitSet) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Arrays.equals walks both arrays in order and calls equals on each pair, so {a, b} and
        // {b, a} are not equal. A null array matches only another null array, never an empty one.
        _equals = super.equals(obj) && 
            ((this.serialCircuit==null && other.getSerialCircuit()==null) || 
             (this.serialCircuit!=null &&
              java.util.Arrays.equals(this.serialCircuit, other.getSerialCircuit())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Entry hashes are added, so order does not change the hash even though it changes equals.
        // For example, entries hashing to 5 and 7 add 12 to the superclass hash in either order.
        // Null entries are skipped, and int overflow wraps silently.
        int _hashCode = super.hashCode();
        if (getSerialCircuit() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getSerialCircuit());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getSerialCircuit(), i);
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
        new org.apache.axis.description.TypeDesc(SerialCircuitSet.class, true);

    static {
        // minOccurs 0 with unbounded maxOccurs maps the array to zero or more repeated
        // serialCircuit elements, each typed as SerialCircuitHolder.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitSet"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("serialCircuit");
        elemField.setXmlName(new javax.xml.namespace.QName("", "serialCircuit"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitHolder"));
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
        // The serializer uses the class-level typeDesc and ignores mechType.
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
