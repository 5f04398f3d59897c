/*
 * Carries a speech-to-text request: the audio as a Base64 string with its file name and content
 * type, the user, and the hospital and workflow type. language is optional. No decoding or
 * checking happens in this class.
 */
package com.braralio.ai.model;

/**
 * Dify 语音转文字请求模型
 */
public class DifySTTRequest {

    private String user;          // 用户ID
    private String hospitalId;    // 医院ID
    private String workflowType;  // 工作流类型
    private String fileName;      // 文件名
    /**
     * This is expected to match the format of the encoded audio, but nothing here checks that.
     */
    private String contentType;   // 文件类型
    /**
     * This holds the whole audio file as text, and it must be decoded before the bytes can be sent
     * on.
     */
    private String audioBase64;   // 音频内容（Base64）
    /**
     * This may be null when no language is given.
     */
    private String language;      // 语言（可选）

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

    public String getAudioBase64() {
        return audioBase64;
    }

    public void setAudioBase64(String audioBase64) {
        this.audioBase64 = audioBase64;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
