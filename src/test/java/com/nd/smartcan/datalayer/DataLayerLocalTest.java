/*
 * Exercises DataLayerBase end to end over in-memory, SQLite and combined sources: layers built
 * from JSON text, streams and define objects, cursor moves and field reads with defaults, paging
 * totals and canLoadMore, parameter binding into SQL, aliases and POJO conversion, combined paging
 * across sources, the sync and async retrieval styles, and the size limit on defines. people(n)
 * makes n records whose n values share a letter chosen by n, and fruitTable fills a four-row
 * table.
 */
package com.nd.smartcan.datalayer;

import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataLayer;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.tools.PojoConverter;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/** Data layer jobs over local sources (db, listMap, combine) as an app uses them. */
public class DataLayerLocalTest extends AppTestBase {

	/**
	 * Public fields that PojoConverter and getPojo fill by name.
	 */
	public static class Person {
		public String name;
		public int age;
	}

	/**
	 * UTF-8 stream over the text, the form that buildDataLayer and loadFromJson read.
	 */
	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Names read through the layer over every accumulated row of the source. */
	private static List<String> names(DataLayerBase layer, String ds, String field) {
		List<String> out = new ArrayList<String>();
		// moveTo on the accumulated result sets the row that valueForField then reads for the
		// source.
		IDataResult all = layer.dataSourceForName(ds).result();
		for (int i = 0; i < all.count(); i++) {
			all.moveTo(i);
			out.add(layer.valueForField(field, ds));
		}
		return out;
	}

