/*
 * Adds a user column name on top of the account table fields, plus a static reader that takes that
 * column from the current cursor row.
 */
package com.pet.client.data;

import android.database.Cursor;

public abstract class AbstractEntityTable extends AbstractAccountTable {
    
	public interface Fields extends AbstractAccountTable.Fields {

		static final String USER = "user";
    }

    public static String getUser(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Fields.USER));
    }
}
