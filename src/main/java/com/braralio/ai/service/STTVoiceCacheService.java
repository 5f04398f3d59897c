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
     * @param cacheKey 缓存键
     * @param hospitalId 租户ID
     * @param userId 用户ID
     * @param fileName 文件名
     * @param conversationId 会话ID
     * @param difyConversationId Dify会话ID
     * @param messageId 消息ID
     * @param audioPath 音频路径
     * @param audioSize 音频大小
     * @param duration 音频时长
     * @param format 音频格式
     * @param language 语言
     * @return 缓存记录
     */
    STTVoiceCache cacheSTTVoice(String cacheKey, String hospitalId, String userId, String fileName, 
                               String conversationId, String difyConversationId, String messageId, 
                               String audioPath, Long audioSize, Double duration, String format, String language);
    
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
     * @param hospitalId 租户ID
     * @param userId 用户ID
     * @param fileHash 文件哈希
     * @param fileName 文件名
     * @param format 音频格式
     * @return 缓存键
     */
    String generateCacheKey(String hospitalId, String userId, String fileHash, String fileName, String format);
}
