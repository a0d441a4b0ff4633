/*
 * Default IDataSourceFactory: both methods build a ListMapResult, one from a list of maps with its
 * isRawMap flag passed through unchanged, the other from a database cursor.
 */
package com.nd.smartcan.datalayer;

import android.database.Cursor;

import com.nd.smartcan.datalayer.interfaces.IDataSourceFactory;

import java.util.List;
import java.util.Map;

/**
 * 默认数据结果工厂
 */
public class DataSourceFactory implements IDataSourceFactory {

	@Override
	public ListMapResult makeListResult(List<Map<String, Object>> list, boolean isRawMap) {
		return new ListMapResult(list, isRawMap);
	}

	/**
	 * The cursor is closed once its rows are read.
	 */
	@Override
	public ListMapResult makeListResult(Cursor cursor) {
		ListMapResult result = new ListMapResult(cursor);
		cursor.close();
		return result;
	}
}
