/* Stand-in for the maker's library class, written from its callers in this project. */
package com.nd.smartcan.commons.util.database;

import android.database.Cursor;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DbHelper {
	private DbHelper() {
	}

	public static Map<String, Object> getResultDictionary(Cursor cursor) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			Object value;
			switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_INTEGER:
				value = cursor.getLong(i);
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				value = cursor.getDouble(i);
				break;
			case Cursor.FIELD_TYPE_STRING:
				value = cursor.getString(i);
				break;
			case Cursor.FIELD_TYPE_BLOB:
				value = cursor.getBlob(i);
				break;
			default:
				value = null;
			}
			row.put(cursor.getColumnName(i), value);
		}
		return row;
	}
}
