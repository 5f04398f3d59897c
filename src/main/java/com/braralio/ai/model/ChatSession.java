/*
 * A chat session record for one user and hospital, linked to a Dify conversation and Dify user.
 * The four-argument constructor starts a fresh session with a zero message count, status 0 and
 * matching create and update times. updateLastMessage is then called once per message to keep the
 * last-message preview, the count and updateTime current. The no-arg constructor leaves every
 * field null for frameworks that fill it through setters.
 */
package com.braralio.ai.model;

import java.util.Date;

/**
 * 聊天会话模型
 */
public class ChatSession {

    private String id;                  // 主键ID（9位数字）
    private String viewId;              // 展示ID
    private String userId;              // 用户ID
    private String hospitalId;          // 医院ID
    private String difyConversationId;  // Dify 会话ID
    private String difyUserId;          // Dify 用户ID
    private String sessionTitle;        // 会话标题
    private String lastMessage;         // 最后一条消息
    private String lastMessageType;     // 最后一条消息类型
    /**
     * This count is raised only by updateLastMessage or set directly. It may be null on a session
     * built with the no-arg constructor.
     */
    private Integer messageCount;       // 消息数量
    private Integer status;             // 状态：0-正常，1-归档，2-删除
    private Date createTime;            // 创建时间
    private Date updateTime;            // 更新时间

    public ChatSession() {}

    /**
     * id, viewId, sessionTitle and the last-message fields stay null here, so the caller must
     * assign the identifiers before the session is stored or looked up.
     */
    public ChatSession(String userId, String hospitalId, String difyConversationId, String difyUserId) {
        this.userId = userId;
        this.hospitalId = hospitalId;
        this.difyConversationId = difyConversationId;
        this.difyUserId = difyUserId;
        this.messageCount = 0;
        this.status = 0;
        this.createTime = new Date();
        // updateTime points to the same Date object as createTime until updateLastMessage replaces
        // it. Mutating either one through its getter before then changes both.
        this.updateTime = this.createTime;
    }

    /**
     * 记录最后一条消息并累加消息数量
     */
    public void updateLastMessage(String message, String messageType) {
        // Both fields are overwritten on each call, so only the most recent message is kept.
        this.lastMessage = message;
        this.lastMessageType = messageType;
        // A null count is treated as 0. For example, null becomes 1 and 4 becomes 5.
        this.messageCount = (messageCount != null ? messageCount : 0) + 1;
        // Each call creates a new Date, so updateTime no longer shares an object with createTime
        // from this point on.
        this.updateTime = new Date();
    }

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    public String getDifyConversationId() {
        return difyConversationId;
    }

    public void setDifyConversationId(String difyConversationId) {
        this.difyConversationId = difyConversationId;
    }

    public String getDifyUserId() {
        return difyUserId;
    }

    public void setDifyUserId(String difyUserId) {
        this.difyUserId = difyUserId;
    }

    public String getSessionTitle() {
        return sessionTitle;
    }

    public void setSessionTitle(String sessionTitle) {
        this.sessionTitle = sessionTitle;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(String lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public Integer getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(Integer messageCount) {
        this.messageCount = messageCount;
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
