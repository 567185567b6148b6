// Stand-in for the image-search client's configuration singleton (the client library itself
// can't be had). It holds the account name and key the app sets before every search, and the
// server's base URL, read from the system property "imagesearch.baseUrl" (a run or test points
// it at the local image-search server, stubs/server/imagesearch/ImageSearchServer.java).
package config;

public class ApiConfig {

    /** The system property that names the image-search server's base URL. */
    public static final String BASE_URL_PROPERTY = "imagesearch.baseUrl";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8090/api/";

    private static ApiConfig instance;

    private String username;
    private String key;

    private ApiConfig() {
    }

    public static synchronized ApiConfig getInstance() {
        if (instance == null) instance = new ApiConfig();
        return instance;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUsername() {
        return username;
    }

    public String getKey() {
        return key;
    }

    /** Read on every call, so the property may be set or changed after the first search. */
    public String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }
}
