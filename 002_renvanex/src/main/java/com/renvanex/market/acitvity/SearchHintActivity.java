/*
 * Runs the search entry screen: a search box, a suggestion list under it and a grid of hot
 * keywords. onCreate reads the "key" extra as a fallback keyword and sets up the views with their
 * listeners. It then requests hot keywords, and the reply reaches onRequest, which inflates the
 * grid lazily. requestTips fetches suggestions on a fast connection, caches each reply and passes
 * it to showTips, which sizes the list to fit under the box. startSearch checks the keyword and
 * opens SearchResultActivity with it.
 */
package com.renvanex.market.acitvity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renvanex.market.R;
import com.renvanex.market.comm.ApkUtils;
import com.renvanex.market.comm.CacheManager;
import com.renvanex.market.comm.DisplayUtils;
import com.renvanex.market.comm.NetworkUtils;
import com.renvanex.market.comm.StringUtil;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.request.RequestCallback;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.fragment.adapter.HotKeyAdapter;
import com.renvanex.market.fragment.adapter.SearchHintAdapter;
import com.renvanex.market.model.HotKey;
import com.renvanex.market.util.ThreadPools;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索首页
 * Desc : 包括搜索框，搜索提示，当前热门搜索词
 */
public class SearchHintActivity extends BaseActivity implements View.OnClickListener, RequestCallback {

    EditText searchEdit;
    ListView tipList;
    /**
     * 进入搜索Activity时传入的keyword
     */
    private String keyword;
    private RequestTask tipTask;
    List<HotKey> hotKeys;
    private GridView hotKeyGrid;
    private CacheManager cacheManager;

    Drawable clearIcon;

    InputMethodManager inputMethodManager;

    private ViewStub hotKeyStub;

    private View hotKeyView;

    private RequestTask hotKeyTask;

    private SearchHintAdapter tipAdapter;

