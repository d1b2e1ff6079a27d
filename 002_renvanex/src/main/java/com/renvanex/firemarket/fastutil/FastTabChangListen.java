package com.renvanex.firemarket.fastutil;

import com.renvanex.firemarket.model.SendFile;

import java.util.List;

/**
 * The tab index i is passed through unchanged from FastManager's notify calls.
 */
public interface FastTabChangListen {
	
	/**
	 * @param i in which tab
	 */
	void onTabchange(int i);

	/**
     * @param i in which tab
	 */
	void onCountChange(int i, SendFile file);

	/**
     * @param i in which tab
	 */
	void onCountChange(int i, int allCount, int selectCount, List<SendFile> files);
	
}
