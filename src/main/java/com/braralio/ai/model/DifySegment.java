/*
 * A plain holder for one Dify document segment: its place in the document, its content and
 * optional answer, its word and token counts, its keywords, its index node data, its hit count,
 * its enabled state and the timestamps of its indexing. All fields are nullable and set
 * independently, so this class keeps no consistency between related ones, such as enabled and
 * disabledAt.
 */
package com.braralio.ai.model;

import java.util.Date;
import java.util.List;

/**
 * Dify 文档分段模型
 */
public class DifySegment {

    private String id;              // 分段ID
    /**
     * The position orders the segment within the document named by documentId.
     */
    private Integer position;       // 位置
    private String documentId;      // 文档ID
    private String content;         // 分段内容
    /**
     * The answer is filled only for question-and-answer segments, and it may be null otherwise.
     */
    private String answer;          // 答案（问答模式）
    private Integer wordCount;      // 字数
    private Integer tokens;         // Token 数
    /**
     * The list may be null or empty, and the class does not copy it.
     */
    private List<String> keywords;  // 关键词
    /**
     * The index node ID and hash identify the segment's indexed entry, and both stay null until
     * they are set.
     */
    private String indexNodeId;     // 索引节点ID
    private String indexNodeHash;   // 索引节点哈希
    /**
     * This is an Integer, so null is possible and differs from a count of 0.
     */
    private Integer hitCount;       // 命中次数
    /**
     * A segment with enabled false is expected to carry disabledAt and disabledBy, but the setters
     * do not enforce that pairing.
     */
    private Boolean enabled;        // 是否启用
    private Date disabledAt;        // 禁用时间
    private String disabledBy;      // 禁用人
    private String status;          // 状态
    private String createdBy;       // 创建人
    private Date createdAt;         // 创建时间
    /**
     * indexingAt, completedAt and stoppedAt mark stages of indexing, and none of them depends on
     * the others here. error holds the failure text when status reports one.
     */
    private Date indexingAt;        // 索引开始时间
    private Date completedAt;       // 索引完成时间
    private String error;           // 错误信息
    private Date stoppedAt;         // 停止时间

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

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

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public String getIndexNodeId() {
        return indexNodeId;
    }

    public void setIndexNodeId(String indexNodeId) {
        this.indexNodeId = indexNodeId;
    }

    public String getIndexNodeHash() {
        return indexNodeHash;
    }

    public void setIndexNodeHash(String indexNodeHash) {
        this.indexNodeHash = indexNodeHash;
    }

    public Integer getHitCount() {
        return hitCount;
    }

    public void setHitCount(Integer hitCount) {
        this.hitCount = hitCount;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Date getDisabledAt() {
        return disabledAt;
    }

    public void setDisabledAt(Date disabledAt) {
        this.disabledAt = disabledAt;
    }

    public String getDisabledBy() {
        return disabledBy;
    }

    public void setDisabledBy(String disabledBy) {
        this.disabledBy = disabledBy;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getIndexingAt() {
        return indexingAt;
    }

    public void setIndexingAt(Date indexingAt) {
        this.indexingAt = indexingAt;
    }

    public Date getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(Date completedAt) {
        this.completedAt = completedAt;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Date getStoppedAt() {
        return stoppedAt;
    }

    public void setStoppedAt(Date stoppedAt) {
        this.stoppedAt = stoppedAt;
    }
}
