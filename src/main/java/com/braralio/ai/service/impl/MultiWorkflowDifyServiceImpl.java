/*
 * Connects a hospital chat front end to per-hospital Dify workflows. Each chat, history and delete
 * entry point first resolves a HospitalWorkflow, which supplies the API base URL and key, by
 * hospital ID and workflow type, and then calls that workflow's endpoints. Chat runs in three
 * modes that build the same request fields: streaming to a WebSocket, streaming to an SSE emitter,
 * or a blocking call that returns only the answer text. During WebSocket streaming, the
 * conversation_id of a new Dify conversation is written to the patient session store and to the
 * socket attributes. History and delete calls later find that stored session by the same ID to
 * recover the hospital and workflow. History pages can be enriched with TTS and STT audio links
 * from two caches, and failed history calls collapse to the string "{}", which downstream methods
 * treat as empty.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.model.DifyChatRequest;
import com.braralio.ai.model.HospitalWorkflow;
import com.braralio.ai.model.PatientSession;
import com.braralio.ai.model.STTVoiceCache;
import com.braralio.ai.model.TTSAudioCache;
import com.braralio.ai.service.HospitalWorkflowService;
import com.braralio.ai.service.MultiWorkflowDifyService;
import com.braralio.ai.service.PatientSessionService;
import com.braralio.ai.service.STTVoiceCacheService;
import com.braralio.ai.service.TTSCacheService;
import com.braralio.ai.util.DifyResponseProcessor;
import com.braralio.ai.util.UltraSafeMessageSender;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;
import org.springframework.web.socket.WebSocketSession;

/**
 * Spring singleton whose only instance fields are the injected services, the shared HTTP client
 * and the JSON mapper, so concurrent requests share nothing else held here.
 */
@Service
public class MultiWorkflowDifyServiceImpl implements MultiWorkflowDifyService {
    
    private static final Logger logger = LoggerFactory.getLogger(MultiWorkflowDifyServiceImpl.class);
    

    /**
     * Source of HospitalWorkflow configs; every chat, history and delete path depends on its
     * lookup by hospital ID and workflow type.
     */
    @Autowired
    private HospitalWorkflowService hospitalWorkflowService;
    
    /**
     * Links Dify conversation IDs to local patient sessions; it is written during WebSocket
     * streaming and read by history and delete lookups.
     */
    @Autowired
    private PatientSessionService patientSessionService;
    
    /**
     * Consulted only by mergeHistoryWithTTS, to attach synthesized audio to answers.
     */
    @Autowired
    private TTSCacheService ttsCacheService;
    
    /**
     * Consulted only by mergeHistoryWithTTS, to attach recorded question audio, keyed by Dify
     * message ID.
     */
    @Autowired
    private STTVoiceCacheService sttVoiceCacheService;
    
    /**
     * Used for blocking chat, history and delete. Its default error handler throws on 4xx and 5xx
     * replies, so those arrive as exceptions rather than as non-OK status codes. Streaming uses
     * HttpURLConnection instead so that lines can be read as they arrive.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Shared by every method for both parsing Dify replies and serialising request bodies and
     * merged results.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Returns at once and does all work in CompletableFuture.runAsync on the common ForkJoinPool.
     * Validation failures and exceptions therefore reach the client only as error messages over
     * the socket and are never thrown to the caller.
     */
    @Override
    public void chatWithDify(DifyChatRequest request, WebSocketSession session) {
        CompletableFuture.runAsync(() -> {
            try {
                // Validate hospital ID and workflow type
                if (request.getHospitalId() == null || request.getHospitalId().trim().isEmpty()) {
                    // Each failed check sends an error message and returns before any Dify call; a
                    // whitespace-only value fails the same way as null.
                    sendErrorMessage(session, "\u533b\u9662ID\u4e0d\u80fd\u4e3a\u7a7a");
                    return;
                }
                
                if (request.getWorkflowType() == null || request.getWorkflowType().trim().isEmpty()) {
                    sendErrorMessage(session, "\u5de5\u4f5c\u6d41\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a");
                    return;
                }
                
                // Look up the workflow configuration for this hospital and workflow type
                HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(
                    request.getHospitalId(), request.getWorkflowType());
                // A null config ends the request with an error message before any HTTP work
                // starts.
                if (workflow == null) {
                    sendErrorMessage(session, "\u672a\u627e\u5230\u533b\u9662\u5bf9\u5e94\u7684\u5de5\u4f5c\u6d41\u914d\u7f6e");
                    return;
                }
                
                // Session ID stored in the WebSocket session attributes
                Long sessionId = (Long) session.getAttributes().get("sessionId");
                
                // sessionId is null when no such attribute was set on the socket, and
                // streamChatRequest then skips storing a new conversation_id. A non-Long attribute
                // value throws ClassCastException, which the catch below reports. The null emitter
                // makes streaming forward only to the socket.
                streamChatRequest(request, workflow, null, session, sessionId);
            } catch (Exception e) {
                // Catches lookup failures and the RuntimeException that streamChatRequest throws
                // on a non-200 Dify reply or a broken stream, then sends its message to the
                // client.
                logger.error("\u591a\u5de5\u4f5c\u6d41WebSocket\u804a\u5929\u8bf7\u6c42\u5931\u8d25: hospitalId={}", request.getHospitalId(), e);
                sendErrorMessage(session, "\u804a\u5929\u8bf7\u6c42\u5931\u8d25: " + e.getMessage());
            }
        });
    }
    
