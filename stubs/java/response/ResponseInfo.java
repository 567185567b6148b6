// Stand-in for the image-search client's response details (the client library itself can't be
// had): the URL that was asked.
package response;

public class ResponseInfo {

    private final String url;

    public ResponseInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
