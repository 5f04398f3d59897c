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
     * @param text 文本内容
     * @param voice 音色
     * @param format 音频格式
     * @param hospitalId 租户ID
     * @return 缓存记录
     */
    TTSAudioCache findCachedAudio(String text, String voice, String format, String hospitalId);
    
    /**
     * 缓存音频文件
     * 
     * @param text 文本内容
     * @param voice 音色
     * @param format 音频格式
     * @param hospitalId 租户ID
     * @param objectName OSS对象名称
     * @param audioStream 音频输入流
     * @param fileSize 文件大小
     * @param duration 音频时长
     * @return 缓存记录
     */
    TTSAudioCache cacheAudioFile(String text, String voice, String format, String hospitalId, 
                                String objectName, InputStream audioStream, long fileSize, Double duration);
    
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
     * @param text 文本内容
     * @param voice 音色
     * @param format 音频格式
     * @param hospitalId 租户ID
     * @return 缓存键
     */
    String generateCacheKey(String text, String voice, String format, String hospitalId);
}
