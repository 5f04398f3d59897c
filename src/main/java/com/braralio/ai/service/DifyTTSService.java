package com.braralio.ai.service;

import com.braralio.ai.model.DifySTTRequest;
import com.braralio.ai.model.DifyTTSRequest;

import java.io.InputStream;

/**
 * Dify TTS语音服务接口
 */
public interface DifyTTSService {
    
    /**
     * 将文本转换为语音
     * 
     * @param ttsRequest TTS请求对象
     * @return 音频文件流
     */
    InputStream textToSpeech(DifyTTSRequest ttsRequest);
    
    /**
     * 将语音转换为文本
     * 
     * @param sttRequest STT请求对象
     * @return 转换后的文本
     */
    String speechToText(DifySTTRequest sttRequest);
    
    /**
     * 检查是否支持TTS功能
     * 
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 是否支持TTS功能
     */
    boolean isTTSAvailable(String hospitalId, String workflowType);
    
    /**
     * 检查是否支持STT功能
     * 
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 是否支持STT功能
     */
    boolean isSTTAvailable(String hospitalId, String workflowType);
}