    /**
     * The emitter is returned before any work starts so the caller can hand it to the client, and
     * every outcome, success or error, is delivered through it.
     */
    @Override
    public SseEmitter chatWithDify(DifyChatRequest request) {
        // Timeout in milliseconds: the async request may stay open at most 60 seconds before
        // Spring times the emitter out.
        SseEmitter emitter = new SseEmitter(60000L);
        
        CompletableFuture.runAsync(() -> {
            try {
                // Validate hospital ID and workflow type
                if (request.getHospitalId() == null || request.getHospitalId().trim().isEmpty()) {
                    // Validation failures complete the emitter with an error instead of throwing,
                    // because this method has already returned the emitter.
                    emitter.completeWithError(new RuntimeException("\u533b\u9662ID\u4e0d\u80fd\u4e3a\u7a7a"));
                    return;
                }
                
                if (request.getWorkflowType() == null || request.getWorkflowType().trim().isEmpty()) {
                    emitter.completeWithError(new RuntimeException("\u5de5\u4f5c\u6d41\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a"));
                    return;
                }
                
                // Look up the workflow configuration for this hospital and workflow type
                HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(
                    request.getHospitalId(), request.getWorkflowType());
                if (workflow == null) {
                    emitter.completeWithError(new RuntimeException("\u672a\u627e\u5230\u533b\u9662\u5bf9\u5e94\u7684\u5de5\u4f5c\u6d41\u914d\u7f6e"));
                    return;
                }
                
                // No socket and no sessionId are passed, so events go only to the emitter and a
                // new conversation_id is never persisted in this mode.
                streamChatRequest(request, workflow, emitter, null, null);
            } catch (Exception e) {
                // Also covers failures before streaming begins, such as the workflow lookup
                // throwing.
                logger.error("\u591a\u5de5\u4f5c\u6d41SSE\u804a\u5929\u8bf7\u6c42\u5931\u8d25: hospitalId={}", request.getHospitalId(), e);
                emitter.completeWithError(e);
            }
        });
        
        return emitter;
    }
    
    /**
     * Runs on the caller's thread. Every failure, including validation, is rethrown as a
     * RuntimeException whose text includes the original message, and the original exception is
     * only logged.
     */
    @Override
    public String chatWithDifyBlocking(DifyChatRequest request) {
        try {
            // Validate hospital ID and workflow type
            if (request.getHospitalId() == null || request.getHospitalId().trim().isEmpty()) {
                throw new RuntimeException("\u533b\u9662ID\u4e0d\u80fd\u4e3a\u7a7a");
            }
            
            if (request.getWorkflowType() == null || request.getWorkflowType().trim().isEmpty()) {
                throw new RuntimeException("\u5de5\u4f5c\u6d41\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a");
            }
            
            // Look up the workflow configuration for this hospital and workflow type
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(
                request.getHospitalId(), request.getWorkflowType());
            if (workflow == null) {
                throw new RuntimeException("\u672a\u627e\u5230\u533b\u9662\u5bf9\u5e94\u7684\u5de5\u4f5c\u6d41\u914d\u7f6e");
            }
            
            // Returns only the answer text; unlike WebSocket streaming, no conversation ID from
            // the reply is stored.
            return blockingChatRequest(request, workflow);
        } catch (Exception e) {
            logger.error("\u591a\u5de5\u4f5c\u6d41\u963b\u585e\u804a\u5929\u8bf7\u6c42\u5931\u8d25: hospitalId={}", request.getHospitalId(), e);
            throw new RuntimeException("\u804a\u5929\u8bf7\u6c42\u5931\u8d25: " + e.getMessage());
        }
    }
    
    @Override
    public boolean hasWorkflowConfig(String hospitalId) {
        // Delegates unchanged to the workflow service.
        return hospitalWorkflowService.hasWorkflowConfig(hospitalId);
    }
    
    @Override
    public String getWorkflowInfo(String hospitalId) {
        // Builds a comma-separated summary: two configs named A and B with types x and y give
        // "A(x), B(y)". No configs yields a fixed message instead of an empty string.
        List<HospitalWorkflow> workflows = hospitalWorkflowService.getWorkflowsByHospitalId(hospitalId);
        if (workflows.isEmpty()) {
            return "\u65e0\u53ef\u7528\u5de5\u4f5c\u6d41";
        }
        
        StringBuilder info = new StringBuilder();
        for (HospitalWorkflow workflow : workflows) {
            // The separator is added before every entry except the first, so the result has no
            // leading or trailing comma.
            if (info.length() > 0) {
                info.append(", ");
            }
            info.append(workflow.getWorkflowName())
                .append("(").append(workflow.getWorkflowType()).append(")");
        }
        return info.toString();
    }
    
    @Override
    public String getConversationHistory(String conversationId, String user) {
        // Returns the newest page only. Hospital and workflow are recovered from the stored
        // patient session, so a conversation ID that streaming never recorded returns "{}".
        try {
            logger.info("\u83b7\u53d6\u5bf9\u8bdd\u5386\u53f2\uff08\u6700\u65b0\u6d88\u606f\uff09: conversationId={}, user={}", conversationId, user);
            
            // 1. Find the patient session by conversationId
            PatientSession patientSession = patientSessionService.findByDifyConversationId(conversationId);
            if (patientSession == null) {
                logger.warn("\u672a\u627e\u5230conversationId\u5bf9\u5e94\u7684\u60a3\u8005\u4f1a\u8bdd: conversationId={}", conversationId);
                // "{}" is the shared empty-or-failed marker that mergeHistoryWithTTS and
                // getConversationHistoryFromDify test for.
                return "{}";
            }
            
            // 2. Take hospitalId and workflowType from the patient session
            String hospitalId = patientSession.getHospitalId();
            String workflowType = patientSession.getWorkflowType();
            
            // 3. Look up the workflow configuration
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(hospitalId, workflowType);
            if (workflow == null) {
                logger.warn("\u672a\u627e\u5230\u5de5\u4f5c\u6d41\u914d\u7f6e: hospitalId={}, workflowType={}", hospitalId, workflowType);
                return "{}";
            }
            
            // 4. Fetch history from Dify without firstMessageId (latest messages)
            return getConversationHistoryPage(conversationId, user, workflow, null);
            
        } catch (Exception e) {
            logger.error("\u83b7\u53d6\u5bf9\u8bdd\u5386\u53f2\u5931\u8d25: conversationId={}, user={}", conversationId, user, e);
            return "{}";
        }
    }
    
