package com.renvanex.firemarket.acitvity;

/**
 * Each send tab fragment implements this and SelectFileActivity looks it up by its tag
 * (top level, as a nested interface of SelectFileActivity made a cycle with SendAppFragment's).
 */
public interface OnSelectListener{
	void onSelectAllAction(String tag,boolean isCheck);
}
