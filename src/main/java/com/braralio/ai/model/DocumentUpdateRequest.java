/*
 * Mutable holder for replacing a document: its ID, hospital, updater, workflow type, the new file
 * and two processing modes. Unlike the upload request it has no duplicate-check or custom chunking
 * fields. Only the two mode strings have defaults; every other field is null until set.
 */
package com.braralio.ai.model;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文档更新请求模型
 */
public class DocumentUpdateRequest {
    
    private String documentId;           // 要更新的文档ID
    private String hospitalId;           // 医院ID
    private String updatedBy;            // 更新人
    private String workflowType;         // 工作流类型
    /**
     * The MultipartFile is stored by reference and may be null.
     */
    private MultipartFile file;          // 新的文件
    /**
     * Field initializers give every instance these two defaults, high_quality and automatic; a
     * setter call overrides them, and passing null replaces them with null.
     */
    private String indexingTechnique = "high_quality";
    private String processRule = "automatic";
    
    // Getters and Setters
    public String getDocumentId() {
        return documentId;
    }
    
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }
    
    public String getUpdatedBy() {
        return updatedBy;
    }
    
    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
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
    
    public MultipartFile getFile() {
        return file;
    }
    
    public void setFile(MultipartFile file) {
        this.file = file;
    }
    
    public String getIndexingTechnique() {
        return indexingTechnique;
    }
    
    public void setIndexingTechnique(String indexingTechnique) {
        this.indexingTechnique = indexingTechnique;
    }
    
    public String getProcessRule() {
        return processRule;
    }
    
    public void setProcessRule(String processRule) {
        this.processRule = processRule;
    }
}
