/*
 * Shows the header above search results: a hint line with the result count and search key, and a
 * three-column grid of recommended apps from one category with a "more" link. The constructor
 * stores the loader, list and listener, then initView inflates the layout, builds the grid,
 * registers its SearchRecAdapter as a DownloadManager observer and wires the clicks. initData then
 * supplies the key, count and category ids used by the hint text and the "more" link, and
 * initRecInfo swaps in a new recommendation list. Whoever creates the view should call unRegister
 * when done, so the DownloadManager instance drops the adapter.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.ClassyActivity;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.SearchRecAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 搜索提示页面
 * 
 */
public class SearchRecHeadView extends LinearLayout {
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	View mView;

	private TextView mClassHintText;
	private TextView mSearchHintText;
    private TextView mMoreText;
	private myGridView mGridView;

	private ImageLoader mImageLoader;

	private SearchRecAdapter mSearchRecAdapter;

	/**
	 * Result count from initData; 0 selects the empty-result hint string.
	 */
	int num;

	String key;

	String opcateid;
	
	/**
	 * Set by initData; when the second id is "0" it takes the parent category id instead.
	 */
	String opsubid;
	
	String app_category;
	
	String app_sub_category;
	
	/**
	 * Only the value 1 shows guessLayout.
	 */
	int type;

	private List<ApkInfo> mRecList;
	
	private ItemActionListener mItemActionlistener;
	
	private LinearLayout mRecLayout;
	
	private LinearLayout guessLayout;
	

	public SearchRecHeadView(Context context, ImageLoader loader,
			List<ApkInfo> recList,ItemActionListener item) {
		super(context);
		mContext = context;
		mImageLoader = loader;
		mItemActionlistener = item ;
		this.mRecList = recList;
		initView();
	}

	public void initView() {
		mLayoutInflater = LayoutInflater.from(mContext);
		mView = mLayoutInflater.inflate(R.layout.search_header_layout,
				null);
		mClassHintText = (TextView) mView.findViewById(R.id.class_hint_text);
		mSearchHintText = (TextView) mView.findViewById(R.id.seach_hint_text);
		mClassHintText.setText(key+"");
		mMoreText = (TextView) mView.findViewById(R.id.more_text);
		mRecLayout = (LinearLayout) mView.findViewById(R.id.rec_layout);
		guessLayout = (LinearLayout) mView.findViewById(R.id.guess_layout);
		mGridView = new myGridView(mContext);
		mGridView.setNumColumns(3);
		mGridView
				.setHorizontalSpacing((int) mContext.getResources().getDimension(R.dimen.search_gridview_space));
		// A ColorDrawable of color 0 is fully transparent, so pressed grid items show no selector
		// highlight.
		mGridView.setSelector(new ColorDrawable(0));
		mSearchRecAdapter = new SearchRecAdapter(mContext, mRecList,
				mImageLoader,mItemActionlistener);
		// This registration is paired with unRegister.
		DownloadManager.getInstance(mContext).registerObserver(mSearchRecAdapter);
		mGridView.setAdapter(mSearchRecAdapter);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.leftMargin =(int) mContext.getResources().getDimension(R.dimen.search_gridview_item_space);
		lp.rightMargin = (int) mContext.getResources().getDimension(R.dimen.search_gridview_item_space);
		mRecLayout.addView(mGridView, lp);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads the mRecList field at click time, so after initRecInfo a position maps
				// into the newest list.
				ApkInfo mApkInfo = mRecList.get(position);
				Intent mIntent = new Intent(mContext, ApkDetailsActivity.class);
				mIntent.putExtra("apkpkg", mApkInfo.getApp_pname());
				mIntent.putExtra("apkid", mApkInfo.getAppid());
				mContext.startActivity(mIntent);
			}});
		mMoreText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				mIntent.setClass(mContext, ClassyActivity.class);						
				mIntent.putExtra("id", opsubid);
				mIntent.putExtra("title", app_category);
				mIntent.putExtra("ctitle", app_sub_category);
				mIntent.putExtra("sid", opcateid);
				// Relies on initData having set opsubid. When the sub id equals the parent id,
				// which is the case after a "0" second id, from is 1; otherwise it is 0.
				if(opsubid.equals(opcateid)){
					mIntent.putExtra("from", 1);
				}else
				{
					mIntent.putExtra("from", 0);
				}
				mContext.startActivity(mIntent);	
			}});
		// An empty list hides the category hint, the more link and the grid, leaving only the
		// search hint; initRecInfo applies the same rule.
		if(mRecList.size()==0){
			mClassHintText.setVisibility(View.GONE);
			mMoreText.setVisibility(View.GONE);
			mRecLayout.setVisibility(View.GONE);
		}else
		{
			mClassHintText.setVisibility(View.VISIBLE);
			mMoreText.setVisibility(View.VISIBLE);
			mRecLayout.setVisibility(View.VISIBLE);
		}
		addView(mView, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	public void initRecInfo(List<ApkInfo> mList) {
		this.mRecList  = mList;
		if(mSearchRecAdapter!=null){
			mSearchRecAdapter.setList(mRecList);
			mSearchRecAdapter.notifyDataSetChanged();
		}
		if(mRecList.size()==0){
			mClassHintText.setVisibility(View.GONE);
			mMoreText.setVisibility(View.GONE);
			mRecLayout.setVisibility(View.GONE);
		}else
		{
			mClassHintText.setVisibility(View.VISIBLE);
			mMoreText.setVisibility(View.VISIBLE);
			mRecLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public void initData(int num,String key,String supCateId,String secondId,String app_category,String app_sub_category,int type){
		this.num = num;
		this.key = key;
		this.opcateid = supCateId;
		this.opsubid = secondId;
		this.app_category = app_category;
		this.app_sub_category = app_sub_category;
		this.type = type;
		// A second id of "0" means no sub category. For example, supCateId "12" with secondId "0"
		// makes opsubid "12" and reuses the top category name as the sub name, so the more link
		// later sends from=1.
		if("0".equals(opsubid)){
			opsubid = supCateId;
			this.app_sub_category = this.app_category;
		}
		mClassHintText.setText("\""+this.app_sub_category+"\"分类下的应用");	
		if(type == 1){
			guessLayout.setVisibility(View.VISIBLE);
		}else
		{			
			guessLayout.setVisibility(View.GONE);
		}
		String mString;
		// Both branches HTML-escape the key before Html.fromHtml, so markup typed into a search
		// shows as plain text. The empty-result string wraps the key in a colored font tag; the
		// other string receives num as its first argument and the plain escaped key as its second.
		if(num == 0){
			mString = String.format(mContext.getString(R.string.search_text_empty), "<font color='#58c038'>"+TextUtils.htmlEncode(String.valueOf(key))+"</font>");
		}else
		{
			 mString = String.format(mContext.getString(R.string.search_text_not_empty), num,TextUtils.htmlEncode(String.valueOf(key)));
		}
		mSearchHintText.setText(Html.fromHtml(mString));
	}
	
	
	/**
	 * Undoes the registerObserver call made in initView.
	 */
	public void unRegister(){
		DownloadManager.getInstance(mContext) .unRegisterObserver(mSearchRecAdapter);
	}
}
