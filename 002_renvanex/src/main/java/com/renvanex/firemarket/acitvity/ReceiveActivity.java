/*
 * Joins the Wi-Fi hotspot named by the "ssid" extra and starts ReceiveService, then drives a
 * receive screen from the service's broadcasts. The BroadcastReceiver turns the handshake, list
 * entries, per-file progress, failures and connection events into state changes or messages for
 * mHandler, so all list changes happen in order on the main thread. List entries and early
 * progress are buffered in mCacheArray and merged into mArray, the adapter's list, by MSG_FRESH.
 * Once every announced entry is merged, isFinish is set and later updates patch rows in place. A
 * 20 s timeout closes the screen unless a handshake or progress arrives first.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StorageUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.connect.wifiap.Constant;
import com.renvanex.firemarket.connect.wifiap.WTBroadcast;
import com.renvanex.firemarket.connect.wifiap.WTBroadcast.EventHandler;
import com.renvanex.firemarket.connect.wifiap.mWifiManager;
import com.renvanex.firemarket.dao.FastDao;
import com.renvanex.firemarket.fragment.adapter.ReceiveFileAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.service.ReceiveService;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.zxing.ApCaptureActivity;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveActivity extends BaseActivity implements OnClickListener,EventHandler {
	/**
	 * What codes for mHandler: MSG_TIMEOUT is posted by ConnectTimeOut, MSG_DEL by delFile and
	 * MSG_FRESH after buffering; the other cases (0, 2, 3, 6) use literal codes.
	 */
	public final int MSG_TIMEOUT=100;
	public final int MSG_DEL=101;
	public final int MSG_FRESH=102;
	/**
	 * Built the first time showDisConnectDialog runs and reused after that.
	 */
	Dialog disConnectDialog;
	private static final int FRESH_COUNT = 20;
	/**
	 * Set by the handshake or by the first progress message; MSG_TIMEOUT finishes the activity
	 * only while this is false, and BORADCAST_RECONNECT clears it before arming a new timeout.
	 */
	private boolean hasConnect;
	private RelativeLayout mLoadingLayout;
	/**
	 * Gate for startServer: set in onCreate and onActivityResult and cleared once the service is
	 * started, so repeated CONNECTED events start the service once per connect attempt.
	 */
	boolean flag;
	/**
	 * Paths the user deleted; MSG_FRESH will not add them back, and waitForListing treats them as
	 * settled so their messages are not requeued.
	 */
	private List<String> delpaths;
	private RelativeLayout mReceiveLayout; 
	mWifiManager wifiAdmin;
	int netId;
	public TextView receiveText;
	public LinearLayout iconLayout;//顶部的布局
	public TextView titleText;//顶部的标题
	public ListView mRecListView;//展示的列表
	public TextView mDesTextView;//下方的描述
	/**
	 * Number of list entries taken in by case 2, compared with mReceiveCount to know when the
	 * whole list has arrived.
	 */
	private int mCount;
	String ssid;
	/**
	 * 1 after completion (end-of-send, or all announced bytes received), 2 after a lost
	 * connection, 3 after a version mismatch; back, leave and the disconnect dialog read it.
	 */
	public int mState=0;//状态
	FastDao mdao;
    public boolean isSendListFinish;
    public HashMap<String,Boolean> mReceiveMap;//为了判定是否接收
    /**
     * Filled by receiveFile only when a file's received bytes equal its size; because it is keyed
     * by path, repeated completion reports for one file count once in getSize.
     */
    public HashMap<String,Long> mReceiveSuccessMap;//接收成功的文件大小，键为文件路径
	/**
	 * Number of files announced by the handshake's "size" field.
	 */
	public int mReceiveCount;//总共接收的个数
	/**
	 * Total bytes announced by the handshake's "fileSize"; checked against free storage and
	 * against getSize to detect completion.
	 */
	private long receiveSize;
	/**
	 * Protocol version from the handshake; only 1 is accepted.
	 */
	private int version;
	/**
	 * False while list entries are still arriving, so receiveFile buffers; set by MSG_FRESH once
	 * mCount reaches mReceiveCount, and by sendDisConnect.
	 */
	boolean isFinish;
	private SendFile mTempSendFile;
	public static final String WIFI_AP_HEADER = "yyb_";
    public String mConnect_Devices;//从连接传过来的，对方设备的名称
    /**
     * Holds the buffered or listed entry that receiveFile copies target, thumbnail and type from.
     */
    SendFile receiveFile;
	public String receiveSSID;//重新扫描传过来的ssid
	private ReceiveFileAdapter mAdapter;
	/**
	 * Shared with ReceiveFileAdapter, which is given this list in initMainView; lookups here build
	 * a SendFile from a path alone and find rows with contains and indexOf.
	 */
	private List<SendFile> mArray; //展示界面的数组
	private List<SendFile> mCacheArray;//中间缓存数组
	private List<String> selectPaths; //选中的路径
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectTimeOut();	
		flag=true;
		setContentView(R.layout.activity_receive_layout);
		mReceiveSuccessMap=new HashMap<String,Long>();
		mReceiveMap=new HashMap<String,Boolean>();
		registerBoradcastReceiver();
		// Registers for WTBroadcast's Wi-Fi callbacks (handleConnectChange, scanResultsAvailable);
		// removed again in onDestroy.
		WTBroadcast.ehList.add(this);
	    // Target network; when it is null, scanResultsAvailable finishes the activity.
	    ssid = getIntent().getStringExtra("ssid");  //最外面扫描获得的值
		delpaths=new ArrayList<String>();
		mArray=new ArrayList<SendFile>();
		mCacheArray=new ArrayList<SendFile>();
		selectPaths=new ArrayList<String>();
		wifiAdmin=mWifiManager.getInstance(this);
		// The scan results come back through scanResultsAvailable, which connects once the target
		// SSID is seen.
		wifiAdmin.startScan();
		mdao = new FastDao(ReceiveActivity.this);
		initMainView();
	}
	 /**
     * 注册广播
     */
	public void registerBoradcastReceiver(){    	
        // The receiver stays registered until onDestroy, so these events keep arriving while
        // dialogs are shown.
        IntentFilter myIntentFilter = new IntentFilter();  
        myIntentFilter.addAction(Constant.BORADCAST_RECEIVE_LIST);
        myIntentFilter.addAction(Constant.BORADCAST_RECEIVE_FILE);
        myIntentFilter.addAction(Constant.BORADCAST_RECEIVE_FILE_ERROR);
        myIntentFilter.addAction(Constant.BORADCAST_AP_END_SEND);
        myIntentFilter.addAction(Constant.BORADCAST_CONNECT_DEVICE);
        myIntentFilter.addAction(Constant.BORADCAST_CONNECT_ERROR);
        myIntentFilter.addAction(Constant.BORADCAST_AP_HAS_CONNECTED);
        myIntentFilter.addAction(Constant.BORADCAST_RECONNECT_DEVICE);
        myIntentFilter.addAction(Constant.BORADCAST_AP_LOST_CONNECTION);
        myIntentFilter.addAction(Constant.BORADCAST_RECONNECT);
        myIntentFilter.addAction(Constant.BORADCAST_CONNECT_SOCKET_ERROR);
        myIntentFilter.addAction(Constant.BORADCAST_ACCEPT_SOCKET_ERROR);
        registerReceiver(mReceiver,myIntentFilter);	
	}
	/**
	 * 
	 * 广播监听
	 */
	BroadcastReceiver mReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			 LogManager.d("onReceive action:"+action);
			 if(Constant.BORADCAST_RECEIVE_LIST.equals(action)){
				 // Code 2 carries one list entry as a JSON string.
				 Message msg=mHandler.obtainMessage(2);
				 Bundle b = new Bundle();
	       		 b.putString("data", intent.getStringExtra("data"));
	    		 msg.setData(b);
	       		 mHandler.sendMessage(msg);
			 }
			 else if(Constant.BORADCAST_CONNECT_SOCKET_ERROR.equals(action)){
				 // Marks every row not yet completed (state 2) as failed (3); the change shows on
				 // the next adapter refresh.
				 for(SendFile file:mArray){
        				if(file.getmState()!=2)
        				   file.setmState(3);
        		} 
			 }
			 else if(Constant.BORADCAST_ACCEPT_SOCKET_ERROR.equals(action)){
				 // Forgets the hotspot network, then shows the disconnect dialog only if it has
				 // never been shown (count is 0) and the transfer is neither complete nor stopped
				 // for a version mismatch.
				 if (wifiAdmin != null && !StringUtils.isBlank(ssid)) {
						wifiAdmin.disConnectWifi(ssid);
						wifiAdmin.removeWifi(ssid);
				 }
				 if (count == 0 && mState != 1 && mState != 3) {
				    showDisConnectDialog();
				 }
			 }
		else if(Constant.BORADCAST_RECONNECT.equals(action)){
		    	// Back to the loading view with a fresh 20 s timeout; the timeout will close the
		    	// screen unless a new handshake sets hasConnect.
		    	mLoadingLayout.setVisibility(View.VISIBLE);
		    	mReceiveLayout.setVisibility(View.GONE);
		    	hasConnect=false;
		    	ConnectTimeOut();
		    }
	    else if(Constant.BORADCAST_AP_LOST_CONNECTION.equals(action)){
	    	LogManager.d("BORADCAST_AP_LOST_CONNECTION");
	    	// A lost hotspot after completion is ignored; otherwise state 2 may raise the
	    	// disconnect dialog.
	    	if (mState != 1) {
				StateChang(2);
			}
	    }
	    else if(Constant.BORADCAST_RECEIVE_FILE.equals(action)){
        		 // Code 3 carries bytes received so far, total size, name, path and a state where
        		 // any non-zero value means failure.
        		 Message msg=mHandler.obtainMessage(3);
				 Bundle b = new Bundle();
				 b.putLong("receiversize", intent.getLongExtra("receiversize", 0));
				 b.putString("filename", intent.getStringExtra("filename"));
				 b.putString("filepath", intent.getStringExtra("filepath"));
				 b.putLong("size", intent.getLongExtra("size", 0));
				 b.putInt("state", intent.getIntExtra("state", 0));
	       		 b.putString("filename", intent.getStringExtra("filename"));
	       		 LogManager.d("handler size:"+intent.getLongExtra("size", 0)+",state:"+intent.getIntExtra("state", 0));
	    		 msg.setData(b);
	       		mHandler.sendMessage(msg);	
	       }
	       else if(Constant.BORADCAST_RECEIVE_FILE_ERROR.equals(action)){
	    	   	// Failure path arrives as "path" and is forwarded as "filepath" for case 6.
	    	   	Message msg=mHandler.obtainMessage(6);
		       	Bundle b = new Bundle();
		   		b.putString("filepath", intent.getStringExtra("path"));
		   		msg.setData(b);
		   		mHandler.sendMessage(msg);
	       }
	       else if(Constant.BORADCAST_AP_END_SEND.equals(action)){
	        	 StateChang(1);
	       }
	       else if (Constant.BORADCAST_RECONNECT_DEVICE.equals(action)) {
	    	   // The path to retry comes from ReceiveService.mRePath.
	    	   reTry(ReceiveService.mRePath);
	       }
	       else if(Constant.BORADCAST_CONNECT_DEVICE.equals(action)){
	    	   // Handshake JSON. Version is checked first; a mismatch sets state 3, announces the
	    	   // version and finishes. Then free space (internal if no external storage) must
	    	   // cover the announced total: 500 MB announced with 300 MB free shows a toast and
	    	   // finishes. Otherwise the device name and file count are kept, hasConnect stops the
	    	   // timeout, and the service is asked for the file list.
	    	   String str = intent.getStringExtra("data");
	    	   JSONObject handObj;
	    	   try {
	    		   handObj = new JSONObject(str);
	    		   LogManager.d("receive objstr:"+ str);
	    		   receiveSize = handObj.optLong("fileSize");
	    		   version = handObj.optInt("version");
	    		   if (version != 1) {
	    			   mState = 3;
	    			   Intent intent1 = new Intent(Constant.BORADCAST_AP_SOCKET_DIFFVERSION);
	    			   intent1.putExtra("version", version);
	    			   sendBroadcast(intent1);
	    			   finish();
	    		   }
	    		   else {
		    		   long size;
		    		   if(! StorageUtil.externalMemoryAvailable()){
		    			  size= StorageUtil.getAvailableInternalMemorySize();
		    		   }else{
		    			  size=StorageUtil.getAvailableExternalMemorySize();
		    		   }
		    		   if(size<receiveSize){
		    			   ToastUtil.show( "剩余空间不足，不能接收文件oh~");
		    			   finish();
		    		   }
		    		   else {
		    			   mConnect_Devices=handObj.optString("device");
		    			   mReceiveCount = handObj.optInt("size");
		    			   hasConnect=true;
		    			   //连接成功开个服务去获得所有要发送的文件
			    		   Intent intent1=new Intent(Constant.ACTION_TO_GETLIST);
			    		   intent1.setClass(ReceiveActivity.this, ReceiveService.class);
			    		   startService(intent1);
			    		   mHandler.sendEmptyMessage(0);
			    		   mLoadingLayout.setVisibility(View.GONE);
		    		       mReceiveLayout.setVisibility(View.VISIBLE);
		    		   }
	    		   }
				} catch (JSONException e) {
					// A bad handshake only prints; hasConnect stays unset, so the pending timeout
					// still applies.
					e.printStackTrace();
				}
	    	}
	    else if(Constant.BORADCAST_CONNECT_ERROR.equals(action)){
        		ToastUtil.show("连接失败");
	    	finish();
	    	}
		    else if(Constant.BORADCAST_AP_HAS_CONNECTED.equals(action)){
		    	ToastUtil.show("连接失败,等等再连接");
	            finish();
		   }
	  }
 }; 	
 /**
  * Created on the main thread, so every list change below runs there in message order; a
  * JSONException in any case is printed and that message dropped.
  */
 Handler mHandler=new Handler(){

	@Override
	public void handleMessage(Message msg){
		try {
			switch(msg.what){
				// Only refreshes; rows and state were already changed by the sender of code 0.
				case 0://刷新界面
					mLoadingLayout.setVisibility(View.GONE);
			    	mReceiveLayout.setVisibility(View.VISIBLE);
					mAdapter.notifyDataSetChanged();
					break;
				// Reads device, count and version from JSON without the version or free-space
				// checks the handshake broadcast gets.
				case 1:
					mLoadingLayout.setVisibility(View.GONE);
			    	mReceiveLayout.setVisibility(View.VISIBLE);
					String str = msg.getData().getString("data");
					JSONObject handObj = new JSONObject(str);
					mConnect_Devices=handObj.optString("device");
					mReceiveCount = handObj.optInt("size");
					version = handObj.optInt("version");
					break;
				// Builds a row from one list entry, tagged with the sender device, and buffers it.
				// A flush is posted when more than 5 are buffered or the last announced entry
				// arrives: with mReceiveCount 3, the third entry makes mCount 3 and posts a flush.
				// Every entry past 5 posts another flush, and later flushes find the buffer empty
				// and only refresh.
				case 2:
					mLoadingLayout.setVisibility(View.GONE);
	    	    	mReceiveLayout.setVisibility(View.VISIBLE);
					String objstr = msg.getData().getString("data");
					LogManager.d("receive objstr:"+ objstr);
					if (objstr != null) {
						JSONObject jsonObject = new JSONObject(objstr);
						String fileName=jsonObject.getString("filename");
						String filePath=jsonObject.getString("filepath");
						long size=jsonObject.getLong("size");
						int type = jsonObject.optInt("type");
						SendFile file=new SendFile();
						if(jsonObject.has("img")){
						  file.setThumbnailIcon(jsonObject.getString("img"));  
						}
						file.setmFileName(fileName);
						file.setmFileSize(size);
						file.setmFilePath(filePath);
						file.setmType(type);
						file.setTarge(mConnect_Devices);
						mCacheArray.add(file);
						mCount++;
						//先放到缓存数组中，再延时刷新到列表
						if(mCacheArray.size()>5||mCount>=mReceiveCount){
								mHandler.sendEmptyMessageDelayed(MSG_FRESH, 200);
							}
							// Once as many entries as the handshake announced have been flushed,
							// MSG_FRESH sets isFinish so receiveFile() updates visible rows in place
							// instead of buffering.
					}
				 break;
				// Progress for one file. Receiving any counts as connected, so the timeout is
				// stopped. A message whose row is not known yet is requeued by waitForListing.
				// After the update, if the completed sizes add up to the handshake total, the
				// transfer is complete: files of 10 MB and 20 MB against an announced 30 MB finish
				// it.
				case 3:
					hasConnect=true;
					mLoadingLayout.setVisibility(View.GONE);
	    	    	mReceiveLayout.setVisibility(View.VISIBLE);
	        		Bundle b = msg.getData();
	        		String filename = b.getString("filename");
	        		long filesize = b.getLong("size");
	        		String filepath = b.getString("filepath");
	        		long receiveSize=b.getLong("receiversize");
                    int  state = b.getInt("state");
                    if (waitForListing(msg, filepath)) {
                    	break;
                    }
                    receiveFile(filename, filepath, filesize, receiveSize,state);
                    // The local receiveSize hides the field, so the field is named through
                    // ReceiveActivity.this.
                    if(getSize()==ReceiveActivity.this.receiveSize){
                    	StateChang(1);
                    }
					break;
				// Merges the buffer in order. A path already in mArray only takes the buffered
				// state and byte count; a new path is appended unless the user deleted it.
				// waitForListing lets progress in only after its list entry, so an entry is
				// appended before its progress updates it.
				case MSG_FRESH:
					for(int i=0;i<mCacheArray.size();i++){
						SendFile file1=mCacheArray.get(i);
						if(mArray.contains(file1)){
						    LogManager.d("contains file:"+file1.getmFileName());
						    int pos=mArray.indexOf(file1);
						    mArray.get(pos).setmState(file1.getmState());
						    mArray.get(pos).setReceiveSize(file1.getReceiveSize());
						}
						else{
							if(!delpaths.contains(file1.getmFilePath())){
					    		 mArray.add(file1);
					    	  }
							else{
						 		LogManager.d("contans:"+file1.getmFilePath());
							}
					   }
					}
					mCacheArray.clear();
					// The mCount > 0 guard keeps isFinish false when nothing has arrived and
					// mReceiveCount is still 0.
					if (mCount > 0 && mCount >= mReceiveCount) {
						isFinish = true;
					}
					mAdapter.notifyDataSetChanged();
					break;
				// msg.obj is the path. The path goes into delpaths so a later flush or retry
				// cannot bring the row back. An emptied list sends the user back to scanning;
				// otherwise, if every remaining row is completed, the transfer is complete: 3 rows
				// with 2 done, deleting the pending one leaves 2 == 2.
				case MSG_DEL:
					String filePath=msg.obj.toString();
					SendFile trem=new SendFile();
					trem.setmFilePath(filePath);
					if(mArray!=null&&mArray.contains(trem)){   
						LogManager.d("DEL PATH:"+filePath);
				    	delpaths.add(filePath);
						mArray.remove(trem);	
						
					}									
				    mAdapter.notifyDataSetChanged();
					if(mArray.size()==0){
						toCaptureActivity();
				    	finish();
				    }
					if(mReceiveSuccessMap.size()==mArray.size()){
						StateChang(1);
					}
					break;
				// Failure for one path, also requeued until its row is known. A listed row is
				// marked failed and only its visible view is redrawn. While the list is still
				// buffering, a failure marker is buffered and reaches the row with the next flush.
				// After isFinish, a path that is not in mArray (a deleted row) is ignored.
				case 6:
					 String path=msg.getData().getString("filepath");
					 if (waitForListing(msg, path)) {
						 break;
					 }
					 SendFile sendFile1=new SendFile();
					 sendFile1.setmFilePath(path);
					 LogManager.d("mhandler path:"+path);
					 if(mArray!=null&&mArray.contains(sendFile1)){
							int position=mArray.indexOf(sendFile1);
						    SendFile disFile= mArray.get(position);
						    disFile.setmState(3);
						    updateProgressPartly(disFile,position);
					 } else if (!isFinish) {
						 // The list may still wait in the buffer: the failure goes there too, as
						 // receiveFile() buffers progress, and reaches the row with the refresh.
						 sendFile1.setmState(3);
						 mCacheArray.add(sendFile1);
						 mHandler.sendEmptyMessageDelayed(MSG_FRESH, 200);
					 }
					 break;
				// Fires 20 s after ConnectTimeOut; ignored once a handshake or progress set
				// hasConnect.
				case MSG_TIMEOUT://超时
					if(!hasConnect){
						finish();
						ToastUtil.show("连接超时，请重新扫描");
					}
					break;
			}
   	    } catch (JSONException e) {
			e.printStackTrace();
		}
	}	  
};
/**
 * 初始化界面
 */
