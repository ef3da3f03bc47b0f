package seed.minerva.diagnostics;

import java.rmi.RemoteException;
import java.util.Calendar;

import seed.minerva.MinervaSettings;
import seed.minerva.cache.Cache;
import seed.minerva.cache.CacheFile;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.Id;
import seed.ws.xbase.types.Metadata;
import seed.ws.xbase.types.Property;
import seed.ws.xbase.types.Reference;
import seed.ws.xbase.types.Relation;
import seed.ws.xbase.types.TimelineItem;
import seed.ws.xbase.types.Token;

/** XBase proxy that includes a cache that stores the most recent requests made to an underlying XBase
 * It can also act as a cache-only xbase so that if all requested data is in the cache then a live connection is not needed.
 */
public class XBaseServiceCache implements XBase_PortType
{
	/**
	 * Null means cache-only: reads are served from the cache alone, and writes, getToken,
	 * xqueryEntity, getProperties, getRelations and getIds throw.
	 */
	private XBase_PortType  impl = null;  // The underlying XBase which is proxied
	private String cacheRoot;		//The location on disk that the cache will store the objects so they can be used next time without recalculation
	private CacheFile cache;
	
	private static final String noCacheErrStr = "Cache only so writing not supported."; //Error string used when cache is in cache only mode and write request has been attempted

	/**
	 * When true, reads skip the cache lookup and always go to impl, but each result is still
	 * stored in the cache.
	 */
	private boolean writeOnly;
	
	//Token on demand members
	private boolean defaultTokenOnDemand;
	private String defaultTokenUser;
	private String defaultTokenPass;
	private Calendar defaultTokenTransDate;
	private Calendar defaultTokenFactDate;
	/**
	 * Fetched on first need by checkTOD and then reused for the life of this object; nothing here
	 * clears or refreshes it.
	 */
	private Token defaultToken = null;
		
	/** Access to the real XBase functionality underlying the cache (proxy) operation */ 
	public XBase_PortType getRealXBase() { return impl; }
	
	/** Creates the cache with token-on-demand settings. Any write requests (insert, remove etc) are passed onto the underlying impl object.
	 * Any read requests (getEntity, getProperty etc) are written to the cache.
	 * @param impl Real (live or file based XBase) underlying the cache (proxy) operation
	 * @param cacheRoot Location on disk to store the objects so they can be used next time without recalculation 
	 * @param writeOnly True if the cache is to be in WriteOnly mode
	 * @param defaultTokenOnDemand True if the cache will use token-on-demand when no token passed in with request
	 * @param defaultTokenUser Username used for token when token-on-demand is set
	 * @param defaultTokenPass Password for username
	 * @param defaultTokenTransDate Transaction date to use in token-on-demand
	 * @param defaultTokenFactDate Factual date to use in token-on-demand 
	 */
	protected XBaseServiceCache(XBase_PortType impl, String cacheRoot, boolean writeOnly, boolean defaultTokenOnDemand, String defaultTokenUser, String defaultTokenPass, Calendar defaultTokenTransDate, Calendar defaultTokenFactDate)
	{
		// Runs the basic constructor first, which clears the token-on-demand fields, so they must
		// be set after this call.
		this(impl, cacheRoot, writeOnly);
		this.defaultTokenOnDemand = defaultTokenOnDemand;
		this.defaultTokenUser = defaultTokenUser;
		this.defaultTokenPass = defaultTokenPass;
		this.defaultTokenTransDate = defaultTokenTransDate;
		this.defaultTokenFactDate = defaultTokenFactDate;
	}
	
	/** Create the cache. Token-on-demand not supported when using this constructor
	 * @param impl Real (live or file based XBase) underlying the cache (proxy) operation. May be set to null, in which case the cache operates in read-only mode
	 * @param cacheRoot Location on disk to store the objects so they can be used next time without recalculation 
	 * @param writeOnly True if the cache is to be in WriteOnly mode
	 */
	protected XBaseServiceCache(XBase_PortType impl, String cacheRoot, boolean writeOnly) {
		this.impl = impl;
		this.cacheRoot = cacheRoot;
		this.writeOnly = writeOnly;
		this.defaultTokenOnDemand = false;
		this.defaultTokenUser = null;
		this.defaultTokenPass = null;
		this.defaultTokenTransDate = null;
		this.defaultTokenFactDate = null;

		// All requests share one cache file under cacheRoot, so two instances with the same root
		// read and write the same entries.
		this.cache = new CacheFile(cacheRoot + "/xbaseCache.bin");
	}
	
