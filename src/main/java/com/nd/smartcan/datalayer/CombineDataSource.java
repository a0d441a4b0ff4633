/*
 * Chains a list of child data sources into one paged source. Each call to nextPageWithCompletion
 * raises this source's own page number and pulls rows from the child at mPointer, moving on to
 * later children until the page holds mPageSize rows or the list runs out. Page size, bound
 * arguments and reset are passed down to every child. The whole-table calls and the other paging
 * calls return null or do nothing, so paging goes only through nextPageWithCompletion. Each
 * finished page is appended to the accumulated result kept by DataSourceBase, and then the
 * completion callback receives this source.
 */
package com.nd.smartcan.datalayer;

import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;

import java.util.List;

/**
 * 连结组合数据源
 *
 */
public final class CombineDataSource extends DataSourceBase {

    /**
     * Children in the order they are read. When this is null, setPageSize, bindArgument and reset
     * only update this source.
     */
    private List<IDataSource> mDataSources;
    /**
     * Index of the child being read. It moves one past the last index once the last child is used
     * up, and currentDataSource then returns null.
     */
    private int mPointer = 0;
    /**
     * Page being assembled. makeResult appends to it across its recursive calls, so nextPage
     * replaces it at the start of each page.
     */
    private ListMapResult mTmpResult;

    public CombineDataSource(List<IDataSource> dataSources) {
        mDataSources = dataSources;
        mPointer = 0;
    }
    
    @Override
	public void setPageSize(int pageSize) {
		// Kept here as well, because makeResult compares the assembled row count against this
		// value.
		mPageSize = pageSize;
		if (mDataSources == null) return;
		for (IDataSource ds : mDataSources) {
			ds.setPageSize(pageSize);
		}
	}

	@Override
    public void bindArgument(String arg, Object value) {
    	if (mDataSources == null) return;
    	for (IDataSource ds : mDataSources) {
    		ds.bindArgument(arg, value);
    	}
    }

    @Override
    public IDataResult retrieveData(boolean forceRequest) throws SdkException {
        // 同步retrieve, 返回整个数据表,组合数据源不允许该操作;
        return null;
    }

    @Override
    public void retrieveDataAsync(IDataSourceRetrieveListener listener,boolean forceRequest) {
        // 异步retrieve, 返回整个数据表,组合数据源不允许该操作;
        return;
    }

    /**
     * Returns null once the pointer has moved past the last source.
     */
    private IDataSource currentDataSource() {
        if (mDataSources == null || mPointer >= mDataSources.size()) return null;
        return mDataSources.get(mPointer);
    }

    private IDataSource nextDataSource() {
        mPointer++;
        // With 2 children, moving from index 1 to 2 returns null rather than reading past the
        // list.
        if (mPointer > (mDataSources.size() - 1)) {
            return null;
        }
        return currentDataSource();
    }

    @Override
    public IDataResult nextPage(boolean forceRequest) throws SdkException {
        // 同步nextPage, 返回下一页数据, 组合数据源不允许该操作;
        return null;
    }

    @Override
    public synchronized void nextPageWithCompletion(IDataSourceComplete completion) {
        // 异步nextPage, 返回下一页数据;
        mPage += 1;
        // Captured inside the synchronized call, so the page number stamped on the result is the
        // one used to build it.
        int currentPage = mPage;
        int currentPageSize = mPageSize;

        // 通知成功的block
        mResult = nextPage(mPage);
        // 如果得到totoal,需要更新计数; 同时给mResult加上分组信息alias
        // 注意, 只根据当前的Datasource的下一页数据计算是否hasNextPage,是否需要提供改进?
        mResult.setTotal(-1);
        mResult.setPage(currentPage);
        mResult.setPageSize(currentPageSize);
        mResult.setAlias(mAlias);

        // With 3 children, pointer 1 gives true and pointer 2 gives false. The test uses where the
        // pointer ended after filling this page.
        if (mPointer < (mDataSources.size() - 1)) {
            mResult.setHasNextSource(true);
        } else {
            mResult.setHasNextSource(false);
        }

        // Appends the page to mAllResult, so result() returns every page fetched so far.
        this.addToAllResult(mResult);
        // 如果有完成回调, 进行回调
        if (completion != null) {
            completion.completion(this);
        }
        //错误和超时回调暂未实现
    }

    @Override
    public void nextPageAsync(IDataSourceRetrieveListener listener) {
        // 异步nextPage, 组合数据源不允许该操作;
        return;
    }

    @Override
    public boolean haveNextPage() {
        // 组合数据源不允许该操作; 返回false;
        return false;
    }

    private ListMapResult nextPage(int page) {
        mTmpResult = new ListMapResult();
        mTmpResult.setPage(mPage);
        mTmpResult.setTotal(-1);
        mTmpResult.setPageSize(mPageSize);

        // 根据Page和PageSize从当前datasource调取数据，如果当前数据源里没有数据,用后面的数据进行填充
        makeResult();

        return mTmpResult;
    }

    private void makeResult() {
        // 取了第一个datasource的page_size为基准, 其它datasource的page_size其实无意义;
        IDataSource ds = currentDataSource();
        if (ds == null)
            return;
        // 当前DataSource有需要重新load的数据
        while (ds.getPage() != -1) {
            // 查看当前数据源的数据是否用完
            if (!ds.result().canLoadMoreInCurrentDs()) {
                // 换下一个数据源
                ds = nextDataSource();
                break;
            }
            // else 当前数据源的数据还有,直接跳出,直接load当前DataSource的下一页.
            break;
        }
        if (ds == null) {
            return;
        }

        // result() accumulates every page of the child, so only the rows fetched now are taken.
        int fetched = ds.result().count();
        ds.nextPageWithCompletion(null);
        IDataResult rs = ds.result();
        mTmpResult.addResult(rs.allItems().subList(fetched, rs.count()));
        // Set before filling from the next source, so the page tells whether the source it was
        // last drawn from has more.
        mTmpResult.setCanLoadMoreInCurrentDs(rs.canLoadMoreInCurrentDs());
        // If the page is short, for example 4 of 10 rows, this recurses and takes more from the
        // same child or the next one. The recursion ends when currentDataSource returns null.
        if (mTmpResult.count() < mPageSize) {
            makeResult();
        }
        // else有足够的数据到了PageSize数量了,不需要下一页
    }

    @Override
    public void reset() {
    	// Starts again from the first child and resets each child, so the next page is read from
    	// the beginning.
    	mPointer = 0;
    	if (mDataSources == null) return;
    	for (IDataSource ds : mDataSources) {
    		ds.reset();
    	}
    }
}
