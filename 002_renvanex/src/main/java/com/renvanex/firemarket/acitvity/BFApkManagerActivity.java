/*
 * Lists APK archives found on external storage and lets the user delete a chosen set of them. A
 * background thread walks the storage tree and parses each .apk with the package manager. It posts
 * each result to mHandler as message 10001, then posts 10002 when the walk ends. The handler runs
 * on the main thread: it appends entries to mArray, which backs the list adapter, and refreshes
 * the running count and size. Message 10002 sets isStop, which ends scanning and lets the delete
 * button work. Selection lives on each CheckApkInfo, with selectSum as the running count. isStop
 * and isFinish are set on back, finish and destroy, so the walk stops and queued messages are
 * ignored.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.ApkListAdapter;
import com.renvanex.firemarket.model.LocalApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * desc: Apk包管理
 */
public class BFApkManagerActivity extends BaseTitleActivity implements ViewSwitcher.ViewFactory{
    
    /**
     * Kept so onDestroy can interrupt the scanner.
     */
    private Thread mThread;
    
    private LinearLayout mEmptyLayout;
    private TextView mEmptyText;
    private Button mFindMore;
	private TextView IsSelectText;
	private ListView myListView;
	private ArrayList<CheckApkInfo> mArray;
	private Button mBottomBtn;
	/**
	 * Set when the scan completes or the screen closes; SearchFile stops recursing once it is
	 * true, and showSelectSumView enables deletion only after it.
	 */
	private boolean isStop=false;
	/**
	 * Set only when the screen is leaving; the handler drops every message and checkFiles skips
	 * the completion message once it is true.
	 */
	private boolean isFinish=false;
	private RelativeLayout bottomLayout;
	PackageManager pm;
	private ApkListAdapter myAdapter;
	private DownloadDao mDownloadDao;
	private TextSwitcher totalText;
	/**
	 * Running totals: total counts archives found, totalSize sums their bytes, and delSize sums
	 * bytes actually removed, so totalSize-delSize is what is still on disk.
	 */
	private int total=0;
	private long totalSize=0;
	/**
	 * Number of entries whose isSelected flag is set, kept in step by showIsSelect, select-all and
	 * DelSelectFiles.
	 */
	private int selectSum=0;
	private long delSize=0;
	
	private void getApkFile(){
		try{
		    mThread = new Thread(checkFiles);
		    mThread.start();
		}catch(Exception e){
			  e.printStackTrace();
		}
	}
	
	/**
	 * Runs on mThread from the storage root. The 500 ms delay on 10002 is longer than the 20 ms
	 * delay on each 10001, so completion is handled after the last found entry.
	 */
	Runnable checkFiles= new Runnable(){
		@Override
		public void run(){
			String path=Environment.getExternalStorageDirectory().getAbsolutePath();
			File[] files=new File(path).listFiles();
			SearchFile(files);
			if(!isFinish){
			    Message msg = mHandler.obtainMessage(10002);  
			    mHandler.sendMessageDelayed(msg, 500);
			}	
		}
	 };
	 
	 public void SearchFile(File[] files){
		 // listFiles gives null for unreadable directories, so null and empty arrays return at
		 // once, as does a stop request.
		 if(isStop || files==null || files.length==0)return;
		 for(File file : files){
			   // Checked per entry so a stop request ends even a deep walk quickly; the walk
			   // watches this flag, not the thread's interrupt status.
			   if(isStop)
			   {
				   return;
			   }
		      if (file.isDirectory()){
		         SearchFile(file.listFiles());
		      }else if (file.isFile()){
			         String path=file.getPath();
			         // Only a case-sensitive path suffix is checked, so a name ending in ".APK" is
			         // skipped.
			         if(path.endsWith(".apk")){
			        	 CheckApkInfo info=getApkInfo(path);
				         LogManager.e("检查=====================："+path);
			        	 if(info!=null){
			        		    // Each parsed archive is handed to the main thread, where the list
			        		    // and views are updated.
			        		    Message msg = mHandler.obtainMessage(10001);  
			        		    msg.obj=info;
			        		    mHandler.sendMessageDelayed(msg, 20);
			        	 }
			         }
		      }
		   }
	 }
	 
