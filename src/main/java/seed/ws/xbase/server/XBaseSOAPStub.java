/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.xbase.server;

/**
 * Client proxy for the XBase port. Each public method sends one WRAPPED, LITERAL SOAP 1.1 request
 * through a new Call object. The Call takes its operation descriptor from the static _operations
 * table, and its XML-to-Java type mappings come from the four cached vectors, which are registered
 * with the service when the first Call is made. Stub-level settings such as endpoint, credentials,
 * timeout, headers and attachments are copied onto each Call before it is invoked.
 */
public class XBaseSOAPStub extends org.apache.axis.client.Stub implements seed.ws.xbase.server.XBase_PortType {
    /**
     * Four parallel lists: entry i of each describes one XML type, namely its Java class, its
     * qualified name, its serializer factory and its deserializer factory. Any change must add to,
     * or remove from, all four at the same position, or createCall will pair the wrong factories
     * with a type.
     */
    private java.util.Vector cachedSerClasses = new java.util.Vector();
    private java.util.Vector cachedSerQNames = new java.util.Vector();
    /**
     * Holds either a factory Class, for bean and enum types, or a factory instance, for array
     * types; createCall branches on which one it finds.
     */
    private java.util.Vector cachedSerFactories = new java.util.Vector();
    private java.util.Vector cachedDeserFactories = new java.util.Vector();

    /**
     * Shared by all instances and filled once by the static initializer. Each operation method
     * reads a fixed index, for example getEntity 0 and getIds 18, so reordering the descriptors
     * without changing those indexes would send calls with the wrong parameter list.
     */
    static org.apache.axis.description.OperationDesc [] _operations;

    static {
        // 19 slots: _initOperationDesc1 fills indexes 0 to 9 and _initOperationDesc2 fills 10 to
        // 18. Adding an operation means enlarging this array as well.
        _operations = new org.apache.axis.description.OperationDesc[19];
        _initOperationDesc1();
        _initOperationDesc2();
    }

