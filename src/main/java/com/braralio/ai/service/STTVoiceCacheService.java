package com.braralio.ai.service;

import com.braralio.ai.model.STTVoiceCache;

import java.util.List;

/**
 * STT语音缓存服务接口
 */
public interface STTVoiceCacheService {
    
    /**
     * 缓存STT语音文件
     * 
     * @param difyMessageId Dify消息ID
     * @param userId 用户ID
     * @param hospitalId 租户ID
     * @param workflowType 工作流类型
     * @param conversationId 会话ID
     * @param audioUrl 音频地址
     * @param fileName 文件名
     * @param contentType 音频格式
     * @param fileSize 音频大小
     * @param duration 音频时长
     * @param language 语言
     * @param recognizedText 识别文本
     * @return 缓存记录
     */
    STTVoiceCache cacheSTTVoice(String difyMessageId, String userId, String hospitalId, String workflowType, 
                               String conversationId, String audioUrl, String fileName, String contentType, 
                               Long fileSize, Double duration, String language, String recognizedText);
    
    /**
     * 根据Dify消息ID查找缓存
     * 
     * @param messageId Dify消息ID
     * @return 缓存记录
     */
    STTVoiceCache findByDifyMessageId(String messageId);
    
    /**
     * 根据会话ID查找STT语音缓存列表
     * 
     * @param conversationId 会话ID
     * @return 缓存列表
     */
    List<STTVoiceCache> findByConversationId(String conversationId);
    
    /**
     * 更新缓存命中次数
     * 
     * @param cacheId 缓存ID
     */
    void updateHitCount(Long cacheId);
    
    /**
     * 删除缓存
     * 
     * @param cacheId 缓存ID
     * @return 删除是否成功
     */
    boolean deleteCache(Long cacheId);
    
    /**
     * 生成缓存键
     * 
     * @param userId 用户ID
     * @param hospitalId 租户ID
     * @param workflowType 工作流类型
     * @param conversationId 会话ID
     * @param audioUrl 音频地址
     * @return 缓存键
     */
    String generateCacheKey(String userId, String hospitalId, String workflowType, String conversationId, String audioUrl);
}
