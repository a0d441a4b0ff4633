/*
 * Serves pages of rows from a SQLite query whose text holds placeholders filled from the bound
 * parameters. Each retrieval advances the page counter, then runs a count query and a paged query,
 * both built from the same filled SQL. It stamps total, page, page size and load-more status on
 * the result and adds the result to the accumulated results. Non-numeric values become "?"
 * arguments passed to rawQuery, and <delif:.../> markers either drop a condition or keep it.
 */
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

import java.util.ArrayList;
import java.util.HashMap;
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
	/**
	 * Defaults to the shared DbManager database; the two-argument constructor replaces it.
	 */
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

	/**
	 * With no argument list, every value is pasted straight into the SQL text.
	 */
	public static String replaceArgument(
			Map<String, Object> bindParam, String src) {
		return replaceArgument(bindParam, src, null);
	}

	/**
	 * With args given, a bound value other than a number is not pasted into the SQL: its quoted
	 * literal, or the bare placeholder, becomes one "?" and the filled text goes into args.
	 */
	public static String replaceArgument(
			Map<String, Object> bindParam, String src, List<String> args) {
		// A null map returns the source text unchanged.
		if (bindParam == null)
			return src;
		Set<String> set = bindParam.keySet();
		Iterator<String> keys = set.iterator();
		String sql = src;
		Map<String, String> values = new HashMap<String, String>();
		while (keys.hasNext()) {
			String key = keys.next();
			String repStr = "";
			Object value = bindParam.get(key);
			// Numbers, strings, maps and lists become text, with maps and lists as JSON; any other
			// type, or a failed JSON conversion, leaves an empty string.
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
			// Numbers are always pasted inline; when args is given, other values are held back for
			// the delif and literal passes.
			if (args == null || value instanceof Number)
				sql = sql.replace(key, repStr);
			else
				values.put(key, repStr);
		}

		// Matches <delif:EXPR CONDITION/>, where EXPR has no spaces or slashes and is split at its
		// first '=' after filling. If both sides are equal ignoring case, the marker becomes 1=1;
		// otherwise it becomes CONDITION. E.g. <delif:${t}=all type=${t}/> becomes 1=1 when ${t}
		// is bound to "ALL". A marker whose EXPR has no '=' stays in place.
		String regEx = "<delif:([^ \\/]*) +([^\\/]*)\\/>";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(sql);
		while (m.find()) {
			String srcStr = m.group();
			String delif = fill(m.group(1), values);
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

		if (args != null) {
			// Each quoted literal, with '' unescaped, or bare ${...} token whose text changes when
			// filled is replaced by one ?, and its filled text is appended to args in order. E.g.
			// name='${n}%' with ${n} bound to ab becomes name=? with argument ab%. Literals that
			// filling leaves unchanged stay in the SQL.
			Matcher literal = Pattern.compile("'(?:[^']|'')*'|\\$\\{[^}]*\\}").matcher(sql);
			StringBuffer parameterized = new StringBuffer();
			while (literal.find()) {
				String part = literal.group();
				String text = part.startsWith("'") ? part.substring(1, part.length() - 1).replace("''", "'") : part;
				String value = fill(text, values);
				if (value.equals(text))
					continue;
				args.add(value);
				literal.appendReplacement(parameterized, "?");
			}
			literal.appendTail(parameterized);
			sql = parameterized.toString();
		}

		Logger.d(DbDataSource.class, "after replace:" + sql);
		return sql;
	}

	/**
	 * Plain text substitution of every held-back key by its value, in the map's iteration order.
	 */
	private static String fill(String text, Map<String, String> values) {
		for (Map.Entry<String, String> entry : values.entrySet())
			text = text.replace(entry.getKey(), entry.getValue());
		return text;
	}
	
	
	@Override
	public boolean hasRefreshResult() {
		return false;
	}

	/**
	 * Advances mPage before querying and takes the total from a separate count query. Load-more is
	 * true when total exceeds (page + 1) * pageSize; e.g. total 45, page 1, size 20 gives 45 > 40,
	 * so true.
	 */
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

	/**
	 * Same steps as retrieveData, run on a new thread, with page and size captured before it
	 * starts. The listener gets the result as cache data and then done, both called from that
	 * thread.
	 */
	@Override
	public void retrieveDataAsync(
			final IDataSource.IDataSourceRetrieveListener listener, boolean forceRequest) {
		mPage++;
		final int currentPage = mPage;
		final int currentPageSize = mPageSize;
		Thread loadThread = new Thread(){
			public void run(){
				int total = getTotalCount();
				mResult = nextPage(currentPage);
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

    /**
     * Synchronous counterpart of retrieveData that reports through completion, which may be null.
     */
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
    
	/**
	 * Adds LIMIT/OFFSET only when mPageSize is positive, with offset mPageSize * page; e.g. size
	 * 20 and page 2 give limit 20 offset 40. The args filled in by replaceArgument go to rawQuery
	 * as bind values.
	 */
	protected ListMapResult nextPage(int page){
		List<String> args = new ArrayList<String>();
		String sql = replaceArgument(mBindParam, mSql, args);
		if (mPageSize > 0) {
			sql += String.format(" limit %1$d offset %2$d",mPageSize,
					mPageSize * page);
		}
		Log.d("frame", sql);
		Cursor result = mDb.rawQuery(sql, args.toArray(new String[0]));
		return SdkManager.sharedManager().DataSourceFactory()
				.makeListResult(result);
	}

	/**
	 * Counts rows using the filled SQL from its first " from " up to its last "order by", matched
	 * case-insensitively, with the same bind arguments. E.g. select a from t where b=? order by a
	 * becomes select count(*) from t where b=?.
	 */
	private int getTotalCount() {
		List<String> args = new ArrayList<String>();
		String sql = replaceArgument(mBindParam, mSql, args);
		String lower = sql.toLowerCase();
		int start = lower.indexOf(" from ");
		int end = lower.lastIndexOf("order by");
		String countSql = "";
		if (end == -1)
			countSql = sql.substring(start);
		else
			countSql = sql.substring(start, end);
		countSql = "select count(*) " + countSql;
		Cursor result = mDb.rawQuery(countSql, args.toArray(new String[0]));
		int count = 0;
		// Stays 0 when there is no cursor or no row.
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

    /**
     * Paging in this source goes through retrieveData and nextPageWithCompletion; this overload
     * returns null.
     */
    @Override
    public IDataResult nextPage(boolean forceRequest) throws SdkException {
        return null;
    }

    @Override
    public void nextPageAsync(IDataSource.IDataSourceRetrieveListener listener) {
        
    }

}
