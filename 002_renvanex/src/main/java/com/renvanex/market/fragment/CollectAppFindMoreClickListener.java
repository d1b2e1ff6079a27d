package com.renvanex.market.fragment;

import android.view.View;

import com.renvanex.market.comm.ApkUtils;

class CollectAppFindMoreClickListener
  implements View.OnClickListener
{
  final CollectAppFragment fragment;

  CollectAppFindMoreClickListener(CollectAppFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v)
  {
    // Opens the main page first, then finishes the hosting activity so this screen closes.
    ApkUtils.openMainPage(this.fragment.getActivity());
    this.fragment.getActivity().finish();
  }
}
