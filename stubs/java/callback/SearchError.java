// Stand-in for the image-search client's error value (the client library itself can't be had):
// the HTTP status (0 when no answer came) and a message.
package callback;

public class SearchError {

    private final int statusCode;
    private final String message;

    public SearchError(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "SearchError " + statusCode + ": " + message;
    }
}
