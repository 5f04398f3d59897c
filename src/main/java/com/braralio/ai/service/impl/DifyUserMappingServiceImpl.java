/*
 * Maps a system user in a given hospital to a stable external user ID and back, keeping both
 * directions in Redis with a 30-day expiry. getDifyUserId returns the cached forward entry if
 * present; otherwise it derives the ID from an MD5 hash of the hospital and user and writes both
 * the forward and reverse keys. getSystemUserInfo reads only the reverse key, so it finds users
 * whose mapping was written here and has not expired. Because the hash is deterministic,
 * regenerating an ID after expiry or a Redis failure yields the same value as before, unless the
 * hashing fallback is taken. generateSessionTitle is independent of the mapping and shortens a
 * first message into a title.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.service.DifyUserMappingService;

import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class DifyUserMappingServiceImpl implements DifyUserMappingService {
    
    private static final Logger logger = LoggerFactory.getLogger(DifyUserMappingServiceImpl.class);
    
    /**
     * The forward key is this prefix plus "systemUserId:hospitalId", e.g.
     * "dify:user:mapping:42:H1".
     */
    private static final String DIFY_USER_MAPPING_KEY = "dify:user:mapping:";
    /**
     * The reverse key is this prefix plus the generated ID, with "systemUserId:hospitalId" stored
     * as the value.
     */
    private static final String REVERSE_MAPPING_KEY = "dify:reverse:mapping:";
    
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    
    @Override
    public String getDifyUserId(String systemUserId, String hospitalId) {
        try {
            String cacheKey = DIFY_USER_MAPPING_KEY + systemUserId + ":" + hospitalId;
            
            // 先从缓存获取
            String difyUserId = redisTemplate.opsForValue().get(cacheKey);
            // A cache hit returns at once and does not refresh the 30-day expiry.
            if (difyUserId != null) {
                logger.debug("从缓存获取Dify用户ID: systemUserId={}, hospitalId={}, difyUserId={}", 
                    systemUserId, hospitalId, difyUserId);
                return difyUserId;
            }
            
            // 生成Dify用户ID
            difyUserId = generateDifyUserId(systemUserId, hospitalId);
            
            // 缓存映射关系（30天过期）
            redisTemplate.opsForValue().set(cacheKey, difyUserId, 30, TimeUnit.DAYS);
            
            // 同时缓存反向映射
            String reverseCacheKey = REVERSE_MAPPING_KEY + difyUserId;
            // For user "42" in hospital "H1" the stored value is "42:H1". The two keys are written
            // by separate calls, so a failure between them leaves only the forward key.
            String systemUserInfo = systemUserId + ":" + hospitalId;
            redisTemplate.opsForValue().set(reverseCacheKey, systemUserInfo, 30, TimeUnit.DAYS);
            
            logger.info("生成新的Dify用户ID: systemUserId={}, hospitalId={}, difyUserId={}", 
                systemUserId, hospitalId, difyUserId);
            
            return difyUserId;
            
        } catch (Exception e) {
            // On any Redis failure the same deterministic ID is still returned, just without being
            // cached, so callers see a consistent ID.
            logger.error("获取Dify用户ID失败: systemUserId={}, hospitalId={}", systemUserId, hospitalId, e);
            // 降级方案：直接生成基于系统用户ID的ID
            return generateDifyUserId(systemUserId, hospitalId);
        }
    }
    
    @Override
    public String[] getSystemUserInfo(String difyUserId) {
        try {
            String reverseCacheKey = REVERSE_MAPPING_KEY + difyUserId;
            String systemUserInfo = redisTemplate.opsForValue().get(reverseCacheKey);
            
            if (systemUserInfo != null && systemUserInfo.contains(":")) {
                // Limit 2 splits at the first colon only, so "42:H1:x" gives ["42", "H1:x"]. A
                // missing key or a value without a colon returns null.
                String[] parts = systemUserInfo.split(":", 2);
                logger.debug("反向查找系统用户信息成功: difyUserId={}, systemUserId={}, hospitalId={}", 
                    difyUserId, parts[0], parts[1]);
                return parts;
            }
            
            logger.warn("未找到Dify用户ID对应的系统用户信息: difyUserId={}", difyUserId);
            return null;
            
        } catch (Exception e) {
            logger.error("反向查找系统用户信息失败: difyUserId={}", difyUserId, e);
            return null;
        }
    }
    
    @Override
    public String generateSessionTitle(String firstMessage) {
        // Null, empty or whitespace-only input gets the fixed default title.
        if (firstMessage == null || firstMessage.trim().isEmpty()) {
            return "新对话";
        }
        
        // 合并连续空白字符为单个空格
        String cleanMessage = firstMessage.trim()
            .replaceAll("\\s+", " ");
        
        // 截取前30个字符
        if (cleanMessage.length() <= 30) {
            // Whitespace runs collapse first, so "  hi \n  there " becomes "hi there" (8 chars)
            // and is returned as is. A 40-char message becomes its first 30 chars plus "...", 33
            // chars in total. Lengths count UTF-16 units, not visible characters.
            return cleanMessage;
        } else {
            return cleanMessage.substring(0, 30) + "...";
        }
    }
    
    /**
     * 生成Dify用户ID
     */
    private String generateDifyUserId(String systemUserId, String hospitalId) {
        // 生成格式：user_ + MD5(hospitalId_systemUserId_dify_user)的前16位十六进制字符
        
        try {
            // Hospital "H1" and user "42" give the hash input "H1_42_dify_user".
            String input = hospitalId + "_" + systemUserId + "_dify_user";
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(input.getBytes("UTF-8"));
            
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // Each digest byte becomes two lowercase hex digits, 32 in all for MD5; keeping
                // the first 16 (8 bytes) yields a 21-character ID such as "user_" plus 16 hex
                // digits.
                sb.append(String.format("%02x", b));
            }
            
            return "user_" + sb.toString().substring(0, 16);
            
        } catch (Exception e) {
            // Reached only if the MD5 or UTF-8 lookup fails, both of which standard Java platforms
            // must support. The fallback ID has a different shape from the hashed one, so it will
            // not match an ID cached earlier.
            logger.error("生成Dify用户ID异常", e);
            // 降级方案：使用简单拼接
            return "user_" + hospitalId + "_" + systemUserId.hashCode();
        }
    }
}
