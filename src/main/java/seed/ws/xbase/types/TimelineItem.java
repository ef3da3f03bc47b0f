/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.xbase.types;

/**
 * Records one timeline entry: a factual date, a transaction date and a Metadata, as a SOAP bean
 * mapped to the TimelineItem XML type. Equality requires all three fields to match null-safely and
 * delegates to Calendar.equals and Metadata.equals. The hash adds the three field hashes to 1. The
 * static block maps both dates to xsd:dateTime and metadata to the Metadata type, all
 * non-nillable, and the factories hand that description to Axis bean handlers.
 */
public class TimelineItem  implements java.io.Serializable {
    /**
     * Calendar is mutable and the setter stores the reference it is given. Changing that Calendar
     * afterwards therefore changes this item too, including its equality and hash.
     */
    private java.util.Calendar factualDate;

    private java.util.Calendar transactionDate;

    private seed.ws.xbase.types.Metadata metadata;

    public TimelineItem() {
    }

    public TimelineItem(
           java.util.Calendar factualDate,
           java.util.Calendar transactionDate,
           seed.ws.xbase.types.Metadata metadata) {
           this.factualDate = factualDate;
           this.transactionDate = transactionDate;
           this.metadata = metadata;
    }

    public java.util.Calendar getFactualDate() {
        return factualDate;
    }

    public void setFactualDate(java.util.Calendar factualDate) {
        this.factualDate = factualDate;
    }

    public java.util.Calendar getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(java.util.Calendar transactionDate) {
        this.transactionDate = transactionDate;
    }

    public seed.ws.xbase.types.Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(seed.ws.xbase.types.Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Holds the argument of the equals call in progress. A re-entrant call with the same argument
     * returns true, so cyclic graphs end; any other argument returns false.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof TimelineItem)) return false;
        TimelineItem other = (TimelineItem) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Calendar.equals also compares calendar settings such as the time zone. Two items for the
        // same instant expressed in different zones are therefore not equal.
        _equals = true && 
            ((this.factualDate==null && other.getFactualDate()==null) || 
             (this.factualDate!=null &&
              this.factualDate.equals(other.getFactualDate()))) &&
            ((this.transactionDate==null && other.getTransactionDate()==null) || 
             (this.transactionDate!=null &&
              this.transactionDate.equals(other.getTransactionDate()))) &&
            ((this.metadata==null && other.getMetadata()==null) || 
             (this.metadata!=null &&
              this.metadata.equals(other.getMetadata())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while the hash is computed, so a nested call returns 0.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Adds each non-null field hash to 1. For example, with metadata holding collection "a"
        // and a null status, the metadata term is 1 + 97 = 98.
        int _hashCode = 1;
        if (getFactualDate() != null) {
            _hashCode += getFactualDate().hashCode();
        }
        if (getTransactionDate() != null) {
            _hashCode += getTransactionDate().hashCode();
        }
        if (getMetadata() != null) {
            _hashCode += getMetadata().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(TimelineItem.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "TimelineItem"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("factualDate");
        elemField.setXmlName(new javax.xml.namespace.QName("", "factualDate"));
        // Under the standard JAX-RPC mapping, xsd:dateTime corresponds to java.util.Calendar, the
        // type of both date fields.
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("transactionDate");
        elemField.setXmlName(new javax.xml.namespace.QName("", "transactionDate"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("metadata");
        elemField.setXmlName(new javax.xml.namespace.QName("", "metadata"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Metadata"));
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
        // mechType is ignored, so the same kind of BeanSerializer is built for any mechanism.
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
        // Each call builds a new deserializer from the shared static typeDesc.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
