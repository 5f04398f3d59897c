/*
 * Runs a local token endpoint and a speech-synthesis WebSocket gateway that share one in-memory
 * token map, so issued tokens last only until the process exits.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * 阿里云智能语音交互（NLS）替身。
 *
 * <ul>
 *   <li>HTTP 令牌接口：AccessToken.apply() 的 GET /?Action=CreateToken&amp;AccessKeyId=…，
 *       返回 {"Token":{"Id":…,"ExpireTime":…}}，令牌有效期一小时。</li>
 *   <li>WebSocket 网关：收到 StartSynthesis 后用 espeak-ng 朗读 payload.text，按 format / sample_rate
 *       转换，以不超过 32KB 的二进制帧发送音频，最后发送 SynthesisCompleted；文本为空或合成失败时发送 TaskFailed。
 *       只接受本替身签发且未过期的令牌（请求头 X-NLS-Token）。</li>
 * </ul>
 *
 * <p>用法：java stubs.NlsStub [tokenPort] [gatewayPort]，默认 18081、18082。</p>
 */
public class NlsStub extends WebSocketServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final int MAX_FRAME = 32 * 1024;
    private static final Map<String, Long> TOKENS = new ConcurrentHashMap<>();

    NlsStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) throws Exception {
        int tokenPort = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        int gatewayPort = args.length > 1 ? Integer.parseInt(args[1]) : 18082;

        HttpServer tokenServer = HttpServer.create(new InetSocketAddress("127.0.0.1", tokenPort), 0);
        tokenServer.createContext("/", ex -> {
            try (ex) {
                String query = ex.getRequestURI().getRawQuery();
                String body;
                int status;
                // Unlike the real NLS token service, this checks only that Action, AccessKeyId and
                // Signature are present. The key and signature are never verified.
                if (query != null && query.contains("Action=CreateToken") && query.contains("AccessKeyId=")
                        && query.contains("Signature=")) {
                    String id = UUID.randomUUID().toString().replace("-", "");
                    long expire = System.currentTimeMillis() / 1000 + 3600;
                    TOKENS.put(id, expire);
                    body = "{\"RequestId\":\"" + UUID.randomUUID() + "\",\"Token\":{\"Id\":\"" + id
                        + "\",\"ExpireTime\":" + expire + ",\"UserId\":\"stub\"}}";
                    status = 200;
                } else {
                    body = "{\"Code\":\"MissingParameter\",\"Message\":\"Action, AccessKeyId and Signature are required\"}";
                    status = 400;
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        tokenServer.start();

        NlsStub gateway = new NlsStub(gatewayPort);
        gateway.setReuseAddr(true);
        gateway.start();
        System.out.println("NLS stub: token on 127.0.0.1:" + tokenPort + ", gateway on ws://127.0.0.1:" + gatewayPort + "/ws/v1");
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String token = handshake.getFieldValue("X-NLS-Token");
        Long expire = TOKENS.get(token);
        if (expire == null || expire < System.currentTimeMillis() / 1000) {
            conn.close(4401, "invalid token");
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String taskId = "";
        try {
            JsonNode request = MAPPER.readTree(message);
            JsonNode header = request.path("header");
            taskId = header.path("task_id").asText("");
            if (!"StartSynthesis".equals(header.path("name").asText())) {
                return;
            }
            JsonNode payload = request.path("payload");
            // Only text, format and sample_rate are read. Other StartSynthesis payload fields such
            // as voice, volume and speech rate are ignored here, whereas the real service applies
            // them.
            byte[] audio = Speech.synthesize(payload.path("text").asText(""),
                payload.path("format").asText("pcm"), payload.path("sample_rate").asInt(16000));
            for (int offset = 0; offset < audio.length; offset += MAX_FRAME) {
                conn.send(ByteBuffer.wrap(audio, offset, Math.min(MAX_FRAME, audio.length - offset)));
            }
            conn.send(event("SynthesisCompleted", taskId, 20000000, "GATEWAY|SUCCESS|Success."));
        } catch (Exception e) {
            conn.send(event("TaskFailed", taskId, 40000000, "GATEWAY|BAD_REQUEST|" + e.getMessage()));
        }
    }

    private static String event(String name, String taskId, int status, String statusText) {
        ObjectNode header = MAPPER.createObjectNode();
        header.put("namespace", "SpeechSynthesizer");
        header.put("name", name);
        header.put("status", status);
        header.put("status_text", statusText);
        header.put("message_id", UUID.randomUUID().toString().replace("-", ""));
        header.put("task_id", taskId);
        ObjectNode root = MAPPER.createObjectNode();
        root.set("header", header);
        return root.toString();
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
