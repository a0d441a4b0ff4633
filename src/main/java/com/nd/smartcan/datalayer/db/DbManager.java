/*
 * Keeps one shared SQLite database for the data layer and builds its tables and indexes from JSON
 * dictionaries. Each table or index dictionary carries a version, and the version last applied is
 * stored in table_dict or index_dict. The schema changes only when the incoming version is missing
 * there or higher. Table updates go from updateTableDict through updateTableDictEach to
 * modifyTableSchema, which either creates the table or diffs it against the stored dictionary in
 * alterTable. A primary key change rebuilds the table in alterTablePrimaryKey. Most SQL failures
 * are logged rather than thrown.
 */
package com.nd.smartcan.datalayer.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.manager.SdkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 数据层SQLite操作类
 */
@SuppressLint("DefaultLocale")
public class DbManager {

	/**
	 * volatile makes the double-checked locking in instance() publish a fully built object to
	 * other threads.
	 */
	private static volatile DbManager mInstance;
	
	/**
	 * 获取操作类实例对象。
	 * @return
	 */
	public static DbManager instance() {
		if (mInstance == null) {
			synchronized (DbManager.class) {
				// The second check stops two threads that both passed the first check from each
				// constructing a manager.
				if (mInstance == null) {
					mInstance = new DbManager();
				}
			}
		}
		return mInstance;

	}
	
