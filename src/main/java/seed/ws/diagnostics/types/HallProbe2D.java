/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.diagnostics.types;

/**
 * A named probe located by r and z, with a poloidal and a toroidal angle, all doubles.
 * PickupCoil2D has the same fields, but a probe never equals a coil, because this equals first
 * requires a HallProbe2D.
 */
public class HallProbe2D  extends seed.ws.diagnostics.types.Diagnostic  implements java.io.Serializable {
    /**
     * r and z are primitives, so a bean built with the no-argument constructor holds 0.0 in each
     * until it is set.
     */
    private double r;

    private double z;

    /**
     * This class does not fix the angles' units; both are stored and serialised exactly as given.
     */
    private double poloidalAngle;

    private double toroidalAngle;

    public HallProbe2D() {
    }

    /**
     * Passes the name to Diagnostic and stores the four values unchanged, with no range check on
     * the angles.
     */
    public HallProbe2D(
           java.lang.String name,
           double r,
           double z,
           double poloidalAngle,
           double toroidalAngle) {
        super(
            name);
        this.r = r;
        this.z = z;
        this.poloidalAngle = poloidalAngle;
        this.toroidalAngle = toroidalAngle;
    }

    public double getR() {
        return r;
    }

    public void setR(double r) {
        this.r = r;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    public double getPoloidalAngle() {
        return poloidalAngle;
    }

    public void setPoloidalAngle(double poloidalAngle) {
        this.poloidalAngle = poloidalAngle;
    }

    public double getToroidalAngle() {
        return toroidalAngle;
    }

    public void setToroidalAngle(double toroidalAngle) {
        this.toroidalAngle = toroidalAngle;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Equal when the names match and all four doubles compare equal with ==. A NaN in any field
     * makes two distinct objects unequal, though the same reference still matches through the
     * identity test.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof HallProbe2D)) return false;
        HallProbe2D other = (HallProbe2D) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = super.equals(obj) && 
            this.r == other.getR() &&
            this.z == other.getZ() &&
            this.poloidalAngle == other.getPoloidalAngle() &&
            this.toroidalAngle == other.getToroidalAngle();
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * The sum of Diagnostic's hash and the Double hash of each of the four values. Example: a null
     * name, r = 1.0 and the rest 0.0 give 1 + 1072693248 + 0 + 0 + 0 = 1072693249. Moving that 1.0
     * into z or an angle gives the same hash, because addition ignores which field contributed;
     * equals still tells these apart.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        _hashCode += new Double(getR()).hashCode();
        _hashCode += new Double(getZ()).hashCode();
        _hashCode += new Double(getPoloidalAngle()).hashCode();
        _hashCode += new Double(getToroidalAngle()).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(HallProbe2D.class, true);

    static {
        // Declares the XML type HallProbe2D with four non-nillable xsd:double elements in the
        // order r, z, poloidalAngle, toroidalAngle. The serialised element order follows these
        // addFieldDesc calls.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "HallProbe2D"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("r");
        elemField.setXmlName(new javax.xml.namespace.QName("", "r"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("z");
        elemField.setXmlName(new javax.xml.namespace.QName("", "z"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("poloidalAngle");
        elemField.setXmlName(new javax.xml.namespace.QName("", "poloidalAngle"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("toroidalAngle");
        elemField.setXmlName(new javax.xml.namespace.QName("", "toroidalAngle"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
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
        // A fresh BeanSerializer for each call, reading the fields through typeDesc. mechType
        // plays no part.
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
        // Mirror of getSerializer: a new BeanDeserializer per call, built on the same type
        // metadata.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
