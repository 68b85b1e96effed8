/*
 * Keeps saved login accounts (host, port, server, user name, password, resource) in an SQLite
 * table through one shared instance, which is registered with DataBaseManager when the class
 * initializes. write inserts a row when no id is given and otherwise updates that row. remove
 * deletes a row and then asks DataBaseManager to drop the account's other data. The static cursor
 * readers each pull a single column from rows queried with this table's projection.
 */
package com.pet.client.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.security.KeyPair;

/**
 * 
 * 登录账户
 *
 */
public class AccountTable extends AbstractTable {

    private static final String NAME = "accounts";
    private static final String[] PROJECTION = { Fields._ID, Fields.HOST, Fields.PORT, Fields.SERVER_NAME,
        Fields.USER_NAME, Fields.PASSWORD, Fields.RESOURCE };

    /**
     * Static initializers run in text order, so this instance exists before the block below hands
     * it to DataBaseManager.addTable; both happen once, on first use of the class.
     */
    private static final AccountTable inst = new AccountTable(DataBaseManager.getInstance());

    static {
        DataBaseManager.getInstance().addTable(inst);
    }

    public static AccountTable getInstance() {
        return inst;
    }

    private final DataBaseManager databaseManager;

    private AccountTable(final DataBaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @Override
    public void create(final SQLiteDatabase db) {
        final String sql = "CREATE TABLE " + NAME + " ("
        + Fields._ID + " INTEGER PRIMARY KEY,"
        + Fields.HOST + " TEXT,"
        + Fields.PORT + " INTEGER,"
        + Fields.SERVER_NAME + " TEXT,"
        + Fields.USER_NAME + " TEXT,"
        + Fields.PASSWORD + " TEXT,"
        + Fields.RESOURCE + " TEXT"
        + ");";
        DataBaseManager.execSQL(db, sql);
    }

    @Override
    public void migrate(final SQLiteDatabase db, final int version) {
        super.migrate(db, version);
    }

    /**
     * On insert, USER_NAME is passed as the null-column hack so that an all-null ContentValues
     * still yields a row, and insert returns -1 on failure. On update, the given id is returned
     * unchanged whether or not a row matched. isLast and keyPair are not stored.
     */
    long write(Long id, String host, int port, String server, String userName, String resource, String password, boolean isLast, KeyPair keyPair) {

        final ContentValues v = new ContentValues();
        v.put(Fields.HOST, host);
        v.put(Fields.PORT, port);
        v.put(Fields.SERVER_NAME, server);
        v.put(Fields.USER_NAME, userName);
        v.put(Fields.PASSWORD, password);
        v.put(Fields.RESOURCE, resource);

        SQLiteDatabase database = databaseManager.getWritableDatabase();
        long _result;
        if (id == null) {
            _result = database.insert(NAME, Fields.USER_NAME, v);
        } else {
            database.update(NAME, v, Fields._ID + " = ?", new String[] { String.valueOf(id) });
            _result = id;
        }
        return _result;
    }

    /**
     * The row is deleted first, and then DataBaseManager.removeAccount is called with the account
     * string to remove the data kept for it elsewhere.
     */
    void remove(String account, long id) {
        SQLiteDatabase database = databaseManager.getWritableDatabase();
        database.delete(NAME, Fields._ID + " = ?", new String[] { String.valueOf(id) });
        // delete other account info
        databaseManager.removeAccount(account);
    }
    
    /**
     * Left empty, so calling clear on this table keeps saved accounts; wipe reaches the inherited
     * clear instead.
     */
    @Override
    public void clear() {
        // nothing
    }

    /**
     * Calls the inherited clear directly, going around the empty override above.
     */
    void wipe() {
        super.clear();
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
     * These readers expect a cursor positioned on a row that includes the named column, such as
     * one built from PROJECTION.
     */
    static long getId(final Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex(Fields._ID));
    }

    static String getHost(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.HOST));
    }

    static int getPort(final Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(Fields.PORT));
    }

    static String getServerName(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.SERVER_NAME));
    }

    static String getUserName(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.USER_NAME));
    }

    static String getPassword(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.PASSWORD));
    }

    static String getResource(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.RESOURCE));
    }

    private static final class Fields implements BaseColumns {

        public static final String HOST = "host";
        public static final String PORT = "port";
        public static final String SERVER_NAME = "server_name";
        public static final String USER_NAME = "user_name";
        public static final String PASSWORD = "password";
        public static final String RESOURCE = "resource";

        public static final String STORE_PASSWORD = "store_password";
    }
}
