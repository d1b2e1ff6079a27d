package com.renvanex.firemarket.acitvity.userinfo;

import static com.renvanex.firemarket.UserSteps.dialog;
import static com.renvanex.firemarket.UserSteps.next;
import static com.renvanex.firemarket.UserSteps.open;
import static com.renvanex.firemarket.UserSteps.signedIn;
import static com.renvanex.firemarket.UserSteps.tap;
import static com.renvanex.firemarket.UserSteps.texts;
import static com.renvanex.firemarket.UserSteps.toast;
import static com.renvanex.firemarket.UserSteps.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.StartProgram;
import com.renvanex.firemarket.UserSteps;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.view.GiftModuleView;
import com.renvanex.market.R;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.MarketServer;

/** Gifts: the gift list (link GL), claiming, the detail screen, my gifts and the home gift module. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {
    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        server = UserSteps.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The gift list, as link "GL" opens it, once its first page is shown. */
    private ListView giftList() throws Exception {
        Activity gifts = open(FhGameGiftActivity.class);
        ListView list = gifts.findViewById(R.id.fh_list_view);
        assertTrue(waitFor(() -> list.getChildCount() > 0));
        return list;
    }

    private static View row(ViewGroup list, String giftName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(giftName)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + giftName + " in" + texts(list));
    }

    private static TextView button(ViewGroup list, String giftName) {
        return row(list, giftName).findViewById(R.id.fh_gift_get_button);
    }

    @Test
    public void claimTwoGiftsAndFindThemInMyGifts() throws Exception {
        signedIn("player01", "secret1");
        ListView list = giftList();
        tap(button(list, "御剑江湖新手礼包"));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("YJ-7Q2K-91"));
        dialog().dismiss();
        assertEquals("使用", button(list, "御剑江湖新手礼包").getText().toString());
        tap(button(list, "星星消除体力礼包"));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("XX-1001"));
        dialog().dismiss();

        Activity center = open(FhUserInfoActivity.class);
        assertTrue(waitFor(() -> "2".contentEquals(((TextView) center.findViewById(R.id.fh_useringo_gift_count_layout)).getText())));
        tap(center, R.id.fh_useringo_text_layout);
        Activity mine = open(next());
        ListView myList = mine.findViewById(R.id.fh_list_view);
        assertTrue(waitFor(() -> myList.getChildCount() == 2));
        tap(button(myList, "星星消除体力礼包"));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("XX-1001"));
    }

    @Test
    public void claimingNeedsSignInAndAGiftWithoutCodesCannotBeClaimed() throws Exception {
        ListView list = giftList();
        tap(button(list, "御剑江湖公测礼包"));
        assertEquals("请先登录再领取礼包", toast());
        Intent login = next();
        assertEquals(FhLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(FhLoginActivity.GIFT_FLAG, login.getIntExtra("flag", 0));

        signedIn("player01", "secret1");
        list = giftList();
        claimOnAnotherDevice("3", "2"); // its only code goes while the list is open
        tap(button(list, "御剑江湖公测礼包"));
        assertEquals("礼包已领完", toast());
        assertEquals("已领完", button(list, "御剑江湖公测礼包").getText().toString());
        assertFalse(button(list, "御剑江湖公测礼包").isEnabled());
    }

    private void claimOnAnotherDevice(String appid, String gid) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/api").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("User-Agent", "Market|1.0|other|Android OS|35|CN|official|otherdevice");
        try (OutputStream o = c.getOutputStream()) {
            o.write(("Gift-getCode=" + URLEncoder.encode("[\"" + appid + "\",\"" + gid + "\"]", "UTF-8") + "&v=x").getBytes(UTF_8));
        }
        assertEquals(0, new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8)).getInt("code"));
    }

    @Test
    public void theNextPageLoadsWhenTheListIsScrolledToItsEnd() throws Exception {
        for (int i = 5; i <= 8; i++) {
            server.data().getJSONArray("gifts").put(new JSONObject().put("gid", "" + i).put("appid", "8").put("gift_name", "龙之远征礼包" + i)
                    .put("gift_rule", "").put("gift_usage", "").put("gift_intro", "龙蛋x" + i).put("stime", 1433000000).put("etime", 1438000000)
                    .put("codes", new org.json.JSONArray().put("LZ-" + i)));
        }
        ListView list = giftList();
        assertEquals(6 + 1, list.getAdapter().getCount()); // a page of 6 and the footer
        list.setSelection(list.getAdapter().getCount() - 1);
        StartProgram.run(100);
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 8 + 1));
        assertTrue(UserSteps.log(server).contains("api Gift-get [\"0\",\"2\",\"6\"]"));
    }

    @Test
    public void detailClaimsCopiesTheCodeAndListsTheAppsOtherGifts() throws Exception {
        signedIn("player01", "secret1");
        ListView list = giftList();
        list.performItemClick(row(list, "御剑江湖新手礼包"), 0, 0);
        Activity detail = open(next());
        assertTrue(waitFor(() -> texts(detail.findViewById(R.id.fh_gift_list)).contains("御剑江湖公测礼包")));
        assertFalse(texts(detail.findViewById(R.id.fh_gift_list)).contains("御剑江湖新手礼包"));
        assertTrue(texts(detail.getWindow().getDecorView()).contains("进入游戏-设置-兑换码"));
        tap(detail, R.id.fh_gift_get_button);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("YJ-7Q2K-91"));
        tap(dialog().findViewById(R.id.fh_copy_btn));
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("YJ-7Q2K-91", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("使用", ((TextView) detail.findViewById(R.id.fh_gift_get_button)).getText().toString());
    }

    @Test
    public void myGiftsSaysSoWhenThereAreNone() throws Exception {
        signedIn("player01", "secret1");
        Activity mine = open(FhMyGameGiftActivity.class);
        assertTrue(waitFor(() -> texts(mine.getWindow().getDecorView()).contains("暂无礼包")));
    }

    @Test
    public void homeGiftModuleClaimsTheAppsFirstGift() throws Exception {
        signedIn("player01", "secret1");
        Activity main = open(BfMarketMainActivity.class);
        assertTrue(waitFor(() -> main.findViewById(R.id.listview) != null && ((ListView) main.findViewById(R.id.listview)).getCount() > 3));
        ListView home = main.findViewById(R.id.listview);
        GiftModuleView module = null;
        for (int i = 0; i < home.getCount() && module == null; i++) {
            home.setSelection(i);
            StartProgram.run(100);
            module = find(home, GiftModuleView.class);
        }
        assertNotNull(module);
        TextView get = module.findViewById(R.id.fh_recommand_gift_get_button);
        String name = ((TextView) module.findViewById(R.id.fh_recommand_gift_app_name)).getText().toString();
        tap(get);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("激活码"));
        assertEquals("使用", get.getText().toString());
        assertTrue(UserSteps.log(server).contains("api Gift-getCode"));
        assertTrue(name.length() > 0);
    }

    private static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) {
            return c.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), c);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
