/*
 * Cache contract: save takes a keyword string and get returns the cached T.
 */
package com.renvanex.firemarket.model;

/**
 * 缓存序列化接口
 */
public interface Persist<T> {

	public void save(String searchKeyword);

	public T get();

}
