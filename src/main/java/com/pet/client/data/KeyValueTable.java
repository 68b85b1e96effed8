/*
 * Stores single named settings as rows of a key and a text value. writeItem updates the row whose
 * key hasItem finds, or inserts a new one, and then notifies listeners with the key and value.
 * readItem returns one value with a fallback, and readMap loads every pair. The instance is
 * created lazily in getInstance, and each call reaches the database through
 * DataBaseManager.getInstance.
 */
package com.pet.client.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 储存单项参数值
 */
public class KeyValueTable extends AbstractTable {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static KeyValueTable instance;
	
	static int getId(Cursor cursor){
		return cursor.getInt(cursor.getColumnIndex(Fields._ID));
	}
	
	static String getKey(Cursor cursor){
		return cursor.getString(cursor.getColumnIndex(Fields.DATA_KEY));
	}
	
	static String getBody(Cursor cursor){
		return cursor.getString(cursor.getColumnIndex(Fields.DATA_BODY));
	}
	
	public static KeyValueTable getInstance(){
		if(instance == null){
			instance = new KeyValueTable();
		}
		return instance;
	}
	
	/**
	 * Stays null until the first listener is added, so both notify and remove check for null.
	 */
	private List<OnKeyValueTableListener> mOnKeyValueTableListeners;
	
	private KeyValueTable(){
		
	}
	
	public void addOnKeyValueTableListener(OnKeyValueTableListener _add){
		if(mOnKeyValueTableListeners == null){
			mOnKeyValueTableListeners = new ArrayList<OnKeyValueTableListener>();
		}
		mOnKeyValueTableListeners.add(_add);
	}
	
	public void removeOnKeyValueTableListener(OnKeyValueTableListener _del){
		if(mOnKeyValueTableListeners != null){
			mOnKeyValueTableListeners.remove(_del);
		}
	}
	
	protected void notifyOnKeyValueTableListener(String _key,String _value){
		
		if(mOnKeyValueTableListeners != null){
			// Walks a copy so that listeners may unregister during the callback. An exception from
			// one listener stops the remaining ones and reaches the writer.
			List<OnKeyValueTableListener> _copy = new ArrayList<OnKeyValueTableListener>(mOnKeyValueTableListeners);
			for(OnKeyValueTableListener _l : _copy){
				_l.onTableChage(_key,_value);
			}
		}

	}
	
	@Override
	public void create(SQLiteDatabase db) {
		
		final String sql = "CREATE TABLE " + Fields.TAB_NAME + " ("
				+ Fields._ID 	  + " INTEGER PRIMARY KEY,"
		        + Fields.DATA_KEY + " TEXT,"
		        + Fields.DATA_BODY+ " TEXT"
		        + ");";
        
        DataBaseManager.execSQL(db, sql);

	}
	
	public void writeItem(String _key,String _value){
		
		write(_key, _value);
		notifyOnKeyValueTableListener(_key, _value);
	}
	
	/**
	 * On the update path the result is the number of rows changed, not the row id. On insert it is
	 * the new row id cast to int, or -1 if the insert fails.
	 */
	private int write(String _key, String value){
		
		ContentValues cv = new ContentValues();
		cv.put(Fields.DATA_KEY, _key);
		cv.put(Fields.DATA_BODY, value);
		
		SQLiteDatabase db = DataBaseManager.getInstance().getWritableDatabase();
		
		int id = hasItem(_key);
    	if( id > -1 ){
    		id = db.update(getTableName(), cv, Fields._ID +"=?", new String[]{ String.valueOf(id) });
    	}else{
    		long _id = db.insert(getTableName(), null, cv);
    		id = (int) _id;
    	}
		
		return id;
	}
	
    /**
     * Looks up the first row with this key and returns its id, or -1 when there is none; the
     * cursor is closed on both branches.
     */
    private int hasItem(String _key) {

    	SQLiteDatabase database = DataBaseManager.getInstance().getReadableDatabase();
    	
    	final Cursor c = database.query(getTableName(), getProjection()
    			, Fields.DATA_KEY +"=?" ,new String[] { _key }
    			, null, null, null);
    	
    	int id = -1;
    	
    	if(hasData(c) ){
    		c.moveToFirst();
    		id = c.getInt(c.getColumnIndex(Fields._ID));
    		closeCurosr(c);
    	}else{
    		closeCurosr(c);
    	}
    	
    	return id;
    }

	/**
	 * 读出所有
	 */
	public Map<String,String> readMap(){

		// If one key has several rows, the last row read wins; an empty table gives an empty map.
		Map<String,String> mRm = new HashMap<String, String>();
		Cursor c = list();
		c.moveToFirst();
		
		while(!c.isAfterLast()){
			
			String key = KeyValueTable.getKey(c);
			String body = KeyValueTable.getBody(c);
			
			mRm.put(key, body);
			
			c.moveToNext();
		}
		
		closeCurosr(c);
		
		return mRm;
	}
	
	/**
	 * Returns _defalut when no row has the key; with several rows, the first row's value is taken.
	 * A stored null value comes back as null rather than as the default.
	 */
	public String readItem(String _key,String _defalut){

		String _result = _defalut;
		
		Cursor c = list(Fields.DATA_KEY +"=?", new String[]{ _key });
		
		if(c != null && c.getCount() > 0){
			c.moveToFirst();
			
			String body = KeyValueTable.getBody(c);
			
			_result = body;
		}
		
		closeCurosr(c);
		
		return _result;
	}

	@Override
	protected String getTableName() {
		return Fields.TAB_NAME;
	}

	@Override
	protected String[] getProjection() {
		return Fields.COLUMNS;
	}


	public static final class Fields implements BaseColumns{
		
		public final static  String TAB_NAME  = "KeyValueTable";
		
		public final static  String DATA_KEY  = "_DATA_KEY";
		public final static  String DATA_BODY = "_DATA_BODY";
		
		public static final String[] COLUMNS = { 
			_ID, 
			DATA_KEY, 
			DATA_BODY 
		};
	}
	
	
	public interface OnKeyValueTableListener{
		
		public void onTableChage(String key ,String value);
	}

}
