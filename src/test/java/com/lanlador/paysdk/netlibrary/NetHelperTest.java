/*
 * Checks that NetHelper sends PUT and GET to a local JDK HttpServer with the right method and
 * query string. The handler records each request as its method plus raw query and answers with a
 * fixed two-byte body.
 */
package com.lanlador.paysdk.netlibrary;

import com.lanlador.paysdk.netlibrary.net.KeyValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NetHelperTest {

    @Test
    public void requestsKeepTheirMethodAndQuery() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery());
                // Content length 2 matches the "ok" body written next.
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("ok".getBytes());
                exchange.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/res";
            NetHelper net = new NetHelper();
            net.addCookie(url, Collections.singletonList(new KeyValue("sid", "1")));
            assertEquals("ok", net.put(url));
            Map<String, String> params = new LinkedHashMap<String, String>();
            params.put("q", "a&b=c");
            // The params are appended after the existing v=1 with & and are encoded: a&b=c becomes
            // a%26b%3Dc, so its & and = are not read as separators.
            net.get(url + "?v=1", params);
            // A URL with no query makes getRawQuery return null, hence "PUT null".
            assertEquals(Arrays.asList("PUT null", "GET v=1&q=a%26b%3Dc"), seen);
        } finally {
            // Port 0 above picked a free port; stopping with delay 0 frees it even when an
            // assertion failed.
            server.stop(0);
        }
    }
}