    /**
     * Describes getEntity, getEntityXML, getFactualTimeline, getMetadata, getProperty,
     * getRelation, getToken, insertEntity, removeEntity and removeProperty, in that index order.
     */
    private static void _initOperationDesc1(){
        org.apache.axis.description.OperationDesc oper;
        org.apache.axis.description.ParameterDesc param;
        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("getEntity");
        // Each ParameterDesc gives the element name in no namespace (unqualified), the IN mode,
        // the XML schema type, the Java class, and two false flags meaning the value travels in
        // the body, not in a SOAP header. Marking the token nillable lets a null token be written
        // as a nil element.
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        // Declared as anyType and mapped to Object, so any value whose class has a registered
        // mapping can be passed as the id. It is not marked nillable, unlike token and collection.
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "collection"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        // The reply is also anyType, handed back as Object. The return QName names the child
        // element, getEntityReturn, that Axis reads the result from inside the response wrapper.
        oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"));
        oper.setReturnClass(java.lang.Object.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getEntityReturn"));
        // WRAPPED style puts the parameters as child elements of one element named after the
        // operation. LITERAL use writes them by schema without SOAP encoding rules; the operation
        // methods match this by setting a null encoding style.
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[0] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Takes the same three parameters as getEntity but declares an xsd:string return, so the
        // result arrives as a String rather than an object tree.
        oper.setName("getEntityXML");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "collection"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        oper.setReturnClass(java.lang.String.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getEntityXMLReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[1] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // The third parameter is an xsd:dateTime mapped to Calendar and may be nil. The return
        // type names the item type TimelineItem while the return class is TimelineItem[], so Axis
        // collects the repeated return elements into an array.
        oper.setName("getFactualTimeline");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "transactionDate"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "TimelineItem"));
        oper.setReturnClass(seed.ws.xbase.types.TimelineItem[].class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getFactualTimelineReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[2] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Takes only token and id and returns a single Metadata bean.
        oper.setName("getMetadata");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Metadata"));
        oper.setReturnClass(seed.ws.xbase.types.Metadata.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getMetadataReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[3] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Here the name parameter is not marked nillable, while the collection string in getEntity
        // is.
        oper.setName("getProperty");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        oper.setReturnClass(java.lang.String.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getPropertyReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[4] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Same parameters as getProperty, but the reply is a Reference bean instead of a string.
        oper.setName("getRelation");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Reference"));
        oper.setReturnClass(seed.ws.xbase.types.Reference.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getRelationReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[5] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // The only operation without a token parameter. User and password are plain strings that
        // are not nillable, while both dates are nillable Calendars, so either may be sent as nil.
        // The Token it returns is what every other operation here expects first.
        oper.setName("getToken");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "user"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "password"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "transactionDate"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "factualDate"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"));
        oper.setReturnClass(seed.ws.xbase.types.Token.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getTokenReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[6] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Five parameters in the order token, entity, id, collection, metadata, which the invoke
        // argument array in insertEntity must follow. AXIS_VOID means no return element is read.
        oper.setName("insertEntity");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "entity"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "collection"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "metadata"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Metadata"), seed.ws.xbase.types.Metadata.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[7] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Takes token and id only and, like the other void operations, expects no return element.
        oper.setName("removeEntity");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[8] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Takes token, id and a non-nillable property name; no return value.
        oper.setName("removeProperty");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[9] = oper;

    }

    /**
     * Describes removeRelation, resolve, setProperty, setRelation, updateEntity, xqueryEntity,
     * getProperties, getRelations and getIds, at indexes 10 to 18.
     */
    private static void _initOperationDesc2(){
        org.apache.axis.description.OperationDesc oper;
        org.apache.axis.description.ParameterDesc param;
        oper = new org.apache.axis.description.OperationDesc();
        // Same parameter shape as removeProperty: token, id, name, with no return.
        oper.setName("removeRelation");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[10] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Takes a Reference bean and a Property array; the array is marked omittable, so its
        // element may be left out of the request. The reply is anyType, returned as Object.
        oper.setName("resolve");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "reference"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Reference"), seed.ws.xbase.types.Reference.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "properties"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Property"), seed.ws.xbase.types.Property[].class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"));
        oper.setReturnClass(java.lang.Object.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "resolveReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[11] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Four parameters; the value is a plain xsd:string, which distinguishes this operation
        // from setRelation.
        oper.setName("setProperty");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "value"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[12] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Same shape as setProperty, except that the value is a Reference bean.
        oper.setName("setRelation");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "value"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Reference"), seed.ws.xbase.types.Reference.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[13] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Like insertEntity but with no collection parameter, so the order is token, entity, id,
        // metadata.
        oper.setName("updateEntity");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "entity"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "metadata"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Metadata"), seed.ws.xbase.types.Metadata.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[14] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Sends the query text as an xsd:string together with the entity id and returns the result
        // as a string.
        oper.setName("xqueryEntity");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "xquery"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        oper.setReturnClass(java.lang.String.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "xqueryEntityReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[15] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Returns an array whose items are Property beans; the return type names the item type, as
        // in getFactualTimeline.
        oper.setName("getProperties");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Property"));
        oper.setReturnClass(seed.ws.xbase.types.Property[].class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getPropertiesReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[16] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // Returns an array of Relation beans for the given id.
        oper.setName("getRelations");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Relation"));
        oper.setReturnClass(seed.ws.xbase.types.Relation[].class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getRelationsReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[17] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        // The wildcardId parameter is an array of anyType values (Object[]) and is omittable. The
        // collection string is nillable. The result is an Id array.
        oper.setName("getIds");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "wildcardId"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object[].class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "collection"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Id"));
        oper.setReturnClass(seed.ws.xbase.types.Id[].class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "getIdsReturn"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[18] = oper;

    }

    /**
     * Passes a null service, so the stub builds its own Axis Service. No endpoint is set, so every
     * operation throws NoEndPointException until cachedEndpoint is given a value.
     */
    public XBaseSOAPStub() throws org.apache.axis.AxisFault {
         this(null);
    }

    /**
     * Runs the service-only constructor first, so the service and the cached type entries exist
     * before the endpoint is recorded.
     */
    public XBaseSOAPStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
         this(service);
         super.cachedEndpoint = endpointURL;
    }

    /**
     * A null service is replaced with a new Axis Service. A given one, such as a locator, is used
     * as is, so the type mappings registered later land in that service's registry.
     */
    public XBaseSOAPStub(javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        if (service == null) {
            super.service = new org.apache.axis.client.Service();
        } else {
            super.service = service;
        }
        ((org.apache.axis.client.Service)super.service).setTypeMappingVersion("1.2");
            java.lang.Class cls;
            javax.xml.namespace.QName qName;
            javax.xml.namespace.QName qName2;
            java.lang.Class beansf = org.apache.axis.encoding.ser.BeanSerializerFactory.class;
            java.lang.Class beandf = org.apache.axis.encoding.ser.BeanDeserializerFactory.class;
            java.lang.Class enumsf = org.apache.axis.encoding.ser.EnumSerializerFactory.class;
            java.lang.Class enumdf = org.apache.axis.encoding.ser.EnumDeserializerFactory.class;
            java.lang.Class arraysf = org.apache.axis.encoding.ser.ArraySerializerFactory.class;
            java.lang.Class arraydf = org.apache.axis.encoding.ser.ArrayDeserializerFactory.class;
            java.lang.Class simplesf = org.apache.axis.encoding.ser.SimpleSerializerFactory.class;
            java.lang.Class simpledf = org.apache.axis.encoding.ser.SimpleDeserializerFactory.class;
            java.lang.Class simplelistsf = org.apache.axis.encoding.ser.SimpleListSerializerFactory.class;
            java.lang.Class simplelistdf = org.apache.axis.encoding.ser.SimpleListDeserializerFactory.class;
        // Only fills the cached vectors; nothing reaches the service's registry until createCall
        // runs for the first time.
        addBindings0();
    }

    /**
     * Appends 35 type entries, one position in each of the four vectors per type. Bean and enum
     * types store factory classes; the two array types, ArrayOfVector and ArrayOfEntityReference,
     * store factory instances configured for their item element.
     */
    private void addBindings0() {
            java.lang.Class cls;
            javax.xml.namespace.QName qName;
            javax.xml.namespace.QName qName2;
            java.lang.Class beansf = org.apache.axis.encoding.ser.BeanSerializerFactory.class;
            java.lang.Class beandf = org.apache.axis.encoding.ser.BeanDeserializerFactory.class;
            java.lang.Class enumsf = org.apache.axis.encoding.ser.EnumSerializerFactory.class;
            java.lang.Class enumdf = org.apache.axis.encoding.ser.EnumDeserializerFactory.class;
            // The diagnostics types are plain beans, mapped by the bean factories according to
            // their properties.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "Diagnostic");
            cachedSerQNames.add(qName);
            cls = seed.ws.diagnostics.types.Diagnostic.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "FluxLoop");
            cachedSerQNames.add(qName);
            cls = seed.ws.diagnostics.types.FluxLoop.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "HallProbe2D");
            cachedSerQNames.add(qName);
            cls = seed.ws.diagnostics.types.HallProbe2D.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "Interferometer");
            cachedSerQNames.add(qName);
            cls = seed.ws.diagnostics.types.Interferometer.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "LineOfSight");
            cachedSerQNames.add(qName);
            cls = seed.ws.diagnostics.types.LineOfSight.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "PickupCoil2D");
            cachedSerQNames.add(qName);
            cls = seed.ws.diagnostics.types.PickupCoil2D.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/diagnostics", "SaddleCoil2D");
            cachedSerQNames.add(qName);
            cls = seed.ws.diagnostics.types.SaddleCoil2D.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            // The magnetics types, holders and references included, are likewise registered as
            // beans.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CircuitElement");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.CircuitElement.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CircuitElementHolder");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.CircuitElementHolder.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CircuitElementReference");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.CircuitElementReference.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CurrentCarrier");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.CurrentCarrier.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "Filament");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.Filament.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "FilamentCoil");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.FilamentCoil.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuit");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.SerialCircuit.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitHolder");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.SerialCircuitHolder.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitReference");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.SerialCircuitReference.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitSet");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.SerialCircuitSet.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SolidCircularArc");
            cachedSerQNames.add(qName);
            cls = seed.ws.magnetics.types.SolidCircularArc.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            // Array entry: the QName ArrayOfVector is added to the name list first, and only then
            // is qName reused for the component type Vector. The serializer factory receives that
            // component type and the item element name, so a Vector[] with two elements is written
            // as two item elements of type Vector.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "ArrayOfVector");
            cachedSerQNames.add(qName);
            cls = seed.ws.math.types.Vector[].class;
            cachedSerClasses.add(cls);
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Vector");
            qName2 = new javax.xml.namespace.QName("", "item");
            cachedSerFactories.add(new org.apache.axis.encoding.ser.ArraySerializerFactory(qName, qName2));
            cachedDeserFactories.add(new org.apache.axis.encoding.ser.ArrayDeserializerFactory());

            // Points is mapped as an ordinary bean.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Points");
            cachedSerQNames.add(qName);
            cls = seed.ws.math.types.Points.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            // The Vector bean itself is registered separately from the array mapping above, so
            // single Vector values and the array items both have a serializer.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Vector");
            cachedSerQNames.add(qName);
            cls = seed.ws.math.types.Vector.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            // This QName names the anonymous type of the status element inside Metadata.
            // MetadataStatus therefore uses the enum factories rather than the bean factories.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", ">Metadata>status");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.MetadataStatus.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(enumsf);
            cachedDeserFactories.add(enumdf);

            // Same pattern as ArrayOfVector: the array's own name is stored first, then qName is
            // reused for the EntityReference component type and the item element name handed to
            // the serializer factory.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "ArrayOfEntityReference");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.EntityReference[].class;
            cachedSerClasses.add(cls);
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "EntityReference");
            qName2 = new javax.xml.namespace.QName("", "item");
            cachedSerFactories.add(new org.apache.axis.encoding.ser.ArraySerializerFactory(qName, qName2));
            cachedDeserFactories.add(new org.apache.axis.encoding.ser.ArrayDeserializerFactory());

            // DotId and the other xbase types below are beans; several of them, such as Id,
            // Reference and Token, also appear as parameter or return classes in the operation
            // descriptors.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "DotId");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.DotId.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "EntityReference");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.EntityReference.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Id");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.Id.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Metadata");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.Metadata.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Property");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.Property.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Reference");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.Reference.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Relation");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.Relation.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "SchemaDefinition");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.SchemaDefinition.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "TimelineItem");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.TimelineItem.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            // Registers Token, which almost every operation sends first, as a bean, so its
            // properties become child elements.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.Token.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "User");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.User.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            // UserGroup is the last entry, so all four vectors hold 35 items after this method.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "UserGroup");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.UserGroup.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

    }

    /**
     * Builds the Call for one request. It copies the stub's cached settings onto the Call, and on
     * the stub's first call it also registers all cached type mappings with the service. Operation
     * methods then add the per-operation settings on top.
     */
    protected org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call _call = super._createCall();
            // The session flag is copied only if it was set explicitly, so an untouched stub
            // leaves the Call's default session setting alone.
            if (super.maintainSessionSet) {
                _call.setMaintainSession(super.maintainSession);
            }
            // Each remaining setting is copied only when it is non-null, so a stub with no
            // credentials, timeout or port name sends the Call defaults.
            if (super.cachedUsername != null) {
                _call.setUsername(super.cachedUsername);
            }
            if (super.cachedPassword != null) {
                _call.setPassword(super.cachedPassword);
            }
            if (super.cachedEndpoint != null) {
                _call.setTargetEndpointAddress(super.cachedEndpoint);
            }
            if (super.cachedTimeout != null) {
                _call.setTimeout(super.cachedTimeout);
            }
            if (super.cachedPortName != null) {
                _call.setPortName(super.cachedPortName);
            }
            // Copies every stub property onto the Call; a key that is not a String would fail the
            // cast and end up as the AxisFault below.
            java.util.Enumeration keys = super.cachedProperties.keys();
            while (keys.hasMoreElements()) {
                java.lang.String key = (java.lang.String) keys.nextElement();
                _call.setProperty(key, super.cachedProperties.get(key));
            }
            // All the type mapping information is registered
            // when the first call is made.
            // The type mapping information is actually registered in
            // the TypeMappingRegistry of the service, which
            // is the reason why registration is only needed for the first call.
            synchronized (this) {
                // The lock stops two threads from both seeing a first call and registering twice;
                // after the first pass, later calls skip the whole loop.
                if (firstCall()) {
                    // must set encoding style before registering serializers
                    _call.setEncodingStyle(null);
                    // Walks all four vectors by the same index, using the factory list's size as
                    // the bound, so the other three lists must have at least that many entries.
                    for (int i = 0; i < cachedSerFactories.size(); ++i) {
                        java.lang.Class cls = (java.lang.Class) cachedSerClasses.get(i);
                        javax.xml.namespace.QName qName =
                                (javax.xml.namespace.QName) cachedSerQNames.get(i);
                        java.lang.Object x = cachedSerFactories.get(i);
                        // Bean and enum entries hold factory classes, and Axis builds the
                        // factories from those classes.
                        if (x instanceof Class) {
                            java.lang.Class sf = (java.lang.Class)
                                 cachedSerFactories.get(i);
                            java.lang.Class df = (java.lang.Class)
                                 cachedDeserFactories.get(i);
                            // The final false asks Axis not to replace a mapping the registry
                            // already holds for this class and QName.
                            _call.registerTypeMapping(cls, qName, sf, df, false);
                        }
                        else if (x instanceof javax.xml.rpc.encoding.SerializerFactory) {
                            // Array entries hold ready-made factory instances; their deserializer
                            // partner at the same index is cast the same way.
                            org.apache.axis.encoding.SerializerFactory sf = (org.apache.axis.encoding.SerializerFactory)
                                 cachedSerFactories.get(i);
                            org.apache.axis.encoding.DeserializerFactory df = (org.apache.axis.encoding.DeserializerFactory)
                                 cachedDeserFactories.get(i);
                            _call.registerTypeMapping(cls, qName, sf, df, false);
                        }
                    }
                }
            }
            return _call;
        }
        catch (java.lang.Throwable _t) {
            // Any failure while building the Call, a bad cast from the vectors included, reaches
            // the caller as a single AxisFault carrying the cause.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
        }
    }

