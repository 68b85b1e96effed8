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

/**
 * Singleton store of notices in "_noticeTable". saveMessage, markAsRead and markAsAllRead notify
 * the registered listeners after they write.
 */
public class NoticeTable extends AbstractEntityTable {
    private static final String NAME = "_noticeTable";

    /**
     * Values written to the unread column: DATA_READ (0) marks a read notice and DATA_NO_READ (1)
     * an unread one.
     */
    public static final int DATA_READ = 0;
    public static final int DATA_NO_READ = 1;
    private static final String[] PROJECTION = new String[] { "_id",
            "account", "user", Fields.TO, Fields.TEXT, Fields.TIME,
            Fields.TYPE, Fields.PACKET_ID, Fields.FROM, Fields.NO_READ, };


    /**
     * Static initializers run in textual order, so the instance is non-null when the static block
     * registers it.
     */
    private static final NoticeTable instance = new NoticeTable(
            DataBaseManager.getInstance());

    static {
        DataBaseManager.getInstance().addTable(instance);
    }

    public static NoticeTable getInstance() {
        return instance;
    }

    private List<OnTableListener> OnTableListeners = new ArrayList<OnTableListener>();



    private final DataBaseManager databaseManager;

    private NoticeTable(DataBaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void addOnTableListener(OnTableListener add) {
        OnTableListeners.add(add);
    }

    public void removeOnTableListener(OnTableListener del) {
        OnTableListeners.remove(del);
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners from inside its callback.
     * Each listener's exception is caught, so the rest are still called.
     */
    protected void notifyOnTableListeners() {
        List<OnTableListener> copy = new ArrayList<OnTableListener>(
                OnTableListeners);
        for (OnTableListener l : copy) {
            try {
                l.onDataChage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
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

    /**
     * Order matters: this user's earlier notices are deleted, then the new one is stored, then
     * listeners are notified once after both writes.
     */
    public long saveMessage(String account, String user, Message msg, int state) {
        deleteNoticeItem(account, user);
        long id = add(account, user, msg, state);
        notifyOnTableListeners();
        return id;
    }

    /**
     * Maps the current cursor row. The time becomes epoch milliseconds as a decimal string, and
     * the name comes from the stored user column.
     */
    public static final NoticeItem formatMessage(Cursor c){
        NoticeItem msg = new NoticeItem();
        msg.setId(getId(c));
        msg.setTo(getTo(c));
        msg.setFrom(getFrom(c));
        msg.setBody(getText(c));
        msg.setTime(String.valueOf(getTime(c).getTime()));
        msg.setRead(getRead(c));
        msg.setName(getUser(c));
        return msg;
    }
    /**
     * Any exception ends the read and returns the items gathered so far, which may be none.
     */
    public List<NoticeItem> requery(String acount) {

        List<NoticeItem> _list = new ArrayList<NoticeItem>();
        try {
            SQLiteDatabase db = databaseManager.getReadableDatabase();
            Cursor c = db.query(getTableName(), getProjection(), "account"
                    + "=?", new String[] { acount }, null, null, null);

            c.moveToFirst();
            NoticeItem _item;
            while (!c.isAfterLast()) {
                _item = formatMessage(c);
                _list.add(_item);
                c.moveToNext();
            }
            closeCurosr(c);

        } catch (Exception e) {

        }

        return _list;

    }

    /**
     * Unlike the one-argument form, exceptions propagate here. The user is passed through
     * parseName to match the form add stores.
     */
    public List<NoticeItem> requery(String acount, String user) {
        SQLiteDatabase db = databaseManager.getReadableDatabase();
        Cursor c = db.query(getTableName(), getProjection(), "account"
                + "=? AND user=?", new String[] { acount,
                StringUtils2.parseName(user) }, null, null, null);
        List<NoticeItem> _list = new ArrayList<NoticeItem>();
        c.moveToFirst();
        NoticeItem _item;
        while(!c.isAfterLast()){
            _item = formatMessage(c);
            _list.add(_item);
            c.moveToNext();
        }
        closeCurosr(c);

        return _list;
    }

    /**
     * Both account and user pass through parseName before matching. Returns the number of rows
     * deleted.
     */
    public long deleteNoticeItem(String account, String user) {
        String _account = StringUtils2.parseName(account);
        String _user = StringUtils2.parseName(user);
        SQLiteDatabase db = databaseManager.getWritableDatabase();
        int rid = db.delete(getTableName(), "account=? AND "
                + "user=?", new String[] { _account, _user });
        return rid;
    }

    /**
     * The user column receives the parseName form. If a row for this account already has the
     * message's packet id, it is overwritten and the updated row count is returned. Otherwise the
     * new row id is returned, or -1 on insert failure.
     */
    long add(String account, String bareAddress, Message msg, int state) {
        SQLiteDatabase db = databaseManager.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("user", StringUtils2.parseName(bareAddress));

        cv.put(Fields.FROM, msg.getFrom());
        cv.put(Fields.TO, msg.getTo());
        cv.put(Fields.TEXT, msg.getBody());
        cv.put(Fields.PACKET_ID, msg.getPacketID());
        cv.put(Fields.TYPE, msg.getType().name());
        cv.put(Fields.NO_READ, state);
        cv.put(
                Fields.TIME,
                String.valueOf(MessageUtil.messageTime(msg,
                        new Date(TimeManager.getInstance().getTime()))
                        .getTime()));

        long id;
        if (hasMessage(account, msg.getPacketID()) != -1) {
            id = db.update(getTableName(), cv, "account=? AND "
                    + Fields.PACKET_ID + "=?", new String[] { account,
                    msg.getPacketID() });

        } else {

            id = db.insert(getTableName(), null, cv);
        }
        return id;
    }

    /**
     * Returns the _id of the first matching row, or -1 when there is none. The user is matched
     * exactly as given, without parseName.
     */
    public long hasMessageForUser(String account,
                                  String user) {
        long id = -1;
        SQLiteDatabase db = databaseManager.getReadableDatabase();
        Cursor c = db.query(getTableName(), getProjection(), "account"
                + "=? AND user=?", new String[] { account,
                user }, null, null, null);
        if (hasData(c)) {
            c.moveToFirst();
            id = getId(c);
        }
        closeCurosr(c);

        return id;
    }

    /**
     * Returns the _id of the first row with this account and packet id, or -1 when there is none.
     */
    long hasMessage(String account, String packetId) {
        long id = -1;
        SQLiteDatabase db = databaseManager.getReadableDatabase();
        Cursor c = db.query(getTableName(), getProjection(), "account"
                + "=? AND " + Fields.PACKET_ID + "=?", new String[] { account,
                packetId }, null, null, null);
        if (hasData(c)) {
            c.moveToFirst();
            id = getId(c);
        }
        closeCurosr(c);
        return id;
    }

    void markAsRead(String account, Collection<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }

        final SQLiteDatabase db = databaseManager.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(Fields.NO_READ, DATA_READ);

        db.update(NAME, values,
                DataBaseManager.in("_id", ids), null);
        notifyOnTableListeners();
    }

    /**
     * Only rows of this account that are currently DATA_NO_READ are changed. The account is
     * matched exactly as given.
     */
    public void markAsAllRead(String account) {
        SQLiteDatabase db = databaseManager.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(Fields.NO_READ, DATA_READ);
        db.update(NAME, values, "account=? AND "
                + Fields.NO_READ + "=?", new String[] { account,
                String.valueOf(DATA_NO_READ) });
        notifyOnTableListeners();
    }

    /**
     * Counts unread rows for the parseName form of the account. A null cursor counts as 0, and a
     * negative count is clamped to 0.
     */
    public int getNoReadCount(String _account) {

        int _noReadCount = 0;
        String _unaccount = StringUtils2.parseName(_account);
        Cursor _c = list("account=? AND "
                + Fields.NO_READ + "=?", new String[] {
                _unaccount, String.valueOf(DATA_NO_READ) });
        if (_c != null) {
            _noReadCount = _c.getCount();
        }
        if (_noReadCount < 0) {
            _noReadCount = 0;
        }
        closeCurosr(_c);
        return _noReadCount;
    }

    /**
     * Rows come back unordered. The caller owns the cursor and must close it.
     */
    public final Cursor list(String account, String bareAddress) {
        final SQLiteDatabase db = databaseManager.getReadableDatabase();
        return db.query(NAME, PROJECTION, "account = ? AND "
                + "user = ?", new String[] { account, bareAddress }, null,
                null, null);
    }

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
        return Message.Type.valueOf(typeName);
    }

    static boolean isRead(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.NO_READ)) != 0;
    }

    /**
     * Returns the raw unread column value, unlike the boolean form above.
     */
    static int getRead(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.NO_READ));
    }

    static String getPacketID(Cursor cursor) {
        return cursor
                .getString(cursor.getColumnIndex(Fields.PACKET_ID));
    }

    /**
     * The column holds text, which SQLite converts to a long. For example, "90000" becomes 90
     * seconds after the epoch.
     */
    static Date getTime(Cursor cursor) {
        final long stamp = cursor.getLong(cursor
                .getColumnIndex(Fields.TIME));
        return new Date(stamp);
    }

    /**
     * Holder for one notice row. The time is kept as a decimal string of epoch milliseconds.
     */
    public static class NoticeItem {
        private long id;
        private String name;
        private String from;
        private String to;
        private String body;
        private String time;
        private int read;
        /**
         * @return the from
         */
        public String getFrom() {
            return from;
        }

        /**
         * @param from the from to set
         */
        public void setFrom(String from) {
            this.from = from;
        }

        /**
         * @return the to
         */
        public String getTo() {
            return to;
        }

        /**
         * @param to the to to set
         */
        public void setTo(String to) {
            this.to = to;
        }

        /**
         * @return the body
         */
        public String getBody() {
            return body;
        }

        /**
         * @param body the body to set
         */
        public void setBody(String body) {
            this.body = body;
        }

        /**
         * @return the time
         */
        public String getTime() {
            return time;
        }

        /**
         * @param time the time to set
         */
        public void setTime(String time) {
            this.time = time;
        }

        /**
         * @return the read
         */
        public int getRead() {
            return read;
        }

        /**
         * @param read the read to set
         */
        public void setRead(int read) {
            this.read = read;
        }

        /**
         * @return the id
         */
        public long getId() {
            return id;
        }

        /**
         * @param id the id to set
         */
        public void setId(long id) {
            this.id = id;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @param name the name to set
         */
        public void setName(String name) {
            this.name = name;
        }

    }
}
