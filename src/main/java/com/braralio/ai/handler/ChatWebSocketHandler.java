/*
 * Connects patient WebSocket clients to a chat workflow backend. On connect it reads the
 * patientId, organid and workflowType handshake headers and gets a PatientSession from
 * patientSessionService. It copies that session's ids into the socket's attributes and registers
 * the socket in a shared map keyed by patientId. Each incoming text frame is parsed as JSON and
 * routed by its type field to the chat, history, TTS or heartbeat handler, and these handlers read
 * the stored attributes back, so they rely on the connect step having filled them. Chat frames
 * become a DifyChatRequest, which is handed together with the socket to difyService; this class
 * writes no chat reply itself. A scheduled task pings every open socket in the map, and closing a
 * socket removes its map entry only if that entry still points to it.
 */
package com.braralio.ai.handler;

import com.braralio.ai.model.ChatMessage;
import com.braralio.ai.model.DifyChatRequest;
import com.braralio.ai.model.PatientSession;
import com.braralio.ai.service.ChatService;
import com.braralio.ai.service.MultiWorkflowDifyService;
import com.braralio.ai.service.PatientSessionService;
import com.braralio.ai.util.NumericIdGenerator;
import com.braralio.ai.util.UltraSafeMessageSender;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.PingMessage;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class ChatWebSocketHandler extends TextWebSocketHandler {

    private static final Logger logger = LoggerFactory.getLogger(ChatWebSocketHandler.class);

    private final ChatService chatService;
    /**
     * Receives each chat request together with the live socket it came from.
     */
    private final MultiWorkflowDifyService difyService;
    private final PatientSessionService patientSessionService;

    // 存储所有活跃的WebSocket连接，key为patientId
    private static ConcurrentHashMap<String, WebSocketSession> sessions = new ConcurrentHashMap<>();

    /**
     * One shared instance serves all connections; Jackson's ObjectMapper can read and write
     * concurrently once configured.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public ChatWebSocketHandler(ChatService chatService, MultiWorkflowDifyService difyService, PatientSessionService patientSessionService) {
        this.chatService = chatService;
        this.difyService = difyService;
        this.patientSessionService = patientSessionService;
    }

    /**
     * Validation happens in a fixed order. A missing patientId or organid closes the socket with
     * BAD_DATA before any service call is made. A null session, a null id or a blank difyUserId
     * from the service closes it with SERVER_ERROR. In each of these cases the method returns
     * before the socket is added to the sessions map.
     */
    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        // 1. 从握手请求头部获取 patientId、organid 和 workflowType
        String patientId = getHeaderValue(session, "patientId");
        String hospitalId = getHeaderValue(session, "organid");
        String workflowType = getHeaderValue(session, "workflowType");

        // The trim() check means a header made only of spaces counts as missing.
        if (patientId == null || patientId.trim().isEmpty()) {
            logger.error("WebSocket连接缺少patientId header");
            session.close(CloseStatus.BAD_DATA.withReason("缺少patientId参数"));
            return;
        }

        if (hospitalId == null || hospitalId.trim().isEmpty()) {
            logger.error("WebSocket连接缺少organId header");
            session.close(CloseStatus.BAD_DATA.withReason("缺少organId参数"));
            return;
        }

        // 如果工作流类型为空，使用默认值
        if (workflowType == null || workflowType.trim().isEmpty()) {
            // Any absent or blank workflowType becomes general, so the value stored in the
            // attributes and echoed to the client is never empty.
            workflowType = "general";
        }

        // Everything from the service call through the confirmation frame sits in one try block.
        // Any exception, including a failed send of the welcome frame after the socket is
        // registered, closes the socket with SERVER_ERROR.
        try {
            // 2. 获取或创建患者会话
            PatientSession patientSession = patientSessionService.getOrCreateSession(
                    patientId,
                    hospitalId,
                    workflowType
            );

            if (patientSession == null) {
                logger.error("创建患者会话失败: patientId={}, hospitalId={}, workflowType={}",
                        patientId, hospitalId, workflowType);
                session.close(CloseStatus.SERVER_ERROR.withReason("创建患者会话失败"));
                return;
            }

            // 验证会话ID是否正确
            if (patientSession.getId() == null) {
                logger.error("患者会话ID为空: patientId={}, hospitalId={}", patientId, hospitalId);
                session.close(CloseStatus.SERVER_ERROR.withReason("会话数据异常"));
                return;
            }

            // 验证DifyUserId是否正确
            if (patientSession.getDifyUserId() == null || patientSession.getDifyUserId().trim().isEmpty()) {
                logger.error("DifyUserId为空: patientId={}, hospitalId={}, sessionId={}",
                        patientId, hospitalId, patientSession.getId());
                session.close(CloseStatus.SERVER_ERROR.withReason("会话数据异常"));
                return;
            }

            // 3. 将 WebSocketSession 与会话信息关联起来
            session.getAttributes().put("patientId", patientId);
            session.getAttributes().put("hospitalId", hospitalId);
            session.getAttributes().put("workflowType", workflowType);
            session.getAttributes().put("sessionId", patientSession.getId());
            session.getAttributes().put("difyUserId", patientSession.getDifyUserId());
            // A missing conversation id is stored as an empty string, which handleChatMessage
            // passes on as the conversation id of the first request. The confirmation frame below
            // uses the raw value, so the client may receive null there.
            session.getAttributes().put("difyConversationId",
                    patientSession.getDifyConversationId() != null ? patientSession.getDifyConversationId() : "");
            // Registration happens only after every attribute is set. A second connection with the
            // same patientId replaces the earlier socket in the map, and this line does not close
            // the earlier one.
            sessions.put(patientId, session);

            logger.info("WebSocket连接已建立: patientId={}, hospitalId={}, workflowType={}, sessionId={}, difyUserId={}, difyConversationId={}",
                    patientId, hospitalId, workflowType, patientSession.getId(),
                    patientSession.getDifyUserId(), patientSession.getDifyConversationId());

            // 发送连接成功消息
            Map<String, Object> response = new HashMap<>();
            response.put("type", "connection_established");
            response.put("message", "WebSocket连接已建立");
            response.put("patientId", patientId);
            response.put("hospitalId", hospitalId);
            response.put("workflowType", workflowType);
            response.put("sessionId", patientSession.getId());
            response.put("difyUserId", patientSession.getDifyUserId());
            response.put("difyConversationId", patientSession.getDifyConversationId());
            response.put("timestamp", System.currentTimeMillis());
            session.sendMessage(new TextMessage(objectMapper.writeValueAsString(response)));

        } catch (Exception e) {
            logger.error("建立WebSocket连接失败: patientId={}, hospitalId={}", patientId, hospitalId, e);
            try {
                session.close(CloseStatus.SERVER_ERROR.withReason("连接建立失败"));
            } catch (Exception closeException) {
                logger.error("关闭WebSocket连接失败: patientId={}", patientId, closeException);
            }
            return;
        }
    }

    /**
     * Frames are dispatched on their JSON type field, which defaults to chat when absent, so a
     * frame with only content is treated as a chat message. Invalid JSON, or any exception thrown
     * by a handler, is caught here and answered with a generic error frame. Unknown types are only
     * logged and get no reply.
     */
    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
        String payload = message.getPayload();
        logger.info("收到WebSocket消息: patientId={}, payload={}",
                session.getAttributes().get("patientId"), payload);

        try {
            // Both ids are cast from attributes set at connect time and are null if that setup did
            // not store them.
            String patientId = (String) session.getAttributes().get("patientId");
            String hospitalId = (String) session.getAttributes().get("hospitalId");

            // 解析消息类型
            JsonNode messageNode = objectMapper.readTree(payload);
            String messageType = messageNode.has("type") ? messageNode.get("type").asText() : "chat";

            if ("chat".equals(messageType)) {
                // 处理聊天消息
                handleChatMessage(session, messageNode, patientId, hospitalId);
            } else if ("get_history".equals(messageType)) {
                // 处理获取聊天历史请求
                handleGetHistory(session, messageNode, patientId, hospitalId);
            } else if ("tts_request".equals(messageType)) {
                // 处理TTS请求
                handleTTSRequest(session, messageNode, patientId);
            } else if ("heartbeat".equals(messageType)) {
                // 处理心跳消息
                handleHeartbeat(session, messageNode, patientId);
            } else {
                logger.warn("未知的消息类型: {}", messageType);
            }

        } catch (Exception e) {
            logger.error("处理WebSocket消息时发生异常: patientId={}",
                    session.getAttributes().get("patientId"), e);
            // 发送错误消息给客户端
            sendErrorMessage(session, "处理消息时发生错误，请稍后重试");
        }
    }

    /**
     * Builds one DifyChatRequest from the frame plus the ids saved at connect time. Content
     * defaults to empty and is rejected when blank, unless messageType is image, so an image frame
     * without text goes on with an empty query. Example: content "", messageType image, images
     * [{url:u}] yields inputs {image_url:[{type:image, transfer_method:remote_url,
     * remote_url:u}]}.
     */
    private void handleChatMessage(WebSocketSession session, JsonNode messageNode, String patientId, String hospitalId) throws Exception {
        String content = messageNode.has("content") ? messageNode.get("content").asText() : "";
        String messageType = messageNode.has("messageType") ? messageNode.get("messageType").asText() : "text";

        // 验证消息内容
        if (content.trim().isEmpty() && !"image".equals(messageType)) {
            sendErrorMessage(session, "消息内容不能为空");
            return;
        }

        // 从Session属性获取会话信息
        String workflowType = (String) session.getAttributes().get("workflowType");
        String difyUserId = (String) session.getAttributes().get("difyUserId");
        String difyConversationId = (String) session.getAttributes().get("difyConversationId");
        Long sessionId = (Long) session.getAttributes().get("sessionId");

        logger.info("处理聊天消息: patientId={}, hospitalId={}, workflowType={}, difyConversationId={}, messageType={}, content={}",
                patientId, hospitalId, workflowType, difyConversationId, messageType, content);

        // 创建Dify聊天请求
        DifyChatRequest difyRequest = new DifyChatRequest();
        difyRequest.setQuery(content);
        difyRequest.setUser(difyUserId);  // 使用从会话中获取的Dify用户ID
        difyRequest.setConversationId(difyConversationId);  // 使用从会话中获取的Dify会话ID
        difyRequest.setHospitalId(hospitalId);
        difyRequest.setWorkflowType(workflowType);

        // 解析前端传来的inputs字段
        if (messageNode.has("inputs") && messageNode.get("inputs").isObject()) {
            try {
                JsonNode inputsNode = messageNode.get("inputs");
                Map<String, Object> inputs = new HashMap<>();

                // 将JsonNode转换为Map
                inputsNode.fields().forEachRemaining(entry -> {
                    inputs.put(entry.getKey(), objectMapper.convertValue(entry.getValue(), Object.class));
                });

                difyRequest.setInputs(inputs);
                logger.debug("从消息中解析inputs字段: {}", inputs);
            } catch (Exception e) {
                logger.warn("解析消息中的inputs字段失败", e);
            }
        }

        // 如果是图片消息，处理图片信息
        if ("image".equals(messageType) && messageNode.has("images")) {
            try {
                JsonNode imagesNode = messageNode.get("images");
                if (imagesNode.isArray() && imagesNode.size() > 0) {
                    // 获取第一张图片的URL（只处理单张图片）
                    JsonNode firstImage = imagesNode.get(0);
                    String imageUrl = firstImage.has("url") ? firstImage.get("url").asText() : "";

                    if (!imageUrl.trim().isEmpty()) {
                        // 构建Dify的文件对象格式
                        Map<String, Object> imageInfo = new HashMap<>();
                        imageInfo.put("type", "image");
                        imageInfo.put("transfer_method", "remote_url");
                        imageInfo.put("remote_url", imageUrl);

                        // 将图片信息放入inputs字段
                        List<Map<String, Object>> imageList = new ArrayList<>();
                        imageList.add(imageInfo);

                        Map<String, Object> inputs = difyRequest.getInputs();
                        // Falls back to a new map when the frame carried no usable inputs object.
                        if (inputs == null) {
                            inputs = new HashMap<>();
                        }
                        inputs.put("image_url", imageList);
                        difyRequest.setInputs(inputs);

                        logger.info("设置图片信息到inputs字段: image_url=[{type=image, transfer_method=remote_url, remote_url={}}]", imageUrl);
                    }
                }
            } catch (Exception e) {
                logger.error("处理图片消息失败", e);
                sendErrorMessage(session, "处理图片消息失败: " + e.getMessage());
                return;
            }
        }

        // 调用Dify服务进行聊天
        difyService.chatWithDify(difyRequest, session);

        // This condition marks the first message of a conversation: no stored conversation id yet,
        // but a known session id. The branch only logs.
        if ((difyConversationId == null || difyConversationId.isEmpty()) && sessionId != null) {
            logger.info("新会话的第一条消息，等待Dify返回conversationId进行更新");
        }
    }

    /**
     * The userId parameter receives the socket's patientId attribute. A conversation id is
     * required and is served only when patientSessionService finds a session owning it whose
     * patientId and hospitalId both match this socket. An unknown id and a mismatch produce the
     * same error frame.
     */
    private void handleGetHistory(WebSocketSession session, JsonNode messageNode, String userId, String hospitalId) throws Exception {
        // 从前端获取对话ID
        String conversationId = messageNode.has("conversationId") ? messageNode.get("conversationId").asText() : null;

        if (conversationId == null || conversationId.trim().isEmpty()) {
            sendErrorMessage(session, "对话ID不能为空");
            return;
        }

        logger.info("获取聊天历史: userId={}, hospitalId={}, conversationId={}", userId, hospitalId, conversationId);

        // 只能查看本人在本医院的对话
        PatientSession owner = patientSessionService.findByDifyConversationId(conversationId);
        // userId and hospitalId are dereferenced directly. If the attributes are absent, the
        // resulting exception reaches the catch in handleTextMessage.
        if (owner == null || !userId.equals(owner.getPatientId()) || !hospitalId.equals(owner.getHospitalId())) {
            logger.warn("无权查看该对话: userId={}, hospitalId={}, conversationId={}", userId, hospitalId, conversationId);
            sendErrorMessage(session, "无权查看该对话");
            return;
        }

        // Unlike the other replies, this one is sent through UltraSafeMessageSender.ultraSafeSend
        // with a label. A false return becomes an error frame. Exceptions from fetching or
        // serializing the history land in the catch below.
        try {
            // 获取聊天记录
            List<ChatMessage> chatHistory =
                    chatService.getChatRecords(conversationId);

            Map<String, Object> response = new HashMap<>();
            response.put("type", "chat_history");
            response.put("conversationId", conversationId);
            response.put("messages", chatHistory);
            response.put("timestamp", System.currentTimeMillis());

            String responseJson = objectMapper.writeValueAsString(response);

            // 使用超安全发送方式
            boolean sendSuccess = UltraSafeMessageSender.ultraSafeSend(session, responseJson, "chat_history");

            if (sendSuccess) {
                logger.info("发送聊天历史成功: userId={}, conversationId={}, 消息数量={}", userId, conversationId, chatHistory.size());
            } else {
                logger.error("发送聊天历史失败: userId={}, conversationId={}", userId, conversationId);
                sendErrorMessage(session, "发送聊天历史失败");
            }

        } catch (Exception e) {
            logger.error("获取聊天历史失败: userId={}, conversationId={}", userId, conversationId, e);
            sendErrorMessage(session, "获取聊天历史失败");
        }
    }


    /**
     * Rejects blank text, then answers with a single tts_processing acknowledgement frame; this
     * handler sends nothing else.
     */
    private void handleTTSRequest(WebSocketSession session, JsonNode messageNode, String userId) throws Exception {
        String text = messageNode.has("text") ? messageNode.get("text").asText() : "";

        if (text.trim().isEmpty()) {
            sendErrorMessage(session, "TTS文本不能为空");
            return;
        }

        logger.info("处理TTS请求: userId={}, text={}", userId, text);

        try {
            // 发送TTS处理中消息
            Map<String, Object> response = new HashMap<>();
            response.put("type", "tts_processing");
            response.put("message", "正在处理语音合成");
            response.put("timestamp", System.currentTimeMillis());
            session.sendMessage(new TextMessage(objectMapper.writeValueAsString(response)));

            logger.info("TTS请求处理中: userId={}", userId);

        } catch (Exception e) {
            logger.error("处理TTS请求失败: userId={}", userId, e);
            sendErrorMessage(session, "语音合成失败");
        }
    }

    /**
     * 处理心跳消息
     */
    private void handleHeartbeat(WebSocketSession session, JsonNode messageNode, String userId) throws Exception {
        // This is an application-level heartbeat, separate from the protocol Ping frames sent by
        // sendPingMessages. A failed reply is logged only, with no error frame.
        logger.debug("收到心跳消息: userId={}", userId);

        try {
            // 发送心跳响应
            Map<String, Object> response = new HashMap<>();
            response.put("type", "heartbeat_response");
            response.put("timestamp", System.currentTimeMillis());

            // 如果客户端发送了时间戳，原样回传
            if (messageNode.has("timestamp")) {
                // asLong yields 0 for non-numeric text, so a timestamp of "abc" comes back as 0
                // while "123" comes back as 123.
                response.put("client_timestamp", messageNode.get("timestamp").asLong());
            }

            session.sendMessage(new TextMessage(objectMapper.writeValueAsString(response)));

        } catch (Exception e) {
            logger.error("处理心跳消息失败: userId={}", userId, e);
        }
    }

    /**
     * Every error reply has the same shape: type error, message, timestamp. Send failures are
     * logged and swallowed, so callers inside catch blocks cannot throw again from here.
     */
    private void sendErrorMessage(WebSocketSession session, String errorMessage) {
        try {
            Map<String, Object> response = new HashMap<>();
            response.put("type", "error");
            response.put("message", errorMessage);
            response.put("timestamp", System.currentTimeMillis());
            session.sendMessage(new TextMessage(objectMapper.writeValueAsString(response)));
        } catch (Exception e) {
            logger.error("发送错误消息失败", e);
        }
    }

    /**
     * Assembles a ChatMessage with two generated ids, a numeric id from generate9NumericId and a
     * separate viewId, and sets the creation time to now. delivered is preset to 1 and status to
     * 0. The conversation id goes into the field named conversionId.
     */
    private ChatMessage createChatMessage(String fromUser, String toUser, String content, String msgType, String conversationId, String hospitalId) {
        ChatMessage message = new ChatMessage();

        // 1. 系统级主键ID（9位数字）
        message.setId(NumericIdGenerator.generate9NumericId());

        // 2. 展示用业务ID
        message.setViewId(NumericIdGenerator.generateViewId());

        message.setFromUser(fromUser);
        message.setToUser(toUser);
        message.setMessage(content);
        message.setMsgType(msgType);
        message.setConversionId(conversationId);
        message.setHospitalId(hospitalId);
        message.setCreateTime(new Date());
        message.setDelivered(1); // 默认已送达
        message.setStatus(0); // 默认正常状态
        return message;
    }

    /**
     * Only logs. It neither closes the socket nor removes it from the map, leaving that to
     * afterConnectionClosed. The size warning fires when the exception text contains too big,
     * buffer or 1009 anywhere.
     */
    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        String userId = (String) session.getAttributes().get("patientId");
        String hospitalId = (String) session.getAttributes().get("hospitalId");
        
        logger.error("WebSocket传输错误: userId={}, hospitalId={}, error={}", 
                userId, hospitalId, exception.getMessage(), exception);
        
        // 检查是否是消息过大错误
        if (exception.getMessage() != null && 
            (exception.getMessage().contains("too big") || 
             exception.getMessage().contains("buffer") ||
             exception.getMessage().contains("1009"))) {
            logger.warn("检测到消息过大错误，建议检查消息分片机制: userId={}", userId);
        }
    }

    /**
     * The two-argument remove deletes the entry only if it still maps to this socket. Closing an
     * older connection for a patientId therefore does not evict a newer socket that replaced it.
     * Sockets closed before their attributes were set have no patientId and are skipped.
     */
    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) throws Exception {
        // 连接表以patientId为key
        String userId = (String) session.getAttributes().get("patientId");
        String hospitalId = (String) session.getAttributes().get("hospitalId");
        
        if (userId != null) {
            sessions.remove(userId, session);
            logger.info("WebSocket连接关闭: userId={}, hospitalId={}, sessionId={}, status={}", 
                    userId, hospitalId, session.getId(), status);
            
            // 检查是否是1009错误
            if (status.equalsCode(CloseStatus.TOO_BIG_TO_PROCESS)) {
                // Reached when the close code equals TOO_BIG_TO_PROCESS (1009), whatever the
                // reason text says.
                logger.error("检测到1009错误 - 消息过大: userId={}, 原因={}", userId, status.getReason());
                logger.error("建议检查: 1) 缓冲区配置是否生效 2) 消息分片是否正常工作 3) Dify响应大小");
            }
        }
    }

    /**
     * Returns the first value of the named handshake header, or null when it is absent or when
     * reading the headers throws. Callers therefore treat a read error the same as a missing
     * header.
     */
    private String getHeaderValue(WebSocketSession session, String headerName) {
        try {
            return session.getHandshakeHeaders().getFirst(headerName);
        } catch (Exception e) {
            logger.error("获取header值失败: headerName={}", headerName, e);
            return null;
        }
    }

    /**
     * 定时向所有连接发送心跳 Ping 消息，保持长连接活跃
     */
    @Scheduled(fixedRate = 30000)
    public void sendPingMessages() {
        // fixedRate 30000 runs this every 30 seconds. Iterating the ConcurrentHashMap directly
        // tolerates connections being added or removed during the loop. Closed sockets still in
        // the map are skipped, and a failed send is logged without removing the entry.
        for (WebSocketSession session : sessions.values()) {
            if (session.isOpen()) {
                try {
                    session.sendMessage(new PingMessage());
                } catch (Exception e) {
                    logger.error("发送心跳 Ping 消息失败: sessionId={}", session.getId(), e);
                }
            }
        }
    }
}
