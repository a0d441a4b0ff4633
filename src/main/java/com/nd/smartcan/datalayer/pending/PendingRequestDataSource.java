package com.nd.smartcan.datalayer.pending;

import com.nd.smartcan.datalayer.DataSourceBase;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.manager.SdkManager;

/**
 * 离线请求队列数据源
 * 
 * Pages over the queued requests of an api and reference type, newest first.
 */
public class PendingRequestDataSource extends DataSourceBase {
	/** 离线队列 **/
	private PendingRequest mPending;

	public PendingRequestDataSource(Api api, String refType) {
		mPending = PendingRequest.initWithApi(api, refType);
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
				listener.onCacheDataRetrieve(PendingRequestDataSource.this, mResult, false, null);
				listener.done(PendingRequestDataSource.this);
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
	 * Reads the given page of queued requests into mResult and appends it to the accumulated
	 * results.
	 */
	private IDataResult makeResult(int page) {
		int total = mPending.total();
		mResult = SdkManager.sharedManager().DataSourceFactory()
				.makeListResult(mPending.listPendingJobPage(page, mPageSize), true);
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
