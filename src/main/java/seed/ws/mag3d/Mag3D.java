package seed.ws.mag3d;

import seed.ws.mag3d.server.Mag3D_ServiceLocator;

/**
 * Factory methods that wrap the generated Axis port in Mag3DService, as seed.xbase.XBase does for
 * XBase.
 */
public class Mag3D {

    /**
     * Gets the Mag3D service at the locator's built-in default address.
     */
    public static Mag3DService getService() throws Exception {
        return new Mag3DService(new Mag3D_ServiceLocator().getmag3d());
    }

    /**
     * Gets the Mag3D service with a specified endpoint (URL). The address must be set before
     * getmag3d(), because the URL is read when the stub is created.
     */
    public static Mag3DService getService(String url) throws Exception {
        Mag3D_ServiceLocator locator = new Mag3D_ServiceLocator();
        locator.setmag3dEndpointAddress(url);
        return new Mag3DService(locator.getmag3d());
    }
}
