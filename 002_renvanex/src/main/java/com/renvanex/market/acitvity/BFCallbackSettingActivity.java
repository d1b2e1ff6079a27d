/*
 * Feedback screen where the user types a message and contact details and can attach an image from
 * the camera or the gallery. submitFeedback checks the message length, packs content, contact and
 * extraInfo into a JSON array string under the key "Feedback-add" with a "v" signature, and posts
 * it through a Volley queue that is created lazily and stopped in onDestroy. Replies arrive in
 * onRequest, which cancels the timer, hides the keyboard, and on success clears the fields and
 * closes the screen. After an image is picked, onActivityResult resolves it to a file path, shows
 * a downsampled preview and starts the upload runnable on a new thread. imageUrl survives
 * recreation through the saved instance state.
 */
package com.renvanex.market.acitvity;

import android.app.AlertDialog;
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

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.StorageUtils;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.UriUtils;
import com.renvanex.market.comm.net.RequestListener;
import com.renvanex.market.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;

/**
 * 意见反馈界面
 */
public class BFCallbackSettingActivity extends BaseActivity implements
		DialogInterface.OnClickListener, View.OnClickListener, RequestListener {

	/**
	 * Fixed target file for a camera capture; onActivityResult reads it back for request code 1.
	 */
	private File cameraFile;
	/**
	 * Set from imageUrl just before each upload thread starts.
	 */
	String imagePath;
	// 选择图片的保存路径
	String imageUrl;
	ImageView previewImage;
	EditText feedbackInput;
	InputMethodManager inputMethodManager;

	// 随反馈一起提交的附加信息
	String extraInfo;

	/**
	 * One runnable instance; each picked image starts a new Thread on it.
	 */
	private Runnable uploadRunnable = new UploadImageRunnable(this);

	/**
	 * Rebuilt on every submission that passes the length checks.
	 */
	HashMap<String, String> requestParams;

	/**
	 * Scheduled once in onCreate and cancelled in both onRequest and onDestroy; a cancelled Timer
	 * cannot take new tasks.
	 */
	Timer requestTimer;

	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_callback_setting);
		mTag = "意见反馈";
		extraInfo = "";
		ImageView imageHint = (ImageView) findViewById(R.id.image_tip_icon);
		findViewById(R.id.right_button).setOnClickListener(this);
		previewImage = (ImageView) findViewById(R.id.image_preview);

		// On recreation the saved path is decoded again; decodeSampledBitmap returns null for a
		// null or unreadable path, which leaves the preview empty.
		if (savedInstanceState != null) {
			imageUrl = savedInstanceState.getString("imageurl");
			Bitmap bitmap = decodeSampledBitmap(imageUrl);
			previewImage.setImageBitmap(bitmap);
		}

		Button submit = (Button) this.findViewById(R.id.submit_btn);
		submit.setOnClickListener(this);
		imageHint.setOnClickListener(this);

		// 按条件隐藏"上传图片"组件
		if (AppUtils.isImageUploadHidden(getApplicationContext())) {
			imageHint.setVisibility(View.GONE);
		}
		feedbackInput = (EditText) findViewById(R.id.feedback_content_input);
		feedbackInput.requestFocus();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// RequestTimeoutTask runs once, 300 ms after creation, on the timer's own thread.
		requestTimer = new Timer();
		requestTimer.schedule(new RequestTimeoutTask(this), 300);
	}

	/**
	 * 拍照 ，相册选择的界面
	 */
	private void showImageSourceDialog() {
		CharSequence[] items = new CharSequence[] { "拍照获取", "从相册中获取", "取消" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择获取图片的方式");
		builder.setItems(items, this);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 提交意见反馈
	 */
	private void submitFeedback() {
		EditText feedbackEdit = (EditText) this
				.findViewById(R.id.feedback_content_input);
		EditText contactInput = (EditText) this
				.findViewById(R.id.contract_method_input);
		// 反馈信息
		String contentStr = feedbackEdit.getText().toString();

		// 联系方式
		String contactStr = contactInput.getText().toString();

		// 反馈信息的长度
		if (contentStr.trim().length() < 1) {
			ToastUtil.show("请输入反馈内容");
		}
		// 反馈信息的长度
		else if (contentStr.trim().length() > 500) {
			ToastUtil.show("反馈内容不能超过500字");
		} else {

			// Order is fixed: content, contact, then extraInfo, which onCreate sets to an empty
			// string.
			JSONArray array = new JSONArray();
			array.put(contentStr);
			array.put(contactStr);
			array.put(extraInfo);
			String result = array.toString();
			requestParams = new HashMap<String, String>();
			requestParams.put("Feedback-add", result);
			// The signed string joins a fixed prefix, the request key and the JSON text, and the
			// signature goes under "v".
			final String s = "YOUR_SIGN_KEY" + "Feedback-add"
					+ result;
			requestParams.put("v",
					AppUtils.sign(s, ""));

			// One Volley request queue is created on the first submission and reused.
			if (requestQueue == null) {
				requestQueue = Volley
						.newRequestQueue(BFCallbackSettingActivity.this);
			}
			final RequestQueue queue = requestQueue;
			final JSONObjectPostRequest request = new JSONObjectPostRequest(
					BFCallbackSettingActivity.this, Method.POST,
					"http://market-api.example/api", new SuccessListener(this),
					new FeedbackErrorListener(this));
			queue.add(request);

		}
	}

	@Override
	public void onRequest(String url, int errorCode, String data) {
		// Cancelled first, so the timer task cannot fire after a reply has arrived.
		requestTimer.cancel();
		// 反馈信息
		EditText feedbackEdit = (EditText) this
				.findViewById(R.id.feedback_content_input);
		EditText contactInput = (EditText) this
				.findViewById(R.id.contract_method_input);

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(feedbackEdit.getWindowToken(), 0);
		// A success clears both inputs and closes; codes -1 and -2 show the no-data message; any
		// other outcome leaves the screen as it is with no message.
		if (url == "Feedback-add" && errorCode == 0) {
			feedbackEdit.setText("");
			contactInput.setText("");
			ToastUtil.show("反馈提交成功");
			finish();
		} else if(errorCode == -1 ||
				errorCode == -2) {
			ToastUtil.show(this, R.string.setting_feedback_no_data);
		} 
	}

	// 事件列表
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The title's right button acts like back, so it also hides the keyboard first.
		case R.id.right_button:
			onBackPressed();
			break;
		case R.id.image_tip_icon:
			showImageSourceDialog();
			break;
		case R.id.submit_btn:
			submitFeedback();
			break;

		default:
			break;
		}
	}

	/**
	 * 打开手机 摄像头
	 */
	private void openCamera() {
		Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
		boolean sdCardExist = StorageUtils.isSdCardAvailable();
		// Without an SD card nothing happens and no message is shown; with one, each capture
		// overwrites the same file at the storage root.
		if (sdCardExist) {
			// 用户点击了从照相机获取
			cameraFile = new File(Environment.getExternalStorageDirectory()
					+ "/markettemp.jpg");
			Uri photoUri = Uri.fromFile(cameraFile);
			getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			this.startActivityForResult(getImageByCamera, 1);

		}

	}

	/**
	 * 通过uri 得到文件的路径，用于低于4.4 的系统
	 */
	private String getPathFromUri(Uri uri) {
		// Returns null when the URI has no scheme and an empty string for unknown schemes;
		// onActivityResult stops early on both. For content URIs, the path comes from the DATA
		// column of the first row.
		String scheme = uri.getScheme();
		String data = "";
		if (scheme != null) {
			if (scheme.equals("content")) {
				String[] filePathColumn = { MediaStore.Images.ImageColumns.DATA };
				Cursor cursor = managedQuery(uri, filePathColumn, null, null,
						null);
				int index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
				cursor.moveToFirst();
				data = cursor.getString(index);
				// 仅在低于4.0 的系统上手动关闭游标
				int sdkint = Integer.parseInt(android.os.Build.VERSION.SDK);
				if (sdkint < 14) { // sdkversion < ICE_CREAM_SANDWICH
					cursor.close();
				}
				return data;
			} else if (scheme.equals("file")) {
				return uri.getPath();
			}
			return data;
		}
		return null;
	}

	/**
	 * 预览图片的调整大小
	 * 
	 * @param urlStr 图片的路径
	 */
	public static Bitmap decodeSampledBitmap(String urlStr) {
		// First pass reads only the dimensions, then the sample size doubles while both halved
		// sides stay at least 100. For 1600x1200: 800x600 (2), 400x300 (4), 200x150 (8), then
		// 100x75 fails, so inSampleSize is 8.
		Bitmap bitmap = null;
		FileInputStream boundsIn = null;
		FileInputStream in = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// The bounds pass consumes this stream, so the real decode opens a second one.
			boundsIn = new FileInputStream(urlStr);
			BitmapFactory.decodeStream(boundsIn, null,
					options);
			int oWidth = options.outWidth;
			int oHeight = options.outHeight;
			int inSampleSize = 1;
			while (true) {
				if (oWidth / 2 < 100 || oHeight / 2 < 100) {
					break;
				}
				oWidth /= 2;
				oHeight /= 2;
				inSampleSize *= 2;
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = inSampleSize;
			in = new FileInputStream(urlStr);
			bitmap = BitmapFactory.decodeStream(in,
					null, opts);
		} catch (Exception e) {
			bitmap = null;
			System.gc();
		} finally {
			closeQuietly(boundsIn);
			closeQuietly(in);
		}
		return bitmap;
	}

	/**
	 * Close errors are ignored, so the finally block can close both streams without masking the
	 * result.
	 */
	private static void closeQuietly(FileInputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stored before calling super so it is in the bundle that onCreate later receives.
		outState.putString("imageurl", imageUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 拍照或选图之后预览图片，并开启上传线程
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				// 调用照相机的情况下
				if (cameraFile != null && cameraFile.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 4;
					Logger.d("photo:" + cameraFile.length());
					BitmapFactory.decodeFile(
							cameraFile.getPath(), options);
					imageUrl = cameraFile.getPath();
				}
			} else if (requestCode == 0) {
				// 调用系统图片获取
				Uri uri = data.getData();
				// Below API 19 the path comes from a MediaStore query; from 19 on, UriUtils
				// resolves it.
				if (Build.VERSION.SDK_INT < 19) {
					imageUrl = getPathFromUri(uri);
				} else {
					imageUrl = UriUtils.getPath(this, uri);
				}
			}
			 // 对选择的图片进行文件处理;
			if (imageUrl == null || imageUrl.equals("")) {
				return;
			}
			// 图片的预览
			Bitmap bitmap = decodeSampledBitmap(imageUrl);
			// The preview is only replaced when decoding works, but the upload thread starts
			// either way.
			if (bitmap != null) {
				previewImage.setImageBitmap(bitmap);
			}
			imagePath = imageUrl;
			new Thread(uploadRunnable).start();//开启上传线程
		}
	}

	/**
	 * 打开系统图库
	 */

	private void openGallery() {
		Intent getImg = new Intent();
		// Below API 19 it uses GET_CONTENT; otherwise OPEN_DOCUMENT. Request code 0 routes the
		// result to the gallery branch.
		if (Build.VERSION.SDK_INT < 19) {
			getImg.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			getImg.setAction(Intent.ACTION_OPEN_DOCUMENT);
			getImg.addCategory(Intent.CATEGORY_OPENABLE);
		}
		getImg.addCategory(Intent.CATEGORY_OPENABLE);
		getImg.setType("image/*");
		getImg.putExtra("return-data", true);
		this.startActivityForResult(getImg, 0);
	}

	/**
	 * 选择从图库和照相机选择
	 */
	@Override
	public void onClick(DialogInterface dialog, int i) {
		// Item 0 opens the camera and item 1 the gallery; item 2, the cancel entry, falls to
		// default and the list dialog simply closes.
		switch (i) {
		case 0:
			openCamera();
			break;
		case 1:
			openGallery();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The queue is only stopped if a submission ever created it.
		requestTimer.cancel();
		if (requestQueue != null) {
			requestQueue.stop();
		}
		super.onDestroy();
	}

	// 软键盘显示时先隐藏软键盘，否则关闭界面
	@Override
	public void onBackPressed() {
		// The call returns true only when a keyboard was actually hidden, so one back press hides
		// it and the next one closes the screen.
		if(inputMethodManager.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0)) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} else {
			finish();
		}
		
	}

}
