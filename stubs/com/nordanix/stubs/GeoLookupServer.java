/*
 * Stand-in for the geo-location service that analytics asks (ASTATS_GLUON_GEOLOOKUP): a local HTTP
 * server on 127.0.0.1 and a free port. A GET is answered with JSON holding the caller's address, its
 * country and its region; an address on this machine is in the machine's default country, in no
 * known region (null).
 */
package com.nordanix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoLookupServer implements HttpHandler {

    private final HttpServer server;

    public GeoLookupServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The URL to give ASTATS_GLUON_GEOLOOKUP. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/geoservice/v1/getlocation/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final InetAddress caller = exchange.getRemoteAddress().getAddress();
        final String country = caller.isLoopbackAddress() || caller.isAnyLocalAddress()
                ? Locale.getDefault().getCountry() : "";
        final byte[] body;
        try {
            body = new JSONObject().put("ip", caller.getHostAddress()).put("country", country)
                    .put("region", JSONObject.NULL).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 200 : 405, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
