/*
 * Implements DifyService mostly as a pass-through. Chat (streaming, WebSocket and blocking),
 * history, deletion and TTS history calls are forwarded unchanged to MultiWorkflowDifyService
 * after a log line. getApplicationParameters is the only method that does its own work. It looks
 * up the hospital's workflow configuration through HospitalWorkflowService and calls that
 * workflow's Dify "/parameters" endpoint with its own RestTemplate. It falls back to the empty
 * JSON object "{}" when there is no configuration, on a status other than 200, or on any
 * exception.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.model.DifyChatRequest;
import com.braralio.ai.model.HospitalWorkflow;
import com.braralio.ai.service.DifyService;
import com.braralio.ai.service.HospitalWorkflowService;
import com.braralio.ai.service.MultiWorkflowDifyService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.springframework.web.socket.WebSocketSession;

/**
 * Dify服务接口实现
 * 内部委托给MultiWorkflowDifyService处理
 */
@Service
public class DifyServiceImpl implements DifyService {
    
    private static final Logger logger = LoggerFactory.getLogger(DifyServiceImpl.class);
    
    /**
     * Field-injected. Every chat, history, deletion and TTS call in this class passes straight
     * through to this service.
     */
    @Autowired
    private MultiWorkflowDifyService multiWorkflowDifyService;

    @Autowired
    private HospitalWorkflowService hospitalWorkflowService;

    /**
     * Used only by getApplicationParameters. It is built directly instead of injected, so
     * configuration applied to any RestTemplate bean does not reach it.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    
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
    public String getApplicationParameters(String hospitalId) {
        try {
            // 使用医院的默认工作流配置
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalId(hospitalId);
            // Without a workflow configuration for the hospital there is no URL or API key to use,
            // so the empty JSON object is returned.
            if (workflow == null) {
                logger.warn("未找到医院默认工作流配置: hospitalId={}", hospitalId);
                return "{}";
            }

            HttpHeaders headers = new HttpHeaders();
            // The workflow's Dify API key is sent as a bearer Authorization header. The request
            // URL is the workflow's base URL with "/parameters" appended.
            headers.set("Authorization", "Bearer " + workflow.getDifyApiKey());
            ResponseEntity<String> response = restTemplate.exchange(
                workflow.getDifyApiUrl() + "/parameters", HttpMethod.GET, new HttpEntity<>(headers), String.class);
            // Only status 200 returns the body. RestTemplate's default error handler throws on 4xx
            // and 5xx responses, so those reach the catch block. Other statuses, such as 204, take
            // the warning path below.
            if (response.getStatusCode() == HttpStatus.OK) {
                return response.getBody();
            }
            logger.warn("获取Dify应用参数失败: HTTP {}, hospitalId={}", response.getStatusCode(), hospitalId);
            return "{}";
        } catch (Exception e) {
            // A lookup or network failure also falls back to "{}" instead of propagating to the
            // caller.
            logger.error("获取Dify应用参数失败: hospitalId={}", hospitalId, e);
            return "{}";
        }
    }
    
    // ================= TTS功能方法实现 =================
    
    @Override
    public String getConversationHistoryWithTTS(String conversationId, String user,
                                              String hospitalId, String workflowType) {
        logger.info("DifyServiceImpl getConversationHistoryWithTTS 委托给 MultiWorkflowDifyService 处理");
        // The hospital ID and workflow type are forwarded as they are. Choosing the workflow and
        // any TTS handling happen inside MultiWorkflowDifyService.
        return multiWorkflowDifyService.getConversationHistoryWithTTS(conversationId, user, hospitalId, workflowType);
    }
    
    @Override
    public String getConversationHistoryMoreWithTTS(String conversationId, String user, String firstMessageId,
                                                   String hospitalId, String workflowType) {
        logger.info("DifyServiceImpl getConversationHistoryMoreWithTTS 委托给 MultiWorkflowDifyService 处理");
        return multiWorkflowDifyService.getConversationHistoryMoreWithTTS(conversationId, user, firstMessageId, hospitalId, workflowType);
    }
}
