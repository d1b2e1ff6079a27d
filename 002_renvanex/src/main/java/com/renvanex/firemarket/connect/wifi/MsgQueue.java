/*
 * Holds messages first in, first out under one lock: add appends, getFirst peeks or returns null
 * when empty.
 */
package com.renvanex.firemarket.connect.wifi;

import java.util.Vector;

public class MsgQueue {
	private Vector mQueue = new Vector();

	public synchronized void add(Object newMsg) {
		mQueue.addElement(newMsg);
	}

	public synchronized Object getFirst() {
		if (mQueue.size() == 0)
			return null;
		return mQueue.firstElement();
	}

	/**
	 * Always drops the head, whatever the argument is.
	 */
	public synchronized void remove(Object oldMsg) {
		if (mQueue != null) {
			mQueue.removeElementAt(0);
		}
	}
}
