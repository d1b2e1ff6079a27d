/*
 * Builds a search-results header that summarises the search and, for the matching category, shows
 * a three-column grid of apps and a button that opens ClassyActivity for that category. The
 * constructor inflates the layout and wires the grid to an AppGridAdapter, which is also
 * registered as a DownloadManager listener until release removes it. bindSearchInfo then supplies
 * the keyword, result count and category ids that the title, summary and more button read.
 * updateApkList swaps the grid's data. An empty app list hides the title, more button and grid but
 * leaves the summary in place.
 */
package com.renvanex.market.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.acitvity.ClassyActivity;
import com.renvanex.market.apkcontroll.BaseApkController;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.AppGridAdapter;
import com.renvanex.market.model.ApkInfo;

import java.util.List;

public class SearchRecHeadView extends LinearLayout {
    View headerView;
    private TextView titleView;
    private TextView summaryView;
    private TextView moreButton;
    List<ApkInfo> apkList;
    private LinearLayout gridContainer;
    private LinearLayout moreContainer;
    Context context;

    private LayoutInflater inflater;
    private com.nostra13.universalimageloader.core.ImageLoader imageLoader;
    private BaseApkController apkController;
    private AppGridAdapter adapter;
    private myGridView gridView;
    int resultCount;
    String keyword;
    String sourceId;
    String categoryId;
    String title;
    String categoryTitle;
    int showMore;

    public SearchRecHeadView(Context context,
            com.nostra13.universalimageloader.core.ImageLoader imageLoader, List<ApkInfo> list,
            BaseApkController controller) {
        super(context);
        this.context = context;
        this.imageLoader = imageLoader;
        this.apkController = controller;
        this.apkList = list;
        init();
    }

    public void init() {
        inflater = LayoutInflater.from(context);
        // Inflated without a parent, then attached to this view at the end of init once the grid
        // and listeners are in place.
        headerView = inflater.inflate(R.layout.search_rec_header, null);
        titleView = (TextView) headerView.findViewById(R.id.category_title);
        summaryView = (TextView) headerView.findViewById(R.id.result_summary);
        // bindSearchInfo later overwrites this text with the category title.
        titleView.setText(keyword + "");
        moreButton = (TextView) headerView.findViewById(R.id.more_button);
        gridContainer = (LinearLayout) headerView.findViewById(R.id.apk_container);
        moreContainer = (LinearLayout) headerView.findViewById(R.id.more_container);

        gridView = new myGridView(context);
        gridView.setNumColumns(3);
        gridView.setHorizontalSpacing((int) context.getResources().getDimension(
                R.dimen.global_grid_margin));
        // A transparent selector removes the pressed highlight from grid items.
        gridView.setSelector(new ColorDrawable(0));
        adapter = new AppGridAdapter(context, apkList, imageLoader, apkController);
        // Stays registered for download events until release is called, so the owner must call
        // release when discarding this header or the manager keeps the adapter.
        DownloadManager.getInstance(context).addListener(adapter);
        gridView.setAdapter(adapter);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Both side margins read the same dimension, so the grid is inset equally on each side.
        gridParams.leftMargin = (int) context.getResources().getDimension(
                R.dimen.newest_grid_margin_left_sides);
        gridParams.rightMargin = (int) context.getResources().getDimension(
                R.dimen.newest_grid_margin_left_sides);
        gridContainer.addView(gridView, gridParams);
        gridView.setOnItemClickListener(new GridItemClickListener(this));
        moreButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, ClassyActivity.class);
                intent.putExtra("id", categoryId);
                intent.putExtra("title", title);
                intent.putExtra("ctitle", categoryTitle);
                intent.putExtra("sid", sourceId);
                // Reads the ids stored by bindSearchInfo. When that method received categoryId "0"
                // it replaced it with sourceId, so that case always sends from=1.
                if (categoryId.equals(sourceId)) {
                    intent.putExtra("from", 1);
                } else {
                    intent.putExtra("from", 0);
                }
                context.startActivity(intent);
            }
        });
        // Hides the category section when there is nothing to show; the summary line stays visible
        // either way.
        if (apkList.size() == 0) {
            titleView.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            gridContainer.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            gridContainer.setVisibility(View.VISIBLE);
        }
        addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    public void updateApkList(List<ApkInfo> list) {
        this.apkList = list;
        if (adapter != null) {
            // The adapter is handed the new list reference, and the field is reassigned as well so
            // the size check below tests the same list.
            adapter.setApkList(apkList);
            adapter.notifyDataSetChanged();
        }
        // Reapplies the rule from init, because a later list may switch between empty and
        // non-empty.
        if (apkList.size() == 0) {
            titleView.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            gridContainer.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            gridContainer.setVisibility(View.VISIBLE);
        }
    }

    public void bindSearchInfo(int resultCount, String keyword, String sourceId,
            String categoryId, String title, String categoryTitle, int showMore) {
        this.resultCount = resultCount;
        this.keyword = keyword;
        this.sourceId = sourceId;
        this.categoryId = categoryId;
        this.title = title;
        this.categoryTitle = categoryTitle;
        this.showMore = showMore;
        // A categoryId of "0" falls back to the source. With sourceId "12" and title "Games",
        // categoryId becomes "12" and categoryTitle "Games".
        if ("0".equals(categoryId)) {
            this.categoryId = sourceId;
            this.categoryTitle = title;
        }
        // Shows the categoryTitle, which may have been substituted above, in quotes followed by a
        // fixed suffix.
        titleView.setText("\"" + this.categoryTitle + "\"分类下的应用");
        // Only a showMore of exactly 1 shows the more container; any other value hides it.
        if (this.showMore == 1) {
            moreContainer.setVisibility(View.VISIBLE);
        } else {
            moreContainer.setVisibility(View.GONE);
        }
        // With zero results the recommendation text is used and the keyword is wrapped in a
        // coloured font tag. Otherwise the result text receives the count and the plain keyword,
        // for example 25 and the keyword. Html.fromHtml renders the tag in the first case.
        String result = resultCount == 0 ? String.format(
                context.getString(R.string.search_main_recommend_summary),
                "<font color='#58c038'>" + keyword + "</font>") : String.format(
                context.getString(R.string.search_result_summary), resultCount, keyword);
        summaryView.setText(Html.fromHtml(result));
    }

    public void release() {
        // Undoes the listener registration made in init.
        DownloadManager.getInstance(context).removeListener(adapter);
    }
}
