/*
 * Stand-in: the service class deployed for the XBase stand-in (replaces the real XBase server's
 * endpoint). Generated once by Axis 1.4 WSDL2Java from stubs/resources/xbase.wsdl and moved to this
 * package; it delegates to StandInXBase. Axis 1.4 takes the operation descriptions from here
 * instead of reading parameter names from bytecode, which fails for javac 17 classes.
 */
package standin.ws;

public class XBaseSOAPSkeleton implements seed.ws.xbase.server.XBase_PortType, org.apache.axis.wsdl.Skeleton {
    private seed.ws.xbase.server.XBase_PortType impl;
    private static java.util.Map _myOperations = new java.util.Hashtable();
    private static java.util.Collection _myOperationsList = new java.util.ArrayList();

    /**
    * Returns List of OperationDesc objects with this name
    */
    public static java.util.List getOperationDescByName(java.lang.String methodName) {
        return (java.util.List)_myOperations.get(methodName);
    }

    /**
    * Returns Collection of OperationDescs
    */
    public static java.util.Collection getOperationDescs() {
        return _myOperationsList;
    }

    static {
        org.apache.axis.description.OperationDesc _oper;
        org.apache.axis.description.FaultDesc _fault;
        org.apache.axis.description.ParameterDesc [] _params;
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "collection"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getEntity", _params, new javax.xml.namespace.QName("", "getEntityReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getEntity"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getEntity") == null) {
            _myOperations.put("getEntity", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getEntity")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "collection"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getEntityXML", _params, new javax.xml.namespace.QName("", "getEntityXMLReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getEntityXML"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getEntityXML") == null) {
            _myOperations.put("getEntityXML", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getEntityXML")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "transactionDate"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getFactualTimeline", _params, new javax.xml.namespace.QName("", "getFactualTimelineReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "TimelineItem"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getFactualTimeline"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getFactualTimeline") == null) {
            _myOperations.put("getFactualTimeline", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getFactualTimeline")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getMetadata", _params, new javax.xml.namespace.QName("", "getMetadataReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Metadata"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getMetadata"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getMetadata") == null) {
            _myOperations.put("getMetadata", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getMetadata")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getProperty", _params, new javax.xml.namespace.QName("", "getPropertyReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getProperty"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getProperty") == null) {
            _myOperations.put("getProperty", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getProperty")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getRelation", _params, new javax.xml.namespace.QName("", "getRelationReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Reference"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getRelation"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getRelation") == null) {
            _myOperations.put("getRelation", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getRelation")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "user"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "password"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "transactionDate"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "factualDate"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getToken", _params, new javax.xml.namespace.QName("", "getTokenReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getToken"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getToken") == null) {
            _myOperations.put("getToken", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getToken")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "entity"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "collection"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "metadata"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Metadata"), seed.ws.xbase.types.Metadata.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("insertEntity", _params, null);
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "insertEntity"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("insertEntity") == null) {
            _myOperations.put("insertEntity", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("insertEntity")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("removeEntity", _params, null);
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "removeEntity"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("removeEntity") == null) {
            _myOperations.put("removeEntity", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("removeEntity")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("removeProperty", _params, null);
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "removeProperty"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("removeProperty") == null) {
            _myOperations.put("removeProperty", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("removeProperty")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("removeRelation", _params, null);
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "removeRelation"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("removeRelation") == null) {
            _myOperations.put("removeRelation", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("removeRelation")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "reference"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Reference"), seed.ws.xbase.types.Reference.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "properties"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Property"), seed.ws.xbase.types.Property[].class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("resolve", _params, new javax.xml.namespace.QName("", "resolveReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "resolve"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("resolve") == null) {
            _myOperations.put("resolve", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("resolve")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "value"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("setProperty", _params, null);
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "setProperty"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("setProperty") == null) {
            _myOperations.put("setProperty", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("setProperty")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "name"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "value"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Reference"), seed.ws.xbase.types.Reference.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("setRelation", _params, null);
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "setRelation"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("setRelation") == null) {
            _myOperations.put("setRelation", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("setRelation")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "entity"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "metadata"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Metadata"), seed.ws.xbase.types.Metadata.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("updateEntity", _params, null);
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "updateEntity"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("updateEntity") == null) {
            _myOperations.put("updateEntity", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("updateEntity")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "xquery"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("xqueryEntity", _params, new javax.xml.namespace.QName("", "xqueryEntityReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "xqueryEntity"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("xqueryEntity") == null) {
            _myOperations.put("xqueryEntity", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("xqueryEntity")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getProperties", _params, new javax.xml.namespace.QName("", "getPropertiesReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Property"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getProperties"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getProperties") == null) {
            _myOperations.put("getProperties", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getProperties")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "id"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getRelations", _params, new javax.xml.namespace.QName("", "getRelationsReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Relation"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getRelations"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getRelations") == null) {
            _myOperations.put("getRelations", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getRelations")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "token"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Token"), seed.ws.xbase.types.Token.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "wildcardId"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object[].class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "collection"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getIds", _params, new javax.xml.namespace.QName("", "getIdsReturn"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.seed-escience.org/ns/xbase", "Id"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "getIds"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getIds") == null) {
            _myOperations.put("getIds", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getIds")).add(_oper);
    }

    public XBaseSOAPSkeleton() {
        // Axis creates the service through this no-argument constructor, so every call is
        // delegated to StandInXBase. A WSDL2Java skeleton would instead create the generated Impl
        // class here.
        this.impl = new standin.ws.StandInXBase();
    }

    public XBaseSOAPSkeleton(seed.ws.xbase.server.XBase_PortType impl) {
        this.impl = impl;
    }
    public java.lang.Object getEntity(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String collection) throws java.rmi.RemoteException
    {
        java.lang.Object ret = impl.getEntity(token, id, collection);
        return ret;
    }

    public java.lang.String getEntityXML(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String collection) throws java.rmi.RemoteException
    {
        java.lang.String ret = impl.getEntityXML(token, id, collection);
        return ret;
    }

    public seed.ws.xbase.types.TimelineItem[] getFactualTimeline(seed.ws.xbase.types.Token token, java.lang.Object id, java.util.Calendar transactionDate) throws java.rmi.RemoteException
    {
        seed.ws.xbase.types.TimelineItem[] ret = impl.getFactualTimeline(token, id, transactionDate);
        return ret;
    }

    public seed.ws.xbase.types.Metadata getMetadata(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException
    {
        seed.ws.xbase.types.Metadata ret = impl.getMetadata(token, id);
        return ret;
    }

    public java.lang.String getProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException
    {
        java.lang.String ret = impl.getProperty(token, id, name);
        return ret;
    }

    public seed.ws.xbase.types.Reference getRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException
    {
        seed.ws.xbase.types.Reference ret = impl.getRelation(token, id, name);
        return ret;
    }

    public seed.ws.xbase.types.Token getToken(java.lang.String user, java.lang.String password, java.util.Calendar transactionDate, java.util.Calendar factualDate) throws java.rmi.RemoteException
    {
        seed.ws.xbase.types.Token ret = impl.getToken(user, password, transactionDate, factualDate);
        return ret;
    }

    public void insertEntity(seed.ws.xbase.types.Token token, java.lang.Object entity, java.lang.Object id, java.lang.String collection, seed.ws.xbase.types.Metadata metadata) throws java.rmi.RemoteException
    {
        impl.insertEntity(token, entity, id, collection, metadata);
    }

    public void removeEntity(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException
    {
        impl.removeEntity(token, id);
    }

    public void removeProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException
    {
        impl.removeProperty(token, id, name);
    }

    public void removeRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException
    {
        impl.removeRelation(token, id, name);
    }

    public java.lang.Object resolve(seed.ws.xbase.types.Token token, seed.ws.xbase.types.Reference reference, seed.ws.xbase.types.Property[] properties) throws java.rmi.RemoteException
    {
        java.lang.Object ret = impl.resolve(token, reference, properties);
        return ret;
    }

    public void setProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name, java.lang.String value) throws java.rmi.RemoteException
    {
        impl.setProperty(token, id, name, value);
    }

    public void setRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name, seed.ws.xbase.types.Reference value) throws java.rmi.RemoteException
    {
        impl.setRelation(token, id, name, value);
    }

    public void updateEntity(seed.ws.xbase.types.Token token, java.lang.Object entity, java.lang.Object id, seed.ws.xbase.types.Metadata metadata) throws java.rmi.RemoteException
    {
        impl.updateEntity(token, entity, id, metadata);
    }

    public java.lang.String xqueryEntity(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String xquery) throws java.rmi.RemoteException
    {
        java.lang.String ret = impl.xqueryEntity(token, id, xquery);
        return ret;
    }

    public seed.ws.xbase.types.Property[] getProperties(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException
    {
        seed.ws.xbase.types.Property[] ret = impl.getProperties(token, id);
        return ret;
    }

    public seed.ws.xbase.types.Relation[] getRelations(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException
    {
        seed.ws.xbase.types.Relation[] ret = impl.getRelations(token, id);
        return ret;
    }

    public seed.ws.xbase.types.Id[] getIds(seed.ws.xbase.types.Token token, java.lang.Object[] wildcardId, java.lang.String collection) throws java.rmi.RemoteException
    {
        seed.ws.xbase.types.Id[] ret = impl.getIds(token, wildcardId, collection);
        return ret;
    }

}
