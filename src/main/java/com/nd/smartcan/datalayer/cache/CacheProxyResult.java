/*
 * Wraps one read from the cache layer: a list of row maps or a single record, together with a
 * request status, message and optional exception. Static factories create an instance and fill it
 * from a CacheProxyDb, falling back to CacheProxyDb.instance() when none is given, or from data
 * passed in directly. Status-only results carry no rows. Callers walk list rows with next() or
 * seek(), which move a cursor index and set the current record and key. stringForField,
 * intForField and resultDictionary then read that current record.
 */
package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.datalayer.ListMapResult;
import com.nd.smartcan.datalayer.manager.SdkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 缓存读取结果
 */
public class CacheProxyResult {

    /**
     * Set only by the three-argument resultWithStat; every other result leaves it null.
     */
    public Exception getException() {
        return mException;
    }

    /**
     * success() treats requestSuccess, useCache and useCacheNeedRefresh as success and every other
     * value as failure.
     */
    public enum RequestStat {
        useCache,               //使用缓存
        useCacheNeedRefresh,    //使用缓存，但该缓存需要刷新
        requestSuccess,         //请求成功
        requestFailed,          //请求失败，原因见error
        needLogin,              //需要登陆
        permissionDeny,         //无权限
        connectFailed,          //网络连接失败
        kickOut,                //被踢出
        serverFailed,           //服务器操作失败
        keepLocalCache,         //不刷新本地缓存
        incrementNotFinish,     //增量接口分页还没完
        incrementFinish,        //增量接口分页已经完成
    };

    /**
     * Assigned only in resultWithStat, so results filled with data keep it null and success()
     * returns false for them.
     */
    RequestStat mRequestStat;
    String mMessage;

    public RequestStat getRequestStat() {
        return mRequestStat;
    }

    /**
     * Key of the current record: the key given to listRow or detailRow, or the row's "_key" value
     * (default "0") after seek.
     */
    String mKey;
    /**
     * Cursor position; a list load resets it to -1 so that the first next() lands on row 0.
     */
    int mCurrentIndex;
    /**
     * For detail and key lookups this holds the single record; for lists it is the row last
     * reached by seek.
     */
    Map<String, Object> mRecord = new HashMap<String, Object>();
    List<Map<String, Object>> mListData = null;
    Exception mException;
    /**
     * Per-list values read by totalRows and lastSeq.
     */
    Map<String, Object> mGlobalVar;

    private CacheProxyResult(CacheProxyDb cacheDb) {
        mCacheDb = cacheDb;
    }

    /**
     * Status-only result with no rows: count stays 0 and no database is attached.
     */
    public static CacheProxyResult resultWithStat(RequestStat stat, String msg) {
        return resultWithStat(stat, msg, null);
    }

    public static CacheProxyResult resultWithStat(RequestStat stat, String msg, ResourceException exception) {
        CacheProxyResult result = new CacheProxyResult(null);
        result.mRequestStat = stat;
        result.mMessage = msg;
        result.mException = exception;
        return result;
    }

    /**
     * Upper bound for seek; key and detail lookups set it to 1 or 0 depending on whether data was
     * found.
     */
    int mCount = 0;

    /**
     * Delegates with pageSize 0, whose meaning is left to CacheProxyDb.arrayOfListRequest.
     */
    public static CacheProxyResult listResultWithRequest(String request, Api api, String lastSeq, int page, CacheProxyDb cacheDb) {
        return listResultWithRequest(request, api, lastSeq, page, 0, cacheDb);
    }

    /**
     * Rows already in hand; rows and globals are run through MapHelper's Long-to-String helpers
     * before they are stored.
     */
    public static CacheProxyResult listResultWithData(List<Map<String, Object>> listData, Map<String, Object> globalVar, int page) {
        CacheProxyResult result = new CacheProxyResult(null);
        MapHelper.listMapValueLongToString(listData);
        MapHelper.mapValueLongToString(globalVar);
        result.getListResult(listData, globalVar, page);
        return result;
    }