	/** True if the cache is in write-only mode (write-cache only!) */ 
	public boolean isWriteOnly() { return writeOnly; }

	/** True if the cache is set to use token-on-demand */ 
	public boolean isTokenOnDemandActive() { return defaultTokenOnDemand; }
		
	//Returns the token if non-null, creates a new default token and returns that or returns null if tod disabled
	private final Token checkTOD(Token token) throws RemoteException {
		if(token != null) return token;
		if(!defaultTokenOnDemand) return null;
		if(defaultToken != null) return defaultToken;
		if(MinervaSettings.getDbgLevel() >= 3) System.out.print("XBase default token required, (Token-on-demand). Requesting...");
		// impl is not null-checked here; the read methods reach this only after their own impl
		// check.
		defaultToken = impl.getToken(defaultTokenUser, defaultTokenPass, defaultTokenTransDate, defaultTokenFactDate);
		if(MinervaSettings.getDbgLevel() >= 3) System.out.print("OK.\n");
		return defaultToken;
	}

	@Override
	public Object getEntity(/*Token*/Token token, /*abstract entity reference*/Object id, /*entity type URI*/String collection) throws RemoteException
	{
		// The key is the method name plus its arguments, without the token, so a cached answer is
		// returned whatever token the caller passes.
		Cache.Key reqKey = new Cache.Key("getEntity", id, collection);
		
		if(!writeOnly)
		{
			//Check cache first
			Object ret = cache.get(reqKey);
			// A null from the cache counts as a miss, so a request whose real answer is null goes
			// to impl on every call.
			if(ret != null) return ret;
		}
		if(impl == null) throw new RuntimeException("Object not in cache and no XBase connection. getEntity (" + id + ")");

		// The token is resolved only after a cache miss, so a cache hit never triggers a token
		// request.
		token = checkTOD(token);
		Object ret = impl.getEntity(token, id, collection);
		// Stored even in write-only mode, so later non-write-only instances on the same root can
		// answer without impl.
		cache.put(reqKey, ret);
		return ret;
	}

	@Override
	public String getEntityXML(/*Token*/Token token, /*entity reference*/Object id, /*entity type URI*/String collection) throws RemoteException
	{
		Cache.Key reqKey = new Cache.Key("getEntityXML", id, collection);
		
		if(!writeOnly)
		{
			//Check cache first
			String ret = (String)cache.get(reqKey);
			if(ret != null) return ret;
		}
		if(impl == null) throw new RuntimeException("Object not in cache and no XBase connection. getEntityXML(" + id + ")");

		token = checkTOD(token);
		String ret = impl.getEntityXML(token, id, collection);
		cache.put(reqKey, ret);
		return ret;
	}
	
	@Override
	public TimelineItem[] getFactualTimeline(/*Token*/Token token, /*entity reference*/Object id, /*calendar*/Calendar transactionDate) throws RemoteException
	{
		Cache.Key reqKey = new Cache.Key("getFactualTimeline", id, transactionDate);
		
		if(!writeOnly)
		{
			//Check cache first
			TimelineItem[] ret = (TimelineItem[]) cache.get(reqKey);
			if(ret != null) return ret;
		}
		if(impl == null) throw new RuntimeException("Object not in cache and no XBase connection. getFactualTimeline(" + id + ")");

		token = checkTOD(token);
		TimelineItem[] ret = impl.getFactualTimeline(token, id, transactionDate);
		cache.put(reqKey, ret);
		return ret;
	}
	
	@Override
	public Metadata getMetadata(/*Token*/Token token, /*entity reference*/Object id) throws RemoteException
	{
		Cache.Key reqKey = new Cache.Key("getMetadata", id);
		
		if(!writeOnly)
		{
			//Check cache first
			Metadata ret = (Metadata) cache.get(reqKey);
			if(ret != null) return ret;
		}
		if(impl == null) throw new RuntimeException("Object not in cache and no XBase connection. getMetadata(" + id + ")");

		token = checkTOD(token);
		Metadata ret = impl.getMetadata(token, id);
		cache.put(reqKey, ret);
		return ret;
	}
	
