/*
 * Runs one app download on a worker thread: it fetches the patch when the ApkInfo has one,
 * otherwise the full package, through a FileDownloader. Each callback from that downloader updates
 * the shared ApkInfo and, unless paused, saves it through DownloadDao and posts a Handler message:
 * what 102 for progress, 103 for done, 104 for failure and 108 for a zero-size file. The same
 * ApkInfo object is sent as msg.obj every time. Pausing sets a flag that the next callback acts
 * on, so progress can keep arriving until that callback runs.
 */
package com.renvanex.firemarket.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.LogManager;

import java.io.File;
import java.net.URLEncoder;

public class DownloadFile implements Runnable {

	// 下载状态
	public static final int DOWNLOAD_ZERO = -2; // 文件大小为零
	public static final int DOWNLOAD_ERR0R = -1; // 下载出错
	public static final int DOWNLOAD_ING = 0;// 正在下载
	public static final int DOWNLOAD_SUCCESS = 1; // 下载成功

	private Context mContext;
	private ApkInfo mDownloadInfo;
	private File mSaveDir;
	/**
	 * Read on every progress callback; once true, the callback cancels the downloader and sends no
	 * message and saves nothing.
	 */
	private volatile boolean isPause ;
	private Handler mHandler;
	/**
	 * Assigned only inside run, so cancelDownload does nothing before run has created it.
	 */
	private volatile FileDownloader mFileDownloader;
	private DownloadDao mDownloadDao;
	private String downloadUrl;

	/**
	 * Last whole percent that set msg.arg1 to 1; zero means no step has been reported yet.
	 */
	private float lastprogress = 0;

	/**
	 * Decides whether the file length is stored as patch_size or app_size.
	 */
	private boolean mIsPatch = false;

	public DownloadFile(Context mContext, ApkInfo mDownloadInfo,
			File mSaveDir, Handler mHandler) {
		super();
		this.mDownloadInfo = mDownloadInfo;
		this.mSaveDir = mSaveDir;
		this.mContext = mContext;
		this.mHandler = mHandler;
		mDownloadDao = new DownloadDao(mContext);
		// 有补丁地址时下载补丁，否则下载完整安装包
		String url = mDownloadInfo.getPatch();
		// A null or empty patch string falls back to the full package URL.
		if (url != null && url.length() > 0) {
			mIsPatch = true;
			downloadUrl = url;
		} else {
			downloadUrl = mDownloadInfo.getDown_url();
		}
	}

	public void cancelDownload() {
		if (mFileDownloader != null) {
			mFileDownloader.cancelDownload();
		}
	}

	/**
	 * The status changes at once, while the flag covers a downloader that does not exist yet or
	 * that is already running.
	 */
	public void setPause() {
		isPause = true ;
		cancelDownload();
		mDownloadInfo.setStatus(Constants.DOWNLOAD_PAUSE);
	}

	public File getSavePath() {
		return mSaveDir;
	}
	
	public String getDownLoadUrl(){
		return downloadUrl;
	}

	public int getNotiId() {
		return mDownloadInfo.getAppid();// AppId
	}

