/*
 * Contract each table meets: build its schema, migrate it to a version, and clear its data.
 */
package com.pet.client.data;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseTable {

    void create(final SQLiteDatabase db);

    void migrate(final SQLiteDatabase db, final int version);

    void clear();
}
