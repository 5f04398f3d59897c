/*
 * Sends text over a Spring WebSocket session and reports success as a boolean rather than
 * throwing. Messages of up to 4096 UTF-8 bytes go out as one frame. Larger ones are cut into
 * ranges of about 2 KB that never split a UTF-8 character. Each range is wrapped in a JSON
 * envelope carrying a shared chunkId, its index, the total and an isLast flag, and chunks are sent
 * in order with a 50 ms pause, so the receiver must regroup them by chunkId and chunkIndex. Error
 * notices go out as a separate single-frame JSON.
 */
package com.braralio.ai.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * WebSocket消息发送器
 * 超过安全大小的消息按分片发送
 */
public class MessageSizeLimiter {

    private static final Logger logger = LoggerFactory.getLogger(MessageSizeLimiter.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final int SAFE_MESSAGE_SIZE = 4096; // 4KB（保守值）

    /**
     * 安全发送消息（核心方法）
     */
    public static boolean safeSendMessage(WebSocketSession session, String message) {
        // Untyped sends are labelled "data", which also becomes the envelope's messageType when
        // chunked.
        return safeSendMessage(session, message, "data");
    }

    public static boolean safeSendMessage(WebSocketSession session, String message, String messageType) {
        // Checked once up front; the chunk loop checks again before every frame because the
        // session can close mid-send.
        if (session == null || !session.isOpen()) {
            logger.warn("WebSocket会话无效或已关闭，无法发送消息");
            return false;
        }

        try {
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            int messageSize = messageBytes.length;

            logger.debug("准备发送{}消息: 大小={}bytes", messageType, messageSize);

            // 小消息：直接发送
            if (messageSize <= SAFE_MESSAGE_SIZE) {
                session.sendMessage(new TextMessage(message));
                logger.debug("直接发送{}消息成功: {}bytes", messageType, messageSize);
                return true;
            }

            // 大消息：分片发送
            logger.warn("{}消息过大({}bytes)，开始分片发送", messageType, messageSize);
            return sendChunkedMessage(session, message, messageType);

        } catch (Exception e) {
            logger.error("发送{}消息失败", messageType, e);
            return false;
        }
    }

    /**
     * 分片发送大消息
     */
    private static boolean sendChunkedMessage(WebSocketSession session,
                                              String fullMessage,
                                              String baseMessageType) {
        try {
            byte[] messageBytes = fullMessage.getBytes(StandardCharsets.UTF_8);
            int chunkSize = 2048; // 2KB 分片大小

            // 计算分片边界，不切断UTF-8多字节字符
            List<int[]> ranges = new ArrayList<>();
            int pos = 0;
            while (pos < messageBytes.length) {
                int boundary = Math.min(pos + chunkSize, messageBytes.length);
                // Steps back while the byte at the cut is a UTF-8 continuation byte (10xxxxxx), so
                // the next chunk starts on a character's first byte. For example, a 3-byte
                // character at 2047–2049 moves the cut from 2048 to 2047. The boundary > pos+1
                // guard keeps every chunk non-empty.
                while (boundary < messageBytes.length && boundary > pos + 1
                        && (messageBytes[boundary] & 0xC0) == 0x80) {
                    boundary--;
                }
                ranges.add(new int[]{pos, boundary});
                pos = boundary;
            }
            int totalChunks = ranges.size();
            // Millisecond time plus the message type, shared by every chunk of this message.
            String chunkId = System.currentTimeMillis() + "_" + baseMessageType;

            logger.info("开始分片发送{}消息: 总大小={}bytes, 分片数={}",
                    baseMessageType, messageBytes.length, totalChunks);

            for (int i = 0; i < totalChunks; i++) {
                int start = ranges.get(i)[0];
                int end = ranges.get(i)[1];

                // 提取当前分片的字节
                byte[] chunkBytes = new byte[end - start];
                System.arraycopy(messageBytes, start, chunkBytes, 0, end - start);

                // 转换为字符串（保持UTF-8编码）
                String chunkData = new String(chunkBytes, StandardCharsets.UTF_8);

                // 构建分片消息
                Map<String, Object> chunkMessage = new HashMap<>();
                chunkMessage.put("type", "message_chunk");
                chunkMessage.put("messageType", baseMessageType);
                chunkMessage.put("chunkId", chunkId);
                chunkMessage.put("chunkIndex", i);
                chunkMessage.put("totalChunks", totalChunks);
                chunkMessage.put("data", chunkData);
                // Lets the receiver finish without counting, and matches chunkIndex ==
                // totalChunks-1.
                chunkMessage.put("isLast", i == totalChunks - 1);
                chunkMessage.put("timestamp", System.currentTimeMillis());

                String chunkJson = objectMapper.writeValueAsString(chunkMessage);

                // 检查连接状态
                if (!session.isOpen()) {
                    logger.warn("WebSocket连接已关闭，停止发送分片 {}/{}", i + 1, totalChunks);
                    return false;
                }

                session.sendMessage(new TextMessage(chunkJson));
                logger.debug("发送分片 {}/{}: 大小={}bytes",
                        i + 1, totalChunks, chunkJson.getBytes(StandardCharsets.UTF_8).length);

                // 分片之间延迟
                Thread.sleep(50);
            }

            logger.info("分片发送完成: chunkId={}, 总分片数={}", chunkId, totalChunks);
            return true;

        } catch (Exception e) {
            logger.error("分片发送{}消息失败", baseMessageType, e);
            return false;
        }
    }

    /**
     * 发送错误消息
     */
    public static void sendErrorMessage(WebSocketSession session, String errorMessage) {
        // A closed or null session is skipped silently, and send failures are only logged, so
        // callers get no signal either way.
        try {
            if (session == null || !session.isOpen()) {
                return;
            }

            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("type", "error");
            errorResponse.put("message", errorMessage);
            errorResponse.put("timestamp", System.currentTimeMillis());

            String errorJson = objectMapper.writeValueAsString(errorResponse);
            session.sendMessage(new TextMessage(errorJson));

        } catch (Exception e) {
            logger.error("发送错误消息失败", e);
        }
    }
}
