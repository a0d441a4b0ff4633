/*
 * Queues HTTP requests in two SQLite tables when they cannot be sent, and replays them later on a
 * worker thread. The master table holds one row per api_ns/api_name pair. Each row records the
 * related cache api to expire and a needLogin flag. Its seq is the pendingType that links rows in
 * the detail table, which hold the url, method, post fields, key and ref. sendRequest tries the
 * network first and falls back to savePendingRequest, which writes the master row, inserts or
 * updates the detail row, then calls notifyJob to start a worker that runs sendPendingJob. The Api
 * must be set (through initWithApi or setApi) before any query method, since they all read
 * mPendingApi.ns and name.
 */
package com.nd.smartcan.datalayer.pending;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.IHttpClientInterface;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.interfaces.ICallbackable;
import com.nd.smartcan.datalayer.network.HttpWrapper;
import com.nd.smartcan.datalayer.tools.ActionCallBack;
import com.nd.smartcan.datalayer.tools.MemberWrapper;
import com.nd.smartcan.datalayer.tools.WorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 离线操作队列
 *
 * <p>
 *             应用场景：1.优先使用本地缓存  2.执行用户操作的时候，可能涉及到数据修改；3.这些操作如果不能在线进行，生成 PendingRequest 对象，并持久化
 *             在恢复联网时，或者，缓存进程按配置进行执行
 *             每个网络请求产生的pending，无论分页与否，都使用相同的api_ns，api_name
 * </p>
 * **/
public class PendingRequest {

	/** pending 的请求接口 **/
	private Api mPendingApi;

	/** 说明对当前用户的关键关系，如发现-》收藏-》用户，关注-》用户  **/
	private String mReferenceType;

	/** 当前操作是否需要登录  **/
	private boolean mNeedLogin;

	/** 是否允许重复的离线请求；为 false 时，相同 key 的请求会更新已有记录   **/
	private boolean mAllowDuplicate = true;

	/** 数据库实例  **/
	private SQLiteDatabase mDb;

	/** 用于保存单例对象 **/
	static volatile PendingRequest mDaemonInstance = null;

	/** pending 任务的公共信息 **/
	private static final String 	kMasterTable = "pendingRequest_mstr";

	/** pending 的具体网络请求信息 **/
	private static final String 	kDetailTable = "pendingRequest_det";

	/** 操作离线执行完毕时，需要设置为失效的相关缓存 **/
	private Api		mRelateCacheApi;

	/**
	 * 单例对象实例
	 * **/
	public static  PendingRequest daemonInstance(){
		// Double-checked locking: the volatile field lets other threads see a fully built
		// instance, and the lock stops two threads creating two. The instance created here has no
		// Api set.
		if (mDaemonInstance == null) {
			synchronized (PendingRequest.class) {
				if (mDaemonInstance == null) {
					mDaemonInstance = new PendingRequest();
				}
			}
		}
		return mDaemonInstance;
	}

	/**
	 * 类初始化函数
	 * **/
	public static PendingRequest initWithApi(Api aPendingApi){
		return initWithApi(aPendingApi, true);
	}

	public static PendingRequest initWithApi(Api aPendingApi, String aReferenceType){
		return initWithApi(aPendingApi, aReferenceType, true);
	}

	/**类初始化函数 **/
	public static PendingRequest initWithApi(Api aPendingApi, boolean allowDuplicate){
		// Each call builds a new instance rather than reusing the daemon instance; login is not
		// required, and there is no reference type and no cache api until the setters change them.
		PendingRequest  obj = new PendingRequest();
		obj.setApi(aPendingApi);
		obj.setReferenceType(null);
		obj.setNeedLogin(false);
		obj.setRelateCacheApi(null);
		obj.setAllowDuplicate(allowDuplicate);
		return obj;
	}

	/** 类初始化函数 **/
	public static PendingRequest initWithApi(Api aPendingApi, String aReferenceType, boolean allowDuplicate){
		PendingRequest obj = new PendingRequest();
		obj.setApi(aPendingApi);
		obj.setReferenceType(aReferenceType);
		obj.setNeedLogin(false);
		obj.setRelateCacheApi(null);
		obj.setAllowDuplicate(allowDuplicate);
		return obj;
	}

