/*
 * Holds the fields of a chat request bound for Dify: the user's query, the Dify user and
 * conversation IDs, and the hospital and workflow type used to pick the target. inputs and files
 * are kept as untyped maps, passed along without any schema check. No field is validated here, and
 * any of them may be null.
 */
package com.braralio.ai.model;

import java.util.List;
import java.util.Map;

/**
 * Dify 聊天请求模型
 */
public class DifyChatRequest {

    private String query;                     // 用户问题
    private String user;                      // Dify 用户ID
    /**
     * This may be null, and the class gives it no default value.
     */
    private String conversationId;            // Dify 会话ID
    private String hospitalId;                // 医院ID
    private String workflowType;              // 工作流类型
    /**
     * The values are plain Objects, so their types and nesting are not checked by this class.
     */
    private Map<String, Object> inputs;       // 应用输入变量
    /**
     * Each attachment is a free-form map, and the list itself may be null.
     */
    private List<Map<String, Object>> files;  // 附件

    // Getters and Setters
    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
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

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public List<Map<String, Object>> getFiles() {
        return files;
    }

    public void setFiles(List<Map<String, Object>> files) {
        this.files = files;
    }
}
