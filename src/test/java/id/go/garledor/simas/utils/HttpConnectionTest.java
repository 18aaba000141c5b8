/*
 * Tests HttpConnection without the real API. One test pins the default time zone so that the local
 * hour is 15 and reads the hour from time_for_api. The other routes two uploads to a local
 * HttpServer by making it the HTTP proxy for every URI, then checks the captured request bodies.
 * Each test restores the global default it changed in a finally block.
 */
package id.go.garledor.simas.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

    @Test
    public void clientTimeIsOnTheTwentyFourHourClock() {
        TimeZone zone = TimeZone.getDefault();
        // The offset is 15 minus the current UTC hour, so local time is in the 15th hour; at 09
        // UTC, for example, the zone is +6. The test reads characters 8 and 9 as the hour, and a
        // 12-hour clock would give 03 there.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            assertTrue(Integer.parseInt(HttpConnection.time_for_api().substring(8, 10)) >= 13);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** An upload sends the body's fields beside the file, and a file alone is sent too. */
    @Test
    public void uploadSendsTheBodyFieldsWithTheFile() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 makes the server pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length 2 matches the two bytes of "{}" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        ProxySelector direct = ProxySelector.getDefault();
        // Every URI is sent through the local server as an HTTP proxy, so the upload lands here
        // and its body is captured whatever base URL HttpConnection uses.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            File photo = File.createTempFile("bmn", ".jpg");
            Files.write(photo.toPath(), "photo-bytes".getBytes());
            HttpConnection.excuteHTTPRequest("upload", new ContentJson().put("kode_bmn", "3100102001"), photo);
            // With a null body, only the file part is expected; this is checked below by the
            // missing kode_bmn field.
            HttpConnection.excuteHTTPRequest("upload", null, photo);
        } finally {
            ProxySelector.setDefault(direct);
            server.stop(0);
        }
        // The first body is passed as the failure message so that a failed run shows what was
        // actually sent.
        assertTrue(received.get(0), received.get(0).contains("name=\"kode_bmn\"") && received.get(0).contains("3100102001"));
        assertTrue(received.get(1).contains("photo-bytes"));
        assertFalse(received.get(1).contains("kode_bmn"));
    }
}
