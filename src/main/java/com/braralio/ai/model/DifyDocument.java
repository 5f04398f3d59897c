/*
 * A plain holder for one Dify knowledge-base document's metadata: its identity and name, its data
 * source, indexing status and error, its enabled and archived flags, its word and token counts,
 * and its audit fields. Every field is a nullable wrapper or reference with plain accessors.
 * DocumentListResponse returns lists of these objects.
 */
package com.braralio.ai.model;

import java.util.Date;

/**
 * Dify 知识库文档模型
 */
public class DifyDocument {

    private String id;               // 文档ID
    private String name;             // 文档名称
    private String fileName;         // 文件名
    private String dataSourceType;   // 数据源类型
    /**
     * The JSON is kept as a raw string and is never parsed here, so callers must decode it
     * themselves.
     */
    private String dataSourceInfo;   // 数据源信息（JSON）
    private Integer position;        // 位置
    /**
     * The status is a free string and is not checked against any set of values. error is the field
     * that carries the failure text beside it.
     */
    private String status;           // 索引状态
    private String error;            // 错误信息
    /**
     * These are Boolean wrappers, so null (unknown) is distinct from false.
     */
    private Boolean enabled;         // 是否启用
    private Boolean archived;        // 是否归档
    /**
     * These may be null when the source gives no counts.
     */
    private Integer wordCount;       // 字数
    private Integer tokenCount;      // Token 数
    /**
     * The latency is stored as a string rather than a number, so callers must parse it before
     * doing any arithmetic.
     */
    private String indexingLatency;  // 索引耗时
    private Date createdAt;          // 创建时间
    private Date updatedAt;          // 更新时间
    private String createdBy;        // 创建人
    private String updatedBy;        // 更新人

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getDataSourceInfo() {
        return dataSourceInfo;
    }

    public void setDataSourceInfo(String dataSourceInfo) {
        this.dataSourceInfo = dataSourceInfo;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public Integer getWordCount() {
        return wordCount;
    }

    public void setWordCount(Integer wordCount) {
        this.wordCount = wordCount;
    }

    public Integer getTokenCount() {
        return tokenCount;
    }

    public void setTokenCount(Integer tokenCount) {
        this.tokenCount = tokenCount;
    }

    public String getIndexingLatency() {
        return indexingLatency;
    }

    public void setIndexingLatency(String indexingLatency) {
        this.indexingLatency = indexingLatency;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