	 /**
	  * Builds a list entry from an archive. When the package manager can parse it, name, icon,
	  * version and installed flag come from the manifest. Pointing publicSourceDir at the archive
	  * lets getApplicationLabel and getApplicationIcon read resources from the uninstalled file.
	  * Otherwise the entry is marked as not a package and named after the file minus its
	  * four-character suffix, e.g. "game.apk" becomes "game". Any exception yields null, and the
	  * file is then neither listed nor counted.
	  */
	 private synchronized CheckApkInfo getApkInfo(String path){
		 try{
			 File apkFile=new File(path);
			 if(apkFile!=null && apkFile.exists()){
				CheckApkInfo info=new CheckApkInfo();
				PackageInfo pinfo=pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
				info.setApp_name(apkFile.getName());
				Drawable icon=null;
				if(pinfo!=null){
					info.setVersionCode(pinfo.versionCode);
					info.setIsFile(true);
					info.setVersionName(pinfo.versionName);
					info.setPkgName(pinfo.packageName);
					ApplicationInfo appInfo=pinfo.applicationInfo;
					if(appInfo!=null){
						appInfo.publicSourceDir = path;
					}
					if(appInfo!=null && pm!=null){
						String name=pm.getApplicationLabel(appInfo).toString();
						name = StringUtils.replaceBlank(name);
						info.setIsInstalled(checkIsInstall(pinfo.packageName,pinfo.versionCode));
						info.setApp_name(name);
						icon=pm.getApplicationIcon(appInfo);
					}
				}else{
					info.setIsFile(false);
					String name=apkFile.getName();
					info.setApp_name(name.substring(0, name.length() - 4));
				}
				// Reached for parsed and unparsable archives alike; these totals feed the scanning
				// text.
				total=total+1;
				totalSize=totalSize+apkFile.length();
				info.setApkIcon(icon);
				info.setSize(apkFile.length());
				info.setPath(path);
				return info;
			 }else{
			   return null;
			 }
		 }catch(Exception e){
			 return null;
		 }
	 }
	
	/**
	 * True only if a package with this name is installed at the same or a higher version code:
	 * installed 12 against archive 10 gives true, installed 9 gives false, and a missing package
	 * gives false.
	 */
	private boolean checkIsInstall(String packageName,int versioncode) {
		boolean isInstalled=false;
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		if(packageInfo!=null){
			if(packageInfo.versionCode >=versioncode){
				isInstalled=true;
			}
		}
		return isInstalled;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flags end the walk and mute the handler; removing all callbacks then discards
		// messages already queued.
		isStop=true;
		isFinish=true;
		if(mThread != null){
		    mThread.interrupt();
		}
		
		//去掉所有回调和消息
		mHandler.removeCallbacksAndMessages(null);
		
		if(mArray!=null){
			mArray.clear();
			mArray=null;
		}
		
		// Matches the registration made in initMainView.
		if(myAdapter!=null){
		    DownloadManager.getInstance(this).unRegisterObserver(myAdapter);
		}
	}
	
