/*
 * Holds one topic entry from a column's home page and turns server JSON into lists of ApkInfo or
 * ApkItem. Each static parse method opens a JSON response, steps down to a fixed key such as data,
 * extra, rows or random, and hands that array to JSONUtil.parseJSONArray. On a JSONException most
 * of them return the empty list they started with. On each instance, image holds a JSON array
 * whose first element gives the picture url and an embedded app, and extra holds a JSON array of
 * apps. reloveAppInfo and getApkInfoList parse these, keep the result in apkInfo and mList, and
 * pass each app through ApkUtils.Compare.
 */
package com.renvanex.firemarket.model;

import android.content.Context;

import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 栏目的首页中的专题对象
 */
public class ApkItem extends AbstractModel<ApkInfo> implements Serializable {
    /**
     * SEMINAR_EXTRA is the array key that parseHomeApkInfoList looks for first, before falling
     * back to rows.
     */
    public static final String SEMINAR_ID = "id";
    public static final String SEMINAR_APP = "app";
    public static final String SEMINAR_IMAGE = "image";
    public static final String SEMINAR_EXTRA = "extra";
    public static final String SEMINAR_TYPE = "type";
    public static final String SEMINAR_TITLE = "title";
    public static final String SEMINAR_INTRO = "intro";
    public static final String HOMEPAGE_TYPE = "homepage_type";
    /**
     * id
     */
    private String id;
    /**
     *  app id
     */
    private int app;
    /**
     * 专题类型
     */
    private int type;
    /**
     * 专题标题
     */
    private String title;
    /**
     * 专题介绍
     */
    private String intro;
    /**
     * Raw JSON array text; getImage and reloveAppInfo both read the url of its first element.
     */
    private String image;
    /**
     * Filled by reloveAppInfo from the first image element's url, or set directly through
     * setImageUrl.
     */
    private String imageUrl;
    /**
     *app信息，json数据
     */
    private String extra;
    /**
     * 排序
     */
    private int order;
    /**
     * 创建时间
     */
    private long ctime;
    private int flags;
    /**
     * Cache filled by the first getApkInfoList call; later calls return it as is, even if extra
     * has changed since.
     */
    private List<ApkInfo> mList;
    /**
     * Set by reloveAppInfo or setApkInfo; once it is non-null, reloveAppInfo returns at once
     * without reparsing image.
     */
    private ApkInfo apkInfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

    public int getApp() {
        return app;
    }

    public void setApp(int app) {
        this.app = app;
    }

