package com.braralio.ai.service;

import com.braralio.ai.model.TTSAudioCache;

import java.io.InputStream;

/**
 * TTS缓存服务接口
 * 专门处理TTS音频文件的缓存管理
 */
public interface TTSCacheService {
    
    /**
     * 根据文本查找缓存
     * 
     * @param messageId 消息ID
     * @param textContent 文本内容
     * @param hospitalId 租户ID
     * @param workflowType 工作流类型
     * @return 缓存记录
     */
    TTSAudioCache findCachedAudio(String messageId, String textContent, String hospitalId, String workflowType);
    
    /**
     * 缓存音频文件
     * 
     * @param messageId 消息ID
     * @param textContent 文本内容
     * @param hospitalId 租户ID
     * @param workflowType 工作流类型
     * @param userId 用户ID
     * @param audioStream 音频输入流
     * @param fileSize 文件大小
     * @param duration 音频时长
     * @return 缓存记录
     */
    TTSAudioCache cacheAudioFile(String messageId, String textContent, String hospitalId, String workflowType, 
                                String userId, InputStream audioStream, long fileSize, Double duration);
    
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
     * @param messageId 消息ID
     * @param textContent 文本内容
     * @param hospitalId 租户ID
     * @param workflowType 工作流类型
     * @return 缓存键
     */
    String generateCacheKey(String messageId, String textContent, String hospitalId, String workflowType);
}
