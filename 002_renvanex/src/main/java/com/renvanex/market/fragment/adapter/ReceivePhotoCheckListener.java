/*
 * Toggles a whole photo folder in or out of the send selection. The checkbox state read at click
 * time is treated as the old state, and the new state is its opposite. The listener adjusts the
 * adapter's selectedCount and selection map, copies the count into
 * SelectFileActivity.photoSelectCount, and rewrites the row's label. It then notifies the
 * adapter's listener and the adapter itself.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.acitvity.SelectFileActivity;
import com.renvanex.market.fragment.FolderCache;
import com.renvanex.market.model.SendFile;
import com.renvanex.market.util.Logger;

class ReceivePhotoCheckListener implements View.OnClickListener {
		final ReceivePhotoFileAdapter owner;
		private final ReceivePhotoViewHolder holder;
		private final SendFile file;

		ReceivePhotoCheckListener(ReceivePhotoFileAdapter adapter, ReceivePhotoViewHolder holder2, SendFile sendFile) {
			owner = adapter;
			holder = holder2;
			file = sendFile;
		}

		@Override
		public void onClick(View view) {
			boolean ischeck = holder.checkBox.isChecked();
			Logger.d("ischeck:" + ischeck + ",filepath:" + file.getmFilePath());
			file.setSelect(ischeck);
			if (!ischeck) {
				owner.selectedCount += file.getCount();
				owner.selection.selectedFiles.put(file.getmFileName(), file);
				
				// Photos already partly picked in this folder were counted earlier, so only the
				// rest is added. For example, a count of 10 with 3 already selected raises
				// selectedCount by 7.
				if (file.getSelectCount() > 0) {
					owner.selectedCount -= file.getSelectCount();
				}
			} else {
				owner.selectedCount -= file.getCount();
				owner.selection.selectedFiles.remove(file.getmFileName());

				Logger.d("file name:" + file.getmFileName() + ",contants:" + FolderCache.folderMap.containsKey(file.getmFileName()));
				// Folders found in FolderCache.folderMap get a PhotoFileDeleteTask on a new
				// background thread.
				if(FolderCache.folderMap.containsKey(file.getmFileName())){
					new Thread(new PhotoFileDeleteTask(this, file)).start();
				}
			}
			owner.updateSelection(file.getmFileName(), !ischeck);
			SelectFileActivity.photoSelectCount = owner.selectedCount;
			holder.checkBox.setChecked(!ischeck);
			// This replaces the flag set before the branch, leaving the file marked with the new
			// state.
			file.setSelect(!ischeck);

			if (!ischeck) {
				file.setSelectCount(file.getCount());
			} else {
				file.setSelectCount(0);
			}

			if (file.getSelectCount() > 0) {
				holder.countText.setText(file.getSelectCount() + "/" + file.getCount() + "张");
			} else {
				holder.countText.setText(file.getCount() + "张");
			}
			owner.listener.onSelectChanged("SendPhotoFragment", owner.totalCount, owner.selectedCount);
			owner.notifyDataSetChanged();
			
		}

	}
