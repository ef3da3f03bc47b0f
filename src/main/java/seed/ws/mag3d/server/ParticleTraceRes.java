/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/mag3d.wsdl. */
package seed.ws.mag3d.server;

/**
 * Serializable bean holding a time plus position and velocity vectors; the static typeDesc tells
 * Axis how each field maps to XML, and BeanSerializer and BeanDeserializer use it.
 */
public class ParticleTraceRes  implements java.io.Serializable {
    private double time;

    private seed.ws.math.types.Vector position;

    private seed.ws.math.types.Vector velocity;

    /**
     * Leaves time at 0.0 and both vectors null; Axis bean deserialization builds the object this
     * way and then fills it through the setters.
     */
    public ParticleTraceRes() {
    }

    public ParticleTraceRes(
           double time,
           seed.ws.math.types.Vector position,
           seed.ws.math.types.Vector velocity) {
           // Keeps the given vector references as they are, so later changes to those vectors show
           // through this bean.
           this.time = time;
           this.position = position;
           this.velocity = velocity;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public seed.ws.math.types.Vector getPosition() {
        return position;
    }

    public void setPosition(seed.ws.math.types.Vector position) {
        this.position = position;
    }

    public seed.ws.math.types.Vector getVelocity() {
        return velocity;
    }

    public void setVelocity(seed.ws.math.types.Vector velocity) {
        this.velocity = velocity;
    }

    /**
     * Holds the object being compared while equals runs, so a re-entrant call on a cyclic object
     * graph answers by identity instead of recursing.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof ParticleTraceRes)) return false;
        ParticleTraceRes other = (ParticleTraceRes) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // Set only while an outer comparison on this instance is still running.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Time is compared with ==, so a NaN time never matches and 0.0 matches -0.0; each vector
        // matches when both are null or Vector.equals holds.
        _equals = true && 
            this.time == other.getTime() &&
            ((this.position==null && other.getPosition()==null) || 
             (this.position!=null &&
              this.position.equals(other.getPosition()))) &&
            ((this.velocity==null && other.getVelocity()==null) || 
             (this.velocity!=null &&
              this.velocity.equals(other.getVelocity())));
        // Cleared afterwards so the next call runs a full comparison again.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * True only while hashCode runs, so a re-entrant call returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        // The hash is a sum starting at 1, and null vectors add nothing; with time 0.0 and both
        // vectors null, Double(0.0).hashCode() is 0, so the result is 1.
        _hashCode += new Double(getTime()).hashCode();
        if (getPosition() != null) {
            _hashCode += getPosition().hashCode();
        }
        if (getVelocity() != null) {
            _hashCode += getVelocity().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(ParticleTraceRes.class, true);

    static {
        // The type lives in the service namespace, while its three child elements use the empty
        // namespace; none of them may be sent as nil.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "ParticleTraceRes"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("time");
        elemField.setXmlName(new javax.xml.namespace.QName("", "time"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("position");
        elemField.setXmlName(new javax.xml.namespace.QName("", "position"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Vector"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("velocity");
        elemField.setXmlName(new javax.xml.namespace.QName("", "velocity"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Vector"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static descriptor that every serializer and deserializer here shares.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Builds a new BeanSerializer on each call; mechType is not used.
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
        // Builds a new BeanDeserializer on each call from the same typeDesc; mechType is not used.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
