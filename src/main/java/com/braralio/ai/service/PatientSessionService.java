package com.braralio.ai.service;

import com.braralio.ai.model.PatientSession;

/**
 * 患者聊天会话服务接口
 */
public interface PatientSessionService {

    /**
     * 获取或创建活跃会话
     */
    PatientSession getOrCreateSession(String patientId, String hospitalId, String workflowType);

    /**
     * 更新会话的Dify会话ID
     */
    void updateDifyConversationId(Long sessionId, String difyConversationId);

    /**
     * 结束会话
     */
    void endSession(String difyConversationId);

    /**
     * 查找活跃会话
     */
    PatientSession findActiveSession(String patientId, String hospitalId, String workflowType);

    /**
     * 根据Dify会话ID查找患者会话
     */
    PatientSession findByDifyConversationId(String difyConversationId);
}
