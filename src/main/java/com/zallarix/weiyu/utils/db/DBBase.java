/*
 * Maps a subclass's own fields to a SQLite table named after the subclass and loads, saves and
 * deletes one row at a time by its primary key. Each public operation first rebuilds the shared
 * Table's column list from the object's current field values through reflection. Table then builds
 * SQL from those columns, with the key columns named by getKeys() forming the WHERE clause. Rows
 * that are read are written into the Column values and then copied back into the fields by
 * parseColumn. All database access goes through the single DBHelper instance.
 */
package com.zallarix.weiyu.utils.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply getKeys() and getInstance(); only declared fields whose type's simple name is
 * a key of typeMap become columns.
 */
public abstract class DBBase{
	/**
	 * Holds the table state for one DBBase object; columnList must be filled by parseFields before
	 * any method here that reads it.
	 */
	private class Table{
		public  String name;
		public  List<Column> columnList;
		
		/**
		 * Keeps field declaration order, which sets the order of the PRIMARY KEY list, the WHERE
		 * clause and its arguments.
		 */
		private  List<Column> getPrimaryColumn(){
			List<Column> keyColumnList=new ArrayList<Column>();
			for(Column column:columnList){
				if(column.isKey){
					keyColumnList.add(column);
				}
			}
			return keyColumnList;
		}
		
		/**
		 * Option 0 only requires at least one key column; any other option also requires every key
		 * value to be non-null, because callers then call value.toString() on each key.
		 */
		private  boolean checkPrimaryKey(List<Column> keyColumnList,int option){
			if(keyColumnList.size()<=0){
				Log.e(LOG_TAG, "没有指定主键，请检查getKey方法是否返回正确主键！");
				return false;
			}
			if (option==0) {
				//已经检查指定了主键
				return true;
			}else{
				for(Column column:keyColumnList){
					if (column.value==null) {
						Log.e(LOG_TAG, "主鍵值为null，请给主键赋值！");
						return false;
					}
				}
				return true;
			}
		}
		
		/**
		 * For an int key id and a String title in class Note this builds "CREATE TABLE IF NOT
		 * EXISTS Note(id INTEGER,title TEXT,PRIMARY KEY(id));", where the PRIMARY KEY clause
		 * follows the comma left after the last column.
		 */
		public  void create(){
			StringBuilder sb=new StringBuilder("CREATE TABLE IF NOT EXISTS "+name+"(");
			for(Column column:columnList){
				sb.append(column.name+" "+typeMap.get(column.type));
				sb.append(",");
			}
			sb.append("PRIMARY KEY(");
			List<Column> keyColumnList=getPrimaryColumn();
			if(!checkPrimaryKey(keyColumnList, 0))return;
			for (int i = 0; i < keyColumnList.size(); i++) {
				sb.append(keyColumnList.get(i).name);
				if (i<keyColumnList.size()-1) {
					sb.append(",");
				}
			}
			sb.append("));");
			SQLiteDatabase sdb=dbHelper.getWritableDatabase();
			sdb.execSQL(sb.toString());
			Log.i(LOG_TAG,"DDBase.java,create table,sql==="+sb);
		}
		
		/**
		 * A table exists when sqlite_master holds at least one row of type 'table' with this name.
		 */
		public  boolean isExist(){
			String sql="SELECT * FROM sqlite_master WHERE type='table' AND name='"+name+"'";
			SQLiteDatabase sdb=dbHelper.getWritableDatabase();
			Cursor cursor=sdb.rawQuery(sql, null);
			
			boolean ret=false;
			if (cursor.getCount()>0) {
				ret=true;
			}
			cursor.close();
			Log.i(LOG_TAG,"DDBase.java,isExist table==="+ret);
			return ret;
		}
		
		public  void drop(){
			StringBuilder sb=new StringBuilder("DROP TABLE IF EXISTS "+name);
			SQLiteDatabase sdb=dbHelper.getWritableDatabase();
			sdb.execSQL(sb.toString());
			Log.i(LOG_TAG,"DDBase.java,DROP table,sql==="+sb);
		}
		
