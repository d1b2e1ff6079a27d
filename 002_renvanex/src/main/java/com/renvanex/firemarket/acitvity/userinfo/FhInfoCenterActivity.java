/*
 * Shows the logged-in player's username, nickname and avatar, and lets the user change the avatar,
 * open nickname editing, or log out. Changing the avatar is a chain of steps: the picker popup
 * starts the camera or a gallery pick, onActivityResult sends the image to a crop intent, and the
 * crop result ends up in the shared temp file mTempFile. The handler's UPLOAD case shows the
 * progress dialog and runs uploadRunable on a new thread. Its SUCCESS message passes the returned
 * image URL to the User-editInfo request, whose answer arrives in onRequest. mTempFile,
 * mProgressDialog and mHandler are shared by all these steps.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.ConnectHelper;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.FhAsyncImageLoader;
import com.renvanex.firemarket.util.FhAsyncImageLoader.ImageCallback;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.SelectPicPopupWindow;
import com.renvanex.market.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户个人中心界面
 */
@SuppressLint("NewApi")
@TargetApi(19) 
public class FhInfoCenterActivity extends FhBaseActivity {
	// 拍照 
	public static final int PHOTOHRAPH = 1;
	// 从相册选取
	public static final int PHOTOZOOM = 2;
	/**
	 * Request code for the crop result, handled by dealData.
	 */
	public static final int PHOTORESOULT = 3;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * One temp file is reused by the camera output, the crop output and saveBitmap, so each new
	 * photo overwrites the last one.
	 */
	private static final String PHOTO_FILE_NAME = "temp_photo.jpg";

	private TextView mUsernameTextView;
	private TextView mNicknameTextView;
	private Button mLoginoutButton;
	private ImageView mHeadImageView;
	private View mHeadView;
	private View mNicknameView;
	private SelectPicPopupWindow mPicPopupWindow;
	private NetWorkAsyn mNetAsyn;
    private FhAsyncImageLoader mAsyncImageLoader;
    private ProgressDialog mProgressDialog;
    
	// 上传结果
    public static final int SUCCESS = 100001;
    public static final int FAILED = 100002;
    public static final int UPLOAD = 100003;
	/**
	 * Created on the UI thread, so messages sent from the upload thread are handled here, where
	 * touching views and dialogs is allowed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			case SUCCESS:
				String imageUrl = (String) msg.obj;
				doChanegHeadUrl(imageUrl);
				break;
			case FAILED:
				String message = (String) msg.obj;
				// The exception path in uploadRunable sends FAILED with no obj, so a null message
				// falls back to the generic failure text.
				if (message == null || message.length() == 0) {
					message = getString(R.string.fh_upload_head_failed);
				}
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(FhInfoCenterActivity.this, message, Toast.LENGTH_SHORT).show();
				break;
			case UPLOAD:
				if (mProgressDialog != null) {
					if (!mProgressDialog.isShowing()) {
						mProgressDialog.show();
					}
				}
				// Each UPLOAD message starts a new thread, so the network upload never blocks the
				// UI thread.
				new Thread(uploadRunable).start();
				break;
			default:
				break;
			}
		}
	};

	private OnClickListener itemsOnClick = new OnClickListener() {
		public void onClick(View v) {
			mPicPopupWindow.dismiss();
			int id = v.getId();
			if (id == R.id.fh_camer_btn) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full-size photo to the temp file, and the PHOTOHRAPH
				// branch of onActivityResult reads it back from the same path.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Utils.getFileDirectory(FhInfoCenterActivity.this), PHOTO_FILE_NAME)));
				startActivityForResult(intent, PHOTOHRAPH);
			} else if (id == R.id.fh_photo_btn) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
	            intent.addCategory(Intent.CATEGORY_OPENABLE);  
	            intent.setType("image/*");  
	            // This result comes back in the PHOTOZOOM branch, which uses only getData() and
	            // ignores any returned bitmap.
	            intent.putExtra("return-data", true);
	            startActivityForResult(intent, PHOTOZOOM);   
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must run before setContentView, or Android throws.
		setContentView(R.layout.fh_userinfo_center_layout);
		this.initTopView();
		initView();
		initData();
	}
	
	/**
	 * The null guards mean a repeat call keeps the existing dialog and loader.
	 */
	public void initData() {
		// 初始化自定义对话框
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(getString(R.string.fh_upload_head_loading));
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		
		if (mAsyncImageLoader == null) {
			mAsyncImageLoader = FhAsyncImageLoader.getInstance();
		}
	}

	protected void onResume() {
		super.onResume();
	};

