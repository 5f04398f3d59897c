/*
 * Turns a list of message parts into one content value tagged with its kind. When every part has
 * type "text", ignoring case, their text fields are joined with newlines and tagged "text"; any
 * other part makes the whole list serialize to JSON tagged "object_string". ProcessedContent is
 * the immutable pair returned.
 */
package com.braralio.ai.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 多模态消息内容处理器
 */
public class ContentProcessor {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static ProcessedContent process(List<Map<String, Object>> messageParts) throws JsonProcessingException {
        // 检查是否只有文本内容
        boolean onlyText = messageParts.stream().allMatch(part -> "text".equalsIgnoreCase((String)part.get("type")));
        if (onlyText) {
            // 纯文本情况，按顺序合并所有文本部分（空列表得到空文本）
            String textContent = messageParts.stream().map(part -> (String) part.get("text")).collect(Collectors.joining("\n"));
            return new ProcessedContent("text", textContent);
        } else {
            // 包含多模态内容，序列化为 JSON 字符串
            String serializedContent = objectMapper.writeValueAsString(messageParts);
            return new ProcessedContent("object_string", serializedContent);
        }
    }

    // 内部类用于封装处理结果
    public static class ProcessedContent {
        private final String contentType;

        private final String content;

        public ProcessedContent(String contentType, String content) {
            this.contentType = contentType;
            this.content = content;
        }

        public String getContentType() {
            return contentType;
        }

        public String getContent() {
            return content;
        }

        @Override
        public String toString() {
            return "ProcessedContent{" +
                    "contentType='" + contentType + '\'' +
                    ", content='" + content + '\'' +
                    '}';
        }
    }
}
