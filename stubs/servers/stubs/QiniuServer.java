/*
 * Stand-in for Qiniu's upload service as the real Qiniu SDK reaches it: HTTPS on port 443 of the
 * loopback address, where qiniu-hosts maps the SDK's upload and zone-query host names. It answers
 * the zone query and the SDK's form upload, and keeps the uploaded files in memory.
 */
package stubs;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.utils.Etag;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QiniuServer {

    /** The keys the game's backend signs upload tokens with. */
    public static final String ACCESS_KEY = "stub-access-key";
    public static final String SECRET_KEY = "stub-secret-key";

    private static final Pattern PART_NAME = Pattern.compile(" name=\"([^\"]*)\"");

    /** bucket → key → bytes */
    private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();
    private HttpsServer server;

    /** Qiniu upload token: access key, signature of the encoded put policy, encoded put policy. */
    public static String uploadToken(String scope) throws JSONException {
        String policy = new JSONObject()
                .put("scope", scope)
                .put("isPrefixalScope", 1)
                .put("deadline", System.currentTimeMillis() / 1000 + 3600)
                .toString();
        String encoded = Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(encoded) + ":" + encoded;
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's key is the one in the JVM's trust store (one PKCS12 file holds both). */
    public void start() throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v2/query", this::zone);
        server.createContext("/", this::upload);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bytes uploaded to bucket/key, or null. */
    public byte[] get(String bucket, String key) {
        return buckets.getOrDefault(bucket, Map.of()).get(key);
    }

    /** The keys uploaded to a bucket, sorted. */
    public Set<String> keys(String bucket) {
        return new TreeSet<>(buckets.getOrDefault(bucket, Map.of()).keySet());
    }

    /** Zone query of the SDK's AutoZone: the upload hosts of this machine are those of zone2. */
    private void zone(HttpExchange exchange) throws IOException {
        try {
            // The query's ak and bucket parameters are ignored, so every caller gets zone2's
            // upload hosts, whereas Qiniu answers by the account and bucket named in the query.
            JSONObject up = new JSONObject().put("acc", new JSONObject()
                    .put("main", new JSONArray(FixedZone.getZoneInfos().get(2).upDomainsList)));
            for (String line : new String[] {"src", "old_acc", "old_src"}) {
                up.put(line, new JSONObject().put("main", new JSONArray()));
            }
            reply(exchange, 200, new JSONObject().put("ttl", 86400).put("up", up));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Form upload: multipart fields token, key, crc32 and file. */
    private void upload(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals("/")) {
                reply(exchange, 404, new JSONObject().put("error", "no such entry"));
                return;
            }
            Map<String, String> form = form(exchange);
            byte[] data = form.getOrDefault("file", "").getBytes(StandardCharsets.ISO_8859_1);
            String hash = Etag.data(data);
            String key = form.containsKey("key") ? utf8(form.get("key")) : hash;
            String[] token = utf8(form.getOrDefault("token", "")).split(":");
            // Tokens are checked only against the single fixed key pair, and only scope,
            // isPrefixalScope and deadline are read from the put policy; Qiniu also applies fields
            // such as returnBody, which here never change the reply of key and hash.
            JSONObject policy = token.length == 3 && token[0].equals(ACCESS_KEY) && sign(token[2]).equals(token[1])
                    ? new JSONObject(new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8))
                    : null;
            String scope = policy == null ? "" : policy.getString("scope");
            int colon = scope.indexOf(':');
            String bucket = colon < 0 ? scope : scope.substring(0, colon);
            String scopeKey = colon < 0 ? null : scope.substring(colon + 1);
            CRC32 crc = new CRC32();
            crc.update(data);
            if (policy == null) {
                reply(exchange, 401, new JSONObject().put("error", "bad token"));
            } else if (policy.getLong("deadline") < System.currentTimeMillis() / 1000) {
                reply(exchange, 401, new JSONObject().put("error", "expired token"));
            } else if (scopeKey != null && !(policy.optInt("isPrefixalScope") == 1
                    ? key.startsWith(scopeKey) : key.equals(scopeKey))) {
                reply(exchange, 403, new JSONObject().put("error", "key doesn't match with scope"));
            } else if (form.containsKey("crc32") && Long.parseLong(form.get("crc32")) != crc.getValue()) {
                reply(exchange, 406, new JSONObject().put("error", "crc32 not match"));
            } else {
                // A key already in the bucket is overwritten whatever the scope, whereas Qiniu
                // refuses different content under an existing key when the scope names only the
                // bucket.
                buckets.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>()).put(key, data);
                reply(exchange, 200, new JSONObject().put("key", key).put("hash", hash));
            }
        } catch (JSONException | IllegalArgumentException e) {
            reply(exchange, 400, new JSONObject(Map.of("error", String.valueOf(e.getMessage()))));
        }
    }

    /** multipart/form-data fields, as ISO-8859-1 text so that file bytes stay as they are. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        for (String part : body.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (head > 0 && name.find() && name.start() < head) {
                form.put(name.group(1), part.substring(head + 4, part.length() - 2));
            }
        }
        return form;
    }

    private static String utf8(String isoText) {
        return new String(isoText.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        GameServer.json(exchange, status, json);
    }
}
