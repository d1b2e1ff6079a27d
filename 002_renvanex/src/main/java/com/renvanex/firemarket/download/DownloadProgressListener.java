package com.renvanex.firemarket.download;

/**
 * 响应监听下载文件大小的事件
 */
public interface DownloadProgressListener {
	/**
	 * 下载过程中把当前已下载大小、状态值和下载速度通过此方法进行通知处理 。
	 * @param loadedBytes 文件当前已经下载到的文件大小
	 * @param IsOk 下载状态值
	 * @param IsDownload_size 下载速度
	 * @param error 失败原因
	 * @param e 下载中出现的异常
	 */
	public void onDownloadSize(int loadedBytes, int IsOk, int IsDownload_size,String error ,Exception e);
}
