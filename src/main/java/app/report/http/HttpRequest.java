/*
 * Holds a request's URL, its timeouts in milliseconds and any extra headers.
 */
package app.report.http;

import app.report.Logger;

import java.net.URLEncoder;
import java.util.Map;

public class HttpRequest {

	public String url;
	public int connectTimeout = 30 * 1000;
	public int readTimeout = 30 * 1000;
	public Map<String, String> headers;

    public HttpRequest(String url) {
        // Only the part after the last '/' is encoded, and the '+' signs the encoder produces
        // become %20. For example, ".../a b.pb" becomes ".../a%20b.pb". If encoding throws, the
        // error is logged and the URL is kept as given.
        if (url.contains(" ")) {
            try {
                url = url.substring(0, url.lastIndexOf("/") + 1) + URLEncoder.encode(url.substring(url.lastIndexOf("/") + 1), "UTF-8");
                url = url.replaceAll("\\+", "%20");
            } catch (Exception ex) {
                Logger.error("request Exception: " + ex.getMessage());
            }
        }
        this.url = url;
    }
	
}
