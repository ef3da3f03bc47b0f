/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.diagnostics.types;

/**
 * A named loop described by a radius and a centre vector. Its equality and hashing extend
 * Diagnostic's by these two fields.
 */
public class FluxLoop  extends seed.ws.diagnostics.types.Diagnostic  implements java.io.Serializable {
    /**
     * Primitive, so it is 0.0 after the no-argument constructor and is always present in the
     * serialised form.
     */
    private double radius;

    /**
     * Null until it is set. The constructor and setCentre store the given reference, not a copy.
     */
    private seed.ws.math.types.Vector centre;

    public FluxLoop() {
    }

    public FluxLoop(
           java.lang.String name,
           double radius,
           seed.ws.math.types.Vector centre) {
        super(
            name);
        this.radius = radius;
        this.centre = centre;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public seed.ws.math.types.Vector getCentre() {
        return centre;
    }

    public void setCentre(seed.ws.math.types.Vector centre) {
        this.centre = centre;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Requires Diagnostic's name check to pass, then compares radius with == and centre through
     * Vector.equals; two null centres count as equal. Because radius is compared with ==, a NaN
     * radius makes two distinct objects unequal even when their fields are identical.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof FluxLoop)) return false;
        FluxLoop other = (FluxLoop) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = super.equals(obj) && 
            this.radius == other.getRadius() &&
            ((this.centre==null && other.getCentre()==null) || 
             (this.centre!=null &&
              this.centre.equals(other.getCentre())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Adds to Diagnostic's hash the Double hash of the radius and, when present, the centre's
     * hash. Example: a null name, radius 1.0 and no centre give 1 + 1072693248 = 1072693249. The
     * int sum wraps on overflow.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        _hashCode += new Double(getRadius()).hashCode();
        if (getCentre() != null) {
            _hashCode += getCentre().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(FluxLoop.class, true);

    static {
        // Declares the XML type FluxLoop with two non-nillable elements in this order: radius as
        // xsd:double, then centre as the Vector type of the math namespace.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "FluxLoop"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("radius");
        elemField.setXmlName(new javax.xml.namespace.QName("", "radius"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("centre");
        elemField.setXmlName(new javax.xml.namespace.QName("", "centre"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Vector"));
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
        // Each call returns a new BeanSerializer driven by the typeDesc built in the static block.
        // The mechanism type argument is not read.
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
        // Builds a new BeanDeserializer per call over the same metadata, so both directions use
        // one field list.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
