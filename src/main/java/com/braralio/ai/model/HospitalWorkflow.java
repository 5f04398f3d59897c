/*
 * Plain mutable holder for the Dify settings of one hospital and one workflow type. It has no
 * logic beyond getters and setters. Every field is a String, Integer or Date with no default, so
 * each starts null until set. Nothing here checks the 1/0 status values, orders by priority or
 * validates the URL and key. Those rules belong to whoever fills or reads the object.
 */
package com.braralio.ai.model;

import java.util.Date;

/**
 * 医院工作流配置模型（每个医院每种工作流类型一条 Dify 应用配置）
 */
public class HospitalWorkflow {

    private String id;            // 主键ID（9位数字）
    private String viewId;        // 展示ID
    private String hospitalId;    // 医院ID
    private String workflowName;  // 工作流名称
    private String workflowType;  // 工作流类型：general、emergency、specialist 等
    private String difyApiUrl;    // Dify API 地址
    /**
     * Neither this nor difyApiUrl is checked here, so a blank or malformed value is stored and
     * returned unchanged.
     */
    private String difyApiKey;    // Dify API 密钥
    private String difyAppId;     // Dify 知识库数据集ID
    private Integer status;       // 状态：1-启用，0-禁用
    /**
     * Lower wins, so sorting ascending puts priority 1 ahead of 5. Null is accepted and has no
     * defined place in that order here.
     */
    private Integer priority;     // 优先级，数值越小越优先
    private Date createTime;      // 创建时间
    private Date updateTime;      // 更新时间

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public String getDifyApiUrl() {
        return difyApiUrl;
    }

    public void setDifyApiUrl(String difyApiUrl) {
        this.difyApiUrl = difyApiUrl;
    }

    public String getDifyApiKey() {
        return difyApiKey;
    }

    public void setDifyApiKey(String difyApiKey) {
        this.difyApiKey = difyApiKey;
    }

    public String getDifyAppId() {
        return difyAppId;
    }

    public void setDifyAppId(String difyAppId) {
        this.difyAppId = difyAppId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Stores the caller's Date object itself, not a copy, so later changes to that Date change
     * this field too. The getter and the updateTime accessors share objects the same way.
     */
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
