/*
 * A serializable carrier for one chat message, with sender, receiver, content, type, the Dify
 * conversation it belongs to, the hospital, and delivery and status flags. Every field is a
 * nullable wrapper or reference, set through plain setters with no checks. toString prints a
 * chosen subset of the fields for logs.
 */
package com.braralio.ai.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 聊天消息模型（经 RabbitMQ 以对象传输，需可序列化）
 */
public class ChatMessage implements Serializable {

    private String id;            // 主键ID（9位数字）
    private String viewId;        // 展示ID
    private String fromUser;      // 发送者
    private String toUser;        // 接收者
    private String message;       // 消息内容
    private String msgType;       // 消息类型
    /**
     * This holds the same value that ChatSession stores as difyConversationId, under a different
     * field name.
     */
    private String conversionId;  // 会话ID（Dify 会话ID）
    private String hospitalId;    // 医院ID
    /**
     * This is an Integer, so null is possible and differs from 0 (not delivered).
     */
    private Integer delivered;    // 是否已送达：1-已送达，0-未送达
    private Integer status;       // 状态：0-正常，1-已撤回，2-已删除
    /**
     * The getter returns the stored Date itself, so a caller that mutates it changes this
     * message's timestamp.
     */
    private Date createTime;      // 创建时间

    /**
     * The UID is fixed, so Java serialization tolerates compatible field changes between sender
     * and receiver. Changing this value makes instances already serialized under the old value
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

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

    public String getFromUser() {
        return fromUser;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getConversionId() {
        return conversionId;
    }

    public void setConversionId(String conversionId) {
        this.conversionId = conversionId;
    }

    public String getHospitalId() {
        return hospitalId;
    }

    public void setHospitalId(String hospitalId) {
        this.hospitalId = hospitalId;
    }

    public Integer getDelivered() {
        return delivered;
    }

    public void setDelivered(Integer delivered) {
        this.delivered = delivered;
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

    @Override
    public String toString() {
        // viewId, delivered, status and createTime are left out of this string, while the full
        // message text is included.
        return "ChatMessage{" +
                "id='" + id + '\'' +
                ", fromUser='" + fromUser + '\'' +
                ", toUser='" + toUser + '\'' +
                ", msgType='" + msgType + '\'' +
                ", conversionId='" + conversionId + '\'' +
                ", hospitalId='" + hospitalId + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
