/*
 * Runs an image search screen that queries an image API, lists the hits with banner views mixed
 * in, and returns the chosen image's large URL to the caller. Submitting a query releases the old
 * banners, starts a search for a random result page, and sets a flag that blocks further submits
 * until the result or error arrives. onSearchResult fills the adapter's own list with banners and
 * hits, while this.items keeps only the banners, so the lifecycle methods can pause, resume and
 * release them. StateView switches between its content child and its empty child, depending on the
 * outcome.
 */
package com.zalrefen.sing.searchImage.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.lantazo.util.AppUtils;

import com.bumptech.glide.Glide;

import com.zalrefen.sing.R;
import com.zalrefen.sing.searchImage.view.StateView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import api.ImageApi;
import model.ImageResponse;
import config.ApiConfig;
import config.ThemeColors;
import widget.ItemView;
import callback.SearchCallback;
import callback.SearchError;
import response.ResponseInfo;

public class SearchImages extends AppCompatActivity {

    /**
     * True from a submit until the result or the error arrives; while it is true, further submits
     * are ignored.
     */
    private boolean searching;
    private String query;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    /**
     * Holds only the ItemView banners made by onSearchResult, not the image hits, so the lifecycle
     * loops reach just the banners.
     */
    private List items;
    private StateView stateView;


    public SearchImages() {
        query = "music";
        items = new ArrayList();
        searching = false;
    }