    public static CacheProxyResult listResultWithRequest(String request, Api api, String lastSeq, int page, int pageSize, CacheProxyDb cacheDb) {
        CacheProxyResult result = new CacheProxyResult(cacheDb);
        result.getListResult(request, api, lastSeq, page, pageSize);
        return result;
    }

    public static CacheProxyResult detailResultWithRequest(String request, Api api, CacheProxyDb cacheDb) {
        CacheProxyResult result = new CacheProxyResult(cacheDb);
        result.getDetailResult(request);
        return result;
    }

    public static CacheProxyResult detailResultWithData(String data) {
        CacheProxyResult result = new CacheProxyResult(null);
        result.getDetailResultWithData(data);
        return result;
    }

    public static CacheProxyResult listRow(String key, Api api, CacheProxyDb cacheDb) {
        CacheProxyResult result = new CacheProxyResult(cacheDb);
        result.getListRowForKey(key, api);
        return result;
    }

    public static CacheProxyResult detailRow(String key, Api api, CacheProxyDb cacheDb) {
        CacheProxyResult result = new CacheProxyResult(cacheDb);
        result.getDetailResultForKey(key, api);
        return result;
    }

    public static CacheProxyResult listResultWithCondition(String wc, Api api, boolean memberRestrict, int page, int pageSize, CacheProxyDb cacheDb, String... args) {
        CacheProxyResult result = new CacheProxyResult(cacheDb);
        result.getListResultWithCondition(wc, api, memberRestrict, page, pageSize, args);
        return result;
    }

    public static CacheProxyResult listResultWithCondition(String wc, Api api, int page, int pageSize, CacheProxyDb cacheDb) {
        CacheProxyResult result = new CacheProxyResult(cacheDb);
        result.getListResultWithCondition(wc, api, false, page, pageSize);
        return result;
    }

    /**
     * Reloads this instance from a condition query with page and pageSize 0 and no member
     * restriction.
     */
    public void listResultWithCondition(String wc, Api api) {
        getListResultWithCondition(wc, api, false, 0, 0);
    }

    /**
     * May be null until getDb() first runs and fills it.
     */
    CacheProxyDb mCacheDb;

    private int mPage = 0;

    /**
     * Match count from the condition count query; totalRows prefers it when it is positive.
     */
    private int mTotal = 0;

    /**
     * Loads one page of matching rows and, separately, the full match count, so mCount is the page
     * length and mTotal the overall total; e.g. a page of 20 rows out of 45 matches gives mCount
     * 20 and mTotal 45.
     */
    private void getListResultWithCondition(String wc, Api api, boolean memberRestrict, int page, int pageSize, String... args) {
        mCurrentIndex = -1;
        mListData = getDb().listResultWithCondition(wc, api, memberRestrict, page, pageSize, args);
        mCount = mListData.size();
        mTotal = getDb().listResultCountWithCondition(wc, api, memberRestrict, args);
        mPage = page;
    }

    public void getDetailResult(String request) {
        String data = this.getDb().detailCacheForRequest(request);
        this.getDetailResultWithData(data);
    }

    /**
     * mCount reflects only whether the text is non-empty; the text is parsed by Json2Std either
     * way, and its result map becomes the record.
     */
    public void getDetailResultWithData(String data) {

        if (!StringUtils.isEmpty(data)) {
            mCount = 1;
        } else {
            mCount = 0;
        }
        Json2Std json = new Json2Std(data);
        mRecord = json.getResultMap();
        MapHelper.mapValueLongToString(mRecord);
    }


    /**
     * Rows and global values both come from the database for the same request, lastSeq and page.
     */
    public void getListResult(String request, Api api, String lastSeq, int page, int pageSize) {
        mCurrentIndex = -1;

        mListData = getDb().arrayOfListRequest(request, api, lastSeq, page, pageSize);
        mGlobalVar = getDb().globalVarForListRequest(request, lastSeq, page);
        mCount = mListData.size();
        mPage = page;
    }

    public void getListResult(List<Map<String, Object>> listData, Map<String, Object> globalVar, int page) {
        mCurrentIndex = -1;
        mListData = listData;
        mGlobalVar = globalVar;
        mCount = mListData.size();
        mPage = page;
    }

