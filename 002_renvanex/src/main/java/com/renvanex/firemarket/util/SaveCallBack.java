/*
 * Callback with no arguments, run when a save task finishes.
 */
package com.renvanex.firemarket.util;

public interface SaveCallBack {
	public void onResult();
}
