/*
 * Base activity that attaches an image-loader PauseOnScrollListener to listView on every onResume,
 * so by default loading pauses during flings but not during slow scrolls; subclasses must assign
 * listView before onResume for it to take effect.
 */
package com.renvanex.firemarket.acitvity;

import android.os.Bundle;

import com.renvanex.firemarket.view.GrapeGridview;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public class AbsListViewBaseActivity extends BaseActivity {

    protected static final String STATE_PAUSE_ON_SCROLL = "STATE_PAUSE_ON_SCROLL";
    protected static final String STATE_PAUSE_ON_FLING = "STATE_PAUSE_ON_FLING";

    protected GrapeGridview listView;
    protected boolean pauseOnScroll = false;
    protected boolean pauseOnFling = true;
    protected boolean mIsShowAnim;

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the pause flags saved in onSaveInstanceState, falling back to the same defaults
        // as the field initialisers.
        pauseOnScroll = savedInstanceState.getBoolean(STATE_PAUSE_ON_SCROLL, false);
        pauseOnFling = savedInstanceState.getBoolean(STATE_PAUSE_ON_FLING, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // mIsShowAnim stays true from onResume until onStop resets it.
        mIsShowAnim = true;
        applyScrollListener();
    }

    private void applyScrollListener() {
        // While listView is still null nothing is attached, and no listener is set until the next
        // onResume.
        if (listView != null) {
            listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                    pauseOnScroll, pauseOnFling));
        }
    }

	@Override
	protected void onStop() {
		super.onStop();
		mIsShowAnim = false;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PAUSE_ON_SCROLL, pauseOnScroll);
        outState.putBoolean(STATE_PAUSE_ON_FLING, pauseOnFling);
    }

}
