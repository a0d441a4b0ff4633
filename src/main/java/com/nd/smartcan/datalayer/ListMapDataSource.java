package com.nd.smartcan.datalayer;

import com.nd.smartcan.datalayer.interfaces.IDataObject;
import com.nd.smartcan.datalayer.interfaces.IDataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 内存列表数据源
 * 
 * Serves rows held in memory page by page, the way DbDataSource serves a query.
 */
public class ListMapDataSource extends PagedDataSource {
	/** 全部记录 **/
	private List<IDataObject> mData;

	/**
	 * 由原始map列表构造; isRawMap is accepted as in ListMapResult and each map is wrapped as is.
	 */
	public ListMapDataSource(List<Map<String, Object>> data, boolean isRawMap) {
		mData = new ArrayList<IDataObject>();
		for (Map<String, Object> theMap : data) {
			mData.add(new MapObject(theMap));
		}
	}

	/**
	 * The given list is used as is.
	 */
	public ListMapDataSource(List<IDataObject> data) {
		mData = data;
	}

	/**
	 * A page size of 0 or less gives all rows, as DbDataSource does without a limit.
	 */
	@Override
	protected IDataResult readPage(int page, boolean forceRequest) {
		int total = mData.size();
		int from = mPageSize > 0 ? Math.min(page * mPageSize, total) : 0;
		int to = mPageSize > 0 ? Math.min(from + mPageSize, total) : total;
		IDataResult result = new ListMapResult(new ArrayList<IDataObject>(mData.subList(from, to)));
		result.setTotal(total);
		return result;
	}
}
