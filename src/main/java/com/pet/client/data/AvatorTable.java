/*
 * Stores avatar and vCard details per contact and serves them through the core VCardCache
 * interface. Rows are keyed by the name part of the JID. save writes one row, then requery reloads
 * the whole table and rebuilds avatorIds, the name-to-id map that write uses to choose between
 * update and insert. intoAvatorRaw copies a fresh requery result into cacheRaw, which getAvatar
 * and getAvatarMap read. cacheRaw therefore reflects only writes made before the last
 * intoAvatorRaw call.
 */
package com.pet.client.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.util.StringUtils2;
import com.quarafen.core.vcard.VCardCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 　头像对应表
 * 
 */
public class AvatorTable extends AbstractTable implements VCardCache {

    private static final String NAME = "avatars";
    private static final String[] PROJECTION = { Fields._ID, Fields.ACCOUNT, Fields.HASH, Fields.FILE, 
    	Fields.JABBERID, Fields.NICK_NAME , Fields.VCARD_FILE };

    private static final AvatorTable inst = new AvatorTable(DataBaseManager.getInstance());

    static {
        DataBaseManager.getInstance().addTable(inst);
    }

    public static AvatorTable getInstance() {
        return inst;
    }

    private final DataBaseManager databaseManager;

    private AvatorTable(final DataBaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @Override
    public void create(final SQLiteDatabase db) {
        final String sql = "CREATE TABLE " + NAME + " ("
        + Fields._ID + " TEXT PRIMARY KEY,"
        + Fields.ACCOUNT + " TEXT,"
        + Fields.FILE + " TEXT,"
        + Fields.JABBERID + " TEXT,"
        + Fields.NICK_NAME + " TEXT,"
        + Fields.VCARD_FILE + " TEXT,"
        + Fields.HASH + " TEXT"
        + ");";
        DataBaseManager.execSQL(db, sql);
    }

    @Override
    public void migrate(final SQLiteDatabase db, final int version) {
        super.migrate(db, version);
    }

    /**
     * This name-to-id map is rebuilt only by requery. Until the first requery it is empty, so
     * every write inserts.
     */
    private Map<String , Long> avatorIds = new HashMap<String, Long>();
    
    /**
     * Read-only view over the live map, so later requery calls show through it.
     */
    public Map<String , Long> getAvators(){
    	return Collections.unmodifiableMap(avatorIds);
    }
    
    /**
     * Reads every row into AvatarItem objects keyed by the JABBERID column; when two rows share a
     * name, the later row wins in both maps. On an empty table moveToFirst fails and isAfterLast
     * is true, so the loop is skipped and avatorIds ends up empty. avatorIds is replaced only
     * after the cursor is fully read and closed.
     */
    public Map<String, AvatarItem> requery(){

    	SQLiteDatabase database = databaseManager.getReadableDatabase();

        final Cursor c = database.query(getTableName(), getProjection(), null, null, null, null, null);

        Map<String ,AvatarItem> _avatorMap = new HashMap<String ,AvatarItem>();
        Map<String , Long> _map = new HashMap<String, Long>();
        c.moveToFirst();

        while (!c.isAfterLast()) {
        	
        	AvatarItem ai = new AvatarItem();
        	ai.setAvatorFile(AvatorTable.getFile(c));
        	String user = AvatorTable.getJabberId(c);
        	ai.setUser(user);
        	ai.setId(AvatorTable.getId(c));
        	ai.setAvatorHash(AvatorTable.getHash(c));
        	ai.setAvatorFile(AvatorTable.getFile(c));
        	ai.setNickName(AvatorTable.getNickName(c));
        	_map.put(user, ai.getId());
        	_avatorMap.put(user, ai);
            c.moveToNext();
        }
        closeCurosr(c);
        avatorIds.clear();
        avatorIds.putAll(_map);
        return _avatorMap;
    }
    
    /**
     * The write must come before requery so that the reloaded avatorIds includes a newly inserted
     * name, and the next save for that name updates instead of inserting again.
     */
    public long save(String _account, String _jabberId, String _nickName, String _avatorFile, String _acatorHash, String _vcardFile){
    	long id = write(_account,_jabberId,_nickName,_avatorFile,_acatorHash, _vcardFile);
    	requery();
    	return id;
    }
    
    /**
     * Both branches store the name parsed by StringUtils2.parseName, not the JID as passed, in
     * JABBERID. The update path returns the number of rows changed, while the insert path returns
     * the new row id or -1 on failure.
     */
    long write(String _account, String _jabberId, String _nickName, String _avatorFile, String _acatorHash, String _vcardFile) {

    	String user = StringUtils2.parseName(_jabberId);
    	
    	if(avatorIds.containsKey(user)){
    		
            SQLiteDatabase database = databaseManager.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put(Fields.JABBERID, user);
            v.put(Fields.NICK_NAME, _nickName);
            v.put(Fields.FILE, _avatorFile);
            v.put(Fields.HASH, _acatorHash);
            v.put(Fields.ACCOUNT,_account);
            v.put(Fields.VCARD_FILE, _vcardFile);
            
            long id = database.update(getTableName(), v, Fields.JABBERID + "=?" ,new String[]{ user });
            
            return id;
    	}
    	
        else{

            SQLiteDatabase database = databaseManager.getWritableDatabase();
        	
            ContentValues v = new ContentValues();
            v.put(Fields.JABBERID, user);
            v.put(Fields.NICK_NAME, _nickName);
            v.put(Fields.FILE, _avatorFile);
            v.put(Fields.HASH, _acatorHash);
            v.put(Fields.ACCOUNT,_account);
            v.put(Fields.VCARD_FILE, _vcardFile);
            
    		long id = database.insert(getTableName(), null, v);
    		return id;
    	}
    	
    }

    @Override
    protected String getTableName() {
        return NAME;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    static long getId(final Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(Fields._ID));
    }

    static String getHash(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.HASH));
    }

    static String getFile(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.FILE));
    }

    static String getJabberId(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.JABBERID));
    }

    static String getNickName(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.NICK_NAME));
    }

    static String getVCardFile(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.VCARD_FILE));
    }

    private static final class Fields implements BaseColumns {

        public static final String HASH = "hash";
        public static final String ACCOUNT = "_account";
        public static final String FILE = "file";
        public static final String JABBERID = "_jabberid";
        public static final String NICK_NAME = "_nickName";
        public static final String VCARD_FILE = "_vfile";
    }

    /**
     * Snapshot filled by intoAvatorRaw; getAvatarMap hands out this mutable map itself.
     */
    Map<String,AvatarItem> cacheRaw = new HashMap<String, AvatarItem>();
    
	@Override
	public Map<String, AvatarItem> getAvatarMap() {
		return cacheRaw;
	}

	/**
	 * 根据JID读取到储存的头像
	 */
	@Override
	public AvatarItem getAvatar(String _jabberId) {
		// The JID is reduced with the same parseName that write uses, so any JID form that parses
		// to the stored name finds the entry; an uncached name gives null.
		AvatarItem item = null;
		if(cacheRaw != null){
			String jidName = StringUtils2.parseName(_jabberId);
			item = cacheRaw.get(jidName);
		}
		return item;
	}

	@Override
	public void intoAvatorRaw(String _account) {

		// The account argument is not used; the whole table is loaded whatever account is passed.
		Map<String, AvatarItem> _copy = requery();
		if(_copy != null){
			cacheRaw.clear();
			cacheRaw.putAll(_copy);
		}
	}
	
	@Override
	public void putAvatar(String _account, String _jabberId, String _nickName, String _avatorFile, String _acatorHash, String _vcardFile){
		// Goes through save, which refreshes avatorIds but not cacheRaw, so getAvatar does not see
		// this entry until intoAvatorRaw runs again.
		save(_account,_jabberId,_nickName,_avatorFile,_acatorHash,_vcardFile);
	}

}
