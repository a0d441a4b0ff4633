/*
 * Puts a local cache in front of an HttpWrapper request, for both list (paged) and detail
 * responses. Each send path first calls generateUniqueKey, which binds paging arguments and
 * derives mUniqueKey from the request while leaving the per-page fields out. It then checks
 * queryCache, calls sendRequest on the wrapper, and passes the reply to cacheResult. cacheResult
 * maps the HTTP status to a CacheProxyResult and stores the data through saveListCache or
 * saveDetailCache in CacheProxyDb. Subclasses parse the response through the abstract getters.
 * Paging state (mPage, mLastSeq), mUniqueKey and the parsed response are instance fields shared by
 * all these steps. In increment mode, pages are requested one after another until the last page is
 * seen.
 */
package com.nd.smartcan.datalayer.cache;

import android.text.TextUtils;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.core.restful.Status;
import com.nd.smartcan.datalayer.DataSourceConst;
import com.nd.smartcan.datalayer.network.HttpWrapper;
import com.nd.smartcan.datalayer.tools.SdkEnvironment;
import com.nd.smartcan.datalayer.tools.WorkerThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 缓存资源代理，模拟HttpWrapper接口
 */
public abstract class CacheProxy {

    /**
     * Every request send, argument binding, status read and response read goes through this
     * wrapper; it is set by init, so init must run before any send or key generation.
     */
    protected HttpWrapper mHttpClient;
    /**
     * Recomputed by generateUniqueKey before each lookup or send; queryCache and the save paths
     * read it, so it reflects the most recent key generation.
     */
    protected String mUniqueKey; // 请求字符
    protected CacheMode mCacheMode; // 缓存模式
    protected Api mApi; // 请求
    protected CacheProxyDb mCacheDb; // 数据库数据
    /**
     * When true, sendRequestWithRefreshCallBack skips the cache lookup, and sendIncrementRequest
     * ignores an unexpired list.
     */
    protected boolean mForceRequest = false; // 是否强制服务器请求，默认否，true表示必须为true才强制一次服务请求
    protected boolean mIncrementMode = false; // 是否增量请求
    /**
     * Set by generateUniqueKey when increment mode has no stored list tick yet; saveListCache then
     * holds back saving the tick until the last page arrives.
     */
    protected boolean mIncrementInit = false; // 是否是增量初始化过程
    protected boolean mLoginRequired = false; // 请求是否需要登录

    protected String mWc; // wc
    /**
     * Empty for the first page; sent as the __lastseq argument and, when configured, as the
     * lastSeq GET field.
     */
    protected String mLastSeq = ""; // Seq
    /**
     * Zero-based page index; the start index sent to the server is mPage * mPageSize.
     */
    protected int mPage = 0; // page
    protected int mPageSize = 100; // page size
    protected String mKeyField = ""; // Key
    protected String mSortField = ""; // sort
    /**
     * Lifetime in seconds, passed to the cache database on save; cacheResult caps it at 99999999.
     */
    protected long mExpire = 0; // timeout

    // Api protocol
    protected Map<String, Object> mResponseJson; // 转义后的服务器返回的result
    /**
     * List form of the response, read from getlRetrievedJson in cacheResult and kept for
     * subclasses alongside mResponseJson.
     */
    protected List<Object> lResponseJson;
    /**
     * When a name is non-empty, generateUniqueKey adds the matching value as a GET field in list
     * mode; the lastSeq, page and start names are also left out of the cache key.
     */
    protected String mApiParamNameForStart;
    protected String mApiParamNameForPage;
    protected String mApiParamNameForPageSize;
    protected String mApiParamNameForLastSeq;
    
    /**
     * 判断最后一页的条件
     * 0= 如果载下来的数据为0条表示读完了；
     * 1= 如果载下来的数据小于pagecount
     */
    protected int mLastPageCondition;
    public int getLastPageCondition() {
        return mLastPageCondition;
    }

    /**
     * 设置判断最后一页的条件
     * @param lastPageCondition 0= 如果载下来的数据为0条表示读完了；1= 如果载下来的数据小于pagecount
     */
    public void setLastPageCondition(int lastPageCondition) {
        this.mLastPageCondition = lastPageCondition;
    }
    /**
     * Decides whether another page follows a page of size items. Under the zero condition, more
     * pages follow while any item came back: 99 items gives true and 0 gives false. Otherwise more
     * pages follow only while the page was full: with mPageSize 100, 100 items gives true and 99
     * gives false.
     */
    private boolean haveNextPage(int size)
    {
        if(mLastPageCondition == DataSourceConst.kParamNameLastPageConditionZero){
            return size > 0;
        }
        else{
            return size >= mPageSize;
        }
    }

    // other options
    protected Map<String, String> mOtherParam = new HashMap<String, String>();

    /**
     * 设置其它参数, 如js_parser
     */
    public void setOptionalParam(String name, String value) {
        mOtherParam.put(name, value);
    }

