/*
 * Plain data holder for one cached speech-to-text result. It keeps the audio file's address and
 * metadata, the text recognized from it, and the user, hospital, workflow type and conversation it
 * came from. cacheKey identifies the entry, and hitCount with lastHitTime record how often it was
 * reused. Status 0 marks the entry deleted while the object keeps all its data. Every field is a
 * wrapper, String or Date, so each starts null.
 */
package com.braralio.ai.model;

import java.util.Date;

/**
 * STT语音缓存模型
 */
public class STTVoiceCache {

    private Long id;                // 主键ID（自增）
    /**
     * Nothing here builds or checks this key. Whoever sets it decides which recordings count as
     * the same, and a null or empty key is stored as is.
     */
    private String cacheKey;        // 缓存键
    private String difyMessageId;   // Dify 消息ID
    private String userId;          // 用户ID
    private String hospitalId;      // 医院ID
    private String workflowType;    // 工作流类型
    private String conversationId;  // 会话ID
    private String audioUrl;        // 语音文件地址
    private String fileName;        // 文件名
    private String contentType;     // 文件类型
    /**
     * A byte count held as Long, so sizes past about 2 GB still fit. Null means unknown, not zero.
     */
    private Long fileSize;          // 文件大小（字节）
    /**
     * Fractional seconds, for example 2.5 for a two-and-a-half-second clip. Null means the length
     * was not recorded.
     */
    private Double duration;        // 语音时长（秒）
    private String language;        // 语言
    private String recognizedText;  // 识别文本
    /**
     * Starts null, not 0, so code counting a hit must treat null as 0 first. Null plus one hit
     * should give 1; unboxing the null directly throws NullPointerException.
     */
    private Integer hitCount;       // 命中次数
    /**
     * Stored by reference, like the other Date fields, so changing the passed Date later also
     * changes this field.
     */
    private Date lastHitTime;       // 最后命中时间
    /**
     * Null and integers other than 1 and 0 are accepted unchecked.
     */
    private Integer status;         // 状态：1-启用，0-删除
    private Date createTime;        // 创建时间
    private Date updateTime;        // 更新时间

    // Getters and Setters
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public String getDifyMessageId() {
        return difyMessageId;
    }

    public void setDifyMessageId(String difyMessageId) {
        this.difyMessageId = difyMessageId;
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

    public String getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Double getDuration() {
        return duration;
    }

    public void setDuration(Double duration) {
        this.duration = duration;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getRecognizedText() {
        return recognizedText;
    }

    public void setRecognizedText(String recognizedText) {
        this.recognizedText = recognizedText;
    }

    public Integer getHitCount() {
        return hitCount;
    }

    public void setHitCount(Integer hitCount) {
        this.hitCount = hitCount;
    }

    public Date getLastHitTime() {
        return lastHitTime;
    }

    public void setLastHitTime(Date lastHitTime) {
        this.lastHitTime = lastHitTime;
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
