/*
 * Shows a small rotating set of recommended apps taken from a larger list, with a button that
 * swaps in the next set. setList supplies the full list. fillGuessList copies the next three
 * entries into guessList, and updateList hands that list to an ApkListAdapter, building the
 * adapter once, and refreshes it. The change button counts clicks in clickCount. Once the count
 * reaches six it opens a LoadingDialog the first time, and after that it broadcasts a cancel
 * action with a toast. guessList and rotateIndex persist between clicks, so each refresh continues
 * where the last one stopped.
 */
package com.renvanex.market.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.renvanex.market.R;
import com.renvanex.market.apkcontroll.ApkController;
import com.renvanex.market.apkcontroll.BaseApkController;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.ApkListAdapter;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.ui.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class GuessLikeView extends LinearLayout {

    private List<ApkInfo> apkList;
    private ApkListAdapter adapter;
    private BaseApkController apkController;
    private View rootView;
    private PullToRefreshListView listView;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    Context context;
    /**
     * The adapter displays this same list instance. It is cleared and refilled in place and never
     * replaced, so notifyDataSetChanged picks up the new entries.
     */
    List<ApkInfo> guessList;
    private View changeButton;
    int clickCount = 0;
    boolean limitReached;
    /**
     * Position in apkList where the next set of three starts. It is kept across calls and reset to
     * 0 once it reaches the end of the list.
     */
    private int rotateIndex;

    public GuessLikeView(Context context, com.nostra13.universalimageloader.core.ImageLoader imageloader) {
        super(context);
        this.context = context;
        this.imageLoader = imageloader;
        clickCount = 0;
        limitReached = false;
        init();
    }

    public void init() {
        setOrientation(LinearLayout.VERTICAL);
        int paddingLeft = (int) context.getResources()
                .getDimension(R.dimen.apk_detail_card_margin_left);
        int paddingRight = (int) context.getResources()
                .getDimension(R.dimen.apk_detail_card_margin_right);
        setPadding(paddingLeft, 0, paddingRight, 0);
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_guess_like, this, true);
        bindViews(rootView);
    }

    public void bindViews(View rootView) {
        listView = (PullToRefreshListView) rootView.findViewById(R.id.guess_like_listview);
        changeButton = rootView.findViewById(R.id.click_change);
        changeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks one to six rotate the list and raise clickCount from 0 to 6. The seventh
                // click opens the dialog and drops the count to 1, and five more rotations bring
                // it back to 6. From then on every click broadcasts the cancel action, because the
                // count is no longer changed.
                if (clickCount >= 6) {
                    if (limitReached) {
                        Intent intent = new Intent("com.guess.like.cancel");
                        context.sendBroadcast(intent);
                        Toast.makeText(context, context.getString(R.string.guess_like_cancel),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        limitReached = true;
                        clickCount = 1;
                        showDialog(context);
                    }
                } else {
                    // fillGuessList only appends, so the previous entries are removed first.
                    if (guessList != null)
                        guessList.clear();
                    fillGuessList();
                    updateList();
                    clickCount++;
                }
            }
        });
    }

    public void setList(List<ApkInfo> list) {
        this.apkList = list;
    }

    public void updateList() {
        // On the first call the list is filled from apkList, so setList must run before this or
        // the list stays empty.
        if (guessList == null)
            fillGuessList();
        if (apkController == null) {
            apkController = new ApkController(context);
        }
        // The adapter and its download listener are created only once; later calls just recompute
        // the height and notify it.
        if (adapter == null) {
            adapter = new ApkListAdapter(context, guessList, imageLoader, apkController);
            adapter.setGuessLikeMode(true);
            adapter.setHeaderViewCount(((ListView) listView.getRefreshableView()).getHeaderViewsCount());
            adapter.setListView(listView);
            listView.setAdapter(adapter);
            DownloadManager.getInstance(context).addListener(adapter);
        }
        setListViewHeight(listView);
        adapter.notifyDataSetChanged();
    }

    LoadingDialog mDialog;
    private void showDialog(final Context context) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = new LoadingDialog(context, R.style.custom_dialog_style_transparent);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        mDialog.setOnButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.loadmore:
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        // The button press has already set this same state before the dialog
                        // opened, so choosing this button only dismisses the dialog and allows
                        // five more rotations.
                        limitReached = true;
                        clickCount = 1;
                        break;
                    case R.id.cancel:
                        if (mDialog != null) {
                            mDialog.dismiss();
                        }
                        // Sends the same broadcast the change button sends once the limit is
                        // reached again, but without the toast.
                        Intent intent = new Intent("com.guess.like.cancel");
                        context.sendBroadcast(intent);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void fillGuessList() {
        if (guessList == null) {
            guessList = new ArrayList<ApkInfo>();
        }
        // Take the next three apps, wrapping around to the start of the full list
        if (apkList != null)
            if (apkList.size() < 3)
                guessList.addAll(apkList);
            else {
                int size = apkList.size();
                for (int i = 0; i < 3; i++) {
                    // With five apps and rotateIndex 3, the loop adds entries 3 and 4, then wraps
                    // to add entry 0, leaving rotateIndex at 1. The same check resets an index
                    // left past the end after setList supplied a shorter list.
                    if (rotateIndex + 1 > size)
                        rotateIndex = 0;
                    guessList.add(apkList.get(rotateIndex));
                    rotateIndex++;
                }
            }

    }

    public void setListViewHeight(PullToRefreshListView lv) {

    }
}