    ArrayList<String> tips = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	mTag = "搜索首页";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_hint_layout);
        // This extra is the fallback keyword: it appears as the hint and is used by startSearch
        // when the box is empty.
        keyword = getIntent().getStringExtra("key");
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        cacheManager = CacheManager.getInstance(this);
        hotKeys = new ArrayList<HotKey>();
        initViews();
        requestHotKeys();
    }

    private void initViews(){

        findViewById(R.id.btn_title_left).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);

        searchEdit = (EditText)findViewById(R.id.edit_search);
        if(!StringUtil.isEmpty(keyword)){
            searchEdit.setHint(keyword);
        }
        searchEdit.setFocusable(true);
        searchEdit.requestFocus();
        showKeyboardDelayed(true);
        tipList = (ListView)findViewById(R.id.search_tip_list);

        tipList.setOnItemClickListener(new HintItemClickListener(this));
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));

        searchEdit.setOnEditorActionListener(new SearchEditorActionListener(this));


        // Index 2 of getCompoundDrawables is the right-hand drawable; it is kept for
        // SearchTouchListener.
        clearIcon = searchEdit.getCompoundDrawables()[2];
        searchEdit.setOnTouchListener(new SearchTouchListener(this));

        // The hot keyword area is inflated only when the first successful hot keyword reply
        // arrives.
        hotKeyStub = (ViewStub)findViewById(R.id.hotkey_view);

    }

    /**
     * Suggestions are fetched only when the connection is up and fast; otherwise the list is
     * hidden. This task has its own callback, so its reply does not pass through the activity's
     * onRequest.
     */
    protected void requestTips(String key){
        if (NetworkUtils.isConnected() && NetworkUtils.isFastConnection()) {
        	tipTask = new RequestTask(this);
        	final String requestKey = key;
			tipTask.setCallback(new RequestCallback() {
				@Override
				public void onRequest(String tag, int status, String result) {
					if (status == 0) {
						// The reply is cached under the text the request was made for.
						saveCache(requestKey, result);
						showTips(result);
					}
				}
			});
			tipTask.setTag("Search-appTips");
			if (ApkUtils.isPreHoneycomb()) {
				tipTask.execute(key);
			} else {
				tipTask.executeOnExecutor(ThreadPools.getExecutor(), key);
			}
        }else {
        	tipList.setVisibility(View.GONE);
        }
    }
    /**
     * If the box is blank, the keyword from the Intent is used; if both are empty, a toast is
     * shown and nothing starts.
     */
    final void startSearch(String keyword){
        String key = StringUtil.normalize(keyword);
        if(StringUtil.isEmpty(key)){
        	if(StringUtil.isEmpty(this.keyword)){
        		ToastUtil.show(getResources().getString(R.string.toast_hint_keyword_null));
        		return;
        	}
        	else {
        		key = this.keyword;
        	}
        }
        // The key may take at most 40 bytes in GBK, where a Chinese character is 2 bytes and an
        // ASCII letter 1. So 20 Chinese characters pass, while 21 (42 bytes) are rejected. An
        // encoding or resource error is printed and the search continues.
        try{
			if(null!=key && key.getBytes("GBK").length>40){
				ToastUtil.show(getResources().getString(R.string.toast_hint_keyword_maxlength));
				return;
			}
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}catch(Resources.NotFoundException e2){
			e2.printStackTrace();
		}
        // Writes the chosen key back into the box, so a hint fallback shows as typed text.
        searchEdit.setText(key);

        Intent intent = new Intent();
        intent.setClass(this, SearchResultActivity.class);
        intent.putExtra("key",key);
        startActivity(intent);
    }

    private void showKeyboardDelayed(final boolean show){
    	// The Handler posts to the calling thread's looper, and DelayedShowTask runs 500 ms later.
    	new Handler().postDelayed(new DelayedShowTask(this, show), 500);
    }
    private void requestHotKeys(){
        if(NetworkUtils.isConnected()){
            hotKeyTask = new RequestTask(this);
            hotKeyTask.setCallback(this);
        	hotKeyTask.setTag("App-hotKeyword");
            // Asks for 9 hot keywords, or 6 when DisplayUtils.screenHeight is 800 or less, with
            // "1" as the second argument. Nothing is requested while offline.
            int totalNum = 9;
            if(DisplayUtils.screenHeight <= 800)
                totalNum = 6;
			if (ApkUtils.isPreHoneycomb()) {
				hotKeyTask.execute(String.valueOf(totalNum), "1");
			} else {
				hotKeyTask.executeOnExecutor(ThreadPools.getExecutor(),String.valueOf(totalNum), "1");
			}
        }
    }
    final String loadCache(String key){
        return cacheManager.get(key);
    }
    private void saveCache(String key,String value){
        // Stores the reply under its key with a lifetime argument of 60*60*2, which is 7200.
        cacheManager.put(key, value, 60*60*2);
    }
    /**
     * Fills tips from the reply's "data" array. The height is 32 dp per tip plus 6 dp, capped at
     * 200 dp: 3 tips give 102 dp, while 7 tips give 230 dp, cut to 200. The width is the box width
     * plus 6 dp and the left margin is the box's left minus 3 dp, so the list overhangs the box by
     * 3 dp on each side.
     */
    final void showTips(String tipsObj){
        try {
            JSONObject object = new JSONObject(tipsObj);
            // If "data" is missing, the loop throws and the catch below ends the method. The tips
            // are then cleared and the list is hidden.
            JSONArray array = object.optJSONArray("data");
            tips.clear();

            for(int i=0;i<array.length();i++)
            	tips.add(array.get(i).toString());
            if(tips.size()>0) {
                tipList.setVisibility(View.VISIBLE);
            	tipAdapter = new SearchHintAdapter(this, tips);
            	tipList.setAdapter(tipAdapter);
	
	            int width = searchEdit.getWidth();
	            int height = DisplayUtils.dpToPx(32f) * tips.size() + DisplayUtils.dpToPx(6f);
	            int lef = searchEdit.getLeft();
	            if (height > DisplayUtils.dpToPx(200f))
	            	height = DisplayUtils.dpToPx(200f);
	
	            // The cast requires tipList's parent to be a RelativeLayout.
	            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipList.getLayoutParams();
	            params.width = width + DisplayUtils.dpToPx(6f);
	            params.height = height;
	            params.leftMargin = lef - DisplayUtils.dpToPx(3f);
	
	            tipList.setLayoutParams(params);
	            // Raises the list above its siblings so none of them is drawn over it.
	            tipList.bringToFront();
                tipList.setVisibility(View.VISIBLE);
        	} else {
        		tipList.setVisibility(View.GONE);
        	}
        } catch (Exception e){
            e.printStackTrace();
            // Tells any existing adapter that the shared tips list may have changed, then hides
            // the list.
            if (tipAdapter != null) {
                tipAdapter.notifyDataSetChanged();
            }
            tipList.setVisibility(View.GONE);
        }

    }

    private void initHotKeyView(View view){
        hotKeyGrid = (GridView) view.findViewById(R.id.hotkey_grid);
        view.findViewById(R.id.btn_other_key).setOnClickListener(this);
        view.findViewById(R.id.btn_search_rank).setOnClickListener(this);
        hotKeyGrid.setOnItemClickListener(new HotKeyItemClickListener(this));

    }
    private void showHotKeyView(){
        // The stub inflates once; later calls only make the kept view visible.
        if(hotKeyView == null){
            hotKeyView = hotKeyStub.inflate();
            initHotKeyView(hotKeyView);
        }
        hotKeyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequest(String tag, int status, String result) {
    	if(tag.equals("App-hotKeyword")){
	        if(status == 0){
	            showHotKeyView();
	            hotKeys.clear();
	            // parseList returns a new list that replaces the field, and each reply gets a new
	            // adapter.
	            hotKeys = HotKey.parseList(result);
	            hotKeyGrid.setAdapter(new HotKeyAdapter(this,hotKeys));
	        }
    	}else if (tag.equals("Search-appTips")) {
    		if(status ==0){
    			showTips(result);
    		}
    	}
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        String key = searchEdit.getText().toString();
        switch (id){
            case R.id.btn_title_left:
                finish();
                break;

            case R.id.btn_search:
                startSearch(key);
                break;
            case R.id.btn_search_rank:
                startActivity(new Intent(this, SearchRankListActivity.class));
                break;
            case R.id.btn_other_key:
                // Requests hot keywords again; the reply refills the grid through onRequest.
                requestHotKeys();
                break;

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides leftover suggestions each time the screen returns to the front.
        if (tipList != null){
        	tipList.setVisibility(View.GONE);
        }
    }

}
