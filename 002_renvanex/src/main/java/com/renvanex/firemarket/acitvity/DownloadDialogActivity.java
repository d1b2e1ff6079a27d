/*
 * A dialog-style activity that offers to resume downloads. At creation it loads the paused and
 * failed entries from DownloadDao and wires two buttons. The download button restarts each entry
 * through DownloadManager when a network is available and shows a toast otherwise. Both buttons
 * close the dialog.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;

import java.util.List;

public class DownloadDialogActivity extends Activity
{
    private List<ApkInfo>  mApkInfoList;
    private DownloadDao mDownloadDao;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_tips_dialog);
        
        mDownloadDao = new DownloadDao(this.getApplicationContext());
        // The list is read once here; the download button acts on this snapshot, not on the state
        // at click time.
        mApkInfoList = mDownloadDao.getPauseAndFailedList();
        findViewById(R.id.button_download).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                if(Utils.isNetWorkAvaiable(getApplicationContext())) {
                    startDownload(mApkInfoList);
                } else {
                    ToastUtil.show(getResources().getString(R.string.net_work_connect_fail));
                }
                // The dialog closes whether or not the downloads were started.
                finish();
            }
        });
        
        TextView tipsTextView = (TextView)this.findViewById(R.id.update_content_textView);
        tipsTextView.setText(R.string.download_wifi_close_tips);
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(mApkInfoList != null) mApkInfoList.clear();
    }
    
    public void startDownload(final List<ApkInfo> list)
    {
        // Expects a non-null list; an empty list starts nothing.
        for(int i = 0;i<list.size();i++)
        {
            ApkInfo apkInfo = list.get(i);
            DownloadManager.startDownload(apkInfo, getApplicationContext());
        }
    }
}
