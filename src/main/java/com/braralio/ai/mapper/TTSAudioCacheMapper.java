package com.braralio.ai.mapper;

import com.braralio.ai.model.TTSAudioCache;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * TTS音频缓存Mapper接口
 */
@Mapper
public interface TTSAudioCacheMapper {

    /**
     * 根据缓存键查询音频缓存
     * @param cacheKey 缓存键
     * @return 音频缓存对象
     */
    TTSAudioCache findByCacheKey(@Param("cacheKey") String cacheKey);

    /**
     * 根据消息ID查询音频缓存
     * @param messageId 消息ID
     * @return 音频缓存对象
     */
    TTSAudioCache findByMessageId(@Param("messageId") String messageId);

    /**
     * 根据文本哈希和医院ID查询音频缓存
     * @param textHash 文本哈希
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 音频缓存对象列表
     */
    List<TTSAudioCache> findByTextHash(@Param("textHash") String textHash,
                                     @Param("hospitalId") String hospitalId,
                                     @Param("workflowType") String workflowType);

    /**
     * 插入音频缓存记录
     * @param cache 音频缓存对象
     * @return 影响行数
     */
    int insert(TTSAudioCache cache);

    /**
     * 更新音频缓存
     * @param cache 音频缓存对象
     * @return 影响行数
     */
    int updateById(TTSAudioCache cache);

    /**
     * 更新缓存命中统计
     * @param id 缓存ID
     * @param hitCount 命中次数
     * @param lastHitTime 最后命中时间
     * @return 影响行数
     */
    int updateHitInfo(@Param("id") Long id,
                     @Param("hitCount") Integer hitCount,
                     @Param("lastHitTime") Date lastHitTime);

    /**
     * 更新缓存状态
     * @param id 缓存ID
     * @param status 状态
     * @return 影响行数
     */
    int updateStatus(@Param("id") Long id, @Param("status") Integer status);

    /**
     * 删除过期的缓存记录
     * @param expireTime 过期时间阈值
     * @return 影响行数
     */
    int deleteExpiredCache(@Param("expireTime") Date expireTime);

    /**
     * 获取缓存统计信息
     * @param hospitalId 医院ID（可选）
     * @param workflowType 工作流类型（可选）
     * @param startTime 开始时间（可选）
     * @param endTime 结束时间（可选）
     * @return 统计信息列表
     */
    List<TTSAudioCache> getCacheStats(@Param("hospitalId") String hospitalId,
                                     @Param("workflowType") String workflowType,
                                     @Param("startTime") Date startTime,
                                     @Param("endTime") Date endTime);

    /**
     * 根据医院ID和工作流类型查询缓存记录
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @param limit 数量限制
     * @return 音频缓存对象列表
     */
    List<TTSAudioCache> findByHospitalAndWorkflow(@Param("hospitalId") String hospitalId,
                                                 @Param("workflowType") String workflowType,
                                                 @Param("limit") Integer limit);

    /**
     * 根据用户ID查询最近的缓存记录
     * @param userId 用户ID
     * @param hospitalId 医院ID
     * @param limit 数量限制
     * @return 音频缓存对象列表
     */
    List<TTSAudioCache> findByUserId(@Param("userId") String userId,
                                   @Param("hospitalId") String hospitalId,
                                   @Param("limit") Integer limit);

}
