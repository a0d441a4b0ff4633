package com.nd.smartcan.datalayer.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nd.smartcan.commons.util.logger.Logger;

/**
 * Key/value data operation in database.
 */
public class KeyValueMap{

	private static volatile KeyValueMap mDefaultInstance;
	private final String TABLE = "keymap";

	private int mEntityId;
	private String mEntityWc;

	/**
	 * This instance is based on entityId. One entity corresponds to one
	 * KeyValueMap, if you want to divide data, you can apply for another
	 * KeyValueMap.
	 * 
	 * @param entityId
	 */
	public KeyValueMap(int entityId) {
		mEntityId = entityId;
		// entityId is an int, so only digits enter the SQL. The leading space separates it from
		// "where".
		mEntityWc = " entity_id=" + entityId;
	}

	/**
	 * Default instance.
	 * 
	 * @return KeyValueMap
	 */
	public static KeyValueMap defaultInstance() {
		if (mDefaultInstance == null) {
			synchronized (KeyValueMap.class) {
				if (mDefaultInstance == null) {
					// The default map uses entity 0.
					mDefaultInstance = new KeyValueMap(0);
				}
			}
		}
		return mDefaultInstance;

	}

	/**
	 * @return the shared database of DbManager
	 */
	private SQLiteDatabase getDb() {
		// Each call goes through DbManager.instance(), so the first access opens the database.
		return DbManager.instance().getDb();
	}

	/**
	 * According key, alter the corresponding data in table, if there isn’t,
	 * inserting it.
	 * 
	 * @param value
	 *            : the value corresponding to key
	 * @param key
	 *            : substitute the value by the key
	 * @param plugin
	 *            : the plugin of the value that needs to be alterd
	 */
	public void set(String value, String key, String plugin) {
		try {
			// "replace" overwrites only when a unique or primary key on keymap conflicts.
			// Otherwise it adds another row.
			String sql = " replace into " + TABLE
					+ " (entity_id, plugin, key, value) values (?,?,?,?) ";
			Object[] paras = {mEntityId, plugin, key, value};
			this.getDb().execSQL(sql, paras);
		} catch (Exception e) {
			Logger.w(getClass(), e.getMessage()+"");
		}
	}

	/**
	 * According key, obtain the corresponding value.
	 * 
	 * @param key
	 *            : the key that obtained value by
	 * @param plugin
	 *            : the plugin of the value
	 * @return Obtain the value corresponding to the parameter key
	 */
	public String get(String key, String plugin) {
		try {
			String sql = " SELECT value FROM " + TABLE + " where " + mEntityWc
					+ " and plugin=? and key=?";
			Cursor cur = this.getDb().rawQuery(sql, new String[] {plugin, key});
			// A missing key and a failed query both return "", which cannot be told apart from a
			// stored empty string. Use exist() to distinguish them.
			String value = "";
			if (cur != null && cur.moveToFirst()) {
				value = cur.getString(0);
				cur.close();
			} else {
				if (cur != null)
					cur.close();
			}
			return value;
		} catch (Exception e) {
			Logger.w(getClass(), e.getMessage()+"");
		}
		return "";
	}

	/**
	 * Judge whether the key and value corresponding to the key are there or no.
	 * 
	 * @param key
	 *            : the key who exists or not
	 * @param plugin
	 *            : the plugin of judge the key and value
	 * @return whether the key exists or not, true means having the value; false
	 *         means no.
	 */
	public boolean exist(String key, String plugin) {

		try {
			String sql = "SELECT COUNT(*) FROM " + TABLE + " where "
					+ mEntityWc + " and plugin=? and key=?";
			Cursor res = this.getDb().rawQuery(sql, new String[] {plugin, key});
			// Only a count of 0 gives false. A null cursor gives true, and an exception gives
			// false.
			if (res != null && res.moveToFirst() && res.getInt(0) == 0) {
				res.close();
				return false;
			} else {
				if (res != null)
					res.close();
			}
		} catch (Exception e) {
			Logger.w(getClass(), e.getMessage()+"");
			return false;
		}
		return true;

	}

	/**
	 * According key, delete the key and corresponding value in the table.
	 * 
	 * @param key
	 *            : delete the key element
	 * @param plugin
	 *            : delete element belonging to key under the plugin.
	 */
	public void del(String key, String plugin) {

		try {
			String sql = "delete from " + TABLE + " where " + mEntityWc
					+ " and plugin=? and key=?";
			// Deleting an absent key changes nothing and raises no error.
			this.getDb().execSQL(sql, new Object[] {plugin, key});
		} catch (Exception e) {
			Logger.w(getClass(), e.getMessage()+"");
		}

	}

}
