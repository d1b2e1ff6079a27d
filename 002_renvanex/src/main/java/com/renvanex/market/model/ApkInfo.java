/*
 * Describes one app listing: identity, version, size, votes, download counts, screenshots, review,
 * tags and download progress. Several setters convert their input as it arrives. setReview parses
 * a title and URL out of a JSON object. The desc setters flatten JSON arrays into lines. Most int
 * flag setters turn numbers into booleans. Display getters derive text from raw fields, such as
 * size in megabytes, downloads in units of ten thousand, and percent downloaded. Equality and
 * hashing rest on the package name alone.
 */
package com.renvanex.market.model;

import com.renvanex.market.comm.JsonParser;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * equals and hashCode below use app_pname, so two instances with the same package name count as
 * one entry in hash-based collections.
 */
public class ApkInfo extends AbstractModel<ApkInfo>  implements Serializable{
	private int appid;
	private String app_pname;
	private int app_vote;
	private int app_language;
	/**
	 * This count feeds getDown_count_str; down_count is a separate field that no getter formats.
	 */
	private int app_down;
	private String app_md5;
	private String security_display;
	private String app_fingermd5;
	private String app_name;
	private String app_shortdes;
	private String app_des;
	private String app_rec_intro;
	private String icon_url;
	private String version_name;
	private int version_code;
	private String original_images;
	private String down_url;
	private int down_count;
	private int docid;
	private int speed;

	public static final String UPDATE_TIME = "update_time";
	public static final String DOWN_COUNT = "down_count";
	public static final String VERSION_NAME = "version_name";
	public static final String APP_NAME = "app_name";
	public static final String PKG_NAME = "pkgname";
	public static final String APP_REC_INTRO = "app_rec_intro";
	public static final String FILE_SIZE = "file_size";
	public static final String DOWN_URL = "down_url";
	public static final String APK_ID = "apkid";
	public static final String ICON_URL = "iconurl";
	public static final String DOWN_TAG = "download_tag";
	public static final String DOWN_KEY = "download_key";
	public static final String DOWN_SIZE = "downSize";
	public static final String PATCH = "patch";
	public static final String PATCH_SIZE = "patch_size";
	public static final String STATUES = "status";
	public static final String APP_CATE = "app_cate";
	public static final String APP_CATEGORY = "app_category";
	public static final String APP_VOTE = "app_vote";
	public static final String HOMEPAGE_TYPE = "homepage_type";
	public static final String TOTAL_COUNT = "totalCount";
	public static final String WIFIFLAG = "wififlag";
	private String errorMessage;
	public static final String MARKING = "marking";
	private	int persent;
	private String key;
	private String marking;
	private boolean is_energy;
	private boolean is_safety;
	private boolean is_official;
	private boolean has_ad;
	private boolean is_updating;
	private String platform_version;
	private String app_cate;
	private String platform_name;
    private int app_type;
    /**
     * Starts as an empty string, so getApp_update_time gives non-null until a setter passes null.
     */
    private String app_update_time = "";
    public static final String APP_UPDATE_TIME = "app_update_time";
    private int status;
	private String qr_url;
	private String app_permission;
	private String screenshots_url;
	private String big_screenshots_url;
	private String medium_screenshots_url;
	private String small_screenshots_url;
	private String original_apk_url;
	private long createTime;
	private long updateTime;

	private String recommend;
	private String tag ;
	private String review;
	private String tags;
	private String review_url;
	private String market_source;
	private String ads_desc;
	private String security_desc;
	private int data_source;
	private String title;
	/**
	 * review_url and title are filled only by initReview, so both stay null until setReview has
	 * run.
	 */
	public String getReview_url() {
		return review_url;
	}

	public String getReview_title() {
		return title;
	}

	/**
	 * Stores the raw JSON and parses it straight away. If the text is malformed, the exception is
	 * caught and review_url and title keep their earlier values.
	 */
	public void setReview(String review) {
		this.review = review;
		initReview();
	}
	
