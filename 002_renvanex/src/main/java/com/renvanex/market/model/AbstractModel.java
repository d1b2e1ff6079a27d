/*
 * Turns JSON text into entities of one type and stores or loads a single entity as a string. The
 * key is the simple name of the class from getEntityClass. Parsing, save and get all call
 * getEntityClass, so a subclass must return a real class. save writes through ResourceWrite, and
 * get reads the same key back through ResourceReader and parses it.
 */
package com.renvanex.market.model;

import com.renvanex.market.comm.JsonParser;

import java.util.List;

public abstract class AbstractModel<T> extends BaseModel implements Parser<T>,
		Persist<T> {

	@Override
	public T parseJsonStr(String jsonStr) {
		return parseJSONObject(jsonStr, this.getEntityClass());
	}

	@Override
	public List<T> parseJsonList(String jsonStr) {
		return parseJSONArray(jsonStr, this.getEntityClass());
	}

	@Override
	public void save(String data) {
		save2SP(getEntityClass().getSimpleName(), data);
	}

	@Override
	public T get() {
		return getFromSP(getEntityClass().getSimpleName(), this.getEntityClass());
	}

	protected void save2SP(String keyStr, String jsonStr) {
		ResourceWrite.write2sp(keyStr, jsonStr);
	}

	protected T getFromSP(String keyStr, Class<T> clazz) {
		String str = ResourceReader.readString(keyStr);
		return JsonParser.parseJsonObject(str, clazz);
	}

	/**
	 * Parses with the class from getEntityClass(); the clazz argument is not read here.
	 */
	protected List<T> parseJSONArray(String jsonStr, Class<T> clazz) {
		return JsonParser.parseJsonArray(jsonStr, this.getEntityClass());
	}

	protected T parseJSONObject(String jsonStr, Class<T> clazz) {
		return JsonParser.parseJsonObject(jsonStr, clazz);
	}

	public abstract Class<T> getEntityClass();
}
