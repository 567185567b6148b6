/*
 * Drives the lyrics search screen under Robolectric, starting each time from the home screen's
 * lyrics button. The app's HTTP requests go to a local lyrics server through the http.proxyHost
 * and http.proxyPort system properties, which are set before each test and cleared after it. The
 * static helpers are meant to run in order: openLyrics captures the start-for-result request,
 * start builds the screen from that request's intent, search fills and submits the form, and
 * deliver hands the finished screen's result back to the home activity. The tests check picking a
 * ChartLyrics row, picking a web page, recreating the screen while a dialog is open, empty and
 * failed searches, and an empty answer that arrives late.
 */
package com.zalrefen.sing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.zalrefen.sing.view.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.dialog.LyricsDialog;
import chartlyrics.ChartLyricsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetLyricsTest {
    /**
     * The local HTTP server the app reaches through the proxy properties. One test replaces it,
     * and another stops it and sets the field to null.
     */
    private ChartLyricsServer server;

    /** The ChartLyrics stand-in, reached through the proxy setting. */
    @Before
    public void start() throws Exception {
        AppStart.newProcess();
        server = new ChartLyricsServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        // The port returned by start(0) becomes the proxy port, so plain-HTTP requests from the
        // app are routed to this local server on whatever port it opened.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    @After
    public void stop() {
        // Cleared first so that later tests in the same JVM don't send HTTP through a proxy port
        // nothing listens on any more.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // The field is null when a test has already stopped the server itself, which keeps it from
        // being stopped twice.
        if (server != null) server.stop();
    }

    /** The recorder's lyrics button; returns the request it made and the lyrics screen it started. */
    static ShadowActivity.IntentForResult openLyrics(HomeActivity home) {
        home.findViewById(R.id.getLyrics).performClick();
        // Taken from the home shadow's queue of activities started for a result; the assertion
        // that follows requires it to target the lyrics screen.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(GetLyrics.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    static GetLyrics start(ShadowActivity.IntentForResult request) {
        // setup() runs the lifecycle through resume and visible, so the form's views exist before
        // search fills them in.
        return Robolectric.buildActivity(GetLyrics.class, request.intent).setup().get();
    }

    static RecyclerView results(GetLyrics lyrics) {
        // The list must be laid out before findViewHolderForAdapterPosition can return rows.
        return AppStart.laidOut(lyrics.findViewById(R.id.rvLyrics));
    }

    static void search(GetLyrics lyrics, String title, String artist) {
        ((EditText) lyrics.findViewById(R.id.songTitle)).setText(title);
        ((EditText) lyrics.findViewById(R.id.artistName)).setText(artist);
        // The click only starts the search and the results arrive asynchronously, so callers wait
        // on the adapter count instead of asserting right away.
        lyrics.findViewById(R.id.searchLyrics).performClick();
    }

    /** Hands the lyrics screen's result back to the recorder, as Android does when it finishes. */
    static void deliver(HomeActivity home, ShadowActivity.IntentForResult request, GetLyrics lyrics) {
        // Only a finishing screen has a final result code and intent to hand back.
        assertTrue(lyrics.isFinishing());
        // The original request intent is passed so the home activity can match this result to the
        // request it made.
        shadowOf(home).receiveResult(request.intent, shadowOf(lyrics).getResultCode(), shadowOf(lyrics).getResultIntent());
        // Lets the home activity's result handling run before the caller checks its views.
        AppStart.idle();
    }

    @Test
    public void searchesChartLyricsAndPicksOneForTheRecorder() {
        HomeActivity home = AppStart.launchHome().get();
        ShadowActivity.IntentForResult request = openLyrics(home);
        GetLyrics lyrics = start(request);
        search(lyrics, "sing", "placeholders");
        // The local server answers this title and artist with one match, so the test waits for
        // exactly one row.
        AppStart.await(() -> results(lyrics).getAdapter().getItemCount() == 1, 5000);
        assertEquals(lyrics.getString(R.string.lyrics_fetched), lyrics.suggestionText.getText().toString());
        View row = results(lyrics).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sing Along", ((TextView) row.findViewById(R.id.songName)).getText().toString());
        assertEquals("The Placeholders", ((TextView) row.findViewById(R.id.artistName)).getText().toString());

        // Tapping the row fetches that song's lyrics and shows them in a LyricsDialog under the
        // tag "Show lyrics".
        row.performClick();
        AppStart.await(() -> lyrics.getSupportFragmentManager().findFragmentByTag("Show lyrics") != null, 5000);
        LyricsDialog dialog = (LyricsDialog) lyrics.getSupportFragmentManager().findFragmentByTag("Show lyrics");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's work, setting the result and finishing, complete before the
        // result is read.
        AppStart.idle();
        Intent result = shadowOf(lyrics).getResultIntent();
        // lyrics_type 0 carries the lyrics text in the Lyrics extra; the web search test expects
        // 1, with a page address instead.
        assertEquals(0, result.getIntExtra("lyrics_type", -1));
        assertTrue(result.getStringExtra("Lyrics").startsWith("Sing along, sing along\nthe backing track is playing"));

        deliver(home, request, lyrics);
        // The lyrics panel becomes visible, and the WebView receives the text as HTML, so the
        // newline in the lyrics appears as <br/>.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_lyrics).getVisibility());
        WebView shown = home.findViewById(R.id.wvLyrics);
        assertTrue(shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("Sing along, sing along<br/>the backing track"));
    }

    @Test
    public void theShownLyricsCanStillBePickedAfterTheScreenTurns() {
        HomeActivity home = AppStart.launchHome().get();
        // The controller is kept rather than the activity so the screen can be recreated;
        // screen.get() then returns the new instance.
        ActivityController<GetLyrics> screen = Robolectric.buildActivity(GetLyrics.class, openLyrics(home).intent).setup();
        search(screen.get(), "sing", "placeholders");
        AppStart.await(() -> results(screen.get()).getAdapter().getItemCount() == 1, 5000);
        results(screen.get()).findViewHolderForAdapterPosition(0).itemView.performClick();
        AppStart.await(() -> screen.get().getSupportFragmentManager().findFragmentByTag("Show lyrics") != null, 5000);

        // Recreating destroys and rebuilds the activity as turning the screen does. The dialog is
        // looked up again from the new fragment manager, and its button must still return the
        // lyrics it showed.
        screen.recreate();
        LyricsDialog dialog = (LyricsDialog) screen.get().getSupportFragmentManager().findFragmentByTag("Show lyrics");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertTrue(shadowOf(screen.get()).getResultIntent().getStringExtra("Lyrics").startsWith("Sing along, sing along"));
    }

    @Test
    public void searchesTheWebAndPicksThePage() {
        HomeActivity home = AppStart.launchHome().get();
        ShadowActivity.IntentForResult request = openLyrics(home);
        GetLyrics lyrics = start(request);
        // This search is expected to end with the web search button shown rather than a list of
        // ChartLyrics rows.
        search(lyrics, "evening", "choir");
        AppStart.await(() -> lyrics.findViewById(R.id.do_google_search).getVisibility() == View.VISIBLE, 5000);
        lyrics.findViewById(R.id.do_google_search).performClick();
        assertEquals(View.VISIBLE, lyrics.findViewById(R.id.layout_lyrics_websearch).getVisibility());
        assertEquals(View.GONE, lyrics.findViewById(R.id.layout_chartlyrics).getVisibility());
        WebView web = lyrics.findViewById(R.id.webSearchLyrics);
        // Web search starts on the Google home page and switches the screen from the ChartLyrics
        // layout to the web layout.
        assertEquals("https://www.google.com", shadowOf(web).getLastLoadedUrl());

        String page = "https://lyrics.example.org/test-choir/evening-song";
        web.loadUrl(page);  // the user follows a result
        // Selecting takes the WebView's current address, the one it loaded last.
        lyrics.findViewById(R.id.select_this_page).performClick();
        Intent result = shadowOf(lyrics).getResultIntent();
        // lyrics_type 1 marks a page address in web_lyrics instead of lyrics text.
        assertEquals(1, result.getIntExtra("lyrics_type", -1));
        assertEquals(page, result.getStringExtra("web_lyrics"));
        // The page is also kept in the PREFERENCE preferences under lyrics_url, which lets the
        // switch button below reopen it.
        assertEquals(page, home.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getString("lyrics_url", null));

        deliver(home, request, lyrics);
        assertEquals(page, shadowOf((WebView) home.findViewById(R.id.wvLyrics)).getLastLoadedUrl());

        // The recorder's switch button opens the lyrics screen again on the remembered page
        home.findViewById(R.id.switchLyrics).performClick();
        // The lyrics screen starts again for a result, this time directly in web search mode on
        // the remembered page.
        GetLyrics again = start(shadowOf(home).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_lyrics_websearch).getVisibility());
        assertEquals(page, shadowOf((WebView) again.findViewById(R.id.webSearchLyrics)).getLastLoadedUrl());
    }

    @Test
    public void anEmptySearchIsRefusedAndAFailedOneSaysSo() {
        HomeActivity home = AppStart.launchHome().get();
        GetLyrics lyrics = start(openLyrics(home));
        search(lyrics, "sing", "placeholders");
        AppStart.await(() -> results(lyrics).getAdapter().getItemCount() == 1, 5000);
        View row = results(lyrics).findViewHolderForAdapterPosition(0).itemView;
        // With both fields empty the search is refused with a toast before any request, so the
        // status indicator stays hidden.
        search(lyrics, "", "");
        assertEquals("Please enter song title or artist name", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, lyrics.findViewById(R.id.search_status).getVisibility());
        row.performClick(); // the earlier row, tapped before the list is redrawn, fetches nothing
        // No rows are laid out after the refusal, so the earlier row's click had nothing left to
        // act on.
        assertEquals(0, results(lyrics).getChildCount());

        // With the server stopped, the proxied request fails: the status shows at once and the
        // error toast comes later from the background work.
        server.stop();
        search(lyrics, "sing", "placeholders");
        assertEquals(View.VISIBLE, lyrics.findViewById(R.id.search_status).getVisibility());
        AppStart.await(() -> lyrics.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(0, results(lyrics).getAdapter().getItemCount());
        // The server is already stopped, so stop() after the test skips it.
        server = null;
    }

    @Test
    public void aLaterSearchThatFindsNothingClearsTheShownRows() throws Exception {
        // the stand-in answers a search for "nobody" only once the test lets it
        CountDownLatch answered = new CountDownLatch(1), release = new CountDownLatch(1);
        // Replaced by a server that can hold back one answer. The proxy host set in start() still
        // applies, so only the port changes.
        server.stop();
        server = new ChartLyricsServer() {
            @Override
            protected void handle(HttpExchange exchange) throws IOException {
                try {
                    // Only queries that mention nobody wait for the release latch, for at most 5
                    // s; the first search is answered at once.
                    if (exchange.getRequestURI().getQuery().contains("nobody")) release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.handle(exchange);
                // Counted after each answer is written, so the await below shows that the first
                // answer has been sent.
                answered.countDown();
            }
        };
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
        HomeActivity home = AppStart.launchHome().get();
        GetLyrics lyrics = start(openLyrics(home));
        search(lyrics, "sing", "placeholders");
        assertTrue(answered.await(5, TimeUnit.SECONDS));
        search(lyrics, "nothing", "nobody"); // sent before the first answer is shown
        // The first answer's single row is shown while the second request is still held by the
        // server.
        AppStart.await(() -> results(lyrics).getAdapter().getItemCount() == 1, 5000);
        View row = results(lyrics).findViewHolderForAdapterPosition(0).itemView;

        // Lets the second, empty answer through; it must replace the row on screen.
        release.countDown();
        // Waits for the static GetLyrics.lyricResults to empty, which shows the empty answer has
        // been applied.
        AppStart.await(() -> GetLyrics.lyricResults.isEmpty(), 5000);
        row.performClick(); // the row of the first answer is gone: it fetches nothing
        AppStart.idle();
        // No dialog was added, so the old row's click found no song to fetch.
        assertNull(lyrics.getSupportFragmentManager().findFragmentByTag("Show lyrics"));
        assertEquals(0, results(lyrics).getChildCount());
    }
}
