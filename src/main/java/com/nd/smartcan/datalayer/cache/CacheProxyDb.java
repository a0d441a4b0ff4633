/*
 * Caches API responses in the shared SQLite database that DbManager supplies. Single-record
 * responses go into cp_detail_cache, keyed by their request string. A list response is split three
 * ways: a master row in cp_list_request_mstr for each request, last_seq and page; one row per
 * record in a per-API table named cache_<ns>_<name>; and link rows in cp_list_requestd_det that
 * record the order. The per-API table is created and widened on the fly from the first record, and
 * nested maps and lists are stored as JSON text behind marker prefixes that the read paths strip
 * and parse back. Most public methods run under mSyncLock and turn SQL failures into a log line
 * plus an empty, false, null or zero result.
 */
package com.nd.smartcan.datalayer.cache;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.JsonUtils;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.LogHandler;
import com.nd.smartcan.datalayer.db.DbConfManager;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.datalayer.tools.MemberWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Every row an instance writes carries its own entity id, so several entities can share one set of
 * tables; instance() hands out the instance for entity 0.
 */
@SuppressLint({"DefaultLocale","UseSparseArrays"})
public final class CacheProxyDb {


	// Guards this instance's statements. It belongs to the instance, so instances with different
	// entity ids do not block each other through it.
	final Lock mSyncLock = new ReentrantLock(); 
	
	// These four are column names that detailCacheField and listCacheField splice into a select,
	// so each must stay an exact column name of the cache tables.
	public static  String kNdCacheFieldData="data";
	public static  String kNdCacheFieldTick="tick";
	public static  String kNdCacheFieldGlobalVar="global";
	public static  String kNdCacheFieldExpire="expire";
	
	// Keys of the global-variable map saved with a list request; updateListCache writes _last_seq
	// into that map before storing it.
	public final static String kNdGlobalFieldTotal="_total";
	public final static String kNdGlobalFieldLastSeq="_last_seq";
	
	
	
	// Goes into the entity_id and _entity_id columns and limits most deletes to this instance's
	// rows.
	private int mEntityId=0;
	// Text values that start with one of these two markers are JSON of a map or of a list; readers
	// test the list marker first and parse the remainder.
	private static final String CACHE_MAP_TRANSLATED_PREFIX = "™™™™";
	private static final String CACHE_LIST_TRANSLATED_PREFIX = "©©©";
	// mInstance is the lazily created entity-0 instance; mInstanceMap is created on first use by
	// either map accessor and holds other instances by entity id.
	private static CacheProxyDb mInstance=null;
	private static Map<Integer, CacheProxyDb> mInstanceMap = null;
	
	// The second null check inside the class lock stops two threads that both saw null from each
	// building an instance.
	public static CacheProxyDb instance()
	{
		if(mInstance==null)
		{
			synchronized(CacheProxyDb.class){
				if(mInstance==null){
					mInstance=new CacheProxyDb(0);
				}
			}	
		}
		return mInstance;
	}
	
	// Stores the entity id, then hands the table definitions to DbConfManager. Every construction
	// repeats this registration.
	private CacheProxyDb(int entityid)
	{
		mEntityId=entityid;
		// A JSON array of table definitions, each giving a name, a version, a list of column
		// triples (name, type, default) and optional indexes. This class queries only
		// cp_list_request_mstr, cp_list_requestd_det, cp_detail_cache, cp_req_dict and cp_inform.
		DbConfManager.shareInstance().updateTable("[\n {\"table_name\":\"cp_list_request_mstr\",\n   \"version\":20141216,\n   \"columns\":[\n\t[\"req\",\"AUTOINCREMENT\",\"0\"],\n\t[\"entity_id\",\"int\",\"0\"],\n\t[\"api_ns\",\"varchar\",\"''\"],\n\t[\"api_name\",\"varchar\",\"''\"],\n\t[\"request\",\"varchar\",\"''\"],\n\t[\"page\",\"int\",\"0\"],\n\t[\"last_seq\",\"varchar\",\"0\"],\n\t[\"global\",\"varchar\",\"0\"],\n\t[\"expire\",\"int\",\"0\"],\n\t[\"tick\",\"int\",\"0\"],\n\t[\"_member_id\",\"int\",\"0\"]\n\t],\n   \"index\":[\n        {\"name\":\"list_request_cache\",\n        \"version\":20140610,\n        \"columns\":\"entity_id,api_ns,api_name\"\n        },\n        {\"name\":\"list_request_expire\",\n        \"version\":20140610,\n        \"columns\":\"expire\"\n        },\n        {\"name\":\"list_request_key\",\n        \"version\":20130523,\n        \"columns\":\"request\"\n        }\n        ]\n  },\n {\"table_name\":\"cp_list_requestd_det\",\n   \"version\":20140523,\n   \"columns\":[\n\t[\"request_seq\",\"int\",\"0\"],\n\t[\"cache_seq\",\"int\",\"0\"],\n\t[\"list_order\",\"int\",\"0\"],\n\t[\"primary key\",\"request_seq,cache_seq\",\"\"]\n\t]\n  },\n {\"table_name\":\"cp_detail_cache\",\n   \"version\":20140616,\n   \"columns\":[\n\t[\"request\",\"varchar\",\"''\"],\n\t[\"entity_id\",\"int\",\"0\"],\n\t[\"member_id\",\"int\",\"0\"],\n\t[\"api_ns\",\"varchar\",\"''\"],\n\t[\"api_name\",\"varchar\",\"''\"],\n\t[\"key\",\"int\",\"0\"],\n\t[\"data\",\"text\",\"''\"],\n\t[\"expire\",\"int\",\"0\"],\n\t[\"tick\",\"int\",\"0\"],\n\t[\"primary key\",\"request\",\"\"]\n\t],\n   \"index\":[\n        {\"name\":\"detail_cache_key\",\n        \"version\":20140523,\n        \"columns\":\"entity_id,api_ns,api_name,key\"\n        },\n        {\"name\":\"detail_cache_expire\",\n        \"version\":20140523,\n        \"columns\":\"expire\"\n        }\n        ]\n  },\n {\"table_name\":\"cp_req_dict\",\n   \"version\":20140523,\n   \"columns\":[\n\t[\"api_ns\",\"varchar\",\"''\"],\n\t[\"api_name\",\"varchar\",\"''\"],\n\t[\"key_field\",\"varchar\",\"''\"],\n\t[\"primary key\",\"api_ns,api_name\",\"\"]\n\t]\n  },\n {\"table_name\":\"cp_inform\",\n   \"version\":20140523,\n   \"columns\":[\n\t[\"entity_id\",\"int\",\"0\"],\n\t[\"api_ns\",\"varchar\",\"''\"],\n\t[\"api_name\",\"varchar\",\"''\"],\n\t[\"param\",\"varchar\",\"''\"],\n\t[\"primary key\",\"entity_id,api_ns,api_name\",\"\"]\n\t]\n  },\n {\"table_name\":\"addOns\",\n   \"version\":20140523,\n   \"columns\":[\n\t[\"seq\",\"AUTOINCREMENT\",\"0\"],\n\t[\"name\",\"varchar\",\"''\"],\n\t[\"local_version\",\"varchar\",\"''\"],\n\t[\"latest_version\",\"varchar\",\"''\"],\n\t[\"base_url\",\"varchar\",\"''\"],\n\t[\"stat\",\"int\",\"0\"],\n\t[\"autoinstall\",\"int\",\"0\"],\n\t[\"initialized\",\"int\",\"0\"],\n\t[\"addon_file\",\"varchar\",\"0\"],\n\t[\"added\",\"datetime\",\"(datetime('now', 'localtime'))\"]\n\t]\n  },\n {\"table_name\":\"keymap\",\n   \"version\":20140523,\n   \"columns\":[\n\t[\"entity_id\",\"int\",\"0\"],\n\t[\"plugin\",\"varchar\",\"''\"],\n\t[\"key\",\"varchar\",\"''\"],\n\t[\"value\",\"varchar\",\"''\"],\n\t[\"primary key\",\"entity_id,plugin,key\",\"\"]\n\t]\n  },\n {\"table_name\":\"pendingRequest_mstr\",\n   \"version\":20140524,\n   \"columns\":[\n\t[\"seq\",\"AUTOINCREMENT\",\"0\"],\n\t[\"entity_id\",\"int\",\"0\"],\n\t[\"api_ns\",\"varchar\",\"''\"],\n\t[\"api_name\",\"varchar\",\"''\"],\n\t[\"cp_api_ns\",\"varchar\",\"''\"],\n\t[\"cp_api_name\",\"varchar\",\"''\"],\n\t[\"needLogin\",\"int\",\"0\"]\n\t],\n   \"index\":[\n        {\"name\":\"pendingRequest_index\",\n        \"version\":20140524,\n        \"columns\":\"entity_id,api_ns,api_name\"\n        }\n        ]\n\n  },\n {\"table_name\":\"pendingRequest_det\",\n   \"version\":20141222,\n   \"columns\":[\n\t[\"seq\",\"AUTOINCREMENT\",\"0\"],\n\t[\"pendingType\",\"int\",\"''\"],\n\t[\"key\",\"varchar\",\"'0'\"],\n\t[\"ref\",\"varchar\",\"''\"],\n\t[\"url\",\"varchar\",\"''\"],\n\t[\"fields\",\"text\",\"''\"],\n\t[\"method\",\"varchar\",\"''\"],\n\t[\"deleted\",\"int\",\"0\"],\n\t[\"added\",\"datetime\",\"(datetime('now', 'localtime'))\"]\n\t]\n  }\n]\n\n");
	}

