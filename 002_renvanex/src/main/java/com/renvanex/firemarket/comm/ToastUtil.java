package com.renvanex.firemarket.comm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One short toast shared by the whole app: a new text replaces the one showing. Safe to call from
 * any thread; off the main thread the toast is posted to it.
 */
public class ToastUtil {
	private static Context mContext;
	private static Toast mToast;
	private static final Handler mHandler = new Handler(Looper.getMainLooper());

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}

	public static void show(final String text) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mToast == null) {
					mToast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
				} else {
					mToast.setText(text);
				}
				mToast.show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}

	public static void show(Context context, int resId) {
		show(context.getString(resId));
	}

	/** Hides the toast on exit and drops it. */
	public static void eixt() {
		if (mToast != null) {
			mToast.cancel();
			mToast = null;
		}
	}
}
