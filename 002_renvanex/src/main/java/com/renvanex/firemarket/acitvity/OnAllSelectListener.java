package com.renvanex.firemarket.acitvity;

/**
 * Each tab fragment implements this and is looked up by its tag in ReceiveFileActivity
 * (top level, as a nested interface of it made a cycle with ReceiveAppFragment's).
 */
public interface OnAllSelectListener {
	/**
	 * 全选回调
	 * 
	 * @param tag
	 * @param isAll 是否是全选
	 */
	void onSelectAllAction(String tag, boolean isAll);

	/**
	 * 删除回调
	 * 
	 * @param tag
	 */
	void onDeleteAction(String tag, String url);
}
