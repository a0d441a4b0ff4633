package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.DataSourceBase;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;

/**
 * 差量缓存数据源
 * 
 * The wrapped increment-mode source brings the api's cached rows up to date, and pages are then
 * read from everything cached for the api.
 */
public class CacheProxyIncrementDataSource extends DataSourceBase {
	/** 增量请求数据源 **/
	private CacheProxyDataSource mDs;
	/** 缓存接口 **/
	private Api mApi;

	public CacheProxyIncrementDataSource(CacheProxyDataSource ds, Api api) {
		mDs = ds;
		mApi = api;
	}

	@Override
	public void setPageSize(int pageSize) {
		// The wrapped source requests the server pages with the same size.
		mPageSize = pageSize;
		mDs.setPageSize(pageSize);
	}

	@Override
	public void bindArgument(String arg, Object value) {
		// Arguments belong to the increment request.
		mDs.bindArgument(arg, value);
	}

	@Override
	public IDataResult retrieveData(boolean forceRequest) throws SdkException {
		mPage++;
		return makeResult(mPage, forceRequest);
	}

	@Override
	public void retrieveDataAsync(
			final IDataSource.IDataSourceRetrieveListener listener, final boolean forceRequest) {
		mPage++;
		final int currentPage = mPage;
		Thread loadThread = new Thread() {
			public void run() {
				try {
					makeResult(currentPage, forceRequest);
					listener.onCacheDataRetrieve(CacheProxyIncrementDataSource.this, mResult, false, null);
				} catch (SdkException e) {
					listener.onCacheDataRetrieve(CacheProxyIncrementDataSource.this, null, true, e);
				}
				listener.done(CacheProxyIncrementDataSource.this);
			}
		};
		loadThread.start();
	}

	@Override
	public void nextPageWithCompletion(IDataSource.IDataSourceComplete completion) {
		mPage++;
		try {
			makeResult(mPage, false);
		} catch (SdkException e) {
			Logger.w(getClass(), e.getMessage() + "");
		}
		if (completion != null)
			completion.completion(this);
	}

	/**
	 * The first page, or a forced request, first runs the increment request. A failed increment
	 * still serves the cached rows; it throws only when nothing is cached.
	 */
	private IDataResult makeResult(int page, boolean forceRequest) throws SdkException {
		boolean synced = true;
		if (page == 0 || forceRequest) {
			// The increment always starts from the server's first page.
			mDs.reset();
			synced = mDs.sendIncrementRequest(forceRequest) != null;
		}
		CacheProxyResult cpResult = CacheProxyResult.listResultWithCondition("", mApi, page,
				mPageSize, null);
		int total = cpResult.totalRows();
		if (!synced && total == 0) {
			throw new SdkException(SdkException.SERVER_ERROR, "increment request failed");
		}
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
