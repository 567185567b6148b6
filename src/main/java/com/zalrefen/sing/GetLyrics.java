/*
 * Lets the user pick lyrics either from a lyrics search web API or from a page browsed in an
 * embedded WebView, and returns the choice to the calling activity as a result Intent. A search
 * sends the title and artist through one Volley queue. Jsoup parses the XML reply into LyricEntry
 * rows in the static lyricResults list that LyricsAdapter shows, and tapping a row fetches its
 * full text into a LyricsDialog whose pick callback ends the screen. The static fields
 * webLyricsSelected, lyricsSource and pendingSuggestion, with the "lyrics_url" preference, carry
 * the open panel and the last web page across visits.
 */
package com.zalrefen.sing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.dialog.LyricsDialog;

import app.favorites.RecorderFragment;

import app.lantazo.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;

/**
 * Result extras: "lyrics_type" is 0 with the text in "Lyrics", or 1 with a page URL in
 * "web_lyrics". Both paths set RecorderFragment.lyricsActive before finishing.
 */
public class GetLyrics extends AppCompatActivity implements LyricsDialog.LyricsListener {

    ImageButton searchLyricsButton;
    ConstraintLayout rootLayout;
    ConstraintLayout chartLyricsLayout;
    ConstraintLayout webSearchLayout;
    EditText songTitleInput;
    EditText artistInput;
    LinearLayoutManager layoutManager;
    RecyclerView resultsView;
    TextView searchStatus;

    public TextView suggestionText;
    LyricsAdapter resultsAdapter;
    WebView webView;
    // One queue serves every request of this screen and is stopped with it.
    RequestQueue requestQueue;

    String songTitleText = "";
    String artistNameText = "";
    /**
     * Static, so it outlives this activity. onCreate calls restoreWebSearch, which acts only while
     * this is true, so a later launch opens straight on the web panel.
     */
    public static boolean webLyricsSelected = false;
    public static String pendingSuggestion = "";// suggestion text shown on resume when not empty
    public static int lyricsSource = 0;// 0 : ChartLyrics 1 : web lyrics
    /**
     * Static and handed to the adapter in onCreate, so hits from an earlier search are shown again
     * when the screen reopens. Every change must be followed by notifyDataSetChanged on
     * resultsAdapter; the raw List holds LyricEntry objects that the adapter casts.
     */
    public static List lyricResults = new ArrayList<>();

    private CardView googleSearchButton;

