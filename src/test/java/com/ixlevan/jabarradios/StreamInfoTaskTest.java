/*
 * Runs StreamInfoTask against a real HttpServer on a free loopback port; its /7.html handler
 * answers with whatever code and page the test set last. lookUp sets those two fields, executes
 * the task, waits up to ten seconds for it, then idles the main looper so that the listener hears
 * the callbacks. The listener records each callback's arguments in the order it gets them. A good
 * page yields one ShoutcastStatus; a failure yields the url and an error code, followed by the
 * empty status.
 */
package com.ixlevan.jabarradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live stream's status page read over HTTP from a server on an ephemeral localhost port. */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private HttpServer server;
    private String stream;
    /**
     * volatile because the test thread writes these fields and the server's handler thread reads
     * them.
     */
    private volatile int code;
    private volatile String page;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                // The length is the byte count of the UTF-8 body, so it stays right even for a
                // page with non-ASCII text.
                exchange.sendResponseHeaders(code, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // The task is handed this stream url and reads /7.html on the same host and port, the only
        // path with a handler.
        stream = "http://localhost:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<Object> lookUp(String url, int code, String page) throws Exception {
        this.code = code;
        this.page = page;
        final List<Object> heard = new ArrayList<>();
        new StreamInfoTask(new StreamInfoTask.ResultListener() {
            @Override
            public void onResult(ShoutcastStatus status) {
                heard.add(status);
            }

            @Override
            public void onError(String html, int error) {
                heard.add(html);
                heard.add(error);
            }
        }).execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void readsEveryFieldAndASongTitleWithCommas() throws Exception {
        List<Object> heard = lookUp(stream, 200,
                "<html><body>3,1,7,32,2,128,Artist, Song, Live</body></html>");
        assertEquals(1, heard.size());
        ShoutcastStatus status = (ShoutcastStatus) heard.get(0);
        // The field order is current, status, peak, max, unique, bitrate.
        assertEquals(Arrays.asList(3, 1, 7, 32, 2, 128), Arrays.asList(status.currentListeners, status.status,
                status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate));
        assertEquals("Artist, Song, Live", status.getTitle());
    }

    @Test
    public void aFailureGivesTheStreamUrlAndItsCodeThenTheEmptyStatus() throws Exception {
        // Each page fails in a different way: too few fields, a field that is not a number, and no
        // body tag. Each gives -1.
        String[] badPages = {"<html><body>3,1,7,32,2,128</body></html>",
                "<html><body>3,1,seven,32,2,128,Song</body></html>", "<html>3,1,7,32,2,128,Song</html>"};
        for (String badPage : badPages) {
            assertEquals(Arrays.<Object>asList(stream, -1, ShoutcastStatus.empty()), lookUp(stream, 200, badPage));
        }
        // A 404 answer gives -3, whatever the body says.
        assertEquals(Arrays.<Object>asList(stream, -3, ShoutcastStatus.empty()), lookUp(stream, 404, "Not found"));
        // Binds a free port and then closes it, so connecting there is refused; that gives -2.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String nobody = "http://localhost:" + closed.getLocalPort() + "/live";
        closed.close();
        List<Object> heard = lookUp(nobody, 200, "");
        assertEquals(Arrays.<Object>asList(nobody, -2), heard.subList(0, 2));
        // The third entry must be the very object that empty() returns, not just an equal one.
        assertSame(ShoutcastStatus.empty(), heard.get(2));
    }
}
