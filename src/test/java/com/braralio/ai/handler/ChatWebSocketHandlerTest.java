/*
 * Drives the /ws/chat WebSocket endpoint of the running server with a standard WebSocket client,
 * covering handshake headers, streamed chat answers, history access and error replies. `connect`
 * installs a handler that pushes every text frame into `received` and every close status into
 * `closed`. `next` and `readAnswer` drain those queues in arrival order, so each test must consume
 * frames in the order the server sends them. For example, the connection_established frame must be
 * read before a chat reply can be. A fresh hospital id gets its Dify workflow created before each
 * test.
 */
package com.braralio.ai.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braralio.ai.ApplicationTestBase;
import com.braralio.ai.model.ChatMessage;
import com.braralio.ai.service.ChatService;
import com.braralio.ai.service.PatientSessionService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * WebSocket 患者聊天 /ws/chat，回复由 Dify 替身流式返回
 */
class ChatWebSocketHandlerTest extends ApplicationTestBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @LocalServerPort
    private int port;

    @Autowired
    private PatientSessionService patientSessionService;

    @Autowired
    private ChatService chatService;

    /**
     * Under JUnit 5's default per-method lifecycle, each test gets a new instance, so this
     * hospital id and both queues start fresh.
     */
    private final String hospital = "H-" + UUID.randomUUID();
    /**
     * The client handler fills these queues on its own thread while the test thread drains them.
     * The blocking queues make that handoff thread-safe and let `poll` wait with a timeout.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<CloseStatus> closed = new LinkedBlockingQueue<>();

    @BeforeEach
    void workflow() {
        // The workflow created here only covers the general type; that is why the emergency chat
        // in `missingHeadersAndUnknownWorkflow` fails.
        createDifyWorkflow(hospital);
    }

    private WebSocketSession connect(String patientId, String organId, String workflowType) throws Exception {
        WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
        // A null patientId or workflowType leaves the header out entirely, so the server sees it
        // as absent. organid is always sent, even when empty.
        if (patientId != null) {
            headers.add("patientId", patientId);
        }
        headers.add("organid", organId);
        if (workflowType != null) {
            headers.add("workflowType", workflowType);
        }
        // `doHandshake` returns a future. `get` waits up to 10 seconds and throws if the handshake
        // fails or times out.
        return new StandardWebSocketClient().doHandshake(new TextWebSocketHandler() {
            @Override
            protected void handleTextMessage(WebSocketSession session, TextMessage message) {
                received.add(message.getPayload());
            }

            @Override
            public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
                closed.add(status);
            }
        }, headers, URI.create("ws://127.0.0.1:" + port + "/ws/chat")).get(10, TimeUnit.SECONDS);
    }

    private JsonNode next() throws Exception {
        // `poll` returns null after 15 seconds of silence. The assertion then fails with a clear
        // message instead of a null being passed to `readTree`.
        String payload = received.poll(15, TimeUnit.SECONDS);
        assertNotNull(payload, "未收到消息");
        return MAPPER.readTree(payload);
    }

    /** 读到 message_end 为止，拼出回答；微分片先按序拼回原消息 */
    private List<JsonNode> readAnswer() throws Exception {
        List<JsonNode> events = new ArrayList<>();
        StringBuilder chunks = new StringBuilder();
        while (true) {
            JsonNode event = next();
            // A frame with t="mc" carries one piece of a larger event: `d` holds a text fragment
            // and `l` is true on the last piece. Fragments are appended until `l` is true, and
            // then the joined text is parsed as a single event. The buffer is cleared for the next
            // split event. Example: pieces with l=false then l=true produce one parsed event.
            if ("mc".equals(event.path("t").asText())) {
                chunks.append(event.get("d").asText());
                if (!event.get("l").asBoolean()) {
                    continue;
                }
                event = MAPPER.readTree(chunks.toString());
                chunks.setLength(0);
            }
            // Normal events have no `t` field. Any other frame with `t`, such as the t="err" frame
            // in the last test, fails the read.
            assertFalse(event.has("t"), "收到错误: " + event);
            events.add(event);
            // The returned list includes the `message_end` event itself.
            if ("message_end".equals(event.path("event").asText())) {
                return events;
            }
        }
    }

    private static String answerOf(List<JsonNode> events) {
        StringBuilder answer = new StringBuilder();
        // Events without an `answer` field add an empty string, because `path(...).asText()`
        // returns "" for a missing node.
        events.forEach(e -> answer.append(e.path("answer").asText()));
        return answer.toString();
    }

    @Test
    void patientChatsTwiceInOneConversation() throws Exception {
        String patient = "WP-" + UUID.randomUUID();
        WebSocketSession ws = connect(patient, hospital, null);
        JsonNode established = next();
        // No workflowType header was sent, so the server reports general as the default.
        assertEquals("connection_established", established.get("type").asText());
        assertEquals("general", established.get("workflowType").asText());
        assertTrue(established.get("difyUserId").asText().contains(patient));

        ws.sendMessage(new TextMessage("{\"type\":\"chat\",\"content\":\"我头痛怎么办？\"}"));
        List<JsonNode> first = readAnswer();
        assertTrue(answerOf(first).contains("我头痛怎么办？"));
        // The conversation id is taken from the first streamed event. It must match the one stored
        // on the patient's active session, which shows the handler saved it.
        String conversationId = first.get(0).get("conversation_id").asText();
        assertEquals(conversationId, patientSessionService.findActiveSession(patient, hospital, "general").getDifyConversationId());

        ws.sendMessage(new TextMessage("{\"type\":\"chat\",\"content\":\"需要吃药吗？\"}"));
        List<JsonNode> second = readAnswer();
        assertEquals(conversationId, second.get(0).get("conversation_id").asText(), "第二条消息沿用同一会话");
        // The reply mentions question 2, which shows the Dify side counted this as the second turn
        // of the same conversation.
        assertTrue(answerOf(second).contains("第2个问题"));

        // A message saved directly through `ChatService` under this conversation id is what
        // `get_history` must return first.
        ChatMessage record = new ChatMessage();
        record.setFromUser(patient);
        record.setMessage("我有高血压病史");
        record.setConversionId(conversationId);
        record.setHospitalId(hospital);
        chatService.saveMessage(record);
        String getHistory = "{\"type\":\"get_history\",\"conversationId\":\"" + conversationId + "\"}";
        ws.sendMessage(new TextMessage(getHistory));
        assertEquals("我有高血压病史", next().get("messages").get(0).get("message").asText());
        ws.close();

        // A second patient in the same hospital asks for the same conversation id. The reply must
        // be an error carrying no messages.
        WebSocketSession other = connect("WP-" + UUID.randomUUID(), hospital, null);
        next();
        other.sendMessage(new TextMessage(getHistory));
        JsonNode refused = next();
        assertEquals("error", refused.get("type").asText(), "其他患者不能查看该对话");
        assertFalse(refused.has("messages"));
        other.close();
    }

    @Test
    void imagesLargeAnswersAndOtherMessageTypes() throws Exception {
        WebSocketSession ws = connect("WP-" + UUID.randomUUID(), hospital, "general");
        next();
        // Two images are sent, but the answer must echo only the first URL.
        ws.sendMessage(new TextMessage("{\"type\":\"chat\",\"messageType\":\"image\",\"content\":\"看看这张片子\","
            + "\"images\":[{\"url\":\"http://127.0.0.1/ct.png\"},{\"url\":\"http://127.0.0.1/other.png\"}]}"));
        String imageAnswer = answerOf(readAnswer());
        assertTrue(imageAnswer.contains("http://127.0.0.1/ct.png") && !imageAnswer.contains("other.png"), "只传第一张图片");

        // The question is 2 + 3×400 = 1202 Chinese characters, or about 3606 bytes in UTF-8. That
        // is over the 2 KB limit, so the echoed answer event arrives as mc pieces that
        // `readAnswer` joins.
        String longQuestion = "请问" + "高血压".repeat(400);
        ws.sendMessage(new TextMessage("{\"type\":\"chat\",\"content\":\"" + longQuestion + "\"}"));
        assertTrue(answerOf(readAnswer()).contains(longQuestion), "超过2KB的事件分片发送后可拼回");

        // Whitespace-only content gets an immediate type="error" frame rather than a streamed
        // answer, so it is read with `next`.
        ws.sendMessage(new TextMessage("{\"type\":\"chat\",\"content\":\"  \"}"));
        assertEquals("error", next().get("type").asText());
        ws.sendMessage(new TextMessage("{\"type\":\"heartbeat\",\"timestamp\":42}"));
        JsonNode heartbeat = next();
        assertEquals("heartbeat_response", heartbeat.get("type").asText());
        // The heartbeat reply echoes the client's timestamp back as `client_timestamp`.
        assertEquals(42, heartbeat.get("client_timestamp").asLong());
        ws.sendMessage(new TextMessage("{\"type\":\"tts_request\",\"text\":\"你好\"}"));
        // Only the first reply to a TTS request, tts_processing, is checked here.
        assertEquals("tts_processing", next().get("type").asText());
        ws.sendMessage(new TextMessage("{\"type\":\"get_history\",\"conversationId\":\"none-" + hospital + "\"}"));
        // This conversation id belongs to no session of this patient, so the request is refused
        // with the no-permission message.
        assertEquals("无权查看该对话", next().get("message").asText(), "不属于任何本人会话的对话不返回记录");
        ws.close();
    }

    @Test
    void missingHeadersAndUnknownWorkflow() throws Exception {
        connect(null, hospital, null);
        // A missing patientId closes the connection. The reason arrives through `closed`, not
        // `received`.
        assertEquals("缺少patientId参数", closed.poll(10, TimeUnit.SECONDS).getReason());
        connect("WP-" + UUID.randomUUID(), "", null);
        // An empty organId is rejected the same way as a missing one.
        assertEquals("缺少organId参数", closed.poll(10, TimeUnit.SECONDS).getReason());

        WebSocketSession ws = connect("WP-" + UUID.randomUUID(), hospital, "emergency");
        // The unknown workflow type still connects, and this call consumes its
        // connection_established frame. The failure shows up only on the first chat, as an err
        // frame using the short keys `t` and `m`.
        next();
        ws.sendMessage(new TextMessage("{\"type\":\"chat\",\"content\":\"胸痛\"}"));
        JsonNode error = next();
        assertEquals("err", error.get("t").asText());
        assertEquals("未找到医院对应的工作流配置", error.get("m").asText());
        ws.close();
    }
}