private void initMainView() {
	// The loading view stays up until the handshake, the first list entry or progress swaps the
	// two layouts.
	mLoadingLayout=(RelativeLayout) findViewById(R.id.loading_view);
	mReceiveLayout=(RelativeLayout) findViewById(R.id.rece_view);
	mLoadingLayout.setVisibility(View.VISIBLE);
	mReceiveLayout.setVisibility(View.GONE);
	iconLayout=(LinearLayout) findViewById(R.id.apk_icon_layout);
	titleText=(TextView) findViewById(R.id.apk_name_text_up);
	receiveText=(TextView) findViewById(R.id.right_title);
	iconLayout.setOnClickListener(this);
	receiveText.setOnClickListener(this);
	mRecListView=(ListView) findViewById(R.id.receive_listview);
	mDesTextView=(TextView) findViewById(R.id.text_desc);
	// Row button: a completed row (2) opens the file; a failed row (3) is reset to waiting with
	// zero bytes and retried; any other row is cancelled, with a confirmation unless
	// "show_receive_del" was saved as true.
	mAdapter=new ReceiveFileAdapter(this, mArray, new ReceiveFileAdapter.onButtonClick() {
		@Override
		public void onButtonClick(final int position) {
			if (position >= 0 && position <= mArray.size()) {
				try {
					SendFile info = mArray.get(position);
					switch (info.getmState()) {
					case 2:
						OpenFile(info);
						break;
					case 3:
						info.setmState(0);
						info.setReceiveSize(0);
						updateProgressPartly(info, position);
						reTry(info.getmFilePath());
						break;
					default:
						if (!PreferenceUtil.getInstance(ReceiveActivity.this).getBoolean("show_receive_del", false)) {
							showDeleteDialog(info);
						} else {
							sendDelCommond(info);
						}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	});
	mRecListView.setAdapter(mAdapter);
	// Tapping a row toggles its selection and keeps selectPaths free of duplicates.
	mRecListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			SendFile file = mArray.get(position);
			String path = file.getmFilePath();
			if (file.isSelect()) {
				file.setSelect(false);
				if (selectPaths.contains(path)) {
					selectPaths.remove(path);
				}
			} else {
				file.setSelect(true);
				if (!selectPaths.contains(path)) {
					selectPaths.add(path);
				}
			}
			mHandler.sendEmptyMessage(0);
		}
	});
	// getSSID returns the name in quotes, so they are stripped before comparing. Already on the
	// target network means the service can start now; otherwise a connect is requested and
	// handleConnectChange starts the service later.
	if (!StringUtils.isBlank(ssid)) {
		String wSsid = wifiAdmin.getWifiInfo().getSSID();
		if (!StringUtils.isBlank(wSsid)) {
			wSsid = wSsid.replaceAll("\"", "");
			if (wSsid.equals(ssid)) {
				netId = wifiAdmin.getWifiInfo().getNetworkId();
				if (flag) {
					startServer();
				}
			} else {
				connecWifi(ssid);
			}
		} else {
			connecWifi(ssid);
		}
	}
}
/**
 * 
 * 错误的重试按钮
 */
protected void reTry(String path) {
	// Asks ReceiveService to fetch one path again from the hotspot's address, converted to text by
	// Utils.hostToIp.
	Intent intent=new Intent(ReceiveActivity.this, ReceiveService.class);
	intent.setAction(Constant.ACTION_RETRY);
	intent.putExtra("ip", Utils.hostToIp(wifiAdmin.getApIp()));
	intent.putExtra("path", path);
	startService(intent);	
}
/**
 * 
 *打开文件
 * @param file
 */
protected void OpenFile(SendFile file) {
	// The local copy's path comes from type and name. Type 0 is installed as an APK, 1 and 4 open
	// as images, 2 as video, 3 as audio; any other type does nothing.
	String savePath=Utils.getSavePath(file.getmType(), file.getmFileName());
	switch(file.getmType()){
		case 0:
			Utils.installApk(this, new File(savePath));
			break;
		case 1:
		case 4:	
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(savePath)),"image/*");
			startActivity(intent);
			break;
		case 2:	
			Intent intent1 = new Intent(Intent.ACTION_VIEW);
			intent1.setDataAndType(Uri.fromFile(new File(savePath)),"video/*");
			startActivity(intent1);
			break;
		case 3:
			Intent intent2 = new Intent(Intent.ACTION_VIEW);
			intent2.setDataAndType(Uri.fromFile(new File(savePath)),"audio/*");
			startActivity(intent2);
			break;
	}
}
private void showDeleteDialog(final SendFile file) {       
 // The checkbox value is saved to "show_receive_del" when deleting, so a checked box skips this
 // dialog on later deletes.
 final Dialog delDialog = new Dialog(ReceiveActivity.this,(R.style.dialog)); 
    View mContentView=View.inflate(this, R.layout.download_delete_dialog, null);  
     RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
     		RelativeLayout.LayoutParams.WRAP_CONTENT);
     delDialog.setContentView(mContentView, layoutParams);   	    
      TextView contentText=(TextView) mContentView.findViewById(R.id.content_textView);  
      contentText.setText("确定要删除所选择的文件么？");
      final CheckBox check=(CheckBox) mContentView.findViewById(R.id.not_tip_next);    
      check.setChecked(false);
      Button cancelBtn =(Button) mContentView.findViewById(R.id.button_cancel);
      Button delBtn =(Button) mContentView.findViewById(R.id.button_del);      
      cancelBtn.setOnClickListener( new OnClickListener() {    			
        @Override		
        public void onClick(View view) {
            if (null != delDialog && delDialog.isShowing()) {
                  delDialog.dismiss();
            }	}	});
      delBtn.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			delDialog.dismiss();
			PreferenceUtil.getInstance(ReceiveActivity.this).setPrefrence("show_receive_del", check.isChecked());
			sendDelCommond(file);
		}});   
       if (!delDialog.isShowing()) {
           delDialog.show(); 
      }}
