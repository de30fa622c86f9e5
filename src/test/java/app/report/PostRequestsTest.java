/*
 * Tests PostRequests.post against a local ReportServer. A signed post comes back whole, with the
 * large body sent gzipped and the small one sent plain. A post with the flag false is refused with
 * the server's own code. An unknown path and a closed port give the fixed codes 404 and 4000.
 * Answer queues every callback so a test can block on the next one.
 */
package app.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.report.http.HttpCallback;
import app.report.http.HttpResponse;
import app.report.http.PostRequests;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class PostRequestsTest {
    private ReportServer server;

    /** The answer a post got: "success", or "failure CODE MESSAGE", with the response. */
    private static class Answer implements HttpCallback {
        /**
         * Callbacks arrive on HttpSender's threads, so they go into a thread-safe queue that the
         * test thread drains.
         */
        final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(HttpResponse resp) {
            answers.add(new Object[] {"success", resp});
        }

        @Override
        public void onFailure(HttpResponse resp, int code, String msg) {
            answers.add(new Object[] {"failure " + code + " " + msg, resp});
        }

        Object[] next() throws InterruptedException {
            // Waits at most 10 seconds; a null result then fails the test with "no answer" instead
            // of hanging it.
            Object[] answer = answers.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer", answer);
            return answer;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new ReportServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void post(String url, boolean gzip, byte[] body, Answer answer) {
        // "2.1" and "app" reach the server as the X-Version and X-Source headers, as the first
        // test checks.
        PostRequests.post(url, "2.1", "app", gzip, null, body, answer);
    }

    @Test
    public void signedReportsArriveWholeSmallAndGzipped() throws Exception {
        Answer answer = new Answer();
        byte[] small = "{\"event\":\"open\"}".getBytes(StandardCharsets.UTF_8);
        // 5000 bytes of 'r'. The test expects this body to be sent gzipped, while the 16-byte
        // small body goes plain.
        byte[] large = new byte[5000];
        Arrays.fill(large, (byte) 'r');
        for (byte[] body : new byte[][] {small, large}) {
            post(server.url(ReportServer.PATH), true, body, answer);
            Object[] got = answer.next();
            assertEquals("success", got[0]);
            // The server echoes each body, so the response must equal what was sent.
            assertArrayEquals(body, ((HttpResponse) got[1]).body);
        }
        assertEquals(2, server.reports.size());
        ReportServer.Report gzipped = server.reports.get(1);
        assertEquals("gzip", gzipped.headers.getFirst("Content-Encoding"));
        assertEquals("2.1", gzipped.headers.getFirst("X-Version"));
        assertEquals("app", gzipped.headers.getFirst("X-Source"));
        // The stored body equals the raw bytes, so the server keeps the decompressed body.
        assertArrayEquals(large, gzipped.body);
        // The small body was posted with the same flag but carries no Content-Encoding header.
        assertEquals(null, server.reports.get(0).headers.getFirst("Content-Encoding"));
    }

    @Test
    public void unsignedReportGetsTheServerInfo() throws Exception {
        Answer answer = new Answer();
        post(server.url(ReportServer.PATH), false, "{}".getBytes(StandardCharsets.UTF_8), answer);
        Object[] got = answer.next();
        assertEquals("failure " + ReportServer.BAD_SIGNATURE + " signature headers missing", got[0]);
        // The failure callback also gets a response whose serverCode holds the server's own code.
        assertEquals(ReportServer.BAD_SIGNATURE, ((HttpResponse) got[1]).serverCode);
        // A refused post is never stored.
        assertEquals(0, server.reports.size());
    }

    @Test
    public void unknownPathAndClosedPortFail() throws Exception {
        Answer answer = new Answer();
        post(server.url("/nowhere"), true, new byte[] {1}, answer);
        assertEquals("failure 404 Server Side is Error!", answer.next()[0]);
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the next connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        post("http://127.0.0.1:" + closedPort + ReportServer.PATH, true, new byte[] {1}, answer);
        // 4000 is the code reported when no connection could be made.
        assertEquals("failure 4000 Request exception Error!", answer.next()[0]);
    }
}
