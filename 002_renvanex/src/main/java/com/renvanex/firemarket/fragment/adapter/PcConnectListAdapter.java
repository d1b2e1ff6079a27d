/*
 * Lists remembered PC connections as rows with a checkbox, the PC name, the last connection date
 * and address, and a label for the connection state. Checkbox changes are written back into the
 * row's PcWifiConnectVO and reported through the activity's CheckClickListen.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.BFAutoConnectSettingActivity;
import com.renvanex.firemarket.dao.PcWifiConnectDao;
import com.renvanex.firemarket.model.PcWifiConnectVO;
import com.renvanex.market.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PcConnectListAdapter extends BaseAdapter{
	private List<PcWifiConnectVO> mArray;
	private Context mContext;
	private BFAutoConnectSettingActivity.CheckClickListen mCheckClickListen;
	
	private PcWifiConnectDao mPcDao;
	
	public PcConnectListAdapter(Context ct,List<PcWifiConnectVO> array, PcWifiConnectDao pcDao, BFAutoConnectSettingActivity.CheckClickListen checkClickListen){
		mContext=ct;
		mArray=array;
		mPcDao = pcDao;
		mCheckClickListen = checkClickListen;
	}

	@Override
	public int getCount() {
		return mArray.size();
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View mView, ViewGroup parent) {
		ViewHolder mHolder = null;
		if(mView==null){
			mHolder = new ViewHolder();
			mView = View.inflate(mContext, R.layout.connect_item, null);
			mHolder.myCheck = (CheckBox) mView.findViewById(R.id.connect_checkbox);
			mHolder.mNameText = (TextView) mView.findViewById(R.id.pc_name_textview);
			mHolder.mLastConnectText = (TextView) mView.findViewById(R.id.last_connect_textview);
			mHolder.mTypeNameText = (TextView) mView.findViewById(R.id.connect_type_textview);
			
			mView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder) mView.getTag();
		}
		
		final PcWifiConnectVO info = mArray.get(position);
		
		mHolder.mNameText.setText(info.getPcname());
		// a recycled row still carries the previous item's listener
		mHolder.myCheck.setOnCheckedChangeListener(null);
		mHolder.myCheck.setChecked(info.isCheck());
		
		// getDatetime is read as milliseconds since the epoch and formatted in the default time
		// zone as year-month-day with a trailing space. The string resource wraps the date, and
		// six spaces separate it from the address.
		SimpleDateFormat sdf = new  SimpleDateFormat("yyyy-MM-dd ");     
		String date = sdf.format(new Date(info.getDatetime()));
		
		mHolder.mLastConnectText.setText(String.format(mContext.getResources().getString(R.string.auto_connect_manager_lasttime), date)+"      "+info.getAddress());
		
		// Picks the type tip by state: 1, 0 and 2 map to the allowautoconnect, noautoconnect and
		// allowconnect strings; any other value sets no text.
		int mstate = info.getState();
		
		if (mstate == 1) {
			mHolder.mTypeNameText.setText(R.string.auto_connect_manager_allowautoconnect_tip);
		} else if(mstate == 0){
			mHolder.mTypeNameText.setText(R.string.auto_connect_manager_noautoconnect_tip);
		} else if (mstate == 2) {
			mHolder.mTypeNameText.setText(R.string.auto_connect_manager_allowconnect_tip);
		}
		
		// Attached only after setChecked, so binding does not fire it. It captures this row's VO,
		// so a toggle updates the item the box now shows and passes only the new checked value to
		// the callback.
		mHolder.myCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				info.setCheck(checked);
				if(mCheckClickListen!=null){
					mCheckClickListen.checkState(checked);
				}
			}
		});
		
		return mView;
	}
	
	public class ViewHolder{
		public CheckBox myCheck;
		TextView mNameText;
		TextView mLastConnectText;
		TextView mTypeNameText;
	}
}
