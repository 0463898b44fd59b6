package org.calvovio.server;

import com.googlecode.objectify.Objectify;
import com.googlecode.objectify.ObjectifyService;
import com.googlecode.objectify.Work;
import com.googlecode.objectify.cmd.Query;

import org.calvovio.client.server.ConnectionStatus;
import org.calvovio.client.server.ObjectStore;
import org.calvovio.rebind.ServerMethod;

/**
 * Backs the object store with Objectify. Each instance opens its own session in its constructor,
 * and that session serves every load, save, delete, query and transaction made through it.
 * getParseGroup keeps a datastore record per method path, so the group first stored for a path is
 * used on later calls. setHostURL and setConnectionStatus do nothing here.
 */
public abstract class ObjectifyJSONServerImpl implements JSONServerExtended, ObjectStore {
 
	static {
		// getParseGroup keeps its Method entities in the datastore.
		ObjectifyService.register(Method.class);
	}

	private final Objectify ofy;
	
	public ObjectifyJSONServerImpl() {
		ofy = ObjectifyService.factory().begin();
	}
	
	@Override
	public String allocateID(Class<?> clazz) {
		// Allocates through the shared factory rather than this session and returns the numeric id
		// as a string.
		return Long.toString(ObjectifyService.factory().allocateId(clazz).getId());
	}
	
	public void clear() {
		ofy.clear();
	}

	public void delete(Iterable<?> items) {
		ofy.delete().entities(items);
	}

	public void delete(Object object) {
		ofy.delete().entity(object);
	}

	public <T> Iterable<T> get(Class<T> clazz) {
		return ofy.load().type(clazz).list();
	}

	@Override
	public <T> T get(Class<T> clazz, String id) {
		return ofy.load().type(clazz).id(id).now();
	}

	@Override
	public String getParseGroup(ServerMethod serverMethod) {
		// A stored record for the path takes precedence over the group declared on serverMethod.
		Method method = get(Method.class, serverMethod.getPath());
		if (method != null) {
			return method.getParseGroup();
		}
		String parseGroup = serverMethod.getParseGroup();
		// With no declared group nothing is stored, so the same path is looked up again on each
		// call.
		if (parseGroup == null) {
			return null;
		}
		Method newMethod = new Method(serverMethod.getPath(), parseGroup);
		store(newMethod);
		return parseGroup;
	}
	
	public <T> Query<T> getQuery(Class<T> clazz) {
		return ofy.load().type(clazz);
	}

	@Override
	public void setHostURL(String url) {		
	}

	@Override
	public void setConnectionStatus(ConnectionStatus status) {		
	}
	
	public <T> T transaction(Work<T> work) {
		return ofy.transact(work);
	}

	@Override
	public void store(Object obj) {
		// The save is completed with now() before returning.
		ofy.save().entity(obj).now();
	}

}
