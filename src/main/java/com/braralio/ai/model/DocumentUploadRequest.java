/*
 * Mutable holder for a new document upload: the file, hospital, uploader and workflow type, three
 * processing-mode strings and optional custom chunking values. The mode defaults come from field
 * initializers, so every instance has them, whereas DifyDocumentRequest only gets the same values
 * through its file constructor.
 */
package com.braralio.ai.model;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文档上传请求模型
 */
public class DocumentUploadRequest {
    
    /**
     * The MultipartFile is kept by reference and starts null.
     */
    private MultipartFile file;          // 上传的文件
    private String hospitalId;           // 医院ID
    private String uploadedBy;           // 上传人
    private String workflowType;         // 工作流类型
    /**
     * Defaults high_quality, automatic and enabled apply until a setter replaces them; setting
     * null stores null rather than falling back to the default.
     */
    private String indexingTechnique = "high_quality";
    private String processRule = "automatic";
    private String duplicateCheck = "enabled";
    
    // 自定义分段规则
    private String separator;
    private Integer maxTokens;
    private Integer chunkOverlap;
    
    // Getters and Setters
    public MultipartFile getFile() {
        return file;
    }
    
    public void setFile(MultipartFile file) {
        this.file = file;
    }
    
    public String getHospitalId() {
        return hospitalId;
    }
    
    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }
    
    public String getUploadedBy() {
        return uploadedBy;
    }
    
    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }
    
    public String getWorkflowType() {
        return workflowType;
    }
    
    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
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
    
    public String getDuplicateCheck() {
        return duplicateCheck;
    }
    
    public void setDuplicateCheck(String duplicateCheck) {
        this.duplicateCheck = duplicateCheck;
    }
    
    public String getSeparator() {
        return separator;
    }
    
    public void setSeparator(String separator) {
        this.separator = separator;
    }
    
    public Integer getMaxTokens() {
        return maxTokens;
    }
    
    public void setMaxTokens(Integer maxTokens) {
        this.maxTokens = maxTokens;
    }
    
    public Integer getChunkOverlap() {
        return chunkOverlap;
    }
    
    public void setChunkOverlap(Integer chunkOverlap) {
        this.chunkOverlap = chunkOverlap;
    }
}
