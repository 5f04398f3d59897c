/*
 * Passes Dify response text through unchanged, only logging when its UTF-8 size exceeds 4096
 * bytes, because splitting oversized messages happens at send time. needsProcessing applies the
 * same threshold so callers can check size separately. On failure the caller gets a small error
 * JSON instead of an exception.
 */
package com.braralio.ai.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dify响应处理器
 * 负责处理和优化Dify流式响应
 */
public class DifyResponseProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DifyResponseProcessor.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Same 4096-byte limit as the WebSocket sender's SAFE_MESSAGE_SIZE, so "large" here matches
     * the point where sending switches to chunks.
     */
    private static final int MAX_SAFE_RESPONSE_SIZE = 4096;

    /**
     * 处理Dify响应数据，确保大小合适
     *
     * @param rawData      原始响应数据
     * @param messageIndex 消息索引
     * @return 处理后的JSON字符串
     */
    public static String processDifyResponse(String rawData, int messageIndex) {
        try {
            // Measures UTF-8 bytes, not characters: 1500 three-byte Chinese characters are 4500
            // bytes and exceed the limit.
            int dataSize = rawData.getBytes(StandardCharsets.UTF_8).length;

            if (dataSize > MAX_SAFE_RESPONSE_SIZE) {
                logger.debug("Dify响应 #{} 较大({}bytes)，将由分片机制处理", messageIndex, dataSize);
            }

            // Returned even when oversized; only the log line differs.
            return rawData;

        } catch (Exception e) {
            logger.error("处理Dify响应 #{} 时发生错误", messageIndex, e);
            return createErrorResponse("响应处理失败");
        }
    }

    /**
     * @deprecated 不再需要优化JSON响应，保留原始结构
     */
    @Deprecated
    private static String optimizeJsonResponse(JsonNode jsonNode, int messageIndex) {
        try {
            return objectMapper.writeValueAsString(jsonNode);
        } catch (Exception e) {
            logger.error("序列化JSON响应失败", e);
            return createErrorResponse("JSON序列化失败");
        }
    }

    /**
     * @deprecated 不再需要优化文本响应，保留原始文本
     */
    @Deprecated
    private static String optimizeTextResponse(String text, int messageIndex) {
        return text;
    }

    /**
     * 创建错误响应
     */
    private static String createErrorResponse(String errorMessage) {
        try {
            // A type/message/timestamp map, the same shape the WebSocket sender uses for its error
            // messages.
            Map<String, Object> error = new HashMap<>();
            error.put("type", "error");
            error.put("message", errorMessage);
            error.put("timestamp", System.currentTimeMillis());
            return objectMapper.writeValueAsString(error);
        } catch (Exception e) {
            // Fixed literal used when serialization fails, with no timestamp.
            return "{\"type\":\"error\",\"message\":\"处理失败\"}";
        }
    }

    /**
     * 检查响应是否需要特殊处理
     */
    public static boolean needsProcessing(String data) {
        // Has no catch, so a null argument propagates NullPointerException to the caller.
        return data.getBytes(StandardCharsets.UTF_8).length > MAX_SAFE_RESPONSE_SIZE;
    }

}
