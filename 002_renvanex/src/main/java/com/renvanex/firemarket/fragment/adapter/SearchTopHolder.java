/*
 * Holds view references for a search top row: icon, key, count texts, app name, action button,
 * more layout and info text.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.download.button.ClickButton;

class SearchTopHolder {
    ImageView appIconImgView;
    TextView keyText;
    TextView numTxt;
    TextView searchNumTxt;
    TextView appNameText;
    ClickButton mButton;
    RelativeLayout moreTxt;
    TextView appInfoText;
}
