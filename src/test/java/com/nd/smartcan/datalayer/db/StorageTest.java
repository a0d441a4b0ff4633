/*
 * Tests the cache database kept by CacheProxyDb, the KeyValueMap store, and the two schema
 * dictionary formats applied through DbConfManager and DbManager. list() caches one list request
 * through updateListCache with an expire in seconds counted from now, so a negative value is
 * already expired; one() reads a single cell. Each test runs maintenance or schema calls and then
 * checks which requests, rows, tables, columns and indexes exist.
 */
package com.nd.smartcan.datalayer.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.smartcan.datalayer.AppTestBase;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.manager.SdkManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Cache maintenance, the key/value store and the schema dictionaries. */
public class StorageTest extends AppTestBase {

	/** Caches one list request of rows titled as given, expiring expire seconds from now. */
	private static void list(String request, Api api, long expire, String... titles) {
		List<Object> rows = new ArrayList<Object>();
		for (String title : titles) {
			// Each title becomes a row map holding only "title".
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("title", title);
			rows.add(row);
		}
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("expire", expire);
		// incrementMode false writes the rows as a full list request.
		info.put("incrementMode", false);
		CacheProxyDb.instance().updateListCache(request, api, rows, new HashMap<String, Object>(), info);
	}

	/** The first column of the first row of a query, or null. */
	private static String one(String sql) {
		Cursor c = DbManager.instance().getDb().rawQuery(sql, null);
		try {
			// Null when the query returns no rows; the cursor is closed whether or not moveToFirst
			// succeeds.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void setAppRemovesCacheExpiredOverAMonthAgo() throws Exception {
		final CacheProxyDb db = CacheProxyDb.instance();
		Api books = new Api("shop", "books");
		// 31 days in seconds, 2678400.
		long month = 31L * 24 * 3600;
		// The old list and detail expired a month ago, the new ones one hour ago.
		list("oldList", books, -month, "Dune");
		list("newList", books, -3600, "Emma");
		db.updateDetailCache("oldDet", books, "1", "{}", -month, 0);
		db.updateDetailCache("newDet", books, "2", "{}", -3600, 0);

		// setApp starts the cleanup, which finishes later, hence the wait.
		SdkManager.sharedManager().setApp(RuntimeEnvironment.getApplication());
		waitFor(() -> !db.existListRequest("oldList", "", 0) && !db.existDetailRequest("oldDet"));
		assertTrue(db.existListRequest("newList", "", 0) && db.existDetailRequest("newDet"));
		// Only Emma is left for books, so the old request's rows went with it.
		List<Map<String, Object>> rows = db.listResultWithCondition(null, books, 0, 0);
		assertEquals(1, rows.size());
		assertEquals("Emma", rows.get(0).get("title"));
	}

	@Test
	public void expiryAndDeletionByApi() {
		CacheProxyDb db = CacheProxyDb.instance();
		Api books = new Api("shop", "books"), pens = new Api("shop", "pens"), news = new Api("news", "top");
		list("bookList", books, -1, "Dune");
		list("penList", pens, 60, "Bic");
		list("newsList", news, 60, "Hi");
		db.updateDetailCache("bookDet", books, "1", "{}", -1, 0);
		db.updateDetailCache("penDet", pens, "2", "{}", 60, 0);
		db.updateDetailCache("newsDet", news, "3", "{}", 60, 0);

		// Updating the expire per api renews both the list and the detail request of books.
		db.updateExpireforList(60, books);
		db.updateExpireforDetail(60, books);
		assertFalse(db.listRequestExpired("bookList") || db.detailRequestExpired("bookDet"));
		// setExpireForApi expires only the books requests; pens stays valid.
		db.setExpireForApi(books);
		assertTrue(db.listRequestExpired("bookList") && db.detailRequestExpired("bookDet"));
		assertFalse(db.listRequestExpired("penList") || db.detailRequestExpired("penDet"));
		// Per-request updates renew a single list or detail request.
		db.updateExpireforListRequest(60, "bookList");
		db.updateExpireforDetailRequest(60, "bookDet");
		assertFalse(db.listRequestExpired("bookList") || db.detailRequestExpired("bookDet"));

		// dictExpire removes the api's requests and its cache table.
		db.dictExpire(books);
		assertFalse(db.existListRequest("bookList", "", 0) || db.existDetailRequest("bookDet") || db.existCacheTable(books));
		assertTrue(db.existListRequest("penList", "", 0) && db.existDetailRequest("penDet"));

		// Deleting by namespace removes everything under shop and leaves news.
		db.deleteCacheForApiNs("shop");
		assertFalse(db.existListRequest("penList", "", 0) || db.existDetailRequest("penDet"));
		assertTrue(db.existListRequest("newsList", "", 0) && db.existDetailRequest("newsDet"));
		assertEquals(1, db.arrayOfListRequest("newsList", news, "", 0, 0).size());
		// One list request row remains, the one for news.
		assertEquals("1", one("select count(*) from cp_list_requestd_det"));
	}

	@Test
	public void keyValueMapPerEntity() {
		// A KeyValueMap built with 5 keeps values apart from the default instance.
		KeyValueMap map = KeyValueMap.defaultInstance(), other = new KeyValueMap(5);
		other.set("o", "k", "p");
		// The value comes first, then the two key parts; a second set on the same pair replaces
		// the value.
		map.set("v1", "k", "p");
		map.set("v2", "k", "p");
		assertEquals("v2", map.get("k", "p"));
		assertTrue(map.exist("k", "p"));
		// The key parts must match in order, since swapping them finds nothing.
		assertFalse(map.exist("k", "q") || map.exist("p", "k"));
		map.del("k", "p");
		assertFalse(map.exist("k", "p"));
		// A missing entry reads as "".
		assertEquals("", map.get("k", "p"));
		// Deleting from the default map did not touch the other instance.
		assertEquals("o", other.get("k", "p"));
	}

	@Test
	public void tableDictionaryInCacheProxyFormat() throws Exception {
		// Columns are name, type, default triples; %d takes the table version and %s optional
		// extra columns, and the index also has its own version.
		String dict = "[{\"table_name\":\"book\",\"version\":%d,\"columns\":[[\"id\",\"AUTOINCREMENT\",\"0\"],"
				+ "[\"title\",\"varchar\",\"''\"]%s],\"index\":[{\"name\":\"book_title\",\"version\":1,\"columns\":\"title\"}]}]";
		DbConfManager.shareInstance().updateDB(new ByteArrayInputStream(String.format(dict, 1, "").getBytes("UTF-8")));
		DbManager dm = DbManager.instance();
		SQLiteDatabase db = dm.getDb();
		assertTrue(dm.existTable("book") && DbManager.existColumn(db, "book", "title") && dm.existIndex(db, "book_title"));
		assertFalse(DbManager.existColumn(db, "book", "price") || dm.existTable("pen") || dm.existIndex(db, "pen_i"));
		// A higher version with an extra column adds that column to the existing table.
		DbConfManager.shareInstance().updateTable(String.format(dict, 2, ",[\"price\",\"int\",\"0\"]"));
		assertTrue(DbManager.existColumn(db, "book", "price"));
	}

	@Test
	public void tableAndIndexDictInOwnFormat() {
		DbConfManager.shareInstance();
		DbManager dm = DbManager.instance();
		SQLiteDatabase db = dm.getDb();
		// Own format: tableName, and a final ["primary key", columns] entry naming the key
		// columns.
		String t = "[{\"tableName\":\"pen\",\"version\":%d,\"columns\":[[\"a\",\"int\",\"0\"],[\"b\",\"varchar\",\"''\"]%s,[\"primary key\",\"%s\"]]}]";
		dm.updateTableDict(String.format(t, 1, "", "a"));
		assertTrue(dm.existTable("pen"));
		dm.updateTableDict(String.format(t, 2, ",[\"c\",\"int\",\"0\"]", "a"));
		assertTrue(DbManager.existColumn(db, "pen", "c"));
		db.execSQL("insert into pen values (1, 'x', 5)");
		// Widening the key to a,b lets a second row with a = 1 be inserted.
		dm.updateTableDict(String.format(t, 3, ",[\"c\",\"int\",\"0\"]", "a,b"));
		db.execSQL("insert into pen values (1, 'y', 6)");
		// The row from before the key change survives: 5 + 6 = 11.
		assertEquals("11", one("select sum(c) from pen"));
		// Version 2 is below the applied 3, so this dictionary is ignored and d is not added.
		dm.updateTableDict(String.format(t, 2, ",[\"c\",\"int\",\"0\"],[\"d\",\"int\",\"0\"]", "a,b"));
		assertFalse(DbManager.existColumn(db, "pen", "d"));
		// a new primary key and a new column in one version: the rows stay
		dm.updateTableDict(String.format(t, 4, ",[\"c\",\"int\",\"0\"],[\"d\",\"int\",\"0\"]", "b"));
		assertEquals("11", one("select sum(c) from pen"));
		assertTrue(DbManager.existColumn(db, "pen", "d") && one("select sql from sqlite_master where name='pen'").contains("primary key(b)"));
		// a table without a primary key gains one
		String ink = "[{\"tableName\":\"ink\",\"version\":%d,\"columns\":[[\"a\",\"int\",\"0\"]%s]}]";
		// ink starts with no primary key; its row must survive gaining one.
		dm.updateTableDict(String.format(ink, 1, ""));
		db.execSQL("insert into ink values (3)");
		dm.updateTableDict(String.format(ink, 2, ",[\"primary key\",\"a\"]"));
		assertTrue(one("select sql from sqlite_master where name='ink'").contains("primary key(a)"));
		assertEquals("3", one("select a from ink"));

		String i = "{\"indexName\":\"pen_i\",\"tableName\":\"pen\",\"version\":%d,\"columns\":\"%s\"}";
		dm.updateIndexDict(String.format(i, 1, "b"));
		assertTrue(dm.existIndex(db, "pen_i"));
		// A higher index version rebuilds the index on c.
		dm.updateIndexDict(String.format(i, 2, "c"));
		assertEquals("c", one("select name from pragma_index_info('pen_i')"));
		// Going back to version 1 is ignored; the index stays on c.
		dm.updateIndexDict(String.format(i, 1, "b"));
		assertEquals("c", one("select name from pragma_index_info('pen_i')"));
	}
}