    @Override
    public String getConversationHistoryMore(String conversationId, String user, String firstMessageId) {
        // Same lookup chain as getConversationHistory, but it passes the client's firstMessageId
        // as a cursor to fetch the page before that message.
        try {
            logger.info("\u83b7\u53d6\u66f4\u591a\u5bf9\u8bdd\u5386\u53f2: conversationId={}, user={}, firstMessageId={}", conversationId, user, firstMessageId);
            
            // 1. Find the patient session by conversationId
            PatientSession patientSession = patientSessionService.findByDifyConversationId(conversationId);
            if (patientSession == null) {
                logger.warn("\u672a\u627e\u5230conversationId\u5bf9\u5e94\u7684\u60a3\u8005\u4f1a\u8bdd: conversationId={}", conversationId);
                return "{}";
            }
            
            // 2. Take hospitalId and workflowType from the patient session
            String hospitalId = patientSession.getHospitalId();
            String workflowType = patientSession.getWorkflowType();
            
            // 3. Look up the workflow configuration
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(hospitalId, workflowType);
            if (workflow == null) {
                logger.warn("\u672a\u627e\u5230\u5de5\u4f5c\u6d41\u914d\u7f6e: hospitalId={}, workflowType={}", hospitalId, workflowType);
                return "{}";
            }
            
            // 4. Fetch older history from Dify starting at firstMessageId
            return getConversationHistoryPage(conversationId, user, workflow, firstMessageId);
            
        } catch (Exception e) {
            logger.error("\u83b7\u53d6\u66f4\u591a\u5bf9\u8bdd\u5386\u53f2\u5931\u8d25: conversationId={}, user={}, firstMessageId={}", 
                        conversationId, user, firstMessageId, e);
            return "{}";
        }
    }
    
    /**
     * Fetches the complete conversation history from the Dify API,
     * loading all pages automatically.
     */
    private String getConversationHistoryFromDify(String conversationId, String user, HospitalWorkflow workflow) {
        // Walks the pages by feeding the last message ID of each page as first_id to the next
        // request, and concatenates the messages in arrival order.
        try {
            List<JsonNode> allMessages = new ArrayList<>();
            String firstMessageId = null;
            boolean hasMore = true;
            int pageCount = 0;
            // With limit=20 per request, this caps the result at 50 × 20 = 1000 messages, and the
            // output still reports has_more false when the cap is hit.
            int maxPages = 50; // upper bound on pages fetched
            
            // Load all history page by page
            while (hasMore && pageCount < maxPages) {
                // Counts every request, including a final empty or failed one, so "pages" in the
                // result can exceed the number of pages that contributed messages.
                pageCount++;
                logger.info("\u83b7\u53d6\u5bf9\u8bdd\u5386\u53f2\u7b2c{}\u9875: conversationId={}", pageCount, conversationId);
                
                String pageResponse = getConversationHistoryPage(conversationId, user, workflow, firstMessageId);
                
                // A failed page ("{}" from getConversationHistoryPage) ends the walk but keeps the
                // messages gathered so far.
                if (pageResponse == null || "{}".equals(pageResponse)) {
                    break;
                }
                
                JsonNode responseJson = objectMapper.readTree(pageResponse);
                
                // A reply without a data array, such as a Dify error body, also stops the loop.
                if (!responseJson.has("data") || !responseJson.get("data").isArray()) {
                    break;
                }
                
                JsonNode messagesArray = responseJson.get("data");
                // An empty page means nothing older remains.
                if (messagesArray.size() == 0) {
                    hasMore = false;
                    break;
                }
                
                for (JsonNode message : messagesArray) {
                    allMessages.add(message);
                }
                
                // Determine whether more messages remain
                if (responseJson.has("has_more")) {
                    // Dify's has_more wins when present. When it is absent, a full page of 20
                    // means more may follow and a page of, say, 13 means the end, matching the
                    // limit=20 that getConversationHistoryPage sends.
                    hasMore = responseJson.get("has_more").asBoolean();
                } else {
                    // Without a has_more field, infer it from the page size
                    hasMore = messagesArray.size() >= 20; // assumes 20 per page
                }
                
                // The last message ID becomes the first_id of the next page
                if (hasMore && messagesArray.size() > 0) {
                    // The cursor for the next request is the id of the last element in this page.
                    JsonNode lastMessage = messagesArray.get(messagesArray.size() - 1);
                    if (lastMessage.has("id")) {
                        firstMessageId = lastMessage.get("id").asText();
                    }
                }
            }
            
            // Mirrors Dify's shape with a "data" array plus total and pages counts; has_more is
            // always false because the walk has finished.
            Map<String, Object> completeResponse = new HashMap<>();
            completeResponse.put("data", allMessages);
            completeResponse.put("total", allMessages.size());
            completeResponse.put("pages", pageCount);
            completeResponse.put("has_more", false);
            
            String result = objectMapper.writeValueAsString(completeResponse);
            logger.info("\u6210\u529f\u83b7\u53d6\u5b8c\u6574\u5bf9\u8bdd\u5386\u53f2: conversationId={}, \u603b\u6d88\u606f\u6570={}, \u603b\u9875\u6570={}", 
                       conversationId, allMessages.size(), pageCount);
            
            return result;
            
        } catch (Exception e) {
            logger.error("\u8c03\u7528Dify API\u83b7\u53d6\u5b8c\u6574\u5bf9\u8bdd\u5386\u53f2\u5931\u8d25: conversationId={}, user={}", conversationId, user, e);
            // Any parse or serialisation error discards everything collected and returns "{}".
            return "{}";
        }
    }
    
