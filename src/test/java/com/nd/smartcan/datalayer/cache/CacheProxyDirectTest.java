package com.nd.smartcan.datalayer.cache;

import android.content.Context;
import android.net.ConnectivityManager;

import com.nd.smartcan.datalayer.AppTestBase;
import com.nd.smartcan.datalayer.DataLayerBase;
import com.nd.smartcan.datalayer.TestServer;
import com.nd.smartcan.datalayer.cache.CacheProxyResult.RequestStat;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataObject;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.interfaces.IMember;
import com.nd.smartcan.datalayer.network.HttpWrapper;
import com.nd.smartcan.datalayer.tools.MemberWrapper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The increment source, the cache search source and the cache proxy used directly. */
public class CacheProxyDirectTest extends AppTestBase {

	private TestServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	private static String names(IDataResult result) {
		List<String> names = new ArrayList<String>();
		for (IDataObject item : result.allItems()) names.add(String.valueOf(item.get("name")));
		return String.join(",", names);
	}

	private DataLayerBase layer(String define) {
		DataLayerBase layer = new DataLayerBase();
		assertTrue(layer.makeDataLayer(define.replace('\'', '"').replace("URL", server.url())));
		return layer;
	}

	@Test
	public void incrementSourceSyncsWithTickAndDeletions() throws Exception {
		server = new TestServer(req -> {
			if (req.uri.contains("since=0&page=0")) return new Object[]{200, "{\"data\":[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}],\"tick\":50}"};
			if (req.uri.contains("since=0&page=1")) return new Object[]{200, "{\"data\":[{\"id\":3,\"name\":\"c\"}],\"tick\":50}"};
			return new Object[]{200, "{\"data\":[{\"id\":2,\"name\":\"B\"}],\"deleted\":[1],\"tick\":60}"};
		});
		String define = "{'inc':{'type':'incrementCache','apiId':{'ns':'t','name':'inc'},'expire':60,'pagesize':2,"
				+ "'api':'URL/inc?since=${__timestamp}&page=${__page}&n=${__count}','response_field':{'key_field':'id'}}}";
		DataLayerBase first = layer(define);
		IDataResult page0 = first.retrieveData("inc", false);
		assertEquals("a,b", names(page0));
		assertEquals(3, page0.total());
		assertTrue(page0.canLoadMoreInCurrentDs());
		IDataSource ds = first.dataSourceForName("inc");
		ds.nextPageWithCompletion(null);
		assertEquals("a,b,c", names(ds.result()));
		assertEquals(2, server.requests.size());
		// within expire: served from the cache without a request
		assertEquals("a,b", names(layer(define).retrieveData("inc", false)));
		assertEquals(2, server.requests.size());
		// forced: the stored tick goes out, deleted keys go away, changed rows are updated
		IDataResult synced = layer(define).retrieveData("inc", true);
		assertEquals(3, server.requests.size());
		assertTrue(server.requests.get(2).uri, server.requests.get(2).uri.contains("since=50&page=0&n=2"));
		assertEquals("B,c", names(synced));
		assertEquals(2, synced.total());
	}

	@Test
	public void incrementSourceOfflineServesCacheOrFails() throws Exception {
		server = new TestServer(req -> new Object[]{200, "[{\"id\":1,\"name\":\"a\"}]"});
		String define = "{'inc':{'type':'incrementCache','apiId':{'ns':'t','name':'off'},'expire':60,'api':'URL/off'}}";
		layer(define).retrieveData("inc", false);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("a", names(layer(define).retrieveData("inc", true)));
		try {
			layer(define.replace("off", "none")).retrieveData("inc", true);
			fail("nothing cached and no network");
		} catch (SdkException expected) {
		}
		assertEquals(1, server.requests.size());
	}

	private static void loginAs(final String id) {
		MemberWrapper.instance().setImplement(new IMember() {
			public boolean isLogin() { return true; }
			public String memberSeq() { return id; }
			public String getId() { return id; }
		});
	}

