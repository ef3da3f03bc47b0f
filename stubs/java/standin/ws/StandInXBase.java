/*
 * Stand-in: the XBase service implementation (replaces the real XBase server). getToken checks
 * users.txt, getEntity and resolve return the stored beans, getEntityXML returns them serialized
 * as XML; an unknown id is a SOAP fault. Every other operation faults as not supported.
 */
package standin.ws;

import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.UUID;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.SerializationContext;

import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Id;
import seed.ws.xbase.types.Metadata;
import seed.ws.xbase.types.Property;
import seed.ws.xbase.types.Reference;
import seed.ws.xbase.types.Relation;
import seed.ws.xbase.types.TimelineItem;
import seed.ws.xbase.types.Token;

public class StandInXBase implements XBase_PortType {

	public Token getToken(String user, String password, Calendar transactionDate, Calendar factualDate) throws RemoteException {
		if (!WsStandInServer.data.users.contains(user + " " + password))
			throw new AxisFault("Unknown user or wrong password for '" + user + "'");
		return new Token(user, UUID.randomUUID().toString(), transactionDate, factualDate);
	}

	public Object getEntity(Token token, Object id, String collection) throws RemoteException {
		return wire(WsStandInServer.data.get(id));
	}

	public Object resolve(Token token, Reference reference, Property[] properties) throws RemoteException {
		return wire(WsStandInServer.data.get(reference));
	}

	/** The entity as an XML document whose root element is named after its schema type. */
	public String getEntityXML(Token token, Object id, String collection) throws RemoteException {
		Object entity = wire(WsStandInServer.data.get(id));
		StringWriter out = new StringWriter();
		SerializationContext context = new SerializationContext(out, MessageContext.getCurrentContext());
		context.setPretty(true);
		context.setSendDecl(false);
		try {
			context.serialize(TypeDesc.getTypeDescForClass(entity.getClass()).getXmlType(), null, entity);
		} catch (IOException ex) {
			throw AxisFault.makeFault(ex);
		}
		return out.toString();
	}

	/** Lists go out as the typed holder bean (see EntityReferenceList). */
	private static Object wire(Object entity) {
		return entity instanceof EntityReference[] ? new EntityReferenceList((EntityReference[]) entity) : entity;
	}

	private static AxisFault notSupported(String operation) {
		return new AxisFault(operation + " is not supported by the XBase stand-in");
	}

	public TimelineItem[] getFactualTimeline(Token token, Object id, Calendar transactionDate) throws RemoteException {
		throw notSupported("getFactualTimeline");
	}

	public Metadata getMetadata(Token token, Object id) throws RemoteException {
		throw notSupported("getMetadata");
	}

	public String getProperty(Token token, Object id, String name) throws RemoteException {
		throw notSupported("getProperty");
	}

	public Reference getRelation(Token token, Object id, String name) throws RemoteException {
		throw notSupported("getRelation");
	}

	public void insertEntity(Token token, Object entity, Object id, String collection, Metadata metadata) throws RemoteException {
		throw notSupported("insertEntity");
	}

	public void removeEntity(Token token, Object id) throws RemoteException {
		throw notSupported("removeEntity");
	}

	public void removeProperty(Token token, Object id, String name) throws RemoteException {
		throw notSupported("removeProperty");
	}

	public void removeRelation(Token token, Object id, String name) throws RemoteException {
		throw notSupported("removeRelation");
	}

	public void setProperty(Token token, Object id, String name, String value) throws RemoteException {
		throw notSupported("setProperty");
	}

	public void setRelation(Token token, Object id, String name, Reference value) throws RemoteException {
		throw notSupported("setRelation");
	}

	public void updateEntity(Token token, Object entity, Object id, Metadata metadata) throws RemoteException {
		throw notSupported("updateEntity");
	}

	public String xqueryEntity(Token token, Object id, String xquery) throws RemoteException {
		throw notSupported("xqueryEntity");
	}

	public Property[] getProperties(Token token, Object id) throws RemoteException {
		throw notSupported("getProperties");
	}

	public Relation[] getRelations(Token token, Object id) throws RemoteException {
		throw notSupported("getRelations");
	}

	public Id[] getIds(Token token, Object[] wildcardId, String collection) throws RemoteException {
		throw notSupported("getIds");
	}
}
