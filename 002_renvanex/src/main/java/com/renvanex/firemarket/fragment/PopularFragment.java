/*
 * Shows a paged list of apps with a picture header, ad rows and a guess-you-like row, filling it
 * first from a local database cache and then from network requests. initData reads the cached
 * first page and header pictures, and its callback then calls loadData, which starts the popup,
 * guess-you-like and list requests. Each network reply comes back through onRequest, which
 * dispatches on the method name, updates mApkGroup and the header lists, writes page one and
 * header pictures back to the cache, and refreshes the views. mApkGroup is the list the adapter
 * wraps, so rows are inserted into it directly and then notifyDataSetChanged is called.
 */
package com.renvanex.firemarket.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.IntersitialDao;
import com.renvanex.firemarket.dao.PictureDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.CommListAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.model.IntersitialVO;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.GetSQLdateAsyn;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.ResultCallBack;
import com.renvanex.firemarket.util.SaveAppInfoAsy;
import com.renvanex.firemarket.util.SaveCallBack;
import com.renvanex.firemarket.util.SavePictureAsy;
import com.renvanex.firemarket.view.HeadView;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularFragment extends BaseAbListViewFragment implements  OnRequestResult{

	/**
	 * Page number of the last list request sent. It starts at 0, loadData skips the request while
	 * it equals mPage, and the failure paths set it to -1 so the same page can be requested again.
	 */
	int lastPage;

	/**
	 * Rows shown by the adapter: app rows plus, once inserted, a guess-you-like row at index 1 and
	 * ad rows from index 5 onward.
	 */
	private List<ApkInfo> mApkGroup;
	
	/**
	 * Rows parsed from the latest list reply; the page-one copy is handed to saveSQLData, whose
	 * callback clears it.
	 */
	private List<ApkInfo> mTempList;
	
	/**
	 * Header picture lists, read from the cache under flags 100, 101 and 114 and replaced by the
	 * matching network replies.
	 */
	private List<Picture> mFocusList;
	
	private List<Picture> mRecList1;
	
	private List<Picture> mRecList2;
	
	
	/**
	 * Ads from page one's listad array still waiting to be placed; paddingAdData removes each from
	 * the front as it inserts it.
	 */
	private List<Picture> mAdList;

	private HeadView mHeadView;
	private CommListAdapter mListAdapter;
	private ItemActionListener mItemActionListener;
	
	/**
	 * Set once cached rows are loaded, after which failures keep the current rows instead of
	 * switching to showView(2).
	 */
	private boolean mIsGetData;
	
	private PictureDao mDao;
	private IntersitialDao mIntersitialDao;
	private IntersitialVO mBottomIntersitialVO;
	private GetSQLdateAsyn mGetSQLdateAsyn;
	
	private NetWorkAsyn mListAsyn;
	private NetWorkAsyn mAsyn1;
	private NetWorkAsyn mYunAsyn;
	private NetWorkAsyn mLoadInterstitialAsyn;
	
	
	private String mRequestMethonName = "";
	
	private String mRequestMethonName1 = "";
	
	private String mRequestMethonName2 = "";
	
	/**
	 * Ads already inserted into mApkGroup; its size feeds the position arithmetic in
	 * paddingAdData, and page one clears it.
	 */
	private List<Picture> mAlreadyAdList = new ArrayList<Picture>();
	private List<Picture> mNoAdList = new ArrayList<Picture>();
	
	
	private SaveAppInfoAsy mSaveAppInfoAsy;
	private SavePictureAsy mPictureAsy;
	
	private AsyncTask<Void, Void, String> mGetDataAsyncTask;
	
	private List<ApkInfo> mGuessLikeApkList;
	private NetWorkAsyn mLoadGuessLikeAsyn;
	/**
	 * True while the guess-you-like row sits at index 1, so paddingGuessYouLike inserts it at most
	 * once per page-one load.
	 */
	private boolean guessLikeState;
	private GuessLikeBrocast mGuessLikeBrocast;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApkGroup =new ArrayList<ApkInfo>();
		mDao = new PictureDao(getActivity());
		mIntersitialDao = new IntersitialDao(getActivity());
		mTag = "PopularFragment";
		mChineseTag = "精选推荐";
		mRequestMethonName = "Topic20-getPopList";
		mRequestMethonName1 = "Topic20-getPopRec1";
		mRequestMethonName2 = "Topic20-getPopFocus";
		mGuessLikeBrocast = new GuessLikeBrocast();
		IntentFilter filter = new IntentFilter("com.firefly.guess.like.cancel");
		getActivity().registerReceiver(mGuessLikeBrocast, filter);
	}

	

	@Override
	public void initData() {
		super.initData();
		readSQLdata();
	}
	
	public void readSQLdata(){
		//读取列表、焦点图，推荐1，推荐2数据
		mGetSQLdateAsyn = new GetSQLdateAsyn(getActivity(),new ResultCallBack() {
			
			@Override
			public void onResult(List<ApkInfo> list) {
				// Cached rows are applied only when the cache has any; otherwise mIsGetData stays
				// false, so loadData may show its loading state.
				if(list!=null&&list.size()>0){
					showView(1);
					mIsGetData = true;
					if(mApkGroup==null){
						mApkGroup = new ArrayList<ApkInfo>();
					}
					mApkGroup.clear();
					for(int i=0;i<list.size();i++){
						// Each cached row is replaced by what ApkUtils Compare returns for it, the
						// same step applied to network rows.
						ApkInfo apk = ApkUtils.getInstance(mActivity).Compare(list.get(i));
						mApkGroup.add(apk);
					}
					list.clear();
					freshViewData();
				}
				// The header lists are read whether or not cached rows existed, and loadData runs
				// afterwards in every case, so the network refresh always follows the cache read.
				mFocusList = mDao.getPictureList(100);
				LogManager.e("===的数量的读取===："+mFocusList.size());
				mRecList1 = mDao.getPictureList(101);
				mRecList2 = mDao.getPictureList(114);
				if(mFocusList!=null&&mFocusList.size()>0){
					freshHeadViewPicture();
				}
				if(mRecList1!=null&&mRecList1.size()>0){
					freshHeadViewTag1();
				}
				if(mRecList2!=null&&mRecList2.size()>0){
					freshHeadViewTag2();
				}
				loadData();
			}
		});
		// When Utils.isChangeMethod() is true the task runs with plain execute, otherwise on the
		// ExecutorServiceUtil pool; every task in this class chooses the same way. Flag 102 is the
		// one saveSQLData uses for page one.
		if(Utils.isChangeMethod()){
			mGetSQLdateAsyn.execute(102);
		}else{
			mGetSQLdateAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), 102);
		}
	}
	


	@Override
	public void loadData() {
		LogManager.d("pop loaddata:"+mTag);
		if(mActivity!=null){
			// The loading state is shown only for the first page with no cached rows, so cached
			// content is not hidden.
			if(mPage==1&&!mIsGetData){
				showView(0);
			}
			// Guards against a second request for a page already requested; mPage only advances
			// after a successful reply.
			if(lastPage!=mPage){
				if (NetUtils.isAvailable()) {
					// The popup and guess-you-like requests are started with every list page
					// request, not only the first.
					loadAd();
					loadGuessYouLike();
					mListAsyn = new NetWorkAsyn(mActivity);
					mListAsyn.setmResult(this);
					mListAsyn.setMethod(mRequestMethonName);
					Constants.NET_REQ_DOWNLOADING = true;
					if(Utils.isChangeMethod()){
						lastPage = mPage;
						mListAsyn.execute(mPage+"",mTotalSize+"");
					}else{
						lastPage = mPage;
						mListAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),mPage+"",mTotalSize+"");
					}
				} else {
					// Without a network lastPage is left unchanged, so a later loadData tries this
					// page again; the error state appears only when no cached rows are shown.
					if(!mIsGetData){
						showView(2);
					}
					ToastUtil.show(getResources().getString(R.string.net_work_connect_fail_text));
					onRefreshComplete();
				}
			}
		}
	}

	/**
	 * Creates and adds the HeadView only when getHeadViewCount() is 1; until then mHeadView is
	 * null and initFlow does nothing.
	 */
	public void freshHeadViewPicture() {
		LogManager.d("getHeadViewCount:"+getHeadViewCount());
		if(getHeadViewCount()==1){
			mHeadView = new HeadView(getActivity(),mImageLoader);
			if(myLayout!=null){
				mHeadView.setLayout(myLayout);
			}
			LogManager.d("freshViewData addHeadView");
			addHeadView(mHeadView);
		}
		if(mListView!=null&&mListAdapter!=null){
			// The adapter's start position is reset to the list view's header count so adapter
			// positions line up after a header is added.
			int count = mListView.getRefreshableView().getHeaderViewsCount();
			mListAdapter.setPosStart(count);
		}
		initFlow(mFocusList);
	}
	
	
	public void initFlow(List<Picture> focusList ) {
		if (mHeadView != null) {
			mHeadView.initFlow(focusList);
		}
	}

	/**
	 * Calls freshHeadViewPicture first so the HeadView exists before initRec1 uses it; this also
	 * reloads the focus flow from mFocusList.
	 */
	public void freshHeadViewTag1() {
		freshHeadViewPicture();
		if(mListView!=null&&mListAdapter!=null){
			int count = mListView.getRefreshableView().getHeaderViewsCount();
			mListAdapter.setPosStart(count);
		}
		initRec1();
	}
	/**
	 * Same steps as freshHeadViewTag1, for the second recommendation list.
	 */
	public void freshHeadViewTag2() {
		freshHeadViewPicture();
		if(mListView!=null&&mListAdapter!=null){
			int count = mListView.getRefreshableView().getHeaderViewsCount();
			mListAdapter.setPosStart(count);
		}
		initRec2();
	}
	public void initRec1() {
		if (mHeadView != null) {
			mHeadView.initRecInfo1(mRecList1);
		}
	}
	public void initRec2() {
		if (mHeadView != null) {
			mHeadView.initRecInfo2(mRecList2);
		}
	}
	
	/**
	 * Inserts the guess-you-like and ad rows into mApkGroup before notifying, so they show in the
	 * same refresh. The adapter is created once around mApkGroup and registered with
	 * DownloadManager, which onDestroy undoes. The last-page check runs before onRequest
	 * increments mPage: with mPages 3, the page-3 reply leaves mPage at 3 and setLastPage is
	 * called; mPages 0 never triggers it.
	 */
	public void freshViewData() {
		if (mItemActionListener==null) {
			mItemActionListener = new ActionListener(getActivity());
		}
		if (mListView!=null) {
			paddingGuessYouLike();
			paddingAdData();
			if (mListAdapter==null) {
				freshHeadViewPicture();
				mListAdapter = new CommListAdapter(getActivity(), mApkGroup,mImageLoader,mItemActionListener);
				mListAdapter.setTagKey(mChineseTag,"");
				LogManager.d("freshViewData tag:"+mChineseTag);
				int count = mListView.getRefreshableView().getHeaderViewsCount();
				mListAdapter.setPosStart(count);
				mListAdapter.setPullListView(mListView);
				mListView.setAdapter(mListAdapter);
				DownloadManager.getInstance(mActivity).registerObserver(mListAdapter);
			}
			
			onRefreshComplete();
			mListAdapter.notifyDataSetChanged();
			if(mPage>=mPages&&mPages!=0){
				setLastPage();
			}
		}
		
	}
	
	/**
	 * Inserts one row at index 1 carrying the guess list, only when at least three guesses exist,
	 * the list has two or more rows and no such row is present. With one app row nothing is
	 * inserted until more rows arrive.
	 */
	private void paddingGuessYouLike(){
		if (!guessLikeState && mGuessLikeApkList!=null && mGuessLikeApkList.size() >=3) {
			if (mApkGroup!=null && mApkGroup.size()>1) {
				ApkInfo apkInfo = new ApkInfo();
				apkInfo.setGuessList(mGuessLikeApkList);
				mApkGroup.add(1, apkInfo);
				guessLikeState = true;
			}
		}
	}
	
	
	/**
	 * Logs the banner event each time it runs with ads pending, even when none ends up placed.
	 */
	private void paddingAdData(){
		if (mAdList!=null&&mAdList.size()>0) {
			sendLog(getActivity(),null,"pop","client_index_list_banner");
			
			int totalSize = mApkGroup.size();
			int adSize = mAlreadyAdList.size();
			// The first ad goes at index 5 and needs more than five rows; with exactly five it
			// waits for the next page.
			int positon = 5;
			if (adSize==0 && totalSize>positon) {
				Picture picture = mAdList.get(0);
				String extra = picture.getExtra();
				ApkInfo apkInfo;
				// A non-empty extra is parsed into the row's app data; an empty extra or a null
				// Compare result leaves a blank ApkInfo carrying only the picture.
				if (extra!=null&&extra.length()>0) {
					apkInfo = JSONUtil.parseJSONObject(extra, ApkInfo.class);
					apkInfo = ApkUtils.getInstance(mActivity).Compare(apkInfo);
					if(apkInfo == null){
						apkInfo = new ApkInfo();
					}
				}else {
					apkInfo = new ApkInfo();
				}
				
				apkInfo.setPicture(picture);
				mApkGroup.add(positon,apkInfo);
				mAlreadyAdList.add(mAdList.get(0));
				mAdList.remove(0);
				// Returns when the ad just placed was the last pending one, skipping the
				// later-slot loop.
				if (mAdList.size()==0) {
					return;
				}
			}
			
			// one more ad after every 10 list items
			totalSize = mApkGroup.size();
			adSize = mAlreadyAdList.size();
			// Counts the ad slots the list already covers, not counting placed ads or the first
			// five rows. For example, with 26 rows and one ad already placed, size is (26-1-5)/10
			// = 2, so the loop inserts ads at index 16 and then at 27. None is placed before the
			// first, so a list of five rows or fewer gets no ad.
			int size = (totalSize-adSize-positon)/10;
			// Runs only after the first ad exists and when the counted slots exceed the ads
			// placed; i starts at adSize-1 so slots already filled are skipped.
			if (adSize>0 && size+1>adSize) {
				for (int i = adSize-1; i < size; i++) {
					if (mAdList.size()>0) {
						Picture picture = mAdList.get(0);
						String extra = picture.getExtra();
						ApkInfo apkInfo;
						if (extra!=null&&extra.length()>0) {
							apkInfo = JSONUtil.parseJSONObject(extra, ApkInfo.class);
							apkInfo = ApkUtils.getInstance(mActivity).Compare(apkInfo);
							if(apkInfo==null){
								apkInfo = new ApkInfo();
							}
						}else {
							apkInfo = new ApkInfo();
						}

						apkInfo.setPicture(picture);
						// Adding the current mAlreadyAdList size accounts for each placed ad
						// shifting later rows down by one.
						mApkGroup.add((i+1)*10+mAlreadyAdList.size()+positon,apkInfo);
						mAlreadyAdList.add(picture);
						mAdList.remove(0);
					}
				}
			}
		}
	}
	
	@Override
	public void onRequest(String methodName, int resultState, String result) {
		super.onRequest(methodName, resultState, result);
		// Page one clears rows, placed ads and the guess flag so freshViewData inserts the guess
		// and ad rows again into the new list.
		if (methodName.equals(mRequestMethonName)) {
			Constants.NET_REQ_DOWNLOADING = false;
			if (resultState == 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONObject dataObject = jsonObject.optJSONObject("data");
					mPages = dataObject.optInt("pages");
					if(mApkGroup==null){
						mApkGroup = new ArrayList<ApkInfo>();
					}
					if (mPage == 1) {
						mApkGroup.clear();
						mAlreadyAdList.clear();
						guessLikeState = false;
					}
					mTempList = ApkItem.parseHomeApkInfoList(result);
					for(int i=0;i<mTempList.size();i++){
						ApkInfo apk = ApkUtils.getInstance(mActivity).Compare(mTempList.get(i));
						mApkGroup.add(apk);
					}
					if (mPage == 1) {
						// Ads and the cache write happen only for page one, so the cache holds
						// just the first page.
						if(!dataObject.isNull("listad")){
							JSONArray array = dataObject.getJSONArray("listad");
							if (array!=null&&array.length()>0) {
								mAdList = JSONUtil.parseJSONArray(dataObject.getJSONArray("listad"), Picture.class);
							}
						}
						saveSQLData(mTempList,102);
					}
					showView(1);
					freshHeadViewPicture();
					freshViewData();
					if (mPage == 1) {
						// Header requests and the stored popup run only after page one; the popup
						// is shown here and in the Misc-popup branch, so it appears whichever
						// reply arrives first.
						getHeaderInfo();
						if(mBottomIntersitialVO!=null){
							showInterstitialBottomLayout(mBottomIntersitialVO);
						}
					}
					// mPage advances only on success; the failure branches keep it and reset
					// lastPage instead.
					mPage++;
				} catch (Exception e) {
					e.printStackTrace();
					LogManager.e("=======================获取数据错误"+e.getMessage());
					if (mPage == 1&&!mIsGetData) {
						showView(2);
					}
					// Resetting lastPage lets the next loadData request the same page again.
					lastPage = -1;
					onRefreshComplete();
				}

			} else {
				// A non-zero result state is handled like the parse failure above.
				if(!mIsGetData){
					showView(2);
				}
				lastPage = -1;
				onRefreshComplete();
			}
		} else if (methodName.equals("Topic20-getPopFocus")|| methodName.equals("Topic20-getQltyFocus")) {
			if (resultState == 0) {
				mFocusList = Picture.parsePicList(result);
				mFocusList = Utils.filterPicture(mFocusList);
				if(methodName.equals("Topic20-getPopFocus")){
					savePictureSQLData(mFocusList, 100);
				}else{
					savePictureSQLData(mFocusList, 103);
				}
				freshHeadViewPicture();
			}
		} else if (methodName.equals("Topic20-getPopRec1")||methodName.equals("Topic20-getQltyRec")) {
			if (resultState == 0) {
				mRecList1 = Picture.parsePicList(result);
				if(methodName.equals("Topic20-getPopRec1")){
					savePictureSQLData(mRecList1, 101);
				}else{
					savePictureSQLData(mRecList1, 104);
				}
				freshHeadViewTag1();
			}
		}else if("Misc-popup".equals(methodName)){//插屏广告
			LogManager.e("==========================插屏："+result);
			if (resultState == 0) {
				IntersitialVO vo = IntersitialVO.parseIntersitial(result);
				if(vo!=null){
					vo.setType(2);
					// The popup is type 2; when the dao already has its sign for type "2",
					// mBottomIntersitialVO is cleared so page one will not show it.
					if(!mIntersitialDao.isExist(vo.getSign(),"2")){
						mBottomIntersitialVO = vo;
						showInterstitialBottomLayout(vo);
					}else{
						mBottomIntersitialVO = null;
					}
				}
			}
		}else if("Topic20-getPopRec2".equals(methodName)) {
			if (resultState == 0) {
				mRecList2 = Picture.parsePicList(result);
				savePictureSQLData(mRecList2, 114);
				freshHeadViewTag2();
			}
		}else if("Commend-get".equals(methodName)){
			// The guess list is refilled in place and freshViewData is called so the row is
			// inserted if its conditions now hold; parse errors are only printed.
			if (resultState==0) {
				try {
					JSONObject json = new JSONObject(result);
					JSONArray dataArray = json.getJSONArray("data");
					if (dataArray!=null) {
						List<ApkInfo> tempList = JSONUtil.parseJSONArray(dataArray, ApkInfo.class);
						if (mGuessLikeApkList == null) {
							mGuessLikeApkList = new ArrayList<ApkInfo>();
						}else {
							mGuessLikeApkList.clear();
						}
						for (int i = 0; i < tempList.size(); i++) {
							ApkInfo apk = ApkUtils.getInstance(mActivity).Compare(tempList.get(i));
							mGuessLikeApkList.add(apk);
						}
						tempList.clear();
						freshViewData();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}


	/**
	 * 获取插屏广告
	 */
	public void loadAd(){
		// Sends type "2" and the channel value; the reply handler sets the same type on the parsed
		// popup.
		mLoadInterstitialAsyn = new NetWorkAsyn(mActivity);
		mLoadInterstitialAsyn.setmResult(this);
		mLoadInterstitialAsyn.setMethod("Misc-popup");
		if (Utils.isChangeMethod()) {
			mLoadInterstitialAsyn.execute("2",Utils.getUMENG_CHANNEL(getActivity()));
		} else {
			mLoadInterstitialAsyn.executeOnExecutor(
					ExecutorServiceUtil.getInstance(), "2",Utils.getUMENG_CHANNEL(getActivity()));
		}
	}
	
	/**
	 * Works in two steps: a background task joins user-installed package names, excluding this
	 * app, with ";" under insPnames, then onPostExecute sends that JSON with Commend-get. With no
	 * such packages pNames stays null and org.json's put drops the key, so "{}" is sent.
	 */
	public void loadGuessYouLike() {
		// The application context is taken on the calling thread before the task starts and is the
		// only context doInBackground uses.
		final Context appContext = getActivity().getApplicationContext();
		mGetDataAsyncTask = new AsyncTask<Void, Void, String>() {

	        @Override
	        protected String doInBackground(Void... arg0) {
	        	
	        	PackageManager pm = appContext.getPackageManager();
	        	JSONObject object = new JSONObject();
	        	
	        	String pNames = null;
				List<PackageInfo> packlist = new ArrayList<PackageInfo>();
				packlist = pm.getInstalledPackages(0);
				for (PackageInfo p : packlist) {
					if(Utils.isUserApp(p)){
						String packageName = p.applicationInfo.packageName;
						if(!packageName.equals(appContext.getPackageName())){
							if(pNames==null){
								pNames = p.packageName;
							}else{
								pNames = pNames+";"+p.packageName;
							}
						}
					}
				}
				try {
					object.put("insPnames", pNames);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (packlist!=null) {
					packlist.clear();
				}
	        	return object.toString();
	        }

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				LogManager.e("==============转换的："+result);
				// onPostExecute runs on the UI thread, so the network task is created and started
				// there.
				mLoadGuessLikeAsyn = new NetWorkAsyn(mActivity);
				mLoadGuessLikeAsyn.setmResult(PopularFragment.this);
				mLoadGuessLikeAsyn.setMethod("Commend-get");
				if (Utils.isChangeMethod()) {
					mLoadGuessLikeAsyn.execute(result,"20");
				} else {
					mLoadGuessLikeAsyn.executeOnExecutor(
							ExecutorServiceUtil.getInstance(), result,"20");
				}
			}
		    
		};
		
		if (Utils.isChangeMethod()) {
			mGetDataAsyncTask.execute(new Void[]{null});
		} else {
			mGetDataAsyncTask.executeOnExecutor(
					ExecutorServiceUtil.getInstance(), new Void[]{null});
		}
	}
	
	/**
	 * 获取3个接口数据
	 */
	private void getHeaderInfo() {
		// Starts three header requests together with setNotShow; their replies arrive in any order
		// and each refreshes only its own header part in onRequest.
		mAsyn1 = new NetWorkAsyn(mActivity);
		mAsyn1.setmResult(this);
		mAsyn1.setNotShow();
		mAsyn1.setMethod(mRequestMethonName1);
		if (Utils.isChangeMethod()) {
			mAsyn1.execute();
		} else {
			mAsyn1.executeOnExecutor(
					ExecutorServiceUtil.getInstance());
		}
		
		mYunAsyn = new NetWorkAsyn(mActivity);
		mYunAsyn.setmResult(this);
		mYunAsyn.setNotShow();
		mYunAsyn.setMethod("Topic20-getPopRec2");
		if (Utils.isChangeMethod()) {
			mYunAsyn.execute();
		} else {
			mYunAsyn.executeOnExecutor(
					ExecutorServiceUtil.getInstance());
		}

		// mListAsyn is reassigned to the focus request here, so afterwards the field refers to
		// this task rather than the list request.
		mListAsyn = new NetWorkAsyn(mActivity);
		mListAsyn.setmResult(this);
		mListAsyn.setNotShow();
		mListAsyn.setMethod(mRequestMethonName2);
		if (Utils.isChangeMethod()) {
			mListAsyn.execute();
		} else {
			mListAsyn.executeOnExecutor(
					ExecutorServiceUtil.getInstance());
		}		
	}	
	
	
	/**
	 * The callback clears mTempList, which onRequest passes in as list, once the save finishes.
	 */
	public void saveSQLData(final List<ApkInfo> list,int flag){
		mSaveAppInfoAsy = new SaveAppInfoAsy(getActivity(),flag,new SaveCallBack() {
			
			@Override
			public void onResult() {
				if(mTempList!=null){
					mTempList.clear();
					mTempList = null;
				}
			}
		});
		if (Utils.isChangeMethod()) {
			mSaveAppInfoAsy.execute(list);
		} else {
			mSaveAppInfoAsy.executeOnExecutor(
					ExecutorServiceUtil.getInstance(),list);
		}
	}
	
	/**
	 * Saves with no callback; flag is the key PictureDao.getPictureList reads by.
	 */
	public void savePictureSQLData(final List<Picture> list,int flag){
		 mPictureAsy = new SavePictureAsy(getActivity(),flag,null);
		if (Utils.isChangeMethod()) {
			mPictureAsy.execute(list);
		} else {
			mPictureAsy.executeOnExecutor(
					ExecutorServiceUtil.getInstance(),list);
		}
	}
	
	@Override
	public void onDestroy() {
		// Clears the flag set in loadData, cancels the tasks held in mAsyn1 and mListAsyn, empties
		// the row and header lists, and removes the adapter observer and the receiver from
		// onCreate.
		super.onDestroy();
		Constants.NET_REQ_DOWNLOADING = false;
		if(mAsyn1!=null)
			mAsyn1.cancel(true);
		if(mListAsyn!=null)
			mListAsyn.cancel(true);
		if(mApkGroup!=null){
			mApkGroup.clear();
			mApkGroup = null;
		}
		
		if(mFocusList!=null){
			mFocusList.clear();
			mFocusList = null;
		}
		
		if(mRecList1!=null){
			mRecList1.clear();
			mRecList1 = null;
		}
		
		if(mRecList2!=null){
			mRecList2.clear();
			mRecList2 = null;
		}

		if(mListAdapter!=null){
			DownloadManager.getInstance(mActivity).unRegisterObserver(
					mListAdapter);
		}
		if (mGuessLikeBrocast!=null) {
			getActivity().unregisterReceiver(mGuessLikeBrocast);
		}
		
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
	}
	
	/**
	 * Removes the guess-you-like row on the cancel broadcast, only if index 1 holds a row with a
	 * guess list. Clearing mGuessLikeApkList keeps paddingGuessYouLike from re-adding it until a
	 * new Commend-get reply brings three or more items.
	 */
	public class GuessLikeBrocast extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if ("com.firefly.guess.like.cancel".equals(action)) {
				if (mApkGroup!=null && mApkGroup.size()>=2 && mApkGroup.get(1).getGuessList()!=null) {
					mApkGroup.remove(1);
					guessLikeState = false;
					mGuessLikeApkList.clear();
					if (mListAdapter!=null) {
						mListAdapter.setmArray(mApkGroup);
						mListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}
	

}
