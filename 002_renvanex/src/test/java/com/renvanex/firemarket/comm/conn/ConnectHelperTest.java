package com.renvanex.firemarket.comm.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renvanex.firemarket.StartProgram;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.model.ApkCategoryInfo;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String method;
    private int code = Integer.MIN_VALUE;
    private String result;

    private void request(String method, String... args) throws InterruptedException {
        NetWorkAsyn task = new NetWorkAsyn(context);
        task.setMethod(method);
        task.setmResult((m, c, r) -> { this.method = m; code = c; result = r; });
        task.execute(args);
        for (int i = 0; i < 100 && result == null; i++) {
            StartProgram.run(100);
        }
    }

    @Test
    public void requestReachesServerAndReplyIsParsed() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            PreferenceUtil.getInstance(context).setPrefrence("server_url", server.base() + "/api");
            request("Category-getAllCate", "2", "6");
            assertEquals("Category-getAllCate", method);
            assertEquals(0, code);
            List<ApkCategoryInfo> cates = JSONUtil.parseJSONArray(
                    new JSONObject(result).getJSONArray("data"), ApkCategoryInfo.class);
            assertTrue(cates.size() > 0);
            assertTrue(cates.get(0).getCategory_name().length() > 0);
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerGivesCodeMinusOne() throws Exception {
        MarketServer server = MarketServer.start(0);
        server.stop();
        PreferenceUtil.getInstance(context).setPrefrence("server_url", server.base() + "/api");
        request("Home-get");
        assertEquals(-1, code);
        assertEquals("10001", result);
    }
}
