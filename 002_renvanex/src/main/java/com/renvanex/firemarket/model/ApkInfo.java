/*
 * Holds one app-store entry: package metadata as it arrives in JSON, plus changing download state
 * such as bytes fetched, status, speed and error text. Several fields keep raw JSON text. The
 * description setters and setReview convert that text as soon as it is set. The permission, tag
 * and screenshot getters parse on every call, and the gift list is parsed once and cached. The
 * remaining helpers turn byte sizes, scores and download counts into display strings using
 * DecimalFormat and integer division by 10000.
 */
package com.renvanex.firemarket.model;

import android.graphics.drawable.Drawable;

import com.renvanex.firemarket.comm.JSONUtil;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses raw-type warnings, which come from the untyped Iterator over JSON keys in getTags.
 */
@SuppressWarnings("rawtypes")
public class ApkInfo extends AbstractModel<ApkInfo> implements Serializable {

	/**
	 * Key strings exposed to callers; no method in this class reads them.
	 */
	public static final String HOMEPAGE_TYPE        = "homepage_type";
	public static final String APK_ID    = "apkid";
	public static final String APP_NAME    = "app_name";
	public static final String APP_CATEGORY    = "app_category";
	public static final String APP_CATE    = "app_cate";
	public static final String PKG_NAME = "pkgname";
	public static final String WIFIFLAG = "wififlag";
	public static final String VERSION_NAME    = "version_name";
	public static final String VERSION_CODE    = "version_code";
	public static final String APP_UPDATE_TIME    = "app_update_time";
	public static final String APP_REC_INTRO =  "app_rec_intro";
	public static final String APP_VOTE    = "app_vote";
	public static final String UPDATE_TIME    = "update_time";
	public static final String ICON_URL    = "iconurl";
	public static final String FILE_SIZE   = "file_size";
	public static final String DOWN_URL    = "down_url";
	public static final String DOWN_COUNT = "down_count";
	public static final String PATCH   					= "patch";
	public static final String PATCH_SIZE   					= "patch_size";
	public static final String DOWN_KEY                 = "download_key";
	public static final String TOTAL_COUNT				= "totalCount";
	public static final String STATUES                  = "status";
	public static final String DOWN_SIZE				= "downSize";
	public static final String MARKING					= "marking";
	public static final String DOWN_TAG                 = "download_tag";
	
	/**
	 * Bytes fetched so far. Both getDownSize_str and getPersent divide it, so it must use the same
	 * byte unit as app_size and patch_size.
	 */
	private int downSize;
	private String key;
	private String tag;
	private int status;
	private int speed;
	private boolean moveState;
	private String errorMessage;
	private boolean wififlag;
	private String sake;
	private Picture picture;
	private List<ApkInfo> guessList;
	/**
	 * Transient, so Java serialization skips the drawable and a deserialized copy has null here
	 * until setIconDrawable is called again.
	 */
	private transient Drawable iconDrawable;
	