private void showLeaveDialog(final int type) {    
	// Type 1 goes back to the scan screen after leaving; type 0 only finishes. The don't-ask-again
	// row is hidden here.
	final Dialog LeaveDialog = new Dialog(ReceiveActivity.this,(R.style.dialog)); 
    View mContentView=View.inflate(this, R.layout.download_delete_dialog, null);  
  RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
  		RelativeLayout.LayoutParams.WRAP_CONTENT);
  LeaveDialog.setContentView(mContentView, layoutParams);  
  TextView textView=(TextView) mContentView.findViewById(R.id.textView);     
  textView.setText("提醒");
  TextView contentText=(TextView) mContentView.findViewById(R.id.content_textView);  
  contentText.setText("确定要离开本页面吗？离开后文件传输将被终止。");
  LinearLayout nextLayout=(LinearLayout) mContentView.findViewById(R.id.not_tip_next_layput);
  nextLayout.setVisibility(View.GONE);
  Button cancelBtn =(Button) mContentView.findViewById(R.id.button_cancel);
  Button delBtn =(Button) mContentView.findViewById(R.id.button_del);      
  cancelBtn.setOnClickListener( new OnClickListener() {    			
     @Override		
     public void onClick(View view) {
         if (null != LeaveDialog && LeaveDialog.isShowing()) {
                LeaveDialog.dismiss();
         }	}	});
  delBtn.setText("确定");
  delBtn.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			LeaveDialog.dismiss();
			if (type == 1) {
				toCaptureActivity();
			}
			finish();
		}});   
    if (!LeaveDialog.isShowing()) {
       LeaveDialog.show(); 
   }}
   /**
     * 按钮的点击事件
     */
