/*
 * Feedback screen: the user types text and an optional phone number, may attach a picture from the
 * camera or the gallery, and sends everything to the server. Picking a picture in onActivityResult
 * shows a downscaled preview and starts uploadRunable on mUploadThread, which stores the returned
 * image address in mUploadUrl. callBackAction checks the text and waits for a running upload by
 * joining that thread on a helper thread, then runs itself again on the UI thread. It then posts
 * content, phone and mUploadUrl as a JSON array through a Volley queue. imageUrl survives
 * recreation so the preview is redrawn in onCreate.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.renvanex.firemarket.comm.ImageUtils;
import com.renvanex.firemarket.comm.StorageUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.ConnectHelper;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class BFCallbackSettingActivity extends BaseActivity implements
		View.OnClickListener, DialogInterface.OnClickListener, OnRequestResult {

	/**
	 * Feedback text field; onBackPressed uses its window token to hide the keyboard.
	 */
	EditText contentTextView;

	InputMethodManager imm;

	ImageView imgView;

	/**
	 * Local file path of the chosen picture; written in onSaveInstanceState and read back in
	 * onCreate to redraw the preview.
	 */
	private String imageUrl;

	/**
	 * Drives the delayed keyboard pop-up; cancelled when a response arrives and in onDestroy.
	 */
	Timer timer;

	/**
	 * Camera output file chosen in opencamera and checked in onActivityResult for request 1.
	 */
	private File file;

	Bitmap mCameraBitmap;
	ProgressDialog mProgress;
	/**
	 * savePath is the file uploadRunable sends; mUploadUrl starts empty and stays empty unless an
	 * upload returns code 0, so a submission without a picture sends "".
	 */
	String savePath, mUploadUrl;
	/**
	 * Built anew on each submission and handed to Volley through getParams.
	 */
	private HashMap<String, String> map;
	private RequestQueue mRequestQueue;
	/**
	 * Latest upload thread; callBackAction waits on it before sending.
	 */
	private Thread mUploadThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_callback);
		mTag = "意见反馈";
		mUploadUrl = "";
		ImageView uploadImg = (ImageView) findViewById(R.id.callback_upload_img);

		View backView = findViewById(R.id.back_callback_view);
		backView.setOnClickListener(this);

		imgView = (ImageView) findViewById(R.id.callback_show_imageView);
		if (savedInstanceState != null) {
			imageUrl = savedInstanceState.getString("imageurl");
			Bitmap bitmap = getSmallBitmap(imageUrl);
			imgView.setImageBitmap(bitmap);
		}

		Button sendBtn = (Button) findViewById(R.id.callback_send_btn);
		sendBtn.setOnClickListener(this);

		uploadImg.setOnClickListener(this);
		// On a 2G connection the attach button is hidden, so no picture can be added.
		if (Utils.is2GNetWork(getApplicationContext())) {
			uploadImg.setVisibility(View.GONE);
		}
		contentTextView = (EditText) findViewById(R.id.callback_content_textView);
		contentTextView.requestFocus();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		/**
		 * 定时弹出键盘
		 */
		timer = new Timer();
		// TimerTask runs on the timer's own thread, so the focus and keyboard calls are posted
		// back with runOnUiThread after 300 ms.
		timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						EditText contentTextView = (EditText) findViewById(R.id.callback_content_textView);
						contentTextView.setFocusable(true);
						contentTextView.setFocusableInTouchMode(true);
						imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(contentTextView, 0);
					}
				});
			}
		}, 300);

	}

	/**
	 * Item indexes reach onClick(DialogInterface, int): 0 opens the camera, 1 the gallery, and 2
	 * falls to default and does nothing.
	 */
	private void showOptionDialog() {
		CharSequence[] items = new CharSequence[] { "拍照获取", "从相册中获取", "取消" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择获取图片的方式");
		builder.setItems(items, this);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * 消息提交
	 */
	private void callBackAction() {
		EditText contentTextView = (EditText) findViewById(R.id.callback_content_textView);
		EditText phoneTextView = (EditText) findViewById(R.id.callback_mobile_textView);

		String content = contentTextView.getText().toString();
		String mobile = phoneTextView.getText().toString();

		// Length is checked on the trimmed text, so whitespace-only input counts as empty; the 500
		// limit also ignores outer spaces.
		if (content.trim().length() < 1) {
			ToastUtil.show("请输入反馈内容");
			return;
		} else if (content.trim().length() > 500) {
			ToastUtil.show("反馈内容不能超过500字");
			return;
		}

		if (mUploadThread != null && mUploadThread.isAlive()) {
			// The picture is still uploading: the feedback is sent once its address is known.
			final Thread upload = mUploadThread;
			// join blocks this helper thread, not the UI thread; once the upload ends,
			// callBackAction re-reads both fields and now gets past this check. An interrupt only
			// cuts the wait short.
			new Thread(new Runnable() {
				public void run() {
					try {
						upload.join();
					} catch (InterruptedException e) {
					}
					runOnUiThread(new Runnable() {
						public void run() {
							callBackAction();
						}
					});
				}
			}).start();
			return;
		}

		// Order is content, mobile, image address; for example text "hi", no phone and no picture
		// give ["hi","",""].
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(content);
		jsonArray.put(mobile);
		jsonArray.put(mUploadUrl);
		String str = jsonArray.toString();
		map = new HashMap<String, String>();
		map.put("Feedback-add", str);

		// v is an MD5 over a fixed prefix, the method name and the exact str placed in the map, so
		// both must come from the same string.
		String md5 = "MD5_SALT_PLACEHOLDER" + "Feedback-add" + str;
		map.put("v", Utils.MD5Encode(md5, ""));

		// Created once and reused by later submissions; stopped in onDestroy.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(this);
		}
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				ConnectHelper.getServerUrl(this), new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Code 0 clears the fields and closes the screen; -1 or -2 show the
						// server's data text, or a generic network message when it is empty; other
						// codes only hide the keyboard. A parse error, including a missing field,
						// shows the failure toast.
						try {
							JSONObject jsonObject = new JSONObject(response);
							// Stops a pending keyboard pop-up so it cannot reopen the keyboard
							// after it is hidden.
							timer.cancel();
							EditText contentTextView = (EditText) findViewById(R.id.callback_content_textView);
							EditText phoneTextView = (EditText) findViewById(R.id.callback_mobile_textView);
							// 隐藏键盘
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									contentTextView.getWindowToken(), 0);
							int code = jsonObject.getInt("code");
							if (code == 0) {

								contentTextView.setText("");
								phoneTextView.setText("");
								ToastUtil.show("反馈提交成功");

								finish();
							} else if (code == -1 || code == -2) {
								String data = jsonObject.getString("data");
								if (data != null && data.length() > 0) {
									ToastUtil.show(data);
								} else {
									ToastUtil.show(
											BFCallbackSettingActivity.this,
											R.string.net_work_connect_fail_text);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtil.show("反馈提交失败");
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show("反馈提交失败");
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();

				// Fills the shared Constants.UUID on first use so later requests reuse it.
				if (StringUtils.isBlank(Constants.UUID)) {
					Constants.UUID = Utils.getUUID(
							BFCallbackSettingActivity.this).toString();
				}

				// Pipe-separated fields: app version, device model, SDK level, country, channel
				// and the MD5 of the UUID.
				headers.put(
						"User-Agent",
						"Market"
								+ "|"
								+ Utils.getVersion(BFCallbackSettingActivity.this)
								+ "|" + Build.MODEL
								+ "|" + "Android OS"
								+ "|" + Build.VERSION.SDK_INT
								+ "|"
								+ Locale.getDefault().getCountry()
								+ "|"
								+ Constants.UMENG_CHANNEL + "|"
                                + Utils.MD5Encode(Constants.UUID, ""));
                return headers;
            }
        };

        mRequestQueue.add(stringRequest);
    }

    /**
     * Callback from OnRequestResult; success needs method "Feedback-add" with code 0, while -1 or
     * -2 show the generic network message whatever the method.
     */
    @Override
	public void onRequest(String method, int code, String json) {
		timer.cancel();
		EditText contentTextView = (EditText) findViewById(R.id.callback_content_textView);
		EditText phoneTextView = (EditText) findViewById(R.id.callback_mobile_textView);

		// 隐藏键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contentTextView.getWindowToken(), 0);

		if (method == "Feedback-add" && code == 0) {

			contentTextView.setText("");
			phoneTextView.setText("");
			ToastUtil.show("反馈提交成功");

			finish();
		} else if (code == -1
				|| code == -2) {
			ToastUtil.show(this, R.string.net_work_connect_fail_text);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_callback_view:
			this.onBackPressed();
			break;
		case R.id.callback_upload_img:
			showOptionDialog();
			break;
		case R.id.callback_send_btn:
			callBackAction();
			break;
		default:
			break;
		}
	}

	/**
	 * 打开相机
	 */
	private void opencamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (StorageUtil.externalMemoryAvailable()) {
			file = new File(Environment.getExternalStorageDirectory() + "/"
					+ "markettemp.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)); // 拍照完毕后原图保存到这里
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Fitting images keep 1; otherwise the shorter side decides. Example: 4000x3000 with 800x600
	 * is landscape, so round(3000/600) = 5.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

        if (height <= reqHeight && width <= reqWidth) {
            inSampleSize = 1;
        } else if (width > height) {
            inSampleSize = Math.round((float) height / (float) reqHeight);
        } else {
            inSampleSize = Math.round((float) width / (float) reqWidth);
        }
		return inSampleSize;
	}

	/**
	 * First pass reads only the bounds, second decodes with the computed sample size.
	 */
	public Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth,
			int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * content URIs read the DATA column of the first row; file URIs use the path; another scheme
	 * gives "" and a null scheme gives null. The cursor is closed here only below API 14.
	 */
	private String getImagePath(Uri uri) {
		String result = null;
		String schemeString = uri.getScheme();
		String img_path = "";
		if (schemeString != null) {
			if (schemeString.equals("content")) {
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor actualimagecursor = managedQuery(uri, proj, null, null,
						null);
				int actual_image_column_index = actualimagecursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				actualimagecursor.moveToFirst();
				img_path = actualimagecursor
						.getString(actual_image_column_index);
				int currentapiVersion = Integer.parseInt(Build.VERSION.SDK);
				if (currentapiVersion < 14) {
					actualimagecursor.close();
				}
			} else if (schemeString.equals("file")) {
				img_path = uri.getPath();
			}
			result = img_path;
		}
		return result;
	}

	/**
	 * Halves both sides while each half stays at least 100. Example: 1600x1200 goes to 800x600,
	 * 400x300, 200x150, then 75 < 100 stops, so inSampleSize is 8. Any exception returns null.
	 */
	public static Bitmap getSmallBitmap(String filePath) {

		Bitmap bitmap = null;
		try {
			BitmapFactory.Options optionsReturn = new BitmapFactory.Options();
			optionsReturn.inJustDecodeBounds = true;
			FileInputStream boundsStream = new FileInputStream(filePath);
			try {
				BitmapFactory.decodeStream(boundsStream, null, optionsReturn);
			} finally {
				boundsStream.close();
			}
			// When the bounds decode fails these are -1, the loop stops at once and the sample
			// size stays 1.
			int Width_tmp = optionsReturn.outWidth, Height_tmp = optionsReturn.outHeight;
			int width = Width_tmp, height = Height_tmp;
			int inSampleSize = 1;
			while (true) {
				if (width / 2 < 100 || height / 2 < 100)
					break;
				width /= 2;
				height /= 2;
				inSampleSize *= 2;
			}
			BitmapFactory.Options optionsResult = new BitmapFactory.Options();
			optionsResult.inSampleSize = inSampleSize;
			FileInputStream resultStream = new FileInputStream(filePath);
			try {
				bitmap = BitmapFactory.decodeStream(resultStream, null,
						optionsResult);
			} finally {
				resultStream.close();
			}
		} catch (Exception e) {
			System.gc(); // 清理内存
		}
		return bitmap;
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("imageurl", imageUrl);
		super.onSaveInstanceState(outState);
	};

	/**
	 * Request 1 is the camera and 0 the gallery, matching the startActivityForResult calls.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Uri mPhotoUri = null;
			if (requestCode == 1) {
				if (file != null && file.exists()) {

					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = 4;
					LogManager.d("photo:" + file.length());
					// The sampled decode result is not kept; only the path is used afterwards.
					BitmapFactory.decodeFile(file.getPath(), opt);
					imageUrl = file.getPath();
				}
			} else if (requestCode == 0) {
				mPhotoUri = data.getData();

				// Below API 19 the gallery URI is resolved locally, otherwise through
				// ImageUtils.getPath.
				if (android.os.Build.VERSION.SDK_INT < 19) {

					imageUrl = getImagePath(mPhotoUri);
				} else {
					imageUrl = ImageUtils.getPath(this, mPhotoUri);

				}
			}
			if (imageUrl != null && !imageUrl.equals("")) {
				Bitmap bitmap = getSmallBitmap(imageUrl);
				if (bitmap != null) {
					imgView.setImageBitmap(bitmap);
				}
				savePath = imageUrl;
				// Each pick starts a new upload and replaces mUploadThread, so callBackAction
				// waits only for the latest one.
				mUploadThread = new Thread(uploadRunable);
				mUploadThread.start();
			}

		}
	}

	/**
	 * 打开相册
	 */
	private void openPhoto() {
		Intent intent = new Intent();
		// Below API 19 uses GET_CONTENT, otherwise OPEN_DOCUMENT; the result returns under request
		// code 0.
		if (android.os.Build.VERSION.SDK_INT < 19) {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);

			intent.addCategory(Intent.CATEGORY_OPENABLE);
		}
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		intent.setType("image/*");

		intent.putExtra("return-data", true);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int item) {
		switch (item) {
		case 0:
			opencamera();
			break;
		case 1:
			openPhoto();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs off the UI thread; code 0 puts data.img into mUploadUrl, another code shows the data
	 * text, and an exception, such as an unparsable reply, shows an upload failure toast.
	 */
	private Runnable uploadRunable = new Runnable() {

		@Override
		public void run() {
			String res = ConnectHelper.getInstance().httpUpload(
					BFCallbackSettingActivity.this, "" , "0", savePath);
			try {
				JSONObject obj = new JSONObject(res);
				int code = obj.getInt("code");
				if (code == 0) {
					String imgUrl = obj.getJSONObject("data").getString("img");
					mUploadUrl = imgUrl;

				} else {
					ToastUtil.show(obj.optString("data"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.show("上传失败，请稍后再试");
			}

		}
	};

	@Override
	protected void onDestroy() {
		timer.cancel();
		if (mRequestQueue != null) {
			mRequestQueue.stop();
		}
		super.onDestroy();
	}

	/**
	 * hideSoftInputFromWindow returns true only when the keyboard was showing, so the first back
	 * press hides it and a later one finishes the screen.
	 */
	@Override
	public void onBackPressed() {
		if (imm.hideSoftInputFromWindow(contentTextView.getWindowToken(), 0)) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} else {
			finish();
		}
	}

}
