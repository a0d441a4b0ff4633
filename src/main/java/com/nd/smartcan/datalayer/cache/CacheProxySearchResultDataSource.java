package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.datalayer.DataSourceBase;
import com.nd.smartcan.datalayer.db.DbDataSource;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;

/**
 * 缓存搜索数据源
 * 
 * Pages over the rows already cached for an api that match a condition. No request is sent.
 */
public class CacheProxySearchResultDataSource extends DataSourceBase {
	/** 缓存接口 **/
	private Api mApi;
	/** 查询条件，可含${name}参数 **/
	private String mWc;
	/** 是否仅查询当前用户及公共的记录 **/
	private boolean mMemberRestrict;

	public CacheProxySearchResultDataSource(Api api, String wc, boolean memberRestrict) {
		mApi = api;
		mWc = wc;
		mMemberRestrict = memberRestrict;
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
				listener.onCacheDataRetrieve(CacheProxySearchResultDataSource.this, mResult, false, null);
				listener.done(CacheProxySearchResultDataSource.this);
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
	 * Reads the given page of matching cached rows into mResult and appends it to the
	 * accumulated results. Bound params fill the ${name} placeholders of the condition first.
	 */
	private IDataResult makeResult(int page) {
		String wc = DbDataSource.replaceArgument(mBindParam, mWc);
		CacheProxyResult cpResult = CacheProxyResult.listResultWithCondition(wc, mApi,
				mMemberRestrict, page, mPageSize, null);
		int total = cpResult.totalRows();
		mResult = cpResult.makeDataResultFromList();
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
