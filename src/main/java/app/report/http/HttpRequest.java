package app.report.http;

import app.report.Logger;

import java.net.URLEncoder;
import java.util.Map;

public class HttpRequest {

	public String url;
	public int connectTimeout = 30 * 1000;
	public int readTimeout = 30 * 1000;
	public Map<String, String> headers;

    public HttpRequest(String murl) {
        if (murl.contains(" ")) {
            try {
                murl = murl.substring(0, murl.lastIndexOf("/") + 1) + URLEncoder.encode(murl.substring(murl.lastIndexOf("/") + 1), "UTF-8");
                murl = murl.replaceAll("\\+", "%20");
            } catch (Exception ex) {
                Logger.error("request Exception: " + ex.getMessage());
            }
        }
        this.url = murl;
    }
	
}
