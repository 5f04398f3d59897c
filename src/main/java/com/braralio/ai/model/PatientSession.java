/*
 * Plain data holder for one patient's Dify conversation within a given hospital and workflow type.
 * It maps the patient ID to a Dify user ID and conversation ID. The five-argument constructor
 * fills those fields and marks the session active. The no-argument constructor leaves everything
 * null, for code that fills fields through setters.
 */
package com.braralio.ai.model;

import java.util.Date;

/**
 * 患者会话模型（患者在某医院某工作流下的 Dify 会话）
 */
public class PatientSession {

    /**
     * Null until a stored row's auto-increment value is set.
     */
    private Long id;                    // 主键ID（自增）
    private String patientId;           // 患者ID
    private String difyUserId;          // Dify 用户ID
    private String difyConversationId;  // Dify 会话ID
    private String hospitalId;          // 医院ID
    private String workflowType;        // 工作流类型
    private Integer status;             // 状态：1-活跃，0-已结束
    private Date createTime;            // 创建时间
    private Date updateTime;            // 更新时间

    /**
     * Leaves status null, not 1. An object built this way counts as neither active nor ended until
     * setStatus is called.
     */
    public PatientSession() {}

    /**
     * Sets status to 1 (active) but leaves id, createTime and updateTime null. Arguments are
     * stored as given, so a null conversation ID is accepted.
     */
    public PatientSession(String patientId, String difyUserId, String difyConversationId, String hospitalId, String workflowType) {
        this.patientId = patientId;
        this.difyUserId = difyUserId;
        this.difyConversationId = difyConversationId;
        this.hospitalId = hospitalId;
        this.workflowType = workflowType;
        this.status = 1;
    }

    // Getters and Setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getDifyUserId() {
        return difyUserId;
    }

    public void setDifyUserId(String difyUserId) {
        this.difyUserId = difyUserId;
    }

    public String getDifyConversationId() {
        return difyConversationId;
    }

    public void setDifyConversationId(String difyConversationId) {
        this.difyConversationId = difyConversationId;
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

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
