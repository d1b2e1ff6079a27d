/*
 * Lists the user-installed apps as selectable grid items, sorted by the first letter of each app
 * name's pinyin, with a letter index beside the grid. A background thread reads the installed
 * packages, builds the SendFile list and a parallel list of index letters, sorts both and sends a
 * message. The handler then pushes the total and selected counts to the host activity and
 * refreshes the grid. Item clicks and select-all flip flags on the shared SendFile objects and
 * adjust mSelectCount. They also add or remove entries, keyed by APK path, in the map held by the
 * sendFileUtils singleton.
 */
package com.renvanex.firemarket.fragment;

import com.renvanex.firemarket.acitvity.OnSelectListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.SelectFileActivity;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.sendFileUtils;
import com.renvanex.firemarket.fragment.adapter.SendAppItemAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.ui.GridLetterIndicator;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

public class SendAppFragment  extends BaseAbListViewFragment implements OnSelectListener{
	
	//总的应用个数
	private int mAllCount;
	//已选择的应用个数
	private int mSelectCount;
	//已安装的包信息
	List<PackageInfo> packageInfos;
	//存放应用程序的数组
	List<SendFile> mArray;
	private SendAppItemAdapter mAdapter;
	//发送工具包
	private sendFileUtils mSendUtils;
	private GridLetterIndicator liIndicator;
	private GridView mGridView;
	//所有应用名的拼音首字母集
	private List<String> mData;
	private TextView mEmptyText;
	/**
	 * Runs on the thread that created the fragment; the loader thread and the click handlers both
	 * route UI updates through here. mData is nulled in onDestroy, so a message that arrives after
	 * that is dropped.
	 */
	private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
            if (mData == null) {
                return;
            }
            SelectFileActivity.mAppSum = mAllCount;
            SelectFileActivity.mSelectAppCount = mSelectCount;
            // The host activity is cast to this listener in onCreate, so it must implement the
            // interface or onCreate throws a ClassCastException.
            mFListener.onCountChange("SendAppFragment", SelectFileActivity.mAppSum,SelectFileActivity.mSelectAppCount);
            freshViewData();
        }
    };
	
		
	private OnFragmentSelectListener mFListener;
	//将每个页面的总数和已选择的数目，传给SelectFileActivity
	public static interface OnFragmentSelectListener{
	    public void onCountChange(String tag,int allApp,int selectCount);
	}
	public SendAppFragment(){
		Bundle b = new Bundle();
		b.putString("tag", "SendAppFragment");
		this.setArguments(b);
	}
	/**
	 * Only the first character is tested, so "weixin" gives true and "360" gives false; null or
	 * empty input gives false.
	 */
	public static boolean isLetter(String strTest)
    {
		boolean b = false;
		if (strTest == null || strTest.length() == 0)
			return b;
		String regex = "[a-zA-Z]+";
		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(strTest.substring(0,1));
		b = m.matches();
		return b;
    }
	/**
	 * Collapses runs of equal first characters from the sorted letter list, e.g.
	 * ["#","#","A","B","B"] gives "#AB". The list must be sorted first or a letter can appear
	 * twice. A null list gives an empty string.
	 */
	private String getIndecator(List<String> data){
		if(data != null){
			StringBuffer b = new StringBuffer();
			char lastChar = '0';
			for(int n=0;n<data.size();n++){
				char c = data.get(n).charAt(0);
				if(lastChar != c){
					lastChar = c;
					b.append(c);
				}
			}
			
			return b.toString();
		}
		return "";
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.base_fragment_layout, container,
				false);
		mLoadingStub = (ViewStub) view.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) view.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) view.findViewById(R.id.viewstub_pulllist);
		// The stubs are pointed at this fragment's layouts before showView or loadData inflates
		// them.
		mInfoStub.setLayoutResource(R.layout.send_app_fragment);
		mEmptyStub.setLayoutResource(R.layout.data_empty_layout);
		// State 0 stays until the loader's message calls freshViewData, which switches to 1 for
		// the grid or to 2 when there are no items.
		showView(0);
		
		loadData();
		return view;
	}
	@Override
	public void initEmptyView(View emptyView) {
		mEmptyText = (TextView)emptyView.findViewById(R.id.empty_text);
		mEmptyText.setText("不会吧，你手机中竟然一个应用都没有,无法分享给小伙伴哦。"); 
	}
	@Override
	public void initInfoView(View infoView) {
		liIndicator = (GridLetterIndicator) infoView.findViewById(R.id.liIndicator);
		mGridView = (GridView) infoView.findViewById(R.id.send_app_gridview);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				LogManager.d("onItemClick mSelectCount:"+mSelectCount);
				SendFile file = mArray.get(position);
				// Toggles the item in place; the adapter holds the same SendFile objects, so the
				// refresh redraws the new state.
				file.setSelect(!file.isSelect());
				if(file.isSelect()){
					mSelectCount++;
				}else{
					mSelectCount--;
				}
				mHandler.sendEmptyMessage(0);
				
				if(file.isSelect()){
					// The APK path is the key, so an app that is selected twice keeps a single
					// entry.
					mSendUtils.mhaHashMap.put(file.getmFilePath(), file);
				}else{
					mSendUtils.mhaHashMap.remove(file.getmFilePath());
				}
				LogManager.d("SelectFileActivity.mhaHashMap :"+mSendUtils.mhaHashMap.size());
			}
		});
	}
	@Override
	public void initData() {
		super.initData();
		getInstallApk();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSendUtils = sendFileUtils.getInstance(mActivity);
		// Requires the host activity to implement OnFragmentSelectListener.
		mFListener = (OnFragmentSelectListener)mActivity;
		mData = new ArrayList<String>();
	}
	public void getInstallApk() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				PackageManager packageManager =  mActivity.getPackageManager(); 
		        // Flags 0 requests no extra package details; only applicationInfo is read below.
		        packageInfos = packageManager.getInstalledPackages(0);              
		        mArray = new ArrayList<SendFile>();      
		        //拼音字符集
		        StringBuilder sbPinyin = new StringBuilder();
		        mData.clear();
		        for(PackageInfo packageInfo:packageInfos){
		        	//判非系统应用 
		            if((packageInfo.applicationInfo.flags & packageInfo.applicationInfo.FLAG_SYSTEM)==0)
		            { 
		            	SendFile sendfile = new SendFile();
		            	String apkName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
			            sendfile.setmFileName(apkName);
		            	// sourceDir is the installed APK's path, so the size recorded is the
		            	// length of the APK file.
		            	sendfile.setmFilePath(packageInfo.applicationInfo.sourceDir);
		            	File file = new File(sendfile.getmFilePath());
		            	long size = file.length();
		            	sendfile.setmFileSize(size);
		            	sendfile.setSelect(false);
		            	sendfile.setPackageName(packageInfo.applicationInfo.packageName);
		            	sendfile.setmType(0);
		            	
		            	// The builder is reused for each app and must be emptied first, or one
		            	// name's pinyin would run into the next.
		            	sbPinyin.delete(0, sbPinyin.length());
		                for (int i = 0; i < apkName.length(); i++){
		                	try{
		                		// pinyin4j gives null for a character with no Chinese reading, so
		                		// Latin letters and digits are copied as they are. A Chinese
		                		// character gives its first listed reading.
		                		String[] tmpArray = PinyinHelper.toHanyuPinyinStringArray(apkName.charAt(i));
		                		if (tmpArray != null && tmpArray.length > 0)
		                		{
		                			sbPinyin.append(tmpArray[0]);
		                		}
		                		else
		                		{
		                			sbPinyin.append(apkName.charAt(i));
		                		}
		                	}
		                	catch (Exception e)
		                	{
		                		// On a conversion error the whole name is appended, not just the
		                		// failing character.
		                		sbPinyin.append(apkName);
		                	}
		                }
		                String pinyin = sbPinyin.toString();
		                if (mData != null && pinyin != null)
		                {
		                	sendfile.setPinyin(pinyin);
		                	// A name that starts with a non-letter goes under "#" and any other
		                	// goes under its upper-case first letter. One entry is added per kept
		                	// app, so mData and mArray have the same length.
		                	if (!isLetter(pinyin))
		                	{
		                		mData.add("#");
		                	}
		                	else{
		                		mData.add(pinyin.toUpperCase().substring(0, 1));
		                	}
		                }
			            mArray.add(sendfile);
		            } 
		        }
		        
		        Sort();
		        
		        // Sorts the letters in plain String order; "#" comes before "A", so the non-letter
		        // group leads in both lists, matching the order Sort gives mArray.
		        SortData();
		        LogManager.d("mdata:"+mData);
		        mAllCount = mArray.size();
		        mHandler.sendEmptyMessage(0);
			}
			
			private void SortData()
	        {
	        	try
	    		{
	    			Collections.sort(mData, new Comparator<String>()
					{
						@Override
						public int compare(String lhs, String rhs) {
							return lhs.compareTo(rhs);
						}
	    			});
	    		}
	    		catch (Exception e)
	    		{
	    		}
	        }
			private void Sort(){
				try
		    	{
		    		Collections.sort(mArray,  new Comparator<SendFile>() 
					{
						@Override
						public int compare(SendFile lhs, SendFile rhs) {
							// Items whose pinyin starts with a non-letter sort before lettered
							// ones and compare equal to each other. Lettered items compare only by
							// their upper-case first letter, so within one letter the stable sort
							// keeps the install-list order.
							if (!isLetter(lhs.getPinyin()))
							{
								return isLetter(rhs.getPinyin()) ? -1 : 0;
							}
							else
								if (!isLetter(rhs.getPinyin()))
								{
									return 1;
								}
							
							lhs.getPinyin();
							rhs.getPinyin();
							
							String s1 = "";
							String s2 = "";
							try{
								s1 = lhs.getPinyin().toUpperCase().substring(0, 1);
								s2 = rhs.getPinyin().toUpperCase().substring(0, 1);
							}catch (Exception e){
							}
							
							
							return s1.compareTo(s2);
						}
		    		});
		    	}
		    	catch (Exception e)
		    	{
		    	}
			}
		}).start();
    }
	public void setBitmap(){
	}
	/**
	 * @param drawable 将图片转换成Bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
	    // Draws the drawable into a fixed 50 dp square. A drawable that is not opaque gets
	    // ARGB_8888 to keep its alpha; an opaque one gets the smaller RGB_565 format.
	    Bitmap bitmap = Bitmap.createBitmap(DisplayUtil.dip2px(50), DisplayUtil.dip2px(50), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, DisplayUtil.dip2px(50), DisplayUtil.dip2px(50));
	    drawable.draw(canvas);
	    return bitmap;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mData != null){
			// Nulling mData makes the handler ignore any message the loader sends after
			// destruction.
			mData.clear();
			mData = null;
		}
	}
	public void freshViewData(){
		showView(1);
		// The indicator gets the index string and the per-item letter list, which lines up
		// position for position with mArray.
		liIndicator.setIndecator(getIndecator(mData));
		liIndicator.setData(mGridView,mData);
		if(getActivity() != null){
			// The adapter is built once around the mArray list object; later refreshes only notify
			// it.
			if(mAdapter == null){
				mAdapter = new SendAppItemAdapter(getActivity(), mArray);
				mGridView.setAdapter(mAdapter);
			}
			mAdapter.notifyDataSetChanged();
			//显示空页面
			if(mAdapter.getCount() == 0){
				showView(2);
			}
		}
	}
	//全选和取消全选的处理
			@Override
			public void onSelectAllAction(String tag, boolean isSelect) {
				LogManager.d("onSelectAllAction tag:"+tag+",isSelect:"+isSelect);
				// tag must be non-null. Only the matching tab acts, and a null mArray, as before
				// loading finishes, skips the whole call.
				if(tag.equals("SendAppFragment") && mArray != null){
					for(int n=0;n<mArray.size();n++){
						SendFile file = mArray.get(n);
						file.setSelect(isSelect);
						if(isSelect){
							mSendUtils.mhaHashMap.put(file.getmFilePath(), file);
						}else{
							mSendUtils.mhaHashMap.remove(file.getmFilePath());
						}
					}
					if(isSelect){
						// The count is set rather than added to, so repeated select-all calls do
						// not overcount.
						mSelectCount = mArray.size();
					}else{
						mSelectCount = 0;
					}
					mHandler.sendEmptyMessage(0);
				}
			}
}
