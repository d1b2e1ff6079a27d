/*
 * Holds one home-page or topic entry read from JSON, and offers static parsers that pull app lists
 * out of several server response shapes. Each static parser builds a JSONObject or JSONArray from
 * the raw string and follows a fixed key path (data.extra or data.rows, rows, data.rows,
 * data.random, or data). It passes the array it finds to JsonParser.parseList with the target
 * class. When the string does not parse or the key is missing, it returns the empty list it
 * created first. The instance methods treat the stored image and extra strings as JSON arrays and
 * expand them on demand.
 */
package com.renvanex.market.model;

import com.renvanex.market.comm.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkItem extends AbstractModel<ApkInfo> implements Serializable {

    public static final String HOMEPAGE_TYPE = "homepage_type";//首页类型
    
    /**
     * The SEMINAR_ constants name the JSON keys id, app, type, title, intro, image and extra,
     * which match the fields below; order, ctime and flags have no key constant here.
     */
    public static final String SEMINAR_ID = "id";
    public static final String SEMINAR_APP = "app";
    public static final String SEMINAR_TYPE = "type";
    public static final String SEMINAR_TITLE = "title";
    public static final String SEMINAR_INTRO = "intro";
    public static final String SEMINAR_IMAGE = "image";
    public static final String SEMINAR_EXTRA = "extra";
    
    private String id;
    private int app;
    private int type;
    private String title;
    private String intro;
    /**
     * Holds a JSON array string rather than a plain URL; getImage extracts the URL from it.
     */
    private String image;
    /**
     * Holds a JSON array string of app objects, expanded by parseExtra2List or parseExtra2NecList.
     */
    private String extra;
    private int order;
    private long ctime;
    private int flags;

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
     * Parses the stored string as a JSON array and returns the url of its first element, so
     * [{"url":"a.png"},{"url":"b.png"}] yields "a.png". An empty array, or a string that is not a
     * JSON array, gives null, and a first object without url gives an empty string.
     */
    public String getImage() {
        try {
            try {
                JSONArray imageArray = new JSONArray(image);
                String sr = null;
                if (imageArray != null && imageArray.length() != 0) {
                    JSONObject imageObject = imageArray.optJSONObject(0);
                    sr = imageObject.optString("url");
                }
                return sr;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } finally {
        }
        return null;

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
     * Expects {"data":{...}} and prefers data.extra, reading data.rows only when extra is absent
     * or not an array. For example, {"data":{"extra":[],"rows":[...]}} ignores rows, because an
     * empty extra array still counts as present.
     */
    public static List<ApkInfo> parseHomeApkInfoList(String jsonStr) {
        List<ApkInfo> rst = new ArrayList<ApkInfo>();
        try {
            JSONObject jObject = new JSONObject(jsonStr);
            JSONObject dataObject = jObject.optJSONObject("data");

            if (dataObject != null) {
                JSONArray rows = dataObject.optJSONArray("extra");
                if (rows == null) {
                    rows = dataObject.optJSONArray("rows");
                }

                if (rows != null) {
                    rst = JsonParser.parseList(rows, ApkInfo.class);
                }

            }
        } catch (JSONException e) {
        } finally {
        }
        return rst;
    }

    /**
     * Unlike the other parsers, reads rows from the top level of the object, not from under data.
     */
    public static List<ApkInfo> parseTopicApkInfoList(String jsonStr) {
        List<ApkInfo> rst = new ArrayList<ApkInfo>();
        try {
            JSONObject jObject = new JSONObject(jsonStr);

            if (jObject != null) {
                JSONArray rows = jObject.optJSONArray("rows");

                if (rows != null) {
                    rst = JsonParser.parseList(rows, ApkInfo.class);
                }
            }
        } catch (JSONException e) {
        } finally {
        }
        return rst;
    }
    

    /**
     * Reads data.rows, and also catches any other Exception, so a failure inside JsonParser
     * likewise ends in the empty list.
     */
    public static List<ApkInfo> parseSearchApkInfoList(String jsonStr) {
        List<ApkInfo> rst = new ArrayList<ApkInfo>();
        try {
            JSONObject jObject = new JSONObject(jsonStr);
            JSONObject dataObject = jObject.optJSONObject("data");

            if (dataObject != null) {
                JSONArray rows = dataObject.optJSONArray("rows");
                if (rows != null) {
                    rst = JsonParser.parseList(rows, ApkInfo.class);
                }
            }
        } catch (JSONException e) {
        } catch (Exception e) {
          
        }
        return rst;
    }
    /**
     * Same shape as the search parser but reads the data.random array.
     */
    public static List<ApkInfo> parseSearchRecommApkInfoList(String jsonStr) {
        List<ApkInfo> rst = new ArrayList<ApkInfo>();
        try {
            JSONObject jObject = new JSONObject(jsonStr);
            JSONObject dataObject = jObject.optJSONObject("data");
            
            if (dataObject != null) {
                JSONArray rows = dataObject.optJSONArray("random");
                if (rows != null) {
                    rst = JsonParser.parseList(rows, ApkInfo.class);
                }
            }
        } catch (JSONException e) {
        } catch (Exception e) {
            
        }
        return rst;
    }

    /**
     * Returns whole ApkItem entries from data.rows; each entry's extra can then be expanded with
     * parseExtra2List.
     */
    public static List<ApkItem> parseTopicInfoList(String jsonStr) {
        List<ApkItem> rst = new ArrayList<ApkItem>();
        try {
            JSONObject jObject = new JSONObject(jsonStr);
            JSONObject dataObject = jObject.optJSONObject("data");

            if (dataObject != null) {
                JSONArray rows = dataObject.optJSONArray("rows");
                if (rows != null) {
                    rst = JsonParser.parseList(rows, ApkItem.class);
                }
            }
        } catch (JSONException e) {
        } catch (Exception e) {
          
        }
        return rst;
    }

    /**
     * Here the top-level data value must itself be the array of apps; an object under data yields
     * the empty list.
     */
    public static List<ApkInfo> parseRecommApkInfoList(String jsonStr) {
        List<ApkInfo> rst = new ArrayList<ApkInfo>();
        try {
            JSONObject jObject = new JSONObject(jsonStr);
            if (jObject != null) {
                JSONArray rows = jObject.optJSONArray("data");
                if (rows != null) {
                    rst = JsonParser.parseList(rows, ApkInfo.class);
                }
            }
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return rst;
    }
    
    /**
     * The whole string must be a JSON array of item objects; on success parseList's result is
     * returned directly in place of rst.
     */
    public static List<ApkItem> parse2List(String jsonStr){
    	List<ApkItem> rst = new ArrayList<ApkItem>();
        try {            
            JSONArray jarray = new JSONArray(jsonStr);
            if (jarray != null) {
            	return JsonParser.parseList(jarray, ApkItem.class);                
            }
        } catch (JSONException e) {
        } finally {
        }
        return rst;
    }
    
    /**
     * Parses the extra string as a JSON array of ApkInfo objects; an unparsable extra gives an
     * empty list.
     */
    public List<ApkInfo> parseExtra2List(){
    	List<ApkInfo> rst = new ArrayList<ApkInfo>();
        try {            
            JSONArray jarray = new JSONArray(getExtra());
            if (jarray != null) {
            	return JsonParser.parseList(jarray, ApkInfo.class);                
            }
        } catch (JSONException e) {
        } finally {
        }
        return rst;
    }
    
    /**
     * Same as parseExtra2List, but builds NecApkInfo objects from the same array.
     */
    public List<NecApkInfo> parseExtra2NecList(){
    	List<NecApkInfo> rst = new ArrayList<NecApkInfo>();
        try {            
            JSONArray jarray = new JSONArray(getExtra());
            if (jarray != null) {
            	return JsonParser.parseList(jarray, NecApkInfo.class);                
            }
        } catch (JSONException e) {
        } finally {
        }
        return rst;
    }    
    
    /**
     * Maps a single already-parsed object, for callers that walk a JSON array themselves.
     */
    public static ApkItem parseApkItem(JSONObject jobect){
    	return JsonParser.parseObject(jobect, ApkItem.class);
    }
}
