/*
 * Static helpers that store and delete values in Android SharedPreferences. The short overloads
 * use the private "MARKET_SP" file through MarketApplication.instance, so that instance must be
 * set before they are called. write2sp chooses the typed put method from the value's runtime type.
 * Every change is saved with commit, which blocks until it is written.
 */
package com.renvanex.market.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvanex.market.MarketApplication;

public abstract class ResourceWrite {

    public static final void remove(String key) {
        Context c = MarketApplication.instance;
        SharedPreferences sp = c.getSharedPreferences("MARKET_SP",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(key);
        edit.commit();
    }

    /**
     * Shortcut that sends the value to the "MARKET_SP" file through the application-wide context.
     */
    public static final void write2sp(String param, Object value) {
        Context context = MarketApplication.instance;
        write2sp(context, "MARKET_SP", param, value);
    }

    public static final void write2sp(Context context, String prefsName, String key,
                                      Object value) {
        SharedPreferences sp = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        // SharedPreferences has no double type, so a Double is stored as a float. For example,
        // 3.14159265358979 becomes about 3.1415927. A null value or any unlisted type, such as a
        // Set, falls through to the else branch and deletes the key instead of storing it.
        if (value instanceof Integer) {
            edit.putInt(key, (Integer) value);
        } else if (value instanceof String) {
            edit.putString(key, String.valueOf(value));
        } else if (value instanceof Double) {
            edit.putFloat(key, Float.parseFloat(String.valueOf(value)));
        } else if (value instanceof Float) {
            edit.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            edit.putLong(key, (Long) value);
        } else {
            edit.remove(key);
        }

        edit.commit();
    }
}