	/**
	 * 数据库操作函数，主要用于初始化数据库信息，如果已经初始化，忽略
	 * **/
	private SQLiteDatabase getDb(){
		// The handle is fetched from DbManager on first use and then reused for the life of this
		// object.
		if(mDb == null){
			mDb = DbManager.instance().getDb();
		}
		return mDb;
	}

	/**
	 * 判断一个对象是否存在同样的 key
	 * **/
	public boolean existPendingRequestKey(String key){

		// pendingType is the master row's seq; 0 means this api has no master row, so the detail
		// lookup is skipped and false is returned.
		int pendingType = getPendingType();
		if(pendingType > 0)
		{
			StringBuffer sql = new StringBuffer();
			// The key is bound through String.valueOf, so a null key becomes the text "null" and
			// matches rows saved with a null key, which savePendingRequest also stores as "null".
			sql.append("select count(*) from " + kDetailTable + " where pendingType = " + pendingType + " and key=?");
			Cursor cursor;
			try
			{
				cursor = getDb().rawQuery(sql.toString(), new String[]{String.valueOf(key)});
				if(cursor == null)
				{
					return false;
				}
				else if(cursor.moveToFirst() && cursor.getInt(0) > 0)
				{
					cursor.close();
					return true;
				}
				cursor.close();
			}
			catch(Exception e)
			{
				// Any database error is reported as "no such key", so savePendingRequest will then
				// insert rather than update.
				Logger.w(this.getClass(), "" + e.getMessage());
			}
		}
		return false;
	}

