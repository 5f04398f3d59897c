/*
 * Stores and reads chat messages through ChatMessageMapper, adding only small pieces of logic
 * around each mapper call. A new message gets a generated ID and view ID before it is inserted,
 * and is then read back by that ID. Revoke and delete report success as "at least one row
 * changed". The paged queries turn a zero-based page number into a row offset.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.mapper.ChatMessageMapper;
import com.braralio.ai.model.ChatMessage;
import com.braralio.ai.service.ChatService;
import com.braralio.ai.util.NumericIdGenerator;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ChatServiceImpl implements ChatService {

    private final ChatMessageMapper chatMessageMapper;

    public ChatServiceImpl(ChatMessageMapper chatMessageMapper) {
        this.chatMessageMapper = chatMessageMapper;
    }

    /**
     * The insert and the read-back run in one transaction. The returned object is the row read
     * back by its new ID, not the caller's argument, although the argument still receives the
     * generated IDs.
     */
    @Override
    @Transactional
    public ChatMessage saveMessage(ChatMessage chatMessage) {
        // 设置消息ID和视图ID
        chatMessage.setId(NumericIdGenerator.generate9NumericId());
        chatMessage.setViewId(NumericIdGenerator.generateViewId());
        
        chatMessageMapper.insertChatMessage(chatMessage);
        
        // 返回完整的消息对象
        return chatMessageMapper.getMessageById(chatMessage.getId());
    }

    @Override
    public List<ChatMessage> getChatRecords(String conversationId) {
        return chatMessageMapper.getChatMessagesByConversationId(conversationId);
    }

    @Override
    public ChatMessage getMessageById(String messageId) {
        return chatMessageMapper.getMessageById(messageId);
    }

    /**
     * Returns true only when the mapper reports one or more affected rows, so an ID that matches
     * nothing yields false; deleteMessage follows the same rule.
     */
    @Override
    public boolean revokeMessage(String messageId) {
        return chatMessageMapper.revokeMessage(messageId) > 0;
    }

    @Override
    public boolean deleteMessage(String messageId) {
        return chatMessageMapper.deleteMessage(messageId) > 0;
    }

    @Override
    public List<ChatMessage> getOfflineMessages(String userId) {
        return chatMessageMapper.getOfflineMessagesByUserId(userId);
    }

    @Override
    @Transactional
    public void markMessagesAsDelivered(List<String> messageIds) {
        // A null or empty list returns without calling the mapper, so the update runs only when
        // there are IDs to mark.
        if (messageIds != null && !messageIds.isEmpty()) {
            chatMessageMapper.markMessagesAsDelivered(messageIds);
        }
    }

    @Override
    public List<ChatMessage> getMessagesByConversionId(String conversionId) {
        return chatMessageMapper.getMessagesByConversionId(conversionId);
    }

    @Override
    public List<ChatMessage> getChatMessagesByHospitalAndUser(String hospitalId, String userId, int page, int size) {
        // 计算偏移量
        int offset = page * size;
        // Page is zero-based: page 2 with size 20 gives offset 40, which skips the first 40 rows.
        // The mapper takes size before offset.
        return chatMessageMapper.getChatMessagesByHospitalAndUser(hospitalId, userId, size, offset);
    }

    @Override
    public List<Map<String, Object>> getConversationsByHospital(String hospitalId, int page, int size) {
        int offset = page * size;
        return chatMessageMapper.getConversationsByHospital(hospitalId, size, offset);
    }

}
