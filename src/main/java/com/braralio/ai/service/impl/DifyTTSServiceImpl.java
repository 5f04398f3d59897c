/*
 * Converts text to audio and audio to text by calling a per-hospital remote speech endpoint over
 * HttpURLConnection. Each conversion first looks up the workflow configuration for the hospital ID
 * and workflow type through HospitalWorkflowService, appends a fixed path to its base URL and
 * authenticates with a bearer key. Text-to-speech sends a JSON body and hands back the live
 * response stream, while speech-to-text builds a multipart body by hand from Base64 audio and
 * returns the response body as a string. Non-200 replies are read through readErrorResponse and
 * raised as RuntimeExceptions. The two availability checks only test that a configuration with a
 * URL and a key exists, without contacting the endpoint.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.model.DifySTTRequest;
import com.braralio.ai.model.DifyTTSRequest;
import com.braralio.ai.model.HospitalWorkflow;
import com.braralio.ai.service.DifyTTSService;
import com.braralio.ai.service.HospitalWorkflowService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DifyTTSServiceImpl implements DifyTTSService {
    
    private static final Logger logger = LoggerFactory.getLogger(DifyTTSServiceImpl.class);
    
    @Autowired
    private HospitalWorkflowService hospitalWorkflowService;
    
    /**
     * One mapper is shared by all calls of this singleton bean; it is only used to serialise a
     * plain map, which ObjectMapper supports concurrently once configured.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    
    @Override
    public InputStream textToSpeech(DifyTTSRequest request) {
        try {
            // Only the text length is logged, not the text itself; a null text logs as 0.
            logger.info("开始Dify文字转语音: 用户={}, 医院ID={}, 工作流类型={}, messageId={}, 文本长度={}", 
                request.getUser(), request.getHospitalId(), request.getWorkflowType(), 
                request.getMessageId(), request.getText() != null ? request.getText().length() : 0);
            
            logger.info("调用Dify API生成音频");
            
            // 根据医院ID和工作流类型获取配置
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(
                request.getHospitalId(), request.getWorkflowType());
            
            // A missing configuration stops the call before any connection is opened; the outer
            // catch then rewraps this exception.
            if (workflow == null) {
                throw new RuntimeException("未找到医院对应的工作流配置");
            }
            
            // 构建TTS请求
            String ttsUrl = workflow.getDifyApiUrl() + "/text-to-audio";
            
            // The path is appended with no slash handling, so a base URL "X" becomes
            // "X/text-to-audio", and a base ending in "/" produces a double slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(ttsUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + workflow.getDifyApiKey());
            connection.setRequestProperty("Content-Type", "application/json");
            // Without setDoOutput the later getOutputStream call would fail, so the body could not
            // be sent.
            connection.setDoOutput(true);
            
            // 构建请求体
            Map<String, Object> requestBody = new HashMap<>();
            // The remote user is namespaced by user and hospital, e.g. user "42" in hospital "H1"
            // becomes "patient_42_H1"; a null user gives "patient_null_H1".
            requestBody.put("user", "patient_" + request.getUser() + "_" + request.getHospitalId());
            
            // 优先使用message_id参数，如果没有则使用text参数
            if (request.getMessageId() != null && !request.getMessageId().trim().isEmpty()) {
                requestBody.put("message_id", request.getMessageId());
                logger.debug("使用message_id进行TTS: {}", request.getMessageId());
            } else if (request.getText() != null && !request.getText().trim().isEmpty()){
                requestBody.put("text", request.getText());
                logger.debug("使用text进行TTS: {}字符", request.getText().length());
            } else {
                throw new RuntimeException("message_id和text至少需要提供一个");
            }
            
            String jsonBody = objectMapper.writeValueAsString(requestBody);
            // The body must be fully written before getResponseCode, which completes the request
            // and reads the status line.
            connection.getOutputStream().write(jsonBody.getBytes(StandardCharsets.UTF_8));
            
            int responseCode = connection.getResponseCode();
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // goes down the error path.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorResponse = readErrorResponse(connection);
                String errorMsg = String.format("Dify TTS请求失败: HTTP %d, 响应: %s", responseCode, errorResponse);
                logger.error(errorMsg);
                throw new RuntimeException(errorMsg);
            }
            
            logger.info("Dify TTS请求成功: 用户={}", request.getUser());
            // The caller receives the open response body and must read and close it; this method
            // does not disconnect the connection.
            return connection.getInputStream();
            
        } catch (Exception e) {
            // This also catches the RuntimeExceptions thrown above. The new exception carries only
            // the prefixed message, and the original stack trace survives only in this log line.
            logger.error("Dify文字转语音失败: 用户={}", request.getUser(), e);
            throw new RuntimeException("文字转语音失败: " + e.getMessage());
        }
    }
    
    
    
    @Override
    public String speechToText(DifySTTRequest request) {
        try {
            logger.info("开始Dify语音转文字: 用户={}, 医院ID={}, 工作流类型={}, 文件名={}", 
                request.getUser(), request.getHospitalId(), request.getWorkflowType(), request.getFileName());
            
            // 根据医院ID和工作流类型获取配置
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(
                request.getHospitalId(), request.getWorkflowType());
            
            if (workflow == null) {
                throw new RuntimeException("未找到医院对应的工作流配置");
            }
            
            // 构建STT请求，使用audio-to-text路径
            String sttUrl = workflow.getDifyApiUrl() + "/audio-to-text";
            
            HttpURLConnection connection = (HttpURLConnection) new URL(sttUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + workflow.getDifyApiKey());
            connection.setDoOutput(true);
            
            // 构建multipart/form-data请求体
            String boundary = "----WebKitFormBoundary" + System.currentTimeMillis();
            // The boundary is derived from the current time in milliseconds; the same value
            // separates every part written below.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            
            // Closing the writer and the stream at the end of this block finishes the request body
            // before the response is read. PrintWriter auto-flush fires only on println, printf
            // and format, not on append, so the explicit flush calls are needed.
            try (OutputStream outputStream = connection.getOutputStream();
                 PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true)) {
                
                // 添加user参数
                writer.append("--").append(boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"user\"").append("\r\n");
                writer.append("\r\n");
                writer.append(request.getUser()).append("\r\n");
                
                // 添加language参数（如果有）
                if (request.getLanguage() != null && !request.getLanguage().trim().isEmpty()) {
                    writer.append("--").append(boundary).append("\r\n");
                    writer.append("Content-Disposition: form-data; name=\"language\"").append("\r\n");
                    writer.append("\r\n");
                    writer.append(request.getLanguage()).append("\r\n");
                }
                
                // 添加音频文件
                writer.append("--").append(boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(request.getFileName()).append("\"").append("\r\n");
                writer.append("Content-Type: ").append(request.getContentType()).append("\r\n");
                writer.append("\r\n");
                // The buffered header text must reach the stream before the raw audio bytes are
                // written directly to outputStream; without this flush the headers could land
                // after the audio on the wire.
                writer.flush();
                
                // 写入音频数据
                byte[] audioBytes = Base64.getDecoder().decode(request.getAudioBase64());
                // The audio bytes bypass the writer, so no charset conversion touches them.
                // Invalid Base64 throws IllegalArgumentException after the part headers are
                // already written, and the outer catch turns it into a failure.
                outputStream.write(audioBytes);
                
                writer.append("\r\n");
                // A boundary followed by "--" marks the end of the multipart body.
                writer.append("--").append(boundary).append("--").append("\r\n");
                writer.flush();
            }
            
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String errorResponse = readErrorResponse(connection);
                String errorMsg = String.format("Dify STT请求失败: HTTP %d, 响应: %s", responseCode, errorResponse);
                logger.error(errorMsg);
                throw new RuntimeException(errorMsg);
            }
            
            // 读取响应
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Lines are concatenated without separators, so any line breaks in the response
                // are dropped; the text is returned unparsed.
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                
                logger.info("Dify STT请求成功: 用户={}", request.getUser());
                return response.toString();
            }
            
        } catch (Exception e) {
            logger.error("Dify语音转文字失败: 用户={}", request.getUser(), e);
            throw new RuntimeException("语音转文字失败: " + e.getMessage());
        }
    }
    
    @Override
    public boolean isTTSAvailable(String hospitalId, String workflowType) {
        try {
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(hospitalId, workflowType);
            // A configuration counts as usable when it exists and its URL and key are non-null;
            // empty strings still pass.
            return workflow != null && workflow.getDifyApiUrl() != null && workflow.getDifyApiKey() != null;
        } catch (Exception e) {
            logger.error("检查TTS服务可用性失败: hospitalId={}, workflowType={}", hospitalId, workflowType, e);
            return false;
        }
    }
    
    @Override
    public boolean isSTTAvailable(String hospitalId, String workflowType) {
        try {
            HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(hospitalId, workflowType);
            // Uses the same check as isTTSAvailable, so both report the same result for a given
            // hospital and workflow type.
            return workflow != null && workflow.getDifyApiUrl() != null && workflow.getDifyApiKey() != null;
        } catch (Exception e) {
            logger.error("检查STT服务可用性失败: hospitalId={}, workflowType={}", hospitalId, workflowType, e);
            return false;
        }
    }
    
    /**
     * 读取错误响应
     */
    private String readErrorResponse(HttpURLConnection connection) {
        // getErrorStream returns null when the server sent no error body; InputStreamReader then
        // throws NullPointerException, which is caught below and replaced by the fixed fallback
        // message.
        try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
            StringBuilder errorBuilder = new StringBuilder();
            String line;
            while ((line = errorReader.readLine()) != null) {
                errorBuilder.append(line);
            }
            return errorBuilder.toString();
        } catch (Exception e) {
            return "无法读取错误详情";
        }
    }
}
