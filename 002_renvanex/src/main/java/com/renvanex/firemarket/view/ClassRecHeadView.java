/*
 * Shows category recommendation pictures in a two-column grid and opens ClassyActivity for the
 * tapped picture. The list passed to the constructor backs both the adapter and the click handler.
 * initRecInfo later replaces it in both, so taps read the same list the adapter shows.
 */
package com.renvanex.firemarket.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.acitvity.ClassyActivity;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.fragment.adapter.ClassRecAdapter;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONArray;

public class ClassRecHeadView extends LinearLayout {

    private Context mContext;
    private myGridView mGridView;
    private List<Picture> mRecList;
    private ClassRecAdapter mClassRecAdapter;
    private ImageLoader mImageLoader;

	public ClassRecHeadView(Context context, ImageLoader imageLoader, List<Picture> recList) {
	    super(context);
	    mContext = context;
	    mImageLoader = imageLoader;
	    mRecList = recList;

	    initView();
	}


	public void initView() {
	    mGridView = new myGridView(mContext);
	    mGridView.setNumColumns(2);
	    mClassRecAdapter = new ClassRecAdapter(mContext, mRecList, mImageLoader);
	    mGridView.setAdapter(mClassRecAdapter);
	    mGridView.setSelector(new ColorDrawable(0));
	    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    // The 10 dp margin goes below the grid only; the top margin comes from a dimension
	    // resource.
	    int margin = DisplayUtil.dip2px(10);
        mGridView.setHorizontalSpacing(1);
        mGridView.setVerticalSpacing(1);
        int height =mContext.getResources().getDimensionPixelSize(R.dimen.fh_test_top_margin_class_height);
	    lp.setMargins(0, height, 0, margin);
	    addView(mGridView, lp);
	    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // The position indexes mRecList directly, so the list must hold at least as many
	            // items as the adapter reports.
	            if (mRecList != null) {
	                Picture pic = mRecList.get(position);
	                Intent intent = new Intent();
	                intent.setClass(mContext, ClassyActivity.class);//分类跳转类
	                // Drops the first character of the link and sends the rest as both id and sid.
	                intent.putExtra("id", pic.getLink().substring(1));
	                intent.putExtra("title", pic.getIntro());
	                intent.putExtra("sid", pic.getLink().substring(1));
	                intent.putExtra("from", 2);
	                intent.putExtra("header", pic.getCate());
	                try {
	                    // The category field is read as a JSON array of pictures, and the first
	                    // picture's intro becomes ctitle. If parsing fails or the array is empty,
	                    // ctitle is left out and the activity still starts.
	                    JSONArray array = new JSONArray(pic.getCate());
	                    List<?> list = null;
	                    list = JSONUtil.parseJSONArray(array, Picture.class);
	                    intent.putExtra("ctitle", ((Picture) list.get(0)).getIntro());
	                } catch (Exception e) {
	                }

	                LogManager.d("Tid header:" + pic.getCate());
	                mContext.startActivity(intent);
	            }
	        }
	    });
	}

	@SuppressLint("ResourceAsColor")
	public void initRecInfo(List<Picture> mList) {
	    // Also updates the field the click handler reads, so taps stay in step with the new data.
	    mRecList = mList;
	    if (mClassRecAdapter != null) {
	        mClassRecAdapter.setList(mRecList);
	        mClassRecAdapter.notifyDataSetChanged();

	    }
	}


}
