/*
 * Runs one request through the shared ConnectHelper off the UI thread, then hands the outcome to
 * an OnRequestResult on the UI thread. The method name must be set beforehand, and the task's
 * arguments are passed through. Results "10000" and "10001" become code -1, "10002" becomes -2,
 * and any other string is parsed by JSONUtil for its code.
 */
package com.renvanex.firemarket.comm.conn;

import android.content.Context;
import android.os.AsyncTask;

import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.util.LogManager;

public class NetWorkAsyn extends AsyncTask<String, Void, String> {
	private static String TAG = "NetWorkAsyn";
	private Context mContext;
	private String method;
	private ConnectHelper conn;
	private OnRequestResult mResult;
	private boolean isShowDialog;

	public void setmResult(OnRequestResult mResult) {
		this.mResult = mResult;
	}

	public NetWorkAsyn(Context context) {
		this.conn = ConnectHelper.getInstance();
		mContext = context;
		isShowDialog = true;
	}

	/**
	 * Call before execute, because doInBackground passes this name to ConnectHelper and
	 * onPostExecute reports it back.
	 */
	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	@Override
	protected String doInBackground(String... arg0) {

		method = getMethod();
		if (mContext == null) {
			// A sentinel that onPostExecute reports as code -2.
			return "10002";
		}

		return conn.httpRequest(mContext, method, arg0);
	}

	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {

		// A cancelled task reports nothing to the listener.
		if (!isCancelled()) {
			super.onPostExecute(result);
			LogManager.d("onPostExecute:" + result);

			if (mResult != null) {
				if ("10001".equals(result) || "10000".equals(result)) {
					mResult.onRequest(method, -1, result);
				} else if("10002".equals(result)){
					// error:10002 mcontext is null;
					mResult.onRequest(method, -2, result);
					
				}else {
					int code = JSONUtil.getJSONCode(result);
					if (mResult != null) {
						mResult.onRequest(method, code, result);
					}
				}
			}
		}

	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void setNotShow() {
		isShowDialog = false;
	}
}
