/*
 * Stand-in: the service class deployed for the Mag3D stand-in (replaces the real Mag3D server's
 * endpoint). Generated once by Axis 1.4 WSDL2Java from stubs/resources/mag3d.wsdl and moved to this
 * package; it delegates to StandInMag3D. Axis 1.4 takes the operation descriptions from here
 * instead of reading parameter names from bytecode, which fails for javac 17 classes.
 */
package standin.ws;

public class Mag3DSOAPSkeleton implements seed.ws.mag3d.server.Mag3D_PortType, org.apache.axis.wsdl.Skeleton {
    private seed.ws.mag3d.server.Mag3D_PortType impl;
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
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "dbID"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "circuitNames"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String[].class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currents"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double[].class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "begTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "endTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("bfieldDB", _params, new javax.xml.namespace.QName("", "vectors"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "bfieldDB"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("bfieldDB") == null) {
            _myOperations.put("bfieldDB", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("bfieldDB")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "dbID"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "begTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "endTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("getCircuitNamesDB", _params, new javax.xml.namespace.QName("", "circuitNames"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "getCircuitNamesDB"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("getCircuitNamesDB") == null) {
            _myOperations.put("getCircuitNamesDB", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("getCircuitNamesDB")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentCarrier"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CurrentCarrier"), seed.ws.magnetics.types.CurrentCarrier.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("bfield", _params, new javax.xml.namespace.QName("", "vectors"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "bfield"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("bfield") == null) {
            _myOperations.put("bfield", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("bfield")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "dbID"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "circuitNames"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "string"), java.lang.String[].class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currents"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double[].class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "begTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "endTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("afieldDB", _params, new javax.xml.namespace.QName("", "vectors"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "afieldDB"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("afieldDB") == null) {
            _myOperations.put("afieldDB", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("afieldDB")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentCarrier"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CurrentCarrier"), seed.ws.magnetics.types.CurrentCarrier.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("afield", _params, new javax.xml.namespace.QName("", "vectors"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "afield"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("afield") == null) {
            _myOperations.put("afield", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("afield")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentCarrier"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "CurrentCarrier"), seed.ws.magnetics.types.CurrentCarrier.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "initPosition"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "initVelocity"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "mass"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "charge"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "step"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "numPoints"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"), int.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "saveInterval"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "int"), int.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("particleTrace", _params, new javax.xml.namespace.QName("", "particleTraceRes"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "ParticleTraceRes"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "particleTrace"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("particleTrace") == null) {
            _myOperations.put("particleTrace", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("particleTrace")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "serialCircuitSet"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitSet"), seed.ws.magnetics.types.SerialCircuitSet.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentUnit"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("bfieldResponseFactors", _params, new javax.xml.namespace.QName("", "vectors"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "bfieldResponseFactors"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("bfieldResponseFactors") == null) {
            _myOperations.put("bfieldResponseFactors", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("bfieldResponseFactors")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "serialCircuitSet"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.seed-escience.org/ns/magnetics", "SerialCircuitSet"), seed.ws.magnetics.types.SerialCircuitSet.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentUnit"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("afieldResponseFactors", _params, new javax.xml.namespace.QName("", "vectors"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "afieldResponseFactors"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("afieldResponseFactors") == null) {
            _myOperations.put("afieldResponseFactors", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("afieldResponseFactors")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "dbID"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentUnit"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "begTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "endTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("afieldDBResponseFactors", _params, new javax.xml.namespace.QName("", "vectors"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "afieldDBResponseFactors"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("afieldDBResponseFactors") == null) {
            _myOperations.put("afieldDBResponseFactors", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("afieldDBResponseFactors")).add(_oper);
        _params = new org.apache.axis.description.ParameterDesc [] {
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "dbID"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "anyType"), java.lang.Object.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "pos"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"), seed.ws.mag3d.server.Vectors.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "currentUnit"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "double"), double.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "begTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
            new org.apache.axis.description.ParameterDesc(new javax.xml.namespace.QName("", "endTime"), org.apache.axis.description.ParameterDesc.IN, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", "dateTime"), java.util.Calendar.class, false, false), 
        };
        _oper = new org.apache.axis.description.OperationDesc("bfieldDBResponseFactors", _params, new javax.xml.namespace.QName("", "vectors"));
        _oper.setReturnType(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "Vectors"));
        _oper.setElementQName(new javax.xml.namespace.QName("http://seed/ws/mag3d/server", "bfieldDBResponseFactors"));
        _oper.setSoapAction("");
        _myOperationsList.add(_oper);
        if (_myOperations.get("bfieldDBResponseFactors") == null) {
            _myOperations.put("bfieldDBResponseFactors", new java.util.ArrayList());
        }
        ((java.util.List)_myOperations.get("bfieldDBResponseFactors")).add(_oper);
    }

    /**
     * Axis creates the deployed service class through this no-argument constructor, so every
     * operation below is answered by StandInMag3D rather than by a real Mag3D implementation.
     */
    public Mag3DSOAPSkeleton() {
        this.impl = new standin.ws.StandInMag3D();
    }

    public Mag3DSOAPSkeleton(seed.ws.mag3d.server.Mag3D_PortType impl) {
        this.impl = impl;
    }
    public seed.ws.mag3d.server.Vectors bfieldDB(java.lang.Object dbID, java.lang.String[] circuitNames, double[] currents, seed.ws.mag3d.server.Vectors pos, java.util.Calendar begTime, java.util.Calendar endTime) throws java.rmi.RemoteException
    {
        seed.ws.mag3d.server.Vectors ret = impl.bfieldDB(dbID, circuitNames, currents, pos, begTime, endTime);
        return ret;
    }

    public java.lang.String[] getCircuitNamesDB(java.lang.Object dbID, java.util.Calendar begTime, java.util.Calendar endTime) throws java.rmi.RemoteException
    {
        java.lang.String[] ret = impl.getCircuitNamesDB(dbID, begTime, endTime);
        return ret;
    }

    public seed.ws.mag3d.server.Vectors bfield(seed.ws.magnetics.types.CurrentCarrier currentCarrier, seed.ws.mag3d.server.Vectors pos) throws java.rmi.RemoteException
    {
        seed.ws.mag3d.server.Vectors ret = impl.bfield(currentCarrier, pos);
        return ret;
    }

    public seed.ws.mag3d.server.Vectors afieldDB(java.lang.Object dbID, java.lang.String[] circuitNames, double[] currents, seed.ws.mag3d.server.Vectors pos, java.util.Calendar begTime, java.util.Calendar endTime) throws java.rmi.RemoteException
    {
        seed.ws.mag3d.server.Vectors ret = impl.afieldDB(dbID, circuitNames, currents, pos, begTime, endTime);
        return ret;
    }

    public seed.ws.mag3d.server.Vectors afield(seed.ws.magnetics.types.CurrentCarrier currentCarrier, seed.ws.mag3d.server.Vectors pos) throws java.rmi.RemoteException
    {
        seed.ws.mag3d.server.Vectors ret = impl.afield(currentCarrier, pos);
        return ret;
    }

    public seed.ws.mag3d.server.ParticleTraceRes[] particleTrace(seed.ws.magnetics.types.CurrentCarrier currentCarrier, seed.ws.mag3d.server.Vectors initPosition, seed.ws.mag3d.server.Vectors initVelocity, double mass, double charge, double step, int numPoints, int saveInterval) throws java.rmi.RemoteException
    {
        seed.ws.mag3d.server.ParticleTraceRes[] ret = impl.particleTrace(currentCarrier, initPosition, initVelocity, mass, charge, step, numPoints, saveInterval);
        return ret;
    }

    public seed.ws.mag3d.server.Vectors[] bfieldResponseFactors(seed.ws.magnetics.types.SerialCircuitSet serialCircuitSet, seed.ws.mag3d.server.Vectors pos, double currentUnit) throws java.rmi.RemoteException
    {
        seed.ws.mag3d.server.Vectors[] ret = impl.bfieldResponseFactors(serialCircuitSet, pos, currentUnit);
        return ret;
    }

    public seed.ws.mag3d.server.Vectors[] afieldResponseFactors(seed.ws.magnetics.types.SerialCircuitSet serialCircuitSet, seed.ws.mag3d.server.Vectors pos, double currentUnit) throws java.rmi.RemoteException
    {
        seed.ws.mag3d.server.Vectors[] ret = impl.afieldResponseFactors(serialCircuitSet, pos, currentUnit);
        return ret;
    }

    public seed.ws.mag3d.server.Vectors[] afieldDBResponseFactors(java.lang.Object dbID, seed.ws.mag3d.server.Vectors pos, double currentUnit, java.util.Calendar begTime, java.util.Calendar endTime) throws java.rmi.RemoteException
    {
        seed.ws.mag3d.server.Vectors[] ret = impl.afieldDBResponseFactors(dbID, pos, currentUnit, begTime, endTime);
        return ret;
    }

    public seed.ws.mag3d.server.Vectors[] bfieldDBResponseFactors(java.lang.Object dbID, seed.ws.mag3d.server.Vectors pos, double currentUnit, java.util.Calendar begTime, java.util.Calendar endTime) throws java.rmi.RemoteException
    {
        seed.ws.mag3d.server.Vectors[] ret = impl.bfieldDBResponseFactors(dbID, pos, currentUnit, begTime, endTime);
        return ret;
    }

}
