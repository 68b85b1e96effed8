/*
 * Persists group chat messages per account and user through one shared instance registered with
 * DataBaseManager on class load. saveMessage stores a Smack Message through add. add checks
 * hasMessage for a row with the same account and packet id and updates that row instead of
 * inserting a duplicate; saveMessage then notifies registered listeners. Readers get open cursors
 * from list and turn rows back into Message objects with formatMessage. markAsRead and
 * removeMessages act on batches of row ids.
 */
package com.pet.client.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.MessageUtil;
import com.quarafen.core.util.StringUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 
 * 群聊消息表
 *
 */
public class GroupMessageTable extends AbstractEntityTable {

    private static final String NAME = "_mucChatmessages";
    private static final String[] PROJECTION = { Fields._ID, Fields.ACCOUNT, Fields.USER, Fields.TO, Fields.TEXT, Fields.TIME, Fields.TYPE,
        Fields.PACKET_ID, Fields.FROM, Fields.NO_READ };

    private static final GroupMessageTable inst = new GroupMessageTable(DataBaseManager.getInstance());

    static {
        DataBaseManager.getInstance().addTable(inst);
    }

    public static GroupMessageTable getInstance() {
        return inst;
    }

    private final DataBaseManager databaseManager;
    /**
     * Listeners are told after every saveMessage; markAsRead and removeMessages write without
     * notifying.
     */
    private List<OnTableListener> OnTableListeners = new ArrayList<OnTableListener>();

