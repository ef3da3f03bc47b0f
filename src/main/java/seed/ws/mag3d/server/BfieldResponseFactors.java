/*
 * Bundles the three values that bfieldResponseFactors in Mag3D_PortType takes (a circuit set,
 * positions and a current unit) as a bean that Apache Axis turns into XML and back. Equals and
 * hashCode compare and hash all three fields, with guards against re-entry. The static TypeDesc
 * built at class load tells the BeanSerializer and BeanDeserializer from the factory methods which
 * XML element and schema type each field maps to.
 */
package seed.ws.mag3d.server;

import java.io.Serializable;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanSerializer;

import seed.ws.magnetics.types.SerialCircuitSet;

public class BfieldResponseFactors implements Serializable {
    private SerialCircuitSet serialCircuitSet;
    private Vectors pos;
    private double currentUnit;

    /**
     * Leaves both references null and currentUnit at 0.0; BeanDeserializer creates instances
     * through this constructor before calling the setters.
     */
    public BfieldResponseFactors() {
    }

    public BfieldResponseFactors(SerialCircuitSet serialCircuitSet, Vectors pos,
                                 double currentUnit) {
        this.serialCircuitSet = serialCircuitSet;
        this.pos = pos;
        this.currentUnit = currentUnit;
    }


    /**
     * Gets the serialCircuitSet value for this BfieldResponseFactors.
     *
     * @return serialCircuitSet
     */
    public SerialCircuitSet getSerialCircuitSet() {
        return serialCircuitSet;
    }


    /**
     * Sets the serialCircuitSet value for this BfieldResponseFactors.
     *
     * @param serialCircuitSet
     */
    public void setSerialCircuitSet(SerialCircuitSet serialCircuitSet) {
        this.serialCircuitSet = serialCircuitSet;
    }


    /**
     * Gets the pos value for this BfieldResponseFactors.
     *
     * @return pos
     */
    public Vectors getPos() {
        return pos;
    }


    /**
     * Sets the pos value for this BfieldResponseFactors.
     *
     * @param pos
     */
    public void setPos(Vectors pos) {
        this.pos = pos;
    }


    /**
     * Gets the currentUnit value for this BfieldResponseFactors.
     *
     * @return currentUnit
     */
    public double getCurrentUnit() {
        return currentUnit;
    }


    /**
     * Sets the currentUnit value for this BfieldResponseFactors.
     *
     * @param currentUnit
     */
    public void setCurrentUnit(double currentUnit) {
        this.currentUnit = currentUnit;
    }

    /**
     * Holds the object under comparison while equals runs, so a nested call that comes back to
     * this instance gives an identity test instead of recursing without end; null when no
     * comparison is in progress.
     */
    private Object __equalsCalc = null;

    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof BfieldResponseFactors)) return false;
        BfieldResponseFactors other = (BfieldResponseFactors) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // On re-entry, only the object already under comparison counts as equal.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // A reference field matches when both sides are null or this side's equals accepts the
        // other; currentUnit uses ==, so distinct instances holding NaN never match, while 0.0 and
        // -0.0 do.
        _equals = true &&
                ((serialCircuitSet == null && other.getSerialCircuitSet() == null) ||
                 (serialCircuitSet != null &&
                  serialCircuitSet.equals(other.getSerialCircuitSet()))) &&
                ((pos == null && other.getPos() == null) ||
                 (pos != null &&
                  pos.equals(other.getPos()))) &&
                currentUnit == other.getCurrentUnit();
        // Cleared before returning so the next top-level call is not cut short; synchronized keeps
        // threads from sharing this guard.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;

    public synchronized int hashCode() {
        // A nested call made while this hash is being computed contributes 0 instead of recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getSerialCircuitSet() != null) {
            _hashCode += getSerialCircuitSet().hashCode();
        }
        if (getPos() != null) {
            _hashCode += getPos().hashCode();
        }
        // Double's hash XORs the two halves of the 64-bit pattern: currentUnit 1.0 is
        // 0x3FF0000000000000, giving 0x3FF00000 (1072693248).
        _hashCode += new Double(getCurrentUnit()).hashCode();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static TypeDesc typeDesc =
            new TypeDesc(BfieldResponseFactors.class, true);

    static {
        // The leading '>' is Axis's notation for the anonymous type of the bfieldResponseFactors
        // element.
        typeDesc.setXmlType(new QName("http://seed/ws/mag3d/server", ">bfieldResponseFactors"));
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("serialCircuitSet");
        elemField.setXmlName(new QName("", "serialCircuitSet"));
        elemField.setXmlType(new QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitSet"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("pos");
        elemField.setXmlName(new QName("", "pos"));
        elemField.setXmlType(new QName("http://seed/ws/mag3d/server", "Vectors"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("currentUnit");
        elemField.setXmlName(new QName("", "currentUnit"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static Serializer getSerializer(
            String mechType,
            Class _javaType,
            QName _xmlType) {
        // Returns a new serializer on each call, bound to the shared static typeDesc; mechType is
        // not used.
        return
                new BeanSerializer(
                        _javaType, _xmlType, typeDesc);
    }

    /**
     * Get Custom Deserializer
     */
    public static Deserializer getDeserializer(
            String mechType,
            Class _javaType,
            QName _xmlType) {
        return
                new BeanDeserializer(
                        _javaType, _xmlType, typeDesc);
    }

}
