/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.commons.util.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.JsonUtils;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps a database's schema in line with a JSON dictionary: an array of
 * {table_name, version, columns: [[name, type, default] | [name, "AUTOINCREMENT", ...] | ["primary key", "a,b", ""]],
 * index: [{name, version, columns}]}. Versions are kept in table_dict(tableName, data, version)
 * and index_dict(indexName, tableName, columns, version).
 */
public final class DbDict {
	private static final Map<SQLiteDatabase, DbDict> INSTANCES = new WeakHashMap<SQLiteDatabase, DbDict>();

	private final SQLiteDatabase mDb;

	private DbDict(SQLiteDatabase db) {
		mDb = db;
	}

	public static synchronized DbDict getInstance(SQLiteDatabase db) {
		DbDict dict = INSTANCES.get(db);
		if (dict == null) {
			dict = new DbDict(db);
			INSTANCES.put(db, dict);
		}
		return dict;
	}

	public synchronized void updateTableDict(String json) {
		if (mDb == null) {
			Logger.w(DbDict.class, "no database to update");
			return;
		}
		Json2Std parsed = new Json2Std(json);
		if (!parsed.isValidJson()) {
			Logger.w(DbDict.class, "invalid table dictionary json");
			return;
		}
		mDb.execSQL("CREATE TABLE IF NOT EXISTS table_dict (tableName varchar PRIMARY KEY, data text, version int)");
		mDb.execSQL("CREATE TABLE IF NOT EXISTS index_dict (indexName varchar PRIMARY KEY, tableName varchar, columns varchar, version int)");
		for (Object item : parsed.getResultArray()) {
			if (!(item instanceof Map)) {
				continue;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> table = (Map<String, Object>) item;
			mDb.beginTransaction();
			try {
				updateTable(table);
				mDb.setTransactionSuccessful();
			} catch (Exception e) {
				Logger.w(DbDict.class, "update table failed: " + e.getMessage());
			} finally {
				mDb.endTransaction();
			}
		}
	}

	private void updateTable(Map<String, Object> table) throws Exception {
		String name = MapHelper.getStringValueByKey(table, "table_name", null);
		long version = MapHelper.getLongValueByKey(table, "version", 0L);
		List<Object> columns = MapHelper.getListByKey(table, "columns");
		Long old = storedVersion("SELECT version FROM table_dict WHERE tableName=?", name);
		boolean raised = old == null || version > old;
		if (!exists("table", name)) {
			createTable(name, columns);
		} else if (raised) {
			addMissingColumns(name, columns);
		}
		String data = JsonUtils.list2jsonStr(columns);
		if (old == null) {
			mDb.execSQL("INSERT INTO table_dict (tableName, data, version) VALUES (?, ?, ?)", new Object[] {name, data, version});
		} else if (raised) {
			mDb.execSQL("UPDATE table_dict SET data=?, version=? WHERE tableName=?", new Object[] {data, version, name});
		}
		for (Object item : MapHelper.getListByKey(table, "index")) {
			if (item instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> index = (Map<String, Object>) item;
				try {
					updateIndex(name, index);
				} catch (Exception e) {
					Logger.w(DbDict.class, "update index on " + name + " failed: " + e.getMessage());
				}
			}
		}
	}

	private void updateIndex(String table, Map<String, Object> index) {
		String name = MapHelper.getStringValueByKey(index, "name", null);
		long version = MapHelper.getLongValueByKey(index, "version", 0L);
		String columns = MapHelper.getStringValueByKey(index, "columns", "");
		Long old = storedVersion("SELECT version FROM index_dict WHERE indexName=?", name);
		if (old == null || version > old) {
			mDb.execSQL("DROP INDEX IF EXISTS " + name);
			mDb.execSQL("CREATE INDEX " + name + " ON " + table + " (" + columns + ")");
			if (old == null) {
				mDb.execSQL("INSERT INTO index_dict (indexName, tableName, columns, version) VALUES (?, ?, ?, ?)",
						new Object[] {name, table, columns, version});
			} else {
				mDb.execSQL("UPDATE index_dict SET tableName=?, columns=?, version=? WHERE indexName=?",
						new Object[] {table, columns, version, name});
			}
		} else if (!exists("index", name)) {
			mDb.execSQL("CREATE INDEX " + name + " ON " + table + " (" + columns + ")");
		}
	}

	private void createTable(String table, List<Object> columns) {
		List<String> defs = new ArrayList<String>();
		String primaryKey = null;
		boolean autoIncrement = false;
		for (Object item : columns) {
			String[] col = column(item);
			if (col == null) {
				continue;
			}
			if (col[0].equalsIgnoreCase("primary key")) {
				primaryKey = col[1];
			} else if (col[1].equalsIgnoreCase("AUTOINCREMENT")) {
				defs.add(col[0] + " INTEGER PRIMARY KEY AUTOINCREMENT");
				autoIncrement = true;
			} else {
				defs.add(definition(col));
			}
		}
		if (!StringUtils.isEmpty(primaryKey) && !autoIncrement) {
			defs.add("PRIMARY KEY (" + primaryKey + ")");
		}
		if (defs.isEmpty()) {
			throw new IllegalArgumentException("no columns for table " + table);
		}
		mDb.execSQL("CREATE TABLE " + table + " (" + String.join(", ", defs) + ")");
	}

	private void addMissingColumns(String table, List<Object> columns) {
		Set<String> existing = new HashSet<String>();
		Cursor cursor = mDb.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			while (cursor.moveToNext()) {
				existing.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase());
			}
		} finally {
			cursor.close();
		}
		for (Object item : columns) {
			String[] col = column(item);
			if (col == null || col[0].equalsIgnoreCase("primary key") || existing.contains(col[0].toLowerCase())) {
				continue;
			}
			if (col[1].equalsIgnoreCase("AUTOINCREMENT")) {
				Logger.w(DbDict.class, "cannot add primary key column " + col[0] + " to " + table);
				continue;
			}
			try {
				mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + definition(col));
			} catch (SQLException e) {
				// SQLite refuses non-constant defaults here; add the column without one.
				Logger.w(DbDict.class, "add column " + col[0] + " with default failed: " + e.getMessage());
				mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + col[0] + " " + col[1]);
			}
		}
	}

	private static String definition(String[] col) {
		String def = col[0] + " " + col[1];
		return StringUtils.isEmpty(col[2]) ? def : def + " NOT NULL DEFAULT " + col[2];
	}

	private static String[] column(Object item) {
		if (!(item instanceof List) || ((List<?>) item).size() < 2) {
			return null;
		}
		List<?> list = (List<?>) item;
		String[] col = new String[3];
		for (int i = 0; i < 3; i++) {
			Object v = i < list.size() ? list.get(i) : null;
			col[i] = v == null ? "" : v.toString().trim();
		}
		return col;
	}

	private Long storedVersion(String sql, String name) {
		Cursor cursor = mDb.rawQuery(sql, new String[] {name});
		try {
			return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : null;
		} finally {
			cursor.close();
		}
	}

	private boolean exists(String type, String name) {
		Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type=? AND name=?", new String[] {type, name});
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}
}
