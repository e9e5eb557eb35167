/*
 * Stand-in for the gifting server (a server that can't be had): a local HTTP server on 127.0.0.1
 * and a free port that speaks the protocol of Http (Base64 of AES/CBC/PKCS5 under Config's key and
 * Http's initial vector, both ways). It holds the campaigns and codes that a test or the example
 * gives it, serves each campaign's images (at versioned URLs) as small solid-colour PNGs, and keeps
 * every request it received.
 */
package com.nordanix.plugins.aads.gifting;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftingServer implements HttpHandler {

    private static final class CampaignEntry {
        final long id;
        final String name;
        final long endTime;
        final byte[] image;

        CampaignEntry(long id, String name, long endTime, byte[] image) {
            this.id = id;
            this.name = name;
            this.endTime = endTime;
            this.image = image;
        }
    }

    private static final class Code {
        final long campaign;
        final String sku;
        final int amount;

        Code(long campaign, String sku, int amount) {
            this.campaign = campaign;
            this.sku = sku;
            this.amount = amount;
        }
    }

    /** The decrypted requests, in the order they arrived. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<JSONObject>();
    /** How many times an image was fetched. */
    public final AtomicInteger imageFetches = new AtomicInteger();

    private final HttpServer server;
    private final Map<Long, CampaignEntry> campaigns = new ConcurrentHashMap<Long, CampaignEntry>();
    private final Map<String, Code> codes = new ConcurrentHashMap<String, Code>();
    private final Set<String> used = new CopyOnWriteArraySet<String>();

    public GiftingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The base URL to give Gifting.init. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A campaign ending at endTime (seconds since the epoch), its images of the given colour. */
    public void addCampaign(long id, String name, long endTime, int rgb) throws IOException {
        final BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        campaigns.put(id, new CampaignEntry(id, name, endTime, png.toByteArray()));
    }

    public void addCode(String code, long campaign, String sku, int amount) {
        codes.put(code, new Code(campaign, sku, amount));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/images/")) {
                final CampaignEntry campaign = campaigns.get(Long.parseLong(path.replaceAll("^/images/(\\d+)-.*", "$1")));
                imageFetches.incrementAndGet();
                reply(exchange, campaign.image);
            } else if (path.equals("/Campaigns/")) {
                requests.add(new JSONObject(decrypt(read(exchange))));
                reply(exchange, encrypt(campaignList()));
            } else if (path.equals("/Gifting_Code/")) {
                final JSONObject request = new JSONObject(decrypt(read(exchange)));
                requests.add(request);
                reply(exchange, encrypt(redeem(request)));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private String campaignList() throws JSONException {
        final JSONArray list = new JSONArray();
        for (CampaignEntry campaign : campaigns.values()) {
            final String image = url() + "images/" + campaign.id;
            final String version = ".png?v=" + campaign.image.length;
            list.put(new JSONObject().put("id", campaign.id).put("name", campaign.name).put("endTime", campaign.endTime)
                    .put("imageSmall", image + "-small" + version).put("imageSizeSmall", campaign.image.length)
                    .put("imageLarge", image + "-large" + version).put("imageSizeLarge", campaign.image.length));
        }
        return list.toString();
    }

    private String redeem(JSONObject request) throws JSONException {
        final String codeName = request.getString("code");
        final Code code = codes.get(codeName);
        if (request.optBoolean("used")) {
            used.add(codeName);
            return "OK";
        }
        if (code == null || code.campaign != request.optLong("campaign")) {
            return "CODE";
        }
        if (used.contains(codeName)) {
            return "USED";
        }
        final CampaignEntry campaign = campaigns.get(code.campaign);
        if (campaign == null || campaign.endTime * 1000L < System.currentTimeMillis()) {
            return "EXPIRATION";
        }
        return "OK|" + code.sku + "|" + code.amount;
    }

    private static String read(HttpExchange exchange) throws IOException {
        final InputStream in = exchange.getRequestBody();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Cipher cipher(int mode) throws Exception {
        final byte[] key = new byte[Http.CIPHER_KEY_LEN];
        final byte[] given = Config.GLU_GIFTING_KEY.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(given, 0, key, 0, Math.min(given.length, key.length));
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Http.InitialVector));
        return cipher;
    }

    private static String decrypt(String base64) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
    }

    private static byte[] encrypt(String text) throws Exception {
        final String line = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return (line + "\n").getBytes(StandardCharsets.UTF_8);
    }
}
