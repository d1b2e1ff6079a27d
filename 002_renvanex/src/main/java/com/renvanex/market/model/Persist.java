/*
 * Declares reading a stored T and saving a value given as a string.
 */
package com.renvanex.market.model;

public interface Persist<T> {
	public T get();

	public void save(String s);
}