	/**
	 * 构造函数
	 */
	public DbManager(){
		// SdkManager must already hold the application. The version is the largest int, and the
		// helper's onCreate and onUpgrade do nothing, so the schema comes only from the
		// dictionaries.
		DBOpenHelper dbHelper = new DBOpenHelper(
				SdkManager.sharedManager().getApp().getApplicationContext(), DBNAME, null,
				Integer.MAX_VALUE);
		try {
			mDb = dbHelper.getWritableDatabase();
		} catch (SQLiteException e) {
			// If the writable open fails, the database is opened read-only. If that also fails,
			// mDb stays null and later calls through it throw.
			try {
				mDb = dbHelper.getReadableDatabase();
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取数据库实例对象。用于SQL操作
	 * 
	 * @return SQLiteDatabase
	 */
	public SQLiteDatabase getDb() {
		// Returns null when both opens in the constructor failed.
		return mDb;
	}

	private SQLiteDatabase mDb ;
	private static final String DBNAME = "datalayer.db";
	
	private static class DBOpenHelper extends SQLiteOpenHelper {
		public DBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase _db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {

		}
	}
	
	/**
	 * 判断某张表中是否存在某列
	 * @param db
	 * @param table
	 * @param column
	 * @return
	 */
	public static boolean existColumn(SQLiteDatabase db,String table,String column){
		// Reads the CREATE statement that SQLite stores for the table. With no such table there is
		// no row, and the result is false.
		Cursor res = db.rawQuery("SELECT sql FROM sqlite_master where type='table' and name=?",new String[]{table});
		if(res!=null&&res.moveToFirst()){
			String  sql = res.getString(0);
			res.close();
			// A textual match on the stored CREATE text: the column name, after "(", "," or a space,
			// followed by a space.
			return Pattern.compile("[(,\\s]"+Pattern.quote(column)+" ").matcher(sql).find();
		}else{
			if(res!=null)
			   res.close();
			return false;
		}
	}
	
	/**
	 * 读取数据库表创建字典
	 * @param table	表名
	 * @return	创建字典
	 */
	private List<List<String>> dictForTable(String table){
		// Returns the column entries saved for the table by updateTableDictEach. When there is no
		// row or any error, the list is empty, so alterTable treats every column as new.
		List<List<String>> list = new ArrayList<List<String>>();
		
		StringBuffer sql = new StringBuffer();
		sql.append("select data from table_dict where tableName=?");
		try {
			Cursor cursor = mDb.rawQuery(sql.toString(), new String[]{table});
			if(cursor!=null&&cursor.moveToFirst()){
				Json2Std jsonData = new Json2Std(cursor.getString(0));
				for(int i = 0 ; i <jsonData.getResultArray().size();i++)	{
					list.add((List<String>)jsonData.getResultArray().get(i));
				}
			}
			cursor.close();
		} catch (Exception e) {
			Logger.w(getClass(), e.getMessage()+"");
		}
				
		return list;
	}
	
	/**
	 * 读取表创建字典，修改创建表
	 * @param dict
	 *   表创建字典，JSON数组
	 */
	public void updateTableDict(String dict) {
		// Null or empty input does nothing. A malformed outer array applies nothing. Each element
		// is handled on its own, so one bad table dictionary is logged and the rest still apply.
		try {
			if (StringUtils.isEmpty(dict))
				return;
			JSONArray jsonArray = new JSONArray(dict);
			for (int i = 0; i < jsonArray.length(); i++) {
				updateTableDictEach(jsonArray.get(i).toString());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * 加载单张表的创建字典
	 * @param dict 表创建字典JSON
	 */
	private void updateTableDictEach(String dict){
		
		
		try {
			Json2Std jsonData = new Json2Std(dict);
			String tablename = MapHelper.getStringValueByKey(jsonData.getResultMap(), "tableName", null);
			String version = MapHelper.getStringValueByKey(jsonData.getResultMap(), "version", null);
			// The columns are read twice. The list drives the schema change, and the raw string is
			// what gets saved in table_dict for later diffs.
			List<Object> list = MapHelper.getListByKey(jsonData.getResultMap(), "columns");
			String columns = MapHelper.getStringValueByKey(jsonData.getResultMap(), "columns", null);
			List<List<String>> columnslist = new ArrayList<List<String>>();
			for(int i = 0;i<list.size();i++){
				columnslist.add((List<String>)list.get(i));
			}
			
			StringBuffer sql = new StringBuffer();
			sql.append("select version from table_dict where tableName=?");
			Cursor cursor = null;
			try {
				cursor = mDb.rawQuery(sql.toString(), new String[]{tablename});
				// There is no record for this table yet. The schema change runs before the record
				// is written, so if it throws, no record is stored and the next call tries again.
				if(cursor!=null&&cursor.getCount() == 0){
					Logger.i(getClass(), "1111");
					//不存在表
					modifyTableSchema(tablename,columnslist);
					sql.setLength(0);
					sql.append("insert into table_dict(tableName,data,version) values(?,?,?)");
					Object[] paras = {tablename,columns,version};
					mDb.execSQL(sql.toString(), paras);
				}else if(cursor!=null&&cursor.moveToFirst()){
					int oldVer = cursor.getInt(0);
					//存在表
					if(oldVer<Integer.valueOf(version)){
						modifyTableSchema(tablename,columnslist);
						sql.setLength(0);
						sql.append("update table_dict set data=?,version=? where tableName=?");
						Object[] paras = {columns,version,tablename};
						mDb.execSQL(sql.toString(),paras);
					}
				}
			} catch (Exception e) {
				Logger.w(getClass(), e.getMessage()+"");
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			Logger.w(getClass(), e.getMessage()+"");
		}
		
	}
	
	/**
	 * 创建或者修改表
	 * @param table		表名
	 * @param columnslist	表字段列表
	 */
	private void modifyTableSchema(String table,List<List<String>> columnslist){
		// A table can exist without a dictionary record. It is then altered against an empty old
		// list.
		if(!existTable(table)){
			createTable(table,columnslist);
		}else{
			alterTable(table,columnslist);
		}
	}
	
	/**
	 * 创建表
	 * @param table			表名
	 * @param columnslist	表字段列表
	 */
	private void createTable(String table,List<List<String>> columnslist){
		// Each entry is either [name, type, default], [name, "AUTOINCREMENT"], or ["primary key",
		// columns]. An empty list creates nothing.
		if(columnslist.size() == 0)
			return;
		StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE "+table+" (");
		for(int i = 0 ; i < columnslist.size() ; i++){
			if(columnslist.get(i).get(0).trim().equals("primary key")){
				sql.append(" primary key(" +columnslist.get(i).get(1).toString() + ")");
			}else{
				
				// An AUTOINCREMENT entry becomes an integer primary key column and ignores any
				// default.
				if(columnslist.get(i).get(1).toUpperCase().equals("AUTOINCREMENT")){
					sql.append(columnslist.get(i).get(0).toString())
					   .append(" ")
					   .append(" integer PRIMARY KEY ");
				}else{
					// The default is pasted into the SQL as written, so a text default needs its
					// own quotes.
					sql.append(columnslist.get(i).get(0).toString())
					   .append(" ")
					   .append(columnslist.get(i).get(1).toString())
					   .append(" not null default ")
					   .append(columnslist.get(i).get(2).toString());
				}
				// Example: [["id","AUTOINCREMENT"],["name","text","''"]] gives "CREATE TABLE t (id
				// integer PRIMARY KEY ,name text not null default '');".
				if(i!=columnslist.size()-1)
					sql.append(",");
			}
		}
		sql.append(");");
		mDb.execSQL(sql.toString());
		
	}
	
	/**
	 * 修改表
	 * @param table		表名
	 * @param columnslist	表字段列表
	 */
	private void alterTable(String table,List<List<String>> columnslist){
		
		List<List<String>> oldlist = dictForTable(table);
		List<List<String>> newlist = new ArrayList<List<String>>();
		List<List<String>> alterlist = new ArrayList<List<String>>();
		List<List<String>> droplist = new ArrayList<List<String>>();
		boolean isnew = true;
		boolean isdrop = true;
		
		// Entries are matched by their first element. A match whose second element differs goes to
		// alterlist, and an entry with no match goes to newlist. Example: old id and name plus new
		// age gives newlist [age], which becomes "alter table t add age integer  not null default
		// 0".
		for(int i = 0; i < columnslist.size();i++){
			for(int j = 0; j < oldlist.size();j++){
				if(columnslist.get(i).get(0).equals(oldlist.get(j).get(0))){
					if(!columnslist.get(i).get(1).equals(oldlist.get(j).get(1))){
						alterlist.add(columnslist.get(i));
					}
					isnew = false;
					break;
				}
			}
			if(isnew){
				newlist.add(columnslist.get(i));
			}
			isnew = true;
		}
		
		for(int i = 0; i < oldlist.size();i++){
			for(int j = 0; j < columnslist.size();j++){
				if(oldlist.get(i).get(0).equals(columnslist.get(j).get(0))){
					isdrop = false;
					break;
				}
			}
			if(isdrop){
				droplist.add(oldlist.get(i));
			}
			isdrop = true;
		}
		
		// 主键变更时重建表
		if(alterlist.size()>0){
			// A rebuild happens only for a changed entry whose name is "primary key".
			for(int i = 0;i<alterlist.size();i++){
				if(alterlist.get(i).get(0).trim().equals("primary key")){
					alterTablePrimaryKey(table,columnslist);
				}
			}
		}
		
		if(newlist.size()>0){
			for(int i = 0;i<newlist.size();i++){
				StringBuffer sql = new StringBuffer();
				// SQLite cannot add a primary key to a table, so a new one rebuilds it. A rebuild
				// already made the columns that are still new here.
				if(newlist.get(i).get(0).trim().equals("primary key")){
					alterTablePrimaryKey(table,columnslist);
				}else if(!existColumn(mDb,table,newlist.get(i).get(0))){
					sql.append("alter table "+table)
					.append(" add ")
					.append(newlist.get(i).get(0)+" ")
					.append(newlist.get(i).get(1)+" ")
					.append(" not null default "+newlist.get(i).get(2));
					mDb.execSQL(sql.toString());
				}
			}
		}
		
	}
	
	/**
	 * Alter Primary Key of table
	 * 
	 * @param table	table name
	 * @param columnslist	table columns
	 */
	private void alterTablePrimaryKey(String table,List<List<String>> columnslist){
		
		StringBuffer stringBuffer = new StringBuffer();
		for(int i = 0; i < columnslist.size();i++){
			// Only columns the old table has are copied; a column new in this version keeps its
			// default.
			if(!columnslist.get(i).get(0).equalsIgnoreCase("primary key") && existColumn(mDb,table,columnslist.get(i).get(0)))
				stringBuffer.append(",").append(columnslist.get(i).get(0));
		}
		// Removes the leading comma. With no copied columns the buffer is empty and this throws.
		stringBuffer.deleteCharAt(0);
		// A random suffix from 0 to 999998 names the temporary copy, so a fixed name cannot clash
		// with one left behind earlier.
		Random random = new Random();
		int i = random.nextInt(999999);
		String tempTable = "DbDictTemp"+i;
		StringBuffer sql = new StringBuffer();
		// The order is rename, recreate with the new list, copy rows, then drop, in one
		// transaction, so a failed step leaves the table and its rows as they were.
		mDb.beginTransaction();
		try {
			sql.append("alter table "+table+" rename to "+tempTable);
			mDb.execSQL(sql.toString());		
		
			createTable(table,columnslist);		
			sql.setLength(0);
			// Example: with id and name copied, this runs "insert into t (id,name) select id,name
			// from DbDictTemp42".
			sql.append("insert into "+table+" ("+stringBuffer.toString()+") select "+stringBuffer.toString()+" from "+tempTable);
			mDb.execSQL(sql.toString());
		
			sql.setLength(0);
			sql.append("drop table "+tempTable);
			mDb.execSQL(sql.toString());
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * 加载索引创建字典
	 * @param dict	索引创建字典JSON
	 */
	public void updateIndexDict(String dict){
		// Works like updateTableDictEach, but for one index per call. The columns string is
		// inserted between the parentheses of CREATE INDEX, for example "name,age".
		Json2Std jsonData = new Json2Std(dict);
		String indexName = MapHelper.getStringValueByKey(jsonData.getResultMap(), "indexName", null);
		String tableName = MapHelper.getStringValueByKey(jsonData.getResultMap(), "tableName", null);
		String version = MapHelper.getStringValueByKey(jsonData.getResultMap(), "version", null);
		String columns = MapHelper.getStringValueByKey(jsonData.getResultMap(), "columns", null);
		
		StringBuffer sql = new StringBuffer();
		sql.append("select version from index_dict where indexName=?");
		try {
			Cursor cursor = mDb.rawQuery(sql.toString(), new String[]{indexName});
			if(cursor!=null&&cursor.getCount() == 0){
				//不存在索引
				modifyIndex(indexName,tableName,columns);
				sql.setLength(0);
				sql.append("insert into index_dict(indexName,tableName,columns,version) values(?,?,?,?)");
				Object[] paras = {indexName,tableName,columns,version};
				mDb.execSQL(sql.toString(), paras);
			}else if(cursor!=null&&cursor.moveToFirst()){
				// The stored and incoming versions are compared the same way as for tables. A
				// higher incoming version drops and recreates the index.
				int oldVer = cursor.getInt(0);
				//存在索引
				if(oldVer<Integer.valueOf(version)){
					modifyIndex(indexName,tableName,columns);
					sql.setLength(0);
					sql.append("update index_dict set columns=?,version=?,tableName=? where indexName=?");
					Object[] paras = {columns,version,tableName,indexName};
					mDb.execSQL(sql.toString(), paras);
				}
			}
			cursor.close();
		} catch (Exception e) {
			Logger.w(getClass(), e.getMessage()+"");
		}
	}
	
	/**
	 * The old index is dropped first so a changed definition replaces it, and a failed drop is
	 * only logged. modifyIndex logs a failed create and does not throw, so the caller still writes
	 * the index_dict record.
	 */
	private void modifyIndex(String indexname,String tablename,String columns){
		
		//删除已有索引，不存在时忽略
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("drop index "+indexname);
			mDb.execSQL(sql.toString());
		} catch (Exception e) {
			Logger.i(getClass(), indexname+" not exist index .");
		}
		
	 
		//创建索引
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("create index "+indexname+"").append(" on "+tablename)
			   .append(" ("+columns+")");
			mDb.execSQL(sql.toString());
		} catch (Exception e) {
			Logger.w(getClass(), e.getMessage()+"");
		}
	}
	
	/**
	 * 判断某张表是否存在
	 * @param tableName
	 *   表名
	 * @return 是否存在表
	 *   true：存在
	 *   false:不存在
	 */
	public boolean existTable(String tableName){
		
		// COUNT(*) always gives one row, and a count of 0 means the table is absent.
		Cursor res = mDb.rawQuery("SELECT COUNT(*) FROM sqlite_master where type='table' and name=?", new String[]{tableName});
		if(res!=null&&res.moveToFirst()&&res.getInt(0) == 0){
			res.close();
			Logger.i(DbManager.class, "no table:"+tableName);
			return false;
		}else{
			if(res!=null)
				res.close();
			Logger.i(DbManager.class, "has table:"+tableName);
			return true;
		}
	}
	
	/**
	 * Queries the database passed in rather than mDb, in the same way as existColumn.
	 */
	public boolean existIndex(SQLiteDatabase db,String indexName){
		
		Cursor res = db.rawQuery("SELECT COUNT(*) FROM sqlite_master where type='index' and name=?",new String[]{indexName});
		if(res!=null&&res.moveToFirst()&&res.getInt(0) == 0){
			res.close();
			Logger.w(DbManager.class, "no index:"+indexName);
			return false;
		}else{
			if(res!=null)
				res.close();
			Logger.w(DbManager.class, "has index:"+indexName);
			return true;
		}
	
	}
}
