/*
 * Shows a search-suggestion popup with its own text box; each non-blank edit sends the text to a
 * network lookup, and the returned "data" array fills the list below it. The popup then reports
 * one of three outcomes to the Callback and closes: a picked suggestion, a search-key submit, or
 * clearing. mAsyn holds the newest request: replies from older requests are ignored, and dismiss()
 * clears it so a late reply cannot reopen the window.
 */
package com.renvanex.firemarket.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.fragment.adapter.SearchListAdapter;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.market.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListPop {

	private PopupWindow window;
	private Context mContext;

	/**
	 * Last non-empty text sent for lookup; getKey overwrites it.
	 */
	private String key;
	/**
	 * Shared with the adapter and the click listener, so a list position maps straight to the
	 * suggestion shown there.
	 */
	private ArrayList<String> arrayList = new ArrayList<String>();
	/**
	 * Newest request; replies from any other instance are dropped in onRequest.
	 */
	private NetWorkAsyn mAsyn;

	private Drawable mClearDrawable;

	private Callback callback;

	private EditText mSearchEdit;
	private int width;
	/**
	 * Upper bound for the height the window grows to after results arrive.
	 */
	private int maxheight;
	private View rootView;

	private ListView myListView;
	private SearchListAdapter myAdapter;

	public SearchListPop(Context context, String key, View rootView, int width,
			int height, Callback callback) {
		this.mContext = context;
		this.key = key;
		this.width = width;
		this.maxheight = height;
		this.callback = callback;
		this.rootView = rootView;
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popWindow = inflater.inflate(R.layout.window_search_list, null);
		window = new PopupWindow(popWindow, width, maxheight);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
		myListView = (ListView) popWindow.findViewById(R.id.search_list);
		mSearchEdit = (EditText) popWindow.findViewById(R.id.search_edit_text);

		// 监听某个item的点击事件
		myListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the shared list, so the position is valid for whatever the last successful
				// reply loaded.
				callback.handleListItemOnClick(arrayList.get(position));
				dismiss();
			}
		});

		mSearchEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Emptying or blanking the box counts as a clear, the same as tapping the clear
				// icon.
				if (StringUtils.isBlank(s)) {
					callback.handleClearEvent();
					dismiss();
				} else {
					getKey(s.toString());
				}
			}
		});

		// The watcher is already attached, so this starts a lookup for the initial key at
		// construction; a blank key instead fires handleClearEvent and dismiss right away.
		mSearchEdit.setText(key);
		// Puts the cursor after the prefilled text.
		mSearchEdit.setSelection(key.length());

		mSearchEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					callback.handleEnterEvent(mSearchEdit.getText().toString());
					dismiss();
				}
				// Returning false leaves the editor's default action handling in place.
				return false;
			}
		});

		// Index 2 of getCompoundDrawables is the right-hand drawable, used as the clear icon; if
		// none is set, touches are never treated as clear.
		mClearDrawable = mSearchEdit.getCompoundDrawables()[2];

		mSearchEdit.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mClearDrawable != null
						&& event.getAction() == MotionEvent.ACTION_UP) {
					// A tap counts only if it is released inside the icon's strip at the right
					// edge: with width 600, right padding 20 and icon width 40, x must exceed 540.
					if (event.getX() > mSearchEdit.getWidth()
							- mSearchEdit.getPaddingRight()
							- mClearDrawable.getIntrinsicWidth()) {
						callback.handleClearEvent();
						dismiss();
					}
				}
				// Returning false lets the EditText still handle the touch, such as placing the
				// cursor.
				return false;
			}
		});
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public interface Callback {
		public void handleListItemOnClick(String key);

		public void handleEnterEvent(String key);

		public void handleClearEvent();
	}
	
	public void setKey(String key) {
		getKey(key);
	}

	private void getKey(String key) {
		// Null or empty text sends nothing and keeps the previous key.
		if (key != null && !key.equals("")) {
			this.key = key;
			// Requests are made only when both NetUtils checks pass; otherwise the text is stored
			// but no suggestions appear.
			if (NetUtils.isAvailable() && NetUtils.isWifi()) {
				mAsyn = new NetWorkAsyn(mContext);
				// Captured so the callback can tell whether a newer request or a dismiss has
				// replaced it since it was sent.
				final NetWorkAsyn thisAsyn = mAsyn;
				mAsyn.setmResult(new OnRequestResult() {
					@Override
					public void onRequest(String url, int resultcode, String json) {
						if (thisAsyn != mAsyn) {
							return;
						}
						try {
							JSONObject request = new JSONObject(json);
							// A reply without a "data" array leaves the list and window as they
							// were.
							JSONArray array = request.optJSONArray("data");
							if (array != null) {
								arrayList.clear();
								for (int i = 0; i < array.length(); i++) {
									String string = array.get(i).toString();
									arrayList.add(string);
								}
								//将数据交给adpater管理器
								myAdapter = new SearchListAdapter(mContext, arrayList);
								myListView.setAdapter(myAdapter);
								show();
								
								// Height grows per row and is capped at maxheight: with 3 items
								// the target is dip2px(41) + 3 × dip2px(33), reduced to maxheight
								// if larger.
								int heigth = DisplayUtil.dip2px(41) + arrayList.size()* DisplayUtil.dip2px(33);
								heigth = heigth < maxheight ? heigth : maxheight;
								window.update(width, heigth);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				mAsyn.setMethod("Search-appTips");
				// The Utils flag chooses between the default execute and the shared executor from
				// ExecutorServiceUtil.
				if (Utils.isChangeMethod()) {
					mAsyn.execute(key);
				} else {
					mAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),
							key);
				}
			}
		}
	}

	// 显示弹出窗口
	public void show() {
		if (window != null && rootView != null) {
			int[] location = new int[2];
			rootView.getLocationOnScreen(location);
			// With NO_GRAVITY, the popup's top-left corner is placed at rootView's top-left on
			// screen, so it covers the anchor.
			window.showAtLocation(rootView, Gravity.NO_GRAVITY, location[0],
					location[1]);
		}
	}

	public void dismiss() {
		// Clearing the request first makes any reply still pending fail the identity check in
		// onRequest.
		mAsyn = null;
		if (window != null && isShowing()) {
			window.dismiss();
		}
	}

	public boolean isShowing() {
		return window.isShowing();
	}
	
	public PopupWindow getWindow(){
		return window;
	}
}
