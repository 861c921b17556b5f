// Stand-in for the app's content server (skin and mod lists, full records, its own custom ad,
// the files to download) and for the traffic router behind `tds_url`, whose redirect tells the
// visitor's country. Serves stubs/data/items.json and stubs/data/files/ on 127.0.0.1, and the
// pictures that the records name (stubs/data/img/) over HTTPS on a second loopback port, with its
// own certificate (stubs/data/content-server.p12, made once with keytool, SAN ip:127.0.0.1).
package com.alvara.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ContentServer {
    private static final int PAGE_SIZE = 10;
    private static final Gson gson = new Gson();

    /**
     * Top-level domain of the visitor's country, as the real router would find it; "fr" has no
     * ad flag in the app.
     */
    public volatile String country = "fr";

    private final Path data = Paths.get(System.getProperty("stubs.data", "stubs/data")).normalize();
    private final Path files = data.resolve("files");
    private final Path img = data.resolve("img");
    private final HttpServer server;
    private final HttpsServer pictures;

    /**
     * TLS with the server's own certificate, which it presents and which also trusts it: a device
     * that uses it trusts this server as a phone trusts a real one.
     */
    public final SSLContext ssl;
    private final JsonObject items;

    private ContentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ssl = sslContext(data.resolve("content-server.p12"), "stand-in".toCharArray());
        pictures = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pictures.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Absolute addresses in the data are written as {base} and {pictures}: they point at this
        // server's ports.
        String text = new String(Files.readAllBytes(data.resolve("items.json")), StandardCharsets.UTF_8);
        items = gson.fromJson(text.replace("{base}", url()).replace("{pictures}", picturesUrl()), JsonObject.class);
        server.createContext("/", this::handle);
        pictures.createContext("/img/", exchange ->
                sendFile(exchange, img, exchange.getRequestURI().getPath().substring("/img/".length())));
    }

    public static ContentServer start() throws IOException {
        ContentServer contentServer = new ContentServer();
        contentServer.server.start();
        contentServer.pictures.start();
        return contentServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String picturesUrl() {
        return "https://127.0.0.1:" + pictures.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        pictures.stop(0);
    }

    private static SSLContext sslContext(Path keyStore, char[] password) throws IOException {
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (exchange.getRequestMethod() + " " + path) {
            case "GET /skinsUnicorn":
                send(exchange, 200, page(items.getAsJsonArray("skins"), exchange.getRequestURI().getRawQuery()));
                break;
            case "GET /modsFnFStas":
                send(exchange, 200, page(items.getAsJsonArray("mods"), exchange.getRequestURI().getRawQuery()));
                break;
            case "POST /pageFnFStas":
                JsonObject asked = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                JsonObject item = record(asked.get("url").getAsString());
                send(exchange, item == null ? 404 : 200, item);
                break;
            case "GET /customNative1":
                send(exchange, 200, items.get("custom"));
                break;
            case "GET /tds":
                exchange.getResponseHeaders().set("Location", "https://www.google." + country + "/");
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                break;
            default:
                if (path.startsWith("/files/") && exchange.getRequestMethod().equals("GET"))
                    sendFile(exchange, files, path.substring("/files/".length()));
                else
                    send(exchange, 404, null);
        }
    }

    /**
     * Page n (1-based) of the list, without the fields only the full record carries.
     */
    private JsonArray page(JsonArray all, String query) {
        int n = 0;
        for (String param : query.split("&"))
            if (param.startsWith("page="))
                n = Integer.parseInt(param.substring("page=".length()));
        JsonArray page = new JsonArray();
        for (int i = (n - 1) * PAGE_SIZE; i >= 0 && i < Math.min(n * PAGE_SIZE, all.size()); i++) {
            JsonObject item = all.get(i).getAsJsonObject().deepCopy();
            item.remove("images");
            item.remove("downloads");
            item.remove("text");
            page.add(item);
        }
        return page;
    }

    /**
     * The full record whose url is given, each download with the size of its file; null when none.
     */
    private JsonObject record(String url) throws IOException {
        for (String list : new String[]{"skins", "mods"}) {
            for (JsonElement element : items.getAsJsonArray(list)) {
                if (!element.getAsJsonObject().get("url").getAsString().equals(url))
                    continue;
                JsonObject item = element.getAsJsonObject().deepCopy();
                for (JsonElement download : item.getAsJsonArray("downloads")) {
                    String fileUrl = download.getAsJsonObject().get("url").getAsString();
                    Path file = files.resolve(fileUrl.substring(fileUrl.lastIndexOf('/') + 1));
                    download.getAsJsonObject().addProperty("length", Files.size(file));
                }
                return item;
            }
        }
        return null;
    }

    private void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private void sendFile(HttpExchange exchange, Path folder, String name) throws IOException {
        Path file = folder.resolve(name).normalize();
        // Only plain names of files right inside the folder.
        if (!folder.equals(file.getParent()) || !Files.isRegularFile(file)) {
            send(exchange, 404, null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
        exchange.close();
    }
}
