package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.acitvity.SelectFileActivity;
import com.renvanex.market.fragment.FolderCache;
import com.renvanex.market.model.SendFile;
import com.renvanex.market.util.Logger;

/**
 * Toggles a whole folder's selection and keeps the adapter total, the activity count and the row
 * label in step.
 */
class SendPhotoCheckListener implements View.OnClickListener
{

    final SendPhotoFileAdapter adapter;
    private final SendFile file;
    private final SendPhotoViewHolder holder;

    SendPhotoCheckListener(SendPhotoFileAdapter adapter, SendPhotoViewHolder holder, SendFile file)
    {
        this.adapter = adapter;
        this.holder = holder;
        this.file = file;
    }

    @Override
    public void onClick(View view)
    {
        // state of the check box before this click; the click toggles it
        boolean checked = holder.checkBox.isChecked();
        Logger.d((new StringBuilder()).append("ischeck:").append(checked).append(",filepath:").append(file.getmFilePath()).toString());
        file.setSelect(checked);
        if(!checked)
        {
            // Selecting adds the full folder count, minus photos already counted individually,
            // e.g. total 5, count 10, selectCount 3 gives 12.
            adapter.selectedCount = adapter.selectedCount + file.getCount();
            adapter.selectedFiles.fileMap.put(file.getmFileName(), this.file);
            if(file.getSelectCount() > 0)
                adapter.selectedCount = adapter.selectedCount - file.getSelectCount();
        } else
        {
            // Deselecting subtracts the full count, so selectCount must not exceed it.
            adapter.selectedCount = adapter.selectedCount - file.getCount();
            adapter.selectedFiles.fileMap.remove(file.getmFileName());
            Logger.d((new StringBuilder()).append("file name:").append(file.getmFileName()).append(",contants:").append(FolderCache.folderMap.containsKey(file.getmFileName())).toString());
            // Cache cleanup runs on its own thread, off the UI thread.
            if(FolderCache.folderMap.containsKey(file.getmFileName()))
                (new Thread(new CacheRemoveTask(this, file))).start();
        }
        SendPhotoFileAdapter.updateSelection(adapter, file.getmFileName(), !checked);
        SelectFileActivity.photoSelectCount = adapter.selectedCount;
        holder.checkBox.setChecked(!checked);
        file.setSelect(!checked);
        // Selecting marks every photo; deselecting resets the partial count to 0.
        if(!checked)
            file.setSelectCount(file.getCount());
        else
            file.setSelectCount(0);
        // A partial or full selection shows "selected/total", e.g. 3/10; otherwise only the total.
        if(file.getSelectCount() > 0)
            holder.countView.setText((new StringBuilder(String.valueOf(file.getSelectCount()))).append("/").append(file.getCount()).append("\u5F20").toString());
        else
            holder.countView.setText((new StringBuilder(String.valueOf(file.getCount()))).append("\u5F20").toString());
        adapter.listener.onSelectChanged("SendPhotoFragment", adapter.category, adapter.selectedCount);
        adapter.notifyDataSetChanged();
    }
}
