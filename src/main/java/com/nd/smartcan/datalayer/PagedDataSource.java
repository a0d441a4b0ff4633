/*
 * Three entry points share makeResult and the mPage and mResult fields: the synchronous call
 * returns the page it read, the async call reads on a new thread and reports through the listener,
 * and nextPageWithCompletion logs a failure and still calls back. mPage is advanced before every
 * read, so each call reads the page after the previous one.
 */
package com.nd.smartcan.datalayer;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;

/**
 * 分页数据源基类
 * 
 * Serves pages the way DbDataSource serves a query: each call reads the next page, sets its
 * paging values and appends it to the accumulated results. Subclasses only read a page.
 */
public abstract class PagedDataSource extends DataSourceBase {

	/**
	 * Reads the given page, with its total set.
	 */
	protected abstract IDataResult readPage(int page, boolean forceRequest) throws SdkException;

	@Override
	public IDataResult retrieveData(boolean forceRequest) throws SdkException {
		mPage++;
		return makeResult(mPage, forceRequest);
	}

	@Override
	public void retrieveDataAsync(
			final IDataSource.IDataSourceRetrieveListener listener, final boolean forceRequest) {
		mPage++;
		// Fixed before the thread starts, so a later call that advances mPage cannot change which
		// page this thread reads.
		final int currentPage = mPage;
		Thread loadThread = new Thread() {
			public void run() {
				try {
					makeResult(currentPage, forceRequest);
					// The page goes out through the cache callback with expire false; no server
					// callback is made here.
					listener.onCacheDataRetrieve(PagedDataSource.this, mResult, false, null);
				} catch (SdkException e) {
					listener.onCacheDataRetrieve(PagedDataSource.this, null, true, e);
				}
				// done follows both the success and the failure callback.
				listener.done(PagedDataSource.this);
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

	private IDataResult makeResult(int page, boolean forceRequest) throws SdkException {
		mResult = readPage(page, forceRequest);
		mResult.setPage(page);
		mResult.setPageSize(mPageSize);
		mResult.setHasNextSource(false);
		mResult.setAlias(mAlias);
		mResult.setActionField(mActionField);
		// More remains when the total exceeds the rows up to this page: total 3 with size 2 gives
		// 3 > 2 on page 0, then 3 > 4, false, on page 1.
		mResult.setCanLoadMoreInCurrentDs(mResult.total() > (page + 1) * mPageSize);
		addToAllResult(mResult);
		return mResult;
	}

	/**
	 * Always false; later pages come from calling retrieveData again.
	 */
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
