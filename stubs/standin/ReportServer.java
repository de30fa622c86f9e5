// Stand-in for the report server (it can't be had here): an HTTP server on 127.0.0.1, started by the
// tests. It checks the signature headers as PostRequests makes them, un-gzips a gzip body, keeps what
// it got and answers 200 with it; a missing or wrong signature gets X-Server-Ex and a ServerInfo
// (code, info); a path it does not serve gets 404.
package standin;

import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class ReportServer extends LoopbackServer {
    public static final String PATH = "/report";
    public static final int BAD_SIGNATURE = 401;

    /** A report as received: its headers and its body, un-gzipped. */
    public static class Report {
        public final Headers headers;
        public final byte[] body;

        Report(Headers headers, byte[] body) {
            this.headers = headers;
            this.body = body;
        }
    }

    public final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());

    public ReportServer() throws IOException {
        super("/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            reply(exchange, 404, null);
            return;
        }
        Headers headers = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] out;
        try {
            if (!signature(headers.getFirst("X-Nonce"), headers.getFirst("X-Timestamp"), body)
                .equals(headers.getFirst("X-Signature"))) {
                throw new SecurityException("signature missing or wrong");
            }
            if ("gzip".equals(headers.getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            reports.add(new Report(headers, body));
            out = body;
        } catch (Exception e) {
            out = serverInfo(BAD_SIGNATURE, e.getMessage());
            exchange.getResponseHeaders().set("X-Server-Ex", "1");
        }
        reply(exchange, 200, out);
    }

    // SHA-1 of nonce, timestamp and the body's MD5, sorted and joined with '&'
    private static String signature(String nonce, String timestamp, byte[] body) throws Exception {
        if (nonce == null || timestamp == null) {
            throw new SecurityException("signature headers missing");
        }
        String[] params = {nonce, timestamp, hex(MessageDigest.getInstance("MD5").digest(body))};
        Arrays.sort(params);
        return hex(MessageDigest.getInstance("SHA-1").digest(String.join("&", params).getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] digest) {
        return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
    }

    private static byte[] serverInfo(int code, String info) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CodedOutputStream cos = CodedOutputStream.newInstance(bos);
        cos.writeInt32(1, code);
        cos.writeString(2, info);
        cos.flush();
        return bos.toByteArray();
    }
}
