/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.math.types;

/**
 * Stores x, y and z coordinates in three separate double arrays. Nothing here checks that the
 * arrays have the same length or are non-null.
 */
public class Points  implements java.io.Serializable {
    /**
     * Each value goes on the wire as one repeated x element. A null array and an empty one are
     * separate states in memory.
     */
    private double[] x;

    private double[] y;

    private double[] z;

    public Points() {
    }

    /**
     * All three arrays are kept by reference, so a caller who edits an array after construction
     * changes this object, its equality and its hash.
     */
    public Points(
           double[] x,
           double[] y,
           double[] z) {
           this.x = x;
           this.y = y;
           this.z = z;
    }

    /**
     * Returns the internal array itself, so writes through the result alter this object.
     */
    public double[] getX() {
        return x;
    }

    public void setX(double[] x) {
        this.x = x;
    }

    public double[] getY() {
        return y;
    }

    public void setY(double[] y) {
        this.y = y;
    }

    public double[] getZ() {
        return z;
    }

    public void setZ(double[] z) {
        this.z = z;
    }

    /**
     * Marker that stops a nested equals call on this instance from recursing, reset to null
     * afterwards.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Points)) return false;
        Points other = (Points) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Arrays.equals on double arrays compares values by their bit patterns, as Double.equals
        // does. So NaN equals NaN and 0.0 differs from -0.0, unlike the == test in Vector. Each
        // pair of arrays must also have the same length, and a null array matches only a null
        // array.
        _equals = true && 
            ((this.x==null && other.getX()==null) || 
             (this.x!=null &&
              java.util.Arrays.equals(this.x, other.getX()))) &&
            ((this.y==null && other.getY()==null) || 
             (this.y!=null &&
              java.util.Arrays.equals(this.y, other.getY()))) &&
            ((this.z==null && other.getZ()==null) || 
             (this.z!=null &&
              java.util.Arrays.equals(this.z, other.getZ())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        // Marks the hash as in progress so a nested call returns 0.
        __hashCodeCalc = true;
        // Starts at 1 and adds every element's hash. Array.get boxes each primitive into a Double,
        // so the null and array tests never skip an element. For example, x = {1.0} with y and z
        // null gives 1 + 1072693248 = 1072693249.
        int _hashCode = 1;
        if (getX() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getX());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getX(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // Because all three arrays feed one sum, swapping the x and y arrays leaves the hash
        // unchanged even though equals then reports a difference.
        if (getY() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getY());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getY(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        // The z elements are added the same way. Large arrays can overflow the int sum, which
        // wraps silently.
        if (getZ() != null) {
            for (int i=0;
                 i<java.lang.reflect.Array.getLength(getZ());
                 i++) {
                java.lang.Object obj = java.lang.reflect.Array.get(getZ(), i);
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
        new org.apache.axis.description.TypeDesc(Points.class, true);

    static {
        // Each coordinate array becomes zero or more repeated, unqualified, non-nillable elements
        // of xsd double, in x, y, z order.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Points"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("x");
        elemField.setXmlName(new javax.xml.namespace.QName("", "x"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        elemField.setMaxOccursUnbounded(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("y");
        elemField.setXmlName(new javax.xml.namespace.QName("", "y"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setMinOccurs(0);
        elemField.setNillable(false);
        elemField.setMaxOccursUnbounded(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("z");
        elemField.setXmlName(new javax.xml.namespace.QName("", "z"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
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
        // The same typeDesc drives both directions, so changing the element descriptions above
        // changes both the serialized and the parsed form.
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