	@Override
	public void freshUserInfo() {
		super.freshUserInfo();
		// mFeiHuoPlayer is supplied by the base class; the views are filled only when a player is
		// present.
		if (mFeiHuoPlayer != null) {
			paddingData();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void initView() {
		setTopTitle(getString(R.string.fh_userinfo_center_title));
		showDownloadView();
		mHeadView = findViewById(R.id.fh_useringo_head_layout);
		mNicknameView = findViewById(R.id.fh_useringo_nickname_layout);
		mHeadImageView = (ImageView) findViewById(R.id.fh_useringo_head_imagview);
		mUsernameTextView = (TextView) findViewById(R.id.fh_useringo_username_textview);
		mNicknameTextView = (TextView) findViewById(R.id.fh_useringo_nickname_textview);
		// The activity is the listener for all three views, so every click is routed through
		// onClick.
		mHeadView.setOnClickListener(this);
		mNicknameView.setOnClickListener(this);
		mLoginoutButton = (Button) findViewById(R.id.fh_userinfo_loginout_text);
		mLoginoutButton.setOnClickListener(this);
	}
	
	/**
	 * 修改头像
	 * @param url
	 */
	private void doChanegHeadUrl(String url) {
		// Builds {"avatar": url} as the body of the User-editInfo request.
		JSONObject dataObj = new JSONObject();
		try {
			dataObj.put("avatar", url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (Utils.isNetWorkAvaiable(getApplicationContext())) {
			mNetAsyn = new NetWorkAsyn(this);
			mNetAsyn.setMethod("User-editInfo");
			// The reply is delivered to this activity's onRequest.
			mNetAsyn.setmResult(this);
			// Utils.isChangeMethod chooses between a plain execute and running on the shared
			// ExecutorServiceUtil executor.
			if (Utils.isChangeMethod()) {
				mNetAsyn.execute(dataObj.toString());
			} else {
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), dataObj.toString());
			}
		} else {
			// When offline, onRequest never runs, so the dialog that UPLOAD showed is closed here.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(this, R.string.fh_net_work_connect_fail_text, Toast.LENGTH_SHORT).show();
		}
	}

	public void paddingData() {
		String username = mFeiHuoPlayer.getUser_name();
		String nickanem = mFeiHuoPlayer.getNickname();
		mUsernameTextView.setText(username);
		// An empty or null nickname leaves the text view as it was.
		if (nickanem != null && nickanem.length() > 0) {
			mNicknameTextView.setText(nickanem);
		}
		
		String imageUrl = mFeiHuoPlayer.getAvatar();
		if (imageUrl != null && imageUrl.length() > 0) {
			// 异步加载
			Drawable drawable = null;
			// A non-null return value is set right away; the callback sets the image on the passed
			// view when the drawable arrives later.
			drawable = mAsyncImageLoader.loadDrawable(imageUrl, mHeadImageView, new ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
							if ( imageDrawable != null) {
								imageView.setImageDrawable(imageDrawable);
							}
						}
					});
			if (drawable != null) {
				mHeadImageView.setImageDrawable(drawable);
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.fh_useringo_nickname_layout) {
			Intent nickanemIntent = new Intent(FhInfoCenterActivity.this, FhChangeNickNameActivity.class);
			nickanemIntent.putExtra("userid", mFeiHuoPlayer.getId());
			FhInfoCenterActivity.this.startActivity(nickanemIntent);
		} else if (id == R.id.fh_useringo_head_layout) {
			mPicPopupWindow = new SelectPicPopupWindow(FhInfoCenterActivity.this, itemsOnClick);
			mPicPopupWindow.showAtLocation((View) findViewById(R.id.fh_userinfo_center_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		} else if (id == R.id.fh_userinfo_loginout_text) {
			// Logging out clears the stored user and the auto-login preference, then closes the
			// screen.
			PreferenceUtil.getInstance(getApplicationContext()).setPrefrence("user", null);
			PreferenceUtil.getInstance(getApplicationContext()).setPrefrence("user_auto_login", null);
			FhInfoCenterActivity.this.finish();
		}
	}

	private Uri uri;
	private File mTempFile;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("code:" + requestCode);
		if (requestCode == PHOTOHRAPH) {
			// The camera was told to write to this same path; cropping starts only when the
			// capture returned RESULT_OK.
			mTempFile = new File(Utils.getFileDirectory(this), PHOTO_FILE_NAME);
			if (resultCode == RESULT_OK) {
				startPhotoZoom(Uri.fromFile(mTempFile));
			}
		} else if(requestCode == PHOTOZOOM) {
			// A cancelled gallery pick returns null data and ends here.
			if(data == null){
				return ;
			}
			uri = data.getData();
	          if(uri!=null){
	        	  // If no path comes back for the picked URI, the pick is dropped without a
	        	  // message.
	        	  String path = Utils.getPath(getApplicationContext(),uri);
	        	  if (path != null) {
	        		  startPhotoZoom(Uri.fromFile(new File(path)));
	        	  }
	          }
		} else if (requestCode == PHOTORESOULT) {
			  // resultCode is not checked here; a cancelled crop with null data does nothing
			  // inside dealData.
			  dealData(data);
		} else if (data != null) {
			dealData(data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Handles two result shapes. Extras holding a "data" bitmap are written to the temp file by
	 * saveBitmap, which then uploads. Without extras, a URI means the crop wrote straight to the
	 * temp file, so the upload starts at once. Extras without a "data" bitmap do nothing.
	 */
	public void dealData(Intent data) {
		// 取出extras  
		if(data != null) {
			Bundle extra = data.getExtras();
			if (extra != null) {
				Bitmap photo = (Bitmap) extra.get("data");
				if (photo != null) {
					saveBitmap(photo);
				}
			} else {
				Uri uri = data.getData();
				if (uri != null) {
					// 上传文件
					if (Utils.isNetWorkAvaiable(getApplicationContext())) {
						mHandler.sendEmptyMessage(UPLOAD);
					} else {
						Toast.makeText(this, R.string.fh_net_work_connect_fail_text, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	public void saveBitmap(Bitmap bitmap) {
        mTempFile = new File(Utils.getFileDirectory(FhInfoCenterActivity.this), PHOTO_FILE_NAME);
        // Removes the old photo before the new bitmap is written.
        if (mTempFile.exists()) {
        	mTempFile.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mTempFile);
            // The quality argument is ignored for PNG, since PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            // Closing here makes sure the file is complete before the upload thread reads it; the
            // later close in finally has no further effect on a closed FileOutputStream.
            out.close();
			// 上传文件
			if (Utils.isNetWorkAvaiable(getApplicationContext())) {
				mHandler.sendEmptyMessage(UPLOAD);
			} else {
				Toast.makeText(FhInfoCenterActivity.this, R.string.fh_net_work_connect_fail_text, Toast.LENGTH_SHORT).show();
			}
           
        } catch (FileNotFoundException e) {
           e.printStackTrace();
           Toast.makeText(FhInfoCenterActivity.this, R.string.fh_upload_head_failed, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
           e.printStackTrace();
           Toast.makeText(FhInfoCenterActivity.this, R.string.fh_upload_head_failed, Toast.LENGTH_SHORT).show();
        } finally {
           if (out != null) {
              try {
                 out.close();
              } catch (IOException e) {
                 e.printStackTrace();
              }
           }
        }
    }
	
	private Runnable uploadRunable = new Runnable() {
		
		@Override
		public void run() {
			// The path is read from mTempFile, so the file must already hold the cropped or saved
			// image.
			String res = ConnectHelper.getInstance().httpUpload(FhInfoCenterActivity.this, "", "0", mTempFile.getAbsolutePath());
			 LogManager.e("res:" + res);
			// 分析返回结果 包含code + data
			JSONObject obj;
			try {
				// Expects {"code":0,"data":{"img":url}} on success. A non-zero code sends FAILED
				// with the "data" string as its text. A null or unparsable response falls to the
				// catch and sends FAILED with no text.
				obj = new JSONObject(res);
				int code = obj.getInt("code");
				Message message = new Message();
				// 上传成功，开始修改用户信息
				if (code == 0) {
					String imgUrl = obj.getJSONObject("data").getString("img");
					message.what = SUCCESS;
					message.obj = imgUrl;
				} else {
					message.what = FAILED;
					message.obj = obj.optString("data");
				}
				// Passes the result to mHandler so the UI work happens on the UI thread.
				mHandler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(FAILED);
			}
		}
	};
	
	/**
	 * Asks for a square 1:1 crop scaled to 192×192 pixels. It requests both a returned bitmap and
	 * output to the temp file, so dealData can handle either result shape.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 192);
		intent.putExtra("outputY", 192);
		intent.putExtra("return-data", true);

        // Points mTempFile at the crop output so the upload thread reads this file.
        mTempFile = new File(Utils.getFileDirectory(this), PHOTO_FILE_NAME);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, PHOTORESOULT);
	}

	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:" + method + ",code:" + code + ",json:" + json);
		// Only the User-editInfo reply is handled; replies for any other method are ignored.
		if (method.equals("User-editInfo")) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			try {
				if (code == 0) {
					Toast.makeText(this, R.string.fh_upload_head_success, Toast.LENGTH_SHORT).show();
					String dataStr = new JSONObject(json).optString("data");
					// The refreshed user JSON is stored under the same "user" key that logout
					// clears.
					PreferenceUtil.getInstance(this).setPrefrence("user", dataStr);
					// 直接将文件路径赋值过去
					mHeadImageView.setImageBitmap(BitmapFactory.decodeFile(mTempFile.getPath()));
				} else {
					// On failure the server's "data" field is shown as the error text.
					String errorMsg = new JSONObject(json).optString("data");
					Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.fh_upload_head_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
