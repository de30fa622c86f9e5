/*
 * Sends a JSON body by POST through HttpSender and adapts HttpSender's callback to this package's
 * HttpCallback. A failure becomes both an HttpError and an IOException built from the same code
 * and message.
 */
package billing.verify.net;

import app.report.http.HttpRequest;
import app.report.http.HttpResponse;
import app.report.http.HttpSender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Posts JSON through HttpSender; the answer arrives on HttpSender's threads.
 */
public class HttpClient {

    public static void post(String url, String json, final HttpCallback callback) {
        HttpRequest request = new HttpRequest(url);
        // Replaces any headers the request had, so Content-Type is the only one set here.
        request.headers = new HashMap<>();
        request.headers.put("Content-Type", "application/json");
        HttpSender.sendAsync(request, json.getBytes(StandardCharsets.UTF_8), new app.report.http.HttpCallback() {
            @Override
            public void onSuccess(HttpResponse resp) {
                callback.onResponse(resp);
            }

            @Override
            public void onFailure(HttpResponse resp, int code, String msg) {
                // For example, code 404 with message "Server Side is Error!" gives an IOException
                // with the message "404: Server Side is Error!".
                callback.onFailure(new HttpError(code, msg), new IOException(code + ": " + msg));
            }
        });
    }
}
