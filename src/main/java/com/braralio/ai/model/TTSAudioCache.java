/*
 * Plain data holder for one cached text-to-speech result. It holds the source text and its hash,
 * the stored audio's OSS address with size and length, and the hospital, workflow type and user it
 * belongs to. hitCount and lastHitTime record reuse, and status 0 marks the entry deleted. Every
 * field is a wrapper, String or Date, so all start null.
 */
package com.braralio.ai.model;

import java.util.Date;

/**
 * TTS音频缓存模型
 */
public class TTSAudioCache {

    private Long id;              // 主键ID（自增）
    private String cacheKey;      // 缓存键
    private String messageId;     // 消息ID
    private String textContent;   // 文本内容
    /**
     * Nothing here computes the hash or checks it against textContent. Keeping the two in step is
     * up to whoever sets them.
     */
    private String textHash;      // 文本哈希
    private String hospitalId;    // 医院ID
    private String workflowType;  // 工作流类型
    private String userId;        // 用户ID
    private String ossUrl;        // OSS 音频地址
    private Long fileSize;        // 文件大小（字节）
    /**
     * Seconds as a Double, for example 3.2. Null when unknown.
     */
    private Double duration;      // 音频时长（秒）
    /**
     * Starts null, not 0, so incrementing needs a null check first; auto-unboxing a null here
     * throws NullPointerException.
     */
    private Integer hitCount;     // 命中次数
    private Date lastHitTime;     // 最后命中时间
    /**
     * Null and integers other than 1 and 0 are stored unchecked.
     */
    private Integer status;       // 状态：1-有效，0-已删除
    private Date createTime;      // 创建时间
    private Date updateTime;      // 更新时间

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

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public String getTextHash() {
        return textHash;
    }

    public void setTextHash(String textHash) {
        this.textHash = textHash;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOssUrl() {
        return ossUrl;
    }

    public void setOssUrl(String ossUrl) {
        this.ossUrl = ossUrl;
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
        // Stores the Date reference itself, so mutating the passed object later changes this field
        // too.
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
