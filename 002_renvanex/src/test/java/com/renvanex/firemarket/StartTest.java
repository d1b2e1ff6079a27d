package com.renvanex.firemarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
            // each tab, then back to the first three: each shows its content again
            for (int j = 0; j < 7; j++) {
                tabs.getTabWidget().getChildAt(j % 4).performClick();
                StartProgram.run(j < 4 ? 3000 : 300);
                assertTrue("tab " + j % 4 + " is blank", DeviceHost.texts(main.findViewById(R.id.realtabcontent)).length() > 0);
            }
            // a chart's row still opens its app's page
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            CatSearchSteps.tap(main, "泡泡龙");
            assertEquals(ApkDetailsActivity.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLaterSingleBackPressKeepsTheMainScreen() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            Activity main = CatSearchSteps.startMain(server);
            // "press again to exit" holds for 2 s of the clock (a java.util.Timer), then a press is a first one again
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Thread.sleep(2500);
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            Thread.sleep(2500);
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(main.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void tabsShowTheirContentAfterTheMainScreenIsRecreated() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            CatSearchSteps.useServer(server);
            Robolectric.buildActivity(BFLoadingActivity.class).setup();
            Intent next = StartProgram.waitForStart(BfMarketMainActivity.class);
            ActivityController<BfMarketMainActivity> screen = Robolectric.buildActivity(BfMarketMainActivity.class, next).setup();
            CatSearchSteps.tab(screen.get(), 0, "新游首发");
            CatSearchSteps.tab(screen.get(), 1, "休闲益智");
            CatSearchSteps.tab(screen.get(), 2, "泡泡龙"); // a row of the chart (飙升榜 is the layout's own label)
            CatSearchSteps.tab(screen.get(), 3, "应用卸载");
            // as on rotation: the tabs' fragments come back with the new activity and make their views again
            Activity main = screen.recreate().get();
            CatSearchSteps.tab(main, 0, "新游首发");
            CatSearchSteps.tab(main, 1, "休闲益智");
            CatSearchSteps.tab(main, 2, "泡泡龙");
        } finally {
            server.stop();
        }
    }
}
