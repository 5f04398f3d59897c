/*
 * Carries a text-to-speech request: either a Dify message ID or raw text, along with the user,
 * hospital and workflow type. Both the message ID and the text are nullable, and the class neither
 * requires one of them nor picks between them.
 */
package com.braralio.ai.model;

/**
 * Dify 文字转语音请求模型
 */
public class DifyTTSRequest {

    private String user;          // 用户ID
    private String hospitalId;    // 医院ID
    private String workflowType;  // 工作流类型
    /**
     * When the message ID is set, it is meant to take precedence over text, but choosing between
     * them is left to whoever handles this request.
     */
    private String messageId;     // Dify 消息ID（优先）
    private String text;          // 待合成文本

    // Getters and Setters
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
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

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
