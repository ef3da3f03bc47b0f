/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.xbase.types;

/**
 * Holds a single string identifier as a concrete Id that Axis can turn into a DotId XML element
 * and read back from one. Equality and hashing build on the Id base class, which adds only a
 * constant, so both depend on dotid alone. The static block fills typeDesc once, when the class
 * loads. The serializer and deserializer factories hand that description to Axis bean handlers.
 */
public class DotId  extends seed.ws.xbase.types.Id  implements java.io.Serializable {
    private java.lang.String dotid;

    public DotId() {
    }

    public DotId(
           java.lang.String dotid) {
        this.dotid = dotid;
    }

    public java.lang.String getDotid() {
        return dotid;
    }

    public void setDotid(java.lang.String dotid) {
        this.dotid = dotid;
    }

    /**
     * Holds the object being compared while equals runs. A nested call on the same pair during a
     * cyclic comparison then returns true instead of recursing forever. The field is reset to null
     * before equals returns.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof DotId)) return false;
        DotId other = (DotId) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Id.equals accepts any non-null Id, so the result rests on dotid alone, and two instances
        // whose dotid is null are equal.
        _equals = super.equals(obj) && 
            ((this.dotid==null && other.getDotid()==null) || 
             (this.dotid!=null &&
              this.dotid.equals(other.getDotid())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while hashCode runs, so a re-entrant call returns 0 rather than looping. The result is 1
     * from Id plus the dotid hash; for example, dotid "a" gives 1 + 97 = 98.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = super.hashCode();
        if (getDotid() != null) {
            _hashCode += getDotid().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(DotId.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "DotId"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("dotid");
        elemField.setXmlName(new javax.xml.namespace.QName("", "dotid"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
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