	/**
	 * optString gives an empty string for a missing key, so a review object without review_url or
	 * title sets that field to "" rather than null. Returns the parsed object, or null when
	 * parsing fails.
	 */
	public JSONObject initReview(){
		JSONObject obj = null ;
    	try {
    		obj = new JSONObject(review);
			if(obj != null){
				review_url = obj.optString("review_url");
				title = obj.optString("title");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return obj;
	}
	
	private String official_desc;

	public String getOfficial_desc() {
		return official_desc;
	}

	/**
	 * Flattens a JSON array into one colon-prefixed line per element, with no line break after the
	 * last. For example, ["a","b"] gives ":a", a line break, then ":b". Malformed text fails
	 * before the loop runs, so an empty string is returned.
	 */
	private String getJsonArrayString(String json){
		StringBuffer sb = new StringBuffer();
    	try {
    		JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				sb.append(":");
				sb.append(array.get(i));
				if(i != array.length() -1){
					sb.append("\n");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Stores the already flattened text, so getOfficial_desc returns the formatted lines, not the
	 * JSON. setSecurity_desc and setAds_desc work the same way.
	 */
	public void setOfficial_desc(String official_desc) {
		this.official_desc = getJsonArrayString(official_desc);
		
	}

	public String getSecurity_desc() {
		return security_desc;
	}

	public void setSecurity_desc(String security_desc) {
		this.security_desc = getJsonArrayString(security_desc);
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

	private boolean moveState;
	
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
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

	/** 下载所需增量包*/
	private String patch ;

	public long getCreateTime() {
		return createTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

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

	private float app_vote_show;

	private int patch_size;

	public float getApp_vote_show() {
		return app_vote_show;
	}

	/**
	 * Formats to one decimal place with at least one integer digit. For example, 7 gives "7.0" and
	 * 3.96 gives "4.0".
	 */
	public String getApp_score_str() {
		DecimalFormat df = new DecimalFormat("##0.0");
		return df.format(app_vote_show);
	}

	public void setApp_vote_show(float app_vote_show) {
		this.app_vote_show = app_vote_show;
	}

	private int app_vote_num;
	private int external_category;
	private String app_category;
	private int app_size;
	private long data_add_time;
	private long data_update_time;
	private int use_status;
	private int crawl_status;
	private int flag;
	private int wifiFlag;
	private int downSize;
	
	public ApkInfo() {
		super();
	}
	
	@Override
	public Class<ApkInfo> getEntityClass() {
		return null;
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

	public String getApp_pname() {
		return app_pname;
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

	/**
	 * Treats app_size as bytes and divides by 1048576 (1024 × 1024), keeping one decimal. For
	 * example, 5242880 gives "5.0M" and 1572864 gives "1.5M".
	 */
	public String getApp_size_str() {
		DecimalFormat df = new DecimalFormat("##0.0");
		return new StringBuilder().append((df.format(app_size / 1048576f)))
				.append("M").toString();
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

	/**
	 * Reads app_down, not down_count. j is the number of whole ten-thousands. 50000 gives j = 5
	 * with no remainder, so "5万次下载". 52345 also gives j = 5 but has a remainder, so ">" is added
	 * in front. Anything under 10000, such as 9999, is shown as the plain count followed by 次下载.
	 */
	public String getDown_count_str() {
		int j = app_down / 10000;
		if (j > 0) {
			if (app_down % 10000 == 0) {
				return new StringBuilder().append(j).append("万次下载")
						.toString();
			} else {
				return new StringBuilder().append(">").append(j).append("万次下载")
						.toString();
			}

		} else {
			return new StringBuilder().append(app_down).append("次下载")
					.toString();
		}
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

	/**
	 * Trims on read; the stored text keeps its surrounding whitespace.
	 */
	public String getApp_des() {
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

	public ArrayList<String> getScreenshots_url() {
		return getScreenshots_url(screenshots_url);
	}

	/**
	 * Differs from getBig_screenshots_url only in letter case: this one returns a parsed list,
	 * that one returns the raw string. The small and medium pairs follow the same pattern.
	 */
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
	 * Expects array-style text. It drops the first and last characters (the brackets), removes
	 * every double quote, then splits on commas. For example, ["a.png","b.png"] gives a.png and
	 * b.png. The commons-lang split skips empty tokens, so "[]" gives an empty list, while a null
	 * url gives null.
	 */
	public ArrayList<String> getScreenshots_url(String url) {
		if (url!=null) {
			String _screenshots_url = StringUtils.substring(url, 1, url.length() - 1).replace("\"", "");
			String[] strs = StringUtils.split(_screenshots_url, ',');
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < strs.length; i++) {
				list.add(strs[i]);
			}
			return list;
		}else{
			return null;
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
	 * Joins the JSON array elements with line breaks, with none after the last. Returns null when
	 * app_permission is null or is not a valid JSON array, since s is only assigned after a
	 * successful loop.
	 */
	public String getApp_permission() {
		String s = null;
		if(app_permission != null){
			try {
				JSONArray array = new JSONArray(app_permission);
				StringBuffer sb = new StringBuffer();
				for (int i = 0;i < array.length(); i++) {
					if(i != array.length() -1){
						sb.append(array.get(i)+"\n");
					}else {
						sb.append(array.get(i));
					}
					
				}
				s = sb.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
		return s;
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
	 * Works the other way from the other int setters: 0 gives true here, and any non-zero value
	 * gives false.
	 */
	public void setHas_ad(int has_ad) {
		this.has_ad = has_ad == 0 ? true : false;
	}

	public boolean getIs_official() {
		return is_official;
	}

	/**
	 * Only positive values give true; 0 and negatives give false. setIs_safety, setIs_energy and
	 * setIs_updating use the same rule.
	 */
	public void setIs_official(int is_official) {
		this.is_official = is_official > 0 ? true : false;
	}

	public boolean getIs_safety() {
		return is_safety;
	}

	public void setIs_safety(int is_safety) {
		this.is_safety = is_safety > 0 ? true : false;
	}

	public boolean getIs_energy() {
		return is_energy;
	}

	public void setIs_energy(int is_energy) {
		this.is_energy = is_energy > 0 ? true : false;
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

	public String getMarket_source() {
		return market_source;
	}

	public void setMarket_source(String market_source) {
		this.market_source = market_source;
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
		this.is_updating = is_updating > 0 ? true : false;
	}

	/**
	 * Joins platform name and version, then adds the suffix 及以上. A null part shows up as the text
	 * "null", because StringBuilder appends null that way.
	 */
	public String getSys() {
		return new StringBuilder().append(platform_name)
				.append(platform_version).append("及以上").toString();
	}

	/**
	 * Parses with ApkInfo.class passed directly, rather than through the inherited methods that
	 * call getEntityClass.
	 */
	public static ApkInfo getApkFromJson(JSONObject json) {
		return JsonParser.parseJsonObject(json, ApkInfo.class);
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * Measures progress against patch_size when a non-empty patch is set, otherwise against
	 * app_size, and truncates the result. For example, downSize 3 of patch_size 8 is 0.375, giving
	 * 37. With float division, a zero size gives Infinity or NaN instead of an exception. The int
	 * cast then turns these into Integer.MAX_VALUE or 0.
	 */
	public int getPersent() {
		float fpersent = 0f;
		if (patch != null && patch.length() > 0) {
			fpersent = downSize / (float)patch_size;
		}else {
			fpersent = downSize / (float)app_size;
		}
		return (int) (fpersent*100);
	}
	
	@Override
	public boolean equals(Object o) {
		// Anything that is not an ApkInfo is unequal. Two instances with the same non-null
		// app_pname are equal whatever their other fields hold. Otherwise the check falls back to
		// the inherited equals.
		if (!(o instanceof ApkInfo)) {
			return false;
		}
		if (this.app_pname != null && this.app_pname.equals(((ApkInfo)o).app_pname)) {
			return true;
		}
		return super.equals(o);
	}

	/**
	 * Matches the package-name rule in equals: equal app_pname values hash the same, and a null
	 * app_pname hashes to 0.
	 */
	@Override
	public int hashCode() {
		return app_pname == null ? 0 : app_pname.hashCode();
	}
	public int getDownSize() {
		return downSize;
	}

	public void setDownSize(int downSize) {
		this.downSize = downSize;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}
	
	/**
	 * Parses a JSON object with integer keys into a map. For example, {"1":"hot","3":"new"} gives
	 * 1→hot and 3→new. Returns null for blank text, for "[]" and for malformed JSON. A non-numeric
	 * key throws NumberFormatException from parseInt, which is not caught here.
	 */
	public HashMap<Integer, String> getTags() {
		if(StringUtils.isBlank(tags)|| tags.equals("[]")) {
			return null;
		}else {
			HashMap<Integer, String> map = new HashMap<Integer, String>();
			try {
				JSONObject obj = new JSONObject(tags);
				Iterator<String> i  = obj.keys();
				while (i.hasNext()) {
					String key = i.next();
					String value = obj.optString(key);
					map.put(Integer.parseInt(key), value);
				}
				return map;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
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

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}
	/**
	 * This boolean is kept apart from the int wifiFlag above; the two are not linked.
	 */
	private boolean wififlag;

	public boolean isWififlag() {
		return wififlag;
	}
	public void setWififlag(boolean wififlag) {
		this.wififlag = wififlag;
	}

}
