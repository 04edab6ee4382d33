/*
 * Downloader through MicroEmulator's Connector against an HTTP server on 127.0.0.1: each fetch
 * leaves the body in Downloader.data, and a refused connection clears it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloaderTest {

    /**
     * Waits up to 10 seconds for the download thread; if the join times out, the assertions read
     * whatever data holds by then.
     */
    private static void fetch(final String url) throws InterruptedException {
        new Downloader().start(url);
        Downloader.thread.join(10000);
    }

    @Test
    public void keepsTheBodyOfTheLastFetch() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers every path with "body of "
        // plus that path.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = ("body of " + exchange.getRequestURI().getPath()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Binding and then closing a socket yields a port where nothing listens, so the third
        // fetch is refused and data ends up null.
        final ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        try {
            final String base = "http://127.0.0.1:" + server.getAddress().getPort();
            fetch(base + "/first");
            assertEquals("body of /first", new String(Downloader.data, "UTF-8"));
            fetch(base + "/second/one");
            assertEquals("body of /second/one", new String(Downloader.data, "UTF-8"));

            fetch("http://127.0.0.1:" + closed.getLocalPort() + "/third");
            assertNull(Downloader.data);
        } finally {
            server.stop(0);
        }
    }
}
