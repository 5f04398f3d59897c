/*
 * Stores each object as a file under root, with its Content-Type in a sibling file ending in
 * .content-type; PUT, GET, HEAD and DELETE read or write both files.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * 阿里云 OSS 替身：一个把对象存放在本地目录里的小 HTTP 服务。
 *
 * <p>只支持应用用到的路径风格请求：PUT / GET / HEAD / DELETE /bucket/key。
 * 查询串（如预签名 URL 的签名参数）被忽略。</p>
 *
 * <p>用法：java stubs.OssStub [port] [dir]，默认 18083、/tmp/braralio-stubs/oss。</p>
 */
public class OssStub {

    private final Path root;

    OssStub(Path root) {
        this.root = root;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18083;
        Path root = Paths.get(args.length > 1 ? args[1] : "/tmp/braralio-stubs/oss");
        Files.createDirectories(root);
        OssStub stub = new OssStub(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("OSS stub listening on 127.0.0.1:" + port + ", objects in " + root);
    }

    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String key = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).replaceFirst("^/+", "");
            Path file = root.resolve(key).normalize();
            if (key.isEmpty() || !key.contains("/") || !file.startsWith(root)) {
                error(ex, 400, "InvalidObjectName", "expected /bucket/key");
                return;
            }
            // No Authorization header or signature is checked, while OSS rejects unsigned requests
            // to private buckets.
            switch (ex.getRequestMethod()) {
                case "PUT":
                    byte[] body;
                    try (InputStream in = ex.getRequestBody()) {
                        body = in.readAllBytes();
                    }
                    // Unlike OSS, which answers NoSuchBucket for an unknown bucket, a PUT here
                    // creates the bucket directory itself.
                    Files.createDirectories(file.getParent());
                    Files.write(file, body);
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    Files.writeString(Paths.get(file + ".content-type"), type != null ? type : "application/octet-stream");
                    ex.getResponseHeaders().set("ETag", etag(body));
                    ex.sendResponseHeaders(200, -1);
                    break;
                case "GET":
                case "HEAD":
                    if (!Files.isRegularFile(file)) {
                        if ("HEAD".equals(ex.getRequestMethod())) {
                            ex.sendResponseHeaders(404, -1);
                        } else {
                            error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                        }
                        return;
                    }
                    // A Range header is ignored, so GET returns the whole object, unlike OSS.
                    byte[] data = Files.readAllBytes(file);
                    Path typeFile = Paths.get(file + ".content-type");
                    ex.getResponseHeaders().set("Content-Type",
                        Files.exists(typeFile) ? Files.readString(typeFile) : "application/octet-stream");
                    ex.getResponseHeaders().set("ETag", etag(data));
                    if ("HEAD".equals(ex.getRequestMethod())) {
                        ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                        ex.sendResponseHeaders(200, -1);
                    } else {
                        ex.sendResponseHeaders(200, data.length);
                        try (OutputStream out = ex.getResponseBody()) {
                            out.write(data);
                        }
                    }
                    break;
                case "DELETE":
                    Files.deleteIfExists(file);
                    Files.deleteIfExists(Paths.get(file + ".content-type"));
                    ex.sendResponseHeaders(204, -1);
                    break;
                default:
                    error(ex, 405, "MethodNotAllowed", ex.getRequestMethod());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String etag(byte[] data) throws Exception {
        return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
            + "</Message><RequestId>stub</RequestId><HostId>127.0.0.1</HostId></Error>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, xml.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(xml);
        }
    }
}