    /**
     * Compared against getReturnStatus in cacheResult; every 2xx code arrives here already
     * collapsed to 200.
     */
    protected static final int STAT_OK = 200;
    protected static final int STAT_ERROR = 406;
    protected static final int STAT_NO_CHANGE = 304;
    protected static final int STAT_NEED_LOGIN = 401;
    protected static final int STAT_UNAUTHORIZE = 403;
    protected static final int STAT_KICKOUT = 409;

    /**
     * Keys of the info map that saveListCache stores with each list page.
     */
    protected static final String kInfoFieldTick = "tick";
    protected static final String kInfoFieldExpire = "expire";
    protected static final String kInfoFieldPage = "page";
    protected static final String kInfoFieldLastSeq = "lastSeq";
    protected static final String kInfoFieldIncrementMode = "incrementMode";
    protected static final String kInfoFieldIncrementTick = "incrementTick";
    protected static final String kInfoFieldKeyField = "keyField";
    protected static final String kInfoFieldSortField = "sortField";

    /**
     * Argument names bound on the wrapper. __count is bound before the key is generated; the
     * others are removed before it and rebound after it, so they don't change the key.
     */
    protected static final String kPagerFieldStart = "__start";
    protected static final String kPagerFieldCount = "__count";
    protected static final String kPagerFieldPage = "__page";
    protected static final String kPagerFieldLastSeq = "__lastseq";
    protected static final String kPagerFieldListTick = "__timestamp";

    protected static final String kHeaderFieldTick = "tick";
    /**
     * Header field read in cacheResult to detect a newer server-side inform tick.
     */
    protected static final String kHeaderFieldInformTick = "inform_tick";

    public interface VoidBlock {
        boolean block();
    }

    /**
     * 设置缓存模式
     */
    public void setCacheMode(CacheMode mode) {
        mCacheMode = mode;
    }

    /**
     * 初始化
     */
    public void init(HttpWrapper wrapper, Api api) {
        // mIncrementMode is reset here, so increment mode must be set again after each init.
        mHttpClient = wrapper;
        mApi = api;
        mCacheDb = CacheProxyDb.instance();
        mIncrementMode = false;
    }

    /**
     * 设置key字段（除list+get请求方式以外有效）
     */
    public void setKeyField(String keyField) {
        mKeyField = keyField;
    }

    /**
     * 设置排序字段（除list+get请求方式以外有效）
     */
    public void setSortField(String sortField) {
        mSortField = sortField;
    }

    /**
     * 设置请求参数中与起始索引对应的业务key
     * 
     * @param name
     */
    public void setApiParamNameForStart(String name) {
        mApiParamNameForStart = name;
    }

    /**
     * 设置请求参数中与页码对应的业务key
     * 
     * @param name
     */
    public void setApiParamNameForPage(String name) {
        mApiParamNameForPage = name;
    }

    /**
     * 设置请求参数中与每页条数对应的业务key
     * 
     * @param name
     */
    public void setApiParamNameForPageSize(String name) {
        mApiParamNameForPageSize = name;
    }

    /**
     * 设置请求参数中与最后序列号对应的业务key
     * 
     * @param name
     */
    public void setApiParamNameForLastSeq(String name) {
        mApiParamNameForLastSeq = name;
    }

    /**
     * 获取缓存的生命期
     */
    public long getExpire() {
        return mExpire;
    }

    /**
     * 设置缓存的生命期(秒)
     */
    public void setExpire(long expire) {
        mExpire = expire;
    }

    /**
     * 设置从不过期
     */
    public void setNeverExpire() {
        // Same ceiling that cacheResult clamps mExpire to.
        mExpire = 99999999l;
    }

    /**
     * 获取api
     */
    public Api getApi() {
        return mApi;
    }

    /**
     * 获取api名字空间
     */
    public String getApiNs() {
        return mApi.ns;
    }

    /**
     * 获取api请求名字
     */
    public String getApiName() {
        return mApi.name;
    }

    /**
     * 返回缓存模式
     */
    public CacheMode getCacheMode() {
        return mCacheMode;
    }

    /**
     * 设置是否强制服务器请求
     * 
     * @param flag
     */
    public void setForceRequest(boolean flag) {
        mForceRequest = flag;
    }

    /**
     * 设置paging请求的翻页动作。
     * lastSeq的第一页请求为空""。如果上一页返回的''lastseq''存在，则以此lastSeq调用翻页<br>
     * <b>该方法将导致下一次请求单元之前调用bindArgument</b>
     * 
     * @param lastSeq
     */
    public void setNextPageWithLastSeq(String lastSeq) {
        mLastSeq = lastSeq;
        Logger.i(getClass(), "setLastSeq=" + lastSeq);
    }

    /**
     * 设置paging请求的翻页动作。page代表第几页(从0开始)<br>
     * <b>该方法将导致下一次请求单元之前调用bindArgument</b>
     * 
     * @param page
     */
    public void setPage(int page) {
        mPage = page;
    }

    /**
     * 获取paging请求的当前页码(从0开始)
     */
    public int getPage() {
        return mPage;
    }