    private GroupMessageTable(final DataBaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void addOnTableListener(OnTableListener add) {
        OnTableListeners.add(add);
    }

    public void removeOnTableListener(OnTableListener del) {
        OnTableListeners.remove(del);
    }

    protected void notifyOnTableListeners() {

        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without breaking the loop. Each callback's exception is caught and printed so the
        // remaining listeners still run.
        List<OnTableListener> copy = new ArrayList<OnTableListener>(OnTableListeners);
        for (OnTableListener l : copy) {
            try {
                l.onDataChage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void create(final SQLiteDatabase db) {

        final String sql = "CREATE TABLE " + NAME + " ("
        + Fields._ID + " INTEGER PRIMARY KEY,"
        + Fields.ACCOUNT + " TEXT,"
        + Fields.USER + " TEXT,"
        + Fields.TO + " TEXT,"
        + Fields.TEXT + " TEXT,"
        + Fields.TIME + " TEXT,"
        + Fields.TYPE + " TEXT,"
        + Fields.PACKET_ID + " TEXT,"
        + Fields.FROM + " TEXT,"
        + Fields.NO_READ + " INTEGER"
        + ");";
        DataBaseManager.execSQL(db, sql);
    }

    @Override
    public void migrate(final SQLiteDatabase db, final int version) {
        super.migrate(db, version);
    }

	public long saveMessage(String account, String user, Message msg){
		
		long id = add(account, user, msg);
		// Listeners fire after the row is written, including when add only updated an existing
		// message.
		notifyOnTableListeners();
		return id;
	}
	
	/**
	 * Rebuilds a Message from the cursor's current row with to, from, body, time and packet id;
	 * the stored type, account and user are not copied back. FROM holds only the sender's
	 * resource, so the rebuilt sender is that resource rather than a full address.
	 */
	public final static Message formatMessage(Cursor c){
		
		Message msg = new Message();
		
		msg.setTo(getTo(c));
		msg.setFrom(getFrom(c));
		msg.setBody(getText(c));
		MessageUtil.writeTime(msg, getTime(c));
		msg.setPacketID(getPacketID(c));
		
		return msg;
	}
	
    /**
     * USER gets the parsed name of bareAddress, and FROM gets the resource part of the sender
     * address. TIME is saved as a string of epoch milliseconds, using the time
     * MessageUtil.messageTime picks when given TimeManager's current time. The update path returns
     * the count of rows changed; the insert path returns the new row id or -1.
     */
    long add(final String account, final String bareAddress, final Message message) {

        final SQLiteDatabase database = databaseManager.getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put(Fields.ACCOUNT, account);
        values.put(Fields.USER, StringUtils2.parseName(bareAddress));
        values.put(Fields.FROM, StringUtils.parseResource(message.getFrom()));
        values.put(Fields.TO, message.getTo());
        values.put(Fields.TEXT, message.getBody());
        values.put(Fields.PACKET_ID, message.getPacketID());
        values.put(Fields.TYPE, message.getType().name());

        long id;
        values.put(Fields.TIME, String.valueOf(MessageUtil.messageTime(message, new Date(TimeManager.getInstance().getTime())).getTime()));

        if( hasMessage(account, message.getPacketID()) != -1 ){
        	
        	id = database.update(getTableName(), values, Fields.ACCOUNT+"=? AND "+Fields.PACKET_ID +"=?", new String[]{ account, message.getPacketID() });
        	
        }else{
        	
            id = database.insert(getTableName(), null, values);
        }

        return id;
    }

    /**
     * 判断是否已保存有消息记录
     * 
     * @param account
     * @param packetId
     * @return id
     */
    long hasMessage(String account,String packetId) {

    	// Yields the first matching row's id, or -1 when none matches, and add treats -1 as not
    	// yet saved. The cursor is closed on both paths.
    	SQLiteDatabase database = databaseManager.getReadableDatabase();
    	
    	final Cursor c = database.query(getTableName(), getProjection()
    			, Fields.ACCOUNT +"=? AND "+ Fields.PACKET_ID +"=?"
    			, new String[] { account , packetId }, null, null, null);
    	
    	long id = -1;
    	
    	if(hasData(c) ){
    		c.moveToFirst();
    		id = getId(c);
    	}
    	
    	closeCurosr(c);
    	return id;
    }

    void markAsRead(final Collection<Long> ids) {
        // An empty collection is skipped before the database is touched. NO_READ is set to 1,
        // which isRead reports as read because it treats any nonzero value that way.
        if (!ids.isEmpty()) {
            final SQLiteDatabase database = databaseManager.getWritableDatabase();

            final ContentValues values = new ContentValues();
            values.put(Fields.NO_READ, 1);

            database.update(NAME, values, DataBaseManager.in(Fields._ID, ids), null);
        }
    }

    /**
     * Rows hold the parsed name in USER, so bareAddress must be given in that same form to match.
     * The caller owns the returned cursor and must close it.
     */
    public final Cursor list(final String account, final String bareAddress) {

        final SQLiteDatabase database = databaseManager.getReadableDatabase();

        return database.query(
        		NAME,
        		PROJECTION,
        		Fields.ACCOUNT + " = ? AND " + Fields.USER + " = ?",
        		new String[] {account, bareAddress},
        		null, null, null);
    }

    void removeMessages(final Collection<Long> ids) {
        // Empty id collections return early; otherwise every row whose id is in the set is deleted
        // in one statement.
        if (!ids.isEmpty()) {
            final SQLiteDatabase database = databaseManager.getWritableDatabase();
            database.delete(NAME, DataBaseManager.in(Fields._ID, ids), null);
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

    static String getFrom(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.FROM));
    }

    static String getTo(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.TO));
    }

    static String getText(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.TEXT));
    }

    static Message.Type getType(final Cursor cursor) {
        // The stored value is the enum name written by add, so valueOf maps it back; an unknown
        // name makes valueOf throw IllegalArgumentException.
        final String v = cursor.getString(cursor.getColumnIndex(Fields.TYPE));
        return Message.Type.valueOf(v);
    }

    static boolean isRead(final Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.NO_READ)) != 0;
    }

    static String getPacketID(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.PACKET_ID));
    }

    static Date getTime(final Cursor cursor) {
        // TIME is declared TEXT but holds decimal milliseconds, which getLong converts to a
        // number.
        return new Date(cursor.getLong(cursor.getColumnIndex(Fields.TIME)));
    }

    private static final class Fields implements AbstractEntityTable.Fields {

        public static final String PACKET_ID = "_packetId";
        public static final String FROM = "_from";
        public static final String TO = "_to";
        public static final String TEXT = "_body";
        public static final String TIME = "_time";
        public static final String TYPE = "_type";
        public static final String NO_READ = "_unread";
    }
}
