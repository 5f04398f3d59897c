/*
 * Body for one segment in Dify's segment format: content, an optional answer for
 * question-and-answer mode, keywords and an enabled flag. When Jackson reads this type it skips
 * unknown JSON properties, so extra fields in a reply do not fail deserialization.
 */
package com.braralio.ai.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * 分段内容请求模型（按 Dify 分段格式发送）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SegmentRequest {

    private String content;         // 分段内容
    private String answer;          // 答案（问答模式）
    private List<String> keywords;  // 关键词
    /**
     * Boolean wrapper, so null (unset) stays distinct from false.
     */
    private Boolean enabled;        // 是否启用

    // Getters and Setters
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
