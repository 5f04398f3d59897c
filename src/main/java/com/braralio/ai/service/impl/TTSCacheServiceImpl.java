/*
 * Caches synthesized speech audio: the bytes go to object storage through OSSService, and a row in
 * the TTS cache table records the resulting URL, size, duration and text hash. findCachedAudio
 * looks a row up first by message id and then by an MD5 of the text within a hospital and
 * workflow. cacheAudioFile reads the stream, works out the duration if it is missing and uploads
 * the audio, then updates or inserts the row found by generateCacheKey. Hit counting and deletion
 * are single mapper updates. Text hashes and cache keys both come from generateMD5Hash, so they
 * share the same hex form.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.mapper.TTSAudioCacheMapper;
import com.braralio.ai.model.TTSAudioCache;
import com.braralio.ai.service.OSSService;
import com.braralio.ai.service.TTSCacheService;
import com.braralio.ai.util.AudioDurationUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * TTS音频缓存服务实现类
 */
@Service
public class TTSCacheServiceImpl implements TTSCacheService {
    
    private static final Logger logger = LoggerFactory.getLogger(TTSCacheServiceImpl.class);
    
    @Autowired
    private TTSAudioCacheMapper cacheMapper;
    
    @Autowired
    private OSSService ossService;
    
    /**
     * Bucket that receives every upload; the default after the colon applies when the property is
     * not configured.
     */
    @Value("${aliyun.oss.bucketName:byh-im-file}")
    private String ossBucketName;
    
    @Override
    public TTSAudioCache findCachedAudio(String messageId, String textContent, String hospitalId, String workflowType) {
        try {
            // 优先通过messageId查找
            if (messageId != null && !messageId.trim().isEmpty()) {
                TTSAudioCache cache = cacheMapper.findByMessageId(messageId);
                if (cache != null) {
                    logger.info("通过messageId找到缓存: messageId={}, cacheId={}", messageId, cache.getId());
                    return cache;
                }
            }
            
            // 通过文本哈希查找
            if (textContent != null && !textContent.trim().isEmpty()) {
                String textHash = generateTextHash(textContent);
                // The text match is narrowed by hospital and workflow, so the same sentence cached
                // for another hospital or workflow is not returned.
                List<TTSAudioCache> caches = cacheMapper.findByTextHash(textHash, hospitalId, workflowType);
                if (!caches.isEmpty()) {
                    // When several rows share the text, the first one in the mapper's order is
                    // used.
                    TTSAudioCache cache = caches.get(0);
                    logger.info("通过文本哈希找到缓存: textHash={}, cacheId={}", textHash, cache.getId());
                    return cache;
                }
            }
            
            logger.debug("未找到缓存: messageId={}, hospitalId={}, workflowType={}", messageId, hospitalId, workflowType);
            return null;
            
        } catch (Exception e) {
            logger.error("查找缓存失败: messageId={}, hospitalId={}, workflowType={}", messageId, hospitalId, workflowType, e);
            // Errors look the same as a miss to the caller, who will then synthesize and cache the
            // audio again.
            return null;
        }
    }
    
    @Override
    public TTSAudioCache cacheAudioFile(String messageId, String textContent, String hospitalId, String workflowType, 
                                       String userId, InputStream audioStream, long fileSize, Double duration) {
        try {
            // 生成缓存键
            String cacheKey = generateCacheKey(messageId, textContent, hospitalId, workflowType);
            // Null text is hashed as the empty string, so the stored hash is never null.
            String textHash = generateTextHash(textContent != null ? textContent : "");
            
            // 检查是否已存在
            TTSAudioCache existingCache = cacheMapper.findByCacheKey(cacheKey);
            
            // 生成OSS对象键
            String objectKey = generateOSSObjectKey(hospitalId, workflowType, cacheKey);
            
            // 读取音频数据到字节数组（用于多次使用）
            byte[] audioBytes = readInputStreamToBytes(audioStream);
            
            // 计算音频时长（如果未提供）
            Double audioDuration = duration;
            if (audioDuration == null) {
                // Duration detection always treats the data as WAV. A null result is logged and
                // stored as null.
                audioDuration = AudioDurationUtil.calculateDurationSmart(audioBytes, "audio/wav");
                if (audioDuration != null) {
                    logger.debug("计算音频时长: {} 秒", audioDuration);
                } else {
                    logger.warn("无法计算音频时长");
                }
            }
            
            // 上传到OSS
            String ossUrl = ossService.uploadFile(ossBucketName, objectKey, 
                new ByteArrayInputStream(audioBytes), audioBytes.length, "audio/wav");
            
            if (existingCache != null) {
                // 更新现有缓存
                existingCache.setOssUrl(ossUrl);
                // The stored size is taken from the bytes actually read, not from the fileSize
                // argument.
                existingCache.setFileSize((long) audioBytes.length);
                existingCache.setDuration(audioDuration);
                existingCache.setTextContent(textContent);
                existingCache.setTextHash(textHash);
                existingCache.setLastHitTime(new Date());
                existingCache.setUpdateTime(new Date());
                
                cacheMapper.updateById(existingCache);
                
                logger.info("音频文件缓存更新成功: messageId={}, cacheKey={}, ossUrl={}, fileSize={}, duration={}s", 
                    messageId, cacheKey, ossUrl, audioBytes.length, audioDuration);
                return existingCache;
            }
            
            // 创建新缓存
            TTSAudioCache cache = new TTSAudioCache();
            cache.setCacheKey(cacheKey);
            cache.setMessageId(messageId);
            cache.setTextContent(textContent);
            cache.setTextHash(textHash);
            cache.setHospitalId(hospitalId);
            cache.setWorkflowType(workflowType);
            cache.setUserId(userId);
            cache.setOssUrl(ossUrl);
            cache.setFileSize((long) audioBytes.length);
            cache.setDuration(audioDuration);
            // New rows start at one hit and status 1; deleteCache later sets the status to 0.
            cache.setHitCount(1);
            cache.setLastHitTime(new Date());
            cache.setStatus(1);
            
            cacheMapper.insert(cache);
            
            logger.info("音频文件缓存成功: messageId={}, cacheKey={}, ossUrl={}, fileSize={}, duration={}s", 
                messageId, cacheKey, ossUrl, audioBytes.length, audioDuration);
            
            return cache;
            
        } catch (Exception e) {
            logger.error("缓存音频文件失败: messageId={}, hospitalId={}, workflowType={}", messageId, hospitalId, workflowType, e);
            // Any failure, including a failed upload or insert, reaches the caller as a
            // RuntimeException carrying only the message.
            throw new RuntimeException("缓存音频文件失败: " + e.getMessage());
        }
    }
    
