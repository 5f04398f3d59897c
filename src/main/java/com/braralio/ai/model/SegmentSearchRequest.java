/*
 * Filter and paging parameters for a segment search. The search is scoped by hospital and workflow
 * type and can be narrowed by document, keyword and status. The String filters start null. page
 * and limit are primitives with defaults, so a request that never sets them asks for the first 20
 * items.
 */
package com.braralio.ai.model;

/**
 * 分段查询请求模型
 */
public class SegmentSearchRequest {

    private String hospitalId;    // 医院ID
    private String workflowType;  // 工作流类型
    private String documentId;    // 文档ID
    private String keyword;       // 关键词
    private String status;        // 状态
    /**
     * One-based, so with limit 20, page 3 covers items 41 to 60. The setters accept 0 or negative
     * values unchecked.
     */
    private int page = 1;         // 页码（从1开始）
    private int limit = 20;       // 每页数量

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    @Override
    public String toString() {
        // Builds a one-line summary for logs. A null field shows up as the text null inside
        // quotes, for example keyword='null'.
        return "SegmentSearchRequest{" +
                "hospitalId='" + hospitalId + '\'' +
                ", workflowType='" + workflowType + '\'' +
                ", documentId='" + documentId + '\'' +
                ", keyword='" + keyword + '\'' +
                ", page=" + page +
                ", limit=" + limit +
                '}';
    }
}
