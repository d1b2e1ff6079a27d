/*
 * Drives a search screen whose typed text pulls suggestions from a two-hour local cache or, on
 * Wi-Fi only, from a "Search-appTips" request, and shows them in a dropdown sized under the edit
 * box. A separate "App-hotKeyword" request fills a hot-keyword grid that is inflated on first
 * success. Suggestion taps, grid taps, the search button and the keyboard's search action all go
 * through doSearch, which checks the text and opens SearchResultActivity with it as the "key"
 * extra. The activity is the callback for hot-keyword requests, while suggestion requests use
 * their own callback that drops stale replies.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.ACache;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.fragment.adapter.SearchKeysAdapter;
import com.renvanex.firemarket.fragment.adapter.SearchListAdapter;
import com.renvanex.firemarket.model.HotKey;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.market.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索页
 * 
 */

public class SearchHintActivity extends BaseActivity implements OnRequestResult, View.OnClickListener {

    private EditText mSearchEdit;
    private Drawable mClearDrawable;
    InputMethodManager inputMethodManager;
    private ListView searchHintList;
    private SearchListAdapter myAdapter;
    /**
     * Current suggestions; list positions index straight into it, so it is cleared and refilled
     * together with a new adapter in showHintView.
     */
    private ArrayList<String> arrayList = new ArrayList<String>();
    private NetWorkAsyn mAsyn, mAsyn1;
    /**
     * Hot keywords behind the grid; grid taps index into it, so it must match the adapter given in
     * onRequest.
     */
    private List<HotKey> array;// 推荐数据
    private ACache mCache;
    private GridView myKeysGrid;
    private ViewStub recommStub;
    private View recommendView;
    /**
     * Comes from the intent's "key" extra; it is shown as the hint and used as the search term
     * when the box is left blank.
     */
    private String recommdKey;// 推荐关键字
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mTag = "搜索首页";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_hint_layout);
        recommdKey = getIntent().getStringExtra("key");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mCache = ACache.get(this);
        array = new ArrayList<HotKey>();
        initViews();
        // Runs after initViews because the hot-keyword reply inflates recommStub, which initViews
        // looks up.
        getHotKey();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        findViewById(R.id.apk_icon_layout).setOnClickListener(this);
        findViewById(R.id.search_layout).setOnClickListener(this);
        mSearchEdit = (EditText) findViewById(R.id.search_edit_text);
        if (!StringUtils.isBlank(recommdKey)) {
            mSearchEdit.setHint(recommdKey);
        }
        mSearchEdit.setFocusable(true);
        mSearchEdit.requestFocus();
        // The keyboard request is posted with a 500 ms delay, so it arrives after the window has
        // been set up.
        onFocusChange(true);
        searchHintList = (ListView)findViewById(R.id.search_list);
        searchHintList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                String key = arrayList.get(position);
                doSearch(key);
            }
        });
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            // Blank text does nothing here, so the last list stays until the clear icon or
            // onResume hides it; a cache hit shows suggestions with no network call.
            @Override
            public void afterTextChanged(Editable s) {
                if(!StringUtils.isBlank(s)){
                    String cache = readCache(s.toString());
                    if (StringUtils.isBlank(cache)) {
                        showSearchKeyList(s.toString());
                    } else {
                        showHintView(cache);
                    }
                }
            }
        });
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false lets the editor keep its default handling after the search
                // starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(mSearchEdit.getText().toString());
                }
                return false;
            }
        });
        // Index 2 of getCompoundDrawables is the right-hand drawable, used as the clear icon.
        mClearDrawable = mSearchEdit.getCompoundDrawables()[2];
        mSearchEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mClearDrawable != null && event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a tap on the icon when it lands within its width from
                    // the right padding edge, e.g. width 600, padding 20, icon 40: any x above 540
                    // clears the text.
                    if (event.getX() > mSearchEdit.getWidth() - mSearchEdit.getPaddingRight()
                            - mClearDrawable.getIntrinsicWidth()) {
                        mSearchEdit.setText("");
                        searchHintList.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        recommStub = (ViewStub)findViewById(R.id.viewstub_recommond_layout);
    }

    /**
     * Requests suggestions for key only when the network is available and on Wi-Fi, otherwise
     * hides the list; the reply is shown only if the box still holds key, so a late reply for "ab"
     * is dropped once "abc" is typed.
     */
    protected void showSearchKeyList(final String key) {
        if(NetUtils.isAvailable() && NetUtils.isWifi()){
            mAsyn1 = new NetWorkAsyn(this);
            mAsyn1.setmResult(new OnRequestResult() {
                @Override
                public void onRequest(String method, int code, String result) {
                    if (code == 0 && key.equals(mSearchEdit.getText().toString())) {
                        showHintView(result);
                    }
                }
            });
            mAsyn1.setMethod("Search-appTips");
            if (Utils.isChangeMethod()) {
                mAsyn1.execute(key);
            }else {
                mAsyn1.executeOnExecutor(ExecutorServiceUtil.getInstance(),key);
            } 
        } else {
            searchHintList.setVisibility(View.GONE);
        }
    }
    /**
     * 搜索功能的实现
     */
    private void doSearch(String key) {
        // The key is StringUtils.replaceBlank's output; if that is blank the recommended key is
        // used, and only when both are blank does a toast stop the search.
        String resultkey = StringUtils.replaceBlank(key);
        if (StringUtils.isBlank(resultkey)) {
            if (StringUtils.isBlank(recommdKey)) {
                ToastUtil.show(getResources().getString(R.string.search_text_is_empty));
                return;
            } else {
                resultkey = recommdKey;
            }
        }
        try {
            // The limit is 40 bytes in GBK, where a Chinese character takes 2 bytes and ASCII 1:
            // 20 Chinese characters pass, 21 are refused. An encoding failure is only logged and
            // the search goes ahead.
            if (resultkey != null && resultkey.getBytes("GBK").length > 40) {
                ToastUtil.show(getResources().getString(R.string.search_text_is_long));
                return;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        // Writing the key back fires afterTextChanged, which may start a suggestion lookup for it
        // as well.
        mSearchEdit.setText(resultkey);
        Intent intent = new Intent();
        intent.setClass(SearchHintActivity.this, SearchResultActivity.class);
        intent.putExtra("key", resultkey);
        startActivity(intent);
    }

    private void onFocusChange(final boolean hasFocus) {
        final boolean isFocus = hasFocus;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isFocus) {
                    inputMethodManager.showSoftInput(mSearchEdit, 0);
                } else {
                    inputMethodManager.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 500);
    }

    private void getHotKey() {
        if (NetUtils.isAvailable()) {
            mAsyn = new NetWorkAsyn(this);
            mAsyn.setmResult(this);
            mAsyn.setMethod("App-hotKeyword");
            // Asks for 9 keywords, or 6 when DisplayUtil.Winheight is 800 or less; the second
            // argument "1" is passed as is.
            int num = 9;
            if(DisplayUtil.Winheight <= 800){
                num = 6;
            }
            if (Utils.isChangeMethod()) {
                mAsyn.execute(num+"","1");
            }else {
                mAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),num+"","1");
            }
            
        }
    }
    
    private String readCache(String key){
        return mCache.getAsString(key);
    }
    private void writeCache(String key, String data){
        // ACache entries written here expire after 7200 seconds, two hours.
        mCache.put(key, data, 7200);
    }
    
    private void showHintView(String data){
        try {
            // The cache is keyed by the box's current text, not by the request key, and a cache
            // hit writes the same data again and restarts its two hours.
            writeCache(mSearchEdit.getText().toString(), data);
            // Any reply without a "data" array, or that is not JSON, ends in the catch below and
            // hides the list.
            JSONArray jsonArray = new JSONObject(data).optJSONArray("data");
            arrayList.clear();
            for(int index=0; index<jsonArray.length(); index++){
                arrayList.add(jsonArray.get(index).toString());
            }
            if(arrayList.size() <= 0){
                searchHintList.setVisibility(View.GONE);
                return;
            }
            searchHintList.setVisibility(View.VISIBLE);
            myAdapter = new SearchListAdapter(this, arrayList);
            searchHintList.setAdapter(myAdapter);
            int width = mSearchEdit.getWidth();
            // 32 dp per row plus 6 dp, capped at 200 dp: 4 rows give 134 dp, while 7 rows give 230
            // dp and are cut to 200.
            int height = DisplayUtil.dip2px(32)*arrayList.size() + DisplayUtil.dip2px(6);
            int left = mSearchEdit.getLeft();
            if(height > DisplayUtil.dip2px(200)){
               height = DisplayUtil.dip2px(200); 
            }
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)searchHintList.getLayoutParams();
            // The list is 6 dp wider than the edit box and starts 3 dp to its left, so it sticks
            // out 3 dp on each side; the cast needs a RelativeLayout parent.
            lp.width = width + DisplayUtil.dip2px(6);
            lp.height = height;
            lp.leftMargin = left-DisplayUtil.dip2px(3);
            searchHintList.setLayoutParams(lp);
            // Brought to the front so the dropdown draws over the hot-keyword panel and other
            // siblings.
            searchHintList.bringToFront();
            searchHintList.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            searchHintList.setVisibility(View.GONE);
        }
    }
    
    private void initRecommenView (View one) {

        myKeysGrid = (GridView) one.findViewById(R.id.search_hots_grid);
        one.findViewById(R.id.change_text).setOnClickListener(this);
        one.findViewById(R.id.search_rank_text).setOnClickListener(this);
        myKeysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doSearch(array.get(position).getWord());
            }

        });
    }

    private void showRecommend(){
        // A ViewStub can be inflated only once, so later calls reuse recommendView and skip the
        // grid setup.
        if(recommendView == null){
            recommendView = recommStub.inflate();
            initRecommenView(recommendView);
        }
        recommendView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onRequest(String method, int code, String result) {
        if (method.equals("App-hotKeyword")) {
            if (code == 0) {
                // Must come before setAdapter, since myKeysGrid exists only after the stub is
                // inflated; replies with a non-zero code leave the grid unchanged.
                showRecommend();
                array.clear();
                // clear empties the list the old adapter still holds; a new list then replaces it
                // and gets a new adapter.
                array = HotKey.parseList(result);
                myKeysGrid.setAdapter(new SearchKeysAdapter(this, array));
            }
        }else if(method.equals("Search-appTips")){
            if (code == 0) {
                showHintView(result);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        String keyStr = mSearchEdit.getText().toString(); 
        switch (btnId) {
            case R.id.apk_icon_layout:
                finish();
                break;
            case R.id.search_layout:
                doSearch(keyStr);
                break;
            case R.id.change_text:
                // The "change" link asks for hot keywords again, and the reply replaces the grid's
                // list and adapter.
                getHotKey();
                break;
            case R.id.search_rank_text:
                startActivity(new Intent(this, SearchRankListActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides suggestions on every return to the screen, e.g. back from the results page, so an
        // old list is not left open.
        if (searchHintList != null)
            searchHintList.setVisibility(View.GONE);
    }
}
