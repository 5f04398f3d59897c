package com.braralio.ai.service;

import com.braralio.ai.model.ChatMessage;

import java.util.List;
import java.util.Map;

/**
 * 聊天服务接口
 * 提供聊天消息的存储和查询功能
 */
public interface ChatService {

    /**
     * 保存聊天消息记录（单条消息）
     *
     * @param chatMessage 聊天消息对象
     * @return 保存后的消息对象
     */
    ChatMessage saveMessage(ChatMessage chatMessage);

    /**
     * 获取聊天记录列表
     *
     * @param conversationId 会话ID
     * @return 聊天消息列表
     */
    List<ChatMessage> getChatRecords(String conversationId);

    /**
     * 根据消息ID获取聊天消息
     *
     * @param messageId 消息ID
     * @return 聊天消息对象
     */
    ChatMessage getMessageById(String messageId);

    /**
     * 撤回消息
     *
     * @param messageId 消息ID
     * @return 撤回是否成功
     */
    boolean revokeMessage(String messageId);

    /**
     * 删除消息
     *
     * @param messageId 消息ID
     * @return 删除是否成功
     */
    boolean deleteMessage(String messageId);

    /**
     * 获取用户的离线消息
     *
     * @param userId 用户ID
     * @return 离线消息列表
     */
    List<ChatMessage> getOfflineMessages(String userId);

    /**
     * 标记消息已送达
     *
     * @param messageIds 消息ID列表
     */
    void markMessagesAsDelivered(List<String> messageIds);

    /**
     * 获取聊天回复
     *
     * @param conversionId AI会话ID
     * @return 消息列表
     */
    List<ChatMessage> getMessagesByConversionId(String conversionId);

    /**
     * 根据医院ID和用户ID获取聊天消息列表
     *
     * @param hospitalId 医院ID
     * @param userId 用户ID
     * @param page 页码
     * @param size 每页大小
     * @return 聊天消息列表
     */
    List<ChatMessage> getChatMessagesByHospitalAndUser(String hospitalId, String userId, int page, int size);

    /**
     * 根据医院ID获取所有会话列表
     *
     * @param hospitalId 医院ID (可空)
     * @param page 页码
     * @param size 每页大小
     * @return 会话列表 (包含最后消息和最后消息时间)
     */
    List<Map<String, Object>> getConversationsByHospital(String hospitalId, int page, int size);
}