	@Override
	public String /*primitive data type*/ getProperty(/*Token*/Token token, /*entity reference*/Object id, /*property name*/String name) throws RemoteException
	{
		Cache.Key reqKey = new Cache.Key("getProperty", id, name);
		
		if(!writeOnly)
		{
			//Check cache first
			String ret = (String) cache.get(reqKey);
			if(ret != null) return ret;
		}
		if(impl == null) throw new RuntimeException("Object not in cache and no XBase connection. getProperty(" + id + ")");

		token = checkTOD(token);
		String ret = impl.getProperty(token, id, name);
		cache.put(reqKey, ret);
		return ret;
	}
	
	@Override
	public Reference /*abstract reference to remote object*/ getRelation(/*Token*/Token token, /*entity reference*/Object id, /*relation name*/String name) throws RemoteException
	{
		Cache.Key reqKey = new Cache.Key("getRelation", id, name);
		
		if(!writeOnly)
		{
			//Check cache first
			Reference ret = (Reference) cache.get(reqKey);
			if(ret != null) return ret;
		}
		if(impl == null) throw new RuntimeException("Object not in cache and no XBase connection. getRelation(" + id + ")");

		token = checkTOD(token);
		Reference ret = impl.getRelation(token, id, name);
		cache.put(reqKey, ret);
		return ret;
	}
	
	@Override
	public Token getToken(String user, String password, /*calendar*/Calendar transactionDate, /*calendar*/Calendar factualDate) throws RemoteException
	{
		if(impl == null) throw new RuntimeException("No XBase connection - Cannot use getToken() with cache only");
		
		return impl.getToken(user, password, transactionDate, factualDate);
	}

	@Override
	public void insertEntity(Token token, Object entity, Object id, String collection, Metadata metadata) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);
		
		token = checkTOD(token);
		impl.insertEntity(token, entity, id, collection, metadata);
	}
	
	@Override
	public void removeEntity(/*Token*/Token token, /*abstract entity reference*/Object id) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);

		token = checkTOD(token);
		impl.removeEntity(token, id);
	}
	
	@Override
	public void removeProperty(/*Token*/Token token, /*entity reference*/Object id, /*property name*/String name) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);

		token = checkTOD(token);
		impl.removeProperty(token, id, name);
	}
	
	@Override
	public void removeRelation(/*Token*/Token token, /*entity reference*/Object id, /*relation name*/String name) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);

		token = checkTOD(token);
		impl.removeRelation(token, id, name);
	}
	
	@Override
	public Object resolve(/*Token*/Token token, /*entity reference, returns Data*/Reference reference, /*array of relation and property names*/Property[] properties) throws RemoteException
	{
		// The key includes the properties array, so two calls hit the same entry only if Cache.Key
		// treats those arrays as equal.
		Cache.Key reqKey = new Cache.Key("resolve", reference, properties);

		if(!writeOnly)
		{
			//Check cache first
			Object ret = cache.get(reqKey);
			if(ret != null) return ret;
		}
		if(impl == null) throw new RuntimeException("Object not in cache and no XBase connection. resolve(" + reference + ")");

		token = checkTOD(token);
		Object ret = impl.resolve(token, reference, properties);
		cache.put(reqKey, ret);
		return ret;
	}
	
	@Override
	public void setProperty(/*Token*/Token token, /*entity reference*/Object id, /*property name*/String name, /*primitive data type*/String value) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);

		token = checkTOD(token);
		impl.setProperty(token, id, name, value);
	}
	
	@Override
	public void setRelation(Token token, Object id, String name, Reference value) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);

		token = checkTOD(token);
		impl.setRelation(token, id, name, value);
	}
	
	@Override
	public void updateEntity(Token token, Object entity, Object id, Metadata metadata) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);

		token = checkTOD(token);
		impl.updateEntity(token, entity, id, metadata);
	}
	
	@Override
	public String xqueryEntity(Token token, Object id, String xquery) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);

		token = checkTOD(token);
		return impl.xqueryEntity(token, id, xquery);
	}
	
	@Override
	public Property[] getProperties(Token token, Object id) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);

		token = checkTOD(token);
		return impl.getProperties(token, id);
	}
	
	@Override
	public Relation[] getRelations(Token token, Object id) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);

		token = checkTOD(token);
		return impl.getRelations(token, id);
	}
	
	@Override
	public Id[] getIds(Token token, Object[] wildcardId, String collection) throws RemoteException
	{
		if(impl == null) throw new RuntimeException(noCacheErrStr);

		token = checkTOD(token);
		return impl.getIds(token, wildcardId, collection);
	}
}
