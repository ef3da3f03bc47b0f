/*
 * Builds Apache Axis SOAP client stubs for the XBase port from an endpoint address and a port name
 * that the locator holds as mutable fields. Each getXBase or getPort call reads the current
 * address, constructs a new XBaseSOAPStub bound to this service, and stamps it with the current
 * port name. setXBaseEndpointAddress or setEndpointAddress must therefore run before a stub is
 * obtained for the new address to apply, and stubs already handed out keep their old URL. getPort
 * resolves by interface or by port QName, and getPorts and getServiceName report the single XBase
 * port.
 */
package seed.ws.xbase.server;

public class XBase_ServiceLocator extends org.apache.axis.client.Service implements seed.ws.xbase.server.XBase_Service {

    public XBase_ServiceLocator() {
    }


    public XBase_ServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    public XBase_ServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for XBase
    private java.lang.String XBase_address = "http://xbase-host.example:8080/xbase/xbase";

    public java.lang.String getXBaseAddress() {
        return XBase_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String XBaseWSDDServiceName = "XBase";

    public java.lang.String getXBaseWSDDServiceName() {
        return XBaseWSDDServiceName;
    }

    public void setXBaseWSDDServiceName(java.lang.String name) {
        XBaseWSDDServiceName = name;
    }

    public seed.ws.xbase.server.XBase_PortType getXBase() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            // A malformed address is detected only here, not when it is set, and surfaces as a
            // ServiceException wrapping the MalformedURLException.
            endpoint = new java.net.URL(XBase_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getXBase(endpoint);
    }

    public seed.ws.xbase.server.XBase_PortType getXBase(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            // If stub construction raises an AxisFault, this method returns null instead of
            // throwing, and getXBase() passes that null on to its caller.
            seed.ws.xbase.server.XBaseSOAPStub _stub = new seed.ws.xbase.server.XBaseSOAPStub(portAddress, this);
            _stub.setPortName(getXBaseWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setXBaseEndpointAddress(java.lang.String address) {
        XBase_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // This matches when the requested interface is XBase_PortType itself or a
            // sub-interface of it; any other interface falls through to the exception below. A
            // null argument makes isAssignableFrom throw, and the Throwable handler wraps that as
            // a ServiceException.
            if (seed.ws.xbase.server.XBase_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                seed.ws.xbase.server.XBaseSOAPStub _stub = new seed.ws.xbase.server.XBaseSOAPStub(new java.net.URL(XBase_address), this);
                _stub.setPortName(getXBaseWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Only the local part is compared, case-sensitively, so an XBase name in any namespace
        // returns the default stub and the interface argument is ignored. Any other name builds a
        // stub by interface and then overrides its port name with the full QName.
        if ("XBase".equals(inputPortName)) {
            return getXBase();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://seed/ws/xbase/server", "XBase");
    }

    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        // The set is built on the first call and reused afterwards; it holds one QName, the same
        // one getServiceName returns.
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "XBase"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// The match is exact and case-sensitive: "XBase" updates the address, while "xbase" or null throws
// ServiceException.
if ("XBase".equals(portName)) {
            setXBaseEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // A null QName throws NullPointerException here rather than ServiceException.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
