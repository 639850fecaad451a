// Replacement for the app's tracking server, which can't be had here: a plain JDK HTTP server on
// 127.0.0.1 that answers every call NetworkManager makes and keeps real state. It also stands in
// for the carriers: it names a package's service from the TTN's form, starts it processing, and
// takes status reports through report().
package trackingserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class TrackingServer {

    private static final String[] SERVICES = {"express", "post"};
    private static final int ERROR_REFUSED = 403;
    private static final int ERROR_NOT_FOUND = 404;
    private static final int ERROR_BAD_REQUEST = 400;

    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    private final Random random = new Random();
    private final List<String> campaignCodes;
    private final Map<String, Integer> usersByToken = new HashMap<>();
    private final Map<Integer, Integer> partnerByUser = new HashMap<>();
    private final Map<Integer, Map<String, Parcel>> parcelsByUser = new HashMap<>();
    private final Map<String, Map<String, Parcel>> parcelsByPhone = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final Map<String, Integer> callCounts = new HashMap<>();
    private HttpServer server;
    private String baseUrl;

    /**
     * Campaign code number i (from 0) belongs to the partner with id i + 1; any other code is
     * refused.
     */
    public TrackingServer(String... campaignCodes) {
        this.campaignCodes = Arrays.asList(campaignCodes);
    }

    /**
     * Starts on an ephemeral port and returns the base URL the app's calls go under.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The PIN last texted to a phone, or null.
     */
    public synchronized String lastPin(String phone) {
        return outbox.get(phone);
    }

    /**
     * How often a call (such as "number/save") was answered.
     */
    public synchronized int callCount(String call) {
        return callCounts.getOrDefault(call, 0);
    }

    /**
     * A carrier's status report: the status, with the time, goes to the package's history; cities
     * replace the known ones when given.
     */
    public synchronized void report(String ttn, String status, String senderCity, String receiverCity) {
        for (Map<String, Parcel> parcels : parcelsByUser.values()) {
            Parcel parcel = parcels.get(ttn);
            if (parcel != null) {
                parcel.status = status;
                parcel.sender_city = senderCity != null ? senderCity : parcel.sender_city;
                parcel.receiver_city = receiverCity != null ? receiverCity : parcel.receiver_city;
                if (parcel.history.isEmpty() || !parcel.history.get(parcel.history.size() - 1).status.equals(status)) {
                    parcel.history.add(new HistoryEntry(new Date(), status));
                }
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", image(path.substring("/images/".length())));
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject body = "POST".equals(exchange.getRequestMethod())
                    ? JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonObject() : null;
            JsonObject reply;
            synchronized (this) {
                reply = answer(path.substring("/api/".length()), query, body);
            }
            send(exchange, reply == null ? 404 : 200, "application/json",
                    (reply == null ? "" : reply.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String call, Map<String, String> query, JsonObject body) {
        callCounts.merge(call, 1, Integer::sum);
        switch (call) {
            case "user/register":
                return register(query.get("device_token"), query.get("code"));
            case "profile/create":
                return createProfile(query.get("phone"));
            case "profile/confirm":
                return confirmProfile(query.get("phone"), intOf(query.get("user_id")), query.get("pin_code"));
            case "number/save":
                return save(intOf(query.get("user_id")), query.get("ttn"));
            case "number/history":
                return history(body);
            case "number/delete":
                return delete(body);
            case "trackservices":
                return services();
            case "partner":
                return partners();
            default:
                return null;
        }
    }

    private JsonObject register(String token, String code) {
        if (token == null || token.isEmpty()) {
            return fail(ERROR_BAD_REQUEST, "device token is missing");
        }
        if (code != null && !campaignCodes.contains(code)) {
            return fail(ERROR_REFUSED, "campaign code is not valid");
        }
        Integer userId = usersByToken.get(token);
        if (userId == null) {
            userId = usersByToken.size() + 1;
            usersByToken.put(token, userId);
            parcelsByUser.put(userId, new LinkedHashMap<String, Parcel>());
        }
        if (code != null) {
            partnerByUser.put(userId, campaignCodes.indexOf(code) + 1);
        }
        JsonObject reply = success();
        reply.addProperty("user_id", userId);
        return reply;
    }

    private JsonObject createProfile(String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return fail(ERROR_BAD_REQUEST, "phone is missing");
        }
        outbox.put(phone, String.format("%04d", random.nextInt(10000)));
        return success();
    }

    /**
     * A phone confirmed before on another device shares its packages with this user from now on.
     */
    private JsonObject confirmProfile(String phone, int userId, String pin) {
        Map<String, Parcel> parcels = parcelsByUser.get(userId);
        if (parcels == null) {
            return fail(ERROR_NOT_FOUND, "unknown user");
        }
        if (pin == null || !pin.equals(outbox.get(phone))) {
            return fail(ERROR_REFUSED, "wrong pin");
        }
        Map<String, Parcel> phoneParcels = parcelsByPhone.get(phone);
        if (phoneParcels == null) {
            parcelsByPhone.put(phone, parcels);
        } else if (phoneParcels != parcels) {
            phoneParcels.putAll(parcels);
            parcelsByUser.put(userId, phoneParcels);
        }
        return success();
    }

    private JsonObject save(int userId, String ttn) {
        Map<String, Parcel> parcels = parcelsByUser.get(userId);
        if (parcels == null) {
            return fail(ERROR_NOT_FOUND, "unknown user");
        }
        if (ttn == null || ttn.isEmpty()) {
            return fail(ERROR_BAD_REQUEST, "ttn is missing");
        }
        Parcel parcel = parcels.get(ttn);
        if (parcel == null) {
            parcel = new Parcel(ttn, serviceOf(ttn), partnerByUser.getOrDefault(userId, 0),
                    baseUrl.replace("/api/", "/track?pkgttn=") + ttn);
            parcels.put(ttn, parcel);
        }
        JsonObject reply = success();
        reply.add("package", gson.toJsonTree(parcel));
        return reply;
    }

    /**
     * With a list, the packages of those TTNs; otherwise the user's packages, up to the limit.
     */
    private JsonObject history(JsonObject body) {
        Map<String, Parcel> parcels = parcelsByUser.get(body.get("user_id").getAsInt());
        if (parcels == null) {
            return fail(ERROR_NOT_FOUND, "unknown user");
        }
        List<Parcel> found = new ArrayList<>();
        if (body.has("list")) {
            for (JsonElement ttn : body.getAsJsonArray("list")) {
                if (parcels.containsKey(ttn.getAsString())) {
                    found.add(parcels.get(ttn.getAsString()));
                }
            }
        } else {
            int limit = body.has("limit") ? body.get("limit").getAsInt() : Integer.MAX_VALUE;
            for (Parcel parcel : parcels.values()) {
                if (found.size() < limit) {
                    found.add(parcel);
                }
            }
        }
        JsonObject reply = success();
        reply.add("list", gson.toJsonTree(found));
        return reply;
    }

    private JsonObject delete(JsonObject body) {
        Map<String, Parcel> parcels = parcelsByUser.get(body.get("user_id").getAsInt());
        if (parcels == null) {
            return fail(ERROR_NOT_FOUND, "unknown user");
        }
        for (JsonElement ttn : body.getAsJsonArray("list")) {
            parcels.remove(ttn.getAsString());
        }
        return success();
    }

    private JsonObject services() {
        JsonObject services = new JsonObject();
        for (String service : SERVICES) {
            JsonObject images = images("service_" + service);
            images.addProperty("timestamp", "1");
            services.add(service, images);
        }
        JsonObject reply = success();
        reply.add("services", services);
        return reply;
    }

    private JsonObject partners() {
        JsonArray partners = new JsonArray();
        for (int id = 1; id <= campaignCodes.size(); id++) {
            JsonObject partner = images("partner_" + id);
            partner.addProperty("id", id);
            partner.addProperty("name", "Partner " + id);
            partners.add(partner);
        }
        JsonObject reply = success();
        reply.add("partners", partners);
        return reply;
    }

    private JsonObject images(String name) {
        String images = baseUrl.replace("/api/", "/images/") + name;
        JsonObject object = new JsonObject();
        object.addProperty("image_normal", images + "_normal.png");
        object.addProperty("image_active", images + "_active.png");
        object.addProperty("image_default", images + "_default.png");
        return object;
    }

    /**
     * Digits alone are an express waybill; letters around digits (as in RA123456789UA) are post.
     */
    private static String serviceOf(String ttn) {
        if (ttn.matches("[0-9]+")) {
            return "express";
        }
        return ttn.matches("[A-Za-z]{2}[0-9]+[A-Za-z]{2}") ? "post" : null;
    }

    private static JsonObject success() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "success");
        return reply;
    }

    private static JsonObject fail(int errorCode, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "fail");
        reply.addProperty("error_code", errorCode);
        reply.addProperty("message", message);
        return reply;
    }

    private static int intOf(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /**
     * A small placeholder: one solid square, its colour taken from the name, active images bright.
     */
    private static byte[] image(String name) throws IOException {
        int size = 16;
        int hue = name.hashCode();
        boolean active = name.contains("_active");
        byte[] pixel = {(byte) (active ? 0x00 : 0x90), (byte) (0x60 + (hue & 0x7f)), (byte) (active ? 0xd0 : 0x90)};
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size; column++) {
                System.arraycopy(pixel, 0, raw, row * (1 + size * 3) + 1 + column * 3, 3);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] compressed = new byte[raw.length + 64];
        int length = deflater.deflate(compressed);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", Arrays.copyOf(compressed, length));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        png.write(intBytes(data.length));
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.write(intBytes((int) crc.getValue()));
    }

    private static byte[] intBytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * A package as the server sends it, under the JSON names the app reads.
     */
    private static class Parcel {
        final String ttn;
        final String service;
        final int partner_id;
        final String link;
        String status = "processing";
        String sender_city;
        String receiver_city;
        final Date create_date = new Date();
        final List<HistoryEntry> history = new ArrayList<>();

        Parcel(String ttn, String service, int partnerId, String link) {
            this.ttn = ttn;
            this.service = service;
            this.partner_id = partnerId;
            this.link = link;
            history.add(new HistoryEntry(create_date, status));
        }
    }

    private static class HistoryEntry {
        final Date date;
        final String status;

        HistoryEntry(Date date, String status) {
            this.date = date;
            this.status = status;
        }
    }
}
