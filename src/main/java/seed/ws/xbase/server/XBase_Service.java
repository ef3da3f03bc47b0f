/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.xbase.server;

public interface XBase_Service extends javax.xml.rpc.Service {
    public java.lang.String getXBaseAddress();

    public seed.ws.xbase.server.XBase_PortType getXBase() throws javax.xml.rpc.ServiceException;

    public seed.ws.xbase.server.XBase_PortType getXBase(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