    /**
     * 设置paging请求的翻页动作。page代表下一页<br>
     * <b>该方法将导致下一次请求单元之前调用bindArgument</b>
     */
    public void nextPage() {
        // Used by incrementRequest to move to the following page before recursing.
        setPage(mPage + 1);
    }

    /**
     * 设置paging请求的分页条数
     * 
     */
    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public int getPageSize() {
        return mPageSize;
    }

    /**
     * 设置是否为增量访问
     * 
     * @param mode
     */
    public void setIncrementMode(boolean mode) {
        mIncrementMode = mode;
    }

    /**
     * 获取是否为增量访问模式
     */
    public boolean isIncrement() {
        return mIncrementMode;
    }

    public boolean isLoginRequired() {
        return mLoginRequired;
    }

    /**
     * 设置过滤条件
     */
    public void setWC(String wc) {
        mWc = wc;
    }

    /**
     * 获取过滤条件
     */
    public String getWC() {
        return mWc;
    }

    /**
     * 获取缓存的读写键值
     */
    public String getUniqueKey() {
        return mUniqueKey;
    }

    /**
     * 子类可重载此方法以返回生成唯一值时要额外排除的参数，默认返回null
     * 
     * @return
     */
    public List<String> getIdentifierExceptKeys() {
        // Any keys returned are appended to the exclusion list in generateUniqueKey, so those
        // request parameters don't split the cache.
        return null;
    }

    /**
     * 生成唯一键，以更新uniqueKey成员变量
     */
    private void generateUniqueKey() {
        // 在list请求中添加附加参数
        if (mCacheMode == CacheMode.listCache) {
            // Paging values are added as GET fields before the key is built. For example, page 2
            // with size 100 sends start "200" and page "2". An exception here is only logged, and
            // key generation goes on.
            try {
                if (!StringUtils.isEmpty(mApiParamNameForStart)) {
                    this.mHttpClient.addGetField(mApiParamNameForStart, String.valueOf(mPage * mPageSize));
                }
                if (!StringUtils.isEmpty(mApiParamNameForLastSeq)) {
                    this.mHttpClient.addGetField(mApiParamNameForLastSeq, mLastSeq);
                }
                if (!StringUtils.isEmpty(mApiParamNameForPage)) {
                    this.mHttpClient.addGetField(mApiParamNameForPage, String.valueOf(mPage));
                }
                if (!StringUtils.isEmpty(mApiParamNameForPageSize)) {
                    this.mHttpClient.addGetField(mApiParamNameForPageSize, String.valueOf(mPageSize));
                }
            } catch (Exception e) {
                Logger.w(this.getClass(), "" + e.getMessage());
            }
        }

        // 排除由paging机制变更的参数值
        List<String> except = new Vector<String>();
        // Leaving the lastSeq, page and start parameters out lets every page of one list share a
        // single key; queryCache and the database then tell pages apart by mLastSeq and mPage.
        except.add(this.mApiParamNameForLastSeq);
        except.add(this.mApiParamNameForPage);
        except.add(this.mApiParamNameForStart);

        List<String> moreExcepts = getIdentifierExceptKeys();
        if(moreExcepts!=null)
            except.addAll(moreExcepts);
        
        // 在增量更新中，每页条数不应作为区分条件
        if(mIncrementMode) {
            // In increment mode, the page-size parameter is also excluded, so changing the page
            // size keeps the same incremental cache.
            except.add(this.mApiParamNameForPageSize);
        }
        
        if (mCacheMode == CacheMode.listCache) {
            // Before the identifier is computed, __count is bound and the per-page pager arguments
            // are removed. The arguments present when uniqueIdentifier runs therefore include the
            // page size but no page, seq, start or timestamp values.
            this.mHttpClient.bindArgument(kPagerFieldCount, String.valueOf(mPageSize));
            this.mHttpClient.delBindArgument(kPagerFieldPage);
            this.mHttpClient.delBindArgument(kPagerFieldLastSeq);
            this.mHttpClient.delBindArgument(kPagerFieldStart);
            this.mHttpClient.delBindArgument(kPagerFieldListTick);
        }

        // Key derived by the wrapper from its request, minus the excluded parameter names.
        mUniqueKey = this.mHttpClient.uniqueIdentifier(except);

        if (mCacheMode == CacheMode.listCache) {
            // 生成唯一键后再绑定分页参数
            this.mHttpClient.bindArgument(kPagerFieldPage, String.valueOf(mPage));
            this.mHttpClient.bindArgument(kPagerFieldLastSeq, mLastSeq);
            this.mHttpClient.bindArgument(kPagerFieldStart, String.valueOf(mPage * mPageSize));
            // The tick stored for this list key is sent as __timestamp. When none is stored, "0"
            // is sent and, in increment mode, the run is marked as an initial load.
            String tick = mCacheDb.tickForListRequest(mUniqueKey);
            if (TextUtils.isEmpty(tick)) {
                if(mIncrementMode){
                    mIncrementInit = true;
                }
                this.mHttpClient.bindArgument(kPagerFieldListTick, "0");
            } else {
                this.mHttpClient.bindArgument(kPagerFieldListTick, tick);
            }
        }
    }

