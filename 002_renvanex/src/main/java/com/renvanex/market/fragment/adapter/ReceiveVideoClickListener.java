package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.renvanex.market.model.SendFile;

import java.io.File;

class ReceiveVideoClickListener implements View.OnClickListener {
		final ReceiveVideoAdapter owner;
		private final SendFile file;

		ReceiveVideoClickListener(ReceiveVideoAdapter adapter, SendFile sendFile) {
			owner = adapter;
			file = sendFile;
		}

		@Override
		public void onClick(View view) {
			try {
				String path = file.getmFilePath();
				// A null or empty path makes the click do nothing, with no toast.
				if (path != null && path.length() != 0) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					File f = new File(path);
					intent.setDataAndType(Uri.fromFile(f), "video/*");
					owner.context.startActivity(intent);
				}
			} catch (Exception e) {
				Toast.makeText(owner.context, "没有找到可以播放的应用", Toast.LENGTH_SHORT).show();
			}
		}
	}
