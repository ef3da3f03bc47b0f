/* Generated once by Axis 1.4 WSDL2Java from the draft contract stubs/resources/xbase.wsdl. */
package seed.ws.xbase.server;

/**
 * Extends java.rmi.Remote, so each operation declares java.rmi.RemoteException and callers must
 * handle it even for local failures.
 */
public interface XBase_PortType extends java.rmi.Remote {
    /**
     * Takes the same token, id and collection arguments as getEntityXML below, but returns a plain
     * Object rather than a String.
     */
    public java.lang.Object getEntity(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String collection) throws java.rmi.RemoteException;
    public java.lang.String getEntityXML(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String collection) throws java.rmi.RemoteException;
    /**
     * Unlike the other per-id reads, it also takes a transactionDate Calendar and returns an array
     * of TimelineItem rather than a single value.
     */
    public seed.ws.xbase.types.TimelineItem[] getFactualTimeline(seed.ws.xbase.types.Token token, java.lang.Object id, java.util.Calendar transactionDate) throws java.rmi.RemoteException;
    public seed.ws.xbase.types.Metadata getMetadata(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException;
    public java.lang.String getProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException;
    public seed.ws.xbase.types.Reference getRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException;
    /**
     * The only method here that takes no Token argument and the only one that returns a Token; its
     * two Calendar dates match the kinds of date that getFactualTimeline and Token-taking calls
     * refer to.
     */
    public seed.ws.xbase.types.Token getToken(java.lang.String user, java.lang.String password, java.util.Calendar transactionDate, java.util.Calendar factualDate) throws java.rmi.RemoteException;
    /**
     * Takes a collection name, which updateEntity does not; both accept a Metadata value like the
     * one getMetadata returns.
     */
    public void insertEntity(seed.ws.xbase.types.Token token, java.lang.Object entity, java.lang.Object id, java.lang.String collection, seed.ws.xbase.types.Metadata metadata) throws java.rmi.RemoteException;
    public void removeEntity(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException;
    public void removeProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException;
    public void removeRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException;
    /**
     * Its Reference and Property[] parameters have the same types that getRelation and
     * getProperties return.
     */
    public java.lang.Object resolve(seed.ws.xbase.types.Token token, seed.ws.xbase.types.Reference reference, seed.ws.xbase.types.Property[] properties) throws java.rmi.RemoteException;
    public void setProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name, java.lang.String value) throws java.rmi.RemoteException;
    public void setRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name, seed.ws.xbase.types.Reference value) throws java.rmi.RemoteException;
    public void updateEntity(seed.ws.xbase.types.Token token, java.lang.Object entity, java.lang.Object id, seed.ws.xbase.types.Metadata metadata) throws java.rmi.RemoteException;
    public java.lang.String xqueryEntity(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String xquery) throws java.rmi.RemoteException;
    public seed.ws.xbase.types.Property[] getProperties(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException;
    public seed.ws.xbase.types.Relation[] getRelations(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException;
    /**
     * The only method that takes an Object array in place of a single id, and it returns an Id
     * array.
     */
    public seed.ws.xbase.types.Id[] getIds(seed.ws.xbase.types.Token token, java.lang.Object[] wildcardId, java.lang.String collection) throws java.rmi.RemoteException;
}
