/*
 * Stores Smack messages in the SQLite table "_muc", one row per message, tagged with an account
 * and a bare address. A single instance is built when the class loads and registered with
 * DataBaseManager, which can then call create and migrate. Writes go through saveMessage and add,
 * and reads go through list. The static getters decode the columns of a cursor that list returns.
 * Time is kept as a text column holding epoch milliseconds, so list and getTime rely on SQLite
 * turning it back into a number.
 */
package com.pet.client.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.MessageUtil;

import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;

public class MucTable extends AbstractEntityTable {
    private static final String NAME = "_muc";

    /**
     * Projection used by list and returned by getProjection. The getters look columns up by name,
     * so reordering it is harmless, but dropping a column makes the matching getter fail.
     */
    private static final String[] PROJECTION = new String[] { "_id",
            "account", "user", Fields.TO, Fields.TEXT, Fields.TIME,
            Fields.TYPE, Fields.PACKET_ID, Fields.FROM, Fields.NO_READ, };


    /**
     * This field is set before the static block runs, because static initializers run in textual
     * order. The block then registers this one instance with the manager.
     */
    private static final MucTable instance = new MucTable(
            DataBaseManager.getInstance());

    static {
        DataBaseManager.getInstance().addTable(instance);
    }

    public static MucTable getInstance() {
        return instance;
    }

    private final DataBaseManager databaseManager;

    private MucTable(DataBaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    private static final class Fields implements AbstractEntityTable.Fields {

        public Fields() {
        }

        public static final String TO = "_to";
        public static final String TIME = "_time";
        public static final String TEXT = "_body";
        public static final String TYPE = "_type";

        public static final String PACKET_ID = "_packetId";

        public static final String FROM = "_from";
        public static final String NO_READ = "_unread";
    }

    @Override
    public void create(SQLiteDatabase db) {
        // TIME is declared TEXT although it holds epoch milliseconds, so list casts it and getTime
        // reads it with getLong.
        String sql = "CREATE TABLE " + NAME + " (_id"
                + " INTEGER PRIMARY KEY,account TEXT,user TEXT,"
                + Fields.TO + " TEXT," + Fields.TEXT + " TEXT,"
                + Fields.TIME + " TEXT," + Fields.TYPE
                + " TEXT," + Fields.PACKET_ID + " TEXT," + Fields.FROM
                + " TEXT," + Fields.NO_READ + " INTEGER);";
        DataBaseManager.execSQL(db, sql);
    }

    @Override
    public void migrate(SQLiteDatabase db, int toVersion) {

        super.migrate(db, toVersion);
    }

    public long saveMessage(String account, String user, Message msg) {
        return add(account, user, msg);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails. PACKET_ID and NO_READ are
     * not set here.
     */
    long add(String account, String bareAddress, Message msg) {
        SQLiteDatabase db = databaseManager.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("user", bareAddress);

        cv.put(Fields.FROM, msg.getFrom());
        cv.put(Fields.TO, msg.getTo());
        cv.put(Fields.TEXT, msg.getBody());
        // Stores the enum constant's name so that getType can rebuild it with
        // Message.Type.valueOf. Renaming a constant would make older rows unreadable.
        cv.put(Fields.TYPE, msg.getType().name());
        // messageTime is given the current TimeManager time as a Date. The millis of the Date it
        // returns are stored as a decimal string, e.g. 1500 becomes "1500".
        cv.put(
                Fields.TIME,
                String.valueOf(MessageUtil.messageTime(msg,
                        new Date(TimeManager.getInstance().getTime()))
                        .getTime()));


        return db.insert(getTableName(), null, cv);
    }

    /**
     * Sets NO_READ to 1 for the given row ids, and isRead treats any nonzero value as read. An
     * empty collection returns before the writable database is opened or any update runs.
     */
    void markAsRead(Collection<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }

        final SQLiteDatabase db = databaseManager.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(Fields.NO_READ, 1);

        db.update(NAME, values,
                DataBaseManager.in("_id", ids), null);
    }

    /**
     * Rows are ordered by time. The caller owns the cursor and must
     * close it.
     */
    public final Cursor list(String account, String bareAddress) {
        final SQLiteDatabase db = databaseManager.getReadableDatabase();
        // Casting TIME makes the sort numeric. Compared as text, "1000" would come before "999";
        // compared as integers, 999 comes first.
        return db.query(NAME, PROJECTION, "account = ? AND "
                + "user = ?", new String[] { account, bareAddress }, null,
                null, "CAST(" + Fields.TIME + " AS INTEGER)");
    }

    /**
     * Deletes rows by id. An empty collection returns early without touching the database.
     */
    void removeMessages(Collection<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }

        SQLiteDatabase db = databaseManager.getWritableDatabase();
        db.delete(NAME, DataBaseManager
                .in("_id", ids), null);
    }

    @Override
    protected String getTableName() {
        return NAME;
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }


    /**
     * getColumnIndex returns -1 when the cursor lacks the column, and the read then throws. These
     * getters therefore need a cursor that carries PROJECTION, such as one from list.
     */
    static long getId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    static String getFrom(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.FROM));
    }

    static String getTo(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.TO));
    }

    static String getText(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.TEXT));
    }

    static Message.Type getType(Cursor cursor) {
        final String typeName = cursor.getString(cursor
                .getColumnIndex(Fields.TYPE));
        // valueOf throws IllegalArgumentException for a name that is not a Message.Type constant,
        // and NullPointerException when the column is null.
        return Message.Type.valueOf(typeName);
    }

    static boolean isRead(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.NO_READ)) != 0;
    }

    static String isPacketID(Cursor cursor) {
        return cursor
                .getString(cursor.getColumnIndex(Fields.PACKET_ID));
    }

    static Date getTime(Cursor cursor) {
        // getLong lets SQLite convert the stored digit text to a long, reversing the
        // String.valueOf in add.
        final long stamp = cursor.getLong(cursor
                .getColumnIndex(Fields.TIME));
        return new Date(stamp);
    }

}
