/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.xbase.types;

/**
 * A serialisable bean holding two strings and two Calendar dates; its XML mapping sits in the
 * static typeDesc below, and Axis builds the bean serializer and deserializer for this class from
 * that mapping.
 */
public class Token  implements java.io.Serializable {
    private java.lang.String user;

    private java.lang.String key;

    private java.util.Calendar transactionDate;

    private java.util.Calendar factualDate;

    public Token() {
    }

    /**
     * Stores the four arguments as given, and any of them may be null; the Calendar references are
     * kept rather than copied, so a later change to a passed Calendar shows up in the getters,
     * equals and hashCode.
     */
    public Token(
           java.lang.String user,
           java.lang.String key,
           java.util.Calendar transactionDate,
           java.util.Calendar factualDate) {
           this.user = user;
           this.key = key;
           this.transactionDate = transactionDate;
           this.factualDate = factualDate;
    }

    public java.lang.String getUser() {
        return user;
    }

    public void setUser(java.lang.String user) {
        this.user = user;
    }

    public java.lang.String getKey() {
        return key;
    }

    public void setKey(java.lang.String key) {
        this.key = key;
    }

    public java.util.Calendar getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(java.util.Calendar transactionDate) {
        this.transactionDate = transactionDate;
    }

    public java.util.Calendar getFactualDate() {
        return factualDate;
    }

    public void setFactualDate(java.util.Calendar factualDate) {
        this.factualDate = factualDate;
    }

    /**
     * Holds the object being compared while equals runs. A re-entrant call on this instance
     * returns true only for that same object, instead of recursing.
     */
    private java.lang.Object __equalsCalc = null;
    public synchronized boolean equals(java.lang.Object obj) {
        if (!(obj instanceof Token)) return false;
        Token other = (Token) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Fields match pairwise when both are null or both are equal. Calendar.equals also
        // compares calendar settings such as the time zone, so the same instant held in two
        // different zones makes the tokens unequal.
        _equals = true && 
            ((this.user==null && other.getUser()==null) || 
             (this.user!=null &&
              this.user.equals(other.getUser()))) &&
            ((this.key==null && other.getKey()==null) || 
             (this.key!=null &&
              this.key.equals(other.getKey()))) &&
            ((this.transactionDate==null && other.getTransactionDate()==null) || 
             (this.transactionDate!=null &&
              this.transactionDate.equals(other.getTransactionDate()))) &&
            ((this.factualDate==null && other.getFactualDate()==null) || 
             (this.factualDate!=null &&
              this.factualDate.equals(other.getFactualDate())));
        // Cleared before returning so the next comparison is not cut short by the re-entry check
        // above.
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Set while a hash is being computed, so a nested hashCode call on this same object returns 0
     * instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds the hash of each non-null field, so a token with all four fields
        // null hashes to 1. Because equals compares the same four fields, equal tokens give equal
        // sums.
        int _hashCode = 1;
        if (getUser() != null) {
            _hashCode += getUser().hashCode();
        }
        if (getKey() != null) {
            _hashCode += getKey().hashCode();
        }
        if (getTransactionDate() != null) {
            _hashCode += getTransactionDate().hashCode();
        }
        if (getFactualDate() != null) {
            _hashCode += getFactualDate().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(Token.class, true);

    static {
        // Maps the class to the XML type Token and each field to an unqualified element. user and
        // key are xsd:string and may not be nil; the two dates are xsd:dateTime and may be nil.
        typeDesc.setXmlType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"));
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("user");
        elemField.setXmlName(new javax.xml.namespace.QName("", "user"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("key");
        elemField.setXmlName(new javax.xml.namespace.QName("", "key"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        elemField.setNillable(false);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("transactionDate");
        elemField.setXmlName(new javax.xml.namespace.QName("", "transactionDate"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
        elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName("factualDate");
        elemField.setXmlName(new javax.xml.namespace.QName("", "factualDate"));
        elemField.setXmlType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"));
        elemField.setNillable(true);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Returns the single static descriptor built above, the same object both factory methods
        // below pass on.
        return typeDesc;
    }

    /**
     * Get Custom Serializer
     */
    public static org.apache.axis.encoding.Serializer getSerializer(
           java.lang.String mechType, 
           java.lang.Class _javaType,  
           javax.xml.namespace.QName _xmlType) {
        // Builds a new bean serializer on each call from the given Java and XML types plus this
        // class's descriptor; mechType is not used.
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
        // The deserializer counterpart, also new per call and driven by the same descriptor, so a
        // field is read only if it is registered in the static block.
        return 
          new  org.apache.axis.encoding.ser.BeanDeserializer(
            _javaType, _xmlType, typeDesc);
    }

}