	@Test
	public void searchSourceFiltersCachedRowsByConditionAndMember() throws Exception {
		server = new TestServer(req -> new Object[]{200, req.uri.endsWith("shared") ? "[{\"name\":\"s\",\"score\":9}]"
				: req.uri.endsWith("mine") ? "{\"data\":[{\"name\":\"m1\",\"score\":3},{\"name\":\"m2\",\"score\":8},{\"name\":\"m3\",\"score\":12}]}"
				: "[{\"name\":\"o\",\"score\":10}]"});
		final Api api = new Api("t", "s");
		String[][] fills = {{null, "shared", "1"}, {"7", "mine", "4"}, {"8", "other", "5"}};
		for (final String[] fill : fills) {
			if (fill[0] != null) loginAs(fill[0]);
			layer("{'l':{'type':'cacheProxy','apiId':{'ns':'t','name':'s'},'api':'URL/" + fill[1] + "'}}").retrieveData(false);
			waitFor(() -> CacheProxyDb.instance().listResultCountWithCondition("", api, false) == Integer.parseInt(fill[2]));
		}
		loginAs("7");
		DataLayerBase layer = layer("{'own':{'type':'cacheSearch','apiId':{'ns':'t','name':'s'},'wc':'score > ${min}','member_private':1,'pagesize':2},"
				+ "'all':{'type':'cacheSearch','apiId':{'ns':'t','name':'s'},'wc':'score > ${min}'},"
				+ "'named':{'type':'cacheSearch','apiId':{'ns':'t','name':'s'},'wc':'name = \\u0027${who}\\u0027'}}");
		layer.bindParam("min", 5);
		layer.bindParam("who", "m2");
		assertEquals(1, layer.retrieveData("named", false).total());
		layer.bindParam("who", "x' or '1'='1"); // a value, never SQL
		assertEquals(0, layer.retrieveData("named", false).total());
		IDataResult own = layer.retrieveData("own", false);
		assertEquals(3, own.total());
		assertTrue(own.canLoadMoreInCurrentDs());
		layer.dataSourceForName("own").nextPageWithCompletion(null);
		assertEquals("s,m2,m3", names(layer.dataSourceForName("own").result()));
		assertEquals("s,m2,m3,o", names(layer.retrieveData("all", false)));
		assertEquals(3, server.requests.size());
	}

	/** An app's own proxy: its server sends the rows under "items". */
	public static class ItemsProxy extends CacheProxyImpl {
		@Override
		protected List<Object> getListDataFromResponse() {
			return (List<Object>) mResponseJson.get("items");
		}
	}

	private TestServer directServer() throws Exception {
		return new TestServer(req -> new Object[]{200, req.uri.startsWith("/items") ? "{\"items\":[{\"name\":\"i1\"}]}"
				: req.uri.startsWith("/d") ? "{\"id\":7,\"title\":\"x\"}"
				: req.uri.contains("p=1") ? "{\"data\":[{\"name\":\"c\"}],\"tick\":9}"
				: req.uri.contains("p=2") ? "{\"data\":[],\"tick\":9}"
				: "{\"data\":[{\"name\":\"a\",\"n\":1},{\"name\":\"b\",\"n\":2}],\"_total\":5,\"tick\":9}"});
	}

	private static CacheProxyResult take(BlockingQueue<CacheProxyResult> queue) throws Exception {
		CacheProxyResult result = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback within 10 s", result);
		return result;
	}

	@Test
	public void factoryMakesProxiesByRegisteredNameOrClassName() throws Exception {
		server = directServer();
		CacheProxyFactory.registerCacheProxyClass("Items", ItemsProxy.class);
		CacheProxy byName = CacheProxyFactory.initListRequestWithHttpWrapper(new HttpWrapper(server.url() + "/items"), new Api("t", "i"), "ITEMS");
		CacheProxy byClass = CacheProxyFactory.initWithHttpWrapper(new HttpWrapper(server.url() + "/items?c"), new Api("t", "i"), ItemsProxy.class.getName());
		assertNull(layer("{'x':{'type':'cacheProxy','classId':'no.Such','apiId':{'ns':'t','name':'x'},'api':'URL/x'}}").dataSourceForName("x"));
		byClass.setCacheMode(CacheMode.listCache);
		for (CacheProxy proxy : new CacheProxy[]{byName, byClass}) {
			CacheProxyResult result = proxy.getServerResult();
			assertTrue(result.next());
			assertEquals("i1", result.stringForField("name"));
		}
	}

