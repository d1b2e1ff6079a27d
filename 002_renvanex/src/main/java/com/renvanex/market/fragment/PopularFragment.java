/*
 * Drives one paged app list that runs in two setups chosen by the flag argument: 102 uses the
 * popular APIs and any other value the quality ones. loadData sends a list request for
 * currentPage, and onRequest, the callback for every RequestTask here, dispatches on the API tag.
 * A successful first page triggers the related requests (recommendation rows and focus pictures)
 * that fill the HeadView. Each refreshAdapter call splices extra rows into apkList: a guess-like
 * row at index 1 and banner rows every ten entries. A receiver registered in onCreate and
 * unregistered in onDestroy can pull the guess-like row back out.
 */
package com.renvanex.market.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.renvanex.market.apkcontroll.ApkController;
import com.renvanex.market.apkcontroll.BaseApkController;
import com.renvanex.market.comm.ApkInfoHelper;
import com.renvanex.market.comm.ApkUtils;
import com.renvanex.market.comm.JsonParser;
import com.renvanex.market.comm.NetworkUtils;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.net.RequestCallback;
import com.renvanex.market.comm.net.RequestTask;
import com.renvanex.market.data.CacheManager;
import com.renvanex.market.data.InterstitialCache;
import com.renvanex.market.download.DownloadConfig;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.fragment.adapter.PopularAdapter;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.ApkItem;
import com.renvanex.market.model.IntersitialVO;
import com.renvanex.market.model.Picture;
import com.renvanex.market.util.ApkInfoLoadTask;
import com.renvanex.market.util.GuessLoadTask;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.PictureLoadTask;
import com.renvanex.market.util.ThreadPools;
import com.renvanex.market.view.HeadView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopularFragment extends BaseListFragment implements RequestCallback
{
  CacheManager cacheManager;
  private InterstitialCache interstitialCache;
  private IntersitialVO interstitial;
  private ApkInfoLoadTask apkParseTask;
  private PictureLoadTask pictureParseTask;
  private GuessLoadTask loadTask;
  private HeadView headView;
  private List<Picture> bannerPictures;
  /**
   * Banners already spliced into apkList. Its size drives the index math in insertBanners.
   */
  private List<Picture> usedBanners = new ArrayList();
  private List<Picture> spareBanners = new ArrayList();
  int fragmentFlag;
  /**
   * These tags are set in onCreate. onRequest compares incoming tags with listApi, but matches the
   * rec and focus tags as literals.
   */
  private String listApi = "";
  private String rec1Api = "";
  private String focusApi = "";
  List<Picture> focusPictures;
  List<Picture> recPictures1;
  List<Picture> recPictures2;
  List<ApkInfo> apkList;
  List<ApkInfo> apkItems;
  List<ApkInfo> guessList;
  PopularAdapter adapter;
  private BaseApkController downloadController;
  private AsyncTask<Void, Void, String> guessLoadTask;
  private RequestTask listRequest;
  RequestTask requestTask;
  private RequestTask recRequest1;
  private RequestTask recRequest2;
  private RequestTask popupRequest;
  /**
   * While true, failed list loads leave the load state alone, so cached content stays on screen.
   */
  boolean showingCache;
  /**
   * The page whose request was last sent. It stops the same page being requested twice, and is set
   * to -1 after a failed page so a retry can go out.
   */
  int lastLoadedPage;
  /**
   * Set once the guess-like row is in apkList, so addGuessItem inserts it at most once. The
   * receiver clears it when the row is removed.
   */
  boolean guessAdded;
  private GuessLikeBrocast guessLikeReceiver;


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.apkList = new ArrayList();
    this.cacheManager = new CacheManager(getActivity());
    this.interstitialCache = new InterstitialCache(getActivity());
    Bundle bundle = getArguments();
    if(bundle != null) {
      this.fragmentFlag = bundle.getInt("flag");
    }

    // Any flag other than 102, including 105, takes the quality APIs.
    if(this.fragmentFlag == 102) {
      this.pageName = "PopularFragment";
      this.pageTitle = "精选流行";
      this.listApi = "Topic20-getPopList";
      this.rec1Api = "Topic20-getPopRec1";
      this.focusApi = "Topic20-getPopFocus";
    } else {
      this.pageName = "QualityFragment";
      this.pageTitle = "精选品质";
      this.listApi = "Topic20-getQltyList";
      this.rec1Api = "Topic20-getQltyRec";
      this.focusApi = "Topic20-getQltyFocus";
    }

    // Registered on the activity; onDestroy unregisters it.
    this.guessLikeReceiver = new GuessLikeBrocast(this);
    IntentFilter filter = new IntentFilter("com.guess.like.cancel");
    this.getActivity().registerReceiver(this.guessLikeReceiver, filter);
  }

  @Override
  public void initData()
  {
    super.initData();
    this.startLoadTask();
  }

  public void startLoadTask() {
    this.loadTask = new GuessLoadTask(this.getActivity(), new GuessLoadCallback(this));
    // executeOnExecutor exists only from API 11, so older systems use execute while newer ones run
    // on the shared ThreadPools executor. Every task in this class follows the same split.
    if(ApkUtils.isPreHoneycomb()) {
      this.loadTask.execute(new Integer[]{Integer.valueOf(this.fragmentFlag)});
    } else {
      this.loadTask.executeOnExecutor(ThreadPools.getExecutor(), new Integer[]{this.fragmentFlag});
    }

  }

  @Override
  public void loadData()
  {
    Logger.debug("pop loaddata:" + this.pageName);
    if(this.context != null) {
      // Only a first page with no cached content shows state 0. Later pages keep what is visible.
      if(this.currentPage == 1 && !this.showingCache) {
        this.setLoadState(0);
      }

      // Stops a page from being sent twice. lastLoadedPage is set when the request goes out, and
      // currentPage advances only on success. After page 1 is sent, 1 == 1, so repeat calls do
      // nothing until the response raises currentPage to 2.
      if(this.lastLoadedPage != this.currentPage) {
        if(NetworkUtils.isNetworkAvailable()) {
          this.requestPopup();
          this.startGuessLoadTask();
          this.listRequest = new RequestTask(this.context);
          this.listRequest.setCallback(this);
          this.listRequest.setApi(this.listApi);
          // Cleared when the list response reaches onRequest, and again in onDestroy.
          DownloadConfig.isListLoading = true;
          if(ApkUtils.isPreHoneycomb()) {
            this.lastLoadedPage = this.currentPage;
            this.listRequest.execute(new String[]{this.currentPage + "", this.pageSize + ""});
          } else {
            this.lastLoadedPage = this.currentPage;
            this.listRequest.executeOnExecutor(ThreadPools.getExecutor(), new String[]{this.currentPage + "", this.pageSize + ""});
          }
        } else {
          // No request goes out, so lastLoadedPage keeps its value and a later call may try this
          // page again. The view switches to state 2 only when no cache is showing.
          if(!this.showingCache) {
            this.setLoadState(2);
          }

          ToastUtil.show(this.getResources().getString(2131361929));
          this.completeRefresh();
        }
      }
    }

  }

  public void refreshHeader() {
    Logger.debug("getHeadViewCount:" + this.getHeadViewCount());
    // HeadView is created and added only when getHeadViewCount() is 1. At any other count the
    // existing headView, possibly null, is kept.
    if(this.getHeadViewCount() == 1) {
      this.headView = new HeadView(this.getActivity(), this.imageLoader);
      if(this.headLayout != null) {
        this.headView.setLayout(this.headLayout);
      }

      Logger.debug("freshViewData addHeadView");
      this.addHeadView(this.headView);
    }

    if(this.refreshListView != null && this.adapter != null) {
      // The adapter uses the ListView header count to offset its positions, so the count is passed
      // again whenever a header may have been added.
      int count = ((ListView)this.refreshListView.getRefreshableView()).getHeaderViewsCount();
      this.adapter.setHeaderCount(count);
    }

    this.setHeadPictures(this.focusPictures);
  }

  public void setHeadPictures(List<Picture> pictures) {
    if(this.headView != null) {
      this.headView.setFocusPictures(pictures);
    }

  }

  public void refreshAfterList() {
    this.refreshHeader();
    if(this.refreshListView != null && this.adapter != null) {
      int count = ((ListView)this.refreshListView.getRefreshableView()).getHeaderViewsCount();
      this.adapter.setHeaderCount(count);
    }

    this.updateRec1View();
  }

  public void refreshAfterRec2() {
    this.refreshHeader();
    if(this.refreshListView != null && this.adapter != null) {
      int count = ((ListView)this.refreshListView.getRefreshableView()).getHeaderViewsCount();
      this.adapter.setHeaderCount(count);
    }

    this.updateRec2View();
  }

  public void updateRec1View() {
    if(this.headView != null) {
      this.headView.setRec1Pictures(this.recPictures1);
    }

  }

  public void updateRec2View() {
    if(this.headView != null) {
      this.headView.setRec2Pictures(this.recPictures2);
    }

  }

  public void refreshAdapter() {
    if(this.downloadController == null) {
      this.downloadController = new ApkController(this.getActivity());
    }

    if(this.refreshListView != null) {
      // The guess-like row goes in before the banners, so banner positions count it as a list
      // entry.
      this.addGuessItem();
      this.insertBanners();
      // First call only. The header is added before setAdapter, and the adapter registers with
      // DownloadManager; onDestroy removes that registration.
      if(this.adapter == null) {
        this.refreshHeader();
        this.adapter = new PopularAdapter(this.getActivity(), this.apkList, this.imageLoader, this.downloadController);
        this.adapter.setPageInfo(this.pageTitle, "");
        int headCount = ((ListView)this.refreshListView.getRefreshableView()).getHeaderViewsCount();
        this.adapter.setHeaderCount(headCount);
        this.adapter.setListView(this.refreshListView);
        Logger.debug("freshViewData setadapter:" + headCount);
        this.refreshListView.setAdapter(this.adapter);
        DownloadManager.getInstance(this.context).addObserver(this.adapter);
      }

      this.completeRefresh();
      this.adapter.notifyDataSetChanged();
      // This runs before onRequest increments currentPage. With totalPages=3, the response for
      // page 3 shows the end of the list. A totalPages of 0 skips it.
      if(this.currentPage >= this.totalPages && this.totalPages != 0) {
        this.showNoMore();
      }
    }

  }

  private void addGuessItem() {
    // Needs at least 3 guess apps and more than one list entry. The row is a blank ApkInfo
    // carrying the guess list, placed at index 1, which is where the receiver looks for it.
    if(!this.guessAdded && this.guessList != null && this.guessList.size() >= 3 && this.apkList != null && this.apkList.size() > 1) {
      ApkInfo guess = new ApkInfo();
      guess.setGuessList(this.guessList);
      this.apkList.add(1, guess);
      this.guessAdded = true;
    }

  }

  // Places the first banner after five list entries and each further one after another ten.
  private void insertBanners() {
    // Trace for a 20-item first page. Since 20 > 5, banner 0 goes to index 5 and total becomes 21.
    // Then atIndex=1 and p=(21-1-5)/10=1, so the loop runs for i=0 and inserts at 1*10+1+5=16.
    // That leaves ten entries (6 to 15) between the two banners.
    if(this.bannerPictures != null && this.bannerPictures.size() > 0) {
      // Reported on every call while banners remain, not once per banner placed.
      this.reportAd(this.getActivity(), null, "pop", "client_index_list_banner");
      int total = this.apkList.size();
      ApkInfo apk;
      // Nothing is placed until the list has more than five entries. While usedBanners is empty,
      // atIndex is 0 and the loop below is skipped too, so short lists get no banners.
      if(this.usedBanners.size() == 0 && total > 5) {
        Picture bookbinding = this.bannerPictures.get(0);
        String extra = bookbinding.getExtra();
        if(extra != null && extra.length() > 0) {
          ApkInfo db = JsonParser.parseObject(extra, ApkInfo.class);
          ApkInfoHelper apkItem = ApkInfoHelper.getInstance(this.context);
          // A null from syncState falls back to an empty ApkInfo that carries only the picture.
          apk = apkItem.syncState(db);
          if(apk == null) {
            apk = new ApkInfo();
          }
        } else {
          apk = new ApkInfo();
        }

        apk.setPicture(bookbinding);
        this.apkList.add(5, apk);
        // The banner moves from bannerPictures to usedBanners, so each picture is placed at most
        // once.
        this.usedBanners.add(this.bannerPictures.get(0));
        this.bannerPictures.remove(0);
        if(this.bannerPictures.size() == 0) {
          return;
        }
      }

      total = this.apkList.size();
      int atIndex = this.usedBanners.size();
      int p = (total - atIndex - 5) / 10;
      // Runs only after the first banner is placed. p+1 is how many banners the current length can
      // hold, so the loop adds the missing ones from i=atIndex-1 up to p-1.
      if(atIndex > 0 && p + 1 > atIndex) {
        for(int i = atIndex - 1; i < p; ++i) {
          if(this.bannerPictures.size() > 0) {
            Picture bookbinding1 = this.bannerPictures.get(0);
            String extra1 = bookbinding1.getExtra();
            if(extra1 != null && extra1.length() > 0) {
              ApkInfo db2 = JsonParser.parseObject(extra1, ApkInfo.class);
              ApkInfoHelper apkItem2 = ApkInfoHelper.getInstance(this.context);
              apk = apkItem2.syncState(db2);
              if(apk == null) {
                apk = new ApkInfo();
              }
            } else {
              apk = new ApkInfo();
            }

            apk.setPicture(bookbinding1);
            // usedBanners.size() grows inside the loop, so each insert also skips the banners
            // already placed. For example, i=1 with two used gives 20+2+5=27.
            this.apkList.add((i + 1) * 10 + this.usedBanners.size() + 5, apk);
            this.usedBanners.add(bookbinding1);
            this.bannerPictures.remove(0);
          }
        }
      }
    }

  }

  @Override
  public void onRequest(String tag, int code, String response) {
    super.onRequest(tag, code, response);
    if(tag.equals(this.listApi)) {
      DownloadConfig.isListLoading = false;
      if(code == 0) {
        try {
          // Any parse failure, including a missing data object, lands in the catch below, which
          // resets lastLoadedPage so the page can be requested again.
          JSONObject json = new JSONObject(response);
          JSONObject data = json.optJSONObject("data");
          this.totalPages = data.optInt("pages");
          if(this.apkList == null) {
            this.apkList = new ArrayList();
          }

          // Page 1 replaces the list, so a refresh starts over; later pages append.
          if(this.currentPage == 1) {
            this.apkList.clear();
          }

          this.apkItems = ApkItem.parseHomeApkInfoList(response);
          ApkInfo e = null;

          for(int index = 0; index < this.apkItems.size(); ++index) {
            // Each parsed item is replaced by what syncState returns before it is added.
            e = ApkInfoHelper.getInstance(this.context).syncState(this.apkItems.get(index));
            this.apkList.add(e);
          }

          // The listad banners and the background item load come only with page 1.
          if(this.currentPage == 1) {
            JSONArray listad = null;
            if(!data.isNull("listad")) {
              listad = data.getJSONArray("listad");
            }

            if(listad != null && listad.length() > 0) {
              this.bannerPictures = JsonParser.parseArray(data.getJSONArray("listad"), Picture.class);
            }

            this.loadApkItems(this.apkItems, this.fragmentFlag);
          }

          this.setLoadState(1);
          this.refreshHeader();
          this.refreshAdapter();
          // The related header requests and the stored interstitial follow only the first page.
          // The popup reply may arrive before the list, so a stored interstitial is shown here as
          // well.
          if(this.currentPage == 1) {
            this.requestRelated();
            if(this.interstitial != null) {
              this.showInterstitial(this.interstitial);
            }
          }

          // Advances only on success, which lets loadData send the next page.
          ++this.currentPage;
        } catch (Exception e2) {
          e2.printStackTrace();
          Logger.info("=======================获取数据错误" + e2.getMessage());
          if(this.currentPage == 1 && !this.showingCache) {
            this.setLoadState(2);
          }

          // Lets loadData request the page again.
          this.lastLoadedPage = -1;
          this.completeRefresh();
        }
      } else {
        // While cached content is showing, lastLoadedPage is not reset, so loadData will not
        // resend this page.
        if(!this.showingCache) {
          this.setLoadState(2);
          this.lastLoadedPage = -1;
        }

        this.completeRefresh();
      }
    } else if(!tag.equals("Topic20-getPopFocus") && !tag.equals("Topic20-getQltyFocus")) {
      if(tag.equals("Topic20-getPopRec1") || tag.equals("Topic20-getQltyRec")) {
        if(code == 0) {
          this.recPictures1 = Picture.parsePicList(response);
          if(tag.equals("Topic20-getPopRec1")) {
            // The picture load flag depends on the tag: 101 or 104 here, 114 for Rec2, and 100 or
            // 103 for focus.
            this.loadPictures(this.recPictures1, 101);
          } else {
            this.loadPictures(this.recPictures1, 104);
          }

          this.refreshAfterList();
        }
      } else if("Misc-popup".equals(tag)) {
        Logger.info("==========================插屏：" + response);
        if(code == 0) {
          IntersitialVO json = IntersitialVO.parseIntersitial(response);
          if(json != null) {
            json.setType(2);
            // An interstitial whose sign interstitialCache already marks as shown is dropped, and
            // the stored one is cleared.
            boolean split = this.interstitialCache.hasShown(json.getSign(), "2");
            if(!split) {
              this.interstitial = json;
              this.showInterstitial(this.interstitial);
            } else {
              this.interstitial = null;
            }
          }
        }
      } else if("Topic20-getPopRec2".equals(tag)) {
        if(code == 0) {
          this.recPictures2 = Picture.parsePicList(response);
          this.loadPictures(this.recPictures2, 114);
          this.refreshAfterRec2();
        }
      } else if("Commend-get".equals(tag) && code == 0) {
        try {
          JSONObject json = new JSONObject(response);
          JSONArray data2 = json.getJSONArray("data");
          if(data2 != null) {
            List list = JsonParser.parseArray(data2, ApkInfo.class);
            if(this.guessList == null) {
              this.guessList = new ArrayList();
            } else {
              this.guessList.clear();
            }

            for(int i = 0; i < list.size(); ++i) {
              ApkInfo apkItem = ApkInfoHelper.getInstance(this.context).syncState((ApkInfo)list.get(i));
              this.guessList.add(apkItem);
            }

            // Only the temporary parsed list is cleared; guessList keeps the synced items.
            list.clear();
            this.refreshAdapter();
          }
        } catch (Exception e3) {
          e3.printStackTrace();
        }
      }
    } else {
      if(code == 0) {
        this.focusPictures = Picture.parsePicList(response);
        // The parsed list passes through ApkUtils.filterPictures before it is loaded and shown.
        this.focusPictures = ApkUtils.filterPictures(this.focusPictures);
        if(tag.equals("Topic20-getPopFocus")) {
          this.loadPictures(this.focusPictures, 100);
        } else {
          this.loadPictures(this.focusPictures, 103);
        }

        this.refreshHeader();
      }

    }
  }

  /**
   * Empty body: visibility changes do nothing here, and the superclass version is not called.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {}

  public void requestPopup() {
    // Only the popular setup (flag 102) requests a popup.
    if(this.fragmentFlag == 102) {
      this.popupRequest = new RequestTask(this.context);
      this.popupRequest.setCallback(this);
      this.popupRequest.setApi("Misc-popup");
      if(ApkUtils.isPreHoneycomb()) {
        this.popupRequest.execute(new String[]{"2", ApkUtils.getChannel(this.getActivity())});
      } else {
        this.popupRequest.executeOnExecutor(ThreadPools.getExecutor(), new String[]{"2", ApkUtils.getChannel(this.getActivity())});
      }
    }

  }

  public void startGuessLoadTask() {
    // Only flag 105 starts GuessLikeTask.
    if(this.fragmentFlag == 105) {
      this.guessLoadTask = new GuessLikeTask(this);
      if(ApkUtils.isPreHoneycomb()) {
        this.guessLoadTask.execute(new Void[]{null});
      } else {
        this.guessLoadTask.executeOnExecutor(ThreadPools.getExecutor(), new Void[]{null});
      }
    }

  }

  private void requestRelated() {
    this.recRequest1 = new RequestTask(this.context);
    this.recRequest1.setCallback(this);
    this.recRequest1.setCacheable();
    this.recRequest1.setApi(this.rec1Api);
    if(ApkUtils.isPreHoneycomb()) {
      this.recRequest1.execute(new String[0]);
    } else {
      this.recRequest1.executeOnExecutor(ThreadPools.getExecutor(), new String[0]);
    }

    // The second recommendation row is requested only for flag 102.
    if(this.fragmentFlag == 102) {
      this.recRequest2 = new RequestTask(this.context);
      this.recRequest2.setCallback(this);
      this.recRequest2.setCacheable();
      this.recRequest2.setApi("Topic20-getPopRec2");
      if(ApkUtils.isPreHoneycomb()) {
        this.recRequest2.execute(new String[0]);
      } else {
        this.recRequest2.executeOnExecutor(ThreadPools.getExecutor(), new String[0]);
      }
    }

    // The focus request reuses the listRequest field. Once it has gone out, onDestroy cancels this
    // request rather than the last page request.
    this.listRequest = new RequestTask(this.context);
    this.listRequest.setCallback(this);
    this.listRequest.setCacheable();
    this.listRequest.setApi(this.focusApi);
    if(ApkUtils.isPreHoneycomb()) {
      this.listRequest.execute(new String[0]);
    } else {
      this.listRequest.executeOnExecutor(ThreadPools.getExecutor(), new String[0]);
    }

  }

  public void loadApkItems(List<ApkInfo> apkItems, int flag) {
    // Runs over the first page's items in the background, passing the flag through to
    // ApkInfoLoadTask.
    this.apkParseTask = new ApkInfoLoadTask(this.getActivity(), flag, new ApkInfoLoadCallback(this));
    if(ApkUtils.isPreHoneycomb()) {
      this.apkParseTask.execute(new List[]{apkItems});
    } else {
      this.apkParseTask.executeOnExecutor(ThreadPools.getExecutor(), new List[]{apkItems});
    }

  }

  public void loadPictures(List<Picture> pictures, int flag) {
    // No callback is given, so nothing here is told when the pictures finish loading.
    this.pictureParseTask = new PictureLoadTask(this.getActivity(), flag, null);
    if(ApkUtils.isPreHoneycomb()) {
      this.pictureParseTask.execute(new List[]{pictures});
    } else {
      this.pictureParseTask.executeOnExecutor(ThreadPools.getExecutor(), new List[]{pictures});
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    DownloadConfig.isListLoading = false;
    if(this.recRequest1 != null) {
      this.recRequest1.cancel(true);
    }

    if(this.listRequest != null) {
      this.listRequest.cancel(true);
    }

    // Lists are cleared and set to null. The receiver checks apkList for null before touching it.
    if(this.apkList != null) {
      this.apkList.clear();
      this.apkList = null;
    }

    if(this.focusPictures != null) {
      this.focusPictures.clear();
      this.focusPictures = null;
    }

    if(this.recPictures1 != null) {
      this.recPictures1.clear();
      this.recPictures1 = null;
    }

    if(this.recPictures2 != null) {
      this.recPictures2.clear();
      this.recPictures2 = null;
    }

    // Undoes the observer registration made when the adapter was built.
    if(this.adapter != null) {
      DownloadManager.getInstance(this.context).removeObserver(this.adapter);
    }

    // Pairs with the registration in onCreate.
    if(this.guessLikeReceiver != null) {
      this.getActivity().unregisterReceiver(this.guessLikeReceiver);
    }

  }

  /**
   * Static receiver that holds the fragment in a field. For the cancel action, and only when the
   * flag is 105, it takes the guess-like row out of apkList.
   */
  public static class GuessLikeBrocast extends BroadcastReceiver
  {
    final PopularFragment fragment;

    @Override
    public void onReceive(Context context, Intent intent)
    {
      if("com.guess.like.cancel".equals(intent.getAction()) && this.fragment.fragmentFlag == 105) {
        if(this.fragment.apkList != null && this.fragment.apkList.size() >= 2) {
          ApkInfo info = this.fragment.apkList.get(1);
          // Index 1 is removed only if it carries a guess list, which marks the row added by
          // addGuessItem. guessAdded is reset so a refilled guessList can be inserted again.
          if(info.getGuessList() != null) {
            this.fragment.apkList.remove(1);
            this.fragment.guessAdded = false;
            this.fragment.guessList.clear();
            if(this.fragment.adapter != null) {
              // The adapter receives apkList again through setData and is then told to redraw.
              this.fragment.adapter.setData(this.fragment.apkList);
              this.fragment.adapter.notifyDataSetChanged();
            }
          }

        }
      }
    }

    public GuessLikeBrocast(PopularFragment fragment) {
      this.fragment = fragment;
    }
  }
}
