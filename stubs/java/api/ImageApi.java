// Stand-in for the image-search client's API entry point (the client library itself can't be
// had). searchImages asks the image-search server named by config.ApiConfig.getBaseUrl() over
// HTTP (HttpURLConnection on a background thread: GET <base>?key=..&username=..&q=..&page=..
// &per_page=..), parses the JSON answer into a model.ImageResponse and hands it, or a
// callback.SearchError, to the callback on the main thread.
package api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import callback.SearchCallback;
import callback.SearchError;
import config.ApiConfig;
import model.ImageResponse;
import response.ResponseInfo;

public class ImageApi {

    private static ImageApi instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "image-search");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageApi() {
    }

    public static synchronized ImageApi getInstance() {
        if (instance == null) instance = new ImageApi();
        return instance;
    }

    public void searchImages(String query, int page, int perPage, final SearchCallback callback) {
        ApiConfig config = ApiConfig.getInstance();
        final String url = config.getBaseUrl()
                + "?key=" + encode(config.getKey())
                + "&username=" + encode(config.getUsername())
                + "&q=" + encode(query)
                + "&page=" + page
                + "&per_page=" + perPage;
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        String message = read(connection.getErrorStream());
                        mainHandler.post(() -> callback.onError(new SearchError(status, message)));
                        return;
                    }
                    ImageResponse response = new ImageResponse(new JSONObject(read(connection.getInputStream())));
                    mainHandler.post(() -> callback.onSuccess(response, new ResponseInfo(url)));
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | JSONException e) {
                mainHandler.post(() -> callback.onError(new SearchError(0, String.valueOf(e))));
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream stream = in) {
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
