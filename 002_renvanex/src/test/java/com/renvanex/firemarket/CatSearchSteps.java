package com.renvanex.firemarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.market.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.MarketServer;

/** What a user does in the category, chart and search tests: start the program, tap, type, pull up. */
class CatSearchSteps {

    /** The host's network: Wi-Fi, mobile data, or none. */
    static void network(Integer type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** On Wi-Fi, against the server. */
    static void useServer(MarketServer server) {
        network(ConnectivityManager.TYPE_WIFI);
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setPrefrence("server_url", server.base() + "/api");
    }

    /** Launcher to main screen on Wi-Fi, against the server. */
    static Activity startMain(MarketServer server) throws Exception {
        useServer(server);
        Robolectric.buildActivity(BFLoadingActivity.class).setup();
        Intent next = StartProgram.waitForStart(BfMarketMainActivity.class);
        return Robolectric.buildActivity(BfMarketMainActivity.class, next).setup().get();
    }

    static void tab(Activity main, int i, String shows) throws Exception {
        ((TabHost) main.findViewById(R.id.fragmentTabhost)).getTabWidget().getChildAt(i).performClick();
        waitFor(() -> texts(main).contains(shows));
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(Check done) throws Exception {
        for (int i = 0; !done.done(); i++) {
            if (i == 100) {
                throw new AssertionError("not reached in time");
            }
            StartProgram.run(100);
        }
    }

    /** The screen the last tap started, with the intent the program gave it. */
    static Activity next() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        if (next == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(c, next).setup().get();
        StartProgram.run(300);
        return a;
    }

    static String texts(Activity a) {
        StringBuilder b = new StringBuilder();
        texts(a.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append('|').append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Taps the shown text: the nearest clickable view, or the list row holding it. */
    static void tap(Activity a, String text) throws Exception {
        View v = find(a.getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("not shown: " + text + " in " + texts(a));
        }
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                break;
            }
            if (c.hasOnClickListeners()) {
                c.performClick();
                break;
            }
        }
        StartProgram.run(300);
    }

    static void tapId(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        StartProgram.run(300);
    }

    /** The list on screen (of the shown pager page). */
    static PullToRefreshListView list(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof PullToRefreshListView && v.getGlobalVisibleRect(new android.graphics.Rect())) {
            return (PullToRefreshListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                PullToRefreshListView f = list(((ViewGroup) v).getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The number of rows the list on screen shows from its adapter (not its headers and footers), -1 before it has one. */
    static int rows(Activity a) {
        PullToRefreshListView p = list(a.getWindow().getDecorView());
        android.widget.ListAdapter adapter = p == null ? null : p.getRefreshableView().getAdapter();
        return adapter instanceof android.widget.HeaderViewListAdapter
                ? ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter().getCount() : -1;
    }

    /** Scrolls the list on screen to its end. */
    static PullToRefreshListView toEnd(Activity a) throws Exception {
        PullToRefreshListView p = list(a.getWindow().getDecorView());
        ListView lv = p.getRefreshableView();
        for (int i = 0; i < 50 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) {
            lv.scrollListBy(lv.getHeight());
            StartProgram.run(100);
        }
        return p;
    }

    /** Scrolls the list on screen to its end and drags it up, as a user asks for the next page. */
    static void pullUp(Activity a) throws Exception {
        PullToRefreshListView p = toEnd(a);
        long t = SystemClock.uptimeMillis();
        float x = p.getWidth() / 2f, y = p.getHeight() - 10;
        float[] ys = {y, y - 30, y - 200, y - 200};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            p.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], x, ys[i], 0));
        }
        StartProgram.run(1500);
    }

    /** Adds n games named name0, name1 … in 休闲益智/消除, the later ones with fewer downloads. */
    static void addGames(MarketServer server, String name, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            server.addApp(new JSONObject().put("appid", 100 + i).put("app_pname", "com.example.more" + i).put("app_name", name + i)
                    .put("version_code", 1).put("version_name", "1.0").put("app_category", "21").put("sid", "211")
                    .put("app_down", 1000 * (n - i)).put("rise", n - i).put("app_vote_show", 3.0).put("tags", new JSONObject())
                    .put("app_update_time", "2015-01-01").put("app_des", "<p>" + name + i + "</p>"));
        }
    }

    /** The API calls the server got, one a line ("Category-getSubApp [\"211\",\"1\",\"20\"]"). */
    static String calls(MarketServer server) throws Exception {
        try (java.io.InputStream in = new java.net.URL(server.base() + "/log").openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replaceAll("(?m)^\\d+ api ", "");
        }
    }

    /** Each part is shown, after the one before it. */
    static void inOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            int i = text.indexOf(part, at);
            if (i < 0) {
                throw new AssertionError(part + " not shown after " + text.substring(0, at) + " in " + text);
            }
            at = i + part.length();
        }
    }

    /** The view with the id in the list row that shows the text. */
    static View inRow(Activity a, String text, int id) {
        View v = find(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
