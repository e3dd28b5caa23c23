/*
 * Wraps a list adapter so that ads fetched in the background are inserted into the same data list
 * at fixed spacing and shown as one extra view type. Loading runs from loadAd through the URL
 * builder callback to fetchAd on a worker pool. The result is posted back to the main thread,
 * where proceedAdStream calls addItem once per ad. mAds records where ads sit; position-based
 * methods check it first and pass any other position to the origin adapter unchanged. A scroll
 * listener on the view reports ad visibility to the StreamController, which also builds ad rows
 * and records shows and clicks.
 */
package com.zendevio.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.zendevio.lib.ad.BaseAd;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZenitAdapter extends BaseAdapter implements AdDetector{


    private static final String TAG = ZenitAdapter.class.getSimpleName();
    private BaseAdapter mOriginAdapter;
    /**
     * The constructor replaces this with the caller's list, so ads are inserted into that list and
     * the origin adapter must read its items from it by the same index.
     */
    private List<Object> mData = new ArrayList<Object>();
    /**
     * Ad positions within mData, kept sorted so last() gives the latest one; each new ad goes
     * after the last, so earlier positions never shift.
     */
    private TreeSet<Integer> mAds = new TreeSet<Integer>();
    /**
     * Step between consecutive ad positions; setAdInterval stores the requested count plus one.
     */
    private int mAdInterval = 4; // default ad every four items

    private ExecutorService mExecutor;

    private LayoutInflater mInflater;
    private AbsListView mView;
    private AbsListView.OnScrollListener mOriginScrollListener;
    private int mAdStartIndex = 1; //default start ad position with an index of 1
    private Context mContext;

    private ZenitAdListener mAdListener;
    private StreamController mStreamController;

    public ZenitAdapter(Context context, BaseAdapter originAdapter, AbsListView view, List list){
        mContext = context;
        mOriginAdapter = originAdapter;
        mView = view;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = list;
        mStreamController = new StreamController();
        mExecutor  = Executors.newCachedThreadPool();

        // This replaces any listener already on the view, so callers must pass their own through
        // setScrollListener to keep getting scroll events.
        mView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(mOriginScrollListener != null){
                    mOriginScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(mOriginScrollListener != null){
                    mOriginScrollListener.onScroll(view,
                            firstVisibleItem, visibleItemCount, totalItemCount);
                }

                // Track ads visibility
                mStreamController.updateAdState(view, mData, ZenitAdapter.this);
            }
        });

    }

    public void destroy(){
        ZenitLog.out(TAG, "Destroy");

        mExecutor.shutdown();
        // mData is the list given to the constructor, so this empties the caller's list too; any
        // ad that arrives afterwards finds no position below size 0 and is dropped.
        mData.clear();
        mAds.clear();
        mView = null;
        mAdListener = null;
        mStreamController.destroy();
    }

    public void setListener(ZenitAdListener listener){
        mAdListener = listener;
        mStreamController.setListener(listener);
    }
    public void setScrollListener(AbsListView.OnScrollListener scrollListener){
        mOriginScrollListener = scrollListener;
    }


    /**
     * Only values from 0 to size minus one are taken; others are ignored. It only places the first
     * ad, so it must be set before loading.
     */
    public void setStartAdPosition(int startIndex){
        if(startIndex >= 0 && startIndex < mData.size()) {
            mAdStartIndex = startIndex;
        }

    }
    public void setAdInterval(int interval){
        if(interval > 0){
            // Stored as interval + 1 so that interval counts the content items between ads: with 3
            // and start 1, ads land at 1, 5, 9, leaving three items between each.
            mAdInterval = interval + 1;
        }
    }

    public int getAdCount(){
        return mAds.size();
    }

    public boolean isAd(int i){
        return mAds.contains(i);
    }

    public void loadAd(String appKey){
        ZenitLog.out(TAG, "load Ads with app key " + appKey);
        // Fixed request: first page, three creatives, test mode off.
        final AdRequestParameters requestParams = new AdRequestParameters.Builder(appKey)
                .page(1)
                .numberOfCreatives(3)
                .testMode(false)
                .build();
        AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(requestParams, new AdRequestUrlBuilder.Listener() {
            @Override
            public void onComplete(String requestUrl) {
                fetchAd(requestUrl);
            }
        });
        // The URL arrives through the listener above, which then starts fetchAd.
        urlBuilder.getAdUrl(mContext);
    }
    public void loadAdWithCustomRequest(final AdRequestParameters adRequestParams){
        ZenitLog.out(TAG, "load Ads with custom ad request");
        AdRequestUrlBuilder urlBuilder = new AdRequestUrlBuilder(adRequestParams, new AdRequestUrlBuilder.Listener() {
            @Override
            public void onComplete(String requestUrl) {
                fetchAd(requestUrl);
            }
        });
        urlBuilder.getAdUrl(mContext);
    }
    @Override
    public boolean hasStableIds() {
        return mOriginAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int i) {
        // Ads take the one extra type added by getViewTypeCount: if the origin has types 0 and 1,
        // ads get type 2 out of 3.
        if(isAd(i)){
            return mOriginAdapter.getViewTypeCount();
        }
        return mOriginAdapter.getItemViewType(i);
    }

    @Override
    public int getViewTypeCount() {
        return mOriginAdapter.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEmpty() {
        return mOriginAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        mOriginAdapter.registerDataSetObserver(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        mOriginAdapter.unregisterDataSetObserver(dataSetObserver);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mOriginAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int i) {
        return mOriginAdapter.isEnabled(i);
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        return mOriginAdapter.getDropDownView(i, view, viewGroup);
    }


    /**
     * Includes the ads, since they are inserted into mData.
     */
    public int getCount() {
        return mData.size();
    }

    public Object getItem(int i) {
        if(isAd(i)){
            return mData.get(i);
        }
        return mOriginAdapter.getItem(i);
    }

    public long getItemId(int i) {
        if(isAd(i)){
            // Ad ids come from the position plus a fixed offset, not from the origin adapter.
            return i + 123456; //magic number
        }
        return mOriginAdapter.getItemId(i);
    }

    /**
     * Each bind reports a show, and the click listener is set again so it holds the current item
     * and position.
     */
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        if(!isAd(position)){
            return mOriginAdapter.getView(position, convertView, viewGroup);
        }

        final BaseAd item = (BaseAd)mData.get(position);
        View row = mStreamController.getAdView(mInflater, viewGroup, item, position);
        mStreamController.onAdShow(item, position);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mStreamController.adClicked(item, mContext, position);
            }
        });
        return row;
    }

    private void fetchAd(String url){
        ZenitLog.out(TAG, "fetchAd");
        AdFetcher fetcher = new AdFetcher(url, new AdFetcher.Listener() {
            @Override
            public void onComplete(final AdList ads) {
                // The shared list is changed on the UI thread only, as the list view requires.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        proceedAdStream(ads);
                    }
                });
            }
        });
        // The fetch runs on the cached pool created in the constructor.
        mExecutor.submit(fetcher);

    }

    private void proceedAdStream(AdList ads){
        // A null list means the fetch failed; the fail callback fires and nothing is inserted.
        if(ads == null){
            if(mAdListener != null){
                mAdListener.onZenitAdLoadFail();
            }
        } else {
            // addItem skips ads that do not fit, yet onZenitAdLoaded still fires after the loop.
            for(int i=0; i < ads.size(); i++){
                BaseAd baseAd = ads.get(i);
                addItem(baseAd);
            }

            if(mAdListener != null){
                mAdListener.onZenitAdLoaded();
            }
        }
    }


    private void addItem(BaseAd item){
        int nextIndex;
        // Example with start 1 and step 4 on a 10-item list: the first ad goes to 1 (size 11), the
        // second to 5 (size 12), the third to 9.
        if(!mAds.isEmpty()){
            nextIndex = mAds.last() + mAdInterval;
        } else {
            nextIndex = mAdStartIndex;
        }
        // A position at or past the end is dropped, so an ad is never the last item and a short
        // list gets fewer ads.
        if(nextIndex < mData.size()){
            mData.add(nextIndex, item);
            mAds.add(nextIndex);
            ZenitLog.out(TAG, "add ad to position "+ nextIndex);
            notifyDataSetChangedInUi();
            mStreamController.onAdLoaded(item, nextIndex);
        }
    }

    /**
     * registerDataSetObserver forwards to the origin adapter, so the list view listens there; the
     * wrapper's own notify reaches no observer registered through it, and the origin's call is
     * what refreshes the view.
     */
    private void notifyDataSetChangedInUi(){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
            public void run(){
                notifyDataSetChanged();
                mOriginAdapter.notifyDataSetChanged();
            }
        });
    }

    public void setViewBinder(ViewBinder binder) {
        mStreamController.setViewBinder(binder);
    }
}
