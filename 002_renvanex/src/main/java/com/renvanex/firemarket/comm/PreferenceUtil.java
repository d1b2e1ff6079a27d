package com.renvanex.firemarket.comm;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvanex.firemarket.MarketApplication;

/**
 * All settings of the app, kept in the SharedPreferences file MarketApplication.SP_NAME. Every
 * setPrefrence call is committed at once.
 */
public class PreferenceUtil {
	private static PreferenceUtil mInstance;
	private final Context mContext;
	private final SharedPreferences mSp;

	private PreferenceUtil(Context context) {
		mContext = context;
		mSp = context.getSharedPreferences(MarketApplication.SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Bound to the application context; a new one is made only when that context changes.
	 */
	public static synchronized PreferenceUtil getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (mInstance == null || mInstance.mContext != app) {
			mInstance = new PreferenceUtil(app);
		}
		return mInstance;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return mSp.getBoolean(key, defValue);
	}

	public String getString(String key, String defValue) {
		return mSp.getString(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return mSp.getLong(key, defValue);
	}

	/**
	 * A null value removes the key, so getString then returns its default.
	 */
	public void setPrefrence(String key, String value) {
		if (value == null) {
			mSp.edit().remove(key).commit();
		} else {
			mSp.edit().putString(key, value).commit();
		}
	}

	public void setPrefrence(String key, boolean value) {
		mSp.edit().putBoolean(key, value).commit();
	}

	public void setPrefrence(String key, long value) {
		mSp.edit().putLong(key, value).commit();
	}
}
