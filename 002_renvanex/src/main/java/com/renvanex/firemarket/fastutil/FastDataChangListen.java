package com.renvanex.firemarket.fastutil;

/**
 * 更新fragment显示的监听者
 */
public interface FastDataChangListen {
	
	/**
	 * 选择状态发生变化时调用
	 * @param type
	 * @param isSelectAll
	 */
	void onSelectAll(int type,boolean isSelectAll);

	/**
	 * 更新数据
	 */
	void fresh();

}
