/*
 * JAX-RPC service giving the mag3d address and Mag3D_PortType proxies, for the default endpoint or
 * a given URL.
 */
package seed.ws.mag3d.server;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface Mag3D_Service extends Service {
    public String getmag3dAddress();

    public Mag3D_PortType getmag3d() throws ServiceException;

    public Mag3D_PortType getmag3d(URL portAddress) throws ServiceException;
}
