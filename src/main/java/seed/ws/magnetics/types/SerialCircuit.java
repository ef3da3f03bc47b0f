/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.magnetics.types;

/**
 * Named circuit with a double current and an array of CircuitElementHolder entries. Those entries
 * can be concrete elements or references to them.
 */
public class SerialCircuit  extends seed.ws.magnetics.types.SerialCircuitHolder  implements java.io.Serializable {
    /**
     * Primitive, so it is never null and reads 0.0 until it is set.
     */
    private double current;

    /**
     * May be null. Entries are compared and hashed through their own equals and hashCode.
     */
    private seed.ws.magnetics.types.CircuitElementHolder[] circuitElement;

    public SerialCircuit() {
    }

    /**
     * The name goes to CurrentCarrier; the current and the array (by reference) are stored here.
     */
    public SerialCircuit(
           java.lang.String name,
           double current,
           seed.ws.magnetics.types.CircuitElementHolder[] circuitElement) {
        super(
            name);
        this.current = current;
        this.circuitElement = circuitElement;
    }

    public double getCurrent() {
        return current;
    }

    public void setCurrent(double current) {
        this.current = current;
    }

    public seed.ws.magnetics.types.CircuitElementHolder[] getCircuitElement() {
        return circuitElement;
    }

    public void setCircuitElement(seed.ws.magnetics.types.CircuitElementHolder[] circuitElement) {
        this.circuitElement = circuitElement;
    }

    /**
     * Per-level re-entry guard. Element equals calls made through Arrays.equals below may call
     * back into this circuit.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * Chains name, then current, then elements with &&, so later parts are checked only if earlier
     * ones match. The current uses primitive ==, so 0.0 equals -0.0. The elements use
     * Arrays.equals, which requires the same length and pairwise equals. An entry of a different
     * class fails that entry's own instanceof test.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof SerialCircuit)) return false;
        SerialCircuit other = (SerialCircuit) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = super.equals(obj) && 
            this.current == other.getCurrent() &&
            ((this.circuitElement==null && other.getCircuitElement()==null) || 
             (this.circuitElement!=null &&
              java.util.Arrays.equals(this.circuitElement, other.getCircuitElement())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        // Boxes the current to fold its 64-bit pattern into an int. A current of 0.0 adds 0 and
        // 1.0 adds 1072693248, so a circuit with a null name, current 1.0 and no elements hashes
        // to 1 + 1072693248 = 1072693249. Int addition wraps on overflow.
        _hashCode += new Double(getCurrent()).hashCode();
        // Sums the hashes of the non-null entries and skips nulls, so element order does not
        // affect the result.
        if (getCircuitElement() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getCircuitElement());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getCircuitElement(), i);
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
        new org.apache.axis.description.TypeDesc(SerialCircuit.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuit"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("current");
        elemField.setXmlName(new javax.xml.namespace.QName("", "current"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        // Single non-nillable double element. No minOccurs is set, unlike circuitElement below.
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("circuitElement");
        elemField.setXmlName(new javax.xml.namespace.QName("", "circuitElement"));
        // Repeated elements typed as the abstract CircuitElementHolder. Zero occurrences are
        // allowed, and none may be nil.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CircuitElementHolder"));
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