    /**
     * Fetches one page of conversation messages from the Dify API.
     */
    private String getConversationHistoryPage(String conversationId, String user, HospitalWorkflow workflow, String firstMessageId) {
        // Returns the raw Dify body on HTTP 200 and "{}" otherwise. Because the default
        // RestTemplate throws on 4xx and 5xx, those cases reach the catch block rather than the
        // else branch.
        try {
            String url = workflow.getDifyApiUrl() + "/messages";
            
            HttpHeaders headers = new HttpHeaders();
            headers.set("Authorization", "Bearer " + workflow.getDifyApiKey());
            headers.setContentType(MediaType.APPLICATION_JSON);
            
            // Query parameters
            StringBuilder urlWithParams = new StringBuilder(url);
            urlWithParams.append("?conversation_id=").append(conversationId);
            urlWithParams.append("&user=").append(user);
            // The page size of 20 is also the threshold getConversationHistoryFromDify uses when
            // has_more is absent.
            urlWithParams.append("&limit=20");
            
            // Paging parameter
            if (firstMessageId != null && !firstMessageId.trim().isEmpty()) {
                urlWithParams.append("&first_id=").append(firstMessageId);
            }
            
            logger.debug("\u8c03\u7528Dify API\u83b7\u53d6\u5bf9\u8bdd\u5386\u53f2: URL={}", urlWithParams.toString());
            
            // The entity carries only headers, since a GET sends no body.
            HttpEntity<String> entity = new HttpEntity<>(headers);
            ResponseEntity<String> response = restTemplate.exchange(
                urlWithParams.toString(), 
                HttpMethod.GET, 
                entity, 
                String.class
            );
            
            // Any other 2xx code, for example 204, also takes the else branch and yields "{}".
            if (response.getStatusCode() == HttpStatus.OK) {
                String responseBody = response.getBody();
                logger.debug("Dify API\u8fd4\u56de\u5bf9\u8bdd\u5386\u53f2\u6210\u529f: conversationId={}, firstMessageId={}", conversationId, firstMessageId);
                return responseBody;
            } else {
                logger.warn("\u83b7\u53d6Dify\u5bf9\u8bdd\u5386\u53f2\u9875\u5931\u8d25: HTTP {}, conversationId={}, firstMessageId={}", 
                           response.getStatusCode(), conversationId, firstMessageId);
                return "{}";
            }
            
        } catch (Exception e) {
            logger.error("\u8c03\u7528Dify API\u83b7\u53d6\u5bf9\u8bdd\u5386\u53f2\u9875\u5931\u8d25: conversationId={}, user={}, firstMessageId={}", 
                        conversationId, user, firstMessageId, e);
            return "{}";
        }
    }
    
    @Override
    public boolean deleteConversation(String conversationId, String user) {
        // Deletes on Dify first, and ends the local patient session only after Dify confirms. A
        // failed remote delete leaves local state untouched, and an unknown conversation, a
        // missing workflow config or any exception returns false.
        try {
            logger.info("\u5220\u9664\u5bf9\u8bdd: conversationId={}, user={}", conversationId, user);
            
            // 1. Find the patient session by conversationId
            PatientSession patientSession = patientSessionService.findByDifyConversationId(conversationId);
            if (patientSession == null) {
                logger.warn("\u672a\u627e\u5230conversationId\u5bf9\u5e94\u7684\u60a3\u8005\u4f1a\u8bdd: conversationId={}", conversationId);
                return false;
            }
            
            // 2. Take hospitalId and workflowType from the patient session
            String hospitalId = patientSession.getHospitalId();
            String workflowType = patientSession.getWorkflowType();
            
            // 3. Look up the workflow configuration
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(hospitalId, workflowType);
            if (workflow == null) {
                logger.warn("\u672a\u627e\u5230\u5de5\u4f5c\u6d41\u914d\u7f6e: hospitalId={}, workflowType={}", hospitalId, workflowType);
                return false;
            }
            
            // 4. Delete the conversation in Dify
            boolean success = deleteConversationFromDify(conversationId, user, workflow);
            
            // 5. On success, end the local patient session
            if (success && patientSession.getDifyConversationId() != null) {
                // The local session is ended by the Dify conversation ID read back from the found
                // session.
                patientSessionService.endSession(patientSession.getDifyConversationId());
                logger.info("\u5df2\u7ed3\u675f\u672c\u5730\u60a3\u8005\u4f1a\u8bdd: difyConversationId={}", patientSession.getDifyConversationId());
            }
            
            return success;
            
        } catch (Exception e) {
            logger.error("\u5220\u9664\u5bf9\u8bdd\u5931\u8d25: conversationId={}, user={}", conversationId, user, e);
            return false;
        }
    }
    
