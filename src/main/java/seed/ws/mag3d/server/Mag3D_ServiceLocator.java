package seed.ws.mag3d.server;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

/**
 * Builds Mag3DSOAPStub instances for the single port named "mag3d".
 */
public class Mag3D_ServiceLocator extends Service implements Mag3D_Service {

    public Mag3D_ServiceLocator() {
    }


    public Mag3D_ServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public Mag3D_ServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for mag3d
    private String mag3d_address = "http://services.example:8080/mag3d/mag3d";

    public String getmag3dAddress() {
        return mag3d_address;
    }

    // The WSDD service name defaults to the port name.
    private String mag3dWSDDServiceName = "mag3d";

    public String getmag3dWSDDServiceName() {
        return mag3dWSDDServiceName;
    }

    public void setmag3dWSDDServiceName(String name) {
        mag3dWSDDServiceName = name;
    }

    public Mag3D_PortType getmag3d() throws ServiceException {
        URL endpoint;
        try {
            // A malformed address surfaces as ServiceException rather than as a null stub.
            endpoint = new URL(mag3d_address);
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getmag3d(endpoint);
    }

    /**
     * Returns null instead of throwing when stub creation raises AxisFault, so callers must check
     * the result.
     */
    public Mag3D_PortType getmag3d(URL portAddress) throws ServiceException {
        try {
            Mag3DSOAPStub _stub = new Mag3DSOAPStub(portAddress, this);
            // The WSDD service name becomes the stub's port name.
            _stub.setPortName(getmag3dWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setmag3dEndpointAddress(String address) {
        mag3d_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        // Any failure here is wrapped in ServiceException, including a bad address or a null
        // interface.
        try {
            // Accepts Mag3D_PortType or any type assignable to it.
            if (Mag3D_PortType.class.isAssignableFrom(serviceEndpointInterface)) {
                Mag3DSOAPStub _stub = new Mag3DSOAPStub(new URL(mag3d_address), this);
                _stub.setPortName(getmag3dWSDDServiceName());
                return _stub;
            }
        } catch (Throwable t) {
            throw new ServiceException(t);
        }
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // The "mag3d" port uses the configured address. Any other name still gets a mag3d stub,
        // only renamed to the requested port.
        if ("mag3d".equals(inputPortName)) {
            return getmag3d();
        } else {
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName("http://seed/ws/mag3d/server", "mag3d");
    }

    /**
     * Built on the first getPorts call. It holds only the mag3d port name.
     */
    private HashSet ports = null;

    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("http://seed/ws/mag3d/server", "mag3d"));
        }
        return ports.iterator();
    }

    /**
     * Set the endpoint address for the specified port name.
     */
    public void setEndpointAddress(String portName, String address) throws ServiceException {

        // Only "mag3d" is known. Any other name throws and leaves the address unchanged.
        if ("mag3d".equals(portName)) {
            setmag3dEndpointAddress(address);
        } else { // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
     * Set the endpoint address for the specified port name.
     */
    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
