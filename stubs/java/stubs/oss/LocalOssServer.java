/*
 * Stand-in for the OSS object storage server (it cannot be had here): a small HTTP server on
 * 127.0.0.1 for the requests the OSS Android SDK sends for the app's uploads. PUT stores the
 * object's bytes under bucket/key and answers 200 with an ETag (the quoted upper-case MD5) and an
 * x-oss-request-id; GET answers the bytes, or 404 NoSuchKey; a PUT whose Content-MD5 does not match
 * its body answers 400 InvalidDigest; other methods answer 405. Errors are OSS-style XML bodies.
 *
 * With an IP endpoint such as http://127.0.0.1:<port> the SDK puts the bucket in the path
 * (/bucket/key), not in the host name; a bucket in the host name (bucket.host) is handled too.
 */
package stubs.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LocalOssServer {
    private final HttpServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public LocalOssServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The endpoint to give the SDK. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stored bytes of bucket/key, or null. */
    public byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The Authorization header is never read, so any signature passes, and any bucket name is
     * taken as it comes; OSS rejects a bad signature with 403 SignatureDoesNotMatch and an unknown
     * bucket with 404 NoSuchBucket.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host != null && !host.startsWith("127.0.0.1") && host.contains(".")) {
                path = host.substring(0, host.indexOf('.')) + "/" + path;
            }
            String method = exchange.getRequestMethod();
            if ("PUT".equals(method)) {
                byte[] body = readAll(exchange.getRequestBody());
                byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
                String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
                if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
                    error(exchange, 400, "InvalidDigest", "The Content-MD5 you specified was invalid.");
                    return;
                }
                objects.put(path, body);
                StringBuilder etag = new StringBuilder("\"");
                for (byte b : md5) {
                    etag.append(String.format("%02X", b));
                }
                exchange.getResponseHeaders().add("ETag", etag.append('"').toString());
                reply(exchange, 200, new byte[0], null);
            } else if ("GET".equals(method)) {
                byte[] body = objects.get(path);
                if (body == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                } else {
                    // Always octet-stream here; OSS answers with the Content-Type stored with the
                    // object and adds its ETag.
                    reply(exchange, 200, body, "application/octet-stream");
                }
            } else {
                // HEAD, DELETE and multipart POST requests end here with 405, though OSS serves
                // them.
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed.");
            }
        } catch (Exception e) {
            error(exchange, 500, "InternalError", String.valueOf(e.getMessage()));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        reply(exchange, status, xml.getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
        exchange.getResponseHeaders().add("Server", "LocalOssServer");
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
