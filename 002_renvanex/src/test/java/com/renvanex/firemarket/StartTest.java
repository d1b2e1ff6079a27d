package com.renvanex.firemarket;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.MarketServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensMainScreenWithFourTabs() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            PreferenceUtil.getInstance(RuntimeEnvironment.getApplication())
                    .setPrefrence("server_url", server.base() + "/api");
            Robolectric.buildActivity(BFLoadingActivity.class).setup();
            Intent next = StartProgram.waitForStart(BfMarketMainActivity.class);
            Activity main = Robolectric.buildActivity(BfMarketMainActivity.class, next).setup().get();
            TabHost tabs = main.findViewById(R.id.fragmentTabhost);
            assertEquals(4, tabs.getTabWidget().getTabCount());
        } finally {
            server.stop();
        }
    }
}
