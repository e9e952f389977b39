/*
 * Stand-in for the game's backend server, on the loopback address: Qiniu upload tokens for log
 * files and chat images, the url of a chat image, and the images themselves.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {

    /** Bucket that chat images go to. */
    public static final String CHAT_BUCKET = "chat-image";

    private final File imageDir;
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private HttpServer server;

    /** imageDir: the images the server knows, by file name. */
    public GameServer(File imageDir) {
        this.imageDir = imageDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort();
    }

    /** Number of requests to a path so far. */
    public int count(String path) {
        return counts.getOrDefault(path, 0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        counts.merge(path, 1, Integer::sum);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.equals("/api/v20/conf/qn/token/")) {
                String bucket = new JSONObject(body).getString("bucket");
                json(exchange, 200, new JSONObject().put("token", QiniuServer.uploadToken(bucket)));
            } else if (path.equals("/api/chat/v1/chat/up_info")) {
                json(exchange, 200, new JSONObject()
                        .put("path_prefix", "chat/" + new SimpleDateFormat("yyyyMMdd").format(new Date()))
                        .put("token", QiniuServer.uploadToken(CHAT_BUCKET)));
            } else if (path.equals("/api/chat/v1/chat/image_url")) {
                String id = new JSONObject(body).getString("id");
                if (image(id).isFile()) {
                    json(exchange, 200, new JSONObject().put("url", baseUrl() + "/images/" + id));
                } else {
                    json(exchange, 404, new JSONObject().put("error", "no image " + id));
                }
            } else if (path.startsWith("/images/") && image(path.substring(8)).isFile()) {
                File image = image(path.substring(8));
                String type = URLConnection.guessContentTypeFromName(image.getName());
                send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(image.toPath()));
            } else {
                json(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private File image(String name) {
        return new File(imageDir, new File(name).getName());
    }

    static void json(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
