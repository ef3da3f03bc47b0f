/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.diagnostics.types;

/**
 * A named straight segment between the 3D end points (x1, y1, z1) and (x2, y2, z2). It does not
 * extend Diagnostic, so it keeps its own name field, and its equals and hashCode start from
 * scratch.
 */
public class LineOfSight  implements java.io.Serializable {
    /**
     * May be null; two null names count as equal in equals.
     */
    private java.lang.String name;

    /**
     * All six coordinates are primitives that start at 0.0, so a bean made with the no-argument
     * constructor is a zero-length segment at the origin until its setters run.
     */
    private double x1;

    private double y1;

    private double z1;

    private double x2;

    private double y2;

    private double z2;

    public LineOfSight() {
    }

    /**
     * Stores all seven values as given. Nothing checks that the two end points differ, or orders
     * them.
     */
    public LineOfSight(
           java.lang.String name,
           double x1,
           double y1,
           double z1,
           double x2,
           double y2,
           double z2) {
           this.name = name;
           this.x1 = x1;
           this.y1 = y1;
           this.z1 = z1;
           this.x2 = x2;
           this.y2 = y2;
           this.z2 = z2;
    }

    public java.lang.String getName() {
        return name;
    }

    public void setName(java.lang.String name) {
        this.name = name;
    }

    public double getX1() {
        return x1;
    }

    public void setX1(double x1) {
        this.x1 = x1;
    }

    public double getY1() {
        return y1;
    }

    public void setY1(double y1) {
        this.y1 = y1;
    }

    public double getZ1() {
        return z1;
    }

    public void setZ1(double z1) {
        this.z1 = z1;
    }

    public double getX2() {
        return x2;
    }

    public void setX2(double x2) {
        this.x2 = x2;
    }

    public double getY2() {
        return y2;
    }

    public void setY2(double y2) {
        this.y2 = y2;
    }

    public double getZ2() {
        return z2;
    }

    public void setZ2(double z2) {
        this.z2 = z2;
    }

    private java.lang.Object __equalsCalc = null;
    /**
     * Compares the name with String.equals and then the six coordinates with ==, in field order,
     * stopping at the first mismatch. Because the ends are ordered, a segment with its end points
     * swapped is unequal. The __equalsCalc guard answers a re-entrant call by identity with the
     * object already being compared.
     */
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof LineOfSight)) return false;
        LineOfSight other = (LineOfSight) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = true && 
            ((this.name==null && other.getName()==null) || 
             (this.name!=null &&
              this.name.equals(other.getName()))) &&
            this.x1 == other.getX1() &&
            this.y1 == other.getY1() &&
            this.z1 == other.getZ1() &&
            this.x2 == other.getX2() &&
            this.y2 == other.getY2() &&
            this.z2 == other.getZ2();
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Starts at 1, adds the name's hash if there is one, then the Double hash of each coordinate.
     * Example: a null name with x1 = 1.0 and every other coordinate 0.0 gives 1 + 1072693248 =
     * 1072693249. The reversed segment, and any other placement of that single 1.0, hash the same,
     * because addition is order-free; equals still separates them. Sums wrap on int overflow.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getName() != null) {
            _hashCode += getName().hashCode();
        }
        _hashCode += new Double(getX1()).hashCode();
        _hashCode += new Double(getY1()).hashCode();
        _hashCode += new Double(getZ1()).hashCode();
        _hashCode += new Double(getX2()).hashCode();
        _hashCode += new Double(getY2()).hashCode();
        _hashCode += new Double(getZ2()).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(LineOfSight.class, true);

    static {
        // Declares the XML type LineOfSight with seven non-nillable elements in this order: name
        // as xsd:string, then x1, y1, z1, x2, y2 and z2 as xsd:double.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "LineOfSight"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("name");
        elemField.setXmlName(new javax.xml.namespace.QName("", "name"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("x1");
        elemField.setXmlName(new javax.xml.namespace.QName("", "x1"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("y1");
        elemField.setXmlName(new javax.xml.namespace.QName("", "y1"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("z1");
        elemField.setXmlName(new javax.xml.namespace.QName("", "z1"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("x2");
        elemField.setXmlName(new javax.xml.namespace.QName("", "x2"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("y2");
        elemField.setXmlName(new javax.xml.namespace.QName("", "y2"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("z2");
        elemField.setXmlName(new javax.xml.namespace.QName("", "z2"));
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
        // mechType is unused. Each call yields a new BeanSerializer that writes the seven elements
        // listed in typeDesc.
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
        // Each call yields a new BeanDeserializer reading the same seven elements.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
