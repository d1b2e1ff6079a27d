/*
 * Single-method callback that implementers use to reload their data.
 */
package com.renvanex.firemarket.util;

/**
 * 用来定义接收消息改变的接口
 *
 */
public interface LoadDataMessage {

	public void freshData();
}
