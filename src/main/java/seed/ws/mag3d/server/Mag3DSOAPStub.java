/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/mag3d.wsdl. */
package seed.ws.mag3d.server;

/**
 * Client proxy for the ten operations of the Mag3D port. Each public method builds a Call from the
 * shared operation table and the stub's cached settings, sends its arguments as a document-literal
 * SOAP 1.1 request, and casts or converts the reply to the declared Java type. The bean mappings
 * collected by the constructor are registered with Axis only once, inside createCall on the first
 * call.
 */
public class Mag3DSOAPStub extends org.apache.axis.client.Stub implements seed.ws.mag3d.server.Mag3D_PortType {
    /**
     * Four parallel lists. Entry i of each one describes the same bean type: its class, its XML
     * QName, its serializer factory and its deserializer factory. createCall reads them by shared
     * index, so every new entry must be appended to all four lists together and in the same order,
     * or classes get paired with the wrong QNames.
     */
    private java.util.Vector cachedSerClasses = new java.util.Vector();
    private java.util.Vector cachedSerQNames = new java.util.Vector();
    private java.util.Vector cachedSerFactories = new java.util.Vector();
    private java.util.Vector cachedDeserFactories = new java.util.Vector();

    /**
     * Operation descriptors shared by every stub instance and filled once during class
     * initialization. Each public method picks its own by a fixed index, from 0 for bfieldDB to 9
     * for bfieldDBResponseFactors, so the slots in _initOperationDesc1 and the indexes in the
     * methods must stay matched.
     */
    static org.apache.axis.description.OperationDesc [] _operations;

    static {
        // The length 10 equals the number of slots filled below. Filling an eleventh slot without
        // growing the array would throw during class initialization and make the stub class
        // unusable.
        _operations = new org.apache.axis.description.OperationDesc[10];
        _initOperationDesc1();
    }

    /**
     * Describes each operation in full: parameter element names, XML types and Java classes in
     * call order, plus the return element, its type and class, and the wrapped/literal style. The
     * order of addParameter calls must match the order of the Object[] that the matching method
     * passes to invoke, because values are bound to parameters by position.
     */
    private static void _initOperationDesc1(){
        org.apache.axis.description.OperationDesc oper;
        org.apache.axis.description.ParameterDesc param;
        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("bfieldDB");
        // dbID is typed anyType with Java class Object, so Axis chooses its serializer from the
        // runtime class of whatever value is passed. That can be one of the beans listed in
        // addBindings0 or a built-in simple type.
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "dbID"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "circuitNames"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String[].class, false, false);
        // Omittable makes the element optional, so a null circuitNames or currents array can be
        // left out of the request instead of being written as an element.
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currents"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double[].class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "begTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        // Nillable lets a null Calendar be written as an element marked nil, so begTime and
        // endTime may each be null for the DB operations.
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "endTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        oper.setReturnClass(seed.ws.mag3d.server.Vectors.class);
        // The reply's Vectors value comes back as a child element named vectors, with an empty
        // namespace, inside the response wrapper. This name must match what the server writes, or
        // the return value is not found.
        oper.setReturnQName(new javax.xml.namespace.QName("", "vectors"));
        // Wrapped style places all parameters as child elements of one element named after the
        // operation. Literal use means the schema alone fixes the layout, with no SOAP encoding
        // rules.
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[0] = oper;

