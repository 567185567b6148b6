// Stand-in for the image-search client's answer model (the client library itself can't be had).
// It is parsed from the server's JSON: {"total": n, "totalHits": n, "hits": [{"id", "tags",
// "previewURL", "webformatURL", "largeImageURL", "favorites", "downloads"}, ...]}.
package model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ImageResponse {

    /** One image of the answer. */
    public static class Hit {
        private final String webformatURL;
        private final String largeImageURL;
        private final int favorites;
        private final int downloads;

        Hit(JSONObject json) throws JSONException {
            webformatURL = json.getString("webformatURL");
            largeImageURL = json.getString("largeImageURL");
            favorites = json.optInt("favorites", 0);
            downloads = json.optInt("downloads", 0);
        }

        public String getWebformatURL() {
            return webformatURL;
        }

        public String getLargeImageURL() {
            return largeImageURL;
        }

        public int getFavorites() {
            return favorites;
        }

        public int getDownloads() {
            return downloads;
        }
    }

    private final List<Hit> hits = new ArrayList<>();

    public ImageResponse(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("hits");
        for (int i = 0; i < array.length(); i++) {
            hits.add(new Hit(array.getJSONObject(i)));
        }
    }

    public List<Hit> getHits() {
        return hits;
    }
}