    public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	/**
	 * Parses image again on every call instead of caching; returns null when image is not a JSON
	 * array or the array is empty, otherwise the first element's url, e.g. [{"url":"a.png"}] gives
	 * a.png.
	 */
	public String getImage() {
		String resultImage=null;
		JSONArray imageOjb = null;
		try {
			imageOjb = new JSONArray(image);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(null==imageOjb || imageOjb.length()==0){
			return resultImage;
		}
		// optString yields an empty string, not null, when the first element has no url key.
		JSONObject article = imageOjb.optJSONObject(0);
		resultImage=article.optString("url");
		
		return resultImage;
	}
	/**
	 * 解决app 和 连接
	 */
	public void reloveAppInfo(Context context){
		
		// A resolved apkInfo makes later calls do nothing; a failed parse leaves it null, so the
		// next call tries again.
		if (apkInfo!=null) {
			return;
		}
		JSONArray imageOjb = null;
		try {
			imageOjb = new JSONArray(image);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if(null==imageOjb || imageOjb.length()<=0){
			return;
		}
		try{
			JSONObject temp = imageOjb.optJSONObject(0);
			imageUrl = temp.optString("url");
			// isNull is true both for a missing app key and for an explicit JSON null, so either
			// case skips resolving the app.
			if (!temp.isNull("app")) {
				String appString = temp.optString("app");
				apkInfo = ApkInfo.getApkFromJson(appString);
				if (apkInfo!=null) {
					// The value returned by ApkUtils.Compare replaces the freshly parsed object,
					// so apkInfo holds whatever Compare gives back for this context.
					apkInfo =ApkUtils.getInstance(context).Compare(apkInfo);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	
	
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public ApkInfo getApkInfo() {
		return apkInfo;
	}

	public void setApkInfo(ApkInfo apkInfo) {
		this.apkInfo = apkInfo;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
	public Class<ApkInfo> getEntityClass() {
		return null;
	}
	
	/**
	 * Expects {data:{extra:[...]}} and falls back to data.rows when extra is absent; a missing
	 * data object or malformed JSON yields an empty list.
	 */
	public static List<ApkInfo> parseHomeApkInfoList(String json){
		List<ApkInfo> ApkInfoList=new ArrayList<ApkInfo>();
		try {
			JSONObject obj=new JSONObject(json);
			obj=obj.optJSONObject("data");
			if(obj!=null){
				JSONArray extra=obj.optJSONArray(SEMINAR_EXTRA);
				if (extra==null) {
					extra=obj.optJSONArray("rows");
				}
				if(extra!=null) ApkInfoList=JSONUtil.parseJSONArray(extra,ApkInfo.class);
			}
		} catch (JSONException e) {
		}
		return ApkInfoList;
	}
	
	
	/**
	 * Same lookup as the String overload, but on an already extracted data object; a null obj
	 * gives an empty list, while any exception while mapping the array returns null, so callers
	 * must check for null.
	 */
	public static List<ApkInfo> parseHomeApkInfoList(JSONObject obj){
		List<ApkInfo> ApkInfoList=new ArrayList<ApkInfo>();
		if(obj!=null){
			try {
				JSONArray extra=obj.optJSONArray(SEMINAR_EXTRA);
				if (extra==null) {
					extra=obj.optJSONArray("rows");
				}
				if(extra!=null) ApkInfoList=JSONUtil.parseJSONArray(extra,ApkInfo.class);
			} catch (Exception e) {
				ApkInfoList = null;
			}
		}
		return ApkInfoList;
	}
	
	/**
	 * Topic responses keep rows at the top level, not under data.
	 */
	public static List<ApkInfo> parseTopicApkInfoList(String json){
		List<ApkInfo> ApkInfoList=new ArrayList<ApkInfo>();
		try {
			JSONObject obj=new JSONObject(json);
			if(obj!=null){
				JSONArray extra=obj.optJSONArray("rows");
				if(extra!=null) ApkInfoList=JSONUtil.parseJSONArray(extra,ApkInfo.class);
			}
		} catch (JSONException e) {
		}
		return ApkInfoList;
	}
	
	/**
	 * Reads data.rows; any exception, not only JSON errors, leaves the empty list in place.
	 */
	public static List<ApkInfo> parseSearchApkInfoList(String jsonStr){
		List<ApkInfo> ApkInfoList=new ArrayList<ApkInfo>();
		try {
			JSONObject obj=new JSONObject(jsonStr);
			obj=obj.optJSONObject("data");
			if(obj!=null){
				JSONArray extra=obj.optJSONArray("rows");
				if(extra!=null) ApkInfoList=JSONUtil.parseJSONArray(extra,ApkInfo.class);
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}
		return ApkInfoList;
	}
	
	//解析分类
	public static List<ApkInfo> parseSearchClassList(String jsonStr){
		// Reads data.catecommend.rows; any failure on the way, including a missing data or
		// catecommend object, is swallowed and the empty list is returned.
		List<ApkInfo> ApkInfoList=new ArrayList<ApkInfo>();
		try {
			JSONObject obj=new JSONObject(jsonStr);
			obj=obj.optJSONObject("data");
			JSONObject obj0=obj.optJSONObject("catecommend");
			if(obj!=null){
				JSONArray extra=obj0.optJSONArray("rows");
				if(extra!=null) ApkInfoList=JSONUtil.parseJSONArray(extra,ApkInfo.class);
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}
		return ApkInfoList;
	}
	
	//解析搜索随机推荐
	public static List<ApkInfo> parseSearchRecommApkInfoList(String jsonStr){
		// Reads the random array under data.
		List<ApkInfo> ApkInfoList=new ArrayList<ApkInfo>();
		try {
			JSONObject obj=new JSONObject(jsonStr);
			obj=obj.optJSONObject("data");
			if(obj!=null){
				JSONArray extra=obj.optJSONArray("random");
				if(extra!=null) ApkInfoList=JSONUtil.parseJSONArray(extra,ApkInfo.class);
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}
		return ApkInfoList;
	}
	
	//解析专题列表
	public static List<ApkItem> parseTopicInfoList(String jsonStr){
		// Produces ApkItem objects from data.rows; each item's apps are resolved later through
		// reloveAppInfo or getApkInfoList.
		List<ApkItem> ApkInfoList=new ArrayList<ApkItem>();
		try {
			JSONObject obj=new JSONObject(jsonStr);
			obj=obj.optJSONObject("data");
			if(obj!=null){
				JSONArray extra=obj.optJSONArray("rows");
				if(extra!=null) ApkInfoList=JSONUtil.parseJSONArray(extra,ApkItem.class);
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}
		return ApkInfoList;
	}
	
	public static  List<ApkInfo> parseRecommApkInfoList(String jsonStr){
		List<ApkInfo> ApkInfoList=new ArrayList<ApkInfo>();
		try {
			JSONObject obj=new JSONObject(jsonStr);
			if(obj!=null){
				// Here data itself is the array, unlike the other parsers where data is an object.
				JSONArray extra=obj.optJSONArray("data");
				if(extra!=null) ApkInfoList=JSONUtil.parseJSONArray(extra,ApkInfo.class);
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}
		return ApkInfoList;
	}
	
	/**
	 * Takes a bare JSON array of topics with no data wrapper.
	 */
	public static List<ApkItem> parse2List(String json){
		List<ApkItem> ApkInfoList=new ArrayList<ApkItem>();
		try {
			JSONArray obj=new JSONArray(json);
			if(obj!=null){
				ApkInfoList=JSONUtil.parseJSONArray(obj,ApkItem.class);
			}
		} catch (JSONException e) {
		}
		return ApkInfoList;
	}
	
	/**
	 * Builds mList only on the first call: each app parsed from extra is passed through
	 * ApkUtils.Compare with the given context, and the list is reused afterwards, so only the
	 * first call's context is applied.
	 */
	public List<ApkInfo> getApkInfoList(Context mContext){
		if (mList==null) {
			mList=new ArrayList<ApkInfo>();
			List<ApkInfo> parseExtra2List = parseExtra2List();
			if (parseExtra2List!=null&&parseExtra2List.size()>0) {
				for (int i = 0; i < parseExtra2List.size(); i++) {
					mList.add(ApkUtils.getInstance(mContext).Compare(parseExtra2List.get(i)));
				}
			}
		}
		return mList;
	}
	
	/**
	 * A null extra gives an empty list without parsing; malformed extra also gives an empty list,
	 * because the JSONException is swallowed.
	 */
	public List<ApkInfo> parseExtra2List(){
		List<ApkInfo> ApkInfoList=new ArrayList<ApkInfo>();
		try {
			if (getExtra()==null) {
				return ApkInfoList;
			}
			JSONArray obj=new JSONArray(getExtra());
			if(obj!=null){
				ApkInfoList=JSONUtil.parseJSONArray(obj,ApkInfo.class);
			}
		} catch (JSONException e) {
		}
		return ApkInfoList;
	}
	
	
	/**
	 * Same as parseExtra2List, but maps each element to NecApkInfo.
	 */
	public List<NecApkInfo> parseExtra2NecList(){
		List<NecApkInfo> ApkInfoList=new ArrayList<NecApkInfo>();
		try {
			if (getExtra()==null) {
				return ApkInfoList;
			}
			JSONArray obj=new JSONArray(getExtra());
			if(obj!=null){
				ApkInfoList=JSONUtil.parseJSONArray(obj,NecApkInfo.class);
			}
		} catch (JSONException e) {
		}
		return ApkInfoList;
	}

	
	public static ApkItem parseApkItem(JSONObject json){
		return JSONUtil.parseJSONObject(json, ApkItem.class);
	}
	
	/**
	 * Two items are equal when both carry an apkInfo with the same getApp_pname value; otherwise
	 * the superclass comparison decides.
	 */
	@Override
	public boolean equals(Object o) {
		ApkItem info1 = (ApkItem) o;
		if (info1.apkInfo!=null&&apkInfo!=null&&info1.apkInfo.getApp_pname().equals(apkInfo.getApp_pname())) {
			return true;
		}else {
			return super.equals(o);
		}
	}
	
}
