package com.braralio.ai.mapper;

import com.braralio.ai.model.ChatMessage;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 聊天消息Mapper接口
 */
public interface ChatMessageMapper {

    /**
     * 插入聊天消息
     *
     * @param message 聊天消息
     */
    void insertChatMessage(ChatMessage message);

    /**
     * 根据Dify会话ID获取聊天消息列表
     *
     * @param conversionId Dify会话ID
     * @return 聊天消息列表
     */
    List<ChatMessage> getChatMessagesByConversationId(@Param("conversionId") String conversionId);

    /**
     * 根据消息ID获取消息
     *
     * @param messageId 消息ID
     * @return 聊天消息
     */
    ChatMessage getMessageById(@Param("messageId") String messageId);

    /**
     * 撤回消息
     *
     * @param messageId 消息ID
     * @return 更新的记录数
     */
    int revokeMessage(@Param("messageId") String messageId);

    /**
     * 删除消息
     *
     * @param messageId 消息ID
     * @return 影响记录数
     */
    int deleteMessage(@Param("messageId") String messageId);

    /**
     * 查找用户的离线消息
     *
     * @param userId 用户ID
     * @return 离线消息列表
     */
    List<ChatMessage> getOfflineMessagesByUserId(@Param("userId") String userId);

    /**
     * 标记消息为已送达
     *
     * @param messageIds 消息ID列表
     * @return 更新的记录数
     */
    int markMessagesAsDelivered(@Param("messageIds") List<String> messageIds);

    /**
     * 根据会话ID获取消息列表
     *
     * @param conversionId 会话ID
     * @return 消息列表
     */
    List<ChatMessage> getMessagesByConversionId(String conversionId);

    /**
     * 根据医院ID和用户ID获取聊天消息记录
     *
     * @param hospitalId 医院ID
     * @param userId     用户ID
     * @param limit      限制数量
     * @param offset     偏移量
     * @return 聊天消息列表
     */
    List<ChatMessage> getChatMessagesByHospitalAndUser(@Param("hospitalId") String hospitalId,
                                                        @Param("userId") String userId,
                                                        @Param("limit") int limit,
                                                        @Param("offset") int offset);

    /**
     * 根据医院ID获取会话列表
     *
     * @param hospitalId 医院ID
     * @param limit      限制数量
     * @param offset     偏移量
     * @return 会话列表
     */
    List<Map<String, Object>> getConversationsByHospital(@Param("hospitalId") String hospitalId,
                                                          @Param("limit") int limit,
                                                          @Param("offset") int offset);
}