	public String getSake() {
		return sake;
	}
	public void setSake(String sake) {
		this.sake = sake;
	}
	public List<ApkInfo> getGuessList() {
		return guessList;
	}
	public void setGuessList(List<ApkInfo> guessList) {
		this.guessList = guessList;
	}
	public Drawable getIconDrawable() {
		return iconDrawable;
	}
	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}
	public Picture getPicture() {
		return picture;
	}
	public void setPicture(Picture picture) {
		this.picture = picture;
	}
	public boolean isWififlag() {
		return wififlag;
	}
	public void setWififlag(boolean wififlag) {
		this.wififlag = wififlag;
	}
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	private String official_desc;
	
	private String security_desc;
	
	private String ads_desc;
	
	private int flag;
	
	/**
	 * Starts at -2 rather than 0, so an instance whose id was never set can be told apart from one
	 * set to 0.
	 */
	private int appid=-2;
	
	private int docid;
	
	private String app_pname ;
	private String app_name ;
	private int app_language ;
	private int app_type ;
	private int external_category;
	private String app_category ;
	private int app_size ;
	private int app_down ;
	private int down_count ;
	private String original_images ;

	private int app_vote ;
	private int app_vote_num ;
	private float app_vote_show ;
	private String app_shortdes ;
	private String app_des ;
		
	private String icon_url ;
	private String cover_url ;
	private String down_url ;
	private String platform_name;
	private String app_md5;
	private String platform_version;
	private String app_permission;
	private long createTime;
	private String qr_url;
	private String patch;
	private int persent;
	private int patch_size;
	
	/**
	 * Defaults to an empty string, so getApp_update_time returns "" rather than null before a
	 * value is set.
	 */
	private String app_update_time = "";
	
	private int wifiFlag;
	private String big_screenshots_url;
	private String medium_screenshots_url;
	private String small_screenshots_url;
	
	//JSON: {"cover_url":"", "content":"", "review_url":"", "title":""}
	private String review;
	public String getCover_url() {
		return cover_url;
	}
	public String getContent() {
		return content;
	}
	private String review_url;
	private String title;
	private String content;

	/**
	 * Cache filled by getGiftList from the raw gift text; it stays null until that getter runs or
	 * setGiftList is called.
	 */
	private List<FhGiftVO> mGiftList;
	private String gift;
	
	public String getGift() {
		return gift;
	}
	public void setGift(String gift) {
		this.gift = gift;
	}
	public List<FhGiftVO> getGiftList() {
		// Parses only on the first call that finds the cache empty. A later setGift does not clear
		// mGiftList, so the old list keeps being returned until setGiftList(null) resets it.
		if (mGiftList == null && gift != null) {
			mGiftList = JSONUtil.getFhGiftInfoVO(gift);
		}
		return mGiftList;
	}
	public void setGiftList(List<FhGiftVO> mGiftList) {
		this.mGiftList = mGiftList;
	}
	public String getReview_url() {
		return review_url;
	}
	public void setReview_url(String review_url) {
		this.review_url = review_url;
	}
	
	public String getReview_title() {
		return title;
	}
	
	/**
	 * Copies four keys out of the raw review JSON into their own fields. optString gives "" for
	 * any absent key. If parsing fails, the exception is printed, the fields keep their previous
	 * values and null is returned.
	 */
	public JSONObject initReview() {
		JSONObject object = null;
		try {
			object = new JSONObject(review);
			if (null != object) {
				review_url = object.optString("review_url");
			    title = object.optString("title");
			    content = object.optString("content");
			    cover_url=object.optString("cover_url");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	/**
	 * Parses immediately, so getReview_url, getReview_title, getContent and getCover_url reflect
	 * the new review as soon as this returns.
	 */
	public void setReview(String review) {
		this.review = review;
		initReview();
	}
	public String getOfficial_desc() {
		return official_desc;
	}
	
	/**
	 * Turns a JSON array string into lines, each element prefixed with ":". For example ["a","b"]
	 * becomes ":a\n:b", with no newline after the last element. If the text is not a valid array,
	 * the exception is printed and an empty string is returned.
	 */
	private String getJsonArrayString(String osrc){
		String descriptions;
		StringBuffer buffer = new StringBuffer();
		try {
			JSONArray array = new JSONArray(osrc);
			for (int i = 0; i < array.length(); i++) {
				buffer.append(":");
				buffer.append(array.get(i));
				if (i != array.length() - 1) {
					buffer.append("\n");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		descriptions = buffer.toString();
		return descriptions;
	}
	
	/**
	 * Stores the formatted lines, not the JSON. Passing the getter's result back in would fail to
	 * parse and leave an empty string; the security and ads setters behave the same way.
	 */
	public void setOfficial_desc(String official_desc) {

		this.official_desc = getJsonArrayString(official_desc);
	}
	public String getSecurity_desc() {
		return security_desc;
	}
	public void setSecurity_desc(String descs) {
		this.security_desc = getJsonArrayString(descs);
	}
	public String getAds_desc() {
		return ads_desc;
	}
	public void setAds_desc(String ads_desc) {
		this.ads_desc = getJsonArrayString(ads_desc);
	}
	public String getMarking() {
		return marking;
	}
	public void setMarking(String marking) {
		this.marking = marking;
	}
	
	private String marking;
	
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public boolean isMoveState() {
		return moveState;
	}
	public void setMoveState(boolean moveState) {
		this.moveState = moveState;
	}
	public void setCreateTime(long time){
		this.createTime = time;
	}
	public String getApp_fingermd5() {
		return app_fingermd5;
	}
	public void setApp_fingermd5(String app_fingermd5) {
		this.app_fingermd5 = app_fingermd5;
	}
	public String getPatch() {
		return patch;
	}
	public void setPatch(String patch) {
		this.patch = patch;
	}
	public long getCreateTime(){
		return createTime;
	}
	public void setUpdateTime(long updateTime){
		this.updateTime = updateTime;
	}
	public long getUpdateTime(){
		return updateTime;
	}
	private long updateTime;
	public String getApp_rec_intro() {
		return app_rec_intro;
	}
	public int getPatch_size() {
		return patch_size;
	}
	public void setPatch_size(int patch_size) {
		this.patch_size = patch_size;
	}
	public void setApp_rec_intro(String app_rec_intro) {
		this.app_rec_intro = app_rec_intro;
	}
	
	private String app_rec_intro ;

	private String app_fingermd5;
	
	public float getApp_vote_show() {
		return app_vote_show;
	}
	
	
	/**
	 * Formats with one decimal and at least one integer digit, so 3.76f gives "3.8" and 0f gives
	 * "0.0".
	 */
	public String getApp_score_str(){
		DecimalFormat format=new DecimalFormat("##0.0");
		StringBuffer buffer =new StringBuffer();
		buffer.append(format.format(app_vote_show));
		return buffer.toString();
	}
	
	public void setApp_vote_show(float app_vote_show) {
		this.app_vote_show = app_vote_show;
	}

	@Override
	public Class<ApkInfo> getEntityClass() {
		return null;
	}
	
	private String version_name;
	private int version_code;
	
	public String getApp_pname() {
		return app_pname;
	}
	
	public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public int getAppid() {
		return appid;
	}
	public void setAppid(int appid) {
		this.appid = appid;
	}
	public int getDocid() {
		return docid;
	}
	public void setDocid(int docid) {
		this.docid = docid;
	}
	public String getApp_cate() {
		return app_cate;
	}
	public int getWifiFlag() {
		return wifiFlag;
	}
	public void setWifiFlag(int wifiFlag) {
		this.wifiFlag = wifiFlag;
	}
	public void setApp_cate(String app_cate) {
		this.app_cate = app_cate;
	}
	public String getApp_name() {
		return app_name;
	}
	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}
	public void setApp_pname(String app_pname) {
		this.app_pname = app_pname;
	}
	
	public int getApp_type() {
		return app_type;
	}
	public void setApp_type(int app_type) {
		this.app_type = app_type;
	}
	public int getExternal_category() {
		return external_category;
	}
	public void setExternal_category(int external_category) {
		this.external_category = external_category;
	}
	public String getApp_category() {
		return app_category;
	}
	public void setApp_category(String app_category) {
		this.app_category = app_category;
	}
	public String getVersion_name() {
		return version_name;
	}
	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}
	public int getVersion_code() {
		return version_code;
	}
	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}
	public String getApp_md5() {
		return app_md5;
	}
	public void setApp_md5(String app_md5) {
		this.app_md5 = app_md5;
	}
	public int getApp_size() {
		return app_size;
	}
	public String getApp_size_str(){
		DecimalFormat format=new DecimalFormat("##0.0");
		StringBuffer buffer =new StringBuffer();
		// Treats app_size as bytes and divides by 1048576 to get megabytes. For example 1572864
		// gives "1.5M".
		buffer.append(format.format((float)app_size/(float)(1024*1024)));
		buffer.append("M");
		return buffer.toString();
	}
	public String getProgressApp_size_str(){
		DecimalFormat format=new DecimalFormat("##0.0");
		DecimalFormat format2=new DecimalFormat("##0");
		// Picks the unit by the megabyte value. Above 1024 MB it divides again and shows gigabytes
		// with one decimal: 1610612736 bytes is 1536 MB and gives "1.5G". Above 99 MB it shows
		// whole megabytes, so 157286400 bytes gives "150M". Anything else keeps one decimal.
		float result = (float)app_size / (float)(1024*1024);
		StringBuffer buffer =new StringBuffer();
		if(result > 1024.0f){
			buffer.append(format.format(result/(float)1024));
			buffer.append("G");
		}else if(result>99.0f){//超过99M不保留小数
			buffer.append(format2.format(result));
			buffer.append("M");
		}else{
			buffer.append(format.format(result));
			buffer.append("M");
		}
		
		return buffer.toString();
	}
	public void setApp_size(int app_size) {
		this.app_size = app_size;
	}
	public int getApp_down() {
		return app_down;
	}
	public void setApp_down(int app_down) {
		this.app_down = app_down;
	}
	public int getDown_count() {
		return down_count;
	}
	public String getDown_count_str(){
		// Reads app_down, not down_count. Integer division counts whole ten-thousands. 25000 gives
		// x = 2 and a remainder, so ">" is prepended. 20000 gives plain 2, and 9999 gives x = 0,
		// so the raw number is shown with the smaller-unit suffix.
		int x = app_down / 10000;
		StringBuffer buffer =new StringBuffer();
		if(x>0){
			//不是整万时显示 >几万次下载
			if(app_down%10000 == 0){
				buffer.append(x);
				buffer.append("万次下载");
			}else{
				buffer.append(">");
				buffer.append(x);
				buffer.append("万次下载");
			}
		}else{
			buffer.append(app_down);
			buffer.append("次下载");
		}
		return  buffer.toString();
	}
	/**
	 * Same split as getDown_count_str, but both ten-thousand branches append the same text. Both
	 * 25000 and 20000 therefore show 2 with no ">" prefix.
	 */
	public String getAdDown_count_str(){
		int x = app_down / 10000;
		StringBuffer buffer =new StringBuffer();
		if(x>0){
			if(app_down%10000 == 0){
				buffer.append(x);
				buffer.append("万次下载");
			}else{
				buffer.append(x);
				buffer.append("万次下载");
			}
		}else{
			buffer.append(app_down);
			buffer.append("次下载");
		}
		return  buffer.toString();
	}
	/**
	 * Same truncating ten-thousand split over app_down, but with a "played" suffix instead of a
	 * downloads one. For example 15000 gives 1 followed by the ten-thousand suffix.
	 */
	public String getNewGameDown_count_str(){
		StringBuffer buffer =new StringBuffer();
		int x = app_down / 10000;
		if (x > 0) {
			if (app_down % 10000 == 0){
				buffer.append(x);
				buffer.append("万人玩过");
			} else {
				buffer.append(x);
				buffer.append("万人玩过");
			}
		} else {
			buffer.append(app_down);
			buffer.append("人玩过");
		}
		return buffer.toString();
	}
	public String getMyGameDown_count_str(){
		if(app_down == 0){
			//没有下载量时随机生成一个
			app_down = (new Random()).nextInt(500000); 
			return getMyGameDown_count_str();
		}else{
			StringBuffer buffer = new StringBuffer();
			int x = app_down / 10000;
			if (x > 0) {
				if (app_down % 10000 == 0){
					buffer.append(x);
					buffer.append("万次下载");
				} else {
					buffer.append(x);
					buffer.append("万次下载");
				}
			} else {
				buffer.append(app_down);
				buffer.append("次下载");
			}
			return buffer.toString();
		}
	}
	/**
	 * Prefixes the total-count wording and truncates to whole ten-thousands with no ">" marker.
	 * For example 35000 gives the prefix, then 3, then the ten-thousand suffix.
	 */
	public String get_search_count_str(){
		int x = app_down / 10000;
		StringBuffer buffer =new StringBuffer();
		buffer.append("共有");
		if(x>0){
			buffer.append(x);
			buffer.append("万人下载");
		}else{
			buffer.append(app_down);
			buffer.append("人下载");
		}
		return buffer.toString();
	}
	public void setDown_count(int down_count) {
		this.down_count = down_count;
	}
	public int getApp_vote() {
		return app_vote;
	}
	public void setApp_vote(int app_vote) {
		this.app_vote = app_vote;
	}
	public int getApp_vote_num() {
		return app_vote_num;
	}
	public void setApp_vote_num(int app_vote_num) {
		this.app_vote_num = app_vote_num;
	}
	public int getApp_language() {
		return app_language;
	}
	public void setApp_language(int app_language) {
		this.app_language = app_language;
	}
	public String getApp_shortdes() {
		return app_shortdes;
	}
	public void setApp_shortdes(String app_shortdes) {
		this.app_shortdes = app_shortdes;
	}
	public String getApp_des() {
		// Trims leading and trailing whitespace on every read; app_des must already be set.
		return app_des.trim();
	}
	public void setApp_des(String app_des) {
		this.app_des = app_des;
	}
	public String getOriginal_images() {
		return original_images;
	}
	public void setOriginal_images(String original_images) {
		this.original_images = original_images;
	}
	private String screenshots_url;
	public ArrayList<String> getScreenshots_url() {
		return getScreenshots_url(screenshots_url);
		
	}
	public ArrayList<String> getBig_Screenshots_url() {
		
		return getScreenshots_url(big_screenshots_url);
	}
	public ArrayList<String> getSmall_Screenshots_url() {
		
		return getScreenshots_url(small_screenshots_url);
	}
	public ArrayList<String> getMedium_Screenshots_url() {
		
		return getScreenshots_url(medium_screenshots_url);
	}
	/**
	 * Parses on every call and returns a new list, so changes to the result do not touch the
	 * stored string. Null input returns null.
	 */
	public ArrayList<String> getScreenshots_url(String arrayString) {
		if (arrayString == null) {
			return null;
		} else {
			// Drops the first and last characters (the brackets), removes every double quote and
			// splits on commas. For example ["a.png","b.png"] gives [a.png, b.png].
			// StringUtils.split skips empty tokens, so "[]" gives an empty list, but a space after
			// a comma stays at the front of the next entry.
			String[] str = StringUtils.split(
					StringUtils.substring(arrayString, 1,
							arrayString.length() - 1).replace("\"", ""), ',');

			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < str.length; i++) {
				list.add(str[i]);
			}

			return list;
		}
	}
	
	public void setScreenshots_url(String screenshots_url) {
		this.screenshots_url = screenshots_url;
		
	}
	public String getOriginal_apk_url() {
		return original_apk_url;
	}
	public void setOriginal_apk_url(String original_apk_url) {
		this.original_apk_url = original_apk_url;
	}
	public String getDown_url() {
		return down_url;
	}
	public void setDown_url(String down_url) {
		this.down_url = down_url;
	}
	public String getIcon_url() {
		return icon_url;
	}
	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}
	public String getQr_url() {
		return qr_url;
	}
	public void setQr_url(String qr_url) {
		this.qr_url = qr_url;
	}
	public String getPlatform_name() {
		return platform_name;
	}
	public void setPlatform_name(String platform_name) {
		this.platform_name = platform_name;
	}
	public String getPlatform_version() {
		return platform_version;
	}
	public void setPlatform_version(String platform_version) {
		this.platform_version = platform_version;
	}
	/**
	 * Parses the stored JSON array on each call and joins its elements with newlines and no
	 * prefix, unlike getJsonArrayString. It returns null when the field is unset or the text is
	 * not a valid array.
	 */
	public String getApp_permission() {
		if(app_permission != null){
			try {
				JSONArray array = new JSONArray(app_permission);
				StringBuffer buffer =new StringBuffer();
				for (int i = 0; i < array.length(); i++) {
					if(i != array.length()-1){
						buffer.append(array.get(i) + "\n");
					}else{
						buffer.append(array.get(i));
					}
					
				}
				return buffer.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public void setApp_permission(String app_permission) {
		this.app_permission = app_permission;
	}
	public String getSecurity_display() {
		return security_display;
	}
	public void setSecurity_display(String security_display) {
		this.security_display = security_display;
	}
	public boolean getHas_ad() {
		return has_ad;
	}
	/**
	 * Stores true only when the raw value is 0; any other number, including 1, stores false.
	 */
	public void setHas_ad(int has_ad) {
		this.has_ad = has_ad==0;
	}
	public boolean getIs_official() {
		return is_official;
	}
	/**
	 * Any positive raw value means true; 0 and negatives mean false. The three setters below
	 * follow the same rule.
	 */
	public void setIs_official(int is_official) {
		this.is_official = is_official > 0;
	}
	public boolean getIs_safety() {
		return is_safety;
	}
	public void setIs_safety(int is_safety) {
		this.is_safety = is_safety > 0;
	}
	public boolean getIs_energy() {
		return is_energy;
	}
	public void setIs_energy(int is_energy) {
		this.is_energy = is_energy > 0;
	}
	public String getApp_update_time() {
		return app_update_time;
	}

	public void setApp_update_time(String app_update_time) {
		this.app_update_time = app_update_time;
	}
	public long getData_add_time() {
		return data_add_time;
	}
	public void setData_add_time(long data_add_time) {
		this.data_add_time = data_add_time;
	}
	public long getData_update_time() {
		return data_update_time;
	}
	public void setData_update_time(long data_update_time) {
		this.data_update_time = data_update_time;
	}
	public int getData_source() {
		return data_source;
	}
	public void setData_source(int data_source) {
		this.data_source = data_source;
	}
	public int getUse_status() {
		return use_status;
	}
	public void setUse_status(int use_status) {
		this.use_status = use_status;
	}
	public int getCrawl_status() {
		return crawl_status;
	}
	public void setCrawl_status(int crawl_status) {
		this.crawl_status = crawl_status;
	}
	public boolean isIs_updating() {
		return is_updating;
	}
	public void setIs_updating(int is_updating) {
		this.is_updating = is_updating > 0 ;
	}
	
	/**
	 * Joins platform name and version with no separator, then the "and above" wording.
	 * StringBuffer appends "null" for a field that is unset.
	 */
	public String getSys() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(platform_name);
		buffer.append(platform_version);
		buffer.append("及以上");
		return buffer.toString();
	}
	
	/**
	 * Both overloads hand the whole object to JSONUtil.parseJSONObject with ApkInfo.class, so how
	 * JSON keys map onto these fields is decided there.
	 */
	public static ApkInfo getApkFromJson(JSONObject object) {
		return JSONUtil.parseJSONObject(object, ApkInfo.class);
	}
	
	public static ApkInfo getApkFromJson(String object) {
		return JSONUtil.parseJSONObject(object, ApkInfo.class);
	}
	
	private String app_cate;
	private boolean has_ad;
	private boolean is_official;
	private boolean is_safety;
	private boolean is_energy;
	private boolean is_updating;
	private String security_display;
	private long data_add_time;
	private long data_update_time;
	private int crawl_status;
	private int data_source;
	private int use_status;
	private String original_apk_url;
	private String recommend;
	private String tags;

	public int getDownSize() {
		return downSize;
	}
	public String getDownSize_str(){
		DecimalFormat format=new DecimalFormat("##0.0");
		StringBuffer buffer =new StringBuffer();
		buffer.append(format.format((float)downSize/(float)(1024*1024)));
		buffer.append("M");
		return buffer.toString();
	}
	public void setDownSize(int downloadsize) {
		this.downSize = downloadsize;
	}
	public void setTags(String tags) {
		this.tags = tags;
	}
	
	public HashMap<Integer, String> getTags() {
		// A blank value or the literal "[]" yields null rather than an empty map, so callers must
		// null-check the result.
		if (!StringUtils.isBlank(tags) && !tags.equals("[]")) {
			HashMap<Integer, String> maps = new HashMap<Integer, String>();
			try {
				JSONObject json = new JSONObject(tags);

				for (Iterator iterator = json.keys(); iterator.hasNext();) {
					String id = (String) iterator.next();
					String name = json.optString(id);
					// Keys must be decimal integer strings. For example {"12":"RPG"} gives a map
					// of 12 to "RPG". A non-numeric key throws NumberFormatException, which the
					// JSONException handler does not catch.
					maps.put(Integer.parseInt(id), name);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			return maps;

		} else {
			return null;
		}
	}
	
	public String getSmall_screenshots_url() {
		return small_screenshots_url;
	}
	public void setSmall_screenshots_url(String small_screenshots_url) {
		this.small_screenshots_url = small_screenshots_url;
	}
	
	
	public String getBig_screenshots_url() {
		return big_screenshots_url;
	}
	public void setBig_screenshots_url(String big_screenshots_url) {
		this.big_screenshots_url = big_screenshots_url;
	}
	
	public String getMedium_screenshots_url() {
		return medium_screenshots_url;
	}
	public void setMedium_screenshots_url(String medium_screenshots_url) {
		this.medium_screenshots_url = medium_screenshots_url;
	}
	
	@Override
	public boolean equals(Object o) {
		ApkInfo other = (ApkInfo)o;
		if (other.app_pname != null && other.app_pname.equals(this.app_pname)) {
			return true;
		}
		return super.equals(o);
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
	
	/**
	 * Measures progress against patch_size when a non-empty patch is set, and against app_size
	 * otherwise. For example, a downSize of 5242880 against an app_size of 10485760 gives 0.5,
	 * which becomes 50. The cast truncates, so 0.999 gives 99.
	 */
	public int getPersent() {
		float ps = 0;
		if (patch != null &&  patch.length() > 0) {
			ps = (float) downSize / patch_size;
		}else{
			ps = (float) downSize / app_size;
		}
		return (int) (ps * 100);
	}
}
