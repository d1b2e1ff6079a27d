package com.renvanex.firemarket;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part, named in robolectric.properties for every test: Robolectric's own TabHost
 * shadow keeps the tabs out of the TabWidget, so the main screen finds no tab views. These empty
 * shadows take its place and let the framework's TabHost run as on a device.
 */
public class RealTabHost {
    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
