package com.braralio.ai.service;

import com.braralio.ai.model.ChatSession;

import java.util.List;

/**
 * 聊天会话服务接口
 */
public interface ChatSessionService {

    /**
     * 创建或获取聊天会话
     * 
     * @param userId 用户ID
     * @param hospitalId 医院ID
     * @param difyConversationId Dify会话ID
     * @return 聊天会话
     */
    ChatSession createOrGetSession(String userId, String hospitalId, String difyConversationId);

    /**
     * 根据Dify会话ID获取聊天会话
     * 
     * @param difyConversationId Dify会话ID
     * @return 聊天会话
     */
    ChatSession getSessionByDifyConversationId(String difyConversationId);

    /**
     * 根据用户ID和医院ID获取聊天会话列表
     * 
     * @param userId 用户ID (可空)
     * @param hospitalId 医院ID (可空)
     * @param page 页码
     * @param size 每页大小
     * @return 聊天会话列表
     */
    List<ChatSession> getSessionsByUser(String userId, String hospitalId, int page, int size);

    /**
     * 根据医院ID获取所有会话列表
     * 
     * @param hospitalId 医院ID
     * @param page 页码
     * @param size 每页大小
     * @return 聊天会话列表
     */
    List<ChatSession> getSessionsByHospital(String hospitalId, int page, int size);

    /**
     * 更新会话的最后消息信息
     * 
     * @param sessionId 会话ID
     * @param lastMessage 最后消息内容
     * @param messageType 最后消息类型
     */
    void updateLastMessage(String sessionId, String lastMessage, String messageType);

    /**
     * 更新会话标题
     * 
     * @param sessionId 会话ID
     * @param title 新标题
     * @return 更新是否成功
     */
    boolean updateSessionTitle(String sessionId, String title);

    /**
     * 归档会话
     * 
     * @param sessionId 会话ID
     * @return 归档是否成功
     */
    boolean archiveSession(String sessionId);

    /**
     * 删除会话
     * 
     * @param sessionId 会话ID
     * @return 删除是否成功
     */
    boolean deleteSession(String sessionId);

    /**
     * 统计用户会话数量
     * 
     * @param userId 用户ID
     * @param hospitalId 医院ID
     * @return 会话数量
     */
    int countUserSessions(String userId, String hospitalId);

    /**
     * 统计医院会话数量
     * 
     * @param hospitalId 医院ID
     * @return 会话数量
     */
    int countHospitalSessions(String hospitalId);
}
