/*
 * Shows a swipeable image gallery built from the URL list and start position passed in the Intent
 * extras "urls" and "position", with a circle indicator bound to the flow. The flow's side buffer
 * is set to the number of images. On destroy, the bitmap for each URL the adapter holds is
 * recycled and removed from the image loader's memory cache, and then the list is cleared.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.renvanex.firemarket.fragment.adapter.ApkImgFlowAdapter;
import com.renvanex.firemarket.ui.slide.CircleFlowIndicator;
import com.renvanex.firemarket.ui.slide.ViewFlow;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

public class BFInfoImgActivity extends BaseActivity{
	private ArrayList<String> urls;
	private ViewFlow mFlow;
	private CircleFlowIndicator indic;
	private ApkImgFlowAdapter adapter;
	private int position = 0;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.apk_details_imgs_layout);
		mTag = "详情图片展示";
		Intent intent = getIntent();
		if(intent != null){
			position = intent.getIntExtra("position", 0);
			urls = intent.getStringArrayListExtra("urls");
		}
		adapter = new ApkImgFlowAdapter(this, urls, imageLoader);
		
		mFlow = (ViewFlow) this.findViewById(R.id.info_flow);

		indic = (CircleFlowIndicator) this.findViewById(R.id.info_flow_circle);

		mFlow.setFlowIndicator(indic);

		mFlow.setmSideBuffer(urls.size());
		
		mFlow.setAdapter(adapter);

		mFlow.setSelection(position);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(urls != null){
			urls.clear();
		}
		if(adapter != null){
			List<String> urlList = adapter.getUrlList();
			if(urlList != null){
				Bitmap bitmap = null;
				int size = urlList.size();
				for(int i = 0; i < size;i++ ){
					// Recycling frees the pixels now, and removing the entry keeps a later lookup
					// in the cache from returning a recycled bitmap.
					bitmap = imageLoader.getMemoryCache().get(urlList.get(i));
					if(bitmap != null){
						if(!bitmap.isRecycled()){
							bitmap.recycle();
						}
					}
					imageLoader.getMemoryCache().remove(urlList.get(i));
				}
				urlList.clear();
			}
		}
		
	}
}
