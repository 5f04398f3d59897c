/*
 * Carries one retrieval query, a result count and a similarity cutoff, scoped by hospital ID and
 * workflow type. The fields are set through plain accessors with no validation.
 */
package com.braralio.ai.model;

/**
 * 知识库检索请求模型
 */
public class KnowledgeRetrieveRequest {

    private String query;           // 检索内容
    /**
     * This is a primitive, so an unset value is 0, below the stated 1-50 range. setTopK does not
     * clamp, so 80 is stored as 80. Likewise an unset scoreThreshold is 0.0.
     */
    private int topK;               // 返回结果数量（1-50）
    private double scoreThreshold;  // 相似度阈值（0.0-1.0）
    private String hospitalId;      // 医院ID
    private String workflowType;    // 工作流类型

    // Getters and Setters
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public int getTopK() {
        return topK;
    }

    public void setTopK(int topK) {
        this.topK = topK;
    }

    public double getScoreThreshold() {
        return scoreThreshold;
    }

    public void setScoreThreshold(double scoreThreshold) {
        this.scoreThreshold = scoreThreshold;
    }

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
}