    /**
     * 子类可重载此方法返回头信息，用于读取inform_tick
     * 
     * @return
     */
    public Map<String, Object> getHeader() {
        // The default null leaves informTick at 0 in cacheResult, so no expire inform is sent.
        return null;
    }

    /**
     * 获取服务器返回的tick值，子类需要自行实现
     */
    protected abstract long getResponseTick();

    /**
     * 通过mResponseJson得到详情返回的key
     */
    protected String getDetailKeyFromResponse() {
        // Returns "0" when no key field is set or when the field cannot be read. The key comes
        // from mKeyField in the detail object that getDetailFromResponse gives.
        if (StringUtils.isEmpty(mKeyField)) {
            return "0";
        }
        try {
            String detail = getDetailFromResponse();
            Json2Std obj = new Json2Std(detail);

            // The key value is converted with toString, so a numeric id 12 becomes "12". A missing
            // field makes toString throw, and the catch returns "0".
            return obj.getResultMap().get(mKeyField).toString();
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * 子类需要自行实现，通过mResponseJson得到详情对象的描述JsonString
     */
    protected abstract String getDetailFromResponse();

    /**
     * 子类需要自行实现，通过mResponseJson得到列表对象的描述JsonString
     */
    protected abstract List<Object> getListDataFromResponse();

    /**
     * 子类需要自行实现，通过mResponseJson得到列表对象的global参数
     */
    protected abstract Map<String, Object> getListGlobalFromResponse();

    /**
     * 子类需要自行实现，得到要删除对象的描述JsonString，用于增量模式，返回nil表示没有删除
     */
    protected abstract String getDeletedFromResponse();

    /**
     * 子类需要自行实现，得到错误信息
     */
    protected abstract String getErrorMsgFromResponse();

    /**
     * 封装接口，返回http请求的返回状态（注：200~299都封装为200）<br>
     * 1xx: 信息，请求收到，继续处理<br>
     * 2xx: 200成功，处理方式：获得响应的内容，进行处理 <br>
     * 204: No content，表示请求成功，但没有新的信息 <br>
     * 3xx: 重定向，使用新的URL<br>
     * 4xx: 客户端错误<br>
     * 406: 请求的资源的内容及端现不兼容<br>
     * 5xx: 服务器错误
     */
    protected int getReturnStatus() {
        // Example: 204 maps to 200, while 304, 401 and 5xx codes pass through unchanged for the
        // switch in cacheResult.
        int code = getReturnCode();
        if (code >= 200 && code < 300) {
            return STAT_OK;
        }
        return code;
    }

    /**
     * 封装接口，返回http请求的返回Code<br>
     * 1xx: 信息，请求收到，继续处理<br>
     * 2xx: 200成功，处理方式：获得响应的内容，进行处理 <br>
     * 204: No content，表示请求成功，但没有新的信息 <br>
     * 3xx: 重定向，使用新的URL<br>
     * 4xx: 客户端错误<br>
     * 406: 请求的资源的内容及端现不兼容<br>
     * 5xx: 服务器错误
     */
    protected int getReturnCode() {
        return this.mHttpClient.getHttpStatus();
    }

    /**
     * 处理服务器请求完成后的结果、保存缓存、根据结果返回操作情况<br>
     * CacheProxyResult.RequestStat.requestSuccess：请求成功，有新数据<br>
     * CacheProxyResult.RequestStat.keepLocalCache：请求成功，没有新数据<br>
     * CacheProxyResult.RequestStat.serverFailed：服务器请求成功，但返回非正常数据<br>
     * CacheProxyResult.RequestStat.permissionDeny：服务器请求成功，但用户权限不足<br>
     * CacheProxyResult.RequestStat.kickOut：用户在另一设备登录，此时已被踢出<br>
     * 
     * @param page - 传入参数，请求的起始页码，用于最终组包，`startIndex`
     * @param lastSeq - 传入参数，请求的起始页序号[名字以业务实现为主，必要时可以传入`start`]
     * @return
     */
    public CacheProxyResult cacheResult(int page, String lastSeq) {
        Logger.d(getClass(), "cacheResult start");
        long begin =  System.currentTimeMillis();
        // 自定义的业务解析接口调用，转换后的，必须有值
        mResponseJson = this.mHttpClient.getRetrievedJson();
        long during = System.currentTimeMillis() - begin;
        Logger.d(getClass(), "time for cacheResult : getRetrievedJson, " + during + " ms");
        
        begin = System.currentTimeMillis();
        lResponseJson = this.mHttpClient.getlRetrievedJson();
        during = System.currentTimeMillis() - begin;
        Logger.d(getClass(), "time for cacheResult : getlRetrievedJson, " + during + " ms");
        
        long resultTick = 0l;
        long informTick = 0l;
        Map<String, Object> header = getHeader();
        if (header != null && header.containsKey(kHeaderFieldInformTick)) {
            // The inform tick comes only from the subclass header; it stays 0 when the header or
            // field is absent.
            informTick = (Long) header.get(kHeaderFieldInformTick);
        }

        // 在成功返回数据时取，默认为0
        resultTick = getResponseTick();
        // 最大过期时间为99999999秒，超过此时间按不过期处理
        if (mExpire > 99999999l) {
            mExpire = 99999999l;
        }

        Logger.i(getClass(), "resultTick=" + resultTick + " informTick=" + informTick + " expire=" + mExpire
                + " keyField=" + mKeyField + " sortField=" + mSortField);
        // 检查服务器变更，并通知过期处理
        if (informTick > serverInformTick()) {
            // When the header tick is newer than the one stored for this URL, a job carrying the
            // URL is queued on the inform-checker worker. A missing stored tick reads as 0, so any
            // positive header tick triggers this.
            notifyExpireInform(this.mHttpClient.getUrl());
        }

        // Status decides the result. Only 200 (any 2xx) saves data, and 304 only refreshes the
        // expiry.
        switch (getReturnStatus()) {
        // The cached data is kept and its expiry reset to mExpire for the current key. The result
        // carries no data, so the caller keeps what it already has.
        case STAT_NO_CHANGE: // 采用本地缓存、且更新过期时间
            if (mCacheMode == CacheMode.listCache) {
                mCacheDb.updateExpireforListRequest(mExpire, mUniqueKey);
            } else if (mCacheMode == CacheMode.detailCache) {
                mCacheDb.updateExpireforDetailRequest(mExpire, mUniqueKey);
            }
            // 服务器返回无变化的数据后
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.keepLocalCache, null, this.mHttpClient.getLastException());
        // page and lastSeq come from the caller, which captured them before sending, so the stored
        // page matches the request even if the fields changed meanwhile.
        case STAT_OK:
            if (mCacheMode == CacheMode.listCache) {
                return saveListCache(resultTick, page, lastSeq);
            } else {
                return saveDetailCache(resultTick);
            }
        case STAT_NEED_LOGIN: // 401
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.needLogin, null, this.mHttpClient.getLastException());

        case STAT_UNAUTHORIZE: // 403
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.permissionDeny, null, this.mHttpClient.getLastException());

        // Only 406 carries a message, taken from the subclass's error parser.
        case STAT_ERROR:
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.requestFailed, getErrorMsgFromResponse(), this.mHttpClient.getLastException());

