package com.nd.smartcan.datalayer.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nd.smartcan.commons.util.language.JsonUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.DataSourceBase;
import com.nd.smartcan.datalayer.ListMapResult;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.manager.SdkManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 资料库数据源
 * 
 */
public class DbDataSource extends DataSourceBase {
	private String mKeyField = "key";
	private SQLiteDatabase mDb = DbManager.instance().getDb();
	private String mSql;
	private static final String TAG = "DbDataSource";
	public DbDataSource(String sql) {
		mSql = sql;
	}

	public DbDataSource(String sql, SQLiteDatabase db) {
		mSql = sql;
		mDb = db;
	}
	
	public void setKeyField(String  field){
	    mKeyField = field;
	}

	public static String replaceArgument(
			Map<String, Object> bindParam, String src) {
		if (bindParam == null)
			return src;
		Set<String> set = bindParam.keySet();
		Iterator<String> keys = set.iterator();
		String sql = src;
		while (keys.hasNext()) {
			String key = keys.next();
			String repStr = "";
			Object value = bindParam.get(key);
			if (value instanceof Number)
				repStr = ((Number) value).toString();
			else if (value instanceof String)
				repStr = (String) value;
			else if (value instanceof Map)
				try {
					repStr = JsonUtils.map2jsonStr((Map<String, Object>) value);
				} catch (Exception e) {
					Logger.w(DbDataSource.class,
							"convert bind map value to string failed for " + key);
				}
			else if (value instanceof List<?>)
				try {
					repStr = JsonUtils.list2jsonStr((List<?>) value);
				} catch (Exception e) {
					Logger.w(DbDataSource.class,
							"convert bind list value to string failed for " + key);
				}
			else
				Logger.w(DbDataSource.class,
						"unsupport bind value type for " + key + " :");
			sql = sql.replace(key, repStr);
		}

		String regEx = "<delif:([^ \\/]*) +([^\\/]*)\\/>";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(sql);
		while (m.find()) {
			String srcStr = m.group();
			String delif = m.group(1);
			String wc = m.group(2);
			int index = delif.indexOf("=");
			if (index != -1) {
				String left = delif.substring(0, index);
				String right = delif.substring(index + 1);
				if (left.equalsIgnoreCase(right))
					sql = sql.replace(srcStr, " 1=1 ");
				else
					sql = sql.replace(srcStr, wc);
			}
		}

		Logger.d(DbDataSource.class, "after replace:" + sql);
		return sql;
	}
	
	
	@Override
	public boolean hasRefreshResult() {
		return false;
	}

	@Override
	public IDataResult retrieveData(boolean forceRequest) throws SdkException {
		mPage++;
		int currentPage = mPage;
		int currentPageSize = mPageSize;
		int total = getTotalCount();
		mResult = nextPage(mPage);
		IDataResult result = mResult;
		result.setTotal(total);
		result.setPage(currentPage);
		result.setPageSize(currentPageSize);
		result.setHasNextSource(false);
		result.setAlias(this.mAlias);
		result.setActionField(mActionField);
		if((total > (currentPage + 1) * currentPageSize)){
			result.setCanLoadMoreInCurrentDs(true);
		}else{
			result.setCanLoadMoreInCurrentDs(false);
		}
		this.addToAllResult(mResult);
		return mResult;
	}

	@Override
	public void retrieveDataAsync(
			final IDataSource.IDataSourceRetrieveListener listener, boolean forceRequest) {
		mPage++;
		final int currentPage = mPage;
		final int currentPageSize = mPageSize;
		Thread loadThread = new Thread(){
			public void run(){
				int total = getTotalCount();
				mResult = nextPage(mPage);
				IDataResult result = mResult;
				result.setTotal(total);
				result.setPage(currentPage);
				result.setPageSize(currentPageSize);
				result.setHasNextSource(false);
				result.setAlias(mAlias);
				result.setActionField(mActionField);
				if((total > (currentPage + 1) * currentPageSize)){
					result.setCanLoadMoreInCurrentDs(true);
				}else{
					result.setCanLoadMoreInCurrentDs(false);
				}
				addToAllResult(mResult);
				listener.onCacheDataRetrieve(DbDataSource.this, mResult, false, null);
				listener.done(DbDataSource.this);
			}
		};
		loadThread.start();

	}

    @Override
    public void nextPageWithCompletion(IDataSource.IDataSourceComplete completion) {
        mPage++;
        int currentPage = mPage;
        int currentPageSize = mPageSize;
        int total = getTotalCount();
        mResult = nextPage(mPage);
        IDataResult result = mResult;
        result.setTotal(total);
        result.setPage(currentPage);
        result.setPageSize(currentPageSize);
        result.setHasNextSource(false);
        result.setAlias(this.mAlias);
        result.setActionField(mActionField);
        if((total > (currentPage + 1) * currentPageSize)){
            result.setCanLoadMoreInCurrentDs(true);
        }else{
            result.setCanLoadMoreInCurrentDs(false);
        }
        this.addToAllResult(mResult);
        if(completion != null)
            completion.completion(this);
    }
    
	protected ListMapResult nextPage(int page){
		String sql = replaceArgument(mBindParam, mSql);
		if (mPageSize > 0) {
			sql += String.format(" limit %1$d offset %2$d",mPageSize,
					mPageSize * page);
		}
		Log.d("frame", sql);
		Cursor result = mDb.rawQuery(sql, null);
		return SdkManager.sharedManager().DataSourceFactory()
				.makeListResult(result);
	}

	private int getTotalCount() {
		String sql = replaceArgument(mBindParam, mSql);
		int start = sql.indexOf(" from ");
		int end = sql.lastIndexOf("order by");
		String countSql = "";
		if (end == -1)
			countSql = sql.substring(start);
		else
			countSql = sql.substring(start, end);
		countSql = "select count(*) " + countSql;
		Cursor result = mDb.rawQuery(countSql, null);
		int count = 0;
		if (result != null) {
			if (result.moveToNext()) {
				count = result.getInt(0);
			}
			result.close();
		}
		return count;
	}

    @Override
    public boolean haveNextPage() {
        return false;
    }

    @Override
    public IDataResult nextPage(boolean forceRequest) throws SdkException {
        return null;
    }

    @Override
    public void nextPageAsync(IDataSource.IDataSourceRetrieveListener listener) {
        
    }

}
