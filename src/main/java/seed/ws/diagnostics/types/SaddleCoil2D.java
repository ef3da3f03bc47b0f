/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.diagnostics.types;

/**
 * Serializable bean for one diagnostic: the name is held by Diagnostic, and this class adds five
 * doubles. Axis reads and writes it through the static typeDesc below, which maps each field to an
 * unqualified XML child element of type double.
 */
public class SaddleCoil2D  extends seed.ws.diagnostics.types.Diagnostic  implements java.io.Serializable {
    private double innerRadius;

    private double innerZ;

    private double outerRadius;

    private double outerZ;

    private double factor;

    /**
     * No-argument constructor for BeanDeserializer, which creates an empty instance and then fills
     * it through the setters. Until then all five doubles are 0.0.
     */
    public SaddleCoil2D() {
    }

    /**
     * The name goes to Diagnostic's constructor. The five doubles are stored exactly as given,
     * with no range or ordering checks, so an inner radius larger than the outer one is accepted.
     */
    public SaddleCoil2D(
           java.lang.String name,
           double innerRadius,
           double innerZ,
           double outerRadius,
           double outerZ,
           double factor) {
        super(
            name);
        this.innerRadius = innerRadius;
        this.innerZ = innerZ;
        this.outerRadius = outerRadius;
        this.outerZ = outerZ;
        this.factor = factor;
    }

    public double getInnerRadius() {
        return innerRadius;
    }

    public void setInnerRadius(double innerRadius) {
        this.innerRadius = innerRadius;
    }

    public double getInnerZ() {
        return innerZ;
    }

    public void setInnerZ(double innerZ) {
        this.innerZ = innerZ;
    }

    public double getOuterRadius() {
        return outerRadius;
    }

    public void setOuterRadius(double outerRadius) {
        this.outerRadius = outerRadius;
    }

    public double getOuterZ() {
        return outerZ;
    }

    public void setOuterZ(double outerZ) {
        this.outerZ = outerZ;
    }

    public double getFactor() {
        return factor;
    }

    public void setFactor(double factor) {
        this.factor = factor;
    }

    /**
     * Holds the object this instance is being compared with while equals runs. It stays null
     * between calls.
     */
    private java.lang.Object __equalsCalc = null;
    /**
     * A null or non-SaddleCoil2D argument returns false at the instanceof test. If a comparison
     * for this instance is already running, for example because the object graph loops back here,
     * the result is true only for that same object, which stops endless recursion. The method is
     * synchronized so two threads cannot share the guard field. Doubles are compared with ==, so a
     * NaN field never matches and 0.0 matches -0.0.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof SaddleCoil2D)) return false;
        SaddleCoil2D other = (SaddleCoil2D) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Diagnostic's equals decides the inherited state first. The && chain stops at the first
        // field that differs.
        _equals = super.equals(obj) && 
            this.innerRadius == other.getInnerRadius() &&
            this.innerZ == other.getInnerZ() &&
            this.outerRadius == other.getOuterRadius() &&
            this.outerZ == other.getOuterZ() &&
            this.factor == other.getFactor();
        // Clears the guard so the next call runs a full comparison again.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashCode runs. A reentrant call during that time returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Adds Diagnostic's hash and the Double hash of each field. Integer overflow simply wraps,
        // which does no harm to a hash value.
        int _hashCode = super.hashCode();
        _hashCode += new Double(getInnerRadius()).hashCode();
        _hashCode += new Double(getInnerZ()).hashCode();
        _hashCode += new Double(getOuterRadius()).hashCode();
        _hashCode += new Double(getOuterZ()).hashCode();
        _hashCode += new Double(getFactor()).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SaddleCoil2D.class, true);

    static {
        // Class initialization registers the XML type name and then one ElementDesc per field.
        // Each is marked not nillable because a primitive double cannot hold nil, so a nil element
        // cannot map to these fields.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "SaddleCoil2D"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("innerRadius");
        elemField.setXmlName(new javax.xml.namespace.QName("", "innerRadius"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("innerZ");
        elemField.setXmlName(new javax.xml.namespace.QName("", "innerZ"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("outerRadius");
        elemField.setXmlName(new javax.xml.namespace.QName("", "outerRadius"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("outerZ");
        elemField.setXmlName(new javax.xml.namespace.QName("", "outerZ"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("factor");
        elemField.setXmlName(new javax.xml.namespace.QName("", "factor"));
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
        // mechType is not used. Each call builds a new BeanSerializer that shares the one static
        // typeDesc.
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
        // Mirror of getSerializer: a new BeanDeserializer over the same typeDesc, so field names
        // and XML types always match on both paths.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
