/*
 * Adds version, source and signing headers to a body, optionally gzips it, and hands the request
 * to HttpSender for asynchronous sending.
 */
package app.report.http;

import android.text.TextUtils;

import app.report.Digests;
import app.report.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class PostRequests {
	
	public static void post(String url, String version, String source, boolean gzip, Map<String, String> headers, byte[] body, HttpCallback callback) {

        // A null map is replaced; a map passed in is modified in place.
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        if (!TextUtils.isEmpty(version)) {
            headers.put("X-Version", version);
        }
        if (!TextUtils.isEmpty(source)) {
            headers.put("X-Source", source);
        }
        // Compression and signing happen only when gzip is requested and a body exists. Bodies of
        // 4096 bytes or less are signed but not compressed, so a 5000-byte body is gzipped and a
        // 4096-byte one is not.
        if (gzip && body != null) {
            if (body.length > 4 * 1024) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    GZIPOutputStream gos = new GZIPOutputStream(bos);
                    gos.write(body);
                    gos.close();
                    // The body is replaced only after close() writes the gzip trailer. If
                    // compression throws, the original body is sent without Content-Encoding.
                    body = bos.toByteArray();
                    bos.flush();
                    bos.close();
                    headers.put("Content-Encoding", "gzip");
                } catch (Exception ex) {
                    Logger.error("post Exception: " + ex.getMessage());
                }
            }
            String nonce = UUID.randomUUID().toString();
            // The timestamp is in whole seconds since the epoch.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
            // The MD5 covers the body as it is sent, compressed if compression succeeded.
            String sign = Digests.digestHex(body);
            List<String> params = new ArrayList<>(3);
            params.add(nonce);
            params.add(timestamp);
            params.add(sign);

            // Signature is the SHA-1 of the sorted parameters joined with '&'
            Collections.sort(params);
            // '&' goes only between items, giving "a&b&c" for three values.
            String signs = "";
            for (int i = 0; i < params.size(); i++) {
                signs = signs + params.get(i);
                if (i < params.size() - 1) {
                    signs = signs + "&";
                }
            }

            String newSign = Digests.sha1Hex(signs);

            headers.put("X-Nonce", nonce);
            headers.put("X-Timestamp", timestamp);
            headers.put("X-Signature", newSign);
        }
        // The constructor may percent-encode spaces in the last path segment.
        HttpRequest request = new HttpRequest(url);
        request.headers = headers;
        HttpSender.sendAsync(request, body, callback);
    }

}
