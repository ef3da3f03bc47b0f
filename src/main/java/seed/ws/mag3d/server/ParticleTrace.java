/*
 * Bundles the inputs of a particle trace as a bean that Apache Axis serializes to and from XML: a
 * current carrier, a starting position and velocity, mass, charge, step, a point count and a save
 * interval. These values match the parameters of particleTrace in Mag3D_PortType. Setters or the
 * full constructor fill the fields, and equals and hashCode cover all eight with guards against
 * re-entry. The static TypeDesc built at class load maps each field to an XML element and schema
 * type for the BeanSerializer and BeanDeserializer that the factory methods return.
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

import seed.ws.magnetics.types.CurrentCarrier;

public class ParticleTrace implements Serializable {
    private CurrentCarrier currentCarrier;
    private Vectors initPosition;
    private Vectors initVelocity;
    /**
     * The doubles and ints are stored as given with no range checks, so zero or negative values
     * pass unchanged to the serializer.
     */
    private double mass;
    private double charge;
    private double step;
    private int numPoints;
    private int saveInterval;

    /**
     * Leaves the three references null and every number zero; BeanDeserializer creates instances
     * through this constructor and then fills them via the setters.
     */
    public ParticleTrace() {
    }

    /**
     * The Vectors and CurrentCarrier arguments are stored as references, not copied, so later
     * changes made through them show up in this object.
     */
    public ParticleTrace(CurrentCarrier currentCarrier, Vectors initPosition, Vectors initVelocity, double mass, double charge, double step, int numPoints, int saveInterval) {
        this.currentCarrier = currentCarrier;
        this.initPosition = initPosition;
        this.initVelocity = initVelocity;
        this.mass = mass;
        this.charge = charge;
        this.step = step;
        this.numPoints = numPoints;
        this.saveInterval = saveInterval;
    }


    /**
     * Gets the currentCarrier value for this ParticleTrace.
     *
     * @return currentCarrier
     */
    public CurrentCarrier getCurrentCarrier() {
        return currentCarrier;
    }


    /**
     * Sets the currentCarrier value for this ParticleTrace.
     *
     * @param currentCarrier
     */
    public void setCurrentCarrier(CurrentCarrier currentCarrier) {
        this.currentCarrier = currentCarrier;
    }


    /**
     * Gets the initPosition value for this ParticleTrace.
     *
     * @return initPosition
     */
    public Vectors getInitPosition() {
        return initPosition;
    }


    /**
     * Sets the initPosition value for this ParticleTrace.
     *
     * @param initPosition
     */
    public void setInitPosition(Vectors initPosition) {
        this.initPosition = initPosition;
    }


    /**
     * Gets the initVelocity value for this ParticleTrace.
     *
     * @return initVelocity
     */
    public Vectors getInitVelocity() {
        return initVelocity;
    }


    /**
     * Sets the initVelocity value for this ParticleTrace.
     *
     * @param initVelocity
     */
    public void setInitVelocity(Vectors initVelocity) {
        this.initVelocity = initVelocity;
    }


    /**
     * Gets the mass value for this ParticleTrace.
     *
     * @return mass
     */
    public double getMass() {
        return mass;
    }


    /**
     * Sets the mass value for this ParticleTrace.
     *
     * @param mass
     */
    public void setMass(double mass) {
        this.mass = mass;
    }


    /**
     * Gets the charge value for this ParticleTrace.
     *
     * @return charge
     */
    public double getCharge() {
        return charge;
    }


    /**
     * Sets the charge value for this ParticleTrace.
     *
     * @param charge
     */
    public void setCharge(double charge) {
        this.charge = charge;
    }


    /**
     * Gets the step value for this ParticleTrace.
     *
     * @return step
     */
    public double getStep() {
        return step;
    }


    /**
     * Sets the step value for this ParticleTrace.
     *
     * @param step
     */
    public void setStep(double step) {
        this.step = step;
    }


    /**
     * Gets the numPoints value for this ParticleTrace.
     *
     * @return numPoints
     */
    public int getNumPoints() {
        return numPoints;
    }


    /**
     * Sets the numPoints value for this ParticleTrace.
     *
     * @param numPoints
     */
    public void setNumPoints(int numPoints) {
        this.numPoints = numPoints;
    }


    /**
     * Gets the saveInterval value for this ParticleTrace.
     *
     * @return saveInterval
     */
    public int getSaveInterval() {
        return saveInterval;
    }


    /**
     * Sets the saveInterval value for this ParticleTrace.
     *
     * @param saveInterval
     */
    public void setSaveInterval(int saveInterval) {
        this.saveInterval = saveInterval;
    }

    /**
     * Holds the object under comparison while equals runs, so a nested call that returns here
     * through cyclic references gives an identity test instead of endless recursion.
     */
    private Object __equalsCalc = null;

    public synchronized boolean equals(Object obj) {
        // The type test comes first, so a null argument already yields false here.
        if (!(obj instanceof ParticleTrace)) return false;
        ParticleTrace other = (ParticleTrace) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A re-entrant call accepts only the object already under comparison.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // References match when both are null or this side's equals accepts the other; doubles use
        // ==, so NaN in mass, charge or step makes distinct instances unequal while 0.0 and -0.0
        // match; ints compare exactly.
        _equals = true &&
                ((currentCarrier == null && other.getCurrentCarrier() == null) ||
                 (currentCarrier != null &&
                  currentCarrier.equals(other.getCurrentCarrier()))) &&
                ((initPosition == null && other.getInitPosition() == null) ||
                 (initPosition != null &&
                  initPosition.equals(other.getInitPosition()))) &&
                ((initVelocity == null && other.getInitVelocity() == null) ||
                 (initVelocity != null &&
                  initVelocity.equals(other.getInitVelocity()))) &&
                mass == other.getMass() &&
                charge == other.getCharge() &&
                step == other.getStep() &&
                numPoints == other.getNumPoints() &&
                saveInterval == other.getSaveInterval();
        // Reset so the next comparison is not cut short; synchronized keeps two threads from
        // sharing this guard.
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;

    public synchronized int hashCode() {
        // A nested call during the same computation returns 0 rather than recursing.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Parts are simply added, so the result ignores which field holds which value: numPoints
        // 100 with saveInterval 10 adds 110, the same as numPoints 10 with saveInterval 100.
        int _hashCode = 1;
        if (getCurrentCarrier() != null) {
            _hashCode += getCurrentCarrier().hashCode();
        }
        if (getInitPosition() != null) {
            _hashCode += getInitPosition().hashCode();
        }
        if (getInitVelocity() != null) {
            _hashCode += getInitVelocity().hashCode();
        }
        // Each double adds its bit pattern folded to 32 bits, e.g. mass 1.0 adds 0x3FF00000
        // (1072693248); a null reference adds nothing, and sums beyond int range wrap around.
        _hashCode += new Double(getMass()).hashCode();
        _hashCode += new Double(getCharge()).hashCode();
        _hashCode += new Double(getStep()).hashCode();
        _hashCode += getNumPoints();
        _hashCode += getSaveInterval();
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static TypeDesc typeDesc =
            new TypeDesc(ParticleTrace.class, true);

    static {
        // The '>' prefix is Axis's notation for the anonymous type of the particleTrace element.
        typeDesc.setXmlType(new QName("http://seed/ws/mag3d/server", ">particleTrace"));
        // A new ElementDesc is made for each field; BeanSerializer finds the getter and setter by
        // the name given to setFieldName, so renaming a Java field means changing it here too.
        ElementDesc elemField = new ElementDesc();
        elemField.setFieldName("currentCarrier");
        elemField.setXmlName(new QName("", "currentCarrier"));
        elemField.setXmlType(new QName("http://www.seed-escience.org/ns/magnetics", "CurrentCarrier"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("initPosition");
        elemField.setXmlName(new QName("", "initPosition"));
        // Position and velocity both use the Vectors type from the service namespace, while
        // currentCarrier uses the magnetics namespace.
        elemField.setXmlType(new QName("http://seed/ws/mag3d/server", "Vectors"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("initVelocity");
        elemField.setXmlName(new QName("", "initVelocity"));
        elemField.setXmlType(new QName("http://seed/ws/mag3d/server", "Vectors"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("mass");
        elemField.setXmlName(new QName("", "mass"));
        // The numeric fields map to xsd:double and xsd:int and are non-nillable, matching Java
        // primitives that cannot hold null.
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("charge");
        elemField.setXmlName(new QName("", "charge"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("step");
        elemField.setXmlName(new QName("", "step"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "double"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("numPoints");
        elemField.setXmlName(new QName("", "numPoints"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "int"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new ElementDesc();
        elemField.setFieldName("saveInterval");
        elemField.setXmlName(new QName("", "saveInterval"));
        elemField.setXmlType(new QName("http://www.w3.org/2001/XMLSchema", "int"));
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
        // Each call returns a new BeanSerializer bound to the shared static typeDesc; mechType is
        // ignored.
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
        // Each call likewise returns a new BeanDeserializer, which fills instances through the
        // setters that typeDesc names.
        return
                new BeanDeserializer(
                        _javaType, _xmlType, typeDesc);
    }

}
