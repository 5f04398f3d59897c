/*
 * A plain holder for one Dify child chunk: its own ID, the ID of the segment it belongs to, its
 * text, its word and token counts, a status string and its creation time. Counts are Integer
 * wrappers, so a missing value stays null rather than 0.
 */
package com.braralio.ai.model;

import java.util.Date;

/**
 * Dify 子分段模型
 */
public class DifyChildChunk {

    private String id;          // 子分段ID
    /**
     * This holds the parent segment's identifier, which links the chunk back to its owning
     * segment.
     */
    private String segmentId;   // 分段ID
    private String content;     // 内容
    private Integer wordCount;  // 字数
    private Integer tokens;     // Token 数
    /**
     * The status is kept as a free string, with no fixed set of allowed values enforced here.
     */
    private String status;      // 状态
    private Date createdAt;     // 创建时间

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(String segmentId) {
        this.segmentId = segmentId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getWordCount() {
        return wordCount;
    }

    public void setWordCount(Integer wordCount) {
        this.wordCount = wordCount;
    }

    public Integer getTokens() {
        return tokens;
    }

    public void setTokens(Integer tokens) {
        this.tokens = tokens;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
