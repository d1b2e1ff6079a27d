package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.renvanex.market.model.SendFile;

import java.io.File;

class SendVideoPlayClickListener
    implements android.view.View.OnClickListener
{

    final SendVideoAdapter adapter;
    private final int position;

    SendVideoPlayClickListener(SendVideoAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            String path = ((SendFile)adapter.files.get(position)).getmFilePath();
            // A null or empty path does nothing.
            if(path != null && path.length() != 0)
            {
                // Any exception, such as no activity able to view video, shows a toast instead of
                // crashing. 0 is Toast.LENGTH_SHORT.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
                adapter.context.startActivity(intent);
            }
        }
        catch(Exception exception)
        {
            Toast.makeText(adapter.context, "\u6CA1\u6709\u627E\u5230\u53EF\u4EE5\u64AD\u653E\u7684\u5E94\u7528", 0).show();
        }
    }
}