		/**
		 * Each non-null value is stored in its toString() form and null values are left out;
		 * insertOrThrow throws SQLException if the insert fails, for example on a duplicate key.
		 */
		public  void add(){
			List<Column> keyColumnList=getPrimaryColumn();
			if(!checkPrimaryKey(keyColumnList,1))return;
			
			ContentValues values=new ContentValues();
			for(Column column:columnList){
				if (column.value!=null) {
					values.put(column.name, column.value.toString());
				}
			}
			
			SQLiteDatabase sdb=dbHelper.getWritableDatabase();
			sdb.insertOrThrow(name, "NULL", values);
			Log.i(LOG_TAG,"DDBase.java,add values=="+values.toString());
		}
		
		/**
		 * With key columns a and b the clause is "a=? and b=?" and the arguments follow the same
		 * order; it returns true if at least one row was deleted.
		 */
		public  boolean delete(){
			List<Column> keyColumnList=getPrimaryColumn();
			if(!checkPrimaryKey(keyColumnList,1))return false;
			
			String whereClause="";
			List<String> whereArgs=new ArrayList<String>();
			for (int i = 0; i < keyColumnList.size(); i++) {
				whereClause+=(keyColumnList.get(i).name+"=?");
				whereArgs.add(keyColumnList.get(i).value.toString());
				if (i<keyColumnList.size()-1) {
					whereClause+=" and ";
				}
			}
			
			SQLiteDatabase sdb=dbHelper.getWritableDatabase();
			int ret=sdb.delete(name, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
			Log.i(LOG_TAG,"DDBase.java,delete whereClause=="+whereClause+",whereArgs="+whereArgs);
			return ret>0;
		}
		
		/**
		 * The SET list holds every non-null column, including the key columns, so the matched row
		 * is rewritten with the object's current values.
		 */
		public  boolean update(){
			List<Column> keyColumnList=getPrimaryColumn();
			if(!checkPrimaryKey(keyColumnList,1))return false;
			
			ContentValues values=new ContentValues();
			for(Column column:columnList){
				if (column.value!=null) {
					values.put(column.name, column.value.toString());
				}
			}
			
			String whereClause="";
			List<String> whereArgs=new ArrayList<String>();
			for (int i = 0; i < keyColumnList.size(); i++) {
				whereClause+=(keyColumnList.get(i).name+"=?");
				whereArgs.add(keyColumnList.get(i).value.toString());
				if (i<keyColumnList.size()-1) {
					whereClause+=" and ";
				}
			}
			SQLiteDatabase sdb=dbHelper.getWritableDatabase();
			int ret=sdb.update(name, values, whereClause, whereArgs.toArray(new String[whereArgs.size()]));
			Log.i(LOG_TAG,"DDBase.java,update values=="+values.toString());
			return ret>0;
		}
		
		/**
		 * Reads the first row that matches the current key values into each Column's value,
		 * choosing the getter by the field's Java type; with no match it returns false and leaves
		 * the values as they were.
		 */
		public  boolean query(){
			List<Column> keyColumnList=getPrimaryColumn();
			if(!checkPrimaryKey(keyColumnList,1))return false;
			
			String whereClause="";
			List<String> whereArgs=new ArrayList<String>();
			for (int i = 0; i < keyColumnList.size(); i++) {
				whereClause+=(keyColumnList.get(i).name+"=?");
				whereArgs.add(keyColumnList.get(i).value.toString());
				if (i<keyColumnList.size()-1) {
					whereClause+=" and ";
				}
			}
			
			SQLiteDatabase sdb=dbHelper.getWritableDatabase();
			Cursor cursor=sdb.query(name, null, whereClause, whereArgs.toArray(new String[whereArgs.size()]), null, null, null);
			cursor.moveToFirst();
			
			String values="";
			boolean hasRow=false;
			if (cursor.getCount()>0) {
				for(Column column:columnList){
					int index=cursor.getColumnIndex(column.name);
					if ("int".equals(column.type)) {
						column.value=cursor.getInt(index);
					}else if("short".equals(column.type)){
						column.value=cursor.getShort(index);
					}else if("long".equals(column.type)){
						column.value=cursor.getLong(index);
					}else if("double".equals(column.type)){
						column.value=cursor.getDouble(index);
					}else if("float".equals(column.type)){
						column.value=cursor.getFloat(index);
					}else if("String".equals(column.type)){
						column.value=cursor.getString(index);
					}
					values+=" "+column.value;
				}
				hasRow=true;
			}else{
				Log.e(LOG_TAG, "没有数据！");
			}
			cursor.close();
			Log.i(LOG_TAG,"DDBase.java,query values=="+values);
			return hasRow;
		}
		
		/**
		 * Runs caller-supplied SQL and returns one fresh object from getInstance() per result row;
		 * if the table does not exist it returns an empty list.
		 */
		public List<DBBase> rawQuery(String sqlStr,String[] selectionArgs){
			List<DBBase> list = new ArrayList<DBBase>();			
			if(isExist()){
				SQLiteDatabase sdb = dbHelper.getReadableDatabase();
				Cursor cursor = sdb.rawQuery(sqlStr, selectionArgs);
				cursor.moveToFirst();
				while(!cursor.isAfterLast()){
					DBBase dBBase = getInstance();
					// parseFields reads the starting values from the calling object, so any column
					// that is missing from the result keeps the caller's value in the new object.
					dBBase.table.columnList = parseFields(dBBase.getClass().getDeclaredFields());
					for(Column column:dBBase.table.columnList){
						int index = cursor.getColumnIndex(column.name);
						// Only columns present in the result set (index >= 0) are overwritten.
						if (index >= 0) {
							if ("int".equals(column.type)) {
								column.value = cursor.getInt(index);
							}else
							if ("short".equals(column.type)) {
								column.value = cursor.getShort(index);
							}else
							if ("long".equals(column.type)) {
								column.value = cursor.getLong(index);
							}else
							if ("double".equals(column.type)) {
								column.value = cursor.getDouble(index);
							}else
							if ("float".equals(column.type)) {
								column.value = cursor.getFloat(index);
							}else
							if ("String".equals(column.type)) {
								column.value = cursor.getString(index);
							}
						}
					}
					// Copies the filled column values into the new object's fields before it is
					// added to the list.
					DBBase.this.parseColumn(dBBase.getClass().getDeclaredFields(),dBBase);
					cursor.moveToNext();
					list.add(dBBase);
				}
				cursor.close();
			}
			return list;
		}
		
		/**
		 * True when a row with the current key values exists; saveToDB uses this to choose between
		 * update and insert.
		 */
		public boolean isPrimaryKeyValueExist(){
			boolean ret=false;
			List<Column> keyColumnList=getPrimaryColumn();
			if(!checkPrimaryKey(keyColumnList,1)){
				return false;
			}
			
			String whereClause="";
			List<String> whereArgs=new ArrayList<String>();
			for (int i = 0; i < keyColumnList.size(); i++) {
				whereClause+=(keyColumnList.get(i).name+"=?");
				whereArgs.add(keyColumnList.get(i).value.toString());
				if (i<keyColumnList.size()-1) {
					whereClause+=" and ";
				}
			}
			
			SQLiteDatabase sdb=dbHelper.getWritableDatabase();
			Cursor cursor=sdb.query(name, null, whereClause, whereArgs.toArray(new String[whereArgs.size()]), null, null, null);
			if (cursor.getCount()>0) {
				ret=true;
			}
			cursor.close();
			
			Log.i(LOG_TAG,"DDBase.java,isPrimaryKeyValueExist=="+ret);
			return ret;
		}
	}
	
	
	/**
	 * One mapped field: type is the field type's simple name, value is its boxed current or loaded
	 * value, and isKey marks membership in getKeys().
	 */
	private class Column{
		public  String name;
		public  String type;
		public  Object value;
		public  boolean isKey;
	}
	
	
	public final static String LOG_TAG="DBBase";
	private Table table;
	/**
	 * Maps Java simple type names to SQLite column types and also filters which fields are mapped;
	 * boxed types such as Integer have the simple name "Integer", so they are not mapped.
	 */
	private static Map<String,String> typeMap=new HashMap<String, String>();
	private DBHelper dbHelper;

