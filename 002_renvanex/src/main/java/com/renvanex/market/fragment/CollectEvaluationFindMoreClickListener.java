package com.renvanex.market.fragment;

import android.view.View;

import com.renvanex.market.comm.ApkUtils;

class CollectEvaluationFindMoreClickListener
  implements View.OnClickListener
{
  final CollectEvaluationFragment fragment;

  CollectEvaluationFindMoreClickListener(CollectEvaluationFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v)
  {
    // Opens the main page, then finishes the hosting activity, so this screen closes.
    ApkUtils.openMainPage(this.fragment.getActivity());
    this.fragment.getActivity().finish();
  }
}
