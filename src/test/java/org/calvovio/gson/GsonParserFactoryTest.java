/*
 * Runs GsonParserFactory's parsers inside a local App Engine datastore and an Objectify session,
 * because a Ref field is written out as its loaded entity. Checks which fields each parse group
 * writes, the date text, reading a Ref back as a key, and that the default group's parser is
 * shared.
 */
package org.calvovio.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.Closeable;
import java.util.Date;
import java.util.GregorianCalendar;

import org.calvovio.client.parser.ParseGroup;
import org.calvovio.client.parser.Parser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.googlecode.objectify.Key;
import com.googlecode.objectify.ObjectifyService;
import com.googlecode.objectify.Ref;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;
import com.googlecode.objectify.annotation.Parent;

public class GsonParserFactoryTest {
	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig());
	private Closeable session;

	@Entity
	public static class User {
		@Id Long id;
		String name;
	}

	static class Holder {
		String plain = "p";
		/**
		 * Named in the default group "" and in full, so both of those parsers write it.
		 */
		@ParseGroup({"", "full"}) String both = "b";
		/**
		 * Only in full: the default group and "other" leave it out.
		 */
		@ParseGroup("full") String fullOnly = "f";
		/**
		 * Left out of the JSON by every parser tested here.
		 */
		@Parent String parent = "x";
		/**
		 * Expected as local time to the second; the test value has no milliseconds, so it reads
		 * back equal.
		 */
		Date created;
		/**
		 * Written as the whole referenced entity, read back as a Ref holding only the key.
		 */
		Ref<User> owner;
	}

	@Before
	public void setUp() {
		helper.setUp();
		ObjectifyService.register(User.class);
		// An Objectify context for loading the Ref; tearDown closes it before the datastore helper
		// is torn down.
		session = ObjectifyService.begin();
	}

	@After
	public void tearDown() throws Exception {
		session.close();
		helper.tearDown();
	}

	@Test
	public void defaultParserWritesAndReadsHolder() {
		User bob = new User();
		bob.id = 5L;
		bob.name = "bob";
		// Saved with now() so the entity can be loaded when the Ref is written.
		ObjectifyService.ofy().save().entity(bob).now();
		Holder holder = new Holder();
		holder.created = new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime();
		holder.owner = Ref.create(bob);

		Parser parser = new GsonParserFactory().create(null);
		// Null and "" both name the default group and give the same parser instance.
		assertSame(parser, new GsonParserFactory().create(""));
		String json = parser.write(holder);
		assertEquals("{\"plain\":\"p\",\"both\":\"b\",\"created\":\"2020-01-02 03:04:05\","
				+ "\"owner\":{\"id\":5,\"name\":\"bob\"}}", json);

		Holder read = parser.parse(Holder.class, json);
		assertEquals(Key.create(User.class, 5L), read.owner.key());
		assertEquals(holder.created, read.created);
	}

	@Test
	public void namedGroupKeepsOnlyItsFields() {
		assertEquals("{\"plain\":\"p\",\"both\":\"b\",\"fullOnly\":\"f\"}", new GsonParserFactory().create("full").write(new Holder()));
		// A group that no field names keeps only the fields without @ParseGroup.
		assertEquals("{\"plain\":\"p\"}", new GsonParserFactory().create("other").write(new Holder()));
	}
}
