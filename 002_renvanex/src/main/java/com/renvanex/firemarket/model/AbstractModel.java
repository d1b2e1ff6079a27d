/*
 * Base for models that name one entity class through getEntityClass(). Parsing goes through
 * JSONUtil. Saving and loading go through ResourceWrite and ResourceReader, keyed by the entity
 * class's simple name.
 */
package com.renvanex.firemarket.model;

import com.renvanex.firemarket.comm.JSONUtil;

import java.util.List;

/**
 * 一个抽象的Model类，所有的Model都继承于此
 */
public abstract class AbstractModel<T> extends BaseModel implements
		Parser<T>, Persist<T> {

	/**
	 * Every public operation here depends on this class, so it must be non-null.
	 */
	public abstract Class<T> getEntityClass();

	@Override
	public T parseJsonStr(String jsonStr) {
		return this.parseJSONObject(jsonStr, this.getEntityClass());
	}

	@Override
	public List<T> parseJsonList(String jsonStr) {
		return this.parseJSONArray(jsonStr, this.getEntityClass());
	}

	@Override
	public void save(String jsonStr) {
		// The key is the simple name, e.g. "ApkCategoryInfo", so two entity classes with the same
		// simple name in different packages share one stored value.
		this.save2SP(this.getEntityClass().getSimpleName(), jsonStr);
	}

	@Override
	public T get() {
		return this.getFromSP(this.getEntityClass().getSimpleName(),
				this.getEntityClass());
	}

	protected void save2SP(String spKey, String jsonStr) {
		ResourceWrite.write2sp(spKey, jsonStr);
	}

	protected T getFromSP(String spKey, Class<T> clazz) {
		String jsonStr = ResourceReader.readString(spKey);
		// get() reads back the same key that save() wrote and parses it into the entity class.
		return JSONUtil.parseJSONObject(jsonStr, clazz);
	}

	/**
	 * Parses the JSON array.
	 * 
	 * @param jsonStr
	 *            the json str
	 * @param clazz
	 *            the clazz
	 * @return the list
	 */
	protected List<T> parseJSONArray(String jsonStr, Class<T> clazz) {
		List<T> list = JSONUtil.parseJSONArray(jsonStr, this.getEntityClass());

		return list;
	}

	protected T parseJSONObject(String jsonStr, Class<T> clazz) {
		T t = JSONUtil.parseJSONObject(jsonStr, clazz);

		return t;
	}

}