@Override
public void onClick(View v) {
	// Before completion both leave paths ask first; after completion the title button goes
	// straight to scanning.
	int id=v.getId();
	switch(id){
	    case R.id.apk_icon_layout:
	    	onBackPressed();//返回
	    	break;
		case R.id.right_title:
			if (mState != 1) {
				showLeaveDialog(1);
            }
			else {
			    toCaptureActivity();
				finish();
			}
			break;
	}
}
/**
 * 
 * 开个服务去删除
 */
private void sendDelCommond(SendFile file) {
	// The service is told to stop sending this one path, then the local file and its row are
	// removed.
	Intent intent = new Intent(ReceiveActivity.this, ReceiveService.class);
	intent.setAction(Constant.ACTION_CANCEL_RECEPT);
	intent.putExtra("isSelectAll", false);
	intent.putExtra("paths",file.getmFilePath());
	startService(intent);
	delFile(file);
}
public void toCaptureActivity() {
	// Closes this device's own hotspot when its state reads 13 or 3, turns Wi-Fi on, empties the
	// list and opens ApCaptureActivity.
	int wifiApState = wifiAdmin.getWifiApState();
    if (wifiApState == 13
			|| wifiApState == 3) {
		wifiAdmin.closeWifiAp();
	}
	wifiAdmin.OpenWifi();	 	
	mArray.clear();
	mHandler.sendEmptyMessage(0);	
	Intent intent1 = new Intent();
	intent1.setClass(ReceiveActivity.this, ApCaptureActivity.class);
	startActivity(intent1);
	finish();
}
/**
 * 删除文件
 * @param file
 */
