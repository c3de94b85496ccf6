/*
 * Wraps one private SharedPreferences file, chosen by name when constructed; the load methods fall
 * back to the given default, and each save overload writes a single key.
 */
package com.pelradex.idea.silencelaunch.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写工具
 */
public class SPTool {

    private final SharedPreferences sp;

    /**
     * @param context 上下文
     * @param name    存储文件名
     */
    public SPTool(Context context, String name) {
        this.sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean loadBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public int loadInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public String loadString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void saveValue(String key, boolean value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a load
        // right after a save already sees the new value.
        sp.edit().putBoolean(key, value).apply();
    }

    public void saveValue(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void saveValue(String key, String value) {
        sp.edit().putString(key, value).apply();
    }
}
