/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.xbase.server;

public interface XBaseAdmin_Service extends javax.xml.rpc.Service {
    public java.lang.String getXBaseAdminAddress();

    public seed.ws.xbase.server.XBaseAdmin_PortType getXBaseAdmin() throws javax.xml.rpc.ServiceException;

    public seed.ws.xbase.server.XBaseAdmin_PortType getXBaseAdmin(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
