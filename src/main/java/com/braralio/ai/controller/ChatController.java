/*
 * Serves REST endpoints under /api/chat that read a conversation's history, page messages for a
 * hospital and user, list a hospital's conversations, and revoke or delete a single message. Each
 * handler logs the request, delegates to the injected ChatService, logs the result count or
 * outcome, and wraps the result in a BaseResponse. Any exception thrown inside a handler is caught
 * and returned as a BaseResponse error with code "500" and the exception message, so callers get
 * an error body instead of a propagated exception. Revoke and delete also map a false result from
 * the service to code "400".
 */
package com.braralio.ai.controller;

import com.braralio.ai.model.BaseResponse;
import com.braralio.ai.model.ChatMessage;
import com.braralio.ai.service.ChatService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 聊天记录控制器
 */
@RestController
@RequestMapping("/api/chat")
@CrossOrigin(origins = "*")
public class ChatController {
    
    /**
     * Single static logger shared by all handlers; each call logs once on entry and once on
     * success, failure or exception.
     */
    private static final Logger logger = LoggerFactory.getLogger(ChatController.class);
    
    /**
     * Spring injects this field after construction, so the handlers rely on it being set before
     * any request arrives.
     */
    @Autowired
    private ChatService chatService;
    
    /**
     * 获取对话历史
     * @param conversationId 对话ID
     * @return 对话记录列表
     */
    @GetMapping("/history/{conversationId}")
    public BaseResponse<List<ChatMessage>> getChatHistory(@PathVariable String conversationId) {
        try {
            logger.info("获取对话历史: conversationId={}", conversationId);
            
            // The next line calls size() on this list, so a null from the service would throw
            // there and be reported through the catch as a "500" error.
            List<ChatMessage> messages = chatService.getChatRecords(conversationId);
            
            logger.info("获取对话历史成功: conversationId={}, 消息数量={}", conversationId, messages.size());
            
            return BaseResponse.success(messages);
        } catch (Exception e) {
            logger.error("获取对话历史失败: conversationId={}", conversationId, e);
            // Concatenating e.getMessage() yields the text "null" when the exception carries no
            // message.
            return BaseResponse.error("500", "获取对话历史失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取聊天记录
     * @param hospitalId 医院ID
     * @param userId 用户ID
     * @param page 页码
     * @param size 每页大小
     * @return 聊天记录列表
     */
    @GetMapping("/messages")
    public BaseResponse<List<ChatMessage>> getChatMessages(
            @RequestParam String hospitalId,
            @RequestParam String userId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        
        // With no query parameters, page is 0 and size is 20, and both reach the service
        // unchanged. A non-integer value fails Spring's parameter binding before this method runs,
        // so this catch never sees that error.
        try {
            logger.info("获取聊天记录: hospitalId={}, userId={}, page={}, size={}", 
                hospitalId, userId, page, size);
            
            List<ChatMessage> messages = chatService.getChatMessagesByHospitalAndUser(
                hospitalId, userId, page, size);
            
            logger.info("获取聊天记录成功: hospitalId={}, userId={}, 消息数量={}", 
                hospitalId, userId, messages.size());
            
            return BaseResponse.success(messages);
        } catch (Exception e) {
            logger.error("获取聊天记录失败: hospitalId={}, userId={}", 
                hospitalId, userId, e);
            return BaseResponse.error("500", "获取聊天记录失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取对话列表
     * @param hospitalId 医院ID
     * @param page 页码
     * @param size 每页大小
     * @return 对话列表
     */
    @GetMapping("/conversations")
    public BaseResponse<List<Map<String, Object>>> getConversations(
            @RequestParam String hospitalId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        
        try {
            logger.info("获取对话列表: hospitalId={}, page={}, size={}", hospitalId, page, size);
            
            // The same paging defaults apply here: a request with only hospitalId reaches the
            // service as page 0 and size 20.
            List<Map<String, Object>> conversations = chatService.getConversationsByHospital(
                hospitalId, page, size);
            
            logger.info("获取对话列表成功: hospitalId={}, 对话数量={}", hospitalId, conversations.size());
            
            return BaseResponse.success(conversations);
        } catch (Exception e) {
            logger.error("获取对话列表失败: hospitalId={}", hospitalId, e);
            return BaseResponse.error("500", "获取对话列表失败: " + e.getMessage());
        }
    }
    
    /**
     * 撤回消息
     * @param messageId 消息ID
     * @return 撤回结果
     */
    @PutMapping("/revoke/{messageId}")
    public BaseResponse<String> revokeMessage(@PathVariable String messageId) {
        try {
            logger.info("撤回消息: messageId={}", messageId);
            
            // There are three outcomes: true gives a success body, false gives code "400", and an
            // exception gives code "500". This lets callers tell a refused revoke apart from a
            // failure.
            boolean success = chatService.revokeMessage(messageId);
            
            if (success) {
                logger.info("撤回消息成功: messageId={}", messageId);
                return BaseResponse.success("消息撤回成功");
            } else {
                logger.warn("撤回消息失败: messageId={}", messageId);
                return BaseResponse.error("400", "消息撤回失败");
            }
        } catch (Exception e) {
            logger.error("撤回消息异常: messageId={}", messageId, e);
            return BaseResponse.error("500", "撤回消息失败: " + e.getMessage());
        }
    }
    
    /**
     * 删除消息
     * @param messageId 消息ID
     * @return 删除结果
     */
    @DeleteMapping("/{messageId}")
    public BaseResponse<String> deleteMessage(@PathVariable String messageId) {
        try {
            logger.info("删除消息: messageId={}", messageId);
            
            // This follows the revoke pattern: a false result is reported as "400" and an
            // exception as "500", while a successful deletion returns a fixed confirmation string
            // rather than the message.
            boolean success = chatService.deleteMessage(messageId);
            
            if (success) {
                logger.info("删除消息成功: messageId={}", messageId);
                return BaseResponse.success("消息删除成功");
            } else {
                logger.warn("删除消息失败: messageId={}", messageId);
                return BaseResponse.error("400", "消息删除失败");
            }
        } catch (Exception e) {
            logger.error("删除消息异常: messageId={}", messageId, e);
            return BaseResponse.error("500", "删除消息失败: " + e.getMessage());
        }
    }
}
