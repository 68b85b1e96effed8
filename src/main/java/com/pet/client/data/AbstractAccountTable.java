package com.pet.client.data;

import android.provider.BaseColumns;

/**
 * A table whose rows belong to one account each.
 */
public abstract class AbstractAccountTable extends AbstractTable {

    public interface Fields extends BaseColumns {

        static final String ACCOUNT = "account";
    }

    /**
     * Deletes the account's rows.
     */
    void removeAccount(String account) {
        DataBaseManager.getInstance().getWritableDatabase()
                .delete(getTableName(), Fields.ACCOUNT + " = ?", new String[] {account});
    }
}
