/*
 * Two ways to make a ListMapResult: from a list of maps with an isRawMap flag, or from a database
 * cursor.
 */
package com.nd.smartcan.datalayer.interfaces;

import android.database.Cursor;

import com.nd.smartcan.datalayer.ListMapResult;

import java.util.List;
import java.util.Map;

/**
 * 数据结果工厂接口
 */
public interface IDataSourceFactory {
	ListMapResult makeListResult(List<Map<String, Object>> list, boolean isRawMap);
	ListMapResult makeListResult(Cursor cursor);
}
