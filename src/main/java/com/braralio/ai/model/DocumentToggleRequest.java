/*
 * Plain holder asking to switch one document on or off, with its hospital ID, workflow type and
 * operatedBy value; the string fields start null.
 */
package com.braralio.ai.model;

/**
 * 文档状态切换请求模型
 */
public class DocumentToggleRequest {
    
    private String documentId;
    private String hospitalId;
    private String operatedBy;
    private String workflowType;
    /**
     * Primitive boolean, so it is false when never set and cannot tell a missing value from an
     * explicit false, unlike the boxed enabled flag in BatchOperationRequest.
     */
    private boolean enabled;
    
    // Getters and Setters
    public String getDocumentId() {
        return documentId;
    }
    
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }
    
    public String getHospitalId() {
        return hospitalId;
    }
    
    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }
    
    public String getOperatedBy() {
        return operatedBy;
    }
    
    public void setOperatedBy(String operatedBy) {
        this.operatedBy = operatedBy;
    }
    
    public String getWorkflowType() {
        return workflowType;
    }
    
    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
