/*
 * Plain holder for a reindex request carrying a document ID, hospital ID, workflow type and the
 * operatedBy value. No constructor is declared, so each field starts null and is filled only
 * through its setter; nothing is validated.
 */
package com.braralio.ai.model;

/**
 * 文档重新索引请求模型
 */
public class DocumentReindexRequest {
    
    private String documentId;
    private String hospitalId;
    private String operatedBy;
    private String workflowType;
    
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
}
