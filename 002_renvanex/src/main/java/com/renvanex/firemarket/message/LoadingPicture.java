/*
 * Keeps a locally stored welcome image in step with the server. checkWelcomeImage() asks for
 * "Misc-welcome" on a background thread. A non-empty "data" URL is stored under loading_logo_url
 * and handed to downFile(). An empty one deletes the saved file and clears both preference keys.
 * downFile() copies the image into the app's files directory on a second thread and records the
 * path under loading_logo_path only once the copy finishes; destory() sets a flag that cuts the
 * copy short.
 */
package com.renvanex.firemarket.message;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.conn.ConnectHelper;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class LoadingPicture {

	private PreferenceUtil mPreferenceUtil;// SharedPreferences帮助类
	private Context mContext;
	private HttpHandler<File> downloadHandler;
	/**
	 * Volatile because destory() sets it on one thread while the download thread reads it; nothing
	 * resets it, so this instance cannot complete another download afterwards.
	 */
	private volatile boolean destroyed;

	public LoadingPicture(Context mContext) {
		super();
		this.mContext = mContext;
		this.mPreferenceUtil = PreferenceUtil.getInstance(mContext);
	}

	/**
	 * 检查引导图是否更新
	 */
	public void checkWelcomeImage() {
		// With no network the check is skipped entirely and nothing is retried.
		if (NetUtils.isAvailable()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String result = ConnectHelper.getInstance().httpRequest(
							mContext, "Misc-welcome", "");
					// "10000" and "10001" are the failure results from the request helper and are
					// ignored; any other text is parsed as JSON.
					if (result.equals("10001")
							|| result.equals("10000"))// 解析网络请求返回的异常
					{
					} else {
						try {
							JSONObject json_root = new JSONObject(result);
							int code = json_root.getInt("code");
							if (code == 0)// 从服务器获取数据成功
							{
								String picture_url = json_root
										.getString("data");
								// An empty "data" means the server has no welcome image, so the
								// saved copy and both stored keys are cleared.
								if (!TextUtils.isEmpty(picture_url)) {
									mPreferenceUtil.setPrefrence(
											"loading_logo_url",
											picture_url);
									downFile(picture_url);
								} else {
									String fileName = mPreferenceUtil
											.getString(
													"loading_logo_path",
													"");
									File myCaptureFile = new File(fileName);
									if (myCaptureFile.exists()) {
										myCaptureFile.delete();
									}
									mPreferenceUtil
											.setPrefrence(
													"loading_logo_url",
													"");
									mPreferenceUtil
											.setPrefrence(
													"loading_logo_path",
													"");
								}
							}

						} catch (Exception e) {
							// Malformed JSON or a missing "code" or "data" ends here and leaves
							// both preference keys unchanged.
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	// 停止下载
	public void destory() {
		destroyed = true;
		if (downloadHandler != null) {
			downloadHandler.cancel();
		}
	}

	/**
	 * 下载文件
	 * 
	 * @param picUrl
	 */
	public void downFile(final String picUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String savePathDir = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/bf/firefly/.welcome";

				String savePathDir2 = mContext.getFilesDir().getAbsolutePath();

				String savePath = savePathDir2
						+ picUrl.substring(picUrl.lastIndexOf("/"),
								picUrl.length());

				String oldFilePath = mPreferenceUtil.getString(
						"loading_logo_path", "");
				// A file with the same target name that already exists and is already recorded is
				// not fetched again.
				if (!savePath.equals(oldFilePath)
						|| !new File(savePath).exists()) {
					InputStream is = null;
					FileOutputStream fos = null;
					try {
						URL url = new URL(picUrl);
						URLConnection conn = url.openConnection();
						conn.connect();
						// 获取文件大小
						is = conn.getInputStream();
						int fileSize = conn.getContentLength();
						// A missing or zero Content-Length aborts before any file is opened.
						if (fileSize <= 0)
							throw new RuntimeException("无法获知文件大小 ");
						if (is == null)
							throw new RuntimeException("无法获取文件");
						fos = new FileOutputStream(savePath);
						byte[] buf = new byte[1024];
						int numread = 0;
						// The flag is checked before each read, so destory() stops the copy within
						// one 1024-byte chunk.
						while (!destroyed && (numread = is.read(buf)) != -1) {
							fos.write(buf, 0, numread);
						}
						is.close();
						fos.close();
						// Only a finished copy is recorded; a cancelled one is deleted. An
						// exception thrown partway through leaves the partial file in place with
						// the preference unchanged.
						if (!destroyed)
							mPreferenceUtil.setPrefrence(
									"loading_logo_path",
									savePath);
						else
							new File(savePath).delete();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Covers the exception paths, where the explicit close calls above were
						// skipped.
						closeQuietly(is);
						closeQuietly(fos);
					}
				}
			}
		}).start();
	}

	/**
	 * Accepts null and logs close failures instead of throwing, so a failure closing one stream
	 * does not prevent closing the other.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
