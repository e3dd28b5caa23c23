/*
 * Wraps a RecyclerView adapter so that fetched ads are inserted into the shared data list at fixed
 * spacing and bound in their own holder type. Loading runs from loadAds through the URL builder
 * callback to fetchAd on a worker pool. The result is posted back to the main thread, where each
 * ad goes through addItem. mAds holds the ad positions; position-based methods check it and pass
 * every other position to the origin adapter unchanged. A scroll listener reports ad visibility to
 * the StreamController, which also builds ad rows and records shows and clicks.
 */
package com.zendevio.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zendevio.lib.ad.BaseAd;

import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ZenitRecyclerAdapter extends RecyclerView.Adapter implements AdDetector{

    private static final String TAG = ZenitRecyclerAdapter.class.getSimpleName();

    private RecyclerView.Adapter mOriginAdapter;

    /**
     * The caller's list; ads are inserted into it, so the origin adapter must read its items from
     * this same list by position.
     */
    private List mData;

    /**
     * Nothing here changes it, so with the default start ads go to positions 1, 5, 9 and so on,
     * with three items between each pair.
     */
    private int mAdInterval = 4; // default ad every four items
    private int mAdStartIndex = 1; //default start ad position with an index of 1
    /**
     * Sorted ad positions; last() anchors the next insertion, and earlier entries never shift
     * because each new ad goes after the last.
     */
    private TreeSet<Integer> mAds = new TreeSet<Integer>();
    private Context mContext;
    private ZenitAdListener mAdListener;

    private LayoutInflater mInflater;
    private StreamController mStreamController;
    private ExecutorService mExecutor;

    /**
     * Wraps an empty RelativeLayout container; the ad row is placed into it at bind time.
     */
    public class ZViewHolder extends RecyclerView.ViewHolder {
        protected RelativeLayout adView;

        public ZViewHolder(View view) {
            super(view);
            adView = (RelativeLayout) view;
        }
    }

    public ZenitRecyclerAdapter(RecyclerView.Adapter originAdapter, List data, Context context, RecyclerView recyclerView){
        this.mContext = context;
        this.mOriginAdapter = originAdapter;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = data;
        mStreamController = new StreamController();
        mExecutor = Executors.newCachedThreadPool();

        // Added next to any existing scroll listeners, so those keep working.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Track ads visibility
                mStreamController.updateAdState(view, mData, ZenitRecyclerAdapter.this);
            }
        });
    }

    public void loadAds(String appKey) {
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
        urlBuilder.getAdUrl(mContext);
    }

    public void setViewBinder(ViewBinder binder) {
        mStreamController.setViewBinder(binder);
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
        // Example with step 4 on a 10-item list: the first ad goes to 1 (size 11), the second to 5
        // (size 12), the third to 9.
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
     * Observers are registered on the origin adapter, so the wrapper's own notify reaches none of
     * them; the origin's call is what the RecyclerView hears.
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

	public void setListener(ZenitAdListener listener) {
		mAdListener = listener;
        mStreamController.setListener(listener);
	}


    /**
     * Must differ from every view type the origin adapter returns, because onCreateViewHolder
     * sends this value to the ad branch.
     */
    static final int TYPE_AD = 1000; // magic number

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if(viewType == TYPE_AD){
            // Use a generic layout, so it can stretch the entire view

            RelativeLayout v = new RelativeLayout(viewGroup.getContext());
            // The width fills the parent, and the height follows the ad row added at bind time.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setLayoutParams(params);

            return new ZViewHolder(v);
        } else {
            return mOriginAdapter.onCreateViewHolder(viewGroup, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
         if(isAd(i)){
            final BaseAd item = (BaseAd)mData.get(i);
            // A reused holder may still hold the row of another position, so it is emptied. A view
            // can have only one parent, so a row still held by an earlier holder is detached
            // before it is added here.
            final View row = mStreamController.getAdView(mInflater, null, item, i);
             // Detach this view from its parent (if it has one)
             if(row.getParent() !=null){
                 ((ViewGroup)row.getParent()).removeAllViews();
             }
            ((ZViewHolder)viewHolder).adView.removeAllViews();
            ((ZViewHolder)viewHolder).adView.addView(row);

            // The cast holds because addView gives the row RelativeLayout params when it has none
            // or another kind; reading them before addView could fail.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)row.getLayoutParams();
            p.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            row.setLayoutParams(p);
            // Each bind reports a show, and a new click listener captures this item and position.
            mStreamController.onAdShow(item, i);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mStreamController.adClicked(item, mContext, i);
                }
            });
        } else {
            // Non-ad positions go to the origin adapter unchanged, counting the ads before them.
            mOriginAdapter.onBindViewHolder(viewHolder, i);
        }
    }

    @Override
    public boolean isAd(int i){
        return mAds.contains(i);
    }

    @Override
    public int getItemViewType(int i) {
        return isAd(i) ? TYPE_AD : mOriginAdapter.getItemViewType(i);
    }

    @Override
    public void setHasStableIds(boolean b) {
        mOriginAdapter.setHasStableIds(b);
    }

    @Override
    public long getItemId(int i) {
        return mOriginAdapter.getItemId(i);
    }

    @Override
    public int getItemCount() {
        // Includes the ads, since they are inserted into mData.
        return mData.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        mOriginAdapter.onViewRecycled(viewHolder);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder viewHolder) {
        return mOriginAdapter.onFailedToRecycleView(viewHolder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        mOriginAdapter.onViewAttachedToWindow(viewHolder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        mOriginAdapter.onViewDetachedFromWindow(viewHolder);
    }


    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver adapterDataObserver) {
        // This is why notifyDataSetChangedInUi also notifies the origin adapter: observers attach
        // there rather than to the wrapper.
        mOriginAdapter.registerAdapterDataObserver(adapterDataObserver);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver adapterDataObserver) {
        mOriginAdapter.unregisterAdapterDataObserver(adapterDataObserver);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mOriginAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mOriginAdapter.onDetachedFromRecyclerView(recyclerView);
    }
}
