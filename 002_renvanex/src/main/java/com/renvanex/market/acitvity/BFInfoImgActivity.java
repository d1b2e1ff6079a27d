/*
 * Shows a swipeable gallery of detail images from the "urls" extra, starting at the "position"
 * extra, with a circle indicator attached to the ViewFlow. Images are loaded through the inherited
 * imageLoader. onDestroy recycles and evicts every cached bitmap for the URLs the adapter lists.
 */
package com.renvanex.market.acitvity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.renvanex.market.R;
import com.renvanex.market.fragment.adapter.ImagePagerAdapter;
import com.renvanex.market.ui.slide.CircleFlowIndicator;
import com.renvanex.market.ui.slide.ViewFlow;

import java.util.ArrayList;
import java.util.List;

public class BFInfoImgActivity extends BaseActivity {

	private ViewFlow imageFlow;
	private CircleFlowIndicator flowIndicator;
	private ImagePagerAdapter imageAdapter;
	private ArrayList<String> imageUrls;
	private int startPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_img_layout);
		mTag = "详情图片展示";
		Intent intent = getIntent();
		if(intent != null){
			startPosition = intent.getIntExtra("position", 0);
			imageUrls = intent.getStringArrayListExtra("urls");
		}
		
		imageAdapter = new ImagePagerAdapter(this,imageUrls,imageLoader);
		imageFlow = (ViewFlow) findViewById(R.id.viewflow_layout);
		flowIndicator = (CircleFlowIndicator) findViewById(R.id.imgflow_indicate);
		imageFlow.setFlowIndicator(flowIndicator);
		// The side buffer is set to the number of images; because this reads imageUrls.size(), the
		// "urls" extra must be present.
		imageFlow.setmSideBuffer(imageUrls.size());
		imageFlow.setAdapter(imageAdapter);
		imageFlow.setSelection(startPosition);
		
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(imageUrls != null){
			imageUrls.clear();
		}
		
		if(imageAdapter != null){
			List<String> urls = imageAdapter.getUrls();
			if(urls != null){
				int size = urls.size();
				Bitmap cBitmap = null;
				for(int i=0;i<size;i++){
					// Bitmaps that are already recycled are skipped, and each URL's entry is
					// removed from the memory cache whether or not a bitmap was found.
					cBitmap = imageLoader.getMemoryCache().get(urls.get(i));
					if(cBitmap != null && !cBitmap.isRecycled()){
						cBitmap.recycle();
					}
					imageLoader.getMemoryCache().remove(urls.get(i));
				}
				urls.clear();
			}
		}
		
	}
}
