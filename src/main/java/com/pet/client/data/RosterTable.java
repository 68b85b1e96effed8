/*
 * Keeps roster entries in the SQLite table "_roster", alongside an in-memory map keyed by
 * StringUtils2.parseName of a user. requery loads every row of one account and replaces the map's
 * contents. hasRoster and saveRosterMessage read the map, and deleteItem removes from it, so the
 * map reflects only the last requery plus later deletes. Listeners run only when
 * notifyOnTableListeners is called, since no write method here calls it. The single instance
 * registers itself with DataBaseManager when the class loads.
 */
package com.pet.client.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pet.client.PetApplication;
import com.pet.client.entity.RosterItem;
import com.quarafen.core.util.HanziToPinyin;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RosterTable extends AbstractEntityTable {
    private static final String NAME = "_roster";

    private static final String[] PROJECTION = new String[]{"_id", "account",
            "user", Fields.NICKNAME, Fields.USERHEAD,
            Fields.UPHEADER, Fields.NAME,};

    private static final RosterTable instance = new RosterTable(
            DataBaseManager.getInstance());

    static {
        DataBaseManager.getInstance().addTable(instance);
    }

    public static RosterTable getInstance() {
        return instance;
    }

    /**
     * Cache that only requery fills and only deleteItem shrinks. add, update and removeMessages
     * write the database without changing it.
     */
    private Map<String, RosterItem> mRosterAll = new HashMap<String, RosterItem>();

    /**
     * Listeners are kept in registration order. A duplicate registration is called once per
     * registration, and remove drops only the first match.
     */
    private List<OnTableListener> OnTableListeners = new ArrayList<OnTableListener>();

    private final DataBaseManager databaseManager;

    private RosterTable(DataBaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    private static final class Fields implements AbstractEntityTable.Fields {

        private Fields() {
        }

        public static final String NICKNAME = "_nickName";
        public static final String USERHEAD = "_head";
        public static final String UPHEADER = "_upHeader";
        public static final String NAME = "_name";
    }

    @Override
    public void create(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + NAME + " (_id"
                + " INTEGER PRIMARY KEY,account TEXT,user TEXT,"
                + Fields.NICKNAME + " TEXT," + Fields.USERHEAD + " TEXT,"
                + Fields.UPHEADER + " TEXT," + Fields.NAME + " TEXT);";
        DataBaseManager.execSQL(db, sql);
    }

    @Override
    public void migrate(SQLiteDatabase db, int toVersion) {
        super.migrate(db, toVersion);
    }

    public boolean hasRoster(String user) {
        String roster = StringUtils2.parseName(user);
        return mRosterAll.containsKey(roster);
    }

    /**
     * If the parsed user is cached, the cached RosterItem is written instead of item, and update
     * matches the row by that cached item's id. Otherwise item is inserted under the parsed user.
     * The result is the number of updated rows or the new row id (-1 on a failed insert). Neither
     * path changes mRosterAll.
     */
    public long saveRosterMessage(String account, String user, RosterItem item) {
        String roster = StringUtils2.parseName(user);
        long update;
        if (hasRoster(roster)) {
            RosterItem _item = mRosterAll.get(roster);
            update = update(account, roster, _item);

        } else {
            update = add(account, roster, item);

        }
        return update;
    }

    public void addOnTableListener(OnTableListener add) {
        OnTableListeners.add(add);
    }

    public void removeOnTableListener(OnTableListener del) {
        OnTableListeners.remove(del);
    }

    public void notifyOnTableListeners() {
        // Iterating a copy lets a listener add or remove listeners during its callback without a
        // ConcurrentModificationException. Catching each exception lets later listeners still run.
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

    /**
     * Returns "" for the two item_ names. Returns "#" for a name StringHelper.isText rejects, or
     * one starting with a digit (e.g. "7up"). Otherwise returns the HanziToPinyin initial, or "#"
     * when that initial, lowercased, starts outside a to z.
     */
    private String getUpHeader(String name) {

        String head;
        if (StringHelper.isText(name)) {
            if (name.equals("item_groups") || name.equals("item_new_friends")) {
                head = "";
            } else if (Character.isDigit(name.charAt(0))) {
                head = "#";
            } else {

                head = HanziToPinyin.getInstance().getNameFristPinYin(name,
                        false);
                char header = head.toLowerCase().charAt(0);
                if (header < 'a' || header > 'z') {
                    head = "#";
                }
            }
        } else {
            head = "#";
        }

        return head;
    }

    /**
     * UPHEADER is not written here; requery recomputes the up header from the nickname on every
     * load. Returns the new row id, or -1 on failure.
     */
    long add(String account, String user, RosterItem item) {
        SQLiteDatabase db = databaseManager.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("user", user);
        cv.put(Fields.NAME, item.getName());
        cv.put(Fields.NICKNAME, item.getNickName());
        cv.put(Fields.USERHEAD, item.getUserHead());
        return db.insert(getTableName(), null, cv);
    }

    /**
     * Matches only on item.getId(), so the row's account and user are overwritten with the
     * arguments. Returns the number of changed rows, which is 0 when no row has that id.
     */
    long update(String account, String user, RosterItem item) {
        SQLiteDatabase db = databaseManager.getWritableDatabase();

        final ContentValues cv = new ContentValues();
        cv.put("account", account);
        cv.put("user", user);
        cv.put(Fields.NAME, item.getName());
        cv.put(Fields.NICKNAME, item.getNickName());
        cv.put(Fields.USERHEAD, item.getUserHead());
        return db.update(getTableName(), cv, "_id=?",
                new String[]{String.valueOf(item.getId())});
    }

    public List<RosterItem> requery(String acount) {
        SQLiteDatabase db = databaseManager.getReadableDatabase();
        Cursor c = db.query(getTableName(), getProjection(), "account"
                + "=?", new String[]{acount}, null, null, null);
        // A later row whose user parses to the same key replaces the earlier one, so the map holds
        // one item per key.
        Map<String, RosterItem> _map = new HashMap<String, RosterItem>();

        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // the cache ends up empty.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            String _roster = StringUtils2.parseName(getUser(c));
            RosterItem _item = new RosterItem();
            _item.setId(getId(c));
            // The name is rebuilt as the parsed key, "@" and the client's service name. For
            // example, key "bob" with service S gives "bob@S".
            _item.setName(new StringBuilder(String.valueOf(_roster)).append("@").append(PetApplication.getXClient().getServiceName()).toString());
            _item.setNickName(getNickName(c));
            _item.setUpHeader(getUpHeader(_item.getNickName()));
            _item.setUserHead(getUserHead(c));
            _map.put(_roster, _item);
            c.moveToNext();
        }
        closeCurosr(c);

        // The whole cache is replaced after the cursor closes, so entries from any other account
        // are cleared too. The returned list follows HashMap order, not any sort.
        mRosterAll.clear();
        mRosterAll.putAll(_map);
        List<RosterItem> _list = new ArrayList<RosterItem>(mRosterAll.values());

        return _list;
    }

    /**
     * Removes the cache entry and the database rows for the parsed user under the account. Returns
     * the number of rows deleted.
     */
    public long deleteItem(String account, String user) {
        String _user = StringUtils2.parseName(user);
        mRosterAll.remove(_user);
        SQLiteDatabase db = databaseManager.getWritableDatabase();
        int rid = db.delete(getTableName(), "account=? AND "
                + "user=?", new String[]{account, _user});
        return rid;
    }

    /**
     * Deletes rows by id but leaves mRosterAll alone, so those entries stay until the next
     * requery. An empty collection returns early.
     */
    void removeMessages(Collection<Long> ids) {
        if (ids.isEmpty()) {
            return;
        }

        SQLiteDatabase db = databaseManager.getWritableDatabase();
        db.delete(NAME, DataBaseManager.in("_id", ids), null);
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
     * These getters look columns up by name, and the read throws when the cursor's projection
     * lacks the column.
     */
    static long getId(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    static String getNickName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.NICKNAME));
    }

    /**
     * Reads the UPHEADER column, which add and update do not write. requery uses the private
     * String overload to compute the value instead.
     */
    static String getUpHeader(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.UPHEADER));
    }

    static String getUserHead(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.USERHEAD));
    }


}