    /**
     * Fetches one entity by id from a collection and returns whatever Axis deserialized for the
     * anyType reply. Like every operation below, it needs an endpoint, then builds a Call, applies
     * the descriptor and wire settings, attaches stub headers and attachments, invokes, and
     * collects response attachments.
     */
    public java.lang.Object getEntity(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String collection) throws java.rmi.RemoteException {
        // Fails fast, before a Call is built or any type is registered, when no endpoint address
        // is known.
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        // Index 0 holds the getEntity descriptor; the parameter order and return mapping come from
        // it.
        _call.setOperation(_operations[0]);
        // A SOAPAction header is sent, but with an empty value.
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        // A null encoding style means literal use, matching the LITERAL descriptor.
        _call.setEncodingStyle(null);
        // Turning off SEND_TYPE_ATTR keeps xsi:type attributes off the outgoing elements.
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        // With multi-refs off, shared objects are written inline each time instead of as href
        // references.
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        // The operation QName becomes the wrapper element of the request body in WRAPPED style.
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getEntity"));

        // Adds any SOAP headers set on the stub, then any attachments queued on it, before the
        // request is sent.
        setRequestHeaders(_call);
        setAttachments(_call);
 // Arguments must follow the descriptor order: token, id, collection.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id, collection});

        // A RemoteException returned as the result is thrown, not handed back as data.
        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            // Stores the response's attachments on the stub so the caller can read them after the
            // call.
            extractAttachments(_call);
            try {
                return (java.lang.Object) _resp;
            } catch (java.lang.Exception _exception) {
                return (java.lang.Object) org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.Object.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  // AxisFault is a RemoteException, so faults from invoke reach the caller with their original
  // detail.
  throw axisFaultException;
}
    }

