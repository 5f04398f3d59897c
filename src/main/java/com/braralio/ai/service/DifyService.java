package com.braralio.ai.service;

import com.braralio.ai.model.DifyChatRequest;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.springframework.web.socket.WebSocketSession;

/**
 * Dify服务接口
 */
public interface DifyService {
    
    /**
     * 向Dify发送对话请求（SSE流式响应）
     * 
     * @param chatRequest 对话请求对象
     * @return SseEmitter用于流式推送
     */
    SseEmitter chatWithDify(DifyChatRequest chatRequest);
    
    /**
     * 向Dify发送对话请求（WebSocket流式响应）
     * 
     * @param chatRequest 对话请求对象
     * @param webSocketSession WebSocket会话
     */
    void chatWithDify(DifyChatRequest chatRequest, WebSocketSession webSocketSession);
    
    /**
     * 向Dify发送对话请求（阻塞式响应）
     * 
     * @param chatRequest 对话请求对象
     * @return 完整的回复内容
     */
    String chatWithDifyBlocking(DifyChatRequest chatRequest);
    
    /**
     * 获取对话历史
     * 
     * @param conversationId 会话ID
     * @param userId 用户ID
     * @return 对话历史
     */
    String getConversationHistory(String conversationId, String userId);
    
    /**
     * 获取更多会话历史
     * 
     * @param conversationId 会话ID
     * @param userId 用户ID
     * @param firstId 第一条消息ID
     * @return 更多会话历史
     */
    String getConversationHistoryMore(String conversationId, String userId, String firstId);
    
    /**
     * 删除会话
     * 
     * @param conversationId Dify会话ID
     * @param userId 用户ID
     * @return 删除结果
     */
    boolean deleteConversation(String conversationId, String userId);
    
    /**
     * 获取应用基本信息
     * 
     * @param hospitalId 医院ID
     * @return 应用参数信息
     */
    String getApplicationParameters(String hospitalId);
    
    /**
     * 获取对话历史（支持TTS）
     * 
     * @param conversationId 会话ID
     * @param userId 用户ID
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 音频文件二进制数据或音频URL
     */
    String getConversationHistoryWithTTS(String conversationId, String userId, String hospitalId, String workflowType);
    
    /**
     * 获取更多会话历史（支持TTS）
     * 
     * @param conversationId 会话ID
     * @param userId 用户ID
     * @param firstId 第一条消息ID
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 音频文件二进制数据或音频URL
     */
    String getConversationHistoryMoreWithTTS(String conversationId, String userId, String firstId, String hospitalId, String workflowType);
}
