package com.renvanex.market.fragment.adapter;

import android.content.pm.PackageInfo;
import android.view.View;

import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.stats.MobileStats;

class UninstallApkClickListener
    implements android.view.View.OnClickListener
{

    final AppListAdapter adapter;
    private final PackageInfo packageInfo;

    UninstallApkClickListener(AppListAdapter adapter, PackageInfo packageInfo)
    {
        this.adapter = adapter;
        this.packageInfo = packageInfo;
    }

    @Override
    public void onClick(View view)
    {
        // The stats event is recorded on every click, after the uninstall request for this package
        // is issued.
        AppUtils.uninstallApp(adapter.context, packageInfo.packageName);
        MobileStats.onClickEvent(adapter.context, "app_uninstall", "uninstall");
    }
}