private void  delFile(SendFile file) {
	// The file is removed at once; the row is removed later by MSG_DEL on the handler, with the
	// list's other changes.
	String savePath=Utils.getSavePath(file.getmType(), file.getmFileName());
	if(savePath!=null){
	   File fileDir=new File(savePath);
	   if(fileDir.exists()){
		  fileDir.delete();
	    }
	}
	Message  msg=new Message();
	msg.what=MSG_DEL;
	msg.obj=file.getmFilePath();
	mHandler.sendMessage(msg);
}
/**
 * Sets every row's flag but leaves selectPaths as it is.
 */
public void SelectAllChange(boolean isSelect) {
	for (int i = 0; i < mArray.size(); i++) {
		SendFile	 file = mArray.get(i);
		file.setSelect(isSelect);
	}
	mHandler.sendEmptyMessage(0);
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if(requestCode==100&&data!=null){
		receiveSSID=data.getStringExtra("data");
		LogManager.d("data:"+receiveSSID);
		flag = true;
		connecWifi(receiveSSID);
	}
}
private void connecWifi(String ssid) {
	LogManager.d("connecWifi ssid:"+ssid);
	// Wi-Fi is switched on first, since connecting needs it enabled.
	wifiAdmin.OpenWifi();
	wifiAdmin.connectWifi(ssid);
}
public void setDescText(int type) {
	if (type == 0) {
		mDesTextView.setText("文件正在传输,不要离开此页面哦!");
		receiveText.setText("重新扫描");
	}
	else if (type == 1) {
		// Completion text shows the sum of completed file sizes from getSize.
		mDesTextView.setText("文件传输已完成,共节省流量" + Utils.getAppSize(getSize()));
		receiveText.setText("还要接收");
	}
}