    /**
     * Deletes a conversation through the Dify API.
     */
    private boolean deleteConversationFromDify(String conversationId, String user, HospitalWorkflow workflow) {
        try {
            // The conversation ID goes into the URL path, and the user goes into the query string
            // below.
            String url = workflow.getDifyApiUrl() + "/conversations/" + conversationId;
            
            HttpHeaders headers = new HttpHeaders();
            headers.set("Authorization", "Bearer " + workflow.getDifyApiKey());
            headers.setContentType(MediaType.APPLICATION_JSON);
            
            StringBuilder urlWithParams = new StringBuilder(url);
            urlWithParams.append("?user=").append(user);
            
            HttpEntity<String> entity = new HttpEntity<>(headers);
            ResponseEntity<String> response = restTemplate.exchange(
                urlWithParams.toString(), 
                HttpMethod.DELETE, 
                entity, 
                String.class
            );
            
            // Both 200 and 204 count as success and other 2xx codes count as failure. 4xx and 5xx
            // replies throw inside exchange and return false from the catch.
            if (response.getStatusCode() == HttpStatus.OK || response.getStatusCode() == HttpStatus.NO_CONTENT) {
                logger.info("\u6210\u529f\u5220\u9664Dify\u5bf9\u8bdd: conversationId={}, user={}", conversationId, user);
                return true;
            } else {
                logger.warn("\u5220\u9664Dify\u5bf9\u8bdd\u5931\u8d25: HTTP {}, conversationId={}", response.getStatusCode(), conversationId);
                return false;
            }
            
        } catch (Exception e) {
            logger.error("\u8c03\u7528Dify API\u5220\u9664\u5bf9\u8bdd\u5931\u8d25: conversationId={}, user={}", conversationId, user, e);
            return false;
        }
    }

    /**
     * Streaming chat request (WebSocket and SSE).
     */
    private void streamChatRequest(DifyChatRequest request, HospitalWorkflow workflow, SseEmitter emitter, WebSocketSession session, Long sessionId) throws Exception {
        // Uses a raw HttpURLConnection so the reply can be read line by line as Dify emits
        // server-sent events. Each event is forwarded to whichever target, emitter or socket, the
        // caller passed as non-null.
        String url = workflow.getDifyApiUrl() + "/chat-messages";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + workflow.getDifyApiKey());
        connection.setRequestProperty("Content-Type", "application/json");
        // Must be set before getOutputStream so the POST can carry a body.
        connection.setDoOutput(true);
        
        // Request body
        Map<String, Object> requestBody = new HashMap<>();
        // inputs is sent as given, even when null, whereas blockingChatRequest substitutes an
        // empty map.
        requestBody.put("inputs", request.getInputs());
        requestBody.put("query", request.getQuery());
        // In streaming mode Dify replies with an event stream of "data: " lines instead of a
        // single JSON object.
        requestBody.put("response_mode", "streaming");
        // A blank ID is left out, so Dify starts a new conversation whose ID is captured further
        // down.
        if (request.getConversationId() != null && !request.getConversationId().trim().isEmpty()) {
            requestBody.put("conversation_id", request.getConversationId());
        }
        requestBody.put("user", request.getUser());
        if (request.getFiles() != null && !request.getFiles().isEmpty()) {
            requestBody.put("files", request.getFiles());
        }
        
        String jsonBody = objectMapper.writeValueAsString(requestBody);
        // The body is written before getResponseCode, which completes the request and blocks until
        // the status line arrives.
        connection.getOutputStream().write(jsonBody.getBytes(StandardCharsets.UTF_8));
        
        int responseCode = connection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            // Read the error response
            String errorResponse = "";
            // getErrorStream can return null when the server sent no error body; the resulting
            // exception falls to the catch, and a fixed fallback text is used instead.
            try (BufferedReader errorReader = new BufferedReader(
                    new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
                StringBuilder errorBuilder = new StringBuilder();
                String line;
                while ((line = errorReader.readLine()) != null) {
                    // Lines are joined without separators, so the error detail stays on one log
                    // line.
                    errorBuilder.append(line);
                }
                errorResponse = errorBuilder.toString();
            } catch (Exception e) {
                errorResponse = "\u65e0\u6cd5\u8bfb\u53d6\u9519\u8bef\u8be6\u60c5";
            }
            
            String errorMsg = String.format("Dify API\u8bf7\u6c42\u5931\u8d25: HTTP %d, URL: %s, \u54cd\u5e94: %s", 
                responseCode, url, errorResponse);
            logger.error(errorMsg);
            // Thrown before any event is forwarded; the callers turn it into an SSE error or a
            // WebSocket error message.
            throw new RuntimeException(errorMsg);
        }
        
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            
            String line;
            boolean conversationIdUpdated = false;
            int messageCount = 0;
            
            logger.info("\u5f00\u59cb\u8bfb\u53d6Dify\u6d41\u5f0f\u54cd\u5e94");
            
            // Only lines starting with "data: " are processed, so blank separator lines and other
            // SSE fields are skipped.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("data: ")) {
                    // Drops the 6-character "data: " prefix, so 'data: {"event":"x"}' becomes
                    // '{"event":"x"}'.
                    String data = line.substring(6);
                    // The "[DONE]" sentinel ends the loop normally, so the emitter is completed
                    // below.
                    if ("[DONE]".equals(data.trim())) {
                        logger.info("Dify\u6d41\u5f0f\u54cd\u5e94\u7ed3\u675f\uff0c\u5171\u5904\u7406{}\u6761\u6d88\u606f", messageCount);
                        break;
                    }
                    
                    // Numbering starts at 1 and counts only data events. The same number labels
                    // each socket send as "dify_" + n and is passed to DifyResponseProcessor.
                    messageCount++;
                    
                    // Log the raw message size
                    int originalSize = data.getBytes(StandardCharsets.UTF_8).length;
                    // The size is counted in UTF-8 bytes rather than characters, so one CJK
                    // character counts as 3 bytes.
                    logger.info("\u6536\u5230Dify\u54cd\u5e94\u6570\u636e #{}: \u957f\u5ea6={} bytes", messageCount, originalSize);
                    
