/*
 * Sends a JSON body as a POST through the shared ConnectHelper in the background and reports to an
 * OnRequestResult on the UI thread. "10000" and "10001" become code -1, "10002" becomes -2, and
 * any other response becomes the code that JSONUtil reads from it.
 */
package com.renvanex.firemarket.comm.conn;

import android.content.Context;
import android.os.AsyncTask;

import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.util.LogManager;

public class NetWorkPostAsyn extends AsyncTask<String, Void, String> {
	private Context mContext;
	private String method;
	private ConnectHelper conn;
	private OnRequestResult mResult;

	public void setmResult(OnRequestResult mResult) {
		this.mResult = mResult;
	}

	public NetWorkPostAsyn(Context context) {
		this.conn = ConnectHelper.getInstance();
		mContext = context;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	@Override
	protected String doInBackground(String... arg0) {
		if(mContext==null){
			// A sentinel that onPostExecute reports as code -2.
			return "10002";
		}
		method = getMethod();
		// Only the first argument is used as the body, so execute needs at least one.
		String json = arg0[0];
		String result = conn.httpPostRequest(mContext, method, json);
		return result;
	}

	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// Once the task is cancelled, nothing reaches the listener.
		if (!isCancelled()) {
			LogManager.d("net onPostExecute:" + result);

			if (mResult != null) {
				if ("10001".equals(result) || "10000".equals(result)) {
					mResult.onRequest(method, -1, result);
					
				} else if("10002".equals(result)){
					// error: 10002 mcontext is null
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
}
