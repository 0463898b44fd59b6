/*
 * Runs ObjectifyJSONServerImpl against a local App Engine datastore: allocating ids, storing,
 * loading by id and by class, a transaction and a delete. Also checks that getParseGroup stores
 * each method's group as a Method entity keyed by its path. A group already stored for a path is
 * returned in place of the annotation's group.
 */
package org.calvovio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.calvovio.client.server.Request;
import org.calvovio.rebind.ServerMethod;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.googlecode.objectify.ObjectifyService;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;
import com.googlecode.objectify.util.Closeable;

public class ObjectifyJSONServerImplTest {
	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig());

	@Entity
	public static class Note {
		/**
		 * A String id, filled from allocateID before the entity is stored.
		 */
		@Id String id;
		String text;
	}

	/** The caller's part: a concrete service. */
	static class NoteServer extends ObjectifyJSONServerImpl {
	}

	interface Service {
		@Request(value = "list", parseGroup = "full") void list();
		@Request(value = "other", parseGroup = "own") void other();
		void plain();
	}

	@Before
	public void setUp() {
		helper.setUp();
		ObjectifyService.register(Note.class);
	}

	@After
	public void tearDown() {
		helper.tearDown();
	}

	@Test
	public void keepsEntities() throws Exception {
		NoteServer server = new NoteServer();
		Note note = new Note();
		note.id = server.allocateID(Note.class);
		note.text = "hello";
		assertNotEquals(note.id, server.allocateID(Note.class));
		server.store(note);
		// A second instance reads what the first stored, so the data lives in the datastore, not
		// in the instance.
		assertEquals("hello", new NoteServer().get(Note.class, note.id).text);

		// transaction returns whatever the lambda returns.
		String written = server.transaction(() -> {
			Note other = new Note();
			other.id = "other";
			server.store(other);
			return other.id;
		});
		assertEquals("other", written);
		assertEquals(2, ((List<Note>) new NoteServer().get(Note.class)).size());

		// Deletes are asynchronous; closing the request's context, as ObjectifyFilter does, completes them.
		try (Closeable request = ObjectifyService.begin()) {
			server.delete(note);
		}
		// Reads through a new instance to confirm the delete completed.
		assertNull(new NoteServer().get(Note.class, note.id));
	}

	@Test
	public void getParseGroupStoresGroupByPath() {
		NoteServer server = new NoteServer();
		// Stored before the lookup, so this group is returned in place of the annotation's "own".
		server.store(new Method("/other", "stored"));
		Map<String, ServerMethod> methods = ServerMethod.getMethods(Service.class);

		// A path with nothing stored gets its annotation's group, which is then saved under that
		// path.
		assertEquals("full", server.getParseGroup(methods.get("/list")));
		assertEquals("full", new NoteServer().get(Method.class, "/list").getParseGroup());
		assertEquals("stored", server.getParseGroup(methods.get("/other")));
		// Without @Request the group is null, and nothing is stored for the path.
		assertNull(server.getParseGroup(methods.get("/plain")));
		assertNull(new NoteServer().get(Method.class, "/plain"));
	}
}