        // getCircuitNamesDB's return type is string while its return class is String[], so the
        // reply is read as repeated circuitNames elements. For example, three such elements give a
        // three-element array.
        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("getCircuitNamesDB");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "dbID"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "begTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "endTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        oper.setReturnClass(java.lang.String[].class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "circuitNames"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[1] = oper;

        // bfield, and afield at index 4, each take one CurrentCarrier bean from the magnetics
        // namespace plus one Vectors, and return a single Vectors.
        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("bfield");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentCarrier"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CurrentCarrier"), seed.ws.magnetics.types.CurrentCarrier.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        oper.setReturnClass(seed.ws.mag3d.server.Vectors.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "vectors"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[2] = oper;

        // afieldDB takes the same six parameters, in the same order and with the same omittable
        // and nillable flags, as bfieldDB at index 0. Only the operation name differs.
        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("afieldDB");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "dbID"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "circuitNames"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String[].class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currents"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double[].class, false, false);
        param.setOmittable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "begTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "endTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        oper.setReturnClass(seed.ws.mag3d.server.Vectors.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "vectors"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[3] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("afield");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentCarrier"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CurrentCarrier"), seed.ws.magnetics.types.CurrentCarrier.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        oper.setReturnClass(seed.ws.mag3d.server.Vectors.class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "vectors"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[4] = oper;

        // particleTrace is the only operation with int parameters. mass, charge and step use the
        // primitive double class, numPoints and saveInterval the primitive int class, and the stub
        // method boxes them before invoke.
        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("particleTrace");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentCarrier"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CurrentCarrier"), seed.ws.magnetics.types.CurrentCarrier.class, false, false);
        oper.addParameter(param);
        // The element names sent are initPosition and initVelocity, whatever names callers give
        // their Java parameters.
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "initPosition"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "initVelocity"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "mass"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "charge"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "step"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "numPoints"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"), int.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "saveInterval"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"), int.class, false, false);
        oper.addParameter(param);
        // As with the array returns below, the return type names the element type and the return
        // class names the Java array, so each repeated particleTraceRes element becomes one array
        // entry.
        oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "ParticleTraceRes"));
        oper.setReturnClass(seed.ws.mag3d.server.ParticleTraceRes[].class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "particleTraceRes"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[5] = oper;

        // bfieldResponseFactors, and afieldResponseFactors at index 7, take a SerialCircuitSet,
        // the positions and a current unit. They return an array of Vectors read from repeated
        // vectors elements.
        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("bfieldResponseFactors");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "serialCircuitSet"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitSet"), seed.ws.magnetics.types.SerialCircuitSet.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentUnit"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        oper.setReturnClass(seed.ws.mag3d.server.Vectors[].class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "vectors"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[6] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("afieldResponseFactors");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "serialCircuitSet"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitSet"), seed.ws.magnetics.types.SerialCircuitSet.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentUnit"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        oper.setReturnClass(seed.ws.mag3d.server.Vectors[].class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "vectors"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[7] = oper;

        // The two DB response-factor operations, slots 8 and 9, take dbID, pos, currentUnit,
        // begTime and endTime in that order. Unlike bfieldDB, they carry no circuit names or
        // currents.
        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("afieldDBResponseFactors");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "dbID"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentUnit"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "begTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "endTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        oper.setReturnClass(seed.ws.mag3d.server.Vectors[].class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "vectors"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[8] = oper;

        oper = new org.apache.axis.description.OperationDesc();
        oper.setName("bfieldDBResponseFactors");
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "dbID"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentUnit"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "begTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        param = new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "endTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false);
        param.setNillable(true);
        oper.addParameter(param);
        oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        oper.setReturnClass(seed.ws.mag3d.server.Vectors[].class);
        oper.setReturnQName(new javax.xml.namespace.QName("", "vectors"));
        oper.setStyle(org.apache.axis.constants.Style.WRAPPED);
        oper.setUse(org.apache.axis.constants.Use.LITERAL);
        _operations[9] = oper;

    }

    /**
     * A stub built this way gets a fresh Service but no endpoint, so every operation throws
     * NoEndPointException until an endpoint is set on the stub.
     */
    public Mag3DSOAPStub() throws org.apache.axis.AxisFault {
         this(null);
    }

    /**
     * Runs the Service constructor first and then stores the endpoint. createCall copies
     * cachedEndpoint into each new Call, so every operation of this stub goes to this URL.
     */
    public Mag3DSOAPStub(java.net.URL endpointURL, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
         this(service);
         super.cachedEndpoint = endpointURL;
    }

    public Mag3DSOAPStub(javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
        // A null service is replaced by a new Axis client Service, and a given service is used as
        // it is. The bean mappings are registered with that service on the first call, not here.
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
        // Only fills the four cached lists. Axis learns nothing about these types until createCall
        // runs for the first time.
        addBindings0();
    }

    /**
     * Appends one entry per bean type, 19 in all, from the mag3d server, magnetics, math and xbase
     * namespaces, each using the bean serializer and deserializer factories. A bean type newly
     * added to the contract needs an entry here, appended to all four lists.
     */
    private void addBindings0() {
            java.lang.Class cls;
            javax.xml.namespace.QName qName;
            java.lang.Class beansf = org.apache.axis.encoding.ser.BeanSerializerFactory.class;
            java.lang.Class beandf = org.apache.axis.encoding.ser.BeanDeserializerFactory.class;
            // Factories are stored as Class objects rather than instances, so createCall takes its
            // Class branch and Axis creates the factory objects itself.
            qName = new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "ParticleTraceRes");
            cachedSerQNames.add(qName);
            cls = seed.ws.mag3d.server.ParticleTraceRes.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors");
            cachedSerQNames.add(qName);
            cls = seed.ws.mag3d.server.Vectors.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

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

            // Points and Vector from the math namespace, and the xbase types after them, are
            // registered with their own namespaces. Each QName must match the namespace and local
            // name in the XML exactly, or values of that type cannot be mapped back to their
            // class.
            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Points");
            cachedSerQNames.add(qName);
            cls = seed.ws.math.types.Points.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/math", "Vector");
            cachedSerQNames.add(qName);
            cls = seed.ws.math.types.Vector.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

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

            qName = new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Reference");
            cachedSerQNames.add(qName);
            cls = seed.ws.xbase.types.Reference.class;
            cachedSerClasses.add(cls);
            cachedSerFactories.add(beansf);
            cachedDeserFactories.add(beandf);

    }

    /**
     * Builds a new Call for every operation. Settings made on the stub (session, username,
     * password, endpoint, timeout, port name and properties) are copied only when set, so a stub
     * with nothing set gets the Call's own defaults.
     */
    protected org.apache.axis.client.Call createCall() throws java.rmi.RemoteException {
        try {
            org.apache.axis.client.Call _call = super._createCall();
            // maintainSessionSet tells "never set" apart from "set to false", so an explicit false
            // is passed on as well.
            if (super.maintainSessionSet) {
                _call.setMaintainSession(super.maintainSession);
            }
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
            // Copies every cached property under its key. Each key is cast to String, so a
            // non-String key throws ClassCastException, which the catch below turns into an
            // AxisFault.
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
                // firstCall() is true only once per stub, so registration happens on that stub's
                // first Call. The lock makes a second thread wait until registration has finished
                // instead of invoking before the types are known.
                if (firstCall()) {
                    // must set encoding style before registering serializers
                    _call.setEncodingStyle(null);
                    // Walks the four lists by shared index. With the 19 entries from addBindings0,
                    // this registers 19 mappings.
                    for (int i = 0; i < cachedSerFactories.size(); ++i) {
                        java.lang.Class cls = (java.lang.Class) cachedSerClasses.get(i);
                        javax.xml.namespace.QName qName =
                                (javax.xml.namespace.QName) cachedSerQNames.get(i);
                        java.lang.Object x = cachedSerFactories.get(i);
                        // For entries holding factory classes, registerTypeMapping is called with
                        // force set to false, which leaves in place any mapping already present
                        // for that class and QName.
                        if (x instanceof Class) {
                            java.lang.Class sf = (java.lang.Class)
                                 cachedSerFactories.get(i);
                            java.lang.Class df = (java.lang.Class)
                                 cachedDeserFactories.get(i);
                            _call.registerTypeMapping(cls, qName, sf, df, false);
                        }
                        else if (x instanceof javax.xml.rpc.encoding.SerializerFactory) {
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
            // Any failure here, checked or unchecked, reaches callers as an AxisFault carrying
            // this message and the original throwable as its cause. Since AxisFault is a
            // RemoteException, callers only handle RemoteException.
            throw new org.apache.axis.AxisFault("Failure trying to get the Call object", _t);
        }
    }

    /**
     * Every operation method follows these steps: check the endpoint, create the Call, attach the
     * descriptor at its index, set the literal SOAP 1.1 options, invoke with the arguments in
     * descriptor order, then map the reply. This one uses descriptor 0.
     */
    public seed.ws.mag3d.server.Vectors bfieldDB(java.lang.Object dbID, java.lang.String[] circuitNames, double[] currents, seed.ws.mag3d.server.Vectors pos, java.util.Calendar begTime, java.util.Calendar endTime) throws java.rmi.RemoteException {
        // Checked before any Call is built, so a stub without an endpoint fails at once and does
        // not trigger the one-time type registration.
        if (super.cachedEndpoint == null) {
            throw new org.apache.axis.NoEndPointException();
        }
        org.apache.axis.client.Call _call = createCall();
        // Attaching the descriptor supplies the parameter and return types that invoke uses to
        // write the request body and read the reply.
        _call.setOperation(_operations[0]);
        _call.setUseSOAPAction(true);
        // The SOAPAction header is sent, but with an empty value.
        _call.setSOAPActionURI("");
        // A null encoding style means no SOAP encoding, which matches the literal use declared in
        // the descriptor.
        _call.setEncodingStyle(null);
        // Leaves xsi:type attributes off the elements, so the receiver has to go by the schema
        // types alone.
        _call.setProperty(org.apache.axis.client.Call.SEND_TYPE_ATTR, Boolean.FALSE);
        // Turns off multi-ref. Each object is written inline wherever it appears, so an object
        // passed in two places is serialized twice rather than as one shared reference.
        _call.setProperty(org.apache.axis.AxisEngine.PROP_DOMULTIREFS, Boolean.FALSE);
        // Fixes the envelope to SOAP 1.1.
        _call.setSOAPVersion(org.apache.axis.soap.SOAPConstants.SOAP11_CONSTANTS);
        // Qualified name of the wrapper element in the mag3d server namespace. The server
        // dispatches on this name, so it must match the server's operation exactly.
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "bfieldDB"));

        // Adds any headers and attachments set on the stub to this call. extractAttachments later
        // collects those of the reply.
        setRequestHeaders(_call);
        setAttachments(_call);
 // Arguments are bound by position: the six values line up with the six ParameterDescs of
 // descriptor 0. Null times are sent as nil elements, and null arrays may be omitted, as the flags
 // there allow.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {dbID, circuitNames, currents, pos, begTime, endTime});

        // If invoke hands back a RemoteException object instead of a result, it is thrown here
        // rather than returned.
        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            // Usually the reply already has the declared class and the cast succeeds. A
            // ClassCastException falls into the catch, where JavaUtils.convert tries to turn the
            // value into a Vectors. If the result still is not one, the second cast throws
            // ClassCastException to the caller.
            try {
                return (seed.ws.mag3d.server.Vectors) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.mag3d.server.Vectors) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.mag3d.server.Vectors.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  // An AxisFault from invoke or from the steps above leaves the method unchanged. Other
  // RemoteExceptions are not caught here and propagate as they are.
  throw axisFaultException;
}
    }

    /**
     * Descriptor 1, with three arguments. begTime and endTime may be null, and the reply is the
     * list of names as a String[].
     */
    public java.lang.String[] getCircuitNamesDB(java.lang.Object dbID, java.util.Calendar begTime, java.util.Calendar endTime) throws java.rmi.RemoteException {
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
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "getCircuitNamesDB"));

        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {dbID, begTime, endTime});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                // The convert fallback matters most for arrays. If the reply is deserialized as
                // some other collection, for example a list of three strings, convert copies it
                // into a new String[3].
                return (java.lang.String[]) _resp;
            } catch (java.lang.Exception _exception) {
                return (java.lang.String[]) org.apache.axis.utils.JavaUtils.convert(_resp, java.lang.String[].class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Descriptor 2. currentCarrier is written with the CurrentCarrier bean mapping registered in
     * addBindings0, and the positions with the Vectors mapping.
     */
    public seed.ws.mag3d.server.Vectors bfield(seed.ws.magnetics.types.CurrentCarrier currentCarrier, seed.ws.mag3d.server.Vectors pos) throws java.rmi.RemoteException {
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
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "bfield"));

        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {currentCarrier, pos});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.mag3d.server.Vectors) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.mag3d.server.Vectors) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.mag3d.server.Vectors.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Descriptor 3. It takes the same six arguments in the same order as bfieldDB, so the two
     * methods differ only in operation index and name.
     */
    public seed.ws.mag3d.server.Vectors afieldDB(java.lang.Object dbID, java.lang.String[] circuitNames, double[] currents, seed.ws.mag3d.server.Vectors pos, java.util.Calendar begTime, java.util.Calendar endTime) throws java.rmi.RemoteException {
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
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "afieldDB"));

        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {dbID, circuitNames, currents, pos, begTime, endTime});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.mag3d.server.Vectors) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.mag3d.server.Vectors) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.mag3d.server.Vectors.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Descriptor 4. It has the same argument shape as bfield: one CurrentCarrier and one Vectors.
     */
    public seed.ws.mag3d.server.Vectors afield(seed.ws.magnetics.types.CurrentCarrier currentCarrier, seed.ws.mag3d.server.Vectors pos) throws java.rmi.RemoteException {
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
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "afield"));

        setRequestHeaders(_call);
        setAttachments(_call);
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {currentCarrier, pos});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.mag3d.server.Vectors) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.mag3d.server.Vectors) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.mag3d.server.Vectors.class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Descriptor 5. The reply is read as an array of ParticleTraceRes, one per repeated
     * particleTraceRes element.
     */
    public seed.ws.mag3d.server.ParticleTraceRes[] particleTrace(seed.ws.magnetics.types.CurrentCarrier currentCarrier, seed.ws.mag3d.server.Vectors initPosition, seed.ws.mag3d.server.Vectors initVelocity, double mass, double charge, double step, int numPoints, int saveInterval) throws java.rmi.RemoteException {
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
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "particleTrace"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // The five primitives are boxed as Double and Integer. The order currentCarrier, initPosition,
 // initVelocity, mass, charge, step, numPoints, saveInterval must match descriptor 5; swapping two
 // of the doubles would still compile but would send the values under each other's element names.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {currentCarrier, initPosition, initVelocity, new java.lang.Double(mass), new java.lang.Double(charge), new java.lang.Double(step), new java.lang.Integer(numPoints), new java.lang.Integer(saveInterval)});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.mag3d.server.ParticleTraceRes[]) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.mag3d.server.ParticleTraceRes[]) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.mag3d.server.ParticleTraceRes[].class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Descriptor 6. The reply array is read from repeated vectors elements.
     */
    public seed.ws.mag3d.server.Vectors[] bfieldResponseFactors(seed.ws.magnetics.types.SerialCircuitSet serialCircuitSet, seed.ws.mag3d.server.Vectors pos, double currentUnit) throws java.rmi.RemoteException {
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
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "bfieldResponseFactors"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // currentUnit is boxed as the third argument, matching the third ParameterDesc of descriptor 6.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {serialCircuitSet, pos, new java.lang.Double(currentUnit)});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.mag3d.server.Vectors[]) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.mag3d.server.Vectors[]) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.mag3d.server.Vectors[].class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Descriptor 7. Its request shape is identical to bfieldResponseFactors, with only the
     * operation name differing.
     */
    public seed.ws.mag3d.server.Vectors[] afieldResponseFactors(seed.ws.magnetics.types.SerialCircuitSet serialCircuitSet, seed.ws.mag3d.server.Vectors pos, double currentUnit) throws java.rmi.RemoteException {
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
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "afieldResponseFactors"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // The same three-argument array as bfieldResponseFactors, with currentUnit boxed as a Double.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {serialCircuitSet, pos, new java.lang.Double(currentUnit)});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.mag3d.server.Vectors[]) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.mag3d.server.Vectors[]) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.mag3d.server.Vectors[].class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Descriptor 8. It has no circuit names or currents; the circuits come from what the server
     * holds under dbID.
     */
    public seed.ws.mag3d.server.Vectors[] afieldDBResponseFactors(java.lang.Object dbID, seed.ws.mag3d.server.Vectors pos, double currentUnit, java.util.Calendar begTime, java.util.Calendar endTime) throws java.rmi.RemoteException {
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
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "afieldDBResponseFactors"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // Five arguments in descriptor order: dbID, pos, the boxed currentUnit, then the two times,
 // either of which may be null.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {dbID, pos, new java.lang.Double(currentUnit), begTime, endTime});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                return (seed.ws.mag3d.server.Vectors[]) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.mag3d.server.Vectors[]) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.mag3d.server.Vectors[].class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

    /**
     * Descriptor 9, the last of the ten slots.
     */
    public seed.ws.mag3d.server.Vectors[] bfieldDBResponseFactors(java.lang.Object dbID, seed.ws.mag3d.server.Vectors pos, double currentUnit, java.util.Calendar begTime, java.util.Calendar endTime) throws java.rmi.RemoteException {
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
        _call.setOperationName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "bfieldDBResponseFactors"));

        setRequestHeaders(_call);
        setAttachments(_call);
 // The argument array has the same layout as afieldDBResponseFactors, so both operations send
 // identical request bodies apart from the wrapper element's name.
 try {        java.lang.Object _resp = _call.invoke(new java.lang.Object[] {dbID, pos, new java.lang.Double(currentUnit), begTime, endTime});

        if (_resp instanceof java.rmi.RemoteException) {
            throw (java.rmi.RemoteException)_resp;
        }
        else {
            extractAttachments(_call);
            try {
                // The cast and convert fallback work as in bfieldDB, here with the Vectors[] array
                // type.
                return (seed.ws.mag3d.server.Vectors[]) _resp;
            } catch (java.lang.Exception _exception) {
                return (seed.ws.mag3d.server.Vectors[]) org.apache.axis.utils.JavaUtils.convert(_resp, seed.ws.mag3d.server.Vectors[].class);
            }
        }
  } catch (org.apache.axis.AxisFault axisFaultException) {
  throw axisFaultException;
}
    }

}