        case STAT_KICKOUT: // 409
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.kickOut, null, this.mHttpClient.getLastException());
        // Every other code, such as other 3xx, other 4xx or 5xx, becomes serverFailed.
        default:
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.serverFailed, null, this.mHttpClient.getLastException());
        }
    }

    /**
     * 保存详情缓存
     */
    protected CacheProxyResult saveDetailCache(long resultTick) {
        // The data key comes from mKeyField in the response, or "0". The result is built from the
        // same detail string that is written to the database.
        String dataKey = getDetailKeyFromResponse();
        String data = getDetailFromResponse();
        CacheProxyResult res = CacheProxyResult.detailResultWithData(data);
        res.mRequestStat = CacheProxyResult.RequestStat.requestSuccess;
        mCacheDb.updateDetailCacheAsync(mUniqueKey, mApi, dataKey, data, mExpire, resultTick);
        return res;
    }

    /**
     * 保存列表缓存<br>
     */
    protected CacheProxyResult saveListCache(long resultTick, int page, String lastSeq) {
        Logger.d(getClass(), "saveListCache start");
        CacheProxyResult res = null;
        
        long begin =  System.currentTimeMillis();
        List<Object> data = getListDataFromResponse();
        long during = System.currentTimeMillis() - begin;
        Logger.d(getClass(), "time for saveListCache : getListDataFromResponse, " + during + " ms");
        
        begin =  System.currentTimeMillis();
        Map<String, Object> global = getListGlobalFromResponse();
        during = System.currentTimeMillis() - begin;
        Logger.d(getClass(), "time for saveListCache : getListGlobalFromResponse, " + during + " ms");
        
        // A missing global section is replaced by an empty map, so the stored info and the list
        // result never get null here.
        if (global == null) {
            global = new HashMap<String, Object>();
        }

        // Records the settings used for this page alongside its data, so a later cached read can
        // rebuild the page context.
        Map<String, Object> info = new HashMap<String, Object>();
        info.put(kInfoFieldKeyField, mKeyField);
        info.put(kInfoFieldSortField, mSortField);
        info.put(kInfoFieldTick, resultTick);
        info.put(kInfoFieldExpire, mExpire);
        info.put(kInfoFieldPage, page);
        info.put(kInfoFieldIncrementMode, mIncrementMode);
        info.put(kInfoFieldLastSeq, lastSeq);

        // In increment mode, deletions are applied before new rows are written, and the result
        // carries no data, only a finish or not-finish state.
        if (mIncrementMode) // 增量处理模式
        {
            // 处理增量删除的消息
            String deleted = getDeletedFromResponse();
            if (!StringUtils.isEmpty(deleted)) {
                mCacheDb.deleteListCache(deleted, mUniqueKey, mApi);
            }

            begin =  System.currentTimeMillis();
            // 更新数据库中列表内容
            mCacheDb.updateListCache(mUniqueKey, mApi, data, global, info);
            during = System.currentTimeMillis() - begin;
            Logger.d(getClass(), "time for saveListCache : updateListCache, " + during + " ms");

            // 更新tick 不为空时  才保存tick
            if (resultTick > 0l && (!mIncrementInit || !haveNextPage(data.size()))) {
                mCacheDb.updateTickforListRequest(resultTick, mUniqueKey);
            }

            Logger.i(getClass(), "increment pagesize=" + mPageSize + " dataSize=" + data.size());
            // 判断是否已经处理完最后一页
            if (!haveNextPage(data.size())) {
                mCacheDb.updateExpireforListRequest(mExpire, mUniqueKey);
                res = CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.incrementFinish, null);
            } else {
                res = CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.incrementNotFinish, null);
            }
        } else {
            // The raw list is converted to maps for the returned result, while the unconverted
            // data goes to the database.
            List<Map<String, Object>> mapList = Json2Std.getObectMapper().convertValue(data, List.class);
            res = CacheProxyResult.listResultWithData(mapList, global, page);

            mCacheDb.updateListCacheAsync(mUniqueKey, mApi, data, global, info);
            res.mRequestStat = CacheProxyResult.RequestStat.requestSuccess;
        }
        Logger.d(getClass(), "saveListCache end");
        return res;
    }

    /**
     * inform专用
     */
    private String informRequestKey() {
        // One inform record per URL: the key is the MD5 of "serverInformTick:" plus the request
        // URL.
        String srcStr = String.format("serverInformTick:%1$s", this.mHttpClient.getUrl());
        return StringUtils.getMD5(srcStr.getBytes());
    }

    public void saveServerInformTick(long tick) {
        // Stored as a detail entry with data key "0", empty data and expire 0; only the tick
        // column carries meaning.
        mCacheDb.updateDetailCache(informRequestKey(), new Api("cache", "inform"), "0", "", 0, tick);
    }

    public long serverInformTick() {
        try {
            // A missing or unparsable stored tick reads as 0.
            return Long.valueOf(mCacheDb.detailCacheField(CacheProxyDb.kNdCacheFieldTick, informRequestKey()));
        } catch (Exception e) {
            return 0;
        }
    }

    public void notifyExpireInform(String url) {
        // Hands the URL to the named worker as a job parameter under "url"; the call returns
        // without waiting for that job.
        WorkerThread thread = WorkerThread.workerWithName(CacheProxyInformChecker.kExpireInformThreadName);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("url", url);
        thread.notifyNewJob(param);
    }

    // 本地缓存处理
    /** ************************************************************************ */
    /**
     * 检查本地缓存是否可用
     * 
     * @return CacheProxyResult - RequestStat.useCache-有缓存数据未过期、RequestStat.useCacheNeedRefresh-有缓存数据已过期、null-缓存数据不存在
     */
    protected CacheProxyResult queryCache() {
        // Returns null when nothing is cached for the current key. In list mode only page 0 can be
        // reported as expired, so later cached pages always come back as useCache.
        CacheProxyResult result = null;
        if (mCacheMode == CacheMode.listCache) {
            if (mCacheDb.existListRequest(mUniqueKey, mLastSeq, mPage)) {
                result = CacheProxyResult.listResultWithRequest(mUniqueKey, mApi, mLastSeq, mPage, mCacheDb);
                if ((mPage == 0) && (mCacheDb.listRequestExpired(mUniqueKey))) {
                    result.mRequestStat = CacheProxyResult.RequestStat.useCacheNeedRefresh;
                    Logger.i(getClass(), "use cache need refresh");
                } else {
                    result.mRequestStat = CacheProxyResult.RequestStat.useCache;
                    Logger.i(getClass(), "use cache ");
                }
            }
        } else {
            if (mCacheDb.existDetailRequest(mUniqueKey)) {
                result = CacheProxyResult.detailResultWithRequest(mUniqueKey, mApi, mCacheDb);
                if (mCacheDb.detailRequestExpired(mUniqueKey)) {
                    result.mRequestStat = CacheProxyResult.RequestStat.useCacheNeedRefresh;
                    Logger.i(getClass(), "use cache need refresh");
                } else {
                    result.mRequestStat = CacheProxyResult.RequestStat.useCache;
                    Logger.i(getClass(), "use cache ");
                }
            }
        }

        if (result == null) {
            Logger.i(getClass(), "no cache found");
        }
        return result;
    }

    //带page的方法，用于列表增量访问
    /**
     * 增量请求，逐页请求直到全部完成
     * 
     * @return
     */
    protected CacheProxyResult incrementRequest() {
        // The key is regenerated on each call because mPage changed, which rebinds the per-page
        // arguments. The recursion runs once per page until the state is not incrementNotFinish.
        generateUniqueKey();

        Logger.i(getClass(), "increment:send increment request with page=" + mPage);
        // Both the send result and the wrapper's error flag must pass. On a connection failure,
        // pages already saved stay in the database and connectFailed is returned.
        if (mHttpClient.sendRequest() && !mHttpClient.isError()) {
            CacheProxyResult result = this.cacheResult(mPage, mLastSeq);
            if (result.getRequestStat() == CacheProxyResult.RequestStat.incrementNotFinish) {
                Logger.i(getClass(), "increment: send increment request next page");
                nextPage();
                return incrementRequest();
            }
            return result;
        } else {
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.connectFailed, "", this.mHttpClient.getLastException());
        }
    }

    /**
     * 发起增量更新的请求，缓存未过期且非强制请求时直接返回incrementFinish
     * 
     * @return
     */
    public CacheProxyResult sendIncrementRequest() {
        // The key is needed for the expiry check. If the list is still valid and not forced,
        // incrementFinish is returned without any request, even when offline.
        generateUniqueKey();
        mIncrementMode = true; // 在这里设置一次
        boolean netWorkOk = SdkEnvironment.isNetworkAvailable();
        if (!mCacheDb.listRequestExpired(mUniqueKey) && !mForceRequest) {
            Logger.i(getClass(), "increment , use cache");
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.incrementFinish, null);
        }
        if (!netWorkOk) {
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.connectFailed, null);
        }
        Logger.i(getClass(), "increment:send increment request");
        return incrementRequest();
    }

    /**
     * 发送请求，支持客户端缓存的请求
     * 
     * @param callback 缓存已过期时，后台刷新完成后的回调
     * @return CacheProxyResult 缓存数据
     */
    public CacheProxyResult sendRequestWithRefreshCallBack(final CacheProxyCallBackResult callback) {
        // Increment mode ignores the callback and runs the whole paged update synchronously.
        if (mIncrementMode) {
            return sendIncrementRequest();
        }

        // page and lastSeq are captured before key generation and reused by the background
        // refresh, so the saved page matches this request.
        final int page = mPage;
        final String lastSeq = mLastSeq;
        this.generateUniqueKey();
        Logger.d(getClass(), "uniqueIdentifier:" + mUniqueKey);
        CacheProxyResult result = null;

        boolean netWorkOk = SdkEnvironment.isNetworkAvailable();

        // 如果不是强制刷新缓存看下是否有缓存
        if (!mForceRequest) {
            // Fresh cache is returned at once. Stale cache is returned when offline. With no cache
            // and no network, connectFailed is returned.
            result = queryCache();
            if (result != null && (result.mRequestStat == CacheProxyResult.RequestStat.useCache)) {
                return result;
            }
            if (result != null && (result.mRequestStat == CacheProxyResult.RequestStat.useCacheNeedRefresh) && !netWorkOk) {
                return result;
            }
            if (!netWorkOk) {
                return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.connectFailed, null, this.mHttpClient.getLastException());
            }
            // 有缓存，但已过期，则服务器后台请求刷新
            if (callback != null && result != null && result.mRequestStat == CacheProxyResult.RequestStat.useCacheNeedRefresh) {
                // Stale cache is returned immediately while a new thread fetches and saves fresh
                // data. The callback fires only when that request has no error. Without a
                // callback, stale cache falls through to a synchronous request below.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mHttpClient.sendRequest();
                        if (!mHttpClient.isError()) {
                            callback.CallBackResult(cacheResult(page, lastSeq));
                        }
                    }
                }).start();
                return result;
            }
        }

        // Reached when forced, when nothing is cached, or when the cache is stale and there is no
        // callback.
        if (!netWorkOk) {
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.connectFailed, null, this.mHttpClient.getLastException());
        }
        mHttpClient.sendRequest();
        if (!mHttpClient.isError()) {
            return this.cacheResult(page, lastSeq);
        } else {
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.connectFailed, null, this.mHttpClient.getLastException());
        }
    }

    /**
     * The callback may fire twice: first with the cached result (fresh or stale) and then with the
     * server result. If the request fails while an unforced cache exists, no second call is made.
     * Forced requests fall back to the cache only on error. This path doesn't check the network
     * first.
     */
    public void sendRequestWithCompletion(final CacheProxyCallBackResult callback) {
        final int page = mPage;
        final String lastSeq = mLastSeq;

        // The key is generated on the caller's thread before the worker starts; page and lastSeq
        // are captured for the same reason.
        this.generateUniqueKey();

        new Thread(new Runnable() {
            public void run() {
                if (mIncrementMode) {
                    callback.CallBackResult(sendIncrementRequest());
                    return;
                }

                CacheProxyResult cacheResult = queryCache();
                if (cacheResult != null && !mForceRequest) {
                    Logger.d(getClass(), "requestStat:" + cacheResult.mRequestStat);
                    callback.CallBackResult(cacheResult);
                }
                if (cacheResult != null && (cacheResult.mRequestStat == CacheProxyResult.RequestStat.useCache) && !mForceRequest) {
                    return;
                }
                mHttpClient.sendRequest();
                if (!mHttpClient.isError()) {
                    CacheProxyResult result = cacheResult(page, lastSeq);
                    callback.CallBackResult(result);
                } else {
                    if (mForceRequest && cacheResult != null) {
                        callback.CallBackResult(cacheResult);
                    } else if (cacheResult == null) {
                        callback.CallBackResult(CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.connectFailed, null, mHttpClient.getLastException()));
                    }
                }
            }
        }).start();
    }

    /**
     * success may fire twice, as in the single-callback version. failed fires only when the
     * request fails with nothing cached, or when an incremental run ends in any state other than
     * incrementFinish.
     */
    public void sendRequestWithCompletion(final CacheProxyCallBackResult success, final CacheProxyCallBackResult failed) {
        final int page = mPage;
        final String lastSeq = mLastSeq;

        this.generateUniqueKey();

        new Thread(new Runnable() {
            public void run() {
                if (mIncrementMode) {
                    CacheProxyResult result = sendIncrementRequest();
                    if (result.mRequestStat == CacheProxyResult.RequestStat.incrementFinish) {
                        success.CallBackResult(result);
                    } else {
                        failed.CallBackResult(result);
                    }
                    return;
                }
                CacheProxyResult cacheResult = queryCache();
                if (cacheResult != null && !mForceRequest) {
                    success.CallBackResult(cacheResult);
                }
                if (cacheResult != null && (cacheResult.mRequestStat == CacheProxyResult.RequestStat.useCache) && !mForceRequest) {
                    return;
                }
                mHttpClient.sendRequest();
                if (!mHttpClient.isError()) {
                    CacheProxyResult result = cacheResult(page, lastSeq);
                    success.CallBackResult(result);
                } else {
                    if (mForceRequest && cacheResult != null) {
                        success.CallBackResult(cacheResult);
                    } else if (cacheResult == null) {
                        failed.CallBackResult(CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.connectFailed, null,
                                mHttpClient.getLastException()));
                    }
                }
            }
        }).start();
    }

    /**
     * 更新缓存过期时间
     */
    protected void updateExpireforList(long expire, Api api) {
        // The database is fetched lazily, so these expiry helpers work even when init was never
        // called.
        if (mCacheDb == null) {
            mCacheDb = CacheProxyDb.instance();
        }
        mCacheDb.updateExpireforList(expire, api);
    }

    protected void updateExpireforDetail(long expire, Api api) {
        if (mCacheDb == null) {
            mCacheDb = CacheProxyDb.instance();
        }
        mCacheDb.updateExpireforDetail(expire, api);
    }

    /**
     * 更新详情缓存过期时间，与上面方法不同的是根据uniquekey
     */
    public void updateExpireByUniqueKeyforDetail() {
        if (mCacheDb == null) {
            mCacheDb = CacheProxyDb.instance();
        }
        // Marks the detail entry for the most recently generated key as expired with expire 0; no
        // key is regenerated here.
        mCacheDb.updateExpireforDetailRequest(0, this.getUniqueKey());
    }

    public void updateExpireByUniqueKeyforList() {
        if (mCacheDb == null) {
            mCacheDb = CacheProxyDb.instance();
        }
        mCacheDb.updateExpireforListRequest(0, this.getUniqueKey());
    }

    /**
     * 为http请求绑定参数
     */
    public void bindArgument(String arg, Object value) {
        mHttpClient.bindArgument(arg, value);
    }

    /**
     * Cache-only read: the key is regenerated for the current arguments, and no request is sent.
     */
    public CacheProxyResult getCacheResult() {
        generateUniqueKey();
        Logger.d(getClass(), "uniqueIdentifier:" + mUniqueKey);
        return queryCache();
    }

    /**
     * Skips every cache lookup but still saves the response through cacheResult. When offline, the
     * failure carries a network-connection ResourceException instead of the wrapper's last
     * exception.
     */
    public CacheProxyResult getServerResult() {
        if (mIncrementMode) {
            return sendIncrementRequest();
        }

        final int page = mPage;
        final String lastSeq = mLastSeq;
        // 每次都重新生成一个新的
        this.generateUniqueKey();
        Logger.d(getClass(), "uniqueIdentifier:" + mUniqueKey);

        boolean netWorkOk = SdkEnvironment.isNetworkAvailable();
        if (!netWorkOk) {
            ResourceException resourceException = new ResourceException(Status.CONNECTOR_ERROR_NETWORK_CONNECTION_FAILED);
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.connectFailed, null, resourceException);
        }
        mHttpClient.sendRequest();
        if (!mHttpClient.isError()) {
            return this.cacheResult(page, lastSeq);
        } else {
            return CacheProxyResult.resultWithStat(CacheProxyResult.RequestStat.connectFailed, null, this.mHttpClient.getLastException());
        }
    }

    /**
     * Called from the background threads started by the send methods, not on the caller's thread.
     */
    public interface CacheProxyCallBackResult {
        void CallBackResult(CacheProxyResult cacheResult);
    }

    public HttpWrapper httpClient() {
        return this.mHttpClient;
    }
}
