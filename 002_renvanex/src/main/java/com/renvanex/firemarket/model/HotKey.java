/*
 * Holds one search keyword with its search count and an optional ApkInfo, and builds lists of them
 * from JSON. The two parseList overloads differ only in where they find the array. The string form
 * parses the text and reads its "data" array, and the JSONObject form reads "rows" directly from
 * the given object.
 */
package com.renvanex.firemarket.model;

import com.renvanex.firemarket.comm.JSONUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotKey {
	int search_count;
	String word;
	ApkInfo app;
	public int getSearch_count() {
		return search_count;
	}
	public void setSearch_count(int search_count) {
		this.search_count = search_count;
	}
	public String getWord() {
		return word;
	}
	public void setWord(String word) {
		this.word = word;
	}
	public ApkInfo getApp() {
		return app;
	}
	public void setApp(ApkInfo app) {
		this.app = app;
	}
	
	/**
	 * A missing word or search_count becomes "" or 0 through optString and optInt, and an absent
	 * or non-object app leaves app null. A JSONException, from unparsable text or a missing "data"
	 * array, is printed, and the keys parsed before it are still returned, so a returned list is
	 * never null.
	 */
	public static ArrayList<HotKey> parseList(String json){
		ArrayList<HotKey> array = new ArrayList<HotKey>();
		try {
			JSONArray dataJson = new JSONObject(json).getJSONArray("data");
			for(int i = 0; i < dataJson.length(); i++){
				JSONObject keyObject = dataJson.getJSONObject(i);
				HotKey key = new HotKey();
				key.setWord(keyObject.optString("word"));
				key.setSearch_count(keyObject.optInt("search_count"));
				JSONObject appObject = keyObject.optJSONObject("app");
		        if(appObject != null){
		        	key.setApp(JSONUtil.parseJSONObject(appObject, ApkInfo.class));
				}
				array.add(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	/**
	 * Expects a non-null object, because only JSONException is caught. Each item follows the same
	 * rules as the string form.
	 */
	public static ArrayList<HotKey> parseList(JSONObject json){
		ArrayList<HotKey> array = new ArrayList<HotKey>();
		try {
			JSONArray dataJson = json.getJSONArray("rows");
			for(int i = 0; i < dataJson.length(); i++){
				JSONObject keyObject = dataJson.getJSONObject(i);
				HotKey key = new HotKey();
				key.setWord(keyObject.optString("word"));
				key.setSearch_count(keyObject.optInt("search_count"));
				JSONObject appObject = keyObject.optJSONObject("app");
		        if(appObject != null){
		        	key.setApp(JSONUtil.parseJSONObject(appObject, ApkInfo.class));
				}
				array.add(key);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return array;
	}
	
}
