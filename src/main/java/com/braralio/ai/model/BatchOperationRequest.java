/*
 * Mutable holder for one batch action over several documents: the document ID list, hospital,
 * operator and operation name, plus an optional enabled flag, reason and workflow type. It does no
 * validation; values are stored and returned exactly as set.
 */
package com.braralio.ai.model;

import java.util.List;

/**
 * 批量操作请求模型
 */
public class BatchOperationRequest {
    
    /**
     * The list is stored by reference, so changes the caller makes to it later show through the
     * getter.
     */
    private List<String> documentIds;    // 文档ID列表
    private String hospitalId;           // 医院ID
    private String operatedBy;           // 操作人
    private String operation;            // 操作类型
    /**
     * Boxed Boolean: it stays null unless set, which is distinct from false; unboxing a null
     * getEnabled() result throws NullPointerException.
     */
    private Boolean enabled;             // 是否启用
    private String reason;               // 操作原因
    private String workflowType;         // 工作流类型
    
    // 构造函数
    public BatchOperationRequest() {}
    
    /**
     * Leaves enabled, reason and workflowType null.
     */
    public BatchOperationRequest(List<String> documentIds, String hospitalId, String operatedBy, String operation) {
        this.documentIds = documentIds;
        this.hospitalId = hospitalId;
        this.operatedBy = operatedBy;
        this.operation = operation;
    }
    
    // Getter and Setter methods
    public List<String> getDocumentIds() { return documentIds; }
    public void setDocumentIds(List<String> documentIds) { this.documentIds = documentIds; }
    
    public String getHospitalId() { return hospitalId; }
    public void setHospitalId(String hospitalId) { this.hospitalId = hospitalId; }
    
    public String getOperatedBy() { return operatedBy; }
    public void setOperatedBy(String operatedBy) { this.operatedBy = operatedBy; }
    
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    
    public Boolean getEnabled() { return enabled; }
    public void setEnabled(Boolean enabled) { this.enabled = enabled; }
    
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    
    /**
     * 获取工作流类型
     */
    public String getWorkflowType() { return workflowType; }
    
    /**
     * 设置工作流类型
     */
    public void setWorkflowType(String workflowType) { this.workflowType = workflowType; }
    
    @Override
    public String toString() {
        // Null fields print as text inside the quotes, so an unset reason gives reason='null'.
        return "BatchOperationRequest{" +
                "documentIds=" + documentIds +
                ", hospitalId='" + hospitalId + '\'' +
                ", operatedBy='" + operatedBy + '\'' +
                ", operation='" + operation + '\'' +
                ", enabled=" + enabled +
                ", reason='" + reason + '\'' +
                ", workflowType='" + workflowType + '\'' +
                '}';
    }
}
