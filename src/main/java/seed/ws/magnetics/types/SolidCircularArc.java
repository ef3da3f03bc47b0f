/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.magnetics.types;

/**
 * Extends Filament with three Vector references and three doubles. The class only stores them:
 * nothing here checks them or computes any geometry from them.
 */
public class SolidCircularArc  extends seed.ws.magnetics.types.Filament  implements java.io.Serializable {
    /**
     * Like normal and r0, this is a Vector reference that can be null. equals and hashCode handle
     * null for all three.
     */
    private seed.ws.math.types.Vector centre;

    private seed.ws.math.types.Vector normal;

    private seed.ws.math.types.Vector r0;

    /**
     * No unit or range is checked here. Any double, including negative values or NaN, is stored
     * and serialized as given.
     */
    private double arcangle;

    private double width;

    private double height;

    /**
     * Leaves the three vectors null and the three doubles at 0.0. Axis bean deserialization
     * creates instances through a no-argument constructor and then fills them through the setters.
     */
    public SolidCircularArc() {
    }

    /**
     * The three vectors are stored by reference, not copied. Mutating a Vector passed in here
     * later also changes this arc and its hash.
     */
    public SolidCircularArc(
           java.lang.String name,
           seed.ws.math.types.Vector centre,
           seed.ws.math.types.Vector normal,
           seed.ws.math.types.Vector r0,
           double arcangle,
           double width,
           double height) {
        super(
            name);
        this.centre = centre;
        this.normal = normal;
        this.r0 = r0;
        this.arcangle = arcangle;
        this.width = width;
        this.height = height;
    }

    public seed.ws.math.types.Vector getCentre() {
        return centre;
    }

    public void setCentre(seed.ws.math.types.Vector centre) {
        this.centre = centre;
    }

    public seed.ws.math.types.Vector getNormal() {
        return normal;
    }

    public void setNormal(seed.ws.math.types.Vector normal) {
        this.normal = normal;
    }

    public seed.ws.math.types.Vector getR0() {
        return r0;
    }

    public void setR0(seed.ws.math.types.Vector r0) {
        this.r0 = r0;
    }

    public double getArcangle() {
        return arcangle;
    }

    public void setArcangle(double arcangle) {
        this.arcangle = arcangle;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Re-entrancy marker for equals, reset before it returns. The synchronized methods keep each
     * thread's comparison from seeing another's marker.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof SolidCircularArc)) return false;
        SolidCircularArc other = (SolidCircularArc) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // All six fields and the superclass must agree. The vectors go through Vector.equals, and
        // the doubles use ==, so 0.0 matches -0.0. A NaN width never matches, even another NaN;
        // two distinct arcs holding NaN are unequal, while the same instance is still equal
        // through the identity check above.
        _equals = super.equals(obj) && 
            ((this.centre==null && other.getCentre()==null) || 
             (this.centre!=null &&
              this.centre.equals(other.getCentre()))) &&
            ((this.normal==null && other.getNormal()==null) || 
             (this.normal!=null &&
              this.normal.equals(other.getNormal()))) &&
            ((this.r0==null && other.getR0()==null) || 
             (this.r0!=null &&
              this.r0.equals(other.getR0()))) &&
            this.arcangle == other.getArcangle() &&
            this.width == other.getWidth() &&
            this.height == other.getHeight();
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        // Marks the hash as in progress. A nested hashCode call on this instance returns 0 instead
        // of recursing.
        __hashCodeCalc = true;
        // The result is the superclass hash, plus the hash of each non-null vector, plus the
        // Double hash of each of the three doubles. With null vectors and all doubles at 0.0, each
        // Double term is 0, so the hash equals the superclass hash.
        int _hashCode = super.hashCode();
        if (getCentre() != null) {
            _hashCode += getCentre().hashCode();
        }
        if (getNormal() != null) {
            _hashCode += getNormal().hashCode();
        }
        if (getR0() != null) {
            _hashCode += getR0().hashCode();
        }
        // Double.hashCode XORs the high and low 32 bits of the value's bit pattern. For example,
        // 2.0 has bits 0x4000000000000000, giving 1073741824, and 0.0 gives 0.
        _hashCode += new Double(getArcangle()).hashCode();
        _hashCode += new Double(getWidth()).hashCode();
        _hashCode += new Double(getHeight()).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(SolidCircularArc.class, true);

    static {
        // Declares six unqualified, non-nillable child elements. The three vectors use the math
        // Vector type and the three doubles use xsd double. Bean serialization uses this field
        // list to order the elements.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SolidCircularArc"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("centre");
        elemField.setXmlName(new javax.xml.namespace.QName("", "centre"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Vector"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("normal");
        elemField.setXmlName(new javax.xml.namespace.QName("", "normal"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Vector"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("r0");
        elemField.setXmlName(new javax.xml.namespace.QName("", "r0"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Vector"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("arcangle");
        elemField.setXmlName(new javax.xml.namespace.QName("", "arcangle"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("width");
        elemField.setXmlName(new javax.xml.namespace.QName("", "width"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("height");
        elemField.setXmlName(new javax.xml.namespace.QName("", "height"));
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
        // mechType plays no part. The returned serializer is bound to the javaType and xmlType
        // passed in, plus this class's typeDesc.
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
