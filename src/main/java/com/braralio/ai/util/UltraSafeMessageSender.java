/*
 * Sends a text message over a Spring WebSocket session so that each frame stays within 2048 UTF-8
 * bytes. Messages of up to 2048 bytes go out unchanged. Larger ones are cut into roughly 1 KB
 * pieces that keep multi-byte characters whole. Each piece is wrapped in a compact JSON envelope
 * carrying a shared id, its index, the piece count and a last flag, and the pieces are sent in
 * order with 50 ms pauses. All methods are static and share one ObjectMapper and logger, with no
 * per-session state, so the receiver must reassemble pieces by id and index.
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
 * Stateless helper; failures are logged and reported as false (or swallowed in sendError) instead
 * of being thrown to the caller.
 */
public class UltraSafeMessageSender {

    private static final Logger logger = LoggerFactory.getLogger(UltraSafeMessageSender.class);
    /**
     * Shared by every call; Jackson's ObjectMapper may serialize concurrently once configured, and
     * it is never reconfigured here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // 强制超小分片大小（2KB以内）
    private static final int ULTRA_SAFE_SIZE = 2048;

    /**
     * 超安全消息发送 - 超过2KB的消息进行微分片
     */
    public static boolean ultraSafeSend(WebSocketSession session, String message, String messageType) {
        // A null message is not rejected here; getBytes below throws inside the try, so the catch
        // turns it into false.
        if (session == null || !session.isOpen()) {
            logger.warn("WebSocket会话无效或已关闭");
            return false;
        }

        try {
            // The limit is measured in encoded bytes, not characters: 1000 Chinese characters take
            // 3000 bytes and therefore go through micro-chunking.
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            int messageSize = messageBytes.length;

            logger.debug("准备超安全发送{}消息: 大小={}bytes", messageType, messageSize);

            // 2KB以内直接发送，否则微分片
            if (messageSize <= ULTRA_SAFE_SIZE) {
                return directSend(session, message);
            } else {
                return microChunkSend(session, message, messageType);
            }

        } catch (Exception e) {
            logger.error("超安全发送{}消息失败", messageType, e);
            return false;
        }
    }

    /**
     * 直接发送（仅用于2KB以内消息）
     */
    private static boolean directSend(WebSocketSession session, String message) {
        try {
            // Re-checked because the session may have closed since the caller's check.
            if (!session.isOpen()) {
                return false;
            }

            session.sendMessage(new TextMessage(message));
            logger.debug("直接发送消息成功: {}bytes", message.getBytes(StandardCharsets.UTF_8).length);
            return true;
        } catch (Exception e) {
            logger.error("直接发送消息失败", e);
            return false;
        }
    }

