/*
 * Confirmation dialog that loads the stored app list from the local database and, on confirm,
 * starts a download for each entry, while cancel just closes it. The yes and no buttons get
 * separate listener classes that call back into this activity.
 */
package com.renvanex.market.acitvity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.db.ApkInfoDao;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;

import java.util.List;

public class DownloadDialogActivity extends Activity {
	private ApkInfoDao apkInfoDao;
	List<ApkInfo> apkInfos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bfmarket_dialog);
		apkInfoDao = new ApkInfoDao(this.getApplicationContext());
		// The list is read once at creation, and the confirm listener later reads this same list
		// through the package-private field.
		apkInfos = apkInfoDao.getApkList();
		View yes = (View) findViewById(R.id.yes);
		yes.setOnClickListener(new DownloadAllClickListener(this));
		TextView tip = (TextView) findViewById(R.id.content);
		tip.setText(R.string.download_all_tip);
		View no = (View) findViewById(R.id.no);
		no.setOnClickListener(new CancelClickListener(this));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (apkInfos != null) {
			apkInfos.clear();
		}
	}

	/**
	 * Each app is handed to the download manager in list order, using the application context.
	 */
	public void downloadAll(List<ApkInfo> apkList) {
		for (int i = 0; i < apkList.size(); i++) {
			DownloadManager.startDownload(apkList.get(i), getApplicationContext());
		}
	}
}