                    // Warn about messages larger than 8 KB
                    if (originalSize > 8192) {
                        // Events over 8192 bytes log only their first 200 characters followed by
                        // "...", and shorter data is logged whole.
                        String preview = data.length() > 200 ? data.substring(0, 200) + "..." : data;
                        logger.warn("\u68c0\u6d4b\u5230\u5927\u6d88\u606f #{}: \u524d200\u5b57\u7b26\u5185\u5bb9={}", messageCount, preview);
                    }
                    
                    // Take the conversation_id from the response for new conversations
                    if (!conversationIdUpdated && sessionId != null && 
                        (request.getConversationId() == null || request.getConversationId().trim().isEmpty())) {
                        
                        logger.debug("\u68c0\u67e5conversation_id\u66f4\u65b0\u6761\u4ef6: conversationIdUpdated={}, sessionId={}, requestConversationId={}", 
                                   conversationIdUpdated, sessionId, request.getConversationId());
                        
                        try {
                            // Runs only while a sessionId is known and the request started a new
                            // conversation. The first event carrying a non-empty conversation_id
                            // is stored, and conversationIdUpdated then skips parsing for every
                            // later event.
                            JsonNode responseJson = objectMapper.readTree(data);
                            logger.debug("\u89e3\u6790Dify\u54cd\u5e94JSON\u6210\u529f\uff0c\u68c0\u67e5conversation_id\u5b57\u6bb5");
                            
                            if (responseJson.has("conversation_id")) {
                                String newConversationId = responseJson.get("conversation_id").asText();
                                logger.info("\u4eceDify\u54cd\u5e94\u4e2d\u63d0\u53d6\u5230conversation_id: {}", newConversationId);
                                
                                if (newConversationId != null && !newConversationId.trim().isEmpty()) {
                                    logger.info("\u68c0\u6d4b\u5230\u65b0\u7684conversation_id: {}, \u5f00\u59cb\u66f4\u65b0sessionId: {}", newConversationId, sessionId);
                                    
                                    // Store the Dify conversationId in the database
                                    patientSessionService.updateDifyConversationId(sessionId, newConversationId);
                                    
                                    // Update the WebSocket session attributes
                                    if (session != null) {
                                        session.getAttributes().put("difyConversationId", newConversationId);
                                        logger.info("WebSocket\u4f1a\u8bdd\u5c5e\u6027\u5df2\u66f4\u65b0: difyConversationId={}", newConversationId);
                                    }
                                    
                                    // Set only after the database write returns; if that write
                                    // throws, the catch below logs it and the next event tries
                                    // again.
                                    conversationIdUpdated = true;
                                    logger.info("conversation_id\u66f4\u65b0\u5b8c\u6210: sessionId={}, conversationId={}", sessionId, newConversationId);
                                } else {
                                    logger.warn("conversation_id\u4e3a\u7a7a\u6216null: '{}'", newConversationId);
                                }
                            } else {
                                logger.debug("Dify\u54cd\u5e94\u4e2d\u672a\u5305\u542bconversation_id\u5b57\u6bb5\uff0c\u54cd\u5e94\u5185\u5bb9\u524d100\u5b57\u7b26: {}", 
                                           data.length() > 100 ? data.substring(0, 100) : data);
                            }
                        } catch (Exception e) {
                            // A parse failure does not stop streaming, and the event is still
                            // forwarded below.
                            logger.error("\u89e3\u6790conversation_id\u5931\u8d25: sessionId={}, \u54cd\u5e94\u6570\u636e: {}", sessionId, 
                                       data.length() > 200 ? data.substring(0, 200) + "..." : data, e);
                        }
                    } else if (conversationIdUpdated) {
                        logger.debug("conversation_id\u5df2\u66f4\u65b0\uff0c\u8df3\u8fc7\u68c0\u67e5");
                    } else if (sessionId == null) {
                        // With sessionId null, which is always the case on the SSE path, this
                        // warning is logged once for every event.
                        logger.warn("sessionId\u4e3anull\uff0c\u65e0\u6cd5\u66f4\u65b0conversation_id");
                    } else if (request.getConversationId() != null && !request.getConversationId().trim().isEmpty()) {
                        logger.debug("\u8bf7\u6c42\u5df2\u5305\u542bconversationId: {}\uff0c\u8df3\u8fc7\u66f4\u65b0", request.getConversationId());
                    } else {
                        logger.warn("\u672a\u77e5\u539f\u56e0\u8df3\u8fc7conversation_id\u66f4\u65b0: conversationIdUpdated={}, sessionId={}, requestConversationId='{}'", 
                                   conversationIdUpdated, sessionId, request.getConversationId());
                    }
                    
                    // Preprocess the Dify response
                    String processedData = DifyResponseProcessor.processDifyResponse(data, messageCount);
                    // The sizes are compared only to log when DifyResponseProcessor changed the
                    // payload.
                    int processedSize = processedData.getBytes(StandardCharsets.UTF_8).length;
                    
                    if (processedSize != originalSize) {
                        logger.info("Dify\u54cd\u5e94 #{} \u9884\u5904\u7406\u5b8c\u6210: {}bytes -> {}bytes", 
                                   messageCount, originalSize, processedSize);
                    }
                    
