/*
 * Generic contract for turning a JSON string into a list of T or into a single T.
 */
package com.renvanex.firemarket.model;

import java.util.List;

public interface Parser<T> {
	public List<T> parseJsonList(String json);
	public T parseJsonStr(String json);
}
