/*
 * Downloads one app package or patch into a temporary file split into numbered byte ranges, runs a
 * DownloadThread for each unfinished range on a shared executor, and resumes from per-range
 * positions that DownloadDao keeps under the download URL. The constructor calls connectServer,
 * which fixes the expected size, the file names, the range count and the range sizes. download
 * then starts the ranges and polls them once a second, restarting failed ones, measuring speed and
 * reporting to the listener. The synchronized append and update methods collect the byte total and
 * per-range positions, and saveData persists the positions. On success the temp file gets its
 * final name, and a patch is checked against an MD5 in the URL and combined with the installed
 * package into a new APK.
 */
package com.renvanex.firemarket.download;

import android.content.Context;
import android.util.Log;

import com.renvanex.firemarket.comm.StorageUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.DownloadExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.PatchUtil;
import com.renvanex.market.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader
{
	private static final String TAG = "FileDownloader";

	/*
	 * 上下文
	 */
	private Context mContext;
	/*
	 * 已下载文件大小
	 */
	private int mDownloadSize = 0;
	/*
	 * 原始文件长度
	 */
	private int mFileSize = 0;
	/*
	 * 下载线程
	 */
	private DownloadThread[] mThreads;
	/*
	 * 本地保存文件
	 */
	private File mSaveTrueFile;
	/*
	 * 缓存各线程下载的长度
	 */
	private Map<Integer, Integer> mData = new ConcurrentHashMap<Integer, Integer>();
	/*
	 * 每条线程下载的大小
	 */
	private int mBlock;
	/*
	 * 下载路径
	 */
	private String mDownloadUrl;
	/**
	 * Built from mDownloadUrl in connectServer and handed to every DownloadThread; it stays null
	 * if the URL cannot be parsed.
	 */
	private URL mUrl;
	/*
	 * 临时文件路径
	 */
	private File mSaveTmpFile;
	/*
	 * 下载文件保存路径
	 */
	private File mFileSaveDir;
	/*
	 * 下载的应用信息
	 */
	private ApkInfo mApkInfo;
	/*
	 * 数据库操作
	 */
	private DownloadDao mDownloadDao;

	/**
	 * Size of the final range: mBlock plus the remainder of the integer division, so the ranges
	 * add up to mFileSize exactly.
	 */
	private int mLastBlock;
	/**
	 * Set by cancelDownload and read by the polling loop in download; volatile so the loop sees a
	 * change made from another thread.
	 */
	private volatile boolean mIsCancelDownload;

	private HttpURLConnection mHttpURLConnection;

	/**
	 * 0表示初始化，-1表示下载出错，-2表示线程重新下载
	 */
	private int mStatues;

	/**
	 * Last segment of the URL, used as the final file name, or a random UUID name ending in .tmp
	 * when that segment is blank.
	 */
	private String mTrueFileName;
	/**
	 * The URL segment with its last extension replaced by .tmp; this is the file handed to every
	 * DownloadThread.
	 */
	private String mTempFileName;

	private String mMessage;
	private Exception mException;
	
	/**
	 * mStartTime and mCurTime bound the last polling round, and mLastDownloadSize holds the byte
	 * total at its start, for the speed figure.
	 */
	private long mStartTime;
	private long mCurTime;
	private int mLastDownloadSize;
	private int mZeroCount; // 下载速度为0的次数
	private int mCount;
	
	/**
	 * Retries counted over the whole download, shared by all ranges and not reset within download;
	 * above Constants.RECONNECT_COUNT the download fails.
	 */
	private int mReconnect;

	/**
	 * Picks getPatch_size instead of getApp_size as the expected length.
	 */
	private boolean mIsPatch; 
	/**
	 * mSourceFile is the installed package and mNewFile the APK built from it and the patch.
	 */
	private File mSourceFile;
	private File mNewFile;
	private int mAppId;

	/**
	 * Setup runs a network request and database reads through connectServer; if it fails before
	 * the thread array is made, mThreads stays null and download ends in its catch block.
	 */
	public FileDownloader(Context context, File fileSaveDir, int threadNum, ApkInfo apkinfo, DownloadDao downloadDao, String downUrl,boolean ispatch)
	{
		mContext = context;
		mApkInfo = apkinfo;
		mAppId = apkinfo.getAppid();
		mDownloadDao = downloadDao;
		mFileSaveDir = fileSaveDir;
		mDownloadUrl = downUrl;
		mIsPatch = ispatch;
		connectServer(threadNum);
	}

	public int getThreadSize()
	{
		return mThreads.length;
	}

	public int getFileSize()
	{
		return mFileSize;
	}

	// 共享内存里，自增下载的数据长度
	protected synchronized void append(int size)
	{
		// Running byte total passed to the listener; synchronized because several callers may add
		// to it at once.
		mDownloadSize += size;
	}

	// 实时更新各线程的断开点
	protected synchronized void update(int threadId, int pos)
	{
		// Stores the bytes done so far by one range, keyed by its 1-based thread id; restarts and
		// saveData read these positions.
		mData.put(threadId, pos);
	}

	/**
	 * Writes the current per-range positions to the database under the URL, so a new
	 * FileDownloader for the same URL resumes from them.
	 */
	public void saveData()
	{
		LogManager.e("===========下载暂停保存数据");
		mDownloadDao.update(this.mDownloadUrl, mData);
	}

	public String getDownLoadUrl()
	{
		return mDownloadUrl;
	}

	/**
	 * Any exception, including the unknown-size one, is caught and printed here, leaving the
	 * fields after the failing step unset.
	 */
	public void connectServer(int threadNum)
	{
		/**
		 * 确定文件大小和保存路径，并根据已保存的下载记录恢复各线程进度
		 */
		try
		{
			mUrl = new URL(mDownloadUrl);
			URLConnection con = mUrl.openConnection();
			// The server's content length is only logged; the expected size always comes from
			// ApkInfo.
			int contentLength = con.getContentLength();
			if (con instanceof HttpURLConnection)
				((HttpURLConnection) con).disconnect();

			System.out.println("长度 :" + contentLength);
			if (mIsPatch) {
				this.mFileSize = mApkInfo.getPatch_size();
			} else {
				this.mFileSize = mApkInfo.getApp_size();
			}
			// A zero or negative size aborts setup before the file names or the thread array
			// exist.
			if (mFileSize <= 0)
				throw new RuntimeException("Unkown file size ");
			mTrueFileName = this.getFileName();
			mTempFileName = this.getTempFileName();
			mSaveTmpFile = new File(this.mFileSaveDir, this.mTempFileName);
			mSaveTrueFile = new File(this.mFileSaveDir + "/" + this.mTrueFileName);
			/**
			 * 读取本地数据库保存的线程进度，如果存在且临时文件存在，则按记录恢复各线程进度
			 */
			Map<Integer, Integer> logdata = mDownloadDao.getData(mDownloadUrl);
			// A saved record is used only while the temp file still exists; otherwise a fresh
			// download with threadNum ranges starts, and download replaces the old record.
			if (logdata.size() > 0	&& mSaveTmpFile.exists())
			{// 如果存在下载记录
				// Resuming keeps the saved range count even when threadNum differs, because the
				// saved positions belong to those ranges.
				this.mThreads = new DownloadThread[logdata.size()];// 计算开辟多少位线程
				for (Map.Entry<Integer, Integer> entry : logdata.entrySet())
				{
					mData.put(entry.getKey(), entry.getValue());
					LogManager.e("下载的进度:" + String.valueOf(entry.getKey()) + "\t value=" + String.valueOf(entry.getValue()));
				}
			} else
			{
				// 建立一个全新的下载
				this.mThreads = new DownloadThread[threadNum];
			}
			LogManager.e("下载的进度 this.mData:" + mData.size() + "\t this.mThreads.length=" + this.mThreads.length);
			// A fresh download has an empty mData and skips this; on resume the positions must
			// cover keys 1..n, e.g. keys {1,2,4} for 3 ranges hit the missing key 3 and drop all
			// progress.
			if (this.mData.size() == this.mThreads.length)
			{
				for (int i = 0; i < this.mThreads.length; i++)
				{
					// 若某一线程进度为空，则下载完全重新下载，并且重新给下载进度赋值
					if (null == mData.get(i + 1))
					{
						LogManager.e("下载的进度   null");
						mData.clear();
						mDownloadSize = 0;
						break;
					}
					this.mDownloadSize += this.mData.get(i + 1);
				}
			}
			// Example: 1003 bytes over 4 ranges gives mBlock 250 and mLastBlock 1003 - 3*250 =
			// 253.
			this.mBlock = (this.mFileSize) / this.mThreads.length;
			// 最后一条去除整除后剩下的
			mLastBlock = (this.mFileSize) - (this.mThreads.length - 1) * this.mBlock;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Only deletes the files named after the temp name plus 1..n; no data is copied.
	 */
	public void mergeFiles()
	{
		for (int i = 0; i < this.mThreads.length; i++)
		{
			File cacheFile = new File(this.mFileSaveDir, this.mTempFileName + (i + 1));
			cacheFile.delete();
		}
		System.out.println("合并文件  end......");
	}

	private String getFileName()
	{
		String filename = this.mDownloadUrl.substring(this.mDownloadUrl
				.lastIndexOf('/') + 1);
		// substring never returns null; a URL ending in '/' takes the UUID branch, and a URL
		// without '/' yields the whole string.
		if (filename == null || "".equals(filename.trim()))
		{// 如果获取不到文件名称
			filename = UUID.randomUUID() + ".tmp";// 默认取一个文件名
		}
		return filename;
	}
	
	private String getTempFileName()
	{
		String filename = this.mDownloadUrl.substring(this.mDownloadUrl.lastIndexOf('/') + 1);
		if (filename == null || "".equals(filename.trim()))
		{// 如果获取不到文件名称
			filename = UUID.randomUUID() + ".tmp";// 默认取一个文件名
		} 
		else
		{
			// Strips only the last extension: app.v2.apk becomes app.v2, then app.v2.tmp.
			if(filename.indexOf(".") != -1)
			{
				filename = filename.substring(0, filename.lastIndexOf("."));
			}
			filename = filename + ".tmp";
		}
		return filename;
	}

	/**
	 * 开始下载文件
	 * 
	 * @param listener
	 *            监听下载数量的变化,如果不需要了解实时下载的数量,可以设置为null
	 * @return 已下载文件大小
	 * @throws Exception
	 */
	public int download(DownloadProgressListener listener) throws Exception
	{
		LogManager.e("下载线程启动download  大小:"+mFileSize);
		try
		{
			// If the positions don't match the range count, every range restarts from 0 so old and
			// new range boundaries are never mixed.
			if (mData.size() != mThreads.length)
			{
				mData.clear();
				// 各线程断点初始化为0
				for (int i = 0; i < this.mThreads.length; i++)
				{
					this.mData.put(i + 1, 0);
				}
			}
			for (int i = 0; i < this.mThreads.length; i++)
			{
				int downLength = this.mData.get(i + 1);
				// A range runs only while it has fewer bytes than its size (mLastBlock for the
				// last one) and the overall total is below mFileSize; a finished range gets a null
				// slot, which the loop counts as done.
				if (downLength < (i == this.mThreads.length - 1 ? mLastBlock : this.mBlock)
						&& this.mDownloadSize < this.mFileSize)
				{// 该线程未完成下载时,继续下载
					if (i == this.mThreads.length - 1)
					{
						// 重新开辟一个下载线程，将最后一段字节加入到下载中
						this.mThreads[i] = new DownloadThread(mContext, this, this.mUrl, this.mSaveTmpFile,
								this.mBlock, mLastBlock, this.mData.get(i + 1),
								(i + 1), this.mThreads.length, this.mFileSize);
					}
					else
					{
						this.mThreads[i] = new DownloadThread(mContext, this,
								this.mUrl, this.mSaveTmpFile, this.mBlock,
								mLastBlock, this.mData.get(i + 1), (i + 1),
								this.mThreads.length, this.mFileSize);
					}
					this.mThreads[i].setPriority(Thread.MAX_PRIORITY);
					DownloadExecutorServiceUtil.getInstance().execute(this.mThreads[i]);
				}
				else
				{
					this.mThreads[i] = null;
				}
			}
			// The record is rewritten with the starting positions, so a restart from scratch also
			// replaces any stale record.
			mDownloadDao.delete(mDownloadUrl);
			mDownloadDao.save(mDownloadUrl, mData);
			boolean notFinish = true;;// 下载未完成
			int tureSpeed = 0;
			mStartTime = System.currentTimeMillis();
			// 0 while running; the loop may set -1 for failure or -2 for a stall, and the final
			// callbacks pass 1 for success.
			mStatues = 0;// 标识为0表示未下载或者暂停下载
			
			while (notFinish)
			{// 循环判断所有线程是否完成下载
				// One-second polling sets the pace of progress callbacks, the speed figure and the
				// stall counter.
				Thread.sleep(1000);
				LogManager.e("===========下载循环检查while  " + mApkInfo.getApp_name());
				notFinish = false;// 假定全部线程下载完成
				for (int i = 0; i < this.mThreads.length; i++)
				{
					LogManager.e("===========下载循环检查fore" + mApkInfo.getApp_name());
					if (this.mThreads[i] != null
							&& !this.mThreads[i].isFinish())
					{// 如果发现线程未完成下载
						LogManager.e("===========下载循环检查"
								+ this.mThreads[i].getStatues());
						notFinish = true;// 设置标志为下载没有完成
						// A negative thread status means that range failed; its message and
						// exception become this downloader's, and a down_fail event goes to
						// MobileStats labelled WIFI or NOT_CONN from the app's wifi flag.
						if (this.mThreads[i].getStatues() < 0)
						{// 下载失败,再重新下载
							mStatues = this.mThreads[i].getStatues();
							mMessage = this.mThreads[i].getMessage();
							mException = this.mThreads[i].getException();
							LogManager.e("下载出错:" + mStatues + "\t appid="+ mApkInfo.getApp_name());
							if(mApkInfo.isWififlag()){
								MobileStats.onOldAppDown(mContext, String.valueOf(mAppId), "down_fail",getUpdateFlag(mApkInfo.getApp_pname()),URLEncoder.encode("down error:" + "原因："+Utils.getExceptionTest(mException) + "\t状态：" + mStatues + "\t appid="+ mAppId+"\tIP="+Utils.getIpByUrl(mDownloadUrl), "UTF-8"), "WIFI", mApkInfo.getTag(), mApkInfo.getKey());
							}else{
								MobileStats.onOldAppDown(mContext, String.valueOf(mAppId), "down_fail",getUpdateFlag(mApkInfo.getApp_pname()),URLEncoder.encode("down error:" + "原因："+Utils.getExceptionTest(mException) + "\t状态：" + mStatues + "\t appid="+ mAppId+"\tIP="+Utils.getIpByUrl(mDownloadUrl), "UTF-8"), "NOT_CONN", mApkInfo.getTag(), mApkInfo.getKey());
							}
							
							// A -2 from a thread is not retried: the whole download is cancelled
							// with -1, and continue finishes this round.
							if (this.mStatues == -2)
							{
								this.mStatues = -1;
								LogManager.e("下载出错状态  被动取消" + this.mStatues + "\t  name:" + mApkInfo.getApp_name());
								this.cancelDownload();// 直接停止下载
								continue;
							}
							LogManager.e("下载出错状态:" + this.mStatues	+ " 之前已经重复的次数" + mReconnect + "\t appid=" + mApkInfo.getApp_name());
							// Without network, or after more than Constants.RECONNECT_COUNT
							// retries, the download fails with -1 and the break skips the
							// remaining ranges this round.
							if (!Utils.isNetWorkAvaiable(mContext))
							{// 判断是否有网络
								// 没网络直接 暂停
								this.mStatues = -1;// 设置标志为下载失败
								this.cancelDownload();
								LogManager.e("检测不到网络，请查看网络设置后再试 \t appid="+ mApkInfo.getApp_name());
								mMessage = "检测不到网络，请查看网络设置后再试  ";
								break;
							}
							else
							{
								if (mReconnect > Constants.RECONNECT_COUNT)// 重试次数
								{
									LogManager.e("重试次数超过规定限制\t appid="+ mApkInfo.getApp_name());
									this.mStatues = -1;// 设置标志为下载失败
									this.cancelDownload();
									break;
								}
								// 有网络的，重试几次
								mReconnect++;
								// Short pause, then a new thread for the same range is given the
								// position stored in mData and its status is cleared to 0.
								Thread.sleep(200);
								if(mApkInfo.isWififlag()){
									MobileStats.onOldAppDown(mContext, String.valueOf(mAppId), "down_fail",getUpdateFlag(mApkInfo.getApp_pname()),URLEncoder.encode("down error:" + "原因："+Utils.getExceptionTest(mException) + "\t状态：" + mStatues + "reconnect count:"+ mReconnect + "\t appid="+ mAppId+"\tIP="+Utils.getIpByUrl(mDownloadUrl), "utf-8"),"WIFI", mApkInfo.getTag(), mApkInfo.getKey());
								}else{
									MobileStats.onOldAppDown(mContext, String.valueOf(mAppId), "down_fail",getUpdateFlag(mApkInfo.getApp_pname()),URLEncoder.encode("down error:" + "原因："+Utils.getExceptionTest(mException) + "\t状态：" + mStatues + "reconnect count:"+ mReconnect + "\t appid="+ mAppId+"\tIP="+Utils.getIpByUrl(mDownloadUrl), "utf-8"),"NOT_CONN", mApkInfo.getTag(), mApkInfo.getKey());
								}
								
								LogManager.e("下载出错状态:" + this.mStatues + "有网络重试, 重试的次数:" + mReconnect
										+ "\t appid=" + mApkInfo.getApp_name());
								// 再次建立下载线程，从mData中的断点继续下载
								if (i == this.mThreads.length - 1)
								{
									this.mThreads[i] = new DownloadThread(
											mContext, this, this.mUrl,
											this.mSaveTmpFile, this.mBlock,
											mLastBlock, this.mData.get(i + 1),
											i + 1, this.mThreads.length,
											this.mFileSize);
								}
								else
								{
									this.mThreads[i] = new DownloadThread(
											mContext, this, this.mUrl,
											this.mSaveTmpFile, this.mBlock,
											mLastBlock, this.mData.get(i + 1),
											i + 1, this.mThreads.length,
											this.mFileSize);
								}
								this.mStatues = 0;// 重新下载后状态清零
								this.mThreads[i].setPriority(Thread.MAX_PRIORITY);
								DownloadExecutorServiceUtil.getInstance().execute(this.mThreads[i]);
								LogManager.e("下载出错状态:" + this.mStatues + " 最新已经重复的次数" + mReconnect
										+ "\t appid=" + mApkInfo.getApp_name());
							}
						}
					}
					else
					{
						LogManager.e("===========下载循环检查fore  else"
								+ mApkInfo.getApp_name());
					}
				}
				
				// 每轮检查结束后回调当前进度
				LogManager.e("===========下载循环检查 走完" + mApkInfo.getApp_name());
				if (listener != null)
				{
					mCurTime = System.currentTimeMillis();
					// Speed is bytes per whole second, because the millisecond gap is divided by
					// 1000 as a long: 200000 new bytes over 1500 ms counts as 1 s, giving 200000
					// B/s. Nothing is computed while mLastDownloadSize is 0, and a gap under 1 s
					// keeps the previous value.
					if (mLastDownloadSize > 0)
					{
						float spaceTime = (mCurTime - mStartTime) / 1000;
						if (spaceTime > 0)
							tureSpeed = (int) ((mDownloadSize - mLastDownloadSize) / ((mCurTime - mStartTime) / 1000));
					}
					mStartTime = mCurTime;
					mLastDownloadSize = mDownloadSize;
					// 下载速度连续为0的次数超过20次即认为是异常，暂停下载，再次启动下载
					if (tureSpeed == 0)
						mZeroCount++;
					else
						mZeroCount = 0;
					// More than 20 consecutive rounds at speed 0 (at least 21 s) cancel the
					// download with -2; this check runs only when a listener is set.
					if (mZeroCount > 20)
					{
						mStatues = -2;
						cancelDownload();
						LogManager.e("应用：" + mApkInfo.getApp_name() + "速度为0次数超过10次,重新下载");
					}
					listener.onDownloadSize(this.mDownloadSize, mStatues,tureSpeed, mMessage, mException);// 通知目前已经下载完成的数据长度
				}

				// A cancelled download leaves the loop here; a -1 status is reported to the
				// listener once more before leaving.
				if (this.mIsCancelDownload)
				{
					if (mStatues == -1)
					{
						if (listener != null)
						{
							LogManager.e("被取消======再次更新    \t" + mApkInfo.getApp_name());
							listener.onDownloadSize(this.mDownloadSize,
									mStatues, tureSpeed, mMessage, mException);
						}
					}
					LogManager.e("被取消");
					break;
				}
			}
			LogManager.e("===========下载循环检查 跳出" + mApkInfo.getApp_name()
					+ "状态 " + mStatues);
			// 正常下载完了 下载路径改成正式路径
			if (!mIsCancelDownload)
			{
				if (listener != null)
				{
					// 判断是否为.patch文件,是则，合并为apk再回调
					String name = mSaveTrueFile.getName();
					// A patch is renamed and its record deleted, then its MD5 must appear in the
					// download URL; otherwise the file is deleted and -1 reported.
					if (name != null && (name.endsWith("patch") || name.endsWith("PATCH")))
					{
						mSaveTmpFile.renameTo(mSaveTrueFile);
						mDownloadDao.delete(mDownloadUrl);
						listener.onDownloadSize(this.mDownloadSize,
								mStatues, tureSpeed, mMessage, mException);
						String md5 = Utils.getFileMD5(mSaveTrueFile);
						if (mDownloadUrl.contains(md5))
						{
							String pathDir = Utils.getProgramPathByPackageName(mContext, mApkInfo.getApp_pname());
							mSourceFile = new File(pathDir);
							// The patch needs the installed package found by its package name; if
							// that file is missing the result is -1.
							if (mSourceFile.exists())
							{
								// 合并前检查存储空间是否足够
								long leavel = StorageUtil.getAvailableExternalMemorySize();
								// Free external space must be at least the installed package's
								// size; otherwise -1 is reported with the sdcard_error text.
								if (leavel < mSourceFile.length())
								{
									this.mStatues = -1;
									mMessage = mContext.getResources().getString(R.string.sdcard_error);
									listener.onDownloadSize(this.mDownloadSize, this.mStatues, tureSpeed, mMessage, mException);
								} 
								else
								{
									// Status 1 is reported after PatchUtil.makeNewApk returns; the
									// new APK is named from ApkInfo's full download URL, not the
									// patch URL.
									mNewFile = new File(Utils.getAppSaveDir(),Constants.getAppName(mApkInfo.getDown_url()));
									PatchUtil.makeNewApk(mSourceFile.getPath(),
											mNewFile.getPath(),
											mSaveTrueFile.getPath());
									listener.onDownloadSize(this.mDownloadSize,1, tureSpeed, mMessage, mException);
								}
							}
							else
							{
								this.mStatues = -1;
								listener.onDownloadSize(this.mDownloadSize, this.mStatues, tureSpeed, mMessage, mException);
							}
						}
						else
						{
							mSaveTrueFile.delete();
							this.mStatues = -1;
							listener.onDownloadSize(this.mDownloadSize, this.mStatues, tureSpeed, mMessage, mException);
						}
					} 
					else
					{
						listener.onDownloadSize(this.mDownloadSize, 1,tureSpeed, mMessage, mException);
						mSaveTmpFile.renameTo(mSaveTrueFile);
						mDownloadDao.delete(mDownloadUrl);
					}
				} 
				else
				{
					LogManager.e("===========下listen 空" + mApkInfo.getApp_name());
				}
			}
		} catch (Exception e)
		{
			// Any exception in setup or polling, including a null mThreads after a failed
			// connectServer, reaches the listener as -1 with speed 0 and an empty message.
			print(e.toString());
			LogManager.printStackTrace(e);
			if (listener != null)
				listener.onDownloadSize(this.mDownloadSize, -1, 0, "", e);
			LogManager.e("下载线程启动download  错误\t" + mApkInfo.getApp_name());
		}
		// Returns the byte total on success, failure or cancel alike, so the value alone does not
		// tell which happened.
		return this.mDownloadSize;
	}

	/**
	 * Does nothing when connectServer left mThreads null; otherwise the flag ends the polling loop
	 * at its next check and each live thread is told to cancel.
	 */
	public void cancelDownload()
	{
		if (this.mThreads != null)
		{
			this.mIsCancelDownload = true;
			for (int i = 0; i < this.mThreads.length; i++)
			{
				DownloadThread downloadThread = this.mThreads[i];
				if (downloadThread != null)
				{
					downloadThread.setCancelDownload(true);
				}
			}
		}
	}

	/**
	 * 获取Http响应头字段
	 * 
	 * @param http
	 * @return
	 */
	public static Map<String, String> getHttpResponseHeader(HttpURLConnection http)
	{
		Map<String, String> header = new LinkedHashMap<String, String>();
		// Reads headers by index until getHeaderField returns null; the status line usually has a
		// null key, and a repeated key keeps only its last value.
		for (int i = 0;; i++)
		{
			String mine = http.getHeaderField(i);
			if (mine == null)
				break;
			header.put(http.getHeaderFieldKey(i), mine);
		}
		return header;
	}

	/**
	 * 打印Http头字段
	 * 
	 * @param http
	 */
	public static void printResponseHeader(HttpURLConnection http)
	{
		Map<String, String> header = getHttpResponseHeader(http);
		for (Map.Entry<String, String> entry : header.entrySet())
		{
			// A null key prints just the value.
			String key = entry.getKey() != null ? entry.getKey() + ":" : "";
			print(key + entry.getValue());
		}
	}

	private static void print(String msg)
	{
		Log.i(TAG, msg);
	}

	public File getSaveFile()
	{

		return mSaveTrueFile;
	}

	public int getAppid()
	{
		return mAppId;
	}

	/**
	 * Labels the stats event update when the DAO marks the package as an update, else down.
	 */
	public String getUpdateFlag(String packName)
	{
		String behavior = "down";
		if(mDownloadDao.isUpdateAppByPackName(packName))
		{
			behavior = "update";
		}
		return behavior;
	}
	
	public String getApkName()
	{
		return mApkInfo.getApp_name();
	}
	
}
