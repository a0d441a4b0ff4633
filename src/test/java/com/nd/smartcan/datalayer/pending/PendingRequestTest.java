/*
 * Tests PendingRequest, which sends a request at once when it can and otherwise queues it for the
 * worker "sendPendingJob" to replay later. The TestServer answers 200 "{}" unless a test swaps its
 * responder. post() builds a POST with one field id, and cache() and cacheExpire() plant and read
 * a detail cache row of api list/books, so the tests can see that related api expired after a
 * successful send. waitIdle takes the worker's TIMED_WAITING state as the end of a pass.
 */
package com.nd.smartcan.datalayer.pending;

import android.database.Cursor;

import com.nd.smartcan.datalayer.AppTestBase;
import com.nd.smartcan.datalayer.DataLayerBase;
import com.nd.smartcan.datalayer.TestServer;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IMember;
import com.nd.smartcan.datalayer.network.HttpWrapper;
import com.nd.smartcan.datalayer.tools.MemberWrapper;
import com.nd.smartcan.datalayer.tools.WorkerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PendingRequestTest extends AppTestBase {

	private TestServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new TestServer(req -> new Object[]{200, "{}"});
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** A POST to the test server (or to url) with the field id. */
	private HttpWrapper post(String url, String id) throws Exception {
		// A null url targets the test server's /fav.
		HttpWrapper http = new HttpWrapper(url == null ? mServer.url() + "/fav" : url);
		http.addPostField("id", id);
		return http;
	}

	/** The expire of the cached detail row of api list/books, put there by cache(). */
	private static long cacheExpire() {
		// Reads the first row and expects one to exist, as left by cache().
		Cursor c = DbManager.instance().getDb().rawQuery("select expire from cp_detail_cache where api_ns='list'", null);
		c.moveToFirst();
		long expire = c.getLong(0);
		c.close();
		return expire;
	}

	private static void cache() {
		// Called first so the cache tables exist before the raw insert.
		CacheProxyDb.instance();
		// replace resets the row with a far-future expire each time it is called.
		DbManager.instance().getDb().execSQL("replace into cp_detail_cache (request,api_ns,api_name,expire) values ('r','list','books',9999999999)");
	}

	private static void waitIdle() throws Exception {
		waitFor(() -> WorkerThread.workerWithName("sendPendingJob").getState() == Thread.State.TIMED_WAITING);
	}

	@Test
	public void sendsOrQueuesAndReplaysWhenServerIsBack() throws Exception {
		PendingRequest pending = PendingRequest.initWithApi(new Api("fav", "add"), "mine", false);
		pending.setRelateCacheApi(new Api("list", "books"));
		cache();
		assertTrue(pending.sendRequest(post(null, "1"), "k1"));
		assertEquals("{\"id\":\"1\"}", mServer.requests.get(0).body);
		// A successful send sets the expire of the related api's cache to 0.
		assertEquals(0, cacheExpire());
		assertEquals(0, pending.total());

		// the server does not answer: queued, a second request with the same key replaces it
		cache();
		// With a responder that throws, each send counts as failed and is queued.
		mServer.responder = req -> {
			throw new RuntimeException("down");
		};
		assertFalse(pending.sendRequest(post(null, "2"), "k2"));
		// Same key k2: the queued job is replaced, so only id 3 remains.
		assertFalse(pending.sendRequest(post(null, "3"), "k2"));
		assertTrue(pending.existPendingRequestKey("k2"));
		assertEquals(List.of(Map.of("id", "3")), pending.allPendingJob());
		waitIdle();
		assertEquals(1, pending.total());
		// Nothing was sent, so the related cache kept its expire.
		assertTrue(cacheExpire() > 0);

		// back: the worker replays it when woken, deletes it and expires the cache api
		mServer.responder = req -> new Object[]{200, "{}"};
		int sent = mServer.requests.size();
		// Wakes the waiting worker so it tries the queue again.
		WorkerThread.networkChanged();
		waitFor(() -> pending.total() == 0);
		TestServer.Request replay = mServer.requests.get(mServer.requests.size() - 1);
		assertTrue(mServer.requests.size() > sent);
		// The replay repeats the queued request's method, path and body.
		assertEquals("POST /fav {\"id\":\"3\"}", replay.method + " " + replay.uri + " " + replay.body);
		assertEquals(0, cacheExpire());
	}

	@Test
	public void loginRequiredWaitsForMember() throws Exception {
		PendingRequest pending = PendingRequest.initWithApi(new Api("fav", "like"));
		pending.setNeedLogin(true);
		// A login-required request with no logged-in member is queued without being sent.
		assertFalse(pending.sendRequest(post(null, "7"), "k7"));
		waitIdle();
		assertEquals(0, mServer.requests.size());
		assertEquals(1, pending.total());
		MemberWrapper.instance().setImplement(new IMember() {
			public boolean isLogin() {
				return true;
			}

			public String memberSeq() {
				return "1";
			}

			public String getId() {
				return "1";
			}
		});
		// Once a member is logged in, waking the worker sends the queued request.
		WorkerThread.networkChanged();
		waitFor(() -> pending.total() == 0);
		assertEquals("{\"id\":\"7\"}", mServer.requests.get(0).body);
	}

	@Test
	public void queueIsListedPagedAndDeleted() throws Exception {
		String down = mServer.url() + "/fav";
		// With the server stopped, every send fails and is queued.
		mServer.stop();
		PendingRequest pending = PendingRequest.initWithApi(new Api("fav", "down"));
		for (int i = 1; i <= 3; i++) {
			// The third argument groups jobs: k1 and k2 under "a", k3 under "b".
			pending.sendRequest(post(down, "" + i), "k" + i, i < 3 ? "a" : "b");
		}
		DataLayerBase layer = new DataLayerBase();
		// The source type name is given exactly as the layer expects it, with a page size of 2.
		layer.makeDataLayer("{\"q\": {\"type\": \"PenddingRequest\", \"api_ns\": \"fav\", \"api_name\": \"down\", \"pagesize\": \"2\"}}");
		IDataResult page = layer.retrieveData("q", false);
		assertEquals(3, page.total());
		// Three jobs in total; the first page lists the newest first, ids 3 and 2.
		assertEquals("3,2", page.itemAtIndex(0).get("id") + "," + page.itemAtIndex(1).get("id"));
		assertTrue(page.canLoadMoreInCurrentDs());
		// Retrieving again gives the next page, the single job with id 1.
		page = layer.retrieveData("q", false);
		assertEquals(1, page.count());
		assertEquals("1", page.itemAtIndex(0).get("id"));

		assertEquals(2, pending.allPendingJob("a").size());
		pending.deletePendingByKey("k1");
		assertFalse(pending.existPendingRequestKey("k1"));
		assertEquals(1, pending.total());
		// Deleting by reference "a" leaves only job 3.
		pending.deletePendingByReference("a");
		assertEquals(List.of(Map.of("id", "3")), pending.allPendingJob(""));
		pending.deleteAllPendingJob();
		assertEquals(0, pending.total());
	}
}