	private static String people(int n) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 1; i <= n; i++) {
			// The letter is 'a' + n, so every record of one call shares it: people(2) gives c1,
			// c2, people(4) gives e1..e4 and people(5) gives f1..f5.
			sb.append(i > 1 ? "," : "").append("{\"n\":\"").append((char) ('a' + n)).append(i).append("\"}");
		}
		return sb.append("]").toString();
	}

	private void fruitTable() {
		// Four rows; by price they are leek 2, apple 3, pear 4, kiwi 5, and three of them are of
		// kind fruit.
		DbManager.instance().getDb().execSQL("create table fruit (name text, kind text, price int)");
		DbManager.instance().getDb().execSQL("insert into fruit values ('apple','fruit',3),('kiwi','fruit',5),"
				+ "('leek','veg',2),('pear','fruit',4)");
	}

	@Test
	public void layerFromDefines() throws Exception {
		String src = "{\"type\":\"listMap\",\"data\":[{\"name\":\"Ann\",\"age\":31,\"path\":\"a|b|c\"},{\"name\":\"Bob\"}]}";
		String def = "{\"p\":" + src + "}";
		// Truncated JSON makes makeDataLayer return false and the stream builders return null
		// rather than throw.
		assertFalse(new DataLayerBase().makeDataLayer("{\"p\":"));
		assertNull(DataLayerBase.buildDataLayer(in("not json")));
		assertNull(DataLayerBase.DataSourceDefine.loadFromJson(in("{\"type\":")));

		DataLayerBase fromString = new DataLayerBase();
		assertTrue(fromString.makeDataLayer(def));
		DataLayerBase.DataLayerDefine layerDefine = new DataLayerBase.DataLayerDefine();
		// The same source p is given three ways: as JSON text, as a stream, and as a define object
		// holding a define loaded from the stream.
		layerDefine.getDefine().put("p", DataLayerBase.DataSourceDefine.loadFromJson(in(src)));
		// q has page size 1 and two rows as data, so one retrieval loads only Cid.
		layerDefine.addDataSource("q").setType("listMap").setPageSize(1)
				.setDsParam("data", Arrays.asList(Collections.singletonMap("name", "Cid"), Collections.singletonMap("name", "Dan")));
		// All three layers must behave the same for p.
		for (DataLayerBase layer : Arrays.asList(fromString, DataLayerBase.buildDataLayer(in(def)),
				DataLayerBase.buildDataLayer(layerDefine))) {
			layer.retrieveData(false);
			assertTrue(layer.next("p"));
			assertEquals("Ann", layer.valueForField("name", "p"));
			assertEquals(31, layer.valueForFieldForInt("age", "p"));
			// A missing field reads as 0 or "", or as the given default, and raises no error.
			assertEquals(0, layer.valueForFieldForInt("none", "p"));
			assertEquals(7, layer.valueForFieldForInt("none", "p", 7));
			assertEquals("", layer.valueForField("none", "p"));
			assertEquals("dflt", layer.valueForField("none", "p", "dflt"));
			// The value is split on |, so a|b|c gives a, b and c.
			assertEquals(Arrays.asList("a", "b", "c"), layer.pathForField("path", "p"));
			assertTrue(layer.next("p"));
			assertEquals("Bob", layer.valueForField("name", "p"));
			assertFalse(layer.next("p"));
			// Out-of-range moves fail and leave the cursor on Bob.
			assertFalse(layer.moveToPosition("p", 2));
			assertFalse(layer.moveToPosition("p", -1));
			assertEquals("Bob", layer.valueForField("name", "p"));
			assertTrue(layer.moveToPosition("p", 0));
			assertEquals("Ann", layer.valueForField("name", "p"));
			// a second page of nothing left, then reset starts the source again from its first page
			layer.retrieveData("p", false);
			// The empty second page adds nothing, so the two rows of the first page remain.
			assertEquals(2, layer.dataSourceForName("p").result().count());
			layer.reset();
			// After reset the source holds no rows, so the field reads empty.
			assertEquals("", layer.valueForField("name", "p"));
			// The first page is read again, so the accumulated rows are Ann and Bob once, not
			// twice.
			layer.retrieveData(false);
			assertEquals(Arrays.asList("Ann", "Bob"), names(layer, "p", "name"));
		}
		// a define of an unknown type adds no source, and the others are built
		DataLayerBase typo = new DataLayerBase();
		// def.substring(1) drops the leading brace, so p's define follows x's inside one object.
		assertTrue(typo.makeDataLayer("{\"x\":{\"type\":\"lsitMap\"}," + def.substring(1)));
		assertNull(typo.dataSourceForName("x"));
		// p still loads both of its rows.
		assertEquals(2, typo.retrieveData(false).get("p").count());

		// A mutable map, since bindData writes the filled values back into it.
		Map<String, Object> api = new java.util.HashMap<String, Object>(Collections.singletonMap("url", "/u/${id}"));
		layerDefine.getDataSource("q").setDsParam("api", api).setDsParam("title", "Hi ${id}");
		DataLayerBase built = DataLayerBase.buildDataLayer(layerDefine);
		// bindData fills the placeholders of the define's values, by dotted path
		built.dataSourceForName("q").bindData(Collections.singletonMap("id", "7"), "api.url", "title");
		assertEquals("/u/7", api.get("url"));
		// The filled text also replaces the define's own title value.
		assertEquals("Hi 7", layerDefine.getDataSource("q").getDefine().get("title"));
		built.retrieveData(false);
		assertTrue(built.next());
		assertEquals("Ann", built.valueForField("name", "p"));
		assertEquals("Cid", built.valueForField("name", "q"));
		assertFalse(built.next()); // q holds one page of one row
		assertTrue(built.moveToPosition(1));
		assertEquals("Bob", built.valueForField("name", "p"));
		// Index 2 is past p's two rows.
		assertFalse(built.moveToPosition(2));
	}

	@Test
	public void dbSourcePagingAndParams() throws Exception {
		fruitTable();
		DataLayerBase layer = new DataLayerBase();
		layer.makeDataLayer("{\"f\":{\"type\":\"db\",\"pagesize\":2,"
				+ "\"sql\":\"select name, price from fruit where <delif:${kind}= kind='${kind}'/> order by price\"}}");
		// An empty kind gives all four rows, as the total below shows; binding fruit later gives
		// three.
		layer.bindParam("kind", "");
		IDataResult page = layer.retrieveData("f", false);
		assertEquals(4, page.total());
		assertEquals(2, page.count());
		assertTrue(page.canLoadMore());
		page = layer.retrieveData("f", false);
		assertEquals(2, page.count());
		assertFalse(page.canLoadMore()); // 4 rows, 2 pages of 2: nothing more
		// Both pages together, in price order.
		assertEquals(Arrays.asList("leek", "apple", "pear", "kiwi"), names(layer, "f", "name"));
		// Index 3 is kiwi, price 5.
		layer.moveToPosition("f", 3);
		assertEquals(5, layer.valueForFieldForInt("price", "f"));

		// reset clears the pages, so the next retrieval is a first page again, now with kind
		// fruit.
		layer.reset("f");
		layer.applyParam(Collections.<String, Object>singletonMap("kind", "fruit"));
		page = layer.retrieveData("f", false);
		assertEquals(3, page.total());
		// A page of 2 holds apple and pear, the two cheapest fruit rows.
		assertEquals(Arrays.asList("apple", "pear"), names(layer, "f", "name"));

		// the global bind argument reaches every layer's sources before retrieval
		DataLayerBase.mGlobalBindArgument.put("kind", "veg");
		DataLayerBase other = new DataLayerBase();
		other.makeDataLayer("{\"g\":{\"type\":\"db\",\"sql\":\"select name from fruit where kind='${kind}'\"}}");
		// other never bound kind; the global map supplies veg, which only leek matches.
		assertEquals(1, other.retrieveData(false).get("g").total());
		assertEquals(Arrays.asList("leek"), names(other, "g", "name"));

		// a bound value is a value, never SQL; keywords may be in capitals
		DataLayerBase.mGlobalBindArgument.clear();
		DataLayerBase upper = new DataLayerBase();
		upper.makeDataLayer("{\"u\":{\"type\":\"db\",\"sql\":\"SELECT name FROM fruit WHERE kind='${kind}' ORDER BY name\"}}");
		upper.bindParam("kind", "x' or '1'='1");
		// The whole string is compared with kind, so no row matches.
		assertEquals(0, upper.retrieveData(false).get("u").total());
		// reset first, so the next retrieval is again a first page, now with veg.
		upper.reset();
		upper.bindParam("kind", "veg");
		assertEquals(1, upper.retrieveData(false).get("u").total());
	}

	@Test
	public void listMapAliasRecordLayersAndPojo() throws Exception {
		DataLayerBase layer = new DataLayerBase();
		// alias maps title onto the name field, so reading title gives the names below.
		layer.makeDataLayer("{\"m\":{\"type\":\"listMap\",\"pagesize\":2,\"alias\":{\"title\":\"name\"},"
				+ "\"data\":[{\"name\":\"Ann\",\"age\":31},{\"name\":\"Bob\",\"age\":40},{\"name\":\"Cid\",\"age\":22}]}}");
		IDataResult page = layer.retrieveData("m", false);
		assertEquals(3, page.total());
		assertEquals(2, page.count());
		// 3 rows with page size 2: more after page 0, none after page 1.
		assertTrue(page.canLoadMore());
		page = layer.retrieveData("m", false);
		assertEquals(1, page.count());
		assertFalse(page.canLoadMore());
		assertEquals(Arrays.asList("Ann", "Bob", "Cid"), names(layer, "m", "title"));

		IDataResult all = layer.dataSourceForName("m").result();
		all.moveTo(1);
		// Maps the current row, Bob, onto Person's fields; asking for String instead gives the row
		// as JSON text.
		Person bob = all.getPojo(Person.class);
		assertEquals("Bob", bob.name);
		assertEquals(40, bob.age);
		assertEquals(40, new JSONObject(all.getPojo(String.class)).getInt("age"));

		// A one-source layer over row 2 alone, so next finds nothing after Cid.
		DataLayerBase one = all.makeDataLayerWithIndex("one", 2);
		assertEquals("Cid", one.valueForField("name", "one"));
		assertFalse(one.next("one"));
		// Uses the current row, still Bob from moveTo(1).
		DataLayerBase current = all.makeDataLayerWithCurrentRecord("cur");
		assertEquals(40, current.valueForFieldForInt("age", "cur"));
		assertNull(new ListMapResult().model());
	}

	@Test
	public void combinePagesAcrossSources() throws Exception {
		DataLayerBase layer = new DataLayerBase();
		// a holds e1..e4, b holds f1..f5, and c pages over a then b in pages of 3.
		layer.makeDataLayer("{\"a\":{\"type\":\"listMap\",\"data\":" + people(4) + "},"
				+ "\"b\":{\"type\":\"listMap\",\"data\":" + people(5) + "},"
				+ "\"c\":{\"type\":\"combine\",\"pagesize\":3,\"list\":[\"a\",\"b\"]}}");
		IDataSource combine = layer.dataSourceForName("c");
		AtomicInteger completions = new AtomicInteger();
		List<Integer> sizes = new ArrayList<Integer>();
		List<Boolean> more = new ArrayList<Boolean>();
		for (int i = 0; i < 3; i++) {
			int before = combine.result().count();
			// Each call adds one page to c's result; the count difference measures it, and the
			// completion runs once per call.
			combine.nextPageWithCompletion(ds -> completions.incrementAndGet());
			sizes.add(combine.result().count() - before);
			more.add(combine.result().canLoadMore());
		}
		assertEquals(3, completions.get());
		// page 0: e1-e3; page 1: e4 and, a being used up, f1-f3; page 2: the rest of b, not b again
		assertEquals(Arrays.asList(3, 4, 2), sizes);
		assertEquals(Arrays.asList(true, true, false), more);
		combine.nextPageWithCompletion(null); // past the last source: an empty page
		// Still 9: the extra call added no rows.
		assertEquals(9, combine.result().count());
		assertEquals(Arrays.asList("e1", "e2", "e3", "e4", "f1", "f2", "f3", "f4", "f5"), names(layer, "c", "n"));
	}

	@Test
	public void retrievalStyles() throws Exception {
		fruitTable();
		// d has four rows read in pages of 3, m two rows in pages of 1.
		String def = "{\"d\":{\"type\":\"db\",\"pagesize\":3,\"sql\":\"select name from fruit order by name\"},"
				+ "\"m\":{\"type\":\"listMap\",\"pagesize\":1,\"data\":" + people(2) + "}}";
		DataLayerBase layer = new DataLayerBase();
		layer.makeDataLayer(def);
		Map<String, IDataResult> results = layer.retrieveData(false);
		// A layer-wide retrieval reads one page of each source: 3 rows of d, and c1 from m.
		assertEquals(3, results.get("d").count());
		assertEquals("c1", results.get("m").itemAtIndex(0).get("n"));
		// Retrieving m by name reads its next page, c2.
		assertEquals("c2", layer.retrieveData("m", false).itemAtIndex(0).get("n"));

		final List<String> events = new CopyOnWriteArrayList<String>();
		final AtomicInteger allDone = new AtomicInteger();
		IDataLayer.IDataLayerRetrieveListener listener = new IDataLayer.IDataLayerRetrieveListener() {
			public void onCacheDataRetrieve(IDataSource ds, IDataResult r, boolean expire, SdkException e) {
				// Each source reports its page here, its row count in the event; the assertions
				// expect no server event.
				events.add("cache" + r.count());
			}
			public void onServerDataRetrieve(IDataSource ds, IDataResult r, SdkException e) {
				events.add("server");
			}
			public void done(IDataSource ds) {
				// Tells the sources apart by identity with the layer's d.
				events.add(ds == layer.dataSourceForName("d") ? "done-d" : "done-m");
			}
			public void allDone() {
				allDone.incrementAndGet();
			}
		};
		// reset so the async run reads first pages again: 3 rows of d, 1 of m.
		layer.reset();
		layer.retrieveDataAsync(listener, false);
		waitFor(() -> allDone.get() == 1);
		// Two sources, each giving one cache event and one done: 4 events, in whatever order the
		// threads finish.
		assertEquals(4, events.size());
		assertTrue(events.containsAll(Arrays.asList("cache3", "cache1", "done-d", "done-m")));

		events.clear();
		layer.retrieveDataAsyncByDsName("d", listener, false); // second page of d: one row
		// This call and the one before together raise allDone to 2, and the unknown name adds no
		// events.
		layer.retrieveDataAsyncByDsName("none", listener, false);
		waitFor(() -> allDone.get() == 2);
		layer.retrieveDataAsync(layer.dataSourceForName("m"), listener, false); // second page of m
		waitFor(() -> allDone.get() == 3);
		// Only the second pages of d and m report, one row each.
		assertEquals(Arrays.asList("cache1", "done-d", "cache1", "done-m"), events);
		assertEquals(3, allDone.get());
		// d's two pages, 3 rows then 1, together hold all four fruits in name order.
		assertEquals(Arrays.asList("apple", "kiwi", "leek", "pear"), names(layer, "d", "name"));

		DataLayerBase sync = new DataLayerBase();
		sync.makeDataLayer(def);
		// The no-argument retrieveData also loads one first page per source.
		sync.retrieveData();
		assertEquals(3, sync.dataSourceForName("d").result().count());
		assertEquals(1, sync.dataSourceForName("m").result().count());

		DataLayerBase async = new DataLayerBase();
		async.makeDataLayer(def);
		final List<Integer> atReady = new CopyOnWriteArrayList<Integer>();
		final List<Thread> loader = new CopyOnWriteArrayList<Thread>();
		// The block gets no arguments; it reads both sources' counts at the moment it runs.
		async.retrieveDataAsync(() -> {
			loader.add(Thread.currentThread());
			atReady.add(async.dataSourceForName("d").result().count() + async.dataSourceForName("m").result().count());
		});
		waitFor(() -> !atReady.isEmpty());
		loader.get(0).join(5000); // the loading thread has finished: the block ran once, after both
		// 4 is d's first page of 3 plus m's first page of 1.
		assertEquals(Arrays.asList(4), atReady);
	}

	@Test
	public void pojoConverter() {
		Map<String, Object> map = new java.util.HashMap<String, Object>();
		map.put("name", "Eve");
		map.put("age", 52L);
		map.put("unknown", "ignored");
		// age is given as a Long and lands in the int field; unknown has no matching field and is
		// ignored.
		Person p = PojoConverter.map2pojo(map, Person.class);
		assertEquals("Eve", p.name);
		assertEquals(52, p.age);
		p.name = null;
		// The null name is left out of the map, and age comes back as an Integer 52.
		assertEquals(Collections.singletonMap("age", 52), PojoConverter.pojo2map(p));
	}

	@Test
	public void defineRules_sizeLimitAndPageSize() throws Exception {
		String def = "{\"m\":{\"type\":\"listMap\",\"pagesize\":\"0\",\"data\":" + people(3) + "}}";
		StringBuilder pad = new StringBuilder(def);
		// Pads the define to 2047 characters, which both builders still accept.
		while (pad.length() < 2047) {
			pad.append(' ');
		}
		DataLayerBase layer = DataLayerBase.buildDataLayer(in(pad.toString()));
		assertNotNull(layer);
		IDataResult all = layer.retrieveData("m", false); // pagesize 0 (as text): every row, no more
		assertEquals(3, all.count());
		assertFalse(all.canLoadMore());
		pad.append(' ');
		// At 2048 characters both stream builders return null.
		assertNull(DataLayerBase.buildDataLayer(in(pad.toString())));
		assertNull(DataLayerBase.DataSourceDefine.loadFromJson(in(pad.toString())));
		assertNotNull(DataLayerBase.DataSourceDefine.loadFromJson(in(pad.substring(0, 2047))));
		try {
			// A pagesize that is not numeric text throws NumberFormatException out of
			// makeDataLayer instead of returning false.
			new DataLayerBase().makeDataLayer(def.replace("\"0\"", "\"two\""));
			fail("a pagesize that is not a number ends the build");
		} catch (NumberFormatException expected) {
		}
	}
}
