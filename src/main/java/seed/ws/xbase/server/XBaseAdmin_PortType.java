/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.xbase.server;

/**
 * Remote client view of the admin service. Every method except getToken takes a Token as its first
 * argument, so a caller first obtains one from getToken and then passes it to the schema, user,
 * group, collection and id calls. Any of them may throw RemoteException for transport or
 * server-side faults.
 */
public interface XBaseAdmin_PortType extends java.rmi.Remote {
    public void addSchema(seed.ws.xbase.types.Token token, java.lang.String schema, java.lang.String name) throws java.rmi.RemoteException;
    public void addUser(seed.ws.xbase.types.Token token, seed.ws.xbase.types.User user) throws java.rmi.RemoteException;
    public void addUserGroup(seed.ws.xbase.types.Token token, seed.ws.xbase.types.UserGroup userGroup) throws java.rmi.RemoteException;
    public void createCollection(seed.ws.xbase.types.Token token, java.lang.String collection) throws java.rmi.RemoteException;
    public seed.ws.xbase.types.SchemaDefinition[] getFullWSDL(seed.ws.xbase.types.Token token) throws java.rmi.RemoteException;
    public seed.ws.xbase.types.SchemaDefinition getSchema(seed.ws.xbase.types.Token token, java.lang.String documentName) throws java.rmi.RemoteException;
    /**
     * Takes a user name, a password and two Calendar dates, and returns the Token the other admin
     * operations expect. A caller must make this call before any other method can be used.
     */
    public seed.ws.xbase.types.Token getToken(java.lang.String user, java.lang.String password, java.util.Calendar transactionDate, java.util.Calendar factualDate) throws java.rmi.RemoteException;
    public seed.ws.xbase.types.User getUser(seed.ws.xbase.types.Token token, java.lang.String username) throws java.rmi.RemoteException;
    public void removeSchema(seed.ws.xbase.types.Token token, java.lang.String documentName) throws java.rmi.RemoteException;
    public void removeUser(seed.ws.xbase.types.Token token, java.lang.String username) throws java.rmi.RemoteException;
    public void removeUserGroup(seed.ws.xbase.types.Token token, java.lang.String username) throws java.rmi.RemoteException;
    /**
     * Takes the schema text before the document name, the same order addSchema uses for its schema
     * and name arguments.
     */
    public void updateSchema(seed.ws.xbase.types.Token token, java.lang.String schema, java.lang.String documentName) throws java.rmi.RemoteException;
    public void updateUser(seed.ws.xbase.types.Token token, seed.ws.xbase.types.User user) throws java.rmi.RemoteException;
    public void updateUserGroup(seed.ws.xbase.types.Token token, seed.ws.xbase.types.UserGroup userGroup) throws java.rmi.RemoteException;
    public java.lang.String[] getCollectionNames(seed.ws.xbase.types.Token token) throws java.rmi.RemoteException;
    public seed.ws.xbase.types.UserGroup getUserGroup(seed.ws.xbase.types.Token token, java.lang.String userGroupName) throws java.rmi.RemoteException;
    /**
     * Returns the Id values held in the named collection, judged by the signature; a collection
     * name can come from getCollectionNames.
     */
    public seed.ws.xbase.types.Id[] getAllIds(seed.ws.xbase.types.Token token, java.lang.String collection) throws java.rmi.RemoteException;
}
