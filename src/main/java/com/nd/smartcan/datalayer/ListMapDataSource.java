package com.nd.smartcan.datalayer;

import com.nd.smartcan.datalayer.interfaces.IDataObject;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 内存列表数据源
 * 
 * Serves rows held in memory page by page, the way DbDataSource serves a query.
 */
public class ListMapDataSource extends DataSourceBase {
	/** 全部记录 **/
	private List<IDataObject> mData;

	/**
	 * 由原始map列表构造; isRawMap is accepted as in ListMapResult and each map is wrapped as is.
	 */
	public ListMapDataSource(List<Map<String, Object>> data, boolean isRawMap) {
		mData = new ArrayList<IDataObject>();
		// A define without data gives an empty source.
		if (data == null)
			return;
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

	@Override
	public IDataResult retrieveData(boolean forceRequest) {
		mPage++;
		return makeResult(mPage);
	}

	@Override
	public void retrieveDataAsync(
			final IDataSource.IDataSourceRetrieveListener listener, boolean forceRequest) {
		mPage++;
		final int currentPage = mPage;
		Thread loadThread = new Thread() {
			public void run() {
				makeResult(currentPage);
				listener.onCacheDataRetrieve(ListMapDataSource.this, mResult, false, null);
				listener.done(ListMapDataSource.this);
			}
		};
		loadThread.start();
	}

	@Override
	public void nextPageWithCompletion(IDataSource.IDataSourceComplete completion) {
		mPage++;
		makeResult(mPage);
		if (completion != null)
			completion.completion(this);
	}

	/**
	 * Builds the given page into mResult and appends it to the accumulated results. A page size
	 * of 0 or less gives all rows, as DbDataSource does without a limit.
	 */
	private IDataResult makeResult(int page) {
		int total = mData.size();
		int from = mPageSize > 0 ? Math.min(page * mPageSize, total) : 0;
		int to = mPageSize > 0 ? Math.min(from + mPageSize, total) : total;
		mResult = new ListMapResult(new ArrayList<IDataObject>(mData.subList(from, to)));
		mResult.setTotal(total);
		mResult.setPage(page);
		mResult.setPageSize(mPageSize);
		mResult.setHasNextSource(false);
		mResult.setAlias(mAlias);
		mResult.setActionField(mActionField);
		mResult.setCanLoadMoreInCurrentDs(total > (page + 1) * mPageSize);
		addToAllResult(mResult);
		return mResult;
	}

	@Override
	public boolean haveNextPage() {
		return false;
	}

	@Override
	public IDataResult nextPage(boolean forceRequest) {
		return null;
	}

	@Override
	public void nextPageAsync(IDataSource.IDataSourceRetrieveListener listener) {

	}

}
