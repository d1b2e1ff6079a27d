/*
 * Holds one picture entry (image url, link, intro text, an integer type and a list of category
 * recommendations), with two static parsers that turn a raw JSON response string into lists
 * through JsonParser.parseList. parsePicList reads an "image" array nested in a "data" object,
 * while parseCateRecList expects "data" itself to be an array. Both parsers return an empty,
 * non-null list when the string is not valid JSON or the expected keys are absent.
 */
package com.renvanex.market.model;

import com.renvanex.market.comm.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Picture extends AbstractModel<Picture> {
    private String url;
    private String link;
    private String intro;

    public static final String TYPE = "type";
    public static final String HOMEPAGE_TYPE = "homepage_type";

    private int type;
    /**
     * Set only through setCateRec. Neither parser shown here assigns it directly.
     */
    private List<CateRec> mCateRecList;

    public static final String PICTURE_LINEK = "link";
    public static final String PICTURE_INTRO = "intro";
    public static final String PICTURE_URL = "url";
    public static final String PICTURE_CATE = "cate";

    @Override
    public Class<Picture> getEntityClass() {
        return null;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getIntro() {
        return intro;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    /**
     * A malformed response, a missing "data" object or a missing "image" array all return the
     * empty list created first, so callers can iterate without a null check.
     */
    public static List<Picture> parsePicList(String response) {
        List<Picture> picList = new ArrayList<Picture>();
        JSONObject obj = null;
        try {
            // optJSONObject yields null instead of throwing when "data" is missing or is not an
            // object. Only the JSONObject constructor can throw here.
            obj = new JSONObject(response).optJSONObject("data");
        } catch (JSONException e1) {

        }

        if (obj != null) {
            JSONArray jsonArray = obj.optJSONArray("image");
            if (jsonArray != null) {
                picList = JsonParser.parseList(jsonArray, Picture.class);
            }
        }
        return picList;
    }

    /**
     * Parses the "data" array of the response into category recommendations.
     */
    public static List<CateRec> parseCateRecList(String response) {
        // Starts empty, so an unparseable response or a "data" value that is not an array returns
        // an empty list rather than null.
        List<CateRec> recordList = new ArrayList<CateRec>();
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONObject(response).optJSONArray("data");
        } catch (JSONException e) {

        }

        if (jsonArray != null) {
            recordList = JsonParser.parseList(jsonArray, CateRec.class);
        }

        return recordList;
    }

    public List<CateRec> getCateRecList() {
        return mCateRecList;
    }

    public void setCateRec(List<CateRec> cateRec) {
        this.mCateRecList = cateRec;
    }
}