    /**
     * 微分片发送 - 确保每个分片都很小
     */
    private static boolean microChunkSend(WebSocketSession session, String message, String messageType) {
        try {
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            int microChunkSize = 1024; // 更小的基础大小
            // The id is only as unique as millisecond time plus type, so two same-type sends in
            // one millisecond would share an id.
            String microChunkId = System.currentTimeMillis() + "_micro_" + messageType;

            logger.info("开始微分片发送{}消息: 总大小={}bytes", messageType, messageBytes.length);

            // 使用边界计算避免UTF-8问题
            List<Integer> chunkBoundaries = calculateChunkBoundaries(messageBytes, microChunkSize);

            // Example: 1000 three-byte characters (3000 bytes) give boundaries [1026, 2052, 3000],
            // so n is 3 and the pieces hold 1026, 1026 and 948 bytes.
            int totalChunks = chunkBoundaries.size();
            logger.info("计算完成: 总片数={}", totalChunks);

            for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
                if (!session.isOpen()) {
                    logger.warn("连接已关闭，停止微分片发送 {}/{}", chunkIndex + 1, totalChunks);
                    return false;
                }

                // 获取当前分片
                int startPos = (chunkIndex == 0) ? 0 : chunkBoundaries.get(chunkIndex - 1);
                int endPos = chunkBoundaries.get(chunkIndex);

                byte[] microChunkBytes = new byte[endPos - startPos];
                System.arraycopy(messageBytes, startPos, microChunkBytes, 0, endPos - startPos);

                // Decoding a piece on its own is lossless only because the boundaries fall between
                // characters.
                String microChunkData = new String(microChunkBytes, StandardCharsets.UTF_8);

                // 超精简的微分片协议
                Map<String, Object> microChunk = new HashMap<>();
                microChunk.put("t", "mc"); // type: micro chunk
                microChunk.put("mt", messageType); // message type
                microChunk.put("id", microChunkId);
                microChunk.put("i", chunkIndex); // index - 简化字段名
                microChunk.put("n", totalChunks); // total - 简化字段名
                microChunk.put("d", microChunkData); // data - 简化字段名
                // Redundant with i and n, but lets a receiver finish without comparing them.
                microChunk.put("l", chunkIndex == totalChunks - 1); // last

                String microChunkJson = objectMapper.writeValueAsString(microChunk);
                int chunkJsonSize = microChunkJson.getBytes(StandardCharsets.UTF_8).length;

                // 最终保险检查
                if (chunkJsonSize > ULTRA_SAFE_SIZE) {
                    logger.error("微分片 {}/{} 仍然过大: {}bytes，无法发送",
                            chunkIndex + 1, totalChunks, chunkJsonSize);
                    return false;
                }

                // Sent one at a time on the caller's thread, so the whole message blocks for about
                // 50 ms per piece; an interrupt during the pause ends in the catch and returns
                // false.
                session.sendMessage(new TextMessage(microChunkJson));

                logger.debug("发送微分片 {}/{}: 数据大小={}bytes, JSON大小={}bytes",
                        chunkIndex + 1, totalChunks, microChunkBytes.length, chunkJsonSize);

                // 分片之间的微小延迟
                Thread.sleep(50);
            }

            logger.info("微分片发送完成: microChunkId={}, 总微分片数={}",
                    microChunkId, totalChunks);
            return true;

        } catch (Exception e) {
            logger.error("微分片发送{}消息失败", messageType, e);
            return false;
        }
    }

    /**
     * 计算分片边界，避免破坏UTF-8字符
     */
    private static List<Integer> calculateChunkBoundaries(byte[] messageBytes, int microChunkSize) {
        List<Integer> boundaries = new ArrayList<>();
        int currentPos = 0;

        // An empty array yields no boundaries, but empty messages never get here because they are
        // sent directly.
        while (currentPos < messageBytes.length) {
            int endPos = Math.min(currentPos + microChunkSize, messageBytes.length);

            // 如果不是最后一个分片，找到安全的UTF-8边界
            if (endPos < messageBytes.length) {
                endPos = findSafeUtf8Boundary(messageBytes, currentPos, endPos);
            }

            boundaries.add(endPos);
            currentPos = endPos;
        }

        return boundaries;
    }

    /**
     * 找到安全的UTF-8字符边界
     */
    private static int findSafeUtf8Boundary(byte[] bytes, int startPos, int endPos) {
        if (endPos >= bytes.length) {
            return bytes.length;
        }

        // Look-back is capped at four bytes, the longest UTF-8 sequence, and never goes before
        // this piece's start.
        int searchStart = Math.max(startPos, endPos - 4); // UTF-8字符最多4字节
        int pos = endPos - 1;
        byte b = bytes[pos];

        // ASCII字符（单字节），直接在endPos切断
        if ((b & 0x80) == 0) {
            return endPos;
        }

        // UTF-8后续字节(10xxxxxx)，向前寻找字符的起始字节
        if ((b & 0xC0) == 0x80) {
            // Walks back from a continuation byte to the lead byte of the character it belongs to.
            for (int i = pos - 1; i >= searchStart; i--) {
                byte firstByte = bytes[i];

                if ((firstByte & 0x80) == 0) {
                    return i + 1;
                }

                if ((firstByte & 0xC0) == 0xC0) {
                    // 计算这个字符应该有多少字节
                    int charLength = getUtf8CharLength(firstByte);
                    // Example: a lead byte at i=1021 for a three-byte character gives
                    // charEnd=1024; that is at most endPos, so the cut lands right after the
                    // complete character.
                    int charEnd = i + charLength;

                    // 如果这个字符的结束位置在endPos之前，使用它
                    if (charEnd <= endPos) {
                        return charEnd;
                    }
                    // 否则在这个字符之前切断
                    return i;
                }
            }
            return Math.max(startPos, pos);
        }

        // UTF-8多字节字符的起始字节，字符完整时把整个字符放入当前分片
        if ((b & 0xC0) == 0xC0) {
            // The cut would fall just after a lead byte, so the piece is extended to include the
            // whole character. A piece can therefore grow to 1027 bytes, e.g. a four-byte
            // character starting at offset 1023.
            int charLength = getUtf8CharLength(b);
            int charEnd = pos + charLength;

            // The character is taken only if all its continuation bytes are present; otherwise the
            // cut moves back before the lead byte.
            if (charEnd <= bytes.length) {
                boolean isComplete = true;
                for (int j = pos + 1; j < charEnd; j++) {
                    if ((bytes[j] & 0xC0) != 0x80) {
                        isComplete = false;
                        break;
                    }
                }
                if (isComplete) {
                    return charEnd;
                }
            }
            return Math.max(startPos, pos);
        }

        return Math.max(startPos, endPos - 1);
    }

    /**
     * 获取UTF-8字符的字节长度
     */
    private static int getUtf8CharLength(byte firstByte) {
        // Reads the length from the lead byte's high bits. Bytes that cannot start a character
        // (10xxxxxx or 11111xxx) fall through to 1.
        if ((firstByte & 0x80) == 0) {
            return 1; // 单字节字符 0xxxxxxx
        } else if ((firstByte & 0xE0) == 0xC0) {
            return 2; // 双字节字符 110xxxxx
        } else if ((firstByte & 0xF0) == 0xE0) {
            return 3; // 三字节字符 1110xxxx
        } else if ((firstByte & 0xF8) == 0xF0) {
            return 4; // 四字节字符 11110xxx
        } else {
            return 1; // 默认按单字节处理
        }
    }

    /**
     * 发送错误消息（总是直接发送，因为很小）
     */
    public static void sendError(WebSocketSession session, String errorMessage) {
        // The error envelope uses the same short keys as the pieces (t, m, ts). If the serialized
        // message exceeds the limit, a fixed minimal error is sent instead, and any send failure
        // is only logged.
        try {
            if (session != null && session.isOpen()) {
                Map<String, Object> error = new HashMap<>();
                error.put("t", "err");
                error.put("m", errorMessage);
                error.put("ts", System.currentTimeMillis());

                String errorJson = objectMapper.writeValueAsString(error);

                // 确保错误消息不会过大
                if (errorJson.getBytes(StandardCharsets.UTF_8).length <= ULTRA_SAFE_SIZE) {
                    session.sendMessage(new TextMessage(errorJson));
                } else {
                    // 如果错误消息仍然过大，发送最简错误
                    session.sendMessage(new TextMessage("{\"t\":\"err\",\"m\":\"Error\"}"));
                }
            }
        } catch (Exception e) {
            logger.error("发送错误消息失败", e);
        }
    }
}
