package seed.xbase;

import seed.ws.xbase.server.XBaseAdmin_PortType;
import seed.ws.xbase.server.XBaseAdmin_ServiceLocator;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.server.XBase_ServiceLocator;

/**
 * Factory methods that wrap the generated Axis ports in the delegating service classes of this
 * package.
 */
public class XBase {

   
    /**
     * Gets the XBase service.
     *
     * @return xbase service
     * @throws java.lang.Exception internal service exception
     */
    public static XBase_PortType getService() throws Exception {
        // Progress goes to standard output, unlike getService(url), which prints nothing.
        System.out.print("Creating xbase instance..");
        XBase_ServiceLocator locator = new XBase_ServiceLocator();
        // Uses the locator's built-in default address. If stub creation fails with an AxisFault,
        // the wrapper receives null.
        XBase_PortType porttype = locator.getXBase();
        XBaseService service = new XBaseService(porttype);
        System.out.println("ready.");
        return service;
    }

    
    
    
    
    /**
     * Gets the XBase service with a specified endpoint (URL).
     *
     * @param url user specified endpoint for xbase
     * @return xbase service
     * @throws java.lang.Exception internal service exception
     */
    public static XBase_PortType getService(String url) throws Exception {
        XBase_ServiceLocator serviceLocator = new XBase_ServiceLocator();
        // The address must be set before getXBase(), because the URL is read when the stub is
        // created. A malformed URL throws ServiceException there.
        serviceLocator.setXBaseEndpointAddress(url);
        return new XBaseService(serviceLocator.getXBase());
    }

    
    
    
    
    /**
     * Gets the XBase administration service.
     *
     * @return xbase administration service
     * @throws java.lang.Exception internal service exception
     */
    public static XBaseAdmin_PortType getAdminService() throws Exception {
        return new XBaseAdminService(new XBaseAdmin_ServiceLocator().getXBaseAdmin());
    }

    
    
    
    
    /**
     * Gets the XBase administration service with a specified endpoint (URL).
     *
     * @param url user specified endpoint for xbase
     * @return xbase administration service
     * @throws java.lang.Exception internal service exception
     */
    public static XBaseAdmin_PortType getAdminService(String url) throws Exception {
        XBaseAdmin_ServiceLocator serviceLocator = new XBaseAdmin_ServiceLocator();
        // Set before the stub is requested, for the same reason as in getService(url).
        serviceLocator.setXBaseAdminEndpointAddress(url);
        XBaseAdmin_PortType service = serviceLocator.getXBaseAdmin();
        return new XBaseAdminService(service);
    }
    
}