	/**
	 * 获取当前 api 对应的 pendingType
	 *
	 * @return 在 kMasterTable 中的 seq，不存在时返回 0
	 * **/
	private int getPendingType(){

		StringBuffer sql = new StringBuffer();
		sql.append("select seq from " + kMasterTable + " where api_ns=? and api_name=?");

		int result = 0;
		Cursor cursor;
		try
		{
			// ns and name go through String.valueOf here and in every insert, so null parts are
			// stored and matched as the text "null" consistently.
			cursor = getDb().rawQuery(sql.toString(), new String[]{String.valueOf(mPendingApi.ns), String.valueOf(mPendingApi.name)});
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					result = cursor.getInt(0);
				}
				cursor.close();
			}
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), "" + e.getMessage());
		}
		return result;
	}

	/**
	 * 创建离线执行信息
	 * @param cl  现在网络请求对象
	 * @return 返回当前的任务ID
	 * **/
	private int createPendingTypeIfNotExist(IHttpClientInterface cl){

		int masterSeq = 0;
		int needLogin;
		String url;
		Api api;
		// The flag is written into the SQL as the integer 0 or 1, which sendPendingJob later
		// filters with "needLogin in (...)".
		if(isNeedLogin())
		{
			needLogin = 1;
		}
		else
		{
			needLogin = 0;
		}
		if(cl == null)
		{
			url = "";
		}
		else
		{
			url = cl.getFinalUrl();
		}
		api = getRelateCacheApi();
		// Without a related cache api, a fresh Api is stored, so cp_api_ns and cp_api_name hold
		// whatever a new Api carries, via String.valueOf.
		if(api == null)
		{
			api = new Api();
		}
		String sql = "select seq from " + kMasterTable + " where api_ns=? and api_name=?";
		Cursor cursor;
		try
		{
			cursor = getDb().rawQuery(sql, new String[]{String.valueOf(mPendingApi.ns), String.valueOf(mPendingApi.name)});
			// An existing master row is updated, so the latest needLogin and cache api settings
			// replace older ones for every queued request of this api.
			if(cursor != null && cursor.moveToFirst())
			{
				masterSeq = cursor.getInt(0);
				cursor.close();
				// update pendingRequest_mstr
				sql = "update " + kMasterTable + " set needLogin=" + needLogin + ",cp_api_ns=?,cp_api_name=? where seq=" + masterSeq;
				getDb().execSQL(sql, new Object[]{String.valueOf(api.ns), String.valueOf(api.name)});
			}
			else
			{
				if(cursor != null)
					cursor.close();
				// insert pendingRequest_mstr
				sql = "insert into " + kMasterTable + "(api_ns,api_name,cp_api_ns,cp_api_name,needLogin)" + " values " + "(?,?,?,?," +
						needLogin + ")";
				getDb().execSQL(sql, new Object[]{String.valueOf(mPendingApi.ns), String.valueOf(mPendingApi.name),
						String.valueOf(api.ns), String.valueOf(api.name)});
				// The new master row's seq is read back as the largest seq in the table, that is,
				// the row just inserted.
				sql = "select max(seq) from " + kMasterTable;
				try
				{
					cursor = getDb().rawQuery(sql, null);
					if(cursor != null)
					{
						if(cursor.moveToFirst())
						{
							masterSeq = cursor.getInt(0);
						}
						cursor.close();
					}
				}
				catch(Exception e)
				{
					Logger.w(this.getClass(), "" + e.getMessage());
				}
			}
			// On a failed lookup or insert the method still returns, leaving masterSeq at 0.
			return masterSeq;
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), "" + e.getMessage());
		}
		return masterSeq;
	}

	/**
	 * 发送一个网络请求
	 * @param cl   网络请求对象
	 * @param primaryKey 该请求对应的主键，如果没有，传空字符串 ""
	 * @return 如果进行执行，则返回true；如果不能执行（见上面描述），则返回false
	 * **/
	public boolean sendRequest(IHttpClientInterface cl, String primaryKey){
		return sendRequest(cl, primaryKey, getReferenceType());
	}

	/**
	 * 发送一个网络请求
	 * @param cl   网络请求对象
	 * @param primaryKey 该请求对应的主键，如果没有，传空字符串 ""
	 * @param referenceType 该字段的值将被保存在 pendingReqeust_det 中，该值为对详细表的分组说明，如发现-》最新收藏的用户列表，该处应该为："myGroup.user.viewedDate.desc"
	 * @return 如果进行执行，则返回true；如果不能执行（见上面描述），则返回false
	 * **/
	public boolean sendRequest(IHttpClientInterface cl, String primaryKey, String referenceType){

		boolean canSend = true;
		// Example: needLogin is true and the user is logged out, so the request is stored with
		// needLogin=1 and never touches the network; sendPendingJob picks it up only once a login
		// is seen.
		if(isNeedLogin() && !MemberWrapper.instance().isLogin()){
			// 需要登录而没有登录，保存为离线任务
			canSend = false;
			savePendingRequest(cl, primaryKey, referenceType);
			return false;
		}
		// 尝试联网
		cl.sendRequest();
		// 联网失败，加入队列
		if(cl.isError()){
			// 网络出错
			savePendingRequest(cl, primaryKey, referenceType);
			canSend = false;
		}else{
			if(canSend){
				// 如果进行了网络操作，后续需要对缓存进行修改
				setCacheProxyExpire();
			}
		}
		return canSend;
	}

	/**
	 * 优化缓存数据修正操作：由于当前对象涉及到了缓存数据修正，在成功联网后，修改本地缓存数据
	 */
	public void setCacheProxyExpire() {
		// 修改缓存为失效状态
		setCacheProxyExpire(getRelateCacheApi());
	}

	/**
	 * 优化缓存数据修正操作：由于当前对象涉及到了缓存数据修正，在成功联网后，修改本地缓存数据
	 */
	public void setCacheProxyExpire(Api cacheRelateApi) {
		// Whatever Api is given, including null, is passed straight to CacheProxyDb.
		CacheProxyDb.instance().setExpireForApi(cacheRelateApi);
	}

	/**
	 * 保存一个请求封装的对象
	 * @param cl   准备执行的请求封装
	 * @param primaryKey 主键值，如果没有，传空字符串 ""
	 * @param referenceType  参考上面的方法说明
	 * **/
	public void savePendingRequest(IHttpClientInterface cl, String primaryKey, String referenceType){

		// The master row is written first so its seq is available as pendingType for the detail
		// row.
		int masterSeq = createPendingTypeIfNotExist(cl);
		String sql;
		Object[] args;
		// existPendingRequestKey looks pendingType up again by ns and name, which finds the master
		// row just created or updated.
		boolean exist = existPendingRequestKey(primaryKey);
		
		String method;
		String fields;
		String url;
		
		method = cl.getMethodString();
		fields = cl.getPostFields();
		url = cl.getFinalUrl();
		// With duplicates allowed (the default) every save inserts a new row, even for a repeated
		// key; with duplicates disallowed, every existing row with that key is overwritten
		// instead.
		if(exist && !allowDuplicate()){
			// 存在相同 key 且不允许重复时，更新已有记录
			sql = "update " + kDetailTable + " set fields=?,ref=?,method=?,url=?"
					+ " where pendingType=" + masterSeq + " and key=?";
			args = new Object[]{String.valueOf(fields), String.valueOf(referenceType), String.valueOf(method),
					String.valueOf(url), String.valueOf(primaryKey)};
		}else{
			// insert pendingRequest_det
			sql = "insert into " + kDetailTable +"(pendingType,key,ref,url,method,fields)" + " values " + "(" + masterSeq + ",?,?,?,?,?)";
			args = new Object[]{String.valueOf(primaryKey), String.valueOf(referenceType), String.valueOf(url),
					String.valueOf(method), String.valueOf(fields)};
		}
		// This write is not wrapped in a try, so database errors reach the caller and notifyJob is
		// not reached.
		getDb().execSQL(sql, args);
		// 刷新离线任务
		notifyJob();
	}

	/**
	 * 删除指定的离线任务
	 *
	 * @param seq 详细表中的记录序号
	 *  **/
	public void deletePendingByInnerSeq(int seq) {

		// seq is the detail row's own seq, not the pendingType.
		String sql = "delete from " + kDetailTable + " where seq=" + seq;
		getDb().execSQL(sql);
	}

	/**删除指定键值的离线任务
	 * @param key  删除自定义的KEY，涉及到离线可以限定重复操作
	 *  **/
	public void deletePendingByKey(String key) {

		// Only rows of this api's master row with the given key are removed; the master row itself
		// stays.
		int pendingType = getPendingType();
		// 删除指定的 key
		String sql = "delete from " + kDetailTable + " where pendingType=" + pendingType + " and key=?";
		getDb().execSQL(sql, new Object[]{String.valueOf(key)});
	}

	/**
	 * 删除指定的引用类型
	 * @param referenceType
	 */
	public void deletePendingByReference(String referenceType) {

		int pendingType = getPendingType();
		// 删除指定引用类型的任务
		String sql = "delete from " + kDetailTable + " where pendingType=" + pendingType + " and ref=?";
		getDb().execSQL(sql, new Object[]{String.valueOf(referenceType)});
	}

	/**
	 * 删除当前指定api的所有离线任务
	 */
	public void deleteAllPendingJob() {

		// Details are removed before the master row whose seq they reference.
		int pendingType = getPendingType();
		// 删除该 api 的所有详细任务
		String sql = "delete from " + kDetailTable + " where pendingType=" + pendingType;
		getDb().execSQL(sql);
		// 删除该 api 的主记录
		sql = "delete from " + kMasterTable + " where seq=" + pendingType;
		getDb().execSQL(sql);
	}

	/**
	 * 取回指定api，指定的引用类型的所有离线任务
	 * @return 列表的map对象，主键为数据库字段名称
	 */
	public List<Map<String, Object>> allPendingJob() {

		// A null stored reference type means no ref filter is applied.
		return listPendingJob(getReferenceType(), 0, 0);
	}

	/**
	 * 取回指定api，指定的引用类型的所有离线任务
	 * @param referenceType
	 * @return  列表的map对象，主键为数据库字段名称
	 */
	public List<Map<String, Object>> allPendingJob(String referenceType) {

		return listPendingJob(referenceType, 0, 0);
	}

	/**
	 *
	 * @param page   分页功能的指定页码，从 0 开始
	 * @param pageSize  分页功能的 页面条目，0 表示不分页；按倒序排序；
	 * @return
	 *            返回从大到小的排序网络记录
	 */
	public List<Map<String, Object>> listPendingJobPage(int page, int pageSize) {
		return listPendingJob(getReferenceType(), page, pageSize);
	}

	/**
	 * 获取相关的对象列表
	 * @param referenceType
	 *            按ref进行过滤，如果为空,不进行过滤
	 * @param page
	 *            分页页码，从 0 开始
	 * @param pageSize
	 *            每页条目数，不大于 0 时不分页
	 *
	 * @return 返回按降序排序
	 */
	private List<Map<String, Object>> listPendingJob(String referenceType, int page, int pageSize) {

		// A non-null referenceType is also stored on the instance, so it changes the defaults used
		// later by sendRequest(cl, key), total() and the other list calls.
		if (referenceType != null) {
			setReferenceType(referenceType);
		}

		String limit = "";
		String wc = "";
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(mPendingApi.ns));
		args.add(String.valueOf(mPendingApi.name));
		if (!StringUtils.isEmpty(referenceType)) {
			wc = " and ref=? ";
			args.add(referenceType);
		}
		if (pageSize > 0) {
			// Example: page 2 with pageSize 10 gives "limit 10 offset 20"; pageSize 0 or less
			// returns every row.
			limit = " limit " + pageSize + " offset  " + (page) * pageSize;
		}

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		// 获取不同的任务
		String sql = "select * from " + kMasterTable + "," + kDetailTable + " where pendingType=" + kMasterTable + ".seq and api_ns=?"
				+ " and api_name=? " + wc + " order by " + kDetailTable + ".seq desc " + limit;

		Cursor cursor;
		try {
			cursor = getDb().rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Each map is built by parsing the row's fields column as JSON, so the
						// list holds the stored post fields, not the table columns; an exception
						// stops the loop and returns the rows read so far.
						Json2Std param = new Json2Std(cursor.getString(cursor.getColumnIndex("fields")));
						Map<String, Object> map = param.getResultMap();
						list.add(map);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logger.w(this.getClass(), "" + e.getMessage());
		}
		return list;
	}

	/**
	 * 取回满足给定条件的队列记录总条目数
	 * @return 记录总数
	 */
	public int total() {
		int total = 0;
		String wc = "";
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(mPendingApi.ns));
		args.add(String.valueOf(mPendingApi.name));
		// Null and the empty string both mean no ref filter, matching listPendingJob's empty
		// check.
		if (getReferenceType() != null && !getReferenceType().equals("")) {
			wc = " and ref=? ";
			args.add(getReferenceType());
		}
 		// 获取不同的任务
		String sql = "select count(*) from " + kMasterTable + "," + kDetailTable + " where pendingType=" + kMasterTable + ".seq and api_ns=?"
				+ " and api_name=? " + wc;
		Cursor cursor;
		try {
			cursor = getDb().rawQuery(sql, args.toArray(new String[args.size()]));
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					total = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logger.w(this.getClass(), "" + e.getMessage());
		}
		return total;
	}

	/**
	 * 通知线程执行一些任务
	 * **/
	public void notifyJob() {

		// An empty map is passed as the worker's default parameter.
		Map<String, Object> param = new HashMap<String, Object>();

		WorkerThread workThread = WorkerThread.workerWithName("sendPendingJob");

		ICallbackable cb = new ICallbackable() {

			@Override
			public Object handleCallBack(Message callContext, Message callResult) {
				Map<String, Object> param = (Map<String, Object>) callResult.obj;
				// 执行离线任务
				sendPendingJob(param);
				return null;
			}
		};
		workThread.setJobEntry(new ActionCallBack(cb,null));
		// The worker is set to need the network and to quit once its job is done.
		workThread.setNeedNetwork(true);
		workThread.setQuitOnFinished(true);
		// 执行的时间间隔为 3600
		workThread.setTimeInterval(3600);
		workThread.setDefaultParam(param);
		workThread.startThread();
	}

	/**
	 * 发送所有的离线状态
	 * @param callBackParam
	 *            线程附加的参数
	 * @return 如果全部进行了提交，返回true, 否则返回 false
	 */
	public boolean sendPendingJob(Map<String, Object> callBackParam) {

		// 判断登录情况下，使用那些数据，如果需要登录而没有登录，会保持数据
		boolean isLogined = MemberWrapper.instance().isLogin();
		String sql;
		// Logged out, only master rows with needLogin=0 are replayed; logged in, rows with both 0
		// and 1 are replayed.
		String wc = "0";
		if (isLogined) {
			wc = "0,1";
		}
		Logger.i(this.getClass(), "b0");
		int masterSeq;
		// Every master row is scanned, not only this instance's api, so one call replays the whole
		// queue.
		sql = "select * from " + kMasterTable + " where needLogin in (" + wc + ") ";
		try {
			Logger.i(this.getClass(), "bb0:" + sql);
			Cursor cursor = getDb().rawQuery(sql, null);
			if (cursor != null) {
				// One Api object is reused; its ns and name are overwritten for each master row
				// before use.
				Api theApi = new Api();
				if (cursor.moveToFirst()) {
					do {
						masterSeq = cursor.getInt(cursor.getColumnIndex("seq"));
						// 需要修改缓存状态的Api
						theApi.ns = cursor.getString(cursor.getColumnIndex("cp_api_ns"));
						theApi.name = cursor.getString(cursor.getColumnIndex("cp_api_name"));
						// 加载任务
						String listSql = "select * from " + kDetailTable + " where pendingType=" + masterSeq;
						Cursor detailCursor = null;
						try {
							detailCursor = getDb().rawQuery(listSql, null);
							if (detailCursor != null) {
								if (detailCursor.moveToFirst()) {
									do {
										int seq = detailCursor.getInt(detailCursor.getColumnIndex("seq"));
										String post = detailCursor.getString(detailCursor.getColumnIndex("fields"));
										String method = detailCursor.getString(detailCursor.getColumnIndex("method"));
										String url = detailCursor.getString(detailCursor.getColumnIndex("url"));
										// Each detail row is rebuilt as a new HttpWrapper from its
										// stored url, method and JSON post fields, then sent
										// synchronously.
										HttpWrapper client = new HttpWrapper(url);
										client.setMethod(method);
										client.addPostJsonMap(post);
										// 发送简单的post请求
										client.sendRequest();
										// 如果没有引起系统异常
										if (!client.isError()) {
											// 标记为已发送
											String updsql = "update " + kDetailTable + " set deleted=1 where seq=" + seq;
											getDb().execSQL(updsql);
											// 优化缓存数据修正操作：由于当前对象涉及到了缓存数据修正，在成功联网后，修改本地缓存数据
											setCacheProxyExpire(theApi);
										}
									} while (detailCursor.moveToNext());
								} else {
									// A master row with no detail rows is removed.
									String delsql = "delete from " + kMasterTable + " where seq=" + masterSeq;
									getDb().execSQL(delsql);
								}
							}
						} catch (Exception e) {
							// An error in one master's detail rows ends that master's loop only;
							// the outer loop moves to the next master row.
							Logger.w(this.getClass(), "" + e.getMessage());
						} finally {
							if (detailCursor != null)
								detailCursor.close();
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logger.w(this.getClass(), "" + e.getMessage());
		}
		// 如果项目已经执行，删除他们
		sql = "delete from " + kDetailTable + " where deleted=1";
		getDb().execSQL(sql);
		sql = "select count(*) from " + kDetailTable + " where deleted=0";
		Cursor cursor;
		try {
			cursor = getDb().rawQuery(sql, null);
			if (cursor == null) {
				return false;
			} else if (cursor.moveToFirst() && cursor.getInt(0) == 0) {
				cursor.close();
				// 说明全部发送成功
				return true;
			}
			cursor.close();
		} catch (Exception e) {
			Logger.w(this.getClass(), "" + e.getMessage());
		}
		return false;
	}

	public Api getApi() {
		return mPendingApi;
	}

	public void setApi(Api api) {
		this.mPendingApi = api;
	}

	public String getReferenceType() {
		return mReferenceType;
	}

	public void setReferenceType(String referenceType) {
		this.mReferenceType = referenceType;
	}

	/**
	 * 设置离线任务执行成功后需要设置为失效的缓存 api
	 * @param relateCacheApi
	 */
	public void setRelateCacheApi(Api relateCacheApi) {
		this.mRelateCacheApi = relateCacheApi;
	}

	/**
	 * @return the relateCacheApi
	 */
	public Api getRelateCacheApi() {
		return mRelateCacheApi;
	}

	public boolean isNeedLogin() {
		return mNeedLogin;
	}

	/**
	 * 该请求是否需要登录；需要登录而当前未登录时，请求将保存为离线任务，登录之后再执行
	 * @param accountNeedLogin
	 */
	public void setNeedLogin(boolean accountNeedLogin) {
		this.mNeedLogin = accountNeedLogin;
	}

	/**
	 * 是否允许重复的离线请求；为 false 时，相同 key 的请求会更新已有记录
	 * @param duplicate
	 */
	public void setAllowDuplicate(boolean duplicate) {
		this.mAllowDuplicate = duplicate;
	}

	/**
	 * 是否允许重复的离线请求
	 * @return the allowDuplicate
	 */
	private boolean allowDuplicate() {
		return mAllowDuplicate;
	}

	public interface HttpComplete {
		public void completion(HttpWrapper httpWrapper);
	}

}