	@Override
	public void run() {
		LogManager.e("下载线程启动");
		try {
			mFileDownloader = new FileDownloader(mContext, mSaveDir,
					Constants.DOWNLOAD_MAX_THREAD, mDownloadInfo, mDownloadDao,
					downloadUrl, mIsPatch);
			mFileDownloader.download(new DownloadProgressListener() {

				@Override
				public void onDownloadSize(int size, int statues, int speed,
						String message, Exception e) {
					// The total length is read again on every callback, because it may become
					// known only after the download has started.
					int mFileLength = mFileDownloader.getFileSize();
					Message msg = mHandler.obtainMessage();
					mDownloadInfo.setDownSize(size);

					if (mIsPatch)
						mDownloadInfo.setPatch_size(mFileLength);
					else
						mDownloadInfo.setApp_size(mFileLength);

					mDownloadInfo.setSpeed(speed);

					// A paused task leaves its database row untouched, so the last saved state is
					// kept.
					if(isPause){
						mFileDownloader.cancelDownload();
						mDownloadInfo.setStatus(Constants.DOWNLOAD_PAUSE);
					}else{
					// Saved before the status switch, so size and speed reach the database even
					// for error and zero-size callbacks.
					mDownloadDao.updateDownloadState(mDownloadInfo);
					switch (statues) {
					case DOWNLOAD_ZERO:
						msg = mHandler.obtainMessage();
						msg.what = 108;
						msg.obj = mDownloadInfo;
						// The zero-size case is posted with a 500 ms delay as what 108.
						mHandler.sendMessageDelayed(msg, 500);
						LogManager.e("归0处理:"+ mDownloadInfo.getApp_name());
						break;
					case DOWNLOAD_ING:
						// Skipped if the task was paused elsewhere, so a late callback cannot set
						// the status back to downloading.
						if(mDownloadInfo.getStatus() != Constants.DOWNLOAD_PAUSE){
						// Caps the reported size at the file length, so the size never goes past
						// the total.
						if (size >= mFileDownloader.getFileSize()) {
							mDownloadInfo.setDownSize(mFileLength);
							if (mIsPatch){
								mDownloadInfo.setPatch_size(mFileLength);
							}else{
								mDownloadInfo.setApp_size(mFileLength);
							}
						}
						
						mDownloadInfo
								.setStatus(Constants.DOWNLOADING);// 下载开始

						msg.what = 102;
						msg.obj = mDownloadInfo;
						// A message is always sent; arg1 is 1 only on the first report or on a
						// rise of at least one whole percent. For example, with 10240 bytes, 512
						// gives 5%, then 563 still gives 5% (arg1 0) and 615 gives 6% (arg1 1). If
						// the first percent is 0, lastprogress stays 0 and each callback sets arg1
						// until 1% is reached.
						if (lastprogress == 0) {
							msg.arg1 = 1;
							lastprogress = (int) (size * 100.0f / mFileLength);
						} else {
							int progress = (int) (size * 100.0f / mFileLength);

							if (progress - lastprogress >= 1 || progress == 100) {
								lastprogress = progress;
								msg.arg1 = 1;
							}
						}
						mHandler.sendMessage(msg);
						LogManager.e("下载中:"+ mDownloadInfo.getApp_name() +"\t "+"进度:"+lastprogress) ;
						
						}
						break;
					case DOWNLOAD_ERR0R:

						// URLEncoder.encode declares a checked exception, so a failure to report
						// is only printed and the failure handling below still runs.
						try {
							// 有网络
							if (mDownloadInfo.isWififlag()) {
								MobileStats
										.onOldAppDown(
												mContext,
												String.valueOf(mDownloadInfo
														.getAppid()),
												"down_fail_final",
												getUpdateFlag(mDownloadInfo
														.getApp_pname()),
												URLEncoder.encode(
														"down error:原因："
																+ Utils.getExceptionTest(e)
																+ "\t状态："
																+ statues + "\t appid="
																+ mDownloadInfo.getAppid(),
														"UTF-8"),
												"WIFI",
												mDownloadInfo.getTag(),
												mDownloadInfo.getKey());
							} else {
								MobileStats
										.onOldAppDown(
												mContext,
												String.valueOf(mDownloadInfo
														.getAppid()),
												"down_fail_final",
												getUpdateFlag(mDownloadInfo
														.getApp_pname()),
												URLEncoder.encode(
														"down error:原因："
																+ Utils.getExceptionTest(e)
																+ "\t状态："
																+ statues + "\t appid="
																+ mDownloadInfo.getAppid(),
														"UTF-8"),
												"NOT_CONN",
												mDownloadInfo.getTag(),
												mDownloadInfo.getKey());
							}

						} catch (Exception ee) {
							ee.printStackTrace();
						}

						// Stops the remaining transfer before failure is sent as what 104, with
						// the reason kept in the ApkInfo.
						mFileDownloader.cancelDownload();
						mDownloadInfo.setStatus(Constants.DOWNLOAD_FAIL);
						mDownloadInfo.setErrorMessage(message);// 保存失败原因
						msg.what = 104;
						msg.arg1 = 0;
						msg.obj = mDownloadInfo;
						mHandler.sendMessage(msg);
						LogManager.e("下载失败:"+ mDownloadInfo.getApp_name());
						break;
					case DOWNLOAD_SUCCESS:// 下载完成

						// On success the downloaded size is set to the full length, whatever size
						// was passed in.
						mDownloadInfo.setDownSize(mFileLength);
						if (mIsPatch) {
							mDownloadInfo.setPatch_size(mFileLength);
						} else {
							mDownloadInfo.setApp_size(mFileLength);
						}
						System.out.println("下载完成:" + size + "/t" + " 总大小"
								+ mFileLength);
						mDownloadInfo
								.setStatus(Constants.DOWNLOAD_INSTALL);// 下载完成

						msg = mHandler.obtainMessage();
						msg.what = 103;
						msg.obj = mDownloadInfo;
						mHandler.sendMessageDelayed(msg, 500);
						LogManager.e("下载完成:"+ mDownloadInfo.getApp_name()) ;
						break;
					}

				}
				}

			});
		} catch (Exception e) {
			// Covers exceptions thrown while building or running the downloader; unlike the
			// callback error path, no error message is saved and the stats reason is empty.
			if (mFileDownloader != null) {
				mFileDownloader.cancelDownload();
			}
			Message msg = mHandler.obtainMessage();
			mDownloadInfo.setStatus(Constants.DOWNLOAD_FAIL);
			msg.what = 104;
			msg.arg1 = 0;
			msg.obj = mDownloadInfo;
			mHandler.sendMessage(msg);

			// 有网络
			if (mDownloadInfo.isWififlag()) {
				MobileStats.onOldAppDown(mContext,
						String.valueOf(mDownloadInfo.getAppid()),
						"down_fail_final",
						getUpdateFlag(mDownloadInfo.getApp_pname()),
						"",
						"WIFI",
						mDownloadInfo.getTag(), mDownloadInfo.getKey());
			} else {
				MobileStats.onOldAppDown(mContext,
						String.valueOf(mDownloadInfo.getAppid()),
						"down_fail_final",
						getUpdateFlag(mDownloadInfo.getApp_pname()),
						"",
						"NOT_CONN",
						mDownloadInfo.getTag(), mDownloadInfo.getKey());
			}

		}

	}

	/**
	 * Returns "update" when the DAO records this package as an update, otherwise "down".
	 */
	public String getUpdateFlag(String pname) {
		String type = "down";
		if (mDownloadDao.isUpdateAppByPackName(pname)) {
			type = "update";
		}
		return type;
	}

}