    /**
     * Same request shape as getEntity, but through descriptor 1 and with a String reply. If the
     * deserialized value is not a String, the failed cast is caught and JavaUtils.convert tries to
     * turn it into one.
     */
    public java.lang.String getEntityXML(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String collection) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[1]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getEntityXML"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Same argument order as getEntity: token, id, collection.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id, collection});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (java.lang.String) _resp;
            } catch (java.lang.Exception _exception) {
                return (java.lang.String) org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.String.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Sends token, id and transactionDate through descriptor 2 and returns the timeline as a
     * TimelineItem array. A null transactionDate is allowed by the descriptor and goes out as nil.
     */
    public seed.ws.xbase.types.TimelineItem[] getFactualTimeline(seed.ws.xbase.types.Token token, java.lang.Object id, java.util.Calendar transactionDate) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[2]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getFactualTimeline"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Argument order follows the descriptor: token, id, transactionDate.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id, transactionDate});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                // If Axis delivered the repeated items in another container, such as a list, the
                // cast fails and JavaUtils.convert copies the items into a TimelineItem array.
                return (seed.ws.xbase.types.TimelineItem[]) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.xbase.types.TimelineItem[]) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.xbase.types.TimelineItem[].class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Sends only token and id through descriptor 3 and returns the Metadata bean, which is
     * deserialized with the bean mapping registered for Metadata.
     */
    public seed.ws.xbase.types.Metadata getMetadata(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[3]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getMetadata"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // A two-element argument array, token then id, matching the two parameters in the descriptor.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.xbase.types.Metadata) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.xbase.types.Metadata) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.xbase.types.Metadata.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Looks up one named property of an entity through descriptor 4 and returns its value as a
     * String, converting when the cast fails.
     */
    public java.lang.String getProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[4]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getProperty"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Order token, id, name; the name element is not nillable in the descriptor.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id, name});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (java.lang.String) _resp;
            } catch (java.lang.Exception _exception) {
                return (java.lang.String) org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.String.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Looks up one named relation through descriptor 5. The reply is deserialized through the
     * Reference bean mapping and returned as a Reference.
     */
    public seed.ws.xbase.types.Reference getRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[5]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getRelation"));

        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id, name});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.xbase.types.Reference) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.xbase.types.Reference) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.xbase.types.Reference.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Obtains the Token that the other operations take first. It sends user, password and the two
     * dates through descriptor 6, and nil is allowed only for the dates. Like the rest, it throws
     * NoEndPointException when no endpoint is cached.
     */
    public seed.ws.xbase.types.Token getToken(java.lang.String user, java.lang.String password, java.util.Calendar transactionDate, java.util.Calendar factualDate) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[6]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getToken"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Argument order is user, password, transactionDate, factualDate; swapping the two dates would
 // not be caught, since both are Calendars.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {user, password, transactionDate, factualDate});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                // The reply is deserialized through the registered Token bean mapping.
                return (seed.ws.xbase.types.Token) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.xbase.types.Token) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.xbase.types.Token.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Stores a new entity through descriptor 7. There is no return value: the reply is only
     * checked for a RemoteException before response attachments are collected.
     */
    public void insertEntity(seed.ws.xbase.types.Token token, java.lang.Object entity, java.lang.Object id, java.lang.String collection, seed.ws.xbase.types.Metadata metadata) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[7]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "insertEntity"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Five arguments, with entity placed before id, matching the descriptor order token, entity, id,
 // collection, metadata.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, entity, id, collection, metadata});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        // Reached only when the reply is not a RemoteException; the reply value itself is
        // discarded.
        extractAttachments(_call);
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Deletes by id through descriptor 8, sending just token and id; a server-side failure arrives
     * as a RemoteException or AxisFault.
     */
    public void removeEntity(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[8]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "removeEntity"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Argument order is token, id, matching the two parameters of descriptor 8.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        extractAttachments(_call);
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Deletes one named property through descriptor 9 and returns nothing.
     */
    public void removeProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[9]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "removeProperty"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Argument order is token, id, name, as in the other single-property operations.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id, name});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        extractAttachments(_call);
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Deletes one named relation through descriptor 10, the first entry filled by
     * _initOperationDesc2.
     */
    public void removeRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[10]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "removeRelation"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Argument order is token, id, name.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id, name});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        extractAttachments(_call);
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Sends a Reference and a Property array through descriptor 11 and returns the anyType reply
     * as the Object Axis built. The properties array is omittable in the descriptor.
     */
    public java.lang.Object resolve(seed.ws.xbase.types.Token token, seed.ws.xbase.types.Reference reference, seed.ws.xbase.types.Property[] properties) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[11]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "resolve"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Argument order is token, reference, properties.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, reference, properties});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (java.lang.Object) _resp;
            } catch (java.lang.Exception _exception) {
                return (java.lang.Object) org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.Object.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Writes a string-valued property through descriptor 12 and expects no reply value.
     */
    public void setProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name, java.lang.String value) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[12]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "setProperty"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Four arguments in the order token, id, name, value; the value is sent as xsd:string.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id, name, value});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        extractAttachments(_call);
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Writes a named relation whose value is a Reference bean, through descriptor 13.
     */
    public void setRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name, seed.ws.xbase.types.Reference value) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[13]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "setRelation"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Same four-argument order as setProperty, but the value is serialized with the Reference bean
 // mapping.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id, name, value});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        extractAttachments(_call);
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Replaces an entity through descriptor 14. Unlike insertEntity it has no collection argument,
     * so the metadata moves up to the fourth position.
     */
    public void updateEntity(seed.ws.xbase.types.Token token, java.lang.Object entity, java.lang.Object id, seed.ws.xbase.types.Metadata metadata) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[14]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "updateEntity"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Argument order is token, entity, id, metadata; entity comes before id, the reverse of the
 // token, id order used by the read operations.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, entity, id, metadata});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        extractAttachments(_call);
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Runs the given query text against one entity through descriptor 15 and returns the result as
     * a String.
     */
    public java.lang.String xqueryEntity(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String xquery) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[15]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "xqueryEntity"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Argument order is token, id, xquery.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id, xquery});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (java.lang.String) _resp;
            } catch (java.lang.Exception _exception) {
                return (java.lang.String) org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.String.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Fetches all properties of an entity through descriptor 16 as a Property array.
     */
    public seed.ws.xbase.types.Property[] getProperties(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[16]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getProperties"));

        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                // If the items arrive in another container, the failed cast leads to
                // JavaUtils.convert building the Property array.
                return (seed.ws.xbase.types.Property[]) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.xbase.types.Property[]) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.xbase.types.Property[].class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Fetches all relations of an entity through descriptor 17 and returns them as a Relation
     * array, converting the container when the direct cast fails.
     */
    public seed.ws.xbase.types.Relation[] getRelations(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[17]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getRelations"));

        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, id});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.xbase.types.Relation[]) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.xbase.types.Relation[]) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.xbase.types.Relation[].class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Lists matching ids through descriptor 18, the last slot of _operations. It sends the
     * wildcard id array and the collection name and returns an Id array.
     */
    public seed.ws.xbase.types.Id[] getIds(seed.ws.xbase.types.Token token, java.lang.Object[] wildcardId, java.lang.String collection) throws java.rmi.RemoteException {
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        _call.setOperation(_operations[18]);
        _call.setUseSOAPAction(true);
        _call.setSOAPActionURI("");
        _call.setEncodingStyle(null);
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getIds"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Argument order is token, wildcardId, collection; the wildcard array is omittable and the
 // collection may be nil.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {token, wildcardId, collection});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.xbase.types.Id[]) _resp;
            } catch (java.lang.Exception _exception) {
                // A reply container that is not already an Id array is copied into one by
                // JavaUtils.convert.
                return (seed.ws.xbase.types.Id[]) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.xbase.types.Id[].class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

}
