package com.renvanex.firemarket.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.FhGiftVO;
import com.renvanex.firemarket.model.NecApkInfo;
import com.renvanex.firemarket.model.Picture;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The mapping every list screen rests on: each JSON key goes to the same-named setter, the value
 * converted to the setter's parameter type; a String setter receives a nested array or object as
 * its JSON text; missing, null or unconvertible keys leave the field as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONUtilTest {

    @Test
    public void keysGoToSameNamedSettersWithTheirTypes() {
        ApkInfo info = JSONUtil.parseJSONObject("{\"app_name\":\"Fire\",\"appid\":\"12\",\"version_code\":7,"
                + "\"version_name\":2,\"app_vote_show\":\"4.5\",\"data_update_time\":1400000000123,"
                + "\"is_official\":1,\"has_ad\":0,\"wififlag\":1,\"wifiFlag\":3}", ApkInfo.class);
        assertEquals("Fire", info.getApp_name());
        assertEquals(12, info.getAppid());
        assertEquals(7, info.getVersion_code());
        assertEquals("2", info.getVersion_name());
        assertEquals(4.5f, info.getApp_vote_show(), 0f);
        assertEquals(1400000000123L, info.getData_update_time());
        assertTrue(info.getIs_official());
        assertTrue(info.getHas_ad()); // the model's own setter inverts 0
        assertTrue(info.isWififlag());
        assertEquals(3, info.getWifiFlag());
    }

    @Test
    public void nestedJsonReachesStringSettersAsText() throws Exception {
        ApkInfo info = JSONUtil.parseJSONObject("{\"official_desc\":[\"a\",\"b\"],"
                + "\"review\":{\"title\":\"T\",\"content\":\"C\"},\"tags\":{\"3\":\"x\"},"
                + "\"gift\":[{\"gid\":\"g1\",\"state\":true,\"app\":{\"appid\":5,\"app_name\":\"G\"}}]}", ApkInfo.class);
        assertEquals(":a\n:b", info.getOfficial_desc());
        assertEquals("T", info.getReview_title());
        assertEquals("C", info.getContent());
        assertEquals("x", info.getTags().get(3));
        FhGiftVO gift = info.getGiftList().get(0);
        assertEquals("g1", gift.getGid());
        assertTrue(gift.isState());
        // an object for a bean-typed setter is filled by the same rules
        assertEquals(5, gift.getApp().getAppid());
        assertEquals("G", gift.getApp().getApp_name());

        Picture picture = JSONUtil.parseJSONObject(new JSONObject("{\"app\":{\"app_name\":\"P\"}}"), Picture.class);
        assertEquals("P", new JSONObject(picture.getApp()).getString("app_name"));
    }

    @Test
    public void missingNullAndUnconvertibleKeysKeepDefaults() {
        ApkInfo info = JSONUtil.parseJSONObject("{\"app_name\":null,\"app_update_time\":null,"
                + "\"version_code\":\"abc\",\"no_such_key\":1,\"app_pname\":\"p\"}", ApkInfo.class);
        assertEquals("p", info.getApp_pname());
        assertEquals(-2, info.getAppid());
        assertNull(info.getApp_name());
        assertEquals("", info.getApp_update_time());
        assertEquals(0, info.getVersion_code());
    }

    @Test
    public void arraysBadTextAndCode() {
        List<NecApkInfo> list = JSONUtil.parseJSONArray("[{\"app_name\":\"A\",\"title\":\"T\"},2,{\"app_name\":\"B\"}]",
                NecApkInfo.class);
        assertEquals(2, list.size());
        assertEquals("A", list.get(0).getApp_name());
        assertEquals("T", list.get(0).getTitle());
        assertTrue(JSONUtil.parseJSONArray("not json", ApkInfo.class).isEmpty());
        assertNull(JSONUtil.parseJSONObject("not json", ApkInfo.class));
        assertEquals(2005, JSONUtil.getJSONCode("{\"code\":2005,\"data\":\"x\"}"));
        assertEquals(-1, JSONUtil.getJSONCode("10001"));
        assertFalse(JSONUtil.getFhGiftInfoVO("[{\"gid\":\"g\"}]").isEmpty());
    }
}