    /**
     * Called by LyricsDialog when the shown text is accepted. Resetting lyricsSource to 0 keeps a
     * later onResume from switching to the web panel.
     */
    @Override
    public void onLyricsPicked(String lyrics) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Lyrics", lyrics);
        resultIntent.putExtra("lyrics_type", 0);
        RecorderFragment.lyricsActive = true;
        setResult(RESULT_OK, resultIntent);
        GetLyrics.lyricsSource = 0;
        finish();
    }

    /**
     * One search hit. Entries reach lyricResults only with lyricUrl set, since searchLyrics adds
     * them only when both an id and a checksum were found.
     */
    public static class LyricEntry {
        public String artistName;
        public String songName;
        public String lyricUrl;
    }

    /**
     * Handles back, the web panel's select and clear buttons, and the button that opens the web
     * panel. The search button has its own listener set in onCreate.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.go_back:
                    GetLyrics.this.finish();
                    break;

                // Saves the current page URL first so restoreWebSearch reopens it next time.
                // Without a WebView, a toast is shown and the flag is reset, and the activity
                // finishes with no result set.
                case R.id.select_this_page:
                    GetLyrics.webLyricsSelected = true;
                    if (webView != null) {
                        String 	currentUrl = webView.getUrl();
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("lyrics_type", 1);
                        resultIntent.putExtra("web_lyrics", currentUrl);
                        RecorderFragment.lyricsActive = true;
                        lyricsSource = 1;
                        GetLyrics.this.saveWebLyricsUrl();
                        setResult(RESULT_OK, resultIntent);
                    } else {
                        Toast.makeText(GetLyrics.this.getApplication(),
                                R.string.unknown_error,
                                Toast.LENGTH_SHORT).show();

                        GetLyrics.webLyricsSelected = false;
                    }
                    GetLyrics.this.finish();
                    break;

                // The flag has to be set first, because restoreWebSearch does nothing while it is
                // false.
                case R.id.do_google_search:
                    GetLyrics.webLyricsSelected = true;
                    restoreWebSearch();
                    break;

                case R.id.clearLyrics:// the clear button at the web lyrics panel
                    GetLyrics.webLyricsSelected = false;
                    webSearchLayout.setVisibility(View.GONE);
                    chartLyricsLayout.setVisibility(View.VISIBLE);
                    lyricsSource = 0;

                    if (webView != null) {
                        // clear the previously saved url at preference settings.
                        SharedPreferences sharedPreferences = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("lyrics_url", "about:blank");
                        editor.apply();
                    }
                    break;
            }
        }
    };

    /**
     * Set on both text fields in onCreate. Only key-down of Enter or D-pad center is consumed;
     * other keys return false so the field still receives typed characters.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        startSearch();
                        searchLyricsButton.performClick();
                        hideKeyboard();
                        return true;
                    default:
                        break;
                }
            }
            return false;
        }
    };

    /**
     * Each row shows a LyricEntry's song and artist. The adapter is the click listener of every
     * row and finds the tapped entry through the holder stored as the row's tag.
     */
    public class LyricsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

        /**
         * The same list object passed in, which in onCreate is lyricResults, so changes made
         * elsewhere show up after notifyDataSetChanged.
         */
        private List items;

        class LyricViewHolder extends RecyclerView.ViewHolder {
            private TextView titleView, artistView;

            private LyricViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.songName);
                artistView = itemView.findViewById(R.id.artistName);

            }
        }

        LyricsAdapter(List names) {
            items = names;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LyricViewHolder songHolder = (LyricViewHolder) holder;

            bindRow(songHolder, position);
        }

        /**
         * The row is read at holder.getAdapterPosition() rather than at pos.
         */
        public void bindRow(LyricsAdapter.LyricViewHolder holder, int pos) {

            LyricEntry item = (LyricEntry) items.get(holder.getAdapterPosition());

            holder.titleView.setText(item.songName);
            holder.artistView.setText(item.artistName);
        }

        @Override
        public LyricsAdapter.LyricViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row_lyrics, parent, false);
            LyricsAdapter.LyricViewHolder viewHolder = new LyricsAdapter.LyricViewHolder(view);
            viewHolder.itemView.setOnClickListener(this);
            // The tag lets onClick get from the clicked view back to its holder, and so to the
            // row's current position.
            viewHolder.itemView.setTag(viewHolder);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void onClick(View v) {
            // use the row that was tapped, its holder is kept as the view's tag
            LyricViewHolder holder = (LyricViewHolder) v.getTag();
            int position = holder.getAdapterPosition();
            // A negative value is a row no longer in the list: it fetches nothing.
            if (position < 0) {
                return;
            }
            LyricEntry item = (LyricEntry) items.get(position);
            fetchLyricFromUrl(item.lyricUrl);
        }

    }

    /**
     * Fetches the full lyrics for one hit and parses the reply as XML. Each GetLyricResult element
     * opens its own LyricsDialog with the inner HTML of its first Lyric element. A result with no
     * Lyric element makes get(0) throw, and such parse problems are only logged; network failures
     * show Volley's error message in a toast.
     */
    private void fetchLyricFromUrl(String url) {
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Document doc = Jsoup.parse(response, "",
                                    Parser.xmlParser());
                            // Base escaping with pretty printing off keeps the text's spacing and
                            // line breaks as received when html() reads it below.
                            doc.outputSettings().escapeMode(Entities.EscapeMode.base);
                            doc.outputSettings().prettyPrint(false);

                            List lyrics = doc.getElementsByTag("GetLyricResult");
                            for (Iterator i = lyrics.iterator(); i.hasNext(); ) {
                                Element item = (Element) i.next();
                                List lyric = item.getElementsByTag("Lyric");
                                Element lyricText = (Element) lyric.get(0);

                                LyricsDialog dialog = LyricsDialog.newInstance(lyricText.html(), GetLyrics.this);
                                dialog.show(GetLyrics.this.getSupportFragmentManager(), "Show lyrics");
                            }
                        } catch (Exception e) {
                            Log.e("GET_LYRICS", "Got Exception " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(GetLyrics.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }

        }) {

        };
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Finds the views, binds the adapter to the shared lyricResults and wires the listeners.
     * restoreWebSearch runs last so a previously chosen web panel reopens at its saved page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_lyrics);
        // Created before any listener is wired, because both request methods add to it. onDestroy
        // stops it.
        requestQueue = Volley.newRequestQueue(this);

        rootLayout = findViewById(R.id.activity_get_lyrics);
        chartLyricsLayout = findViewById(R.id.layout_chartlyrics);
        webSearchLayout = findViewById(R.id.layout_lyrics_websearch);
        googleSearchButton = findViewById(R.id.do_google_search);

        searchStatus = findViewById(R.id.search_status);

        // Walks the whole layout tree once, so touching any non-text view hides the keyboard.
        setupUI(findViewById(R.id.activity_get_lyrics));

        resultsView = findViewById(R.id.rvLyrics);
        suggestionText = findViewById(R.id.lyricsSuggestion);
        resultsView.setHasFixedSize(true);

        songTitleInput = findViewById(R.id.songTitle);
        artistInput = findViewById(R.id.artistName);
        webView = findViewById(R.id.webSearchLyrics);

        resultsAdapter = new LyricsAdapter(lyricResults);
        resultsView.setAdapter(resultsAdapter);

        searchStatus.setVisibility(View.GONE);

        Button choiceButton = findViewById(R.id.select_this_page);
        ImageButton clearSelection = findViewById(R.id.clearLyrics);
        choiceButton.setOnClickListener(clickListener);
        clearSelection.setOnClickListener(clickListener);
        googleSearchButton.setOnClickListener(clickListener);

		layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        resultsView.setLayoutManager(layoutManager);

        LayoutAnimationController animation = AnimationUtils
                .loadLayoutAnimation(GetLyrics.this,
                        R.anim.layout_animation_fall_down);

        resultsView.setLayoutAnimation(animation);
        // Shows whatever lyricResults still holds from an earlier visit, since the list is static.
        resultsAdapter.notifyDataSetChanged();


        searchLyricsButton = findViewById(R.id.searchLyrics);
        searchLyricsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });

        final ImageButton backButton = findViewById(R.id.go_back);
        backButton.setOnClickListener(clickListener);

        restoreWebSearch();

        songTitleInput.setOnKeyListener(keyListener);
        artistInput.setOnKeyListener(keyListener);
    }

    /**
     * Back leaves from the search panel. In the web panel it first steps back through the WebView
     * history, and when none is left it switches to the search panel instead of leaving.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (chartLyricsLayout.getVisibility() == View.VISIBLE) {
                        finish();
                    }
                    if (null != webView && webView.canGoBack()) {
                        this.webView.goBack();
                        return true;
                    }
                    else {
                        webSearchLayout.setVisibility(View.GONE);
                        chartLyricsLayout.setVisibility(View.VISIBLE);
                        return true;
                    }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs each time the screen leaves the foreground, so the next restoreWebSearch reopens the
     * last page seen even if select was never pressed.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save current web search page
        saveWebLyricsUrl();
    }

    /**
     * Stores the current URL under "lyrics_url" in the "PREFERENCE" file, the same key that
     * restoreWebSearch and the clear button use. apply() writes in the background without
     * blocking.
     */
    private void saveWebLyricsUrl() {
        if (webView == null)
            return;

        String 	currentUrl = webView.getUrl();

        // Save web search url to shared preference
        SharedPreferences sharedPreferences = this.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = sharedPreferences.edit();
        editor.putString("lyrics_url", currentUrl);
        editor.apply();
    }

    /**
     * Acts only when webLyricsSelected is set. It shows the web panel and loads the saved URL, or
     * the Google home page when nothing was stored. A plain WebViewClient keeps followed links
     * inside this WebView instead of handing them to a browser app.
     */
    private void restoreWebSearch() {
        if (webLyricsSelected) {
            webSearchLayout.setVisibility(View.VISIBLE);
            chartLyricsLayout.setVisibility(View.GONE);
            String currentUrl = "https://www.google.com";

            // load web search url from shared preference
            SharedPreferences sharedPreferences = this.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
            currentUrl = sharedPreferences.getString("lyrics_url", currentUrl);
            // Load the web page
            if (webView != null) {
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(currentUrl);
            }
        }
    }

    /**
     * Refreshes the list, and shows the pending suggestion when that static field is non-empty
     * (matches("") is true only for an empty string). It switches to the web panel when the last
     * choice was web lyrics.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (null != resultsAdapter) {
            resultsAdapter.notifyDataSetChanged();
        }
        if (!pendingSuggestion.matches("")) {
            suggestionText.setText(pendingSuggestion);
        }
        if (lyricsSource == 1) {
            chartLyricsLayout.setVisibility(View.GONE);
            webSearchLayout.setVisibility(View.VISIBLE);
        }
        //apply BG
        AppUtils.applyThemeBackground(rootLayout, this);
    }

    /**
     * Stops the queue's dispatcher threads so no further requests are sent for this screen.
     */
    @Override
    protected void onDestroy() {
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Puts the WebView's back/forward history into the saved state bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Needs a focused view, because the keyboard is hidden through that view's window token; with
     * no focus it does nothing.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            View view = this.getCurrentFocus();
            if (view != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        view.getWindowToken(),
                        0);
            }
        }
    }
    /*
	 * Checks Internet Connectivity
	 */
    boolean isNetworkAvailable()
    {
        // Create a connectivity manager.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);

        // Stays false when the service or the active network is missing. A network that is still
        // connecting already counts as available.
        boolean isAvailable = false;
        if (connectivityManager != null)
        {
            // Get active network info.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if ((networkInfo != null) && (networkInfo.isConnectedOrConnecting()))
            {
                // Network is available.
                isAvailable = true;
            }
        }
        return isAvailable;
    }
    /**
     * Recursive. Each non-EditText view gets a touch listener that hides the keyboard and returns
     * false, so the view still handles the touch itself. Only views present when this runs are
     * covered.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide the keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtils.hideKeyboard(GetLyrics.this);
                    return false;
                }
            });
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Clears the old hits and hides the web-search button before reading the fields. A request is
     * sent only when both title and artist are filled. With neither, a toast asks for input; with
     * only one, nothing is searched and only a missing network is reported.
     */
    private void startSearch()
    {
        lyricResults.clear();
        resultsAdapter.notifyDataSetChanged();
        googleSearchButton.setVisibility(View.GONE);
        songTitleText = songTitleInput.getText().toString();
        artistNameText = artistInput.getText().toString();
        if (songTitleText.matches("") && artistNameText.matches("")) {
            Toast.makeText(this.getApplication(), "Please enter song title or artist name",
                    Toast.LENGTH_SHORT).show();
        }
        else {
            if (!songTitleText.matches("") && !artistNameText.matches("")) {
                searchLyrics(artistNameText, songTitleText);
            }
            else {
                if (!isNetworkAvailable()) {
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Sends the title and artist, each URI-encoded so spaces and symbols survive, to the search
     * API. The status view stays visible until a reply arrives.
     */
    private void searchLyrics(String artist, String song)
    {
        // Show the search status while the search is in progress
        searchStatus.setVisibility(View.VISIBLE);
        // Request a string response from the provided URL.
        String api_url = "http://api.chartlyrics.com/apiv1.asmx/SearchLyric?artist="+
                Uri.encode(artist)+"&song="+Uri.encode(song);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, api_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // search is completed, hide the search status
                        searchStatus.setVisibility(View.GONE);

                        // Cleared again on arrival so only this reply's entries are listed.
                        lyricResults.clear();// clear displayed results
                        resultsAdapter.notifyDataSetChanged();
                        try {
                            // Get the whole response
                            Document doc = Jsoup.parse(response);

                            // Get the root element
                            List root = doc.getElementsByTag("SearchLyricResult");

                            // for each lyric, get its info and add to the list
                            for (Iterator i = root.iterator(); i.hasNext();) {

                                Element item = (Element) i.next();
                                // Both start null, so an entry missing either tag is left out
                                // below.
                                String lyricId = null, ckSum = null;
                                LyricEntry entry = new LyricEntry();

                                if (item.getElementsByTag("LyricId").size() > 0) {
                                    Element id = item.getElementsByTag("LyricId").get(0);
                                    lyricId = id.text();
                                    // A non-numeric id throws here. The catch below then ends the
                                    // whole loop, but the entries already added stay listed.
                                    if (Integer.parseInt(lyricId) == 0) continue;// excluding invalid entries
                                }
                                if (item.getElementsByTag("LyricChecksum").size() > 0) {
                                    Element csum = item.getElementsByTag("LyricChecksum").get(0);
                                    ckSum = csum.text();
                                }
                                if (item.getElementsByTag("artist").size() > 0) {
                                    Element name = item.getElementsByTag("artist").get(0);
                                    entry.artistName = name.text();
                                }
                                if (item.getElementsByTag("song").size() > 0) {
                                    Element name = item.getElementsByTag("song").get(0);
                                    entry.songName = name.text();
                                }
                                if (lyricId != null && ckSum != null) {
                                    // The id and checksum are put into the URL as received,
                                    // without encoding, and fetchLyricFromUrl later requests it.
                                    entry.lyricUrl = "http://api.chartlyrics.com/apiv1.asmx/GetLyric?lyricId="+
                                            lyricId+"&lyricCheckSum="+ ckSum;
                                    lyricResults.add(entry);
                                    resultsAdapter.notifyDataSetChanged();
                                }

                            }
                            // The web-search button, hidden in startSearch, comes back only when
                            // at least one entry was listed.
                            if (!lyricResults.isEmpty()) {
                                suggestionText.setText(R.string.lyrics_fetched);
                                googleSearchButton.setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(GetLyrics.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            }

        }) {

        };
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }
}
