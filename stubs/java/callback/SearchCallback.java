// Stand-in for the image-search client's result callback (the client library itself can't be
// had). ImageApi calls it on the main thread: onSuccess with a model.ImageResponse, or onError.
package callback;

import response.ResponseInfo;

public interface SearchCallback {

    void onSuccess(Object result, ResponseInfo info);

    void onError(SearchError error);
}
