/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.xbase.server;

/**
 * Builds client proxies for the XBaseAdmin port. It keeps the endpoint address and port name that
 * each stub it creates receives. Set the address through setXBaseAdminEndpointAddress or
 * setEndpointAddress before calling getXBaseAdmin() or getPort, because the address is read only
 * when a stub is built; changing it later does not move stubs that already exist.
 */
public class XBaseAdmin_ServiceLocator extends org.apache.axis.client.Service implements seed.ws.xbase.server.XBaseAdmin_Service {

    public XBaseAdmin_ServiceLocator() {
    }

    /**
     * Passes the engine configuration on to the Axis Service, so the stubs it creates use that
     * configuration's handlers and type mappings.
     */
    public XBaseAdmin_ServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Lets the Axis Service load the WSDL at wsdlLoc and look up the service named sName in it.
     */
    public XBaseAdmin_ServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for XBaseAdmin
    private java.lang.String XBaseAdmin_address = "http://xbase-host.example:8080/xbase/xbaseadmin";

    public java.lang.String getXBaseAdminAddress() {
        return XBaseAdmin_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String XBaseAdminWSDDServiceName = "XBaseAdmin";

    public java.lang.String getXBaseAdminWSDDServiceName() {
        return XBaseAdminWSDDServiceName;
    }

    /**
     * Affects only stubs created after the call, because each stub is given the port name when it
     * is built.
     */
    public void setXBaseAdminWSDDServiceName(java.lang.String name) {
        XBaseAdminWSDDServiceName = name;
    }

    /**
     * Parses the stored address into a URL. A malformed address surfaces as a ServiceException
     * that wraps the MalformedURLException.
     */
    public seed.ws.xbase.server.XBaseAdmin_PortType getXBaseAdmin() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(XBaseAdmin_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getXBaseAdmin(endpoint);
    }

    /**
     * Passes this locator as the stub's Service, so the stub's type registrations go into this
     * locator's registry. If the stub constructor throws AxisFault, the method returns null rather
     * than throwing, so callers need to check for null.
     */
    public seed.ws.xbase.server.XBaseAdmin_PortType getXBaseAdmin(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            seed.ws.xbase.server.XBaseAdminSOAPStub _stub = new seed.ws.xbase.server.XBaseAdminSOAPStub(portAddress, this);
            _stub.setPortName(getXBaseAdminWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    public void setXBaseAdminEndpointAddress(java.lang.String address) {
        XBaseAdmin_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Succeeds when the requested class is the admin port interface or a subtype of it.
            // Any other class falls through to the "no stub" ServiceException below.
            if (seed.ws.xbase.server.XBaseAdmin_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                seed.ws.xbase.server.XBaseAdminSOAPStub _stub = new seed.ws.xbase.server.XBaseAdminSOAPStub(new java.net.URL(XBaseAdmin_address), this);
                _stub.setPortName(getXBaseAdminWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            // Wraps every failure, a malformed stored address included, into a ServiceException.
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
        // A null port name drops back to the lookup by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // Compares only the local part, so a QName with any namespace and the local name
        // XBaseAdmin gets the default stub.
        if ("XBaseAdmin".equals(inputPortName)) {
            return getXBaseAdmin();
        }
        else  {
            // Any other name still needs an interface that the by-interface lookup accepts; that
            // stub is then relabelled with the caller's QName.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://seed/ws/xbase/server", "XBaseAdmin");
    }

    private java.util.HashSet ports = null;

    /**
     * Creates the set on first use with its single port name, so later calls reuse it.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://seed/ws/xbase/server", "XBaseAdmin"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// The match is exact and case-sensitive; any other port name throws instead of being ignored.
if ("XBaseAdmin".equals(portName)) {
            setXBaseAdminEndpointAddress(address);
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
        // Uses only the local part of the QName, so the namespace plays no part in the match.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