    @Override
    public void updateHitCount(Long cacheId) {
        try {
            // Errors here are only logged, so a failed hit update never breaks the caller's read
            // path.
            cacheMapper.updateHitInfo(cacheId, null, new Date());
            logger.debug("更新缓存命中次数: cacheId={}", cacheId);
        } catch (Exception e) {
            logger.error("更新缓存命中次数失败: cacheId={}", cacheId, e);
        }
    }
    
    @Override
    public boolean deleteCache(Long cacheId) {
        try {
            // Deletion only sets the row's status to 0; the row and its uploaded audio object stay
            // in place. Zero updated rows means the id matched nothing.
            int updated = cacheMapper.updateStatus(cacheId, 0);
            if (updated <= 0) {
                return false;
            }
            logger.info("删除缓存记录成功: cacheId={}", cacheId);
            return true;
        } catch (Exception e) {
            logger.error("删除缓存记录失败: cacheId={}", cacheId, e);
            return false;
        }
    }
    
    @Override
    public String generateCacheKey(String messageId, String textContent, String hospitalId, String workflowType) {
        try {
            StringBuilder keyBuilder = new StringBuilder();
            
            // Blank parts are left out entirely, so a call with only an id and a call with only
            // text produce different keys.
            if (messageId != null && !messageId.trim().isEmpty()) {
                keyBuilder.append("mid:").append(messageId);
            }
            
            if (textContent != null && !textContent.trim().isEmpty()) {
                // The parts are joined without separators: messageId "1" and text "x" give
                // "mid:1txt:xh:<hospital>w:<workflow>", which is then hashed.
                keyBuilder.append("txt:").append(textContent);
            }
            
            // Hospital and workflow are always appended, and null values become the text "null".
            keyBuilder.append("h:").append(hospitalId).append("w:").append(workflowType);
            
            return generateMD5Hash(keyBuilder.toString());
        } catch (Exception e) {
            logger.error("生成缓存键失败", e);
            return null;
        }
    }
    
    /**
     * 生成文本哈希
     */
    private String generateTextHash(String textContent) {
        // Null maps to the empty string so the helper below never receives null.
        return generateMD5Hash(textContent != null ? textContent : "");
    }
    
    /**
     * 生成MD5哈希
     */
    private String generateMD5Hash(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(input.getBytes("UTF-8"));
            
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // Each of the 16 digest bytes is written as two lower-case hex digits, giving a
                // 32-character string.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error("生成MD5哈希失败: input={}", input, e);
            // The fallback is the decimal String.hashCode, so keys from this path have a different
            // form from the normal hex digest.
            return String.valueOf(input.hashCode());
        }
    }
    
    /**
     * 生成OSS对象键
     */
    private String generateOSSObjectKey(String hospitalId, String workflowType, String cacheKey) {
        String datePath = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        // For example, hospital "h1" and workflow "chat" give
        // tts/h1/chat/<yyyy>/<MM>/<dd>/<cacheKey>.wav. The date path is formatted in the server's
        // default time zone.
        return String.format("tts/%s/%s/%s/%s.wav", hospitalId, workflowType, datePath, cacheKey);
    }
    
    /**
     * 读取InputStream到字节数组
     */
    private byte[] readInputStreamToBytes(InputStream inputStream) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead;
        // Reads in 4096-byte chunks until the end of the stream. The stream is not closed here, so
        // closing it stays with the caller.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toByteArray();
    }
}
