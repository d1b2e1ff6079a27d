package com.renvanex.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvanex.market.model.ApkInfo;

public class PopularFragment$GuessLikeBrocast extends BroadcastReceiver
{
  final PopularFragment fragment;

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Only the guess-like page (flag 105) reacts.
    if("com.guess.like.cancel".equals(intent.getAction()) && this.fragment.fragmentFlag == 105) {
      if(this.fragment.apkList != null && this.fragment.apkList.size() >= 2) {
        ApkInfo info = this.fragment.apkList.get(1);
        // Index 1 is where addGuessItem puts the guess row. A non-null guess list marks it, so an
        // ordinary entry at index 1 is left alone.
        if(info.getGuessList() != null) {
          this.fragment.apkList.remove(1);
          // With guessAdded reset, addGuessItem can add the row again once three or more new
          // guesses arrive.
          this.fragment.guessAdded = false;
          this.fragment.guessList.clear();
          if(this.fragment.adapter != null) {
            this.fragment.adapter.setData(this.fragment.apkList);
            this.fragment.adapter.notifyDataSetChanged();
          }
        }

      }
    }
  }

  public PopularFragment$GuessLikeBrocast(PopularFragment fragment) {
    this.fragment = fragment;
  }
}
