/*
 * Maps a subclass's own fields onto one SQLite table named after the subclass's simple class name,
 * so an object can save, load and delete its own row. Each public operation first reflects the
 * declared fields into Column entries holding name, Java type, key flag and current value. It then
 * hands them to the inner Table, which builds SQL or ContentValues from them. Rows are matched by
 * the columns whose names appear in getKeys(), so those fields must hold non-null values before
 * save, load or delete.
 */
package com.zallarix.lib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zallarix.weiyu.utils.db.DBHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DBBase {
	public static final String LOG_TAG="DBBase";
	private DBHelper dbHelper;
	private Table table;
	
	/**
	 * Java simple type name to SQLite column type; fields whose type is not a key here are
	 * skipped, so a boolean or Integer field never becomes a column.
	 */
	private static Map<String,String>typeMap=new HashMap<String,String>();
	
	static{
		typeMap.put("int", "INTEGER");
		typeMap.put("long", "INTEGER");
		typeMap.put("short", "INTEGER");
		typeMap.put("double", "REAL");
		typeMap.put("float", "REAL");
		typeMap.put("String", "TEXT");
	}
	
	/**
	 * The table name is the runtime subclass's simple name, so a class User maps to table User;
	 * columnList stays null until a public operation parses the fields.
	 */
	public DBBase() {
		@SuppressWarnings("unchecked")
		Class<? extends DBBase> cls=(Class<? extends DBBase>) this.getClass();
		dbHelper=DBHelper.getInstance();
		table=new Table();
		table.name=cls.getSimpleName();
	}
	
	/**
	 * Builds one Column per field whose type is in typeMap, in getDeclaredFields order, reading
	 * each current value by reflection; a field whose read fails keeps value null. If no field
	 * matches getKeys(), only an error is logged and the list is still returned, so Table's key
	 * checks later refuse the operation.
	 */
	private List<Column> parseFields(Field[] fields){
		List<Column>_list=new ArrayList<Column>();
		boolean keyOk=false;
		for (Field f:fields){
			// 在typeMap里面的才创建字段
			if (typeMap.get(f.getType().getSimpleName())==null)continue;
			Column column=new Column();
			column.name=f.getName();	
			if (getKeys().contains(column.name)){
				keyOk=true;
				column.isKey=true;
			}else{
				column.isKey=false;
			}
			column.type=f.getType().getSimpleName();
			try {
				// Lets private subclass fields be read.
				f.setAccessible(true);
				column.value=f.get(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			_list.add(column);
		}
		if (!keyOk){
			Log.e(LOG_TAG, "没有指定主键，请检查getKey方法是否返回正确主键！");
		}
		return _list;
	}
	
	/**
	 * Inverse of parseFields: for each declared field, finds the Column with the same name and
	 * parses its value's string form back into the field's type, e.g. an int read as 5 becomes "5"
	 * and then 5 again.
	 */
	private void parseColumn(Field[]fields){
		for (Field f:fields){
			for (Column c:table.columnList){
				if (c.name.equals(f.getName())){
					try {
						f.setAccessible(true);
						if ("int".equals(c.type)){
							f.setInt(this, Integer.parseInt(c.value.toString()));
						}else if ("short".equals(c.type)){
							f.setShort(this, Short.parseShort(c.value.toString()));
						}else if ("long".equals(c.type)){
							f.setLong(this, Long.parseLong(c.value.toString()));
						}else if ("double".equals(c.type)){
							f.setDouble(this, Double.parseDouble(c.value.toString()));
						}else if ("float".equals(c.type)){
							f.setFloat(this, Float.parseFloat(c.value.toString()));
						}else if ("String".equals(c.type)){
							// String fields take null here, while the other branches call toString
							// on the value directly.
							f.set(this, c.value==null?null:c.value.toString());
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}	
			}
		}
	}
	
	/**
	 * 从数据库加载数据，如未存在该表或未存储数据，返回false,
	 * 获取完整的JavaBean属性数据
	 */
	public final boolean loadFromDB(){
		boolean res=false;
		Class<? extends DBBase>cls=this.getClass();
		// Fields are reparsed on every call so the query uses the key values currently set on the
		// object.
		table.columnList=parseFields(cls.getDeclaredFields());
		if (!table.isExist()){
			Log.e(LOG_TAG, "表"+table.name+"不存在!");
		}
		else{
			// query fills the Columns from the row; the fields are overwritten only on success, so
			// a missing row leaves the object unchanged.
			if (table.query()){
				parseColumn(cls.getDeclaredFields());
				res=true;
			}
		}
		if (res){
			Log.i(LOG_TAG, "after load----"+this.toString());
		}
		return res;
	}
	
	/**
	 * Creates the table on first save, then updates when a row with the same key values exists,
	 * otherwise inserts.
	 */
	public final void saveToDB(){
		Class<? extends DBBase>cls=this.getClass();
		table.columnList=parseFields(cls.getDeclaredFields());
		if (!table.isExist()){
			table.create();
		}
		// Returns false when any key value is null, so that case goes to add, which also refuses
		// it.
		if (table.isPrimaryKeyValueExist()){
			table.update();
		}else{
			table.add();
		}
	}
	
	/**
	 * Returns true only when at least one row matched the key values and was removed.
	 */
	public final boolean deleteFromDB(){
		boolean res=false;
		Class<? extends DBBase>cls=this.getClass();
		table.columnList=parseFields(cls.getDeclaredFields());
		if (!table.isExist()){
			Log.e(LOG_TAG, "表"+table.name+"不存在!");
		}
		else{
			res=table.delete();
		}
		return res;
	}
	
	/**
	 * Needs no field parsing, since only the table name is used.
	 */
	public final void dropTable(){
		table.drop();
	}
	
	/**
	 * Names of the fields forming the primary key; a name counts only if it matches a declared
	 * field whose type is in typeMap.
	 */
	abstract public List<String> getKeys();
	
	// 成员的定义
	private class Column {
		public String name;		//名字
		public String type;		//类型
		public boolean isKey;	//是否是主键
		/**
		 * The field's boxed value, or null; after query it holds the value read from the row.
		 */
		public Object value;	//值
		
	}
		
	/**
	 * Non-static inner class, so it reaches dbHelper and typeMap; columnList must be set before
	 * any method except drop.
	 */
	private class Table{				
		public List<Column>columnList;
		public String name;
		
		// 得到主键列表
		private List<Column>getPrimaryColumn(){	
			List<Column>_list=new ArrayList<Column>();
			for (Column c:columnList) {
				if (c.isKey) {
					_list.add(c);
				}
			}
			return _list;
		}
		
		// 检查是否设置了主键
		private boolean checkPrimaryKey(List<Column>primaryColumnList, int type){
			boolean res=false;
			if (primaryColumnList.size()<=0){
				Log.e(LOG_TAG, "没有指定主键，请检查getKey方法是否返回正确主键！");			
			}
			else{
				if (type==0){
					res= true;
				}
				else{
					int i=0;
					for (i=0;i<primaryColumnList.size();i++) {
						if (primaryColumnList.get(i).value==null){
							break;
						}
					}
					if (i<primaryColumnList.size()){
						Log.e(LOG_TAG, "主鍵值为null，请给主键赋值！");
					}
					else{
						res=true;
					}
				}
			}
			return res;
		}
		
		// 建表
		public void create() {
			// With int id and String title, key id, this yields CREATE TABLE IF NOT EXISTS User(id
			// INTEGER,title TEXT,PRIMARY KEY(id)); each column gets a trailing comma because the
			// PRIMARY KEY clause always closes the list.
			String sql = "CREATE TABLE IF NOT EXISTS " + name + "(";

			for (Column c:columnList) {
				sql+=c.name + " " + typeMap.get(c.type);
				sql+=",";
			}
			List<Column>primaryColumnList=getPrimaryColumn();
			sql+="PRIMARY KEY(";
			// Without key columns no SQL runs and the table stays absent.
			if (checkPrimaryKey(primaryColumnList, 0)){
				for (int i = 0; i < primaryColumnList.size(); i++) {
					sql+=primaryColumnList.get(i).name;
					if(i<primaryColumnList.size()-1){
						sql+=",";
					}
				}
				sql+="));";
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				db.execSQL(sql);
				Log.i(LOG_TAG, "DDBase.java,create table,sql===" + sql);
			}
		}

		// 判断数据表为否存在
		public boolean isExist() {
			boolean res=false;
			// A matching row in sqlite_master means the table exists.
			String sql = "SELECT * FROM sqlite_master WHERE type=" + "'table'"
					+ " AND name=" + "'" + name + "'";
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			Cursor c = db.rawQuery(sql, null);
			if (c.getCount() > 0) {
				res=true;
			}
			else{
				res=false;
			}
			c.close();
			Log.i(LOG_TAG, "DDBase.java,isExist table===" + res);
			return res;
		}
		
		// 删表
		public void drop(){
			String sql = "DROP TABLE IF EXISTS " + name;
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL(sql);
			Log.i(LOG_TAG, "DDBase.java,DROP table,sql===" + sql);
		}
		
		// 插入一条记录
		public void add(){
			List<Column>primaryColumnList=getPrimaryColumn();
			if (checkPrimaryKey(primaryColumnList, 1)){
				ContentValues values=new ContentValues();
				// Null values are left out, so those columns get their default; every value is put
				// as a string and SQLite's column affinity converts it.
				for (Column c:columnList){
					if (c.value!=null){
						values.put(c.name, c.value.toString());
					}
				}
				SQLiteDatabase db=dbHelper.getWritableDatabase();
				// insertOrThrow throws SQLException on failure, such as a duplicate key, instead
				// of returning -1.
				db.insertOrThrow(name, "NULL", values);
				Log.i(LOG_TAG, "DDBase.java,add values==" + values.toString());
			}
		}
		
		// 删除一条记录，或多条记录
		public boolean delete(){
			boolean res=false;
			List<Column>primaryColumnList=getPrimaryColumn();
			if (checkPrimaryKey(primaryColumnList, 1)){
				String whereClause = "";
				List<String>whereArgs=new ArrayList<String>();
				// Builds "a=? and b=?" with one argument per key column, in key order.
				for (int i=0;i<primaryColumnList.size();i++) {
					whereClause+=primaryColumnList.get(i).name+"=?";
					whereArgs.add(primaryColumnList.get(i).value.toString());
					if (i<primaryColumnList.size()-1){
						whereClause+=" and ";
					}
				}
				SQLiteDatabase db=dbHelper.getWritableDatabase();
				int row=db.delete(name, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
				if (row>0){
					res=true;
				}
				else{
					res=false;
				}
				Log.i(LOG_TAG, "DDBase.java,delete whereClause==" +whereClause+",whereArgs="+whereArgs);
			}
			return res;
		}
		
		// 更新一条记录
		public boolean update(){
			boolean res=false;
			List<Column>primaryColumnList=getPrimaryColumn();
			if (checkPrimaryKey(primaryColumnList, 1)){
				ContentValues values=new ContentValues();
				// Null-valued fields are left out, so update keeps their stored values.
				for (Column c:columnList){
					if (c.value!=null){
						values.put(c.name, c.value.toString());
					}
				}				
				String whereClause = "";
				List<String>whereArgs=new ArrayList<String>();
				for (int i=0;i<primaryColumnList.size();i++) {
					whereClause+=primaryColumnList.get(i).name+"=?";
					whereArgs.add(primaryColumnList.get(i).value.toString());
					if (i<primaryColumnList.size()-1){
						whereClause+=" and ";
					}
				}
				SQLiteDatabase db=dbHelper.getWritableDatabase();
				int row=db.update(name, values, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
				if (row>0){
					res=true;
				}
				else{
					res=false;
				}
				Log.i(LOG_TAG, "DDBase.java,update values==" + values.toString());
			}			
			return res;
		}
		
		// 得到一条记录
		public boolean query(){
			boolean res=false;
			List<Column>primaryColumnList=getPrimaryColumn();
			if (checkPrimaryKey(primaryColumnList, 1)){			
				String whereClause = "";
				List<String>whereArgs=new ArrayList<String>();
				for (int i=0;i<primaryColumnList.size();i++) {
					whereClause+=primaryColumnList.get(i).name+"=?";
					whereArgs.add(primaryColumnList.get(i).value.toString());
					if (i<primaryColumnList.size()-1){
						whereClause+=" and ";
					}
				}
				SQLiteDatabase db=dbHelper.getWritableDatabase();
				Cursor c= db.query(name, null, whereClause, whereArgs.toArray(new String[whereArgs.size()]), null, null, null);
				// Only the first row is read.
				c.moveToFirst();
				String cc="";
				int n=0;
				if (c.getCount() > 0) {
					for (Column columnNode:columnList){
						n=c.getColumnIndex(columnNode.name);
						// Columns absent from the stored table are skipped, so that Column keeps
						// its parsed value.
						if (n<0){
							continue;
						}
						if ("int".equals(columnNode.type)){
							columnNode.value=c.getInt(n);
						}else if ("short".equals(columnNode.type)){
							columnNode.value=c.getShort(n);
						}else if ("long".equals(columnNode.type)){
							columnNode.value=c.getLong(n);
						}else if ("double".equals(columnNode.type)){
							columnNode.value=c.getDouble(n);
						}else if ("float".equals(columnNode.type)){
							columnNode.value=c.getFloat(n);
						}else if ("String".equals(columnNode.type)){
							columnNode.value=c.getString(n);
						}
						// cc only collects values for the log line.
						cc+=" "+columnNode.value;
					}
					res=true;
				}
				else{
					Log.e(LOG_TAG, "没有数据！");
				}
				c.close();
				Log.i(LOG_TAG, "DDBase.java,query values==" + cc);
			}
			return res;
		}
			
		// 检查主键值是否存在
		public boolean isPrimaryKeyValueExist() {
			boolean res=false;
			List<Column>primaryColumnList=getPrimaryColumn();
			if (checkPrimaryKey(primaryColumnList, 1)){			
				String whereClause = "";
				List<String>whereArgs=new ArrayList<String>();
				for (int i=0;i<primaryColumnList.size();i++) {
					whereClause+=primaryColumnList.get(i).name+"=?";
					whereArgs.add(primaryColumnList.get(i).value.toString());
					if (i<primaryColumnList.size()-1){
						whereClause+=" and ";
					}
				}
				SQLiteDatabase db=dbHelper.getWritableDatabase();
				Cursor c= db.query(name, null, whereClause, whereArgs.toArray(new String[whereArgs.size()]), null, null, null);
				// Any matching row makes save update instead of insert.
				if (c.getCount() > 0) {
					res=true;
				}
				c.close();
				Log.i(LOG_TAG, "DDBase.java,isPrimaryKeyValueExist==" + res);
			}			
			return res;
		}		
	}		
}