	/**
	 * 获取保存另一个DB的Instance
	 */
	public CacheProxyDb getCacheDbFromMap(int entityId)
	{
		if (mInstanceMap == null)
		{
			mInstanceMap = new HashMap<Integer, CacheProxyDb>();
		}
		// Returns null when no instance was registered for this entity id.
		return mInstanceMap.get(entityId);
	}
	
	/**
	 * 存储另一个DB 的Instance
	 */
	public void addCacheDbToMap(int entityId, CacheProxyDb instance)
	{
		if (mInstanceMap == null)
		{
			mInstanceMap = new HashMap<Integer, CacheProxyDb>();
		}
		// A later call with the same entity id replaces the instance stored earlier.
		mInstanceMap.put(entityId, instance);
	}
	
	
	// Fetched from DbManager on every call rather than kept in a field.
	private SQLiteDatabase getDb()
	{
		
		return DbManager.instance().getDb();
	}
	
	
	// Returns 1 for a lifetime under 600 seconds and 0 otherwise: 300 gives 1, 600 gives 0.
	public int chkTemporaryYn(long expire)
	{
		int result=0;
		if(expire<600)
		{
			result=1;
		}
		return result;
	}
	
	// Turns a lifetime in seconds into absolute epoch seconds. For example, a current time of
	// 1000000 and an expire of 3600 give 1003600, which isDateExpire later compares against the
	// clock.
	public long expireTime(long expire)
	{
		long current=System.currentTimeMillis()/1000;
		return current+expire;
	}
	
