/*
 * Stand-in written for this project: a local HTTP server that answers, by Host header, for the hosts the
 * app reaches over HTTP - backoffice.example (database update, pages), api.openweathermap.org (forecasts) and
 * images.example (images of the seed data). The names point at this machine through stubs/hosts
 * (-Djdk.net.hosts.file=stubs/hosts); the app's URLs have no port, so real runs use port 80.
 */
package com.cylanix.agibrowserdroid.stubs.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class HttpStandIn {

    /** Data files: update.properties (version), update-<lang>.sql and pages, relative to the working directory. */
    private static final File DATA_DIR = new File("stubs" + File.separator + "http");

    /** Weather ids cycled through: sunny, cloudy and rainy for StandardWeather.getWeatherIcon. */
    private static final int[] WEATHER_IDS = {800, 801, 500};

    private final HttpServer server;
    private final ExecutorService executor;

    private HttpStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "http-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static HttpStandIn start(int port) throws IOException {
        return new HttpStandIn(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpStandIn standIn = start(port);
        System.out.println("HTTP stand-in listening on " + standIn.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            switch (host) {
                case "backoffice.example":
                    backoffice(exchange, path, params);
                    break;
                case "api.openweathermap.org":
                    weather(exchange, path, params);
                    break;
                case "images.example":
                    image(exchange, path);
                    break;
                default:
                    send(exchange, 404, "text/plain", "unknown host " + host);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // backoffice.example -------------------------------------------------------------------------

    private void backoffice(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        if (path.endsWith(".html")) {
            // Pages named by node descriptions (GenericContent loads them as URLs): the files under
            // stubs/http by their path, e.g. app_content/about_en.html
            File page = new File(DATA_DIR, path);
            if (path.contains("..") || !page.isFile()) {
                send(exchange, 404, "text/plain", "not found");
                return;
            }
            send(exchange, 200, "text/html; charset=UTF-8", Files.readAllBytes(page.toPath()));
            return;
        }
        if (!path.equals("/app_backend/index.php")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String task = params.get("task");
        if ("getLastVersionNumber".equals(task)) {
            send(exchange, 200, "application/json", "{\"version\": " + version() + "}");
        } else if ("getDbStartup".equals(task)) {
            String lang = params.get("lang");
            File file = new File(DATA_DIR, "update-" + lang + ".sql");
            if (lang == null || !lang.matches("[a-z]{2}") || !file.isFile()) {
                send(exchange, 404, "text/plain", "no update for lang " + lang);
                return;
            }
            // The app joins the lines it reads without separators and splits on "INSERT INTO", so
            // the comment lines of the data file are left out.
            StringBuilder body = new StringBuilder();
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                if (!line.startsWith("--") && !line.trim().isEmpty()) {
                    body.append(line).append('\n');
                }
            }
            send(exchange, 200, "text/plain; charset=UTF-8", body.toString());
        } else {
            send(exchange, 404, "text/plain", "unknown task " + task);
        }
    }

    private static int version() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(DATA_DIR, "update.properties"))) {
            properties.load(in);
        }
        return Integer.parseInt(properties.getProperty("version").trim());
    }

    // api.openweathermap.org ---------------------------------------------------------------------

    private void weather(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        boolean daily;
        if (path.equals("/data/2.5/forecast")) {
            daily = false;
        } else if (path.equals("/data/2.5/forecast/daily")) {
            daily = true;
        } else {
            send(exchange, 404, "application/json", "{\"cod\":\"404\",\"message\":\"Internal error\"}");
            return;
        }
        // Unlike the OpenWeatherMap API, which requires an appid and a location, this reads only
        // cnt: appid, the location and any other parameter are ignored, so every place gets the
        // same forecast.
        int cnt = params.containsKey("cnt") ? Integer.parseInt(params.get("cnt")) : (daily ? 7 : 40);

        long hour = 3600L;
        long now = System.currentTimeMillis() / 1000L;
        StringBuilder list = new StringBuilder();
        if (!daily) {
            // Entries every 3 hours, from the next 3-hour mark (UTC)
            long start = (now / (3 * hour) + 1) * (3 * hour);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (int i = 0; i < cnt; i++) {
                long dt = start + i * 3 * hour;
                int hourOfDay = (int) ((dt / hour) % 24);
                if (i > 0) list.append(',');
                // Temperatures here are always Celsius, taken from a sine curve over the hour of
                // day, while the real API gives Kelvin unless units is set. Each entry carries
                // only main.temp, weather[].id and dt_txt, far fewer fields than a real entry.
                list.append("{\"main\":{\"temp\":").append(temperature(hourOfDay)).append('}')
                        .append(",\"weather\":[").append(weatherEntry(i)).append(']')
                        .append(",\"dt_txt\":\"").append(format.format(new Date(dt * 1000L))).append("\"}");
            }
        } else {
            // One entry a day, from today: the conditions alone
            for (int i = 0; i < cnt; i++) {
                if (i > 0) list.append(',');
                // A daily entry carries only the weather id, without the dt and temp values of a
                // real daily forecast.
                list.append("{\"weather\":[").append(weatherEntry(i)).append("]}");
            }
        }
        // The reply holds only list, without the top-level cod, cnt and city fields that the real
        // API sends.
        send(exchange, 200, "application/json; charset=utf-8", "{\"list\":[" + list + "]}");
    }

    /** Celsius: 11 at 03:00, 25 at 15:00. */
    private static double temperature(int hourOfDay) {
        return round(18 + 7 * Math.sin(2 * Math.PI * (hourOfDay - 9) / 24.0));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * The conditions are the fixed cycle 800, 801, 500 by entry index, not a forecast: entry 4
     * gives 4 % 3 = 1, so 801.
     */
    private static String weatherEntry(int i) {
        int k = i % WEATHER_IDS.length;
        return "{\"id\":" + WEATHER_IDS[k] + "}";
    }

    // images.example -----------------------------------------------------------------------------

    private void image(HttpExchange exchange, String path) throws IOException {
        String lower = path.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".png") && !lower.endsWith(".jpg")) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        int hash = path.hashCode();
        byte[] png = solidPng(64, 48, (hash >> 16) & 0xff, (hash >> 8) & 0xff, hash & 0xff);
        send(exchange, 200, "image/png", png);
    }

    /** A solid-colour RGB PNG. */
    static byte[] solidPng(int width, int height, int r, int g, int b) throws IOException {
        byte[] raw = new byte[height * (1 + width * 3)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[p++] = (byte) r;
                raw[p++] = (byte) g;
                raw[p++] = (byte) b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = new byte[13];
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;  // bit depth
        header[9] = 2;  // colour type: RGB
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] crcBytes = new byte[4];
        putInt(crcBytes, 0, (int) crc.getValue());
        out.write(crcBytes, 0, 4);
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }

    // helpers ------------------------------------------------------------------------------------

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
