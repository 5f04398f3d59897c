/*
 * Request holder for patient order to-dos: the same identifying fields as PatientOrderTodo, plus
 * paging. Every field is a wrapper type with no default, so an absent page or size is null rather
 * than zero, and any filter left unset stays null.
 */
package com.braralio.ai.model;

/**
 * 患者订单待办请求模型
 */
public class PatientOrderTodoRequest {

    private Long id;           // 主键ID
    private String orderType;  // 订单类型
    private String sourceId;   // 源订单ID
    private String patientId;  // 患者ID
    private Integer status;    // 状态
    /**
     * Zero-based, unlike SegmentSearchRequest, whose page starts at 1. With size 20, page 2 covers
     * items 40 to 59.
     */
    private Integer page;      // 页码（从0开始）
    private Integer size;      // 每页数量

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

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
