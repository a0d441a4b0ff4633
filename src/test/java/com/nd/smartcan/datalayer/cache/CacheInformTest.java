package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.datalayer.AppTestBase;
import com.nd.smartcan.datalayer.TestServer;
import com.nd.smartcan.datalayer.network.HttpWrapper;
import com.nd.smartcan.datalayer.tools.WorkerThread;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Server-announced expiry (inform) reaches the registered CacheExpireCheckerTasks. */
public class CacheInformTest extends AppTestBase {

	private TestServer server;
	private volatile int informTick = 7;
	private volatile boolean taskFails = true;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void serverInformRefreshesTaskAndIsKeptUntilItSucceeds() throws Exception {
		CacheProxyInformChecker.getDaemonIntance();
		WorkerThread daemon = WorkerThread.workerWithName(CacheProxyInformChecker.kExpireInformThreadName);
		server = new TestServer(req -> {
			if (req.uri.startsWith("/feed")) {
				// the daemon posts _lastTick; the first answer announces demo/books, the second nothing new
				if (req.body.contains("_lastTick")) {
					return new Object[]{200, "{\"InformTick\":" + informTick + ",\"Data\":[" + (informTick == 7
							? "{\"apiNs\":\"demo\",\"apiName\":\"books\",\"Param\":{\"cat\":\"sf\"}}" : "") + "]}"};
				}
				return new Object[]{200, "{\"inform_tick\":" + informTick + "}"};
			}
			if (taskFails) {
				return new Object[]{500, ""};
			}
			// pages 0 and 1 hold more rows than the page size (2), page 2 fewer
			return new Object[]{200, req.uri.endsWith("p=2") ? "[{\"id\":5}]" : "[{\"id\":1},{\"id\":2},{\"id\":3}]"};
		});
		List<Integer> pages = new CopyOnWriteArrayList<Integer>();
		AtomicInteger completed = new AtomicInteger();
		CacheProxy books = CacheProxyFactory.initListRequestWithHttpWrapper(
				new HttpWrapper(server.url() + "/books?p=${__page}"), new Api("demo", "books"));
		books.setPageSize(2);
		CacheExpireCheckerTask task = new CacheExpireCheckerTask(books, r -> pages.add(r.count()), completed::incrementAndGet);
		CacheExpireChecker.getInstance().registerTask(task, false);
		CacheProxy feed = CacheProxyFactory.initDetailRequestWithHttpWrapper(
				new HttpWrapper(server.url() + "/feed"), new Api("demo", "feed"));

		// round 1: inform_tick 7 is newer than none stored; the task's request fails.
		// (the daemon is let reach its wait first: a job queued just before it does waits a day)
		waitFor(() -> daemon.getState() == Thread.State.TIMED_WAITING);
		assertTrue(feed.getServerResult().success());
		waitFor(() -> requests("/books").size() == 1);
		assertEquals("{\"_lastTick\":\"0\"}", requests("/feed").get(1).body);
		assertEquals(7, feed.serverInformTick());
		waitFor(() -> daemon.getState() == Thread.State.TIMED_WAITING);

		// round 2: the server announces nothing new, so only the kept inform can start the task
		taskFails = false;
		informTick = 8;
		assertTrue(feed.getServerResult().success());
		waitFor(() -> completed.get() == 1);
		assertEquals("{\"_lastTick\":\"7\"}", requests("/feed").get(3).body);
		assertEquals(Arrays.asList(3, 3, 1), pages);
		waitFor(() -> CacheProxyDb.instance().informList().isEmpty());

		// a second run of the paged task starts from the first page again
		assertTrue(task.trigger(null, true));
		List<String> sent = new ArrayList<String>();
		for (TestServer.Request r : requests("/books")) {
			sent.add(r.method + " " + r.uri + " " + r.body);
		}
		assertEquals(Arrays.asList("POST /books?p=0 {\"cat\":\"sf\"}", "POST /books?p=0 {\"cat\":\"sf\"}",
				"POST /books?p=1 {\"cat\":\"sf\"}", "POST /books?p=2 {\"cat\":\"sf\"}", "POST /books?p=0 {\"cat\":\"sf\"}",
				"POST /books?p=1 {\"cat\":\"sf\"}", "POST /books?p=2 {\"cat\":\"sf\"}"), sent);
	}

	@Test
	public void registerTaskTriggersAtStartAndTriggerAllForcesEveryTask() throws Exception {
		server = new TestServer(req -> new Object[]{200, "[{\"id\":1}]"});
		List<String> runs = new CopyOnWriteArrayList<String>();
		CacheProxy a = CacheProxyFactory.initListRequestWithHttpWrapper(new HttpWrapper(server.url() + "/a"), new Api("demo", "a"));
		CacheProxy b = CacheProxyFactory.initListRequestWithHttpWrapper(new HttpWrapper(server.url() + "/b"), new Api("demo", "b"));
		a.setExpire(3600);
		CacheExpireCheckerTask taskA = new CacheExpireCheckerTask(a, r -> runs.add("a" + r.count()), null);
		taskA.setTriggerAtStart(true);
		CacheExpireChecker checker = CacheExpireChecker.getInstance();
		checker.registerTask(new CacheExpireCheckerTask(b, r -> runs.add("b" + r.count()), null), false);
		assertTrue(server.requests.isEmpty());
		checker.registerTask(taskA);
		waitFor(() -> runs.size() == 1);
		assertEquals("a1", runs.get(0));

		// a's rows are now cached and fresh, yet triggerAll forces a request for both tasks
		waitFor(() -> a.getCacheResult() != null);
		checker.triggerAll(null, true);
		waitFor(() -> runs.size() == 3);
		assertEquals(Arrays.asList("a1", "b1"), Arrays.asList(runs.get(1), runs.get(2)).stream().sorted().toList());
		assertEquals(2, requests("/a").size());
		assertEquals(1, requests("/b").size());
	}

	private List<TestServer.Request> requests(String path) {
		List<TestServer.Request> found = new ArrayList<TestServer.Request>();
		for (TestServer.Request r : server.requests) {
			if (r.uri.startsWith(path)) {
				found.add(r);
			}
		}
		return found;
	}
}
