/*
 * Declares conversion of a JSON string into one T or into a list of T.
 */
package com.renvanex.market.model;

import java.util.List;

public interface Parser<T> {

	T parseJsonStr(String jsonStr);

	List<T> parseJsonList(String jsonStr);

}
