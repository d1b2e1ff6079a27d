package com.renvanex.market.view;

/**
 * Called when the user taps the footer to retry after a message.
 */
public interface ProgressView$ReLoadingClickListener {
	public abstract void onClick();
}
