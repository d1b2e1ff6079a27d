/*
 * Renders a mixed recommendation feed in a ListView, where each ReCommandVO's module type decides
 * which custom module view a row shows, and keeps download rows in step with download events.
 * getView builds or recycles a view per type and stores a holder in the view's tag, so a recycled
 * row can be rebound without being rebuilt. The DownloadObserver callbacks find the matching
 * entry, update its ApkInfo in place, then redraw only that visible row through updateView. When
 * that targeted redraw throws, updateView falls back to a full notifyDataSetChanged posted on the
 * handler. setLayout must supply the ListView before targeted redraws do anything, and
 * setRecommadFragment should run before type 5, 11 or 12 rows are first built, since those views
 * receive the fragment when they are constructed.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.fragment.RecommadFragment;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ReCommandVO;
import com.renvanex.firemarket.ui.LayersLayout;
import com.renvanex.firemarket.view.ChoiceModuleView;
import com.renvanex.firemarket.view.EvealuatingModuleView;
import com.renvanex.firemarket.view.FhRelateApkItemView;
import com.renvanex.firemarket.view.GiftHorizontalScrollView;
import com.renvanex.firemarket.view.NewGameModuleView;
import com.renvanex.firemarket.view.OperationModuleView;
import com.renvanex.firemarket.view.RankModuleView;
import com.renvanex.firemarket.view.RecommandHeadView;
import com.renvanex.firemarket.view.TopicModuleView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NewCommListAdapter extends BaseAdapter implements DownloadObserver {

    /**
     * Android requires getItemViewType to return a value from 0 to getViewTypeCount() - 1; 13
     * covers 0 plus the module types 1 through 12 handled in getView, so a modType outside 0..12
     * breaks that contract.
     */
    private static final int TYPE_COUNT = 13;

    private Activity mContext;
    private List<ReCommandVO> mArray;
    private LayoutInflater mLayoutInflater;
    private ImageLoader imageLoader;
    DisplayImageOptions options;

    /**
     * Written at the start of every getView call and read only inside it; it holds the type of the
     * row currently being bound and carries nothing between calls.
     */
    private int mCurrentType;

    private LayersLayout mLayersLayout;
    private ListView mListView;
    /**
     * Probe objects built for List.indexOf in the download callbacks (together with mTempApkInfo);
     * each callback replaces them, so they mean nothing between calls.
     */
    private ReCommandVO mTempCommandVO;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructed
     * the adapter; it is used only to schedule the full refresh after a failed targeted update.
     */
    private Handler mHandler;

    /**
     * Full-list redraw, posted by updateView when its targeted row update throws.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            updateCurView();
        }
    };
    private ApkInfo mTempApkInfo;
    /**
     * Handed to ChoiceModuleView only when a type 5, 11 or 12 row is first created; views built
     * before setRecommadFragment keep the value that was set at that moment.
     */
    private RecommadFragment mRecommadFragment;

    /**
     * The list is stored by reference, so the caller's later changes to it show up on the next
     * getCount or getView, but only once the list is redrawn.
     */
    public NewCommListAdapter(Activity mContext, List<ReCommandVO> mArray, ImageLoader imageLoader) {
        this.mContext = mContext;
        this.mArray = mArray;
        this.imageLoader = imageLoader;
        mHandler = new Handler();
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logo_bg) //
                .showImageForEmptyUri(R.drawable.logo_bg) //
                .showImageOnFail(R.drawable.logo_bg) //
                .cacheInMemory(true) //
                .cacheOnDisc(true) //
                .considerExifParams(true) //
                .bitmapConfig(Bitmap.Config.RGB_565) //
                .build();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getItemViewType(int position) {
        // Because the type comes from the data, the list hands back a convertView only from rows
        // with the same modType, which is what lets each getView branch cast the tag to a single
        // holder class.
        ReCommandVO reCommandVO = mArray.get(position);
        return reCommandVO.getModType();
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the ReCommandVO; code that needs the row data must index
        // mArray itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every branch follows the same pattern: with no convertView it creates the module view, tags
     * it with a new holder and uses it as the row; otherwise it takes the holder from the tag. The
     * bind step after that runs on every call, because a recycled view still shows the previous
     * row's data.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ReCommandVO reCommandVO = mArray.get(position);
        mCurrentType = getItemViewType(position);


        if (mCurrentType == 2) {
            OperationViewHolder mOperationViewHolder = null;
            if (convertView == null) {
                mOperationViewHolder = new OperationViewHolder();
                mOperationViewHolder.operationModuleView = new OperationModuleView(mContext, imageLoader);
                mOperationViewHolder.operationModuleView.setTag(mOperationViewHolder);
                convertView = mOperationViewHolder.operationModuleView;
            } else {
                mOperationViewHolder = (OperationViewHolder) convertView.getTag();
            }
            // setList and then freshListView run on every bind, whether the view is new or
            // recycled, so the row reflects this position's picture list.
            mOperationViewHolder.operationModuleView.setList(reCommandVO.getPictureList());
            mOperationViewHolder.operationModuleView.freshListView();
        } else if (mCurrentType == 3) {
            GiftViewHolder mgGiftViewHolder = null;
            if (convertView == null) {
                mgGiftViewHolder = new GiftViewHolder();
                mgGiftViewHolder.giftModuleView = new GiftHorizontalScrollView(mContext, imageLoader);
                mgGiftViewHolder.giftModuleView.setTag(mgGiftViewHolder);
                convertView = mgGiftViewHolder.giftModuleView;
            } else {
                mgGiftViewHolder = (GiftViewHolder) convertView.getTag();
            }
            mgGiftViewHolder.giftModuleView.initFlow(reCommandVO.getApkInfoList());
            // The layers layout is passed on only after setLayout has been called; rows bound
            // before that receive it on their next bind.
            if (mLayersLayout != null) {
                mgGiftViewHolder.giftModuleView.setLayout(mLayersLayout);
            }
        } else if (mCurrentType == 1) {// 显示焦点图
            FouceViewHolder fouceViewHolder = null;
            if (convertView == null) {
                fouceViewHolder = new FouceViewHolder();
                fouceViewHolder.newHeadView = new RecommandHeadView(mContext);
                fouceViewHolder.newHeadView.setTag(fouceViewHolder);
                convertView = fouceViewHolder.newHeadView;
            } else {
                fouceViewHolder = (FouceViewHolder) convertView.getTag();
            }
            if (mLayersLayout != null) {
                fouceViewHolder.newHeadView.setLayout(mLayersLayout);
            }
            fouceViewHolder.newHeadView.initFlow(reCommandVO.getPictureList(), imageLoader);
        } else if (mCurrentType == 4) {// 显示排行
            RankViewHolder mRankViewHolder = null;
            if (convertView == null) {
                mRankViewHolder = new RankViewHolder();

                mRankViewHolder.rankModuleView = new RankModuleView(mContext, imageLoader);
                mRankViewHolder.rankModuleView.setTag(mRankViewHolder);
                convertView = mRankViewHolder.rankModuleView;
            } else {
                mRankViewHolder = (RankViewHolder) convertView.getTag();
            }
            mRankViewHolder.rankModuleView.setList(reCommandVO);
            mRankViewHolder.rankModuleView.freshListView();
        } else if (mCurrentType == 5) {// 显示本期推荐
            RecommandViewHolder mGuessHolder = null;
            if (convertView == null) {
                mGuessHolder = new RecommandViewHolder();
                // The position is fixed at construction. When this view is later recycled for
                // another row of the same type, it keeps the position it was built with, while
                // freshData loads the new item.
                mGuessHolder.recommandModuleView = new ChoiceModuleView(mContext, imageLoader, mRecommadFragment, position);
                mGuessHolder.recommandModuleView.setTag(mGuessHolder);
                convertView = mGuessHolder.recommandModuleView;
            } else {
                mGuessHolder = (RecommandViewHolder) convertView.getTag();
            }
            mGuessHolder.recommandModuleView.freshData(reCommandVO);
        } else if (mCurrentType == 12){//rabbit的外链

            RecommandViewHolder mGuessHolder = null;
            if (convertView == null) {
                mGuessHolder = new RecommandViewHolder();
                mGuessHolder.recommandModuleView = new ChoiceModuleView(mContext, imageLoader, mRecommadFragment, position);
                mGuessHolder.recommandModuleView.setTag(mGuessHolder);
                convertView = mGuessHolder.recommandModuleView;
            } else {
                mGuessHolder = (RecommandViewHolder) convertView.getTag();
            }
            mGuessHolder.recommandModuleView.freshData(reCommandVO);

        }else if(mCurrentType ==11){//rabbit的专题
            RecommandViewHolder mGuessHolder = null;
            if (convertView == null) {
                mGuessHolder = new RecommandViewHolder();
                mGuessHolder.recommandModuleView = new ChoiceModuleView(mContext, imageLoader, mRecommadFragment, position);
                mGuessHolder.recommandModuleView.setTag(mGuessHolder);
                convertView = mGuessHolder.recommandModuleView;
            } else {
                mGuessHolder = (RecommandViewHolder) convertView.getTag();
            }
            mGuessHolder.recommandModuleView.freshData(reCommandVO);
            mGuessHolder.recommandModuleView.showHotImageView();
        }
        else if (mCurrentType == 6) {//新游
            NewGameHolder mOperationViewHolder = null;
            if (convertView == null) {
                mOperationViewHolder = new NewGameHolder();
                mOperationViewHolder.newGameModuleView = new NewGameModuleView(mContext, imageLoader);
                mOperationViewHolder.newGameModuleView.setTag(mOperationViewHolder);
                convertView = mOperationViewHolder.newGameModuleView;
            } else {
                mOperationViewHolder = (NewGameHolder) convertView.getTag();
            }
            mOperationViewHolder.newGameModuleView.setList(reCommandVO);

        } else if (mCurrentType == 7) {//专题
            TopicHolder mOperationViewHolder = null;
            if (convertView == null) {
                mOperationViewHolder = new TopicHolder();
                mOperationViewHolder.topicModuleView = new TopicModuleView(mContext, imageLoader);
                mOperationViewHolder.topicModuleView.setTag(mOperationViewHolder);
                convertView = mOperationViewHolder.topicModuleView;
            } else {
                mOperationViewHolder = (TopicHolder) convertView.getTag();
            }
            mOperationViewHolder.topicModuleView.setList(reCommandVO);
            mOperationViewHolder.topicModuleView.freshListView();
        } else if (mCurrentType == 8) {//评测推荐
            EvealuatingHolder mEvealuatingHolder = null;
            if (convertView == null) {
                mEvealuatingHolder = new EvealuatingHolder();
                mEvealuatingHolder.evealuatingModuleView = new EvealuatingModuleView(mContext, imageLoader);
                mEvealuatingHolder.evealuatingModuleView.setTag(mEvealuatingHolder);
                convertView = mEvealuatingHolder.evealuatingModuleView;
            } else {
                mEvealuatingHolder = (EvealuatingHolder) convertView.getTag();
            }
            mEvealuatingHolder.evealuatingModuleView.freshData(reCommandVO, imageLoader);
        } else if (mCurrentType == 10) {//rabbit 分组头部
            RelateFirestHolder relateFirestHolder = null;
            if (convertView == null) {
                relateFirestHolder = new RelateFirestHolder();
                // Inflated with a null parent, so the root's layout_* attributes from the XML are
                // not resolved against the list.
                convertView = mLayoutInflater.inflate(R.layout.fh_relate_top_item_view, null);
                relateFirestHolder.mTitleTextView = (TextView) convertView.findViewById(R.id.fh_module_top_titleview);
                relateFirestHolder.mMoreView =  convertView.findViewById(R.id.fh_module_top_more_view);
                convertView.setTag(relateFirestHolder);
            } else {
                relateFirestHolder = (RelateFirestHolder) convertView.getTag();
            }
            relateFirestHolder.mTitleTextView.setText(reCommandVO.getTitle());
            // The "more" view is hidden on every bind of these heading rows.
            relateFirestHolder.mMoreView.setVisibility(View.GONE);
        } else if (mCurrentType == 9) {//rabbit的item
            RelateHolder relateHolder = null;
            if (convertView == null) {
                relateHolder = new RelateHolder();
                relateHolder.mApkItemView = new FhRelateApkItemView(mContext, imageLoader);
                relateHolder.mApkItemView.setTag(relateHolder);
                convertView = relateHolder.mApkItemView;
            } else {
                relateHolder = (RelateHolder) convertView.getTag();
            }
            relateHolder.mApkItemView.initdata(reCommandVO.getApkInfo());

        } else {
            // Unmatched types, including 0 and anything above 12, get a new empty TextView on
            // every call with no tag, so they are never rebound and updateView never touches them.
            convertView = new TextView(mContext);
        }


        return convertView;
    }

    public void setRecommadFragment(RecommadFragment mRecommadFragment) {
        this.mRecommadFragment = mRecommadFragment;
    }

    /**
     * Without the ListView, updateView has no visible rows to redraw and does nothing; the layers
     * layout is passed to gift (type 3) and focus (type 1) rows in getView.
     */
    public void setLayout(LayersLayout mLayersLayout, ListView mListView) {
        this.mLayersLayout = mLayersLayout;
        this.mListView = mListView;
    }

    /**
     * Swaps the backing list without notifying the ListView; the caller must call
     * notifyDataSetChanged or updateCurView afterwards.
     */
    public void setmArray(List<ReCommandVO> mArray) {
        this.mArray = mArray;
    }

    private class OperationViewHolder {
        OperationModuleView operationModuleView;
    }

    private class GiftViewHolder {
        GiftHorizontalScrollView giftModuleView;
    }

    private class NewGameHolder {//新游

        NewGameModuleView newGameModuleView;
    }

    private class FouceViewHolder {//焦点图
        RecommandHeadView newHeadView;
    }

    private class RankViewHolder {//排行
        RankModuleView rankModuleView;
    }

    private class RecommandViewHolder {//本期推荐

        ChoiceModuleView recommandModuleView;
    }

    private class EvealuatingHolder {//评测推荐
        EvealuatingModuleView evealuatingModuleView;
    }

    private class TopicHolder {//专题
        TopicModuleView topicModuleView;
    }

    public class RelateFirestHolder {
        private TextView mTitleTextView;
        private View mMoreView;
        private View mTopView;
    }

    public class RelateHolder {
        private FhRelateApkItemView mApkItemView;
    }

    /**
     * Builds a probe ReCommandVO carrying only the package name and looks it up with List.indexOf,
     * which compares entries with ReCommandVO.equals, so a match depends on what that equals
     * examines. Only the first match is updated, and entries with a null ApkInfo are left
     * unchanged.
     */
    @Override
    public void onDownloadStateChanged(String apkName, int state) {
        if (mArray != null) {
            mTempCommandVO = new ReCommandVO();
            mTempApkInfo = new ApkInfo();
            mTempApkInfo.setApp_pname(apkName);
            mTempCommandVO.setApkInfo(mTempApkInfo);

            int index = mArray.indexOf(mTempCommandVO);
            if (index != -1 && mArray.get(index).getApkInfo()!=null) {
                mArray.get(index).getApkInfo().setStatus(state);
                updateView(index);
            }
        }
    }


    /**
     * Uses the same lookup, but the probe carries the whole incoming ApkInfo. The progress fields
     * are copied into the stored ApkInfo instead of replacing it, so views that hold the stored
     * object see the new values.
     */
    @Override
    public void onDownloadProgressed(ApkInfo info) {
        if (mArray != null && info != null) {
            mTempCommandVO = new ReCommandVO();
            mTempCommandVO.setApkInfo(info);
            int index = mArray.indexOf(mTempCommandVO);
            if (index != -1 && mArray.get(index).getApkInfo()!=null) {
                //更新实时状态
                mArray.get(index).getApkInfo().setDownSize(info.getDownSize());
                mArray.get(index).getApkInfo().setApp_size(info.getApp_size());
                mArray.get(index).getApkInfo().setStatus(info.getStatus());
                mArray.get(index).getApkInfo().setPatch_size(info.getPatch_size());
                mArray.get(index).getApkInfo().setSpeed(info.getSpeed());
                updateView(index);
            }
        }
    }


    /**
     * Maps the adapter index to a ListView child as index minus the first visible position plus
     * the header count. For example, index 7 with first visible 5 and one header gives child 3. An
     * off-screen row yields null and is skipped; it picks up the new state when getView next binds
     * it. Only rows of type 9 and type 6 are refreshed in place.
     */
    private void updateView(int index) {
        try {
            if (mListView != null) {
                int visiblePos = mListView.getFirstVisiblePosition();
                View view = mListView.getChildAt(index - visiblePos + mListView.getHeaderViewsCount());
                if (view != null) {
                    ReCommandVO info = mArray.get(index);
                    int currentType = getItemViewType(index);
                    if (currentType == 9 && info.getApkInfo() !=null) {
                        // The cast relies on the type check above, because only type 9 rows carry
                        // a RelateHolder tag.
                        RelateHolder mHolder = (RelateHolder) view.getTag();
                        if (mHolder != null) {
                            mHolder.mApkItemView.freshView(info.getApkInfo());
                        }
                    } else if (currentType == 6 && info.getApkInfo() !=null) {
                        NewGameHolder newGameHolder = (NewGameHolder) view.getTag();
                        if (newGameHolder != null) {
                            newGameHolder.newGameModuleView.updateProgressState(info.getApkInfo());
                        }
                    }

                }
            }
        } catch (Exception e) {
            // On any exception, such as a ClassCastException from a tag of another holder type,
            // the whole list is redrawn later through the handler instead.
            e.printStackTrace();
            mHandler.post(runnableUi);
        }
    }

    public void updateCurView() {
        notifyDataSetChanged();
    }


}
