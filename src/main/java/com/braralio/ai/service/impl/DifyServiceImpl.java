package com.braralio.ai.service.impl;

import com.braralio.ai.model.DifyChatRequest;
import com.braralio.ai.service.DifyService;
import com.braralio.ai.service.MultiWorkflowDifyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.springframework.web.socket.WebSocketSession;

/**
 * Dify服务接口实现
 * 内部委托给MultiWorkflowDifyService处理
 */
@Service
public class DifyServiceImpl implements DifyService {
    
    private static final Logger logger = LoggerFactory.getLogger(DifyServiceImpl.class);
    
    @Autowired
    private MultiWorkflowDifyService multiWorkflowDifyService;
    
    // ================= 多工作流接口方法实现 =================
    
    @Override
    public SseEmitter chatWithDify(DifyChatRequest request) {
        logger.info("DifyServiceImpl 委托给 MultiWorkflowDifyService 处理");
        return multiWorkflowDifyService.chatWithDify(request);
    }
    
    @Override
    public void chatWithDify(DifyChatRequest request, WebSocketSession session) {
        logger.info("DifyServiceImpl WebSocket 委托给 MultiWorkflowDifyService 处理");
        multiWorkflowDifyService.chatWithDify(request, session);
    }
    
    @Override
    public String chatWithDifyBlocking(DifyChatRequest request) {
        logger.info("DifyServiceImpl 阻塞模式委托给 MultiWorkflowDifyService 处理");
        return multiWorkflowDifyService.chatWithDifyBlocking(request);
    }
    
    @Override
    public String getConversationHistory(String conversationId, String user) {
        logger.info("DifyServiceImpl getConversationHistory 委托给 MultiWorkflowDifyService 处理");
        return multiWorkflowDifyService.getConversationHistory(conversationId, user);
    }
    
    @Override
    public String getConversationHistoryMore(String conversationId, String user, String firstMessageId) {
        logger.info("DifyServiceImpl getConversationHistoryMore 委托给 MultiWorkflowDifyService 处理");
        return multiWorkflowDifyService.getConversationHistoryMore(conversationId, user, firstMessageId);
    }
    
    @Override
    public boolean deleteConversation(String conversationId, String user) {
        logger.info("DifyServiceImpl deleteConversation 委托给 MultiWorkflowDifyService 处理");
        return multiWorkflowDifyService.deleteConversation(conversationId, user);
    }
    
    @Override
    public String getApplicationParameters(String user) {
        // 这个方法在 MultiWorkflowDifyService 中未实现，返回默认响应
        logger.warn("getApplicationParameters 方法暂未在 MultiWorkflowDifyService 中实现");
        return "{}";
    }
    
    // ================= TTS功能方法实现 =================
    
    @Override
    public String getConversationHistoryWithTTS(String conversationId, String user,
                                              String hospitalId, String workflowType) {
        logger.info("DifyServiceImpl getConversationHistoryWithTTS 委托给 MultiWorkflowDifyService 处理");
        return multiWorkflowDifyService.getConversationHistoryWithTTS(conversationId, user, hospitalId, workflowType);
    }
    
    @Override
    public String getConversationHistoryMoreWithTTS(String conversationId, String user, String firstMessageId,
                                                   String hospitalId, String workflowType) {
        logger.info("DifyServiceImpl getConversationHistoryMoreWithTTS 委托给 MultiWorkflowDifyService 处理");
        return multiWorkflowDifyService.getConversationHistoryMoreWithTTS(conversationId, user, firstMessageId, hospitalId, workflowType);
    }
}
