package com.braralio.ai.mapper;

import com.braralio.ai.model.ChatSession;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 聊天会话Mapper接口
 */
public interface ChatSessionMapper {
    
    /**
     * 插入聊天会话
     * @param session 聊天会话
     */
    void insertChatSession(ChatSession session);
    
    /**
     * 根据ID获取聊天会话
     * @param id 会话ID
     * @return 聊天会话
     */
    ChatSession getSessionById(@Param("id") String id);
    
    /**
     * 根据Dify会话ID获取聊天会话
     * @param difyConversationId Dify会话ID
     * @return 聊天会话
     */
    ChatSession getSessionByDifyConversationId(@Param("difyConversationId") String difyConversationId);
    
    /**
     * 根据用户ID和医院ID获取会话列表
     * @param userId 用户ID
     * @param hospitalId 医院ID
     * @param limit 限制数量
     * @param offset 偏移量
     * @return 会话列表
     */
    List<ChatSession> getSessionsByUserAndHospital(@Param("userId") String userId,
                                                   @Param("hospitalId") String hospitalId,
                                                   @Param("limit") int limit,
                                                   @Param("offset") int offset);
    
    /**
     * 根据医院ID获取会话列表
     * @param hospitalId 医院ID
     * @param limit 限制数量
     * @param offset 偏移量
     * @return 会话列表
     */
    List<ChatSession> getSessionsByHospital(@Param("hospitalId") String hospitalId,
                                           @Param("limit") int limit,
                                           @Param("offset") int offset);
    
    /**
     * 更新会话信息
     * @param session 聊天会话
     * @return 更新的记录数
     */
    int updateSession(ChatSession session);
    
    /**
     * 更新会话的最后消息信息
     * @param id 会话ID
     * @param lastMessage 最后消息内容
     * @param lastMessageType 最后消息类型
     * @param messageCount 消息数量
     * @return 更新的记录数
     */
    int updateLastMessage(@Param("id") String id,
                         @Param("lastMessage") String lastMessage,
                         @Param("lastMessageType") String lastMessageType,
                         @Param("messageCount") Integer messageCount);
    
    /**
     * 更新会话状态
     * @param id 会话ID
     * @param status 会话状态
     * @return 更新的记录数
     */
    int updateSessionStatus(@Param("id") String id, @Param("status") Integer status);
    
    /**
     * 删除会话
     * @param id 会话ID
     * @return 更新的记录数
     */
    int deleteSession(@Param("id") String id);
    
    /**
     * 获取用户在某医院的会话数量
     * @param userId 用户ID
     * @param hospitalId 医院ID
     * @return 会话数量
     */
    int countSessionsByUserAndHospital(@Param("userId") String userId,
                                      @Param("hospitalId") String hospitalId);
    
    /**
     * 获取医院的会话总数
     * @param hospitalId 医院ID
     * @return 会话总数
     */
    int countSessionsByHospital(@Param("hospitalId") String hospitalId);
}
