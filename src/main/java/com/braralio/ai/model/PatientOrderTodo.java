/*
 * Plain data holder for one to-do tied to a patient's order. It links a business row, identified
 * by orderType plus sourceId, to a patient and records whether the item is still pending. No field
 * has a default, so all start null.
 */
package com.braralio.ai.model;

import java.util.Date;

/**
 * 患者订单待办模型
 */
public class PatientOrderTodo {

    /**
     * Null on a new object until a stored row's generated key is set, so null here marks an item
     * that has no key yet.
     */
    private Long id;           // 主键ID（自增）
    private String orderType;  // 订单类型
    private String sourceId;   // 源订单ID（业务表主键）
    private String patientId;  // 患者ID
    /**
     * Null matches neither state, and integers other than 0 and 1 are stored unchecked.
     */
    private Integer status;    // 待办状态：0-已完成，1-待处理
    private Date createTime;   // 创建时间
    private Date updateTime;   // 更新时间

    // Getters and Setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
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