                    // Forward to the client
                    if (emitter != null) {
                        // Each SSE event carries the processed string. If the client has gone,
                        // send throws and the outer catch completes the emitter with the error.
                        emitter.send(SseEmitter.event().data(processedData));
                    }
                    if (session != null && session.isOpen()) {
                        // A failed socket send stops reading the Dify stream, so the remaining
                        // events are never forwarded.
                        boolean sendSuccess = UltraSafeMessageSender.ultraSafeSend(session, processedData, "dify_" + messageCount);
                        if (!sendSuccess) {
                            logger.error("\u6d88\u606f #{} \u53d1\u9001\u5931\u8d25\uff0c\u505c\u6b62\u540e\u7eed\u6d88\u606f\u53d1\u9001", messageCount);
                            break;
                        }
                    } else if (session != null) {
                        // A socket that closed mid-stream also ends the loop rather than reading
                        // on.
                        logger.warn("WebSocket\u4f1a\u8bdd\u5df2\u5173\u95ed\uff0c\u65e0\u6cd5\u53d1\u9001\u6d88\u606f #{}", messageCount);
                        break;
                    }
                }
            }
            
            // Reached after "[DONE]", at the end of the stream, or after a break.
            if (emitter != null) {
                emitter.complete();
            }
        } catch (Exception e) {
            // Completes the SSE emitter with the error, then rethrows so the async wrapper in
            // chatWithDify logs the failure and, for WebSocket, reports it.
            logger.error("\u6d41\u5f0f\u54cd\u5e94\u5904\u7406\u5931\u8d25", e);
            if (emitter != null) {
                emitter.completeWithError(e);
            }
            throw e;
        }
    }
    
    /**
     * Blocking chat request.
     */
    private String blockingChatRequest(DifyChatRequest request, HospitalWorkflow workflow) throws Exception {
        // Sends the same request fields as streaming but in blocking mode: Dify returns one JSON
        // object, and only its "answer" field is read.
        String url = workflow.getDifyApiUrl() + "/chat-messages";
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + workflow.getDifyApiKey());
        headers.setContentType(MediaType.APPLICATION_JSON);
        
        Map<String, Object> requestBody = new HashMap<>();
        // A null inputs value is replaced by an empty map.
        requestBody.put("inputs", request.getInputs() != null ? request.getInputs() : new HashMap<>());
        requestBody.put("query", request.getQuery());
        requestBody.put("response_mode", "blocking");
        if (request.getConversationId() != null && !request.getConversationId().trim().isEmpty()) {
            requestBody.put("conversation_id", request.getConversationId());
        }
        requestBody.put("user", request.getUser());
        if (request.getFiles() != null && !request.getFiles().isEmpty()) {
            requestBody.put("files", request.getFiles());
        }
        
        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
        // Under the default error handler, non-2xx replies throw inside postForEntity.
        ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);
        
        // A 2xx code other than 200 skips this branch and reaches the throw below.
        if (response.getStatusCode() == HttpStatus.OK) {
            JsonNode jsonNode = objectMapper.readTree(response.getBody());
            return jsonNode.get("answer").asText();
        }
        
        throw new RuntimeException("Dify API\u8bf7\u6c42\u5931\u8d25: " + response.getStatusCode());
    }
    
    /**
     * Sends an error message to the WebSocket client.
     */
    private void sendErrorMessage(WebSocketSession session, String message) {
        // Delegates building and sending the error frame to UltraSafeMessageSender.
        UltraSafeMessageSender.sendError(session, message);
    }
    
    @Override
    public String getConversationHistoryWithTTS(String conversationId, String user, String hospitalId, String workflowType) {
        // Like getConversationHistory, except hospital and workflow come from the caller rather
        // than from a stored patient session; the newest page is then merged with cached audio.
        try {
            logger.info("\u83b7\u53d6\u5bf9\u8bdd\u5386\u53f2\u5e76\u5408\u5e76TTS\u7f13\u5b58: conversationId={}, user={}, hospitalId={}, workflowType={}", 
                       conversationId, user, hospitalId, workflowType);
            
            // 1. Look up the workflow configuration
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(hospitalId, workflowType);
            if (workflow == null) {
                logger.warn("\u672a\u627e\u5230\u5de5\u4f5c\u6d41\u914d\u7f6e: hospitalId={}, workflowType={}", hospitalId, workflowType);
                return "{}";
            }
            
            // 2. Fetch history from Dify without firstMessageId (latest messages)
            String historyResponse = getConversationHistoryPage(conversationId, user, workflow, null);
            
            // 3. Merge in cached audio
            return mergeHistoryWithTTS(historyResponse, hospitalId, workflowType);
            
        } catch (Exception e) {
            logger.error("\u83b7\u53d6\u5bf9\u8bdd\u5386\u53f2\u5e76\u5408\u5e76TTS\u7f13\u5b58\u5931\u8d25: conversationId={}, user={}, hospitalId={}, workflowType={}", 
                        conversationId, user, hospitalId, workflowType, e);
            return "{}";
        }
    }
    
    @Override
    public String getConversationHistoryMoreWithTTS(String conversationId, String user, String firstMessageId, String hospitalId, String workflowType) {
        // Cursor-based variant of getConversationHistoryWithTTS that fetches the page before
        // firstMessageId, then merges audio the same way.
        try {
            logger.info("\u83b7\u53d6\u66f4\u591a\u5bf9\u8bdd\u5386\u53f2\u5e76\u5408\u5e76TTS\u7f13\u5b58: conversationId={}, user={}, firstMessageId={}, hospitalId={}, workflowType={}", 
                       conversationId, user, firstMessageId, hospitalId, workflowType);
            
            // 1. Look up the workflow configuration
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(hospitalId, workflowType);
            if (workflow == null) {
                logger.warn("\u672a\u627e\u5230\u5de5\u4f5c\u6d41\u914d\u7f6e: hospitalId={}, workflowType={}", hospitalId, workflowType);
                return "{}";
            }
            
            // 2. Fetch older history from Dify starting at firstMessageId
            String historyResponse = getConversationHistoryPage(conversationId, user, workflow, firstMessageId);
            
            // 3. Merge in cached audio
            return mergeHistoryWithTTS(historyResponse, hospitalId, workflowType);
            
        } catch (Exception e) {
            logger.error("\u83b7\u53d6\u66f4\u591a\u5bf9\u8bdd\u5386\u53f2\u5e76\u5408\u5e76TTS\u7f13\u5b58\u5931\u8d25: conversationId={}, user={}, firstMessageId={}, hospitalId={}, workflowType={}", 
                        conversationId, user, firstMessageId, hospitalId, workflowType, e);
            return "{}";
        }
    }
    
    /**
     * Merges history messages with cached TTS and STT audio information.
     */
    private String mergeHistoryWithTTS(String historyResponse, String hospitalId, String workflowType) {
        // Copies each message and adds answer audio from the TTS cache, matched by message ID,
        // answer text, hospital and workflow. It adds question audio from the STT cache, matched
        // by message ID only. Every copied message gets both hasAudio and hasSTTAudio flags.
        try {
            // null or "{}" is passed straight back so callers keep the same empty marker.
            if (historyResponse == null || "{}".equals(historyResponse)) {
                return historyResponse;
            }
            
            JsonNode responseJson = objectMapper.readTree(historyResponse);
            
            // A reply without a data array is returned unchanged and gets no flags.
            if (!responseJson.has("data") || !responseJson.get("data").isArray()) {
                return historyResponse;
            }
            
            JsonNode messagesArray = responseJson.get("data");
            List<JsonNode> updatedMessages = new ArrayList<>();
            
            for (JsonNode message : messagesArray) {
                // deepCopy leaves the parsed reply untouched. The cast to ObjectNode expects each
                // element to be a JSON object; otherwise a ClassCastException sends the unmerged
                // reply back through the catch.
                ObjectNode updatedMessage = message.deepCopy();
                
                // Answer audio from the TTS cache
                if (message.has("id") && message.has("answer")) {
                    String messageId = message.get("id").asText();
                    String answerText = message.get("answer").asText();
                    
                    // Besides the message ID, the lookup receives the answer text plus the
                    // hospital and workflow from the caller.
                    TTSAudioCache cachedAudio = ttsCacheService.findCachedAudio(messageId, answerText, hospitalId, workflowType);
                    
                    if (cachedAudio != null) {
                        updatedMessage.put("audioUrl", cachedAudio.getOssUrl());
                        updatedMessage.put("duration", cachedAudio.getDuration());
                        updatedMessage.put("hasAudio", true);
                        updatedMessage.put("audioType", "tts");
                        logger.debug("\u4e3a\u6d88\u606f {} \u6dfb\u52a0TTS\u97f3\u9891: {}, \u65f6\u957f: {}s", messageId, cachedAudio.getOssUrl(), cachedAudio.getDuration());
                    } else {
                        updatedMessage.put("hasAudio", false);
                    }
                } else {
                    // A message lacking id or answer still gets hasAudio false, so every output
                    // element carries the flag.
                    updatedMessage.put("hasAudio", false);
                }
                
                // Query audio from the STT voice cache
                if (message.has("id") && message.has("query")) {
                    String messageId = message.get("id").asText();
                    
                    // Unlike the TTS lookup, the STT lookup is keyed by the message ID alone.
                    STTVoiceCache sttCache = sttVoiceCacheService.findByDifyMessageId(messageId);
                    
                    if (sttCache != null) {
                        updatedMessage.put("sttAudioUrl", sttCache.getAudioUrl());
                        updatedMessage.put("sttDuration", sttCache.getDuration());
                        updatedMessage.put("hasSTTAudio", true);
                        // Keep audioType "tts" when the answer already has TTS audio
                        if (!updatedMessage.path("hasAudio").asBoolean()) {
                            // If both answer and question audio are found, audioType stays "tts";
                            // if only question audio is found, it becomes "stt"; if neither is
                            // found, no audioType field is added.
                            updatedMessage.put("audioType", "stt");
                        }
                        logger.debug("\u4e3a\u6d88\u606f {} \u6dfb\u52a0STT\u97f3\u9891: {}, \u65f6\u957f: {}s", messageId, sttCache.getAudioUrl(), sttCache.getDuration());
                    } else {
                        updatedMessage.put("hasSTTAudio", false);
                    }
                } else {
                    updatedMessage.put("hasSTTAudio", false);
                }
                
                updatedMessages.add(updatedMessage);
            }
            
            ObjectNode newResponse = objectMapper.createObjectNode();
            // The reply is rebuilt from scratch, so only data, has_more and limit carry over and
            // any other top-level fields of the Dify reply are dropped.
            newResponse.set("data", objectMapper.valueToTree(updatedMessages));
            
            // Copy paging fields
            if (responseJson.has("has_more")) {
                // has_more is copied as a boolean and limit as an int, whatever their original
                // JSON types.
                newResponse.put("has_more", responseJson.get("has_more").asBoolean());
            }
            if (responseJson.has("limit")) {
                newResponse.put("limit", responseJson.get("limit").asInt());
            }
            
            String result = objectMapper.writeValueAsString(newResponse);
            logger.info("TTS\u548cSTT\u7f13\u5b58\u5408\u5e76\u5b8c\u6210: \u5904\u7406\u4e86 {} \u6761\u6d88\u606f", updatedMessages.size());
            
            return result;
            
        } catch (Exception e) {
            logger.error("\u5408\u5e76TTS\u548cSTT\u7f13\u5b58\u5931\u8d25", e);
            // Any failure returns the unmerged reply, so the caller still receives the history
            // without audio fields.
            return historyResponse;
        }
    }
}
