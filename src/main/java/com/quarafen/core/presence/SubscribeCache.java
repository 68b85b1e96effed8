/*
 * Records, per account, which contacts a subscription presence was sent to, in an Android
 * SharedPreferences file private to the app. The file name is the SHA-1 of the account's parsed
 * name, and each entry's key is the SHA-1 of the contact's parsed name, holding the time from
 * TimeManager when it was recorded.
 */
package com.quarafen.core.presence;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;

public class SubscribeCache {
    private final String mAccount;
    Context mContext;
    SharedPreferences mSPm;

    public SubscribeCache(Context ctx, String _account) {
        String user = StringUtils2.parseName(_account);
        mAccount = StringHelper.sha1(user);
        mContext = ctx;
        mSPm = ctx.getSharedPreferences(mAccount, Context.MODE_PRIVATE);
    }

    public void putSubscribeJabberId(String _jabberId) {
        String _user = StringUtils2.parseName(_jabberId);
        String _code = StringHelper.sha1(_user);
        // commit writes synchronously, so the entry is stored before this returns.
        mSPm.edit().putLong(_code, TimeManager.getInstance().getTime()).commit();
    }

    public boolean hasSubscribeJabberId(String _jabberId) {
        boolean has = Boolean.FALSE;
        String _user = StringUtils2.parseName(_jabberId);
        String _code = StringHelper.sha1(_user);
        long _v = mSPm.getLong(_code, 0);
        // A stored time of zero reads as absent, the same as a missing key.
        if (_v != 0) {
            has = Boolean.TRUE;
        }
        return has;
    }

    public void delSubscribeJabberId(String _jabberId) {
        String _user = StringUtils2.parseName(_jabberId);
        String _code = StringHelper.sha1(_user);
        mSPm.edit().remove(_code).commit();
    }

}
