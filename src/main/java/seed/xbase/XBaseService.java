/*
 * Wraps an XBase port and forwards each call to it, except that getEntity retries as getEntityXML
 * when the typed lookup throws. Main obtains an instance through XBase.getService, logs in with
 * getToken, and passes the returned Token to the entity calls. Apart from that one retry,
 * RemoteExceptions from the delegate propagate unchanged.
 */
package seed.xbase;

import seed.ws.xbase.server.XBase_PortType;

public class XBaseService implements XBase_PortType {

    /**
     * The constructor sets this field once and nothing replaces it; a null delegate makes every
     * method throw NullPointerException.
     */
    private XBase_PortType impl = null;




    protected XBaseService(XBase_PortType impl) {
        this.impl = impl;
    }




    /**
     * The result is either the delegate's typed entity or, on fallback, the XML String, so callers
     * must check its runtime type.
     */
    public java.lang.Object getEntity(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String collection) throws java.rmi.RemoteException {
        Object ret = null;
        try
        {
            // Any Exception here, whether a RemoteException or a runtime exception, triggers the
            // fallback, and the original exception is discarded.
            ret = impl.getEntity(token, id, collection);
        }
        catch (Exception ex)
        {
        // If this second call also fails, its RemoteException propagates, so the caller sees the
        // XML failure rather than the first one.
        ret = impl.getEntityXML(token, id, collection);
        }
        return ret;
    }




    public java.lang.String getEntityXML(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String collection) throws java.rmi.RemoteException {
        return impl.getEntityXML(token, id, collection);
    }




    public seed.ws.xbase.types.TimelineItem[] getFactualTimeline(seed.ws.xbase.types.Token token, java.lang.Object id, java.util.Calendar transactionDate) throws java.rmi.RemoteException {
        return impl.getFactualTimeline(token, id, transactionDate);
    }




    public seed.ws.xbase.types.Metadata getMetadata(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException {
        return impl.getMetadata(token, id);
    }




    public java.lang.String getProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException {
        return impl.getProperty(token, id, name);
    }




    public seed.ws.xbase.types.Reference getRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException {
        return impl.getRelation(token, id, name);
    }




    /**
     * Both dates are forwarded as given; Main passes null for both.
     */
    public seed.ws.xbase.types.Token getToken(java.lang.String user, java.lang.String password, java.util.Calendar transactionDate, java.util.Calendar factualDate) throws java.rmi.RemoteException {
        return impl.getToken(user, password, transactionDate, factualDate);
    }




    /**
     * Entity, id, collection and metadata are forwarded in that order; updateEntity below takes
     * the same arguments without the collection.
     */
    public void insertEntity(seed.ws.xbase.types.Token token, java.lang.Object entity, java.lang.Object id, java.lang.String collection, seed.ws.xbase.types.Metadata metadata) throws java.rmi.RemoteException {
        impl.insertEntity(token, entity, id, collection, metadata);
    }




    public void removeEntity(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException {
        impl.removeEntity(token, id);
    }




    public void removeProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException {
        impl.removeProperty(token, id, name);
    }




    public void removeRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name) throws java.rmi.RemoteException {
        impl.removeRelation(token, id, name);
    }




    /**
     * The properties array is forwarded as is, with no copy and no null check.
     */
    public java.lang.Object resolve(seed.ws.xbase.types.Token token, seed.ws.xbase.types.Reference reference, seed.ws.xbase.types.Property[] properties) throws java.rmi.RemoteException {
        return impl.resolve(token, reference, properties);
    }




    public void setProperty(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name, java.lang.String value) throws java.rmi.RemoteException {
        impl.setProperty(token, id, name, value);
    }




    public void setRelation(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String name, seed.ws.xbase.types.Reference value) throws java.rmi.RemoteException {
        impl.setRelation(token, id, name, value);
    }




    public void updateEntity(seed.ws.xbase.types.Token token, java.lang.Object entity, java.lang.Object id, seed.ws.xbase.types.Metadata metadata) throws java.rmi.RemoteException {
        impl.updateEntity(token, entity, id, metadata);
    }




    public java.lang.String xqueryEntity(seed.ws.xbase.types.Token token, java.lang.Object id, java.lang.String xquery) throws java.rmi.RemoteException {
        return impl.xqueryEntity(token, id, xquery);
    }




    public seed.ws.xbase.types.Property[] getProperties(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException {
        return impl.getProperties(token, id);
    }




    public seed.ws.xbase.types.Relation[] getRelations(seed.ws.xbase.types.Token token, java.lang.Object id) throws java.rmi.RemoteException {
        return impl.getRelations(token, id);
    }




    /**
     * The wildcard id array is passed through unchanged, so the delegate alone decides which ids
     * match.
     */
    public seed.ws.xbase.types.Id[] getIds(seed.ws.xbase.types.Token token, java.lang.Object[] wildcardId, java.lang.String collection) throws java.rmi.RemoteException {
        return impl.getIds(token, wildcardId, collection);
    }




}
