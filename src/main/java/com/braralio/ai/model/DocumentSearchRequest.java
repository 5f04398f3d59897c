/*
 * Gathers the parameters for looking up or searching documents: the hospital and workflow type, an
 * optional document ID or keyword, paging, filters and sort order. page and limit start at 1 and
 * 20, while every other field defaults to null. Range and value rules appear only in comments and
 * are not enforced. toString prints a subset of the fields for logging.
 */
package com.braralio.ai.model;

import java.util.List;

/**
 * 文档查询/搜索请求模型
 */
public class DocumentSearchRequest {

    private String hospitalId;             // 医院ID
    private String workflowType;           // 工作流类型
    private String documentId;             // 文档ID（查询状态时使用）
    private String keyword;                // 关键词
    /**
     * The setter accepts any int, including 0 or negative values.
     */
    private int page = 1;                  // 页码（从1开始）
    /**
     * The 1-100 range is not checked here, so a value such as 500 passes through unchanged.
     */
    private int limit = 20;                // 每页数量（1-100）
    /**
     * Both filter lists may be null or empty, and they are stored as given.
     */
    private List<String> statuses;         // 索引状态过滤
    private List<String> dataSourceTypes;  // 数据源类型过滤
    /**
     * These are Boolean wrappers, so null differs from false and is left for the consumer to
     * interpret.
     */
    private Boolean enabled;               // 启用状态过滤
    private Boolean archived;              // 归档状态过滤
    private String createdBy;              // 创建人过滤
    /**
     * The value is not checked against the listed field names or directions, so any string is
     * accepted.
     */
    private String sortBy;                 // 排序字段：name、created_at、updated_at、word_count
    private String sortOrder;              // 排序方向：asc、desc

    // Getters and Setters
    public String getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<String> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<String> statuses) {
        this.statuses = statuses;
    }

    public List<String> getDataSourceTypes() {
        return dataSourceTypes;
    }

    public void setDataSourceTypes(List<String> dataSourceTypes) {
        this.dataSourceTypes = dataSourceTypes;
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

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public String toString() {
        // documentId, statuses, dataSourceTypes, enabled, archived and createdBy are left out of
        // this string.
        return "DocumentSearchRequest{" +
                "hospitalId='" + hospitalId + '\'' +
                ", workflowType='" + workflowType + '\'' +
                ", keyword='" + keyword + '\'' +
                ", page=" + page +
                ", limit=" + limit +
                ", sortBy='" + sortBy + '\'' +
                ", sortOrder='" + sortOrder + '\'' +
                '}';
    }
}