	@Test
	public void listProxyServesServerThenCacheThenRefresh() throws Exception {
		server = directServer();
		final CacheProxy list = CacheProxyFactory.initListRequestWithHttpWrapper(new HttpWrapper(server.url() + "/l?p=${__page}"), new Api("t", "l"));
		list.setExpire(60);
		assertNull(list.getCacheResult());
		CacheProxyResult fresh = list.getServerResult();
		assertEquals(RequestStat.requestSuccess, fresh.getRequestStat());
		assertEquals(5, fresh.totalRows());
		assertTrue(fresh.next());
		assertEquals(1, fresh.intForField("n"));
		assertEquals(0, fresh.intForField("none"));
		waitFor(() -> list.getCacheResult() != null);
		CacheProxyResult cached = list.getCacheResult();
		assertEquals(RequestStat.useCache, cached.getRequestStat());
		assertEquals(2, cached.count());
		assertEquals(5, cached.totalRows());
		assertTrue(cached.seek(1));
		assertEquals("b", cached.stringForField("name"));
		list.updateExpireByUniqueKeyforList();
		BlockingQueue<CacheProxyResult> refreshed = new LinkedBlockingQueue<CacheProxyResult>();
		assertEquals(RequestStat.useCacheNeedRefresh, list.sendRequestWithRefreshCallBack(refreshed::add).getRequestStat());
		assertEquals(RequestStat.requestSuccess, take(refreshed).getRequestStat());
		assertEquals(2, server.requests.size());
		// a later cached page read with its page size; a key with no cached row
		list.setPage(1);
		list.getServerResult();
		waitFor(() -> list.getCacheResult() != null);
		assertEquals(1, CacheProxyResult.listResultWithRequest(list.getUniqueKey(), new Api("t", "l"), "", 1, 2, null).count());
		assertEquals(0, CacheProxyResult.listRow("none", new Api("t", "l"), null).makeDataResultFromList().count());
	}

	@Test
	public void detailAndIncrementProxiesReportThroughCompletions() throws Exception {
		server = directServer();
		final CacheProxy detail = CacheProxyFactory.initDetailRequestWithHttpWrapper(new HttpWrapper(server.url() + "/d"), new Api("t", "d"));
		detail.setKeyField("id");
		detail.setExpire(60);
		BlockingQueue<CacheProxyResult> ok = new LinkedBlockingQueue<CacheProxyResult>(), failed = new LinkedBlockingQueue<CacheProxyResult>();
		detail.sendRequestWithCompletion(ok::add);
		assertEquals("x", take(ok).stringForField("title"));
		waitFor(() -> detail.getCacheResult() != null);
		detail.sendRequestWithCompletion(ok::add, failed::add);
		CacheProxyResult cached = take(ok);
		assertEquals(RequestStat.useCache, cached.getRequestStat());
		assertEquals("7", cached.stringForField("id"));
		assertEquals("7", CacheProxyResult.detailRow("7", new Api("t", "d"), null).stringForField("id"));
		detail.updateExpireByUniqueKeyforDetail();
		detail.sendRequestWithCompletion(ok::add);
		assertEquals(RequestStat.useCacheNeedRefresh, take(ok).getRequestStat());
		assertEquals(RequestStat.requestSuccess, take(ok).getRequestStat());
		assertEquals(2, server.requests.size());
		// increment: pages up to an empty one are stored, then within expire no request goes out
		CacheProxy inc = CacheProxyFactory.initListRequestWithHttpWrapper(new HttpWrapper(server.url() + "/i?p=${__page}&t=${__timestamp}"), new Api("t", "i"));
		inc.setIncrementMode(true);
		inc.setPageSize(2);
		inc.setExpire(60);
		inc.sendRequestWithCompletion(ok::add, failed::add);
		assertEquals(RequestStat.incrementFinish, take(ok).getRequestStat());
		assertEquals(3, CacheProxyResult.listResultWithCondition("", new Api("t", "i"), 0, 0, null).count());
		assertEquals(RequestStat.incrementFinish, inc.sendIncrementRequest().getRequestStat());
		assertEquals(5, server.requests.size());
		// nothing cached and no server: the failure callback
		CacheProxy gone = CacheProxyFactory.initDetailRequestWithHttpWrapper(new HttpWrapper("http://127.0.0.1:1/d"), new Api("t", "d"));
		gone.sendRequestWithCompletion(ok::add, failed::add);
		assertEquals(RequestStat.connectFailed, take(failed).getRequestStat());
		assertTrue(ok.isEmpty());
	}
}
