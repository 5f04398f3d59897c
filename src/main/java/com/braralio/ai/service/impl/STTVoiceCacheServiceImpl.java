/*
 * Stores metadata about recognized speech audio in a table through the mapper, keyed by an MD5 of
 * the user, hospital, workflow, conversation and audio URL. cacheSTTVoice derives that key with
 * generateCacheKey and looks up an existing row. It then either overwrites that row's audio and
 * text fields or inserts a fresh row with a hit count of 1 and status 1. The lookup, hit-count and
 * delete methods pass straight to the mapper and turn failures into a logged null, false or no-op,
 * while cacheSTTVoice rethrows its failures as RuntimeException.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.mapper.STTVoiceCacheMapper;
import com.braralio.ai.model.STTVoiceCache;
import com.braralio.ai.service.STTVoiceCacheService;

import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * STT语音缓存服务实现类
 */
@Service
public class STTVoiceCacheServiceImpl implements STTVoiceCacheService {
    
    private static final Logger logger = LoggerFactory.getLogger(STTVoiceCacheServiceImpl.class);
    
    @Autowired
    private STTVoiceCacheMapper sttVoiceCacheMapper;
    
    @Override
    public STTVoiceCache cacheSTTVoice(String difyMessageId, String userId, String hospitalId, 
                                      String workflowType, String conversationId, String audioUrl, 
                                      String fileName, String contentType, Long fileSize, Double duration,
                                      String language, String recognizedText) {
        try {
            // 生成缓存键
            String cacheKey = generateCacheKey(userId, hospitalId, workflowType, conversationId, audioUrl);
            
            // 检查是否已存在
            STTVoiceCache existingCache = sttVoiceCacheMapper.findByCacheKey(cacheKey);
            // On a match the row keeps its key fields, creation time and hit count. Only the
            // message id, audio details, text and the two timestamps are replaced.
            if (existingCache != null) {
                // 更新现有缓存
                existingCache.setDifyMessageId(difyMessageId);
                existingCache.setAudioUrl(audioUrl);
                existingCache.setFileName(fileName);
                existingCache.setContentType(contentType);
                existingCache.setFileSize(fileSize);
                existingCache.setDuration(duration);
                existingCache.setLanguage(language);
                existingCache.setRecognizedText(recognizedText);
                existingCache.setLastHitTime(new Date());
                existingCache.setUpdateTime(new Date());
                
                sttVoiceCacheMapper.updateById(existingCache);
                
                logger.info("STT语音缓存更新成功: difyMessageId={}, cacheKey={}, audioUrl={}", 
                    difyMessageId, cacheKey, audioUrl);
                return existingCache;
            }
            
            // 创建新缓存
            STTVoiceCache cache = new STTVoiceCache();
            cache.setCacheKey(cacheKey);
            cache.setDifyMessageId(difyMessageId);
            cache.setUserId(userId);
            cache.setHospitalId(hospitalId);
            cache.setWorkflowType(workflowType);
            cache.setConversationId(conversationId);
            cache.setAudioUrl(audioUrl);
            cache.setFileName(fileName);
            cache.setContentType(contentType);
            cache.setFileSize(fileSize);
            cache.setDuration(duration);
            cache.setLanguage(language);
            cache.setRecognizedText(recognizedText);
            // New rows start at one hit because this call is itself the first use of the entry.
            cache.setHitCount(1);
            cache.setLastHitTime(new Date());
            cache.setCreateTime(new Date());
            cache.setUpdateTime(new Date());
            cache.setStatus(1); // 启用
            
            sttVoiceCacheMapper.insert(cache);
            
            logger.info("STT语音缓存成功: difyMessageId={}, cacheKey={}, audioUrl={}, duration={}s", 
                difyMessageId, cacheKey, audioUrl, duration);
            
            return cache;
            
        } catch (Exception e) {
            logger.error("缓存STT语音失败: difyMessageId={}, userId={}, hospitalId={}, workflowType={}", 
                difyMessageId, userId, hospitalId, workflowType, e);
            // The caller sees only the message text; the full stack trace goes to the log line
            // above.
            throw new RuntimeException("缓存STT语音失败: " + e.getMessage());
        }
    }
    
    @Override
    public STTVoiceCache findByDifyMessageId(String difyMessageId) {
        try {
            return sttVoiceCacheMapper.findByDifyMessageId(difyMessageId);
        } catch (Exception e) {
            logger.error("查找STT语音缓存失败: difyMessageId={}", difyMessageId, e);
            // Errors come back as null, so a caller cannot tell a failed query from a missing row.
            return null;
        }
    }
    
    @Override
    public List<STTVoiceCache> findByConversationId(String conversationId) {
        try {
            return sttVoiceCacheMapper.findByConversationId(conversationId);
        } catch (Exception e) {
            logger.error("查找对话STT语音缓存失败: conversationId={}", conversationId, e);
            // Errors give null here rather than an empty list, so callers must check for null
            // before iterating.
            return null;
        }
    }
    
    @Override
    public void updateHitCount(Long cacheId) {
        try {
            sttVoiceCacheMapper.updateHitCount(cacheId);
        } catch (Exception e) {
            logger.error("更新STT语音缓存命中次数失败: cacheId={}", cacheId, e);
        }
    }
    
    @Override
    public boolean deleteCache(Long cacheId) {
        try {
            // The result comes from the mapper's affected-row count, so an unknown id deletes
            // nothing and returns false.
            return sttVoiceCacheMapper.deleteById(cacheId) > 0;
        } catch (Exception e) {
            logger.error("删除STT语音缓存失败: cacheId={}", cacheId, e);
            return false;
        }
    }
    
    @Override
    public String generateCacheKey(String userId, String hospitalId, String workflowType, 
                                 String conversationId, String audioUrl) {
        try {
            // String concatenation turns a null argument into the text "null". For example, userId
            // "u1" with no hospital gives "u1|null|...", so a null and the literal string "null"
            // hash alike. The "|" separator keeps "ab"+"c" apart from "a"+"bc".
            String input = userId + "|" + hospitalId + "|" + workflowType + "|" + conversationId + "|" + audioUrl;
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(input.getBytes("UTF-8"));
            
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // Each of the 16 digest bytes becomes two lower-case hex digits, and a negative
                // byte such as -1 prints as "ff". Normal keys are therefore 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error("生成STT语音缓存键失败", e);
            // The fallback changes every millisecond, so it never matches an earlier row, and
            // cacheSTTVoice will insert a new row rather than update one.
            return "stt_" + System.currentTimeMillis();
        }
    }
}
