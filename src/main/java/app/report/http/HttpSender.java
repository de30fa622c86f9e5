/*
 * Posts a byte body over HttpURLConnection and builds an HttpResponse from the reply. On HTTP 200
 * the body is read and gunzipped when the server marks it as gzip. If X-Server-Ex is set to
 * anything but "0", the body is decoded as a ServerInfo whose code and text fill the response.
 * sendAsync runs send on a shared pool and maps the response to HttpCallback methods.
 */
package app.report.http;

import android.text.TextUtils;

import app.report.Logger;
import app.report.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class HttpSender {
	
	/**
	 * Three threads share an unbounded queue, so extra tasks wait instead of being rejected.
	 */
	public static ExecutorService executor = new ThreadPoolExecutor(3, 3,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());
	
	public static HttpResponse send(HttpRequest request, byte[] body) throws Exception {
		URL url;
		try {
			url = new URL(request.url);
		} catch (MalformedURLException e) {
			throw new Exception("Create Url object error! url=" + request.url);
		}
    	HttpURLConnection conn = null;
    	InputStream in = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(request.connectTimeout);
			conn.setReadTimeout(request.readTimeout);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-protobuf");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("Connection", "close");
			
			// Caller headers are set after the defaults, so a header with the same name replaces
			// the default value.
			if (request.headers != null) {
				for (Map.Entry<String, String> entry : request.headers.entrySet()) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
			
			// The body must be non-null, because its length is read.
			OutputStream os = conn.getOutputStream();
			os.write(body, 0, body.length);
			os.flush();
			os.close();
			
			// This call blocks for the response, bounded by the connect and read timeouts.
			int code = conn.getResponseCode();
			HttpResponse resp = new HttpResponse();
			resp.code = code;
			// Only a 200 reply has its body read; for any other code, body stays null and the
			// server fields keep their defaults.
			if (code == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				if ("gzip".equals(conn.getHeaderField("Content-Encoding"))) {
					in = new GZIPInputStream(in);
				}
				resp.body = readAll(in);
				String ex = conn.getHeaderField("X-Server-Ex");
				// A missing, empty or "0" header means a normal body. Any other value makes the
				// body a ServerInfo, and a parse failure propagates as an exception.
				if (!TextUtils.isEmpty(ex) && !"0".equals(ex)) {
					ServerInfo info = ServerInfo.parseFrom(resp.body);
					resp.serverCode = info.getCode();
					resp.serverMessage = info.getInfo();
				}
			}
    		return resp;
    	} finally {
    		// This cleanup runs even when an exception escapes; close errors are ignored.
    		if (in != null) {
    			try {
					in.close();
				} catch (IOException e) {
				}
    		}
    		if (conn != null)
    			conn.disconnect();
    	}
	}

	/**
	 * Returns at once, and the callback runs on a pool thread. HTTP 200 with a serverCode above 0
	 * fails with the server's code and message. A serverCode of 0 or -1 is a success. Any other
	 * HTTP code fails with that code.
	 */
	public static void sendAsync(final HttpRequest request, final byte[] body, final HttpCallback callback) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse resp = HttpSender.send(request, body);
                    if (resp.code == HttpURLConnection.HTTP_OK) {
                        if (resp.serverCode > 0)
                            callback.onFailure(resp, resp.serverCode, resp.serverMessage);
                        else
                            callback.onSuccess(resp);
                    } else {
                        callback.onFailure(resp, resp.code, "Server Side is Error!");
                    }
                } catch (Exception ex) {
                    // Any exception, such as a bad URL or an unparsable ServerInfo, is reported as
                    // code 4000 on a fresh response.
                    HttpResponse resp = new HttpResponse();
                    resp.code = 4000;
                    resp.serverMessage = "Request exception Error!";
                    callback.onFailure(resp, 4000, "Request exception Error!");
                    Logger.error("sendAsync Exception: " + ex.getMessage());
                }
            }
        };
        executor.execute(run);
    }
	
	/**
	 * Reads 4096-byte chunks until end of stream.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int sz;
		while (-1 != (sz = in.read(buf))) {
			bos.write(buf, 0, sz);
		}
		return bos.toByteArray();
	}
	
}
