// Base of the server stand-ins in this folder (for servers that can't be had here): an HTTP server
// on 127.0.0.1, on a free port, that hands the given paths to the subclass.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

abstract class LoopbackServer implements HttpHandler {
    private final HttpServer server;

    LoopbackServer(String... paths) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String path : paths) {
            server.createContext(path, this);
        }
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers with the status and the body; no body when it is null. */
    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (body != null) {
                os.write(body);
            }
        }
    }
}
