package com.renvanex.firemarket.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renvanex.firemarket.acitvity.BaseActivity;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码扫描：相机预览帧交给 zxing 的 QRCodeReader 解码，扫到后把内容以 "url" 返回。
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	protected ApViewfinderView mViewfinderView;
	private SurfaceHolder mSurfaceHolder;
	private boolean mHasSurface;
	private Camera mCamera;
	private final QRCodeReader mReader = new QRCodeReader();
	private Map<DecodeHintType, Object> mHints;
	/** 一次只解一帧，解码中的帧被丢掉 */
	private volatile boolean mDecoding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		mTag = "扫描二维码";
		mViewfinderView = (ApViewfinderView) findViewById(R.id.viewfinder_view);
		mSurfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		mHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ApViewfinderResultPointCallback(mViewfinderView));
		mHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
	}

	protected int getLayoutId() {
		return R.layout.zxing_layout;
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open();
		} catch (Exception e) {
			LogManager.e("open camera error:" + e.getMessage());
		}
		if (mCamera == null) {
			ToastUtil.show(getString(R.string.zxing_init_error));
			finish();
			return;
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mViewfinderView.setFrameSize(size.width, size.height);
		mSurfaceHolder.addCallback(this);
		Surface surface = mSurfaceHolder.getSurface();
		mHasSurface = surface != null && surface.isValid();
		if (mHasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSurfaceHolder.removeCallback(this);
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			LogManager.e("start preview error:" + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!mHasSurface) {
			mHasSurface = true;
			if (mCamera != null) {
				startPreview();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (mDecoding || camera == null) {
			return;
		}
		mDecoding = true;
		final Camera.Size size = camera.getParameters().getPreviewSize();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String text = decode(data, size.width, size.height);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mDecoding = false;
						if (text != null && !isFinishing()) {
							handleDecode(text);
						}
					}
				});
			}
		}).start();
	}

	/** 解一帧 YUV 预览数据，没有二维码时返回 null */
	String decode(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
			return result.getText();
		} catch (Exception e) {
			return null;
		} finally {
			mReader.reset();
		}
	}

	/** 扫描结果以 "url" 返回给调用者 */
	protected void handleDecode(String text) {
		LogManager.d("scan result:" + text);
		Intent intent = new Intent();
		intent.putExtra("url", text);
		setResult(RESULT_OK, intent);
		finish();
	}
}