    /**
     * Releases each ItemView in the given list, then clears this.items whichever list was passed,
     * so the next result starts with no banners.
     */
    private void releaseItems(List list) {
        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof ItemView) {
                ((ItemView)item).release();
            }
        }

        this.items.clear();
    }

    /**
     * Sets the API credentials from string resources before every call, then asks for 50 hits from
     * a random page in 0..9, since nextInt(10) never returns 10. A null or empty query makes no
     * request and shows the empty child.
     */
    private void search(String query) {
        ApiConfig.getInstance().setUsername(this.getString(R.string.pixabay_username));
        ApiConfig.getInstance().setKey(this.getString(R.string.pixabay_key));
        int page = (new Random()).nextInt(10);
        if (query != null && !query.isEmpty()) {

            // The result is cast to ImageResponse and passed through handleResult to
            // onSearchResult; an error goes to onSearchFinished.
            ImageApi.getInstance().searchImages(query, page, 50, new SearchCallback() {
                @Override
                public void onSuccess(Object result, ResponseInfo info) {
                    this.handleResult((ImageResponse)result, info);
                }

                @Override
                public void onError(SearchError error) {
                    SearchImages.this.onSearchFinished(error);
                }

                public void handleResult(ImageResponse response, ResponseInfo info) {
                    SearchImages.this.onSearchResult(response);
                }
            });
        } else {
            this.stateView.showEmpty();
        }
    }

    /**
     * Shows the content child and clears the searching flag, so the next submit is accepted.
     */
    private void onSearchFinished(SearchError error) {
        this.stateView.showContent();
        this.searching = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_images);
        ConstraintLayout searchLayout = findViewById(R.id.search_video_layout);
        DataBindingUtil.setContentView(this, R.layout.activity_search_images);
        AppUtils.attachHideKeyboard(searchLayout, this);
        this.stateView = findViewById(R.id.state_view);

        // The recycler is looked up inside the state view because it sits in one of that view's
        // inflated children.
        this.recyclerView = this.stateView.findViewById(R.id.recycler_view_images);
        // Lays out the rows vertically; row views given no layout params of their own fill the
        // recycler.
        this.recyclerView.setLayoutManager(new SearchImages.SearchLayoutManager(this));
        this.adapter = new ImageAdapter();
        this.recyclerView.setAdapter(this.adapter);
        SearchView searchView = this.findViewById(R.id.search_video);
        searchView.setQueryHint("Search Images...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // A submit that arrives while a search is in flight is dropped; returning true
                // marks the submit as handled either way.
                if (!SearchImages.this.searching) {
                    // The old banners must be released before the search, because onSearchResult
                    // adds new ones to the same list.
                    SearchImages.this.releaseItems(SearchImages.this.items);
                    SearchImages.this.search(text);
                    SearchImages.this.query = text;
                    SearchImages.this.searching = true;
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                return true;
            }
        });
        AppUtils.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        // Releases every banner on the way out; unlike releaseItems, it leaves the list itself as
        // it is.
        Iterator iterator = this.items.iterator();

        while(iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof ItemView) {
                ((ItemView)item).release();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pauses each banner while the screen is not in the foreground.
        Iterator iterator = this.items.iterator();

        while(iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof ItemView) {
                ((ItemView)item).pause();
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Resumes each banner that was paused in onPause.
        Iterator iterator = this.items.iterator();

        while(iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof ItemView) {
                ((ItemView)item).resume();
            }
        }

        super.onResume();
    }

    /**
     * Lists the answer's images with a banner at positions 0, 4, 8 and so on, the positions the
     * adapter gives type 1. Banners also go into this.items, so the lifecycle calls reach them. An
     * answer without images switches to the empty child.
     */
    private void onSearchResult(ImageResponse response) {
        List adapterItems = ((ImageAdapter) this.adapter).items;
        adapterItems.clear();
        for (ImageResponse.Hit hit : response.getHits()) {
            // A banner goes in whenever the list size is a multiple of 4, just before the next
            // hit. With 5 hits the list becomes B,h,h,h,B,h,h, so banners land on positions 0 and
            // 4, which matches getItemViewType. A banner is only added before a hit, so the list
            // never ends on a banner.
            if (adapterItems.size() % 4 == 0) {
                ItemView banner = new ItemView(this);
                this.items.add(banner);
                adapterItems.add(banner);
            }
            adapterItems.add(hit);
        }
        this.adapter.notifyDataSetChanged();
        this.recyclerView.scrollToPosition(0);
        // An empty answer shows the empty child and clears the flag directly, since
        // onSearchFinished would switch to the content child instead.
        if (response.getHits().isEmpty()) {
            this.stateView.showEmpty();
            this.searching = false;
        } else {
            this.onSearchFinished(null);
        }
    }

    /**
     * Holds banners and hits in one list, but picks the row type from the position alone, so the
     * list must keep banners at the multiples of 4.
     */
    public class ImageAdapter extends RecyclerView.Adapter {

        /**
         * Starts with room for 50, the page size that search asks for; the list grows past that
         * when banners are added.
         */
        List items = new ArrayList(50);

        public class ImageViewHolder extends RecyclerView.ViewHolder {

            public TextView favoritesView;
            ImageView imageView;
            View infoContainer;
            TextView downloadsView;
            Button selectButton;

            ImageViewHolder(View view) {
                super(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Type 0 rows hold an ImageResponse.Hit and get the image row holder.
            if (this.getItemViewType(position) == 0) {
                ImageViewHolder imageHolder = (ImageViewHolder)holder;
                // The theme color fills the image area until Glide finishes loading the picture
                // into it.
                imageHolder.imageView.setBackgroundColor(ThemeColors.getColor());
                final ImageResponse.Hit hit = (ImageResponse.Hit) items.get(position);
                Glide.with(SearchImages.this).load(hit.getWebformatURL()).into(imageHolder.imageView);
                imageHolder.favoritesView.setText(String.valueOf(hit.getFavorites()));
                imageHolder.downloadsView.setText(String.valueOf(hit.getDownloads()));
                // Select answers the caller's request (code 5 from the result screen) with the
                // large image's URL in the "ImageUrl" extra.
                imageHolder.selectButton.setOnClickListener(view -> {
                    Intent data = new Intent();
                    data.putExtra("ImageUrl", hit.getLargeImageURL());
                    SearchImages.this.setResult(RESULT_OK, data);
                    SearchImages.this.finish();
                });
                return;
            }
            // A view can have only one parent, so the banner is detached from any holder it sat in
            // before. The recycled container is emptied first, since it may still hold another
            // banner.
            RecyclerView.ViewHolder bannerHolder = (BannerViewHolder)holder;
            View itemView = (ItemView)items.get(position);
            ViewGroup container = (ViewGroup)bannerHolder.itemView;
            if (container.getChildCount() > 0) {
                container.removeAllViews();
            }

            if (itemView.getParent() != null) {
                ((ViewGroup)itemView.getParent()).removeView(itemView);
            }

            container.addView(itemView);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any non-zero type gets the banner layout; only type 0 gets the image row.
            if (viewType != 0) {
                View bannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scroll_list_banner, parent, false);
                return new BannerViewHolder(bannerView);
            } else {
                // Views are looked up once here and kept in the holder, so binding does not search
                // the row again.
                View rowView = inflater.inflate(R.layout.list_row_search, parent, false);

                ImageViewHolder imageHolder = new ImageViewHolder(rowView);
                imageHolder.imageView = rowView.findViewById(R.id.image);
                imageHolder.infoContainer = rowView.findViewById(R.id.info_container);
                imageHolder.favoritesView = rowView.findViewById(R.id.text_view_favorites);
                imageHolder.downloadsView = rowView.findViewById(R.id.text_view_downloads);


                imageHolder.selectButton = rowView.findViewById(R.id.select);

                return imageHolder;
            }
        }

        class BannerViewHolder extends RecyclerView.ViewHolder {
            BannerViewHolder(View view) {
                super(view);
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        // every fourth position holds a banner
        @Override
        public int getItemViewType(int position) {
            int viewType;
            if (position % 4 == 0) {
                viewType = 1;
            } else {
                viewType = 0;
            }

            return viewType;
        }
    }

    /**
     * A vertical linear layout manager whose default row size is the whole recycler.
     */
    static class SearchLayoutManager extends LinearLayoutManager {
        SearchLayoutManager(Context context) {
            super(context);
        }
        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            // By default each item fills the recycler.
            return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
        }
    }

}