    /**
     * Prefers the list rows; without a list it wraps the single record in a one-element list, or
     * returns an empty list when the record is null or empty.
     */
    public ListMapResult makeDataResultFromList() {
        if (mListData != null)
            return SdkManager.sharedManager().DataSourceFactory().makeListResult(mListData, true);
        List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
        if (mRecord != null && !mRecord.isEmpty())
            listData.add(mRecord);
        return SdkManager.sharedManager().DataSourceFactory().makeListResult(listData, true);
    }

    /**
     * Returns mTotal when positive, otherwise the value stored under kNdGlobalFieldTotal, or 0
     * when the map or field is missing; e.g. mTotal 0 with globals holding 12 there gives 12.
     */
    public int totalRows() {
        if (mTotal > 0) {
            return mTotal;
        }
        if (mGlobalVar == null)
            return 0;
        return MapHelper.getIntValueByKey(mGlobalVar, CacheProxyDb.kNdGlobalFieldTotal, 0);
    }

    /**
     * Returns an empty string when there are no globals; otherwise returns the value under
     * kNdGlobalFieldLastSeq cast to String.
     */
    public String lastSeq() {
        if (mGlobalVar == null)
            return "";
        return (String) mGlobalVar.get(CacheProxyDb.kNdGlobalFieldLastSeq);
    }

    public Map<String, Object> getGlobalVar() {
        return mGlobalVar;
    }

    public CacheProxyDb getDb() {
        if (mCacheDb == null)
            mCacheDb = CacheProxyDb.instance();
        return mCacheDb;
    }


    /**
     * No list is set, so the found row is read directly through the field getters, and count is 1,
     * or 0 when no row exists.
     */
    public void getListRowForKey(String key, Api api) {
        mRecord = getDb().dataForListRequest(key, api);
        mKey = key;
        if (mRecord != null) {
            mCount = 1;
        } else {
            mCount = 0;
        }
        //分页要支持呀
    }

    /**
     * Same parsing as getDetailResultWithData, but the JSON comes from the cache entry for the
     * key.
     */
    public void getDetailResultForKey(String key, Api api) {
        String data = getDb().detailCache(key, api);
        mKey = key;
        if (!StringUtils.isEmpty(data)) {
            mCount = 1;
        } else {
            mCount = 0;
        }
        Json2Std json = new Json2Std(data);
        mRecord = json.getResultMap();
        MapHelper.mapValueLongToString(mRecord);
    }

    /**
     * Advances the cursor by one; it returns false once it would pass the last row.
     */
    public boolean next() {
        return seek(mCurrentIndex + 1);
    }

    /**
     * Out-of-range rows return false and leave the cursor and record unchanged. A valid row
     * becomes the current record, and its "_key" field, or "0" when absent, becomes the key.
     */
    public boolean seek(int row) {
        if (row >= 0 && row < mCount)
            mCurrentIndex = row;
        else
            return false;

        mRecord = mListData.get(mCurrentIndex);
        mKey = MapHelper.getStringValueByKey(mRecord, "_key", "0");
        return true;
    }

    public int count() {
        return mCount;
    }

    public String rawKey() {
        return mKey;
    }

    public int page() {
        return mPage;
    }

    public boolean success() {
        return mRequestStat == RequestStat.requestSuccess || mRequestStat == RequestStat.useCache || mRequestStat == RequestStat.useCacheNeedRefresh;
    }

    /**
     * Returns an empty string when there is no record; otherwise casts the field to String, so a
     * missing field yields null.
     */
    public String stringForField(String field) {
        if (mRecord == null)
            return "";
        return (String) mRecord.get(field);
    }

    /**
     * Returns 0 when the record or field is missing; otherwise parses the value's text, so both
     * "42" and a Long 42 give 42.
     */
    public int intForField(String field) {
        if (mRecord == null || mRecord.get(field) == null)
            return 0;
        return Integer.parseInt(mRecord.get(field).toString());
    }

    public Map<String, Object> resultDictionary() {
        return mRecord;
    }
}