@Override
protected void onPause() {
	super.onPause();
}
@Override
protected void onDestroy() {
	super.onDestroy();
	LogManager.d("receiveactivity ondestory");
	WTBroadcast.ehList.remove(this);
	unregisterReceiver(mReceiver);
	sendDisConnect(0);
	if (wifiAdmin != null && !StringUtils.isBlank(ssid)) {
		wifiAdmin.disConnectWifi(ssid);
		wifiAdmin.removeWifi(ssid);
	}
	mArray = null;
	selectPaths = null;
	ssid = null;
	if (mHandler != null) {
		mHandler.removeCallbacksAndMessages(null);
	}
}
/**
 * Counts how often the disconnect dialog was requested; callers request it only while this is 0,
 * so those paths raise it once.
 */
int count = 0;
/**
 * Cancels the pending timeout so the screen is not closed under the dialog. "Scan now" goes back
 * to scanning; "later" closes the service connection and marks every unfinished row as failed.
 * Errors here are swallowed.
 */
private synchronized void showDisConnectDialog() {
	try {
		mHandler.removeMessages(MSG_TIMEOUT);
		count ++;
		if(disConnectDialog==null){
			disConnectDialog = new Dialog(ReceiveActivity.this,(R.style.dialog));
			View	 mContentView = View.inflate(this, R.layout.download_delete_dialog, null);
			disConnectDialog.setCancelable(false);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			disConnectDialog.setContentView(mContentView, layoutParams);
			TextView	textView=(TextView) mContentView.findViewById(R.id.textView);
			textView.setText("提醒");
			TextView contentText=(TextView) mContentView.findViewById(R.id.content_textView);
			contentText.setText("热点已关闭，让好友重新分享吧");
			LinearLayout nextLayout=(LinearLayout) mContentView.findViewById(R.id.not_tip_next_layput);
			nextLayout.setVisibility(View.GONE);
			Button cancelBtn =(Button) mContentView.findViewById(R.id.button_cancel);
			Button delBtn =(Button) mContentView.findViewById(R.id.button_del);
			cancelBtn.setText("稍后再说");
			delBtn.setText("立即扫描");
			delBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (disConnectDialog != null && disConnectDialog.isShowing()) {
						disConnectDialog.dismiss();
					}
					toCaptureActivity();
				}
			});
			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (disConnectDialog != null && disConnectDialog.isShowing()) {
						disConnectDialog.dismiss();
					}
					sendDisConnect(0);
					for(SendFile file:mArray){
						if (file.getmState() != 2) {
							file.setmState(3);
						}
					}
					mHandler.sendEmptyMessage(0);
				}
			});
		}
		if(!disConnectDialog.isShowing()&&!isFinishing()){
			disConnectDialog.show();
		}
	} catch (Exception e) {}
}
/*************************监听**************************/
@Override
public void handleConnectChange(NetworkInfo info) {
	// Reacts to CONNECTED only: on the target network (quotes stripped) the service is started,
	// while a different network leads to another connect to the target. Errors are swallowed.
	try{
		WifiInfo wifiInfo = wifiAdmin.getWifiInfo();
		String wSsid = wifiInfo.getSSID();
	 LogManager.d("show disconnect handleConnectChange state:"+info.getState());
	if (info.getState() != NetworkInfo.State.DISCONNECTED) {
		if (info.getState() == NetworkInfo.State.CONNECTED) {
			if (!StringUtils.isBlank(wSsid) && !StringUtils.isBlank(ssid)) {
				wSsid = wSsid.replaceAll("\"", "");
				if (wSsid.equals(ssid)) {
					netId = wifiInfo.getNetworkId();
					if (flag) {
						startServer();
					}
				}
			else {
					connecWifi(ssid);
			}
		}
			
	}
	}}catch (Exception e){}
}
@Override
public void scanResultsAvailable() {
	// Connects only when the device is not on the target network yet, and only to the first scan
	// result whose SSID matches.
	LogManager.d("scanResultsAvailable ssid:"+ssid);
	try {
		if (ssid == null) {
			finish();
		}
		if (wifiAdmin.getConnectSsid() == null || ! wifiAdmin.getConnectSsid().equals(ssid)) {
			List<ScanResult> array = wifiAdmin.getWifiList();
			for (int i = 0; i < array.size(); i++) {
				ScanResult result = array.get(i);
				if (result.SSID.equals(ssid)) {
					wifiAdmin.connectWifi(ssid);
					break;
				}
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}
@Override
public void wifiSwitch() {
	//无需关心
}
@Override
public void wifiApChanged() {
	//无需关心
}
@Override
public void onBackPressed() {
	if (mState != 1) {
		showLeaveDialog(0);
	}
	else {
		finish();
	}
}
/**
 * 设置状态
 */
public void StateChang(int state) {
	mState = state;
	switch (state) {
	case 0:
		setDescText(0);
		break;
	case 1:
		setDescText(1);
		sendDisConnect(1);
		break;
	case 2://错误关闭wifi
		LogManager.d("show disconnect StateChang state:"+mState);
		if (count == 0 && mState != 1 && mState != 3) {
			showDisConnectDialog();
		}
		break;
	}
}
private void sendDisConnect(final int type) {
	// Setting isFinish first makes later progress patch existing rows only. The flag is 0 on
	// destroy or "later" and 1 on completion.
	isFinish = true;
	LogManager.e( "sendDisConnect" );
	Intent intent = new Intent(this, ReceiveService.class);
	intent.setAction(Constant.ACTION_CONNECT_CLOSE);
	intent.putExtra("flag", type);
	startService(intent);
}
/**
 * Redraws one row without a full adapter refresh, and only when the row is on screen; the child
 * index is position minus the first visible position. Percent is received over size times 100: 256
 * KB of 1024 KB shows 25%.
 */
private void updateProgressPartly(SendFile file,int position) {
	//	判断第一个位置
		int firstVisiblePosition = mRecListView.getFirstVisiblePosition();
		//判断最后一个位置
		int lastVisiblePosition = mRecListView.getLastVisiblePosition();
		if(position>=firstVisiblePosition&&position<=lastVisiblePosition){
			LogManager.e("更新进度条:============="+position);
			View view = mRecListView.getChildAt(position-firstVisiblePosition);
			if(view.getTag() instanceof ReceiveFileAdapter.ViewHolder){
				ReceiveFileAdapter.ViewHolder mHolder = (ReceiveFileAdapter.ViewHolder) view.getTag();
				mHolder.mProgressBar.setProgress((int) file.getReceiveSize());
				int Pro=(int) (((float)file.getReceiveSize()/file.getmFileSize())*100);
				LogManager.d("precent:"+Pro);
				mHolder.mProgText.setText(Pro+"%");
				switch(file.getmState()){
				 case 1:
					 mHolder.mButton.setText("取消");
					 mHolder.mStateText.setText("接收中");
					 mHolder.mButton.setBackgroundResource(R.drawable.green_btn_selector);
					 break;
				 case 2:
					 mHolder.mButton.setText("打开");
					 mHolder.mStateText.setText("接收成功");
					 mHolder.mButton.setBackgroundResource(R.drawable.green_btn_selector);
					 break;
				 case 3:
					 mHolder.mButton.setText("重试");
					 mHolder.mStateText.setText("接收失败");
					 mHolder.mButton.setBackgroundResource(R.drawable.orange_btn_selector);
					 break;
				 default:
					 mHolder.mButton.setText("取消");
					 mHolder.mStateText.setText("等待中");
					 mHolder.mButton.setBackgroundResource(R.drawable.green_btn_selector);
					 break;
				}
		 }
	   }	
	}
    /**
     * 实时的获得收到的文件的大小
     * @return
     */
    public long getSize(){
    	// Sums the byte counts of completed files; the result feeds the completion check and the
    	// traffic text.
    	Long totalSize=0l;
    	Iterator<Map.Entry<String, Long>> iter = mReceiveSuccessMap.entrySet().iterator();
    	while (iter.hasNext()) {
    	Map.Entry<String, Long> entry = iter.next();
            Long size = entry.getValue();
            totalSize+=size;
    	}
    	return totalSize;	
 }
    public void receiveFile(String filename, String filepath, long size,long receiveSize,int state) {
    	// Builds a snapshot from one progress report. When received bytes equal the size, the file
    	// is completed and recorded; target, thumbnail and type come from its buffered entry or,
    	// failing that, its listed row. Only a file whose target was found is counted in stats
    	// (type 0 gets ".apk" appended) and stored through FastDao.
    	LogManager.d("filename:"+filename+",filepath:"+filepath+",size:"+size+",receiveSize:"+receiveSize+",state:"+state);
    	mTempSendFile = new SendFile(filepath);
    	mTempSendFile.setReceiveSize(receiveSize);
    	mTempSendFile.setmFileName(filename);
    	mTempSendFile.setmFileSize(size);
        if (receiveSize == mTempSendFile.getmFileSize()) {
    		mTempSendFile.setmState(2);
    		mReceiveSuccessMap.put(filepath,receiveSize);
    		if (mCacheArray.contains(mTempSendFile)) {	
				int pos = mCacheArray.indexOf(mTempSendFile);
				receiveFile = mCacheArray.get(pos);
				mTempSendFile.setTarge(receiveFile.getTarge());
				mTempSendFile.setThumbnailIcon(receiveFile.getThumbnailIcon());
				mTempSendFile.setmType(receiveFile.getmType());
			}
			if (mTempSendFile.getTarge() == null) {
				if (mArray.contains(mTempSendFile)) {
					int pos = mArray.indexOf(mTempSendFile);
					receiveFile = mArray.get(pos);
					mTempSendFile.setTarge(receiveFile.getTarge());
					mTempSendFile.setThumbnailIcon(receiveFile.getThumbnailIcon());
					mTempSendFile.setmType(receiveFile.getmType());
				}
			}
			if (mTempSendFile.getTarge() != null) {
				if (mTempSendFile.getmType() == 0) {
				      MobileStats.onFastTransfer(ReceiveActivity.this,mTempSendFile.getmFileName()+".apk",mTempSendFile.getmFileSize(),false);
				} else {
					 MobileStats.onFastTransfer(ReceiveActivity.this,mTempSendFile.getmFileName(),mTempSendFile.getmFileSize(),false);
				}
				mdao.insertFastInfo(mTempSendFile,false);
			}
    	}else{
    		mTempSendFile.setmState(1);
    	}	
    	// A zero size or any non-zero reported state marks the file failed, overriding the states
    	// set above.
    	if (size == 0 || state != 0) {
            mTempSendFile.setmState(3);
         } 
       // While the list is still arriving, the snapshot is buffered and merged by the next flush;
       // afterwards only an existing row is patched.
       if (!isFinish) {
            mCacheArray.add(mTempSendFile);
            mHandler.sendEmptyMessageDelayed(MSG_FRESH, 200);
        }else{
	        if (mArray != null && mArray.contains(mTempSendFile)) {
		    		int position=mArray.indexOf(mTempSendFile);
		    		SendFile listed = mArray.get(position);
		    		listed.setmState(mTempSendFile.getmState());
		    		listed.setReceiveSize(mTempSendFile.getReceiveSize());
		    		updateProgressPartly(listed, position);
		   }
      }
    }
    /**
     * A file's progress or failure comes on a connection of its own and can come before the file's
     * list entry: it is handled again 200 ms later, once the entry is there (or the row deleted).
     */
    private boolean waitForListing(Message msg, String path) {
    	// A deleted path returns false, so its message is handled once and dropped instead of
    	// being requeued forever. Message.obtain copies the message, since the original is
    	// recycled after handleMessage returns.
    	SendFile listed = new SendFile(path);
    	if (mArray.contains(listed) || mCacheArray.contains(listed) || delpaths.contains(path)) {
    		return false;
    	}
    	mHandler.sendMessageDelayed(Message.obtain(msg), 200);
    	return true;
    }
    /**
     * 链接超时
     */
    private void ConnectTimeOut(){
    	// 20000 ms; stopped in practice by hasConnect or by the disconnect dialog removing the
    	// message.
    	mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, 20000);
     }
    public void startServer() {
    	// Starts only when the hotspot address is known (non-zero), flag is set and ReceiveService
    	// is not running yet; clearing flag stops repeated connect events from starting it twice.
    	if (wifiAdmin.getApIp() != 0 && flag && !Utils.isServiceRunning(getApplicationContext(),"com.renvanex.firemarket.service.ReceiveService")) {
      		flag = false;
    		Intent intent = new Intent(this, ReceiveService.class);
    		intent.setAction(Constant.ACTION_CONNECT_AP);
    		intent.putExtra("ip", Utils.hostToIp(wifiAdmin.getApIp()));
    		startService(intent);
    	}
    }
}