	static{
		typeMap.put("int", "INTEGER");
		typeMap.put("long", "INTEGER");
		typeMap.put("short", "INTEGER");
		typeMap.put("double", "REAL");
		typeMap.put("float", "REAL");
		typeMap.put("String", "TEXT");
	}
	
	/**
	 * The table name is the subclass's simple name, for example "Note" for com.example.Note;
	 * columnList stays null until an operation calls parseFields.
	 */
	public DBBase() {
		Class<? extends DBBase> cls=this.getClass();
		dbHelper=DBHelper.getInstance();
		table=new Table();
		table.name=cls.getSimpleName();
	}
	
	public abstract List<String> getKeys();
	
	public abstract DBBase getInstance();
	
	/**
	 * Builds one Column per mapped field, reading its current value from this object; a missing
	 * key is only logged here and is rejected later by checkPrimaryKey.
	 */
	private List<Column> parseFields(Field[] fields){
		List<Column> columnList=new ArrayList<Column>();
		boolean hasPK=false;	//是否有主键
		for(Field field:fields){
			String typeName=field.getType().getSimpleName();
			if(typeMap.get(typeName)!=null){
				Column column=new Column();
				column.name=field.getName();
				if(getKeys().contains(column.name)){
					hasPK=true;					
					column.isKey=true;
				}else{
					column.isKey=false;
				}
				
				column.type=field.getType().getSimpleName();
				try {
					field.setAccessible(true);
					// For primitive fields field.get returns a boxed value, so their values are
					// never null; only String columns can hold null.
					column.value=field.get(this);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				columnList.add(column);
			}
		}
		
		if(!hasPK){
			Log.e(LOG_TAG, "没有指定主键，请检查getKey方法是否返回正确主键！");
		}
		
		return columnList;
	}
	
	/**
	 * Sets each field of dBBase from the column of the same name, parsing the value's string form
	 * back into the field's type. A null String column value sets the field to null.
	 */
	private void parseColumn(Field[] fields,DBBase dBBase){
		// Matches fields to columns by name, so each field is set from the column of the same
		// name.
		for(Field field:fields){
			for(Column column:dBBase.table.columnList){
				if (column.name.equals(field.getName())) {
						try {
							field.setAccessible(true);
							if ("int".equals(column.type)) {
								field.setInt(dBBase, Integer.parseInt(column.value.toString()));
							}else
							if("short".equals(column.type)){
								field.setShort(dBBase, Short.parseShort(column.value.toString()));
							}else
							if("long".equals(column.type)){
								field.setLong(dBBase, Long.parseLong(column.value.toString()));
							}else
							if("double".equals(column.type)){
								field.setDouble(dBBase, Double.parseDouble(column.value.toString()));
							}else
							if("float".equals(column.type)){
								field.setFloat(dBBase, Float.parseFloat(column.value.toString()));
							}else
							if("String".equals(column.type)){
								field.set(dBBase, column.value==null?null:column.value.toString());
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
	 * Returns true only if the table exists and a row matches the current key values, in which
	 * case every mapped field is overwritten from that row.
	 */
	public final boolean loadFromDB(){
		boolean ret=false;
		table.columnList=parseFields(this.getClass().getDeclaredFields());
		if (!table.isExist()) {
			Log.e(LOG_TAG, "表"+table.name+"不存在!");
		}else {
			if(table.query()){
				parseColumn(this.getClass().getDeclaredFields(),this);
				Log.i(LOG_TAG,"after load----"+toString());
				
				ret=true;
			}
		}	
		return ret;
	}
	
	/**
	 * Saves as an upsert: the table is created on the first save, then the row is updated if its
	 * key already exists and inserted otherwise, all using the field values captured by
	 * parseFields.
	 */
	public final void saveToDB(){
		table.columnList=parseFields(this.getClass().getDeclaredFields());
		if (!table.isExist()) {
			table.create();
		}
		if (table.isPrimaryKeyValueExist()) {
			table.update();
		}else {
			table.add();
		}		
	}
	
	/**
	 * Needs no prior parseFields call on this object, because each result object builds its own
	 * column list.
	 */
	public List<DBBase> rawQuery(String sqlStr,String[] selectionArgs){
		return table.rawQuery(sqlStr,selectionArgs);
	}
	
	/**
	 * Deletes the row that matches the current key field values; returns false if the table or the
	 * row is missing.
	 */
	public final boolean deleteFromDB(){
		table.columnList=parseFields(this.getClass().getDeclaredFields());
		if (!table.isExist()) {
			Log.e(LOG_TAG, "表"+table.name+"不存在!");
			return false;
		}else {
			return table.delete();
		}		
	}
	
	public final void dropTable(){
		table.drop();
	}
	
	public final String getTableName(){
		return table.name;
	}
	
	/**
	 * Returns the field name unchanged, because each column is named after its field.
	 */
	public final String getColumnName(String fieldName){
		return fieldName;
	}
}
