/*
 * Tests the two WebSocket chunked senders against a mocked session whose sendMessage calls are
 * captured in order as text payloads. Each large-message test parses every frame as JSON and
 * checks its index and last-frame flag. It also confirms no replacement character appeared, then
 * joins the data fields back into the original string. The two senders use different field names
 * for the same structure.
 */
package com.braralio.ai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * 大消息分片发送：分片有序、可拼回原文、不切断多字节字符
 */
class MessageChunkingTest {

    private final ObjectMapper objectMapper = new ObjectMapper();

    private WebSocketSession sessionCollecting(List<String> frames) throws Exception {
        // The session reports itself open so the senders will write; each sent TextMessage payload
        // is appended to frames in call order.
        WebSocketSession session = mock(WebSocketSession.class);
        when(session.isOpen()).thenReturn(true);
        doAnswer(inv -> frames.add(((TextMessage) inv.getArgument(0)).getPayload()))
            .when(session).sendMessage(any());
        return session;
    }

    /** 中英混排、含4字节字符的长文本，使分片边界落在多字节字符中间 */
    private String bigMessage() {
        StringBuilder sb = new StringBuilder("{\"event\":\"message\",\"answer\":\"");
        // Each repetition is about 33 UTF-8 bytes: Chinese characters take three bytes and the
        // emoji four, as a surrogate pair. 400 of them give roughly 13 KB, well over one 2048-byte
        // frame.
        for (int i = 0; i < 400; i++) {
            sb.append("患者").append(i).append("号，请按时服药😀");
        }
        return sb.append("\"}").toString();
    }

    @Test
    void ultraSafeSenderSplitsLargeMessageIntoOrderedMicroChunks() throws Exception {
        List<String> frames = new ArrayList<>();
        String message = bigMessage();
        assertTrue(UltraSafeMessageSender.ultraSafeSend(sessionCollecting(frames), message, "dify_1"));

        assertTrue(frames.size() > 1);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < frames.size(); i++) {
            // The 2048-byte limit covers the whole JSON frame, wrapper included, measured in UTF-8
            // bytes rather than chars.
            assertTrue(frames.get(i).getBytes(StandardCharsets.UTF_8).length <= 2048);
            JsonNode chunk = objectMapper.readTree(frames.get(i));
            assertEquals("mc", chunk.get("t").asText());
            assertEquals(i, chunk.get("i").asInt());
            assertEquals(frames.size(), chunk.get("n").asInt());
            assertEquals(i == frames.size() - 1, chunk.get("l").asBoolean());
            String data = chunk.get("d").asText();
            // U+FFFD would appear if a split fell inside a multi-byte character or between the two
            // halves of the emoji's surrogate pair.
            assertTrue(data.indexOf('\uFFFD') < 0, "分片切断了多字节字符");
            joined.append(data);
        }
        assertEquals(message, joined.toString());
    }

    @Test
    void ultraSafeSenderSendsSmallMessageAsIs() throws Exception {
        List<String> frames = new ArrayList<>();
        assertTrue(UltraSafeMessageSender.ultraSafeSend(sessionCollecting(frames), "{\"answer\":\"您好\"}", "dify_1"));
        // A message under the threshold goes out once, unwrapped and unchanged.
        assertEquals(List.of("{\"answer\":\"您好\"}"), frames);
    }

    @Test
    void messageSizeLimiterSplitsLargeMessageIntoOrderedChunks() throws Exception {
        List<String> frames = new ArrayList<>();
        String message = bigMessage();
        assertTrue(MessageSizeLimiter.safeSendMessage(sessionCollecting(frames), message));

        assertTrue(frames.size() > 1);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < frames.size(); i++) {
            JsonNode chunk = objectMapper.readTree(frames.get(i));
            // MessageSizeLimiter uses longer field names and carries no total count, and this test
            // places no bound on its frame size.
            assertEquals("message_chunk", chunk.get("type").asText());
            assertEquals(i, chunk.get("chunkIndex").asInt());
            assertEquals(i == frames.size() - 1, chunk.get("isLast").asBoolean());
            assertTrue(chunk.get("data").asText().indexOf('\uFFFD') < 0, "分片切断了多字节字符");
            joined.append(chunk.get("data").asText());
        }
        assertEquals(message, joined.toString());
    }
}
