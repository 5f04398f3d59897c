package com.braralio.ai.mapper;

import com.braralio.ai.model.STTVoiceCache;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 语音识别缓存Mapper接口
 */
public interface STTVoiceCacheMapper {
    
    /**
     * 插入语音缓存记录
     * @param cache 语音缓存实体
     */
    void insert(STTVoiceCache cache);
    
    /**
     * 根据ID更新语音缓存
     * @param cache 语音缓存实体
     */
    void updateById(STTVoiceCache cache);
    
    /**
     * 根据消息ID查询缓存
     * @param difyMessageId Dify消息ID
     * @return 语音缓存实体
     */
    STTVoiceCache findByDifyMessageId(@Param("difyMessageId") String difyMessageId);
    
    /**
     * 根据会话ID查询缓存列表
     * @param conversationId 会话ID
     * @return 语音缓存列表
     */
    List<STTVoiceCache> findByConversationId(@Param("conversationId") String conversationId);
    
    /**
     * 根据缓存键查询缓存
     * @param cacheKey 缓存键
     * @return 语音缓存实体
     */
    STTVoiceCache findByCacheKey(@Param("cacheKey") String cacheKey);
    
    /**
     * 更新缓存命中次数
     * @param cacheId 缓存ID
     */
    void updateHitCount(@Param("cacheId") Long cacheId);
    
    /**
     * 根据ID删除缓存
     * @param cacheId 缓存ID
     * @return 删除的记录数
     */
    int deleteById(@Param("cacheId") Long cacheId);
}
