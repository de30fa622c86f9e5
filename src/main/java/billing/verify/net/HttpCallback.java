/*
 * Receives the outcome of HttpClient.post: either the response, or an error code paired with an
 * IOException that carries the same text.
 */
package billing.verify.net;

import app.report.http.HttpResponse;

import java.io.IOException;

public interface HttpCallback {
    void onResponse(HttpResponse response);

    void onFailure(HttpError error, IOException e);
}
