/*
 * Carries several SegmentRequest entries in one request body, with the hospital ID and workflow
 * type given once for the whole batch rather than per segment. Nothing is validated, so segments
 * may be null or empty.
 */
package com.braralio.ai.model;

import java.util.List;

/**
 * 批量新增分段请求模型
 */
public class BatchSegmentRequest {

    private String hospitalId;              // 医院ID
    private String workflowType;            // 工作流类型
    private List<SegmentRequest> segments;  // 分段列表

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

    public List<SegmentRequest> getSegments() {
        return segments;
    }

    public void setSegments(List<SegmentRequest> segments) {
        this.segments = segments;
    }
}