	//删除
   private void showDeleteDialog(String content){
	   	// Confirmation dialog sized to the screen width less the dialog margin. The checkbox
	   	// starts from the show_del_apk preference. Ticking it before confirming stores true, after
	   	// which the delete button skips this dialog. Cancel only dismisses.
	   	final Dialog delDialog = new Dialog(this,R.style.dialog);
		View mContentView = View.inflate(this,R.layout.download_delete_dialog, null);
		int screenWidth = DisplayUtil.Winwidth;
		int dialogWidth   = (int)(screenWidth - getResources().getDimension(R.dimen.dialog_window_margin));
		delDialog.setContentView(mContentView, new RelativeLayout.LayoutParams(dialogWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
		TextView text=(TextView)mContentView.findViewById(R.id.content_textView);
		text.setText(content);
		final CheckBox check=(CheckBox)mContentView.findViewById(R.id.not_tip_next);
		check.setChecked(PreferenceUtil.getInstance(getApplicationContext()).getBoolean("show_del_apk", false));
		Button cancelBtn=(Button)mContentView.findViewById(R.id.button_cancel);
		Button delBtn=(Button)mContentView.findViewById(R.id.button_del);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(delDialog!=null && delDialog.isShowing()){
					delDialog.dismiss();
				}
			}
		});
		delBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(delDialog!=null && delDialog.isShowing()){
					if(check.isChecked()){
						PreferenceUtil.getInstance(getApplicationContext()).setPrefrence("show_del_apk", true);
					}
					DelSelectFiles();
					delDialog.dismiss();
				}
			}
		});
		if(!delDialog.isShowing()){
			delDialog.show();
		}
	}
	
	/**
	 * Deletes the file of every selected entry. An entry leaves mArray only if its file is gone
	 * afterwards; if deletion failed it stays but is deselected. m counts removed entries and
	 * picks the stats event: one removed is del_single, all s original entries is del_all,
	 * anything else is del_mult. E.g. 3 of 5 removed gives del_mult, and with s=1 the del_single
	 * branch wins.
	 */
	protected void DelSelectFiles() {
		int m=0;
		int s=mArray.size();
		// Removal through the iterator keeps the loop valid while entries are dropped.
		for(Iterator<CheckApkInfo> itr = mArray.iterator();itr.hasNext();){
			CheckApkInfo info=itr.next();
			if(info.getIsSelected()){
				File file=new File(info.getPath());
				deleteFile(file);
				if(file.exists()){
					info.setIsSelected(false);
					continue;
				}
				itr.remove();
				m=m+1;
			}
		}
		if(m==1)
		{
			MobileStats.onClickEvent(getApplicationContext(), "app_manage", "del_single");
		}else if(m==s){
			MobileStats.onClickEvent(getApplicationContext(), "app_manage", "del_all");
		}else{
			MobileStats.onClickEvent(getApplicationContext(), "app_manage", "del_mult");
		}
		if(mArray.size()==0){
			mEmptyText.setText(getResources().getString(R.string.apk_manager_empty));
			mEmptyLayout.setVisibility(View.VISIBLE);
			totalText.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		}else{
			mEmptyLayout.setVisibility(View.GONE);
			totalText.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
			// Every selected entry was removed or deselected above, so the selection count restarts
			// at 0 and the total becomes the remaining count.
			total=mArray.size();
			// The shown size subtracts bytes actually deleted, e.g. 300 MB found minus 120 MB
			// removed shows 180 MB.
			totalText.setText(String.format(getString(R.string.apk_manager_total), total, Utils.getAppSize(totalSize-delSize)));
			selectSum=0;
			showSelectSumView();
			
		}
		// Runs on both branches so the list drops removed rows.
		myAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Removes a file, or a directory's contents and then the directory itself. delSize grows only
	 * by the lengths of files whose delete succeeded, and missing paths are ignored.
	 */
	public void deleteFile(File file) {
		if(file.exists()){ 
			if(file.isFile()){ 
				long len=file.length();
				if(file.delete()){
					delSize=delSize+len;
				}
			}else if(file.isDirectory()){ 
				File files[] = file.listFiles();
				for(int i=0;i<files.length;i++){ 
					deleteFile(files[i]); 
				} 
			} 
			file.delete(); 
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Sets the same flags as finish and onDestroy, so a running walk stops at its next entry.
		isStop=true;
		isFinish=true;
	}
	
	@Override
	public void finish() {
		isStop=true;
		isFinish=true;
		super.finish();
	}
	
	/**
	 * Wires the views, creates the list and adapter, then starts the scan.
	 */
	@Override
	protected void initMainView() {
		mDownloadDao = new DownloadDao(getApplicationContext());
		mTag="安装包管理";
		bottomLayout=(RelativeLayout)findViewById(R.id.bottom_layout);
		mEmptyLayout=(LinearLayout)findViewById(R.id.empty_layout);
        mEmptyText = (TextView)findViewById(R.id.apk_empty_text);
        mFindMore=(Button) findViewById(R.id.goto_home);
        mFindMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.toHome(BFApkManagerActivity.this);
                BFApkManagerActivity.this.finish();
            }
        });
        // Shown until the scan posts its first entry or finishes.
        mEmptyText.setText("暂未扫描到应用安装包，请等待扫描结束");
		mArray = new ArrayList<CheckApkInfo>();
		myListView = (ListView)findViewById(R.id.apk_listview);
		// Taps on a row's checkbox and taps on the whole row both go through showIsSelect.
		ApkListAdapter.Callback callback = new ApkListAdapter.Callback() {
			@Override
			public void checkChanged(int position, CheckBox view) {
				showIsSelect(position, view);
			}
		};
		myAdapter=new ApkListAdapter(this, mArray,callback);
		DownloadManager.getInstance(this).registerObserver(myAdapter);
		myListView.setAdapter(myAdapter);
		totalText=(TextSwitcher)findViewById(R.id.apk_total_text);
		totalText.setFactory(this);
		totalText.setText("正在扫描手机中的安装包…");
		pm=getPackageManager();
		// pm is assigned just above because the scanner thread reads it straight away.
		getApkFile();
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ApkListAdapter.ViewHolder holder=(ApkListAdapter.ViewHolder)view.getTag();
				// Toggling first means showIsSelect sees the new checked state.
				holder.myCheck.toggle();
				showIsSelect(position, holder.myCheck);
			}
		});
		IsSelectText=(TextView)findViewById(R.id.select_all_text);
		mBottomBtn=(Button)findViewById(R.id.del_pack_botton);
		IsSelectText.setOnClickListener(mClickLisenter);
		mBottomBtn.setOnClickListener(mClickLisenter);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.apk_manage_layout;
	}

	@Override
	protected String setTitel() {
		return "安装包管理";
	}
	
	//选择删除
	public void showIsSelect(int position, CheckBox view){
		// Copies the box's state into the entry and moves selectSum by one; the setChecked calls
		// restate the current value. Each call must follow a real change of the box, or the count
		// drifts from the flags.
		CheckApkInfo item=mArray.get(position);
		if(view.isChecked()){
			view.setChecked(true);
			selectSum+=1;
			item.setIsSelected(true);
		}else{
			view.setChecked(false);
			selectSum-=1;
			item.setIsSelected(false);
		}
		showSelectSumView();
	 }
	
	/**
	 * The select-all label offers "cancel" only when selectSum equals the list size. Until the
	 * scan completes, delete stays disabled under a scanning label. After that it is enabled only
	 * with a selection, its label showing the count in parentheses.
	 */
	private void showSelectSumView() {
		if(mArray !=null && selectSum==mArray.size()){
			IsSelectText.setText("取消全选");
		}else{
		   IsSelectText.setText("全选");
		}
		if(isStop){
			if(selectSum==0){
				mBottomBtn.setEnabled(false);
				mBottomBtn.setText("删除");
			}else{
				mBottomBtn.setEnabled(true);
				mBottomBtn.setText("删除("+selectSum+")");
			}
		}else{	
			mBottomBtn.setEnabled(false);
			mBottomBtn.setText("正在扫描...");
		}
	
	}
	
	private View.OnClickListener mClickLisenter = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		   final int btnId = view.getId();
		   switch (btnId) {
			case R.id.select_all_text:
				  boolean isSelect;
				  // Flips between all and none depending on whether everything is selected;
				  // notifyDataSetChanged redraws the boxes from the entries' flags.
				  if(selectSum==mArray.size()){//全部取消勾选
						selectSum=0;
						isSelect=false;
						IsSelectText.setText("全选");
				  }else{
					  selectSum=mArray.size();
					  isSelect=true;
					  IsSelectText.setText("取消全选");
				  }
				  for(int i=0;i<mArray.size();i++){
					  CheckApkInfo info=mArray.get(i);
					  info.setIsSelected(isSelect);
				  }
				  showSelectSumView();
			      myAdapter.notifyDataSetChanged();
				break;
            case R.id.del_pack_botton:
            	// Once show_del_apk is stored, deletion runs without confirmation.
            	if(PreferenceUtil.getInstance(getApplicationContext()).getBoolean("show_del_apk", false)){
            		DelSelectFiles();
					return;
				}
				// A single selection gets a message naming the app, or a generic one when the
				// archive could not be parsed.
				if(selectSum==1){
					for(int i=0;i<mArray.size();i++){
						CheckApkInfo info=mArray.get(i);
						if(info.getIsSelected()){
							if(info.getIsFile()){
								showDeleteDialog("确定要删除应用安装包"+info.getApp_name()+"吗？删除之后将无法恢复。");
							}else{
								showDeleteDialog("确定要删除该应用安装包吗？删除之后将无法恢复。");
							}
							break;
						}
					}
				}else{
					showDeleteDialog("确定要删除选中选中安装包吗？删除之后将无法恢复。");
				}
			break;
		  }
		}
	};

	/**
	 * Builds each view the TextSwitcher swaps between; setFactory must run before the first
	 * setText.
	 */
	@Override
	public View makeView() {
		TextView tvAlert = new TextView(this);  
        tvAlert.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);  
        tvAlert.setTextSize(13.f);  
        tvAlert.setTextColor(getResources().getColor(R.color.gray_99));  
        tvAlert.setText("正在扫描手机中的安装包…");  
		return tvAlert;
	}
	
	/**
	 * All list and view changes from the scan happen here, and only while isFinish is false.
	 */
	private Handler mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!isFinish){
				if(msg.what==10001)
				{
					LogManager.e("检查==============10001");
					mEmptyLayout.setVisibility(View.GONE);
					CheckApkInfo info=(CheckApkInfo)msg.obj;
					if(info!=null){
						if(mArray==null){
						   mArray=new ArrayList<CheckApkInfo>();
						}
						mArray.add(info);
						myAdapter.notifyDataSetChanged();
					}	
					// After an add the list is not empty, so this branch applies only to a message
					// whose obj was null.
					if(mArray.size()==0){
						mEmptyText.setText(getResources().getString(R.string.apk_manager_empty));
						mEmptyLayout.setVisibility(View.VISIBLE);
						totalText.setVisibility(View.GONE);
						bottomLayout.setVisibility(View.GONE);
					}else{
						mEmptyLayout.setVisibility(View.GONE);
						totalText.setVisibility(View.VISIBLE);
						bottomLayout.setVisibility(View.VISIBLE);
					}
					totalText.setText(String.format(getString(R.string.apk_manager_scaning),total, Utils.getAppSize(totalSize)));
				}else if(msg.what==10002){
					LogManager.e("检查==============10002");
					// Marking the scan stopped lets showSelectSumView below enable the delete
					// button.
					isStop=true;
					IsSelectText.setVisibility(View.VISIBLE);
					mBottomBtn.setText("删除");
					if(mArray!=null && mArray.size()==0){
						mEmptyText.setText(getResources().getString(R.string.apk_manager_empty));
						mEmptyLayout.setVisibility(View.VISIBLE);
						totalText.setVisibility(View.GONE);
						bottomLayout.setVisibility(View.GONE);
					}else{
						mEmptyLayout.setVisibility(View.GONE);
						totalText.setVisibility(View.VISIBLE);
						bottomLayout.setVisibility(View.VISIBLE);
						Animation in = AnimationUtils.loadAnimation(getApplicationContext(),
								android.R.anim.fade_in);
						Animation out = AnimationUtils.loadAnimation(getApplicationContext(),
								android.R.anim.fade_out);
						totalText.setInAnimation(in);
						totalText.setOutAnimation(out);
						totalText.setText("扫描完成!");
						// After 1.5 s the completion text fades out to the final count and
						// remaining size, coloured through HTML.
						totalText.postDelayed(new Runnable() {
							@Override
							public void run() {
								int s=total;
								String _total ="<font color='#1BCB87'>"+s+"</font>";
								String _totalSize="<font color='#1BCB87'>"+Utils.getAppSize(totalSize-delSize)+"</font>";
								String text=String.format(getString(R.string.apk_manager_total_text), _total,_totalSize);
								totalText.setText(Html.fromHtml(text));
							}
						}, 1500);
					}
					showSelectSumView();
				}
			}
		};
	};
	
	/**
	 * List entry holding the scan data plus the selection flag and the archive path that
	 * DelSelectFiles deletes.
	 */
	public static class CheckApkInfo extends LocalApkInfo {
		private static final long serialVersionUID = 2373272378271025327L;

	    boolean isSelected;
	    String path;
	    
	    public void setIsSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}
		
		public boolean getIsSelected() {
			return isSelected;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
		
		public String getPath() {
			return path;
		}
	}
}