	// "replace into" keys on request, the table's primary key, so writing the same request again
	// overwrites the earlier data, expire and tick. Errors are logged and not passed to the
	// caller.
	public void updateDetailCache(String request,Api api,String key,String data,long expire,long tick)
	{
		mSyncLock.lock();
		expire=expireTime(expire);
		try
		{
			String sql="replace into cp_detail_cache (request,entity_id,member_id,api_ns,api_name,key,data,expire,tick) values(?,?,?,?,?,?,?,?,?)";
			Object[] args={request,mEntityId,memberId(),api.ns,api.name,key,data,expire,tick};
			getDb().execSQL(sql,args);
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
	}
	
	
	// Runs updateDetailCache on an AsyncTask and returns at once; the caller never learns whether
	// the write succeeded.
	@TargetApi(3)
	public void updateDetailCacheAsync(final String request,final Api api,final String key,final String data,final long expire,final long tick)
	{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) 
			{
				try
				{
					updateDetailCache(request, api, key, data, expire, tick);
				}
				catch(Exception e)
				{
					LogHandler.w(this.getClass().getSimpleName(), "getDb().updateDetailCache() error 不影响使用"+e.getMessage());
				}
				return null;
			}
		};
		task.execute();
	}
	
	
	// Stores one page of a list response. It reads expire, tick, page and last seq from reqInfo,
	// finds or creates the master row, writes each record into the per-API table and links it with
	// its position. In increment mode, page and last seq are forced to 0 and "", so every
	// increment accumulates under the same master row. Old links are kept there, and a row that
	// already exists is not refreshed.
	public void updateListCache(String request,Api api,List<Object> data,Map<String, Object> globalVar,Map<String, Object> reqInfo)
	{
		
		
		  long expire=MapHelper.getLongValueByKey(reqInfo, CacheProxy.kInfoFieldExpire,0);
          long tick=MapHelper.getLongValueByKey(reqInfo, CacheProxy.kInfoFieldTick,0);
          int page=MapHelper.getIntValueByKey(reqInfo, CacheProxy.kInfoFieldPage,0);
          String reqLastSeq=MapHelper.getStringValueByKey(reqInfo, CacheProxy.kInfoFieldLastSeq,"");
          // reqInfo must hold the increment flag as a Boolean; a missing key fails on unboxing
          // here, before the lock is taken.
          boolean incrementMode=(Boolean) reqInfo.get(CacheProxy.kInfoFieldIncrementMode);
          if(incrementMode)
          {
              reqLastSeq="";
              page=0;
          }
          String keyField=MapHelper.getStringValueByKey(reqInfo, CacheProxy.kInfoFieldKeyField,"");
          String sortField=MapHelper.getStringValueByKey(reqInfo, CacheProxy.kInfoFieldSortField,"");
          String lastSeq="";
          // lastSeq is the sort-field value of the last record. With sortField "id" and a last
          // record whose id is 57, it becomes "57"; a record without the field gives "0".
          if(StringUtils.isEmpty(sortField)|| data==null || (data.size()==0))
          {
              lastSeq="";
          }
          else
          {
        	  @SuppressWarnings("unchecked")
        	  Map<String, Object>lastRecord=(Map<String, Object>) data.get(data.size()-1);
              lastSeq=MapHelper.getStringValueByKey(lastRecord, sortField,"0");
          }
		
          // Writes into the caller's map, so globalVar must not be null and keeps the added
          // _last_seq afterwards.
          globalVar.put(kNdGlobalFieldLastSeq, lastSeq);
          
          JSONObject jsonObject = new JSONObject(globalVar);
          String globalString = jsonObject.toString();
		
		mSyncLock.lock();
		expire=expireTime(expire);	
		try
		{
			// A full refresh of the first page deletes every page stored for this request, so
			// later pages from an older listing cannot mix with the new one.
			if(!incrementMode&&(page==0))
				deleteListCacheWithRequest(request);
			
			// Finds the master row for this exact request, last seq and page. Unlike the readers,
			// it does not filter by member id.
			String sql="select req from cp_list_request_mstr where request=? and last_seq=? and page="+page;
			 Cursor res=getDb().rawQuery(sql,new String[]{String.valueOf(request),String.valueOf(reqLastSeq)});
			 int requestSeq=0;
			 if(res!=null)
			 {
				 if(res.moveToFirst())
				 {
					 requestSeq=res.getInt(res.getColumnIndex("req"));
					 // On a full refresh of an existing row, its metadata is updated and its old
					 // links dropped; the loop below rebuilds them.
					 if(!incrementMode)
					 {
						 sql="update cp_list_request_mstr set api_ns=?,api_name=?,expire=?,tick=?,global=? where request=? and last_seq=? and page=? ";
						 Object[] args={api.ns,api.name,expire,tick,globalString,request,reqLastSeq,page};
						 getDb().execSQL(sql,args);
						 sql="delete from cp_list_requestd_det where request_seq="+requestSeq;
						 getDb().execSQL(sql);
					 }
				 }
				 else
				 {
					 // A new master row created by an increment stores tick 0.
					 if(incrementMode)
						 tick=0;
					 
					 sql="insert into cp_list_request_mstr (request,last_seq,page,entity_id,api_ns,api_name,expire,tick,global,_member_id) values(?,?,?,?,?,?,?,?,?,?)";
					 Object[] args={request,reqLastSeq,page,mEntityId,api.ns,api.name,expire,tick,globalString,memberId()};
					 getDb().execSQL(sql,args);
					 
					 // Selected again because execSQL returns nothing, and the autoincrement req
					 // is needed to link the records.
					 sql="select req from cp_list_request_mstr where request=? and last_seq=? and page="+page;
					 Cursor rs=getDb().rawQuery(sql,new String[]{String.valueOf(request),String.valueOf(reqLastSeq)});
					 if(rs!=null)
					 {
						 if(rs.moveToFirst())
						 {
							 requestSeq=rs.getInt(rs.getColumnIndex("req"));
						 }
						 rs.close();
					 }
				 }
				 res.close();
			 }
			
			 // The record writes and link inserts share one transaction. The master-row changes
			 // above run before it begins, so a rollback here leaves them in place.
			 if(data!=null)
			{ 
				int order=0;
				getDb().beginTransaction();
                for(int i=0;i<data.size();i++)
                {
                	@SuppressWarnings("unchecked")
                	Map<String, Object> row=(Map<String, Object>) data.get(i);
                	// Table creation, column widening and the key-field index are driven by the
                	// first record only. A later record with extra fields relies on
                	// updateListCacheRow's retry.
                	if(i==0)
                	{
                		checkTableFieldForApi(api, row, keyField);
                		checkKeyField(api,keyField);
                	}
                    // cacheSeq is 0 when the record could not be written.
                    int cacheSeq=updateListCacheRow(row,api,keyField,tick);
                    // A link is inserted only if this request does not already link that record;
                    // order still advances, so three new records get list_order 0, 1 and 2.
                    sql=String.format("select count(*) from cp_list_requestd_det where request_seq=%1$d and cache_seq=%2$d",requestSeq,cacheSeq);
                    Cursor rs=getDb().rawQuery(sql,null);
                    if(rs!=null)
                    {   rs.moveToNext();
                        if(rs.getInt(0)==0)
                        {
                        	sql="insert into cp_list_requestd_det (request_seq,cache_seq,list_order) values(?,?,?)";
                        	Object[] args={requestSeq,cacheSeq,order};
                        	getDb().execSQL(sql,args);
                        }
                        rs.close();
                        order++;
                    }
                }
                // If an exception skips this line, endTransaction in the finally block rolls back
                // every record write and link of this call.
                getDb().setTransactionSuccessful();
			}
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			if(data!=null)
			{
				try
				{
					// A failure in endTransaction is caught on its own so that the lock below is
					// always released.
					getDb().endTransaction();
				}
				catch(Exception e)
				{
					LogHandler.w(this.getClass().getSimpleName(), "getDb().endTransaction() error 不影响使用"+e.getMessage());
				}
			}
			mSyncLock.unlock();
		}
	}
	
	
	
	@TargetApi(3)
	public void updateListCacheAsync(final String request,final Api api,final List<Object> data,final Map<String, Object> globalVar,final Map<String, Object> reqInfo)
	{
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void,Void,Void>(){
			@Override
			protected Void doInBackground(Void... params) 
			{
				try
				{
					updateListCache(request,api,data,globalVar,reqInfo);
				}
				catch(Exception e)
				{
					LogHandler.w(this.getClass().getSimpleName(), "getDb().updateListCache() error 不影响使用"+e.getMessage());
				}
				return null;
			}
		};
		task.execute();
	}
	
	
	
	// Writes one record. If SQLite rejects it, for example because a column is missing, it widens
	// the table from this record and tries once more. Because the first attempt already turned
	// maps and lists in the record into prefixed strings, the retry sizes those columns as
	// varchar. Returns 0 if the retry also fails.
	private int updateListCacheRow(Map<String, Object> row,Api api,String keyField,long tick)
	{
		String tableName=tableNameForApi(api);
		try
		{
		    return updateListCacheTable(row,tick,tableName,keyField);
		}
		catch(SQLiteException e)
		{
			checkTableFieldForApi(api,row,keyField);
		    try
		    {
		       return updateListCacheTable(row,tick,tableName,keyField);
		    } catch (Exception e1)
		    { 
		       e1.printStackTrace();
		    }
		}
		return 0;
	}
	
	
	
	// Upserts one record into the per-API table and returns its _cache_seq. With a key field, it
	// updates the row that has the same key for this entity; otherwise it inserts. It changes the
	// caller's map in place, replacing map and list values with prefixed JSON text.
	private int updateListCacheTable(Map<String, Object> row,long tick,String tableName,String keyField) throws SQLiteException
	{
		// The key array is taken once so that the puts below do not iterate the live key set, and
		// so that both SQL builders below visit the fields in the same order.
		String[] fields=row.keySet().toArray(new String[0]);
		for (String field : fields) 
		{
			Object val = row.get(field);
			if(val instanceof java.util.Map<?, ?>)
			{
				 try
				 {
					 String rawvalue=JsonUtils.map2jsonStr((Map<String, Object>) val);	
					 rawvalue=CACHE_MAP_TRANSLATED_PREFIX+rawvalue;
					 row.put(field, rawvalue);
				 }
				 catch(Exception e)
				 {
					 // If the conversion fails, the plain toString is stored without a prefix, so
					 // it reads back as an ordinary string.
					 row.put(field, val.toString());
					 Logger.w(this.getClass(), e.getMessage()+"");
				 }
			} else if (val instanceof java.util.List<?>) {
				try{
					 String rawvalue=JsonUtils.obj2json(val);
					 rawvalue=CACHE_LIST_TRANSLATED_PREFIX+rawvalue;
					 row.put(field, rawvalue);
				 }
				 catch(Exception e)
				 {
					 row.put(field, val.toString());
					 Logger.w(this.getClass(), e.getMessage()+"");
				 }
			}
		}
		try
		{
			 String sql;
			 String keyValue="";
			 if(!StringUtils.isEmpty(keyField))
			 {
				 // The record must hold the key field; a null value throws here, the generic catch
				 // below logs it, and the method returns 0.
				 keyValue=row.get(keyField).toString();
				 sql=String.format("select _cache_seq from %1$s where _entity_id=%2$d and %3$s=?",tableName,mEntityId,keyField);

				 Cursor res=getDb().rawQuery(sql,new String[]{keyValue});
				 if(res!=null)
				 {
					 if(res.moveToFirst())
					 {
						 int cacheSeq=res.getInt(0);
						 res.close();
						 StringBuffer upd=new StringBuffer();
						 upd.append(String.format("update %1$s set _member_id=?,_key=?,",tableName));
						
						 // Holds the member id, the key and then one value per field, matching the
						 // placeholders appended in the same field order, so its length is the
						 // field count plus 2.
						 Object[] o=new Object[row.size()+2];
						 o[0]=String.valueOf(memberId());
						 o[1]=keyValue;
						 int i=2;
						 for(String field:fields)
						 {
							 upd.append(toDbField(field)+"=?,");
							 o[i]=row.get(field);
							 i++;
						 }
						 upd.append(String.format("_tick='%1$d' where _cache_seq=%2$d",tick,cacheSeq));
						
						 Logger.i(this.getClass(), upd.toString());
						 getDb().execSQL(upd.toString(),o);						 
						 return cacheSeq;
					 }
					 res.close();
				 }
			 }
			 
			 // Reached when no key field is set, in which case every call inserts a new row with
			 // an empty _key, or when no row has this key yet.
			 StringBuffer ins=new StringBuffer();
			 ins.append(String.format("insert into %1$s (_entity_id,_member_id,_key,",tableName));
			 StringBuffer values=new StringBuffer();
			 values.append(String.format(" values (%1$d,?,?,",mEntityId));

			 Object[] o=new Object[row.size()+2];
			 o[0]=String.valueOf(memberId());
			 o[1]=keyValue;
			 int i=2;
			 for(String field:fields)
			 {
				 ins.append(toDbField(field)+",");
				 values.append("?,");
				 o[i]=row.get(field);
				 i++;
			 }
			 ins.append("_tick)");
			 values.append(tick+")");
			 ins.append(values);
			
			 Logger.d(this.getClass(), ins.toString());
			 getDb().execSQL(ins.toString(),o);
			 
			 //取当前最大值
			  Cursor cursor = getDb().rawQuery("select last_insert_rowid() from " +tableName, null);
			  if (cursor == null) {
			    return 0;
			  }
			  if (cursor.moveToFirst()) {
			     int seq=cursor.getInt(0);
			     cursor.close();
			     return seq;
			  }
			  cursor.close();
			  Logger.e(this.getClass(), "no rowid found");
		}
		catch(SQLiteException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		return 0;
	}
	
	// Returns the per-API table name and creates the table only if it is missing. The table has
	// bookkeeping columns first, then one column for each record field, typed by guessDict, plus
	// an index on _entity_id and _key.
	private String cacheTableForApi(Api api, Map<String, Object> row,String keyField)
	{
		String tableName=tableNameForApi(api);
		if(DbManager.instance().existTable(tableName))
		   return tableName;
		
		Map<String, String> dict=guessDict(row);
		StringBuffer sql=new StringBuffer();
		sql.append(String.format("create table %1$s (_cache_seq INTEGER PRIMARY KEY AUTOINCREMENT ,_entity_id int not null default 0,_member_id int not null default 0,_key varchar not null default 0,_last_update timestamp not null default (datetime('now', 'localtime')),_tick int not null default 0,",tableName));
		String type="";
		Set<String> fields = dict.keySet();
		for(String field:fields)
		{
			type=dict.get(field);
			sql.append(String.format(" %1$s %2$s default null,",field,type));
		}
		// Drops the trailing comma left by the column loop before closing the column list.
		String create=sql.substring(0,sql.length()-1)+")";
		Logger.d(this.getClass(), create);
		getDb().execSQL(create);
		
		String index="create index if not exists "+tableName+"_key on "+tableName+"(_entity_id,_key)";
		Logger.d(this.getClass(), index);
		getDb().execSQL(index);
		return tableName;
	}
	
	// Creates the table if it is missing; otherwise adds any column the record has that the table
	// lacks. Existing columns are never retyped or removed.
	private String checkTableFieldForApi(Api api, Map<String, Object> row,String keyField)
	{
		String tableName=tableNameForApi(api);
		if(!DbManager.instance().existTable(tableName))
		   return cacheTableForApi(api,row,keyField);
		
		Map<String, String> dict=guessDict(row);
		Set<String> keys=dict.keySet();
		for(String field:keys)
		{
			boolean exist=DbManager.existColumn(getDb(), tableName, field);
			if(!exist)
			{
				StringBuffer sql=new StringBuffer();
				sql.append("alter table "+tableName+" add ").append(field+" ").append(dict.get(field)+" default null");
				Logger.i(this.getClass(), sql.toString());
				getDb().execSQL(sql.toString());
			}
		}
		return tableName;
	}
	
	// Runs only when the key field differs, ignoring case, from the one recorded in cp_req_dict.
	// It drops the old unique index, deletes every row of the per-API table for all entities,
	// builds a unique index on _entity_id plus the new key, and records the new key field.
	private void checkKeyField(Api api,String keyField)
	{
		if(StringUtils.isEmpty(keyField))
			return;
		
		String oldKey=getKeyField(api);
		if(keyField.equalsIgnoreCase(oldKey))
			return;
		
		String tableName=tableNameForApi(api);
		String sql;
		if(!StringUtils.isEmpty(oldKey))
		{
		   sql="drop index "+tableName+"_i_"+oldKey;
		   getDb().execSQL(sql);
		}
		
		sql="delete from "+tableName;	
		getDb().execSQL(sql);
		
		// Because this index is unique, a second row with the same key for the same entity would
		// fail; updateListCacheTable avoids that by looking the key up before inserting.
		sql="create unique index if not exists "+tableName+"_i_"+keyField+" on "+tableName+"(_entity_id,"+keyField+" )";
		getDb().execSQL(sql);
		
		sql="replace into cp_req_dict(api_ns,api_name,key_field) values(?,?,?) ";
		Object[] args={api.ns,api.name,keyField};
		getDb().execSQL(sql,args);
	}
	
	
	// Returns "" when no key field has been recorded for this API.
	private String getKeyField(Api api)
	{
		String sql="select key_field from cp_req_dict where api_ns=? and api_name=?";
		Cursor res=getDb().rawQuery(sql,new String[]{String.valueOf(api.ns),String.valueOf(api.name)});
		if(res!=null)
		{
			if(res.moveToNext())
			{
				String key=res.getString(0);
				res.close();
				return key;
			}
			res.close();
		}
		return "";
	}
	
	// Sets the tick on every page and last-seq variant of the request; the value is stored as
	// given, not converted.
	public void updateTickforListRequest(long tick,String request)
	{
		mSyncLock.lock();
		try{
		  String sql="update cp_list_request_mstr set tick="+tick+" where request=?";
		  getDb().execSQL(sql,new Object[]{request});
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
	}
	
	public void updateExpireforList(long expire,Api api)
	{
		updateExpire("cp_list_request_mstr",expire,api);
	}
	
	public void updateExpireforDetail(long expire,Api api)
	{
		updateExpire("cp_detail_cache",expire,api);
	}
	
	public void updateExpireforListRequest(long expire,String request)
	{
		updateExpire("cp_list_request_mstr",expire,request);
	}
	
	public void updateExpireforDetailRequest(long expire,String request)
	{
		updateExpire("cp_detail_cache",expire,request);
	}
	
	// expire arrives as a lifetime in seconds and is stored as an absolute time; all rows with
	// this request are updated.
	private void updateExpire(String table,long expire,String request)
	{
		mSyncLock.lock();
		expire=expireTime(expire);
		try
		{
			String sql="update "+table+" set expire="+expire+" where request=?";
			getDb().execSQL(sql,new Object[]{request});
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
	}
	
	
	// Updates every row of this API in the given table, whatever its entity id.
	private void updateExpire(String table,long expire,Api api)
	{
		mSyncLock.lock();
		expire=expireTime(expire);

		try{
			 String sql="update "+table+" set expire="+expire+"  where api_ns=? and api_name=?";
			 getDb().execSQL(sql,new Object[]{api.ns,api.name});
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
	}
	
	// Counts only rows written under the current member id, while detailCacheField reads a row
	// whoever wrote it.
	public boolean existDetailRequest(String request)
	{
		mSyncLock.lock();
		try{
			String sql="select count(*) from cp_detail_cache where request=?"+" and member_id=?";
			Cursor cursor = getDb().rawQuery(sql, new String[]{String.valueOf(request),String.valueOf(memberId())});
			boolean flag=false;
			if(cursor!=null)
			{
				if(cursor.moveToFirst())
				{
					if(cursor.getInt(0)>0)
					{
						flag=true;
					}
				}
				cursor.close();
			}
			return flag;
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
			return false;
		}
		finally
		{
			mSyncLock.unlock();
		}
	}
	
	
	// An expire equal to the current second already counts as expired, and 0 always counts as
	// expired.
	public boolean isDateExpire(long expire)
	{
		long now=System.currentTimeMillis()/1000;
		return expire<=now;
	}
	
	// When no row exists, detailCacheField returns "", Long.valueOf throws on it, and the request
	// counts as expired; a null column value also counts as expired.
	public boolean detailRequestExpired(String request)
	{
		String expire=detailCacheField(kNdCacheFieldExpire,request,null,"0");	
		if(expire==null)
			return true;
		
		try{
			long expiretime=Long.valueOf(expire);
			return isDateExpire(expiretime);
		}
		catch(Exception e)
		{
			return true;
		}
	}
	
	// Returns "" when the request has no detail row.
	public String tickForDetailRequest(String request)
	{
		return detailCacheField(kNdCacheFieldTick,request,null,"0");
	}
	
	// The client argument is used as the request key.
	public String detailCacheForRequest(String client)
	{
		return detailCacheField(kNdCacheFieldData,client);
	}
	
	public String detailCache(String key,Api api)
	{
		return detailCacheField(kNdCacheFieldData,api,key);
	}
	
	public String detailCacheField(String field,String client)
	{
		return detailCacheField(field,client,null,"0");
	}
	
	public String detailCacheField(String field,Api api,String key)
	{
		return detailCacheField(field,null,api,key);
	}
	
	// A non-null request takes precedence; otherwise the row is looked up by API and key, and only
	// the first match is read. field is spliced into the SQL, so it must be a column name. Returns
	// "" when nothing matches or the query fails.
	public String detailCacheField(String field,String request,Api api,String key)
	{
		mSyncLock.lock();
		String result="";
		try{
			String sql;
			String[] args;
			if(request!=null)
			{
				sql="select "+field+" from cp_detail_cache where request=?";
				args=new String[]{request};
			}
			else
			{
				sql="select "+field+" from cp_detail_cache where api_ns=? and api_name=? and key=?";
				args=new String[]{String.valueOf(api.ns),String.valueOf(api.name),String.valueOf(key)};
			}
			Cursor res=getDb().rawQuery(sql,args);
			if(res!=null)
			{
			  if(res.moveToFirst())
				  result=res.getString(res.getColumnIndex(field));
				res.close();
			}
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
		return result;
	}
	
	// Tests for the exact master row, as updateListCache keys it, for the current member.
	public boolean existListRequest(String request,String lastSeq,int page)
	{
		mSyncLock.lock();
		boolean flag=false;
		try{
			String sql="select count(*) from cp_list_request_mstr where request=? and last_seq=? and page="+page+" and _member_id=?";
			Cursor res=getDb().rawQuery(sql,new String[]{String.valueOf(request),String.valueOf(lastSeq),String.valueOf(memberId())});
			if(res!=null)
			{
				if(res.moveToFirst())
				{
					if(res.getInt(0)>0)
					{
						flag=true;
					}
				}
				res.close();
			}
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
		return flag;
	}
	
	
	// Checks only the master row with last seq "" and page 0, the one that increment mode and
	// first-page refreshes write. No row at all counts as expired.
	public boolean listRequestExpired(String request)
	{
		String expire=listCacheField(kNdCacheFieldExpire,request,"",0);
		if(StringUtils.isEmpty(expire))
			return true;
		try{
			long expiretime=Long.valueOf(expire);
			return isDateExpire(expiretime);
		}
		catch(Exception e)
		{
			return true;
		}
	}
	
	public String tickForListRequest(String request)
	{
		return listCacheField(kNdCacheFieldTick,request,"",0);
	}
	
	public String tickForListRequest(String request,String lastSeq,int page)
	{
		return listCacheField(kNdCacheFieldTick,request,lastSeq,page);
	}
	
	// Parses the stored JSON back into a map; returns null when no row or an empty value is
	// stored.
	public Map<String, Object> globalVarForListRequest(String request,String lastSeq,int page)
	{
		String global=listCacheField(kNdCacheFieldGlobalVar,request,lastSeq,page);
		if(!StringUtils.isEmpty(global))
		{
			Json2Std json=new Json2Std(global);
			return json.getResultMap();
		}
		return null;
	}
	
	// Reads one column of the master row for this request, last seq, page and member; returns ""
	// when there is no such row. field is spliced into the SQL.
	public String listCacheField(String field,String request,String lastSeq,int page)
	{
		mSyncLock.lock();
		String result="";
		try{
			String sql=String.format("select %1$s from cp_list_request_mstr where request=? and last_seq=? and page=%2$d and _member_id=?",field,page);
			Logger.d(this.getClass(), sql);
			Cursor res=getDb().rawQuery(sql,new String[]{String.valueOf(request),String.valueOf(lastSeq),String.valueOf(memberId())});
			if(res!=null)
			{
				if(res.moveToFirst())
				  result=res.getString(res.getColumnIndex(field));
				res.close();
			}
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
		return result;
	}
	
	// Returns the records linked to one master row in list order. When no master row matches,
	// requestSeq is -1, which no link has, so the result is empty.
	public List<Map<String,Object>> arrayOfListRequest(String request,Api api,String lastSeq,int page,int pageSize)
	{
		mSyncLock.lock();
		List<Map<String,Object>> result=new ArrayList<Map<String,Object>>();
		try{
			String sql=String.format("select req from cp_list_request_mstr where request=? and last_seq=? and page=%1$d and _member_id=?",page);
			Cursor res=getDb().rawQuery(sql,new String[]{String.valueOf(request),String.valueOf(lastSeq),String.valueOf(memberId())});
			int requestSeq=0;
			if(res!=null)
			{
				if(res.moveToFirst())
				{
					requestSeq=res.getInt(res.getColumnIndex("req"));
				}
				else
					requestSeq=-1;
				res.close();
			}
			
			String tableName=tableNameForApi(api);
			if(!existCacheTable(tableName))
				return result;
			
			// A pageSize of 0 returns every linked record with no limit.
			if(pageSize!=0)
			    // The rows of one request row are its own page, in list_order from 0.
			    sql=String.format("select %1$s.* from %2$s,cp_list_requestd_det where cache_seq=%3$s._cache_seq and request_seq=%4$d order by list_order limit %5$d",tableName,tableName,tableName,requestSeq,pageSize);
			else
				sql=String.format("select %1$s.* from %2$s,cp_list_requestd_det where cache_seq=%3$s._cache_seq and request_seq=%4$d order by list_order ",tableName,tableName,tableName,requestSeq);
			
			querySqlToList(result, sql);
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
		return result;
	}

	// Appends one map per result row to result; see the overload below.
	private void querySqlToList(
			List<Map<String, Object>> result, String sql)
			throws IOException {
		querySqlToList(result, sql, null);
	}

	// Every column is read as a string, so numbers come back as text. Prefixed values are parsed
	// back into a list or a map, and column names are mapped back through fromDbField, so
	// user__name becomes user.name.
	private void querySqlToList(
			List<Map<String, Object>> result, String sql, String[] args)
			throws IOException {
		Logger.d(this.getClass(), sql);
		Cursor rs=getDb().rawQuery(sql,args);
		if(rs!=null)
		{
			try {
				String fields[]=rs.getColumnNames();
				
				while(rs.moveToNext())
				{
					Map<String, Object> row=new HashMap<String,Object>();
					for(int i=0;i<fields.length;i++)
					{
						String field=fields[i];
						String rawvalue= rs.getString(rs.getColumnIndex(field));	
						Object value;
						if(rawvalue!=null&&rawvalue.startsWith(CACHE_LIST_TRANSLATED_PREFIX))
							value=JsonUtils.json2list(rawvalue.substring(CACHE_LIST_TRANSLATED_PREFIX.length()));
						else if(rawvalue != null&&rawvalue.startsWith(CACHE_MAP_TRANSLATED_PREFIX))
							value= JsonUtils.json2map(rawvalue.substring(CACHE_MAP_TRANSLATED_PREFIX.length())); 
						else
							value=rawvalue;
						
						row.put(fromDbField(field), value);
					}
					
					result.add(row);
				}
			} finally {
				rs.close();
			}
		}
	}
	
	
	
	// Finds a record by its _key in the per-API table without filtering by entity or member, and
	// returns the first match, or null.
	public Map<String, Object> dataForListRequest(String key,Api api)
	{
		mSyncLock.lock();
		Map<String, Object> result=null;
		try{
			String tableName=tableNameForApi(api);
			if(!existCacheTable(tableName))
				return result;
			
			String sql=String.format("select * from %1$s where _key=?",tableName);
			
			List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
			querySqlToList(mapList,sql,new String[]{String.valueOf(key)});
			if (!mapList.isEmpty()) {
				result=mapList.get(0);
			}
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
		return result;
	}

	
	// Clears both the detail and the list cache of this API for this entity.
	public void dictExpire(Api api)
	{
		deleteDetailCache(api);
		deleteListCache(api);
		
	}
	
	
	// keys is spliced into an IN clause, so it must already be a comma-separated SQL list such as
	// 'a','b'. Links are removed before the rows they point to. The "=" subquery compares against
	// only the first req it returns for the request.
	public void deleteListCache(String keys,String request,Api api)
	{
		mSyncLock.lock();
		try
		{
			String tableName=tableNameForApi(api);
			if(!existCacheTable(tableName))
				return;
			
			String sql;
			sql=String.format("delete from cp_list_requestd_det where request_seq=(select req from cp_list_request_mstr where request=?) and cache_seq in ( select _cache_seq from %1$s where _entity_id=%2$d and _key in (%3$s) )",tableName,mEntityId,keys);
			getDb().execSQL(sql,new Object[]{request});
			
			sql=String.format("delete from %1$s where _entity_id=%2$d and _key in (%3$s) ",tableName,mEntityId,keys);
			getDb().execSQL(sql);
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
	}
	
	//not safe
	public void deleteListCacheWithRequest(String request)
	{
		// Links are deleted first because the subquery needs the master rows that the next
		// statement removes. Callers must hold mSyncLock themselves, as updateListCache does.
		String sql="delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where request=?)";
		Logger.d(this.getClass(), "delete expire list cache : "+sql);
		getDb().execSQL(sql,new Object[]{request});
		
		sql="delete from cp_list_request_mstr where request=?";
		Logger.d(this.getClass(), "delete expire list cache : "+sql);
		getDb().execSQL(sql,new Object[]{request});
	}
	
	
	// Removes links, master rows and per-API rows for this entity, in that order. If the per-API
	// table is then empty for all entities, it is dropped, and the next write recreates it from
	// that write's first record.
	public void deleteListCache(Api api)
	{
		mSyncLock.lock();
		try
		{
			String sql=String.format("delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where entity_id=%1$d and api_ns=? and api_name=?)",mEntityId);
			getDb().execSQL(sql,new Object[]{api.ns,api.name});
			
			sql=String.format("delete from cp_list_request_mstr where entity_id=%1$d and api_ns=? and api_name=?",mEntityId);
			getDb().execSQL(sql,new Object[]{api.ns,api.name});
			
			String tableName=tableNameForApi(api);
			if(existCacheTable(tableName))
			{
				sql=String.format("delete from %1$s where _entity_id=%2$d ",tableName,mEntityId);
				getDb().execSQL(sql);
				
				sql=String.format("select count(*) from %1$s ",tableName);
				Cursor res=getDb().rawQuery(sql,null);
				if(res!=null)
				{
					// count(*) always returns exactly one row, so the result of moveToFirst is not
					// checked.
					res.moveToFirst();
					if(res.getInt(0)==0)
					{
						sql=String.format("drop table if exists %1$s ",tableName);
						getDb().execSQL(sql);
					}
					res.close();
				}
			}
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
	}
	
	public void deleteDetailCache(Api api)
	{
		mSyncLock.lock();
		try
		{
		   // Removes only this entity's detail rows for the API.
		   String sql=String.format("delete from cp_detail_cache where entity_id=%1$d and api_ns=? and api_name=?",mEntityId);
		   getDb().execSQL(sql,new Object[]{api.ns,api.name});
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
	}

	// Deletes this entity's records in the per-API table that no remaining master row of that API
	// links to. The caller holds the lock.
	private void deleteUnUsedListCache(Api api,int entityId)
	{
		String tableName=tableNameForApi(api);
		if(existCacheTable(tableName))
		{
			
			String sql=String.format("delete from %1$s where _entity_id=%2$d and _cache_seq not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where entity_id=%3$d and request_seq=cp_list_request_mstr.req and api_ns=? and api_name=?)",tableName,entityId,entityId);
			getDb().execSQL(sql,new Object[]{api.ns,api.name});
		}
	}
	
	// The cutoff is 30*24*3600 = 2592000 seconds before now. Each list request older than that
	// loses its links and master row, and then its API's unlinked records. Afterwards, detail rows
	// older than the cutoff are deleted, but only when the first query returned a cursor.
	public void deleteExpiredTempCache()
	{
		mSyncLock.lock();
		// entries that expired more than 30 days ago
		long expire=System.currentTimeMillis()/1000 - 30*24*3600;
		try
		{
			String sql="select req,entity_id, api_ns, api_name from cp_list_request_mstr where expire<"+ expire;
			Cursor rs=getDb().rawQuery(sql, null);
			// One Api object is reused, overwritten for each expired master row.
			Api theApi=new Api();
			if(rs!=null)
			{
				while(rs.moveToNext())
				{
					int req=rs.getInt(rs.getColumnIndex("req"));
					int entityId=rs.getInt(rs.getColumnIndex("entity_id"));
					theApi.ns=rs.getString(rs.getColumnIndex("api_ns"));
					theApi.name=rs.getString(rs.getColumnIndex("api_name"));
					sql=String.format("delete from cp_list_requestd_det where request_seq=%1$d", req);
					getDb().execSQL(sql);
					sql=String.format("delete from cp_list_request_mstr where req=%1$d", req);
					getDb().execSQL(sql);
					
					deleteUnUsedListCache(theApi,entityId);
				}	
				rs.close();
				
				sql="delete from cp_detail_cache where expire<"+expire;
				getDb().execSQL(sql);
			}
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
	}
	// Builds the per-API table name, so ns "news" and name "list" give cache_news_list.
	public String tableNameForApi(Api api)
	{
		return "cache_"+api.ns+"_"+api.name;
	}

	public boolean existCacheTable(String tableName)
	{
		return DbManager.instance().existTable(tableName);
	}
	
	public boolean existCacheTable(Api api)
	{
		String tableName=tableNameForApi(api);
		return DbManager.instance().existTable(tableName);
	}

	// Maps each field, after dot conversion, to a column type: Integer and Long give int, Double
	// gives double, and anything else, including null, Boolean and prefixed JSON strings, gives
	// varchar.
	public Map<String, String> guessDict(Map<String, Object> row)
	{
		Map<String , String> dict=new HashMap<String, String>();
		Set<String> keys = row.keySet();
		for(String key:keys)
		{
			Object val = row.get(key);
			if(val instanceof Integer || val instanceof Long)
				dict.put(toDbField(key), "int");
			else if(val instanceof Double)
				dict.put(toDbField(key), "double");
			else
				dict.put(toDbField(key), "varchar");
		}
		return dict;

	}
	
	public List<Map<String, Object>> listResultWithCondition(String wc,Api api,int page,int pageSize)
	{
		// Without member restriction or bind arguments.
		return listResultWithCondition(wc,api,false,page,pageSize);
	}
	
	public int listResultCountWithCondition(String wc,Api api,boolean memberRestrict,String... args)
	{
		String result = listResultFieldWithCondition("count(*)", wc, api, memberRestrict, args);
		// An empty result, including a missing table or a failed query, counts as 0.
		return (TextUtils.isEmpty(result) ? 0 : Integer.parseInt(result));
	}
	
	// wc is a raw SQL condition whose ? placeholders are filled from args; an empty wc matches
	// every row. With memberRestrict, rows of the current member and of member 0 both match. It
	// takes no lock. For a plain field with no matching row, getString fails, the catch handles
	// it, and the result is "".
	public String listResultFieldWithCondition(String field,String wc,Api api,boolean memberRestrict,String... args)
	{
		try
		{
			if(StringUtils.isEmpty(wc))
				wc=" 1=1 ";
			
			String memberWc="";
			if(memberRestrict)
				memberWc=String.format(" _member_id in (%1$s,0) and ", memberId());
			
			String tableName=tableNameForApi(api);
			if(!existCacheTable(tableName))
				return "";
			
			String sql=String.format("select %1$s from %2$s where %3$s %4$s ",toDbField(field),tableName,memberWc,wc);
			Cursor rs=getDb().rawQuery(sql,args);
			String result="";
			if(rs!=null)
			{
				rs.moveToNext();
				result=rs.getString(0);
				rs.close();
			} 
			return result;
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
			return "";
		}
	}

	// page is zero-based: page 2 with pageSize 20 gives limit 20 offset 40. A pageSize of 0 drops
	// limit and offset and returns every match. Rows are decoded as in querySqlToList.
	public List<Map<String, Object>> listResultWithCondition(String wc,Api api,boolean memberRestrict,int page,int pageSize,String... args)
	{
		mSyncLock.lock();
		List<Map<String, Object>> result=new ArrayList<Map<String, Object>>();
		try
		{
			if(StringUtils.isEmpty(wc))
				wc=" 1=1 ";
			
			String memberWc="";
			if(memberRestrict)
				memberWc=String.format(" _member_id in (%1$s,0) and ", memberId());
			
			String tableName=tableNameForApi(api);
			if(!existCacheTable(tableName))
				return result;
			
			String sql=String.format("select * from %1$s where %2$s %3$s limit %4$d offset %5$d ",tableName,memberWc,wc,pageSize,(page*pageSize));
			if(pageSize==0)
				sql=String.format("select * from %1$s where  %2$s %3$s",tableName,memberWc,wc);
			
			Logger.d(this.getClass(), sql);
			Cursor rs=getDb().rawQuery(sql,args);
			if(rs!=null)
			{
				try{
				  String fields[]=rs.getColumnNames();
				  while(rs.moveToNext())
				  {
					Map<String, Object> row=new HashMap<String, Object>();
					for(int i=0;i<fields.length;i++)
					{
						String field=fields[i];
						String rawvalue= rs.getString(rs.getColumnIndex(field));	
						Object value;
						if(rawvalue!=null&&rawvalue.startsWith(CACHE_LIST_TRANSLATED_PREFIX))
							value=JsonUtils.json2list(rawvalue.substring(CACHE_LIST_TRANSLATED_PREFIX.length()));
						else if(rawvalue != null&&rawvalue.startsWith(CACHE_MAP_TRANSLATED_PREFIX))
							value= JsonUtils.json2map(rawvalue.substring(CACHE_MAP_TRANSLATED_PREFIX.length())); 
						else
							value=rawvalue;
						
						row.put(fromDbField(field), value);						
					}
					result.add(row);
				  }
				}
				finally
				{
					rs.close();
				}
			}
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
		return result;
	}

	
	// Read from MemberWrapper on every call, so results follow whichever member is current at the
	// time of the call.
	private String memberId()
	{
		return MemberWrapper.instance().getId();
	}
	
	// Sets expire to 0 on this API's list and detail rows for every entity, so they read as
	// expired at once; the rows themselves remain.
	public void setExpireForApi(Api api) {
		mSyncLock.lock();
		try
		{
			String sql="update cp_list_request_mstr set expire=0 where api_ns=? and api_name=?";
			Object[] args={api.ns,api.name};
			getDb().execSQL(sql,args);
			
			sql="update cp_detail_cache set expire=0 where api_ns=? and api_name=?";
			getDb().execSQL(sql,args);
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
		
	}
	
	// Links are removed before the master rows their subquery reads, and then detail rows for
	// every API in the namespace and every entity. Per-API record tables are left in place.
	public void deleteCacheForApiNs(String apiNs)
	{
		mSyncLock.lock();
		try{
			getDb().execSQL("delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where api_ns=?)",new Object[]{apiNs});
			deleteCacheForApiNs("cp_list_request_mstr",apiNs);					
			deleteCacheForApiNs("cp_detail_cache",apiNs);
		    
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
	}
	
	// Runs under the lock held by the public overload.
	private void deleteCacheForApiNs(String tableName,String apiNs)
	{
		String sql="delete from "+tableName+" where api_ns=?";
		getDb().execSQL(sql,new Object[]{apiNs});
	}

	// Updates the param of the row for this API if one exists, otherwise inserts one; entity_id is
	// not bound, so a new row gets the table default.
	public void addInformWithApiNs(Api api,String param) {
		mSyncLock.lock();
		try
		{
			Cursor res;
			res=getDb().rawQuery("select count(*) from cp_inform where api_ns=? and api_name=?", new String[]{String.valueOf(api.ns),String.valueOf(api.name)});
			if(res!=null)
			{
				String sql;
				if(res.moveToFirst()&&res.getInt(0)>0)
				{
					
					sql="update cp_inform set param=? where api_ns=? and api_name=?";
					Object[] args={param, api.ns, api.name};
					Logger.d(this.getClass(), "update:" + sql);
					getDb().execSQL(sql,args);
				}
				else
				{
				    sql="insert into cp_inform(api_ns,api_name,param) values(?,?,?)";
					Object[] args={api.ns,api.name,param};
					Logger.d(this.getClass(), "insert:" + sql);
					getDb().execSQL(sql,args);
				}
				res.close();
			}
        }
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
		
	}

	// Deletes the row for this API whatever its entity id.
	public void deleteInformWithApiNs(Api api) {
		mSyncLock.lock();
		try{
			String sql = "delete from cp_inform where api_ns=? and api_name=?";
			Logger.d(this.getClass(), "delete:" + sql);
			Object[] args={api.ns, api.name};
			getDb().execSQL(sql,args);
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}
	}
	
	// Each returned map has ApiNs, ApiName and Param, where Param is the stored JSON parsed into a
	// map.
	public List<Map<String, Object>>  informList()
	{
		mSyncLock.lock();
		List<Map<String, Object>> result=new ArrayList<Map<String, Object>>();
		try{
	        String sql="select * from cp_inform ";
			Cursor rs=getDb().rawQuery(sql,null);
			if(rs!=null)
			{
				if(rs.moveToFirst())
				{
					do
					{
						Map<String, Object> inform=new HashMap<String, Object>();
						inform.put("ApiNs", rs.getString(rs.getColumnIndex("api_ns")));
						inform.put("ApiName", rs.getString(rs.getColumnIndex("api_name")));
						inform.put("Param", new Json2Std(rs.getString(rs.getColumnIndex("param"))).getResultMap());
						result.add(inform);
					}while(rs.moveToNext());
				}
				rs.close();
			}
		}
		catch(Exception e)
		{
			Logger.w(this.getClass(), e.getMessage()+"");
		}
		finally
		{
			mSyncLock.unlock();
		}	
		return result;
	}
	
	// Dots become double underscores for column names, so a.b is stored as a__b; fromDbField
	// reverses this, so a name that already contained "__" comes back with a dot.
	private String toDbField(String value){
		return value.replace(".", "__");
	}
	
	private String fromDbField(String value){
		return value.replace("__", ".");
	}
}
