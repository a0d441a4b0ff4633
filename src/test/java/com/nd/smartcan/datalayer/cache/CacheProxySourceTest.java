/*
 * Exercises cacheProxy data sources end to end: each test builds a data layer from a JSON
 * definition whose api points at a TestServer started before every test and stopped after it. The
 * tests check what the server receives, which rows reach the cache tables, and when a later layer
 * with the same definition is answered from the cache without a new request. The helpers build the
 * definition, read one field across all rows of a result, and count rows with SQL on the shared
 * database. Cache writes are polled with waitFor instead of being read right after retrieveData.
 */
package com.nd.smartcan.datalayer.cache;

import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nd.smartcan.datalayer.AppTestBase;
import com.nd.smartcan.datalayer.DataLayerBase;
import com.nd.smartcan.datalayer.TestServer;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.manager.SdkManager;
import com.nd.smartcan.datalayer.network.HttpWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** cacheProxy sources in a data layer against a loopback server. */
public class CacheProxySourceTest extends AppTestBase {

	private TestServer server;

	@Before
	public void startServer() throws Exception {
		// The default responder answers every request with 200 and an empty JSON array; tests swap
		// server.responder when they need other answers.
		server = new TestServer(r -> new Object[]{200, "[]"});
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static DataLayerBase layer(String define) {
		// A new DataLayerBase per call, so a second layer made from the same definition starts
		// with no results in memory and must get them from the cache or the server.
		DataLayerBase layer = new DataLayerBase();
		layer.makeDataLayer(define);
		return layer;
	}

	/** One field of every row, comma separated. */
	private static String col(IDataResult r, String field) {
		StringBuilder sb = new StringBuilder();
		// Walks rows with moveTo and writes "?" for a missing field; a comma follows every value,
		// so rows a, b, c give "a,b,c," and an empty result gives "".
		for (int i = 0; i < r.count(); i++) {
			r.moveTo(i);
			sb.append(r.stringForField(field, "?")).append(',');
		}
		return sb.toString();
	}

	private static long rows(String sql) {
		// Returns the single long of a count query run on DbManager's database.
		return DatabaseUtils.longForQuery(DbManager.instance().getDb(), sql, null);
	}

	private static String list(String name, String url, String more) {
		return "{\"" + name + "\":{\"type\":\"cacheProxy\",\"apiId\":{\"ns\":\"t\",\"name\":\"" + name + "\"},\"api\":" + url
				+ ",\"expire\":60" + more + "}}";
	}

	/** Rows fetched page by page, kept one per key, then served from the cache. */
	@Test
	public void listSourceCachesPages() throws Exception {
		// Page 0 is a bare array that repeats id 1; every other page is an object holding data and
		// _total 4, so both response shapes are covered.
		server.responder = r -> new Object[]{200, r.uri.contains("p=0")
				? "[{\"id\":1,\"t\":\"a\"},{\"id\":2,\"t\":\"b\"},{\"id\":1,\"t\":\"c\"}]"
				: "{\"data\":[{\"id\":3,\"t\":\"d\"}],\"_total\":4}"};
		// Resolves ${Config:srv.base} to the server url; every other plugin and key falls back to
		// its default.
		SdkManager.sharedManager().setConfigReader((plugin, key, def) -> plugin.equals("srv") && key.equals("base") ? server.url() : def);
		String define = list("items", "\"${Config:srv.base}/items?p=${__page}&n=${__count}\"", ",\"pagesize\":3,\"header\":{\"X-Token\":\"tk\"},"
				+ "\"request_field\":{\"page\":\"pg\",\"page_size\":\"ps\"},\"response_field\":{\"key_field\":\"id\"}");

		DataLayerBase first = layer(define);
		// The live first page keeps all three rows as served, the repeated id 1 included.
		assertEquals("a,b,c,", col(first.retrieveData(false).get("items"), "t"));
		// __page and __count are filled into the url as 0 and 3, and the request_field names pg
		// and ps are appended with the same values.
		assertEquals("/items?p=0&n=3&pg=0&ps=3", server.requests.get(0).uri);
		assertEquals("tk", server.requests.get(0).exchange.getRequestHeaders().getFirst("X-Token"));
		// nextPage adds page 1's row to the rows already held, giving a,b,c,d.
		assertEquals("a,b,c,d,", col(first.dataSourceForName("items").nextPage(false), "t"));
		assertEquals("/items?p=1&n=3&pg=1&ps=3", server.requests.get(1).uri);

		// Three cached rows: key_field id keeps one row per id, so page 0 gives ids 1 and 2 and
		// page 1 adds id 3.
		waitFor(() -> rows("select count(*) from cp_list_requestd_det") == 3);
		DataLayerBase second = layer(define);
		// The second layer reads the cache: id 1 now holds c, the later of its two rows.
		assertEquals("c,b,", col(second.retrieveData(false).get("items"), "t"));
		assertEquals("c,b,d,", col(second.dataSourceForName("items").nextPage(false), "t"));
		// Still two requests, so both pages of the second layer came from the cache.
		assertEquals(2, server.requests.size());
	}

	/** An expired cache offline and refreshed in the background, no cache offline, a POST api. */
	@Test
	public void listSourceExpiryOfflineAndPost() throws Exception {
		server.responder = r -> new Object[]{200, "[{\"id\":1,\"t\":\"old\"}]"};
		String define = list("items", "\"" + server.url() + "/items\"", "");
		String post = list("p", "{\"url\":\"" + server.url() + "/p\",\"param\":{\"q\":\"x\"}}", "");
		layer(define).retrieveData(false);
		waitFor(() -> rows("select count(*) from cp_list_requestd_det") == 1);
		// An expire of -1 on the api makes the cached request already expired.
		CacheProxyDb.instance().updateExpireforList(-1, new Api("t", "items"));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network info the layer treats itself as offline; the saved info is
		// restored after the offline checks.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, the expired cached rows are still returned.
		assertEquals("old,", col(layer(define).retrieveData(false).get("items"), "t"));
		try {
			layer(post).retrieveData(false);
			fail();
		} catch (SdkException e) {
			// The POST source has nothing cached, so offline it fails with code 21 and
			// "connectFailed".
			assertEquals(21, e.getCode());
			assertEquals("connectFailed", e.getMessage());
		}
		// Neither offline retrieval reached the server.
		assertEquals(1, server.requests.size());
		shadowOf(cm).setActiveNetworkInfo(online);

		layer(post).retrieveData(false);
		assertEquals("POST", server.requests.get(1).method);
		// The api's param object is sent as the JSON body of the POST.
		assertEquals("{\"q\":\"x\"}", server.requests.get(1).body);
		// The POST's answer is cached as a second list request.
		waitFor(() -> rows("select count(*) from cp_list_requestd_det") == 2);

		server.responder = r -> new Object[]{200, "[{\"id\":1,\"t\":\"new\"}]"};
		DataLayerBase stale = layer(define);
		stale.retrieveData();
		IDataSource ds = stale.dataSourceForName("items");
		// The expired cache is returned at once and flagged by cacheExpire; the server's answer is
		// kept apart until useRefreshResult puts it in place.
		assertEquals("old,", col(ds.result(), "t"));
		assertTrue(ds.cacheExpire());
		waitFor(ds::hasRefreshResult);
		ds.useRefreshResult();
		assertEquals("new,", col(ds.result(), "t"));
		// The refreshed row is also written to the api's cache table.
		waitFor(() -> rows("select count(*) from cache_t_items where t = 'new'") == 1);
	}

	/** Detail mode caches one object per request. */
	@Test
	public void detailSourceCachesOneObjectPerRequest() throws Exception {
		server.responder = r -> new Object[]{200, r.uri.endsWith("/7") ? "{\"id\":7,\"name\":\"Ann\"}" : "{\"id\":8,\"name\":\"Bob\"}"};
		// ${id} is filled from bindParam; detail mode expects a single object in the answer.
		String define = list("u", "\"" + server.url() + "/u/${id}\"", ",\"mode\":\"detail\",\"response_field\":{\"key_field\":\"id\"}");
		DataLayerBase first = layer(define);
		first.bindParam("id", "7");
		first.retrieveData(false);
		assertEquals("Ann", first.valueForField("name", "u"));
		// The object is cached under its key_field value 7.
		waitFor(() -> rows("select count(*) from cp_detail_cache where key = 7") == 1);

		for (String id : new String[]{"7", "8"}) {
			DataLayerBase again = layer(define);
			again.bindParam("id", id);
			again.retrieveData(false);
			assertEquals(id.equals("7") ? "Ann" : "Bob", again.valueForField("name", "u"));
		}
		// Id 7 came from the cache, so the only new request is the one for id 8.
		assertEquals(2, server.requests.size());
		assertEquals("/u/8", server.requests.get(1).uri);
		waitFor(() -> rows("select count(*) from cp_detail_cache") == 2);
	}

	/** 304 keeps the cache and extends it; failures reach the app as SdkException with the state. */
	@Test
	public void serverAnswers() throws Exception {
		server.responder = r -> new Object[]{200, "[{\"id\":1}]"};
		String define = list("s", "\"" + server.url() + "/s\"", "");
		layer(define).retrieveData(false);
		waitFor(() -> rows("select count(*) from cp_list_requestd_det") == 1);
		// Expires the cached request so the next retrieval asks the server again.
		CacheProxyDb.instance().updateExpireforList(-1, new Api("t", "s"));
		// A 304 with an empty body keeps the cached rows.
		server.responder = r -> new Object[]{304, ""};
		assertEquals("1,", col(layer(define).retrieveData(false).get("s"), "id"));
		assertEquals("1,", col(layer(define).retrieveData(false).get("s"), "id"));
		// Two requests: the first load and the 304; the third retrieval was served from the cache,
		// so the 304 renewed the expire.
		assertEquals(2, server.requests.size());

		String fresh = list("f", "\"" + server.url() + "/f\"", "");
		// Each status pairs with the message the app receives; all of them use code 21.
		Object[][] answers = {{401, "needLogin"}, {403, "permissionDeny"}, {406, "requestFailed"}, {409, "kickOut"}, {500, "serverFailed"}};
		for (Object[] answer : answers) {
			server.responder = r -> new Object[]{answer[0], "{\"msg\":\"bad\"}"};
			try {
				layer(fresh).retrieveData(false);
				fail();
			} catch (SdkException e) {
				assertEquals(21, e.getCode());
				assertEquals(answer[1], e.getMessage());
			}
		}
		// 406 carries the server's msg, read from the error stream
		server.responder = r -> new Object[]{406, "{\"msg\":\"no such list\"}"};
		// Calling the proxy directly returns the failure as a CacheProxyResult instead of
		// throwing.
		CacheProxyResult failed = CacheProxyFactory.initListRequestWithHttpWrapper(new HttpWrapper(server.url() + "/f"), new Api("t", "f")).getServerResult();
		assertEquals(CacheProxyResult.RequestStat.requestFailed, failed.getRequestStat());
		assertEquals("no such list", failed.mMessage);

		TestServer dead = new TestServer(r -> new Object[]{200, "[]"});
		// Stopping the server at once leaves a url with nothing listening.
		dead.stop();
		try {
			layer(list("d", "\"" + dead.url() + "/d\"", "")).retrieveData(false);
			fail();
		} catch (SdkException e) {
			assertEquals("connectFailed", e.getMessage());
			// A connection failure also carries the underlying exception.
			assertNotNull(e.getException());
		}
	}

	/** An app's proxy whose server gives no result. */
	public static class NoServerProxy extends CacheProxyImpl {
		@Override
		public CacheProxyResult getServerResult() {
			// Named through classId, so the layer's source has no server result to deliver.
			return null;
		}
	}

	/** Retrieval on a cacheProxy source: an async first page sets the next-page flag; with no server result, done still comes. */
	@Test
	public void asyncPagesSetNextPageAndAlwaysFinish() throws Exception {
		server.responder = r -> new Object[]{200, "[{\"id\":1},{\"id\":2}]"};
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		// Records one event per callback; the cache callback records nothing.
		IDataSource.IDataSourceRetrieveListener listener = new IDataSource.IDataSourceRetrieveListener() {
			public void onCacheDataRetrieve(IDataSource ds, IDataResult r, boolean expired, SdkException e) {
			}
			public void onServerDataRetrieve(IDataSource ds, IDataResult r, SdkException e) {
				events.add(e == null ? "server" : "error");
			}
			public void done(IDataSource ds) {
				events.add("done");
			}
		};
		IDataSource ds = layer(list("a", "\"" + server.url() + "/a\"", ",\"pagesize\":2")).dataSourceForName("a");
		ds.retrieveDataAsync(listener, false);
		// Each poll waits up to 10 s and yields "null" if no event arrives, which fails the
		// comparison.
		assertEquals("server done", events.poll(10, TimeUnit.SECONDS) + " " + events.poll(10, TimeUnit.SECONDS));
		// The server returned two rows, a full page at pagesize 2, so another page is assumed.
		assertTrue(ds.haveNextPage());
		IDataSource none = layer(list("n", "\"" + server.url() + "/n\"", ",\"classId\":\"" + NoServerProxy.class.getName() + "\"")).dataSourceForName("n");
		none.retrieveDataAsync(listener, false);
		// Even with a null server result the listener gets an error and then done.
		assertEquals("error done", events.poll(10, TimeUnit.SECONDS) + " " + events.poll(10, TimeUnit.SECONDS));
		none.nextPageAsync(listener);
		assertEquals("error done", events.poll(10, TimeUnit.SECONDS) + " " + events.poll(10, TimeUnit.SECONDS));
	}

	private CacheProxy keyed() {
		// Page size reaches the url through ${__count}; the page number goes out as the parameter
		// pg.
		CacheProxy cp = CacheProxyFactory.initListRequestWithHttpWrapper(new HttpWrapper(server.url() + "/k?n=${__count}"), new Api("t", "k"));
		cp.setApiParamNameForPage("pg");
		return cp;
	}

	private static String key(CacheProxy cp, int page, int size) {
		cp.setPage(page);
		cp.setPageSize(size);
		// getCacheResult is called before the key is read.
		cp.getCacheResult();
		return cp.getUniqueKey();
	}

	/** The rules beneath: one cache key for every page of a request, another for another page size; placeholder filling. */
	@Test
	public void cacheKeyAndPlaceholders() throws Exception {
		CacheProxy cp = keyed(), other = keyed();
		String first = key(cp, 0, 10);
		// Changing only the page keeps the key, and a second proxy for the same request gets the
		// same key.
		assertEquals(first, key(cp, 2, 10));
		assertEquals(first, key(other, 0, 10));
		// A different page size changes the key.
		assertNotEquals(first, key(cp, 0, 20));

		HttpWrapper http = new HttpWrapper(server.url() + "/s/${a}?b=${b}&c=${none}");
		http.bindArgument("a", "x y");
		http.bindArgument("b", "1&2");
		http.addGetField("d", "${a}");
		// Arguments are percent-encoded (space to %20, & to %26), an unbound placeholder becomes
		// empty, and the value of a GET field added later is filled too.
		assertEquals(server.url() + "/s/x%20y?b=1%262&c=&d=x%20y", http.getFinalUrl());
	}
}
