/*
 * Stores and reads per-chat settings in SharedPreferences. The preference file is named after the
 * normalized jid; it holds a string under the SHA-1 of the normalized my_jid and an int under the
 * jid itself. save writes both values, and read returns them in a map under "url" and "type".
 */
package com.pet.client.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;

import java.util.HashMap;

public class ChatSettings {
        /**
         * 保存信息
         * 
         * @param context
         * @param jid
         * @param my_jid
         * @param url
         * @param type
         */
        public static final void save(Context context, String jid,
                        String my_jid, String url, int type) {
                // Both ids go through StringUtils2.parseName here and in read, so the file name
                // and keys built by save match the ones read looks up.
                jid = StringUtils2.parseName(jid);
                my_jid = StringUtils2.parseName(my_jid);
                SharedPreferences mySharePrefs = context.getSharedPreferences(
                                jid, Context.MODE_APPEND);
                String urlSha = StringHelper.sha1(my_jid);
                mySharePrefs.edit().putString(urlSha, url).commit();
                // Each commit writes synchronously, one after the other, as two separate edits.
                mySharePrefs.edit().putInt(jid, type).commit();

        }

        /**
         * 获得信息
         * 
         * @param context
         * @param jid
         * @param my_jid
         */

        public static final HashMap<String, Object> read(Context context,
                        String jid, String my_jid) {
                jid = StringUtils2.parseName(jid);
                my_jid = StringUtils2.parseName(my_jid);
                SharedPreferences preferences = context.getSharedPreferences(
                                jid, Context.MODE_APPEND);
                String key = StringHelper.sha1(my_jid);
                // 图片路径
                String img_path = preferences.getString(key, "");
                // When nothing is stored, read yields "" for url and 3 for type.
                int type = preferences.getInt(jid, 3);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("url", img_path);
                map.put("type", type);
                return map;
        }
}
