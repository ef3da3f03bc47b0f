/*
 * Wraps an XBase administration port and forwards each call to it unchanged, so results and
 * RemoteExceptions pass straight through. The XBase factory methods in this package create
 * instances, handing in the Axis stub obtained from the locator.
 */
package seed.xbase;

import seed.ws.xbase.server.XBaseAdmin_PortType;

public class XBaseAdminService implements XBaseAdmin_PortType {
    
    /**
     * Every method dereferences this field without a null check, so a null delegate makes each
     * call throw NullPointerException.
     */
    private XBaseAdmin_PortType impl = null;
    
    
    
    
        
    /**
     * The constructor is protected, so outside this package only subclasses can construct the
     * wrapper directly; other callers go through XBase.getAdminService.
     */
    protected XBaseAdminService(XBaseAdmin_PortType impl) {
        this.impl = impl;
    }
    
        
    
    
    
    /**
     * Arguments go to the delegate in the order token, schema text, then name; updateSchema below
     * takes the document name in the same third position.
     */
    public void addSchema(seed.ws.xbase.types.Token token, java.lang.String schema, java.lang.String name) throws java.rmi.RemoteException {
        impl.addSchema(token, schema, name);
    }

    public void addUser(seed.ws.xbase.types.Token token, seed.ws.xbase.types.User user) throws java.rmi.RemoteException {
        impl.addUser(token, user);
    }

    public void addUserGroup(seed.ws.xbase.types.Token token, seed.ws.xbase.types.UserGroup userGroup) throws java.rmi.RemoteException {
        impl.addUserGroup(token, userGroup);
    }

    public void createCollection(seed.ws.xbase.types.Token token, java.lang.String collection) throws java.rmi.RemoteException {
        impl.createCollection(token, collection);
    }

    /**
     * The delegate's array is returned as is; no copy is made here.
     */
    public seed.ws.xbase.types.SchemaDefinition[] getFullWSDL(seed.ws.xbase.types.Token token) throws java.rmi.RemoteException {
        return impl.getFullWSDL(token);
    }

    public seed.ws.xbase.types.SchemaDefinition getSchema(seed.ws.xbase.types.Token token, java.lang.String documentName) throws java.rmi.RemoteException {
        return impl.getSchema(token, documentName);
    }

    /**
     * This call takes no token; the returned Token is what the other methods expect as their first
     * argument. The two calendars are forwarded as given, including null.
     */
    public seed.ws.xbase.types.Token getToken(java.lang.String user, java.lang.String password, java.util.Calendar transactionDate, java.util.Calendar factualDate) throws java.rmi.RemoteException {
        return impl.getToken(user, password, transactionDate, factualDate);
    }

    public seed.ws.xbase.types.User getUser(seed.ws.xbase.types.Token token, java.lang.String username) throws java.rmi.RemoteException {
        return impl.getUser(token, username);
    }

    public void removeSchema(seed.ws.xbase.types.Token token, java.lang.String documentName) throws java.rmi.RemoteException {
        impl.removeSchema(token, documentName);
    }

    public void removeUser(seed.ws.xbase.types.Token token, java.lang.String username) throws java.rmi.RemoteException {
        impl.removeUser(token, username);
    }

    public void removeUserGroup(seed.ws.xbase.types.Token token, java.lang.String username) throws java.rmi.RemoteException {
        impl.removeUserGroup(token, username);
    }

    public void updateSchema(seed.ws.xbase.types.Token token, java.lang.String schema, java.lang.String documentName) throws java.rmi.RemoteException {
        impl.updateSchema(token, schema, documentName);
    }

    public void updateUser(seed.ws.xbase.types.Token token, seed.ws.xbase.types.User user) throws java.rmi.RemoteException {
        impl.updateUser(token, user);
    }

    public void updateUserGroup(seed.ws.xbase.types.Token token, seed.ws.xbase.types.UserGroup userGroup) throws java.rmi.RemoteException {
        impl.updateUserGroup(token, userGroup);
    }

    public java.lang.String[] getCollectionNames(seed.ws.xbase.types.Token token) throws java.rmi.RemoteException {
        return impl.getCollectionNames(token);
    }

    public seed.ws.xbase.types.UserGroup getUserGroup(seed.ws.xbase.types.Token token, java.lang.String userGroupName) throws java.rmi.RemoteException {
        return impl.getUserGroup(token, userGroupName);
    }

    public seed.ws.xbase.types.Id[] getAllIds(seed.ws.xbase.types.Token token, java.lang.String collection) throws java.rmi.RemoteException {
        return impl.getAllIds(token, collection);
    }
    
}
