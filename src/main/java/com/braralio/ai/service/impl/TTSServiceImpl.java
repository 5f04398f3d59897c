/*
 * Turns text into speech audio through the Alibaba Cloud speech SDK. init obtains an access token
 * from the configured credentials and opens an NlsClient. synthesizeText and testConnection first
 * call refreshTokenIfNeeded, which replaces both fields when the token is within a minute of
 * expiry. In synthesizeText, a SpeechSynthesizer listener collects audio chunks on the SDK's
 * callback thread and releases a latch on completion or failure. The calling thread waits up to 30
 * seconds for that latch, then returns the collected bytes as an in-memory stream, and destroy
 * shuts the client down when the bean is disposed.
 */
package com.braralio.ai.service.impl;

import com.alibaba.nls.client.AccessToken;
import com.alibaba.nls.client.protocol.NlsClient;
import com.alibaba.nls.client.protocol.tts.SpeechSynthesizer;
import com.alibaba.nls.client.protocol.tts.SpeechSynthesizerListener;
import com.alibaba.nls.client.protocol.tts.SpeechSynthesizerResponse;
import com.braralio.ai.service.TTSService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 阿里云TTS服务实现类
 */
@Service
public class TTSServiceImpl implements TTSService {
    
    private static final Logger logger = LoggerFactory.getLogger(TTSServiceImpl.class);
    
    /**
     * This property has no default, so the bean cannot be created without it.
     */
    @Value("${aliyun.tts.app-key}")
    private String appKey;
    
    @Value("${aliyun.accessKeyId}")
    private String accessKeyId;
    
    @Value("${aliyun.accessKeySecret}")
    private String accessKeySecret;

    @Value("${aliyun.tts.token-domain:nls-meta.cn-shanghai.aliyuncs.com}")
    private String tokenDomain;

    @Value("${aliyun.tts.gateway-url:wss://nls-gateway.cn-shanghai.aliyuncs.com/ws/v1}")
    private String gatewayUrl;
    
    /**
     * Shared by every synthesis call and swapped out whenever the token is refreshed.
     */
    private NlsClient client;
    private AccessToken accessToken;
    
    @PostConstruct
    public void init() {
        try {
            // 创建AccessToken并申请Token
            accessToken = new AccessToken(accessKeyId, accessKeySecret, tokenDomain, "cn-shanghai", "2019-02-28");
            accessToken.apply();
            
            // 创建NlsClient客户端
            client = new NlsClient(gatewayUrl, accessToken.getToken());
            
            logger.info("阿里云TTS服务初始化成功，Token过期时间: {}", accessToken.getExpireTime());
        } catch (Exception e) {
            logger.error("阿里云TTS服务初始化失败", e);
            // Rethrowing makes Spring fail the bean's creation, so the service never starts
            // without an initial token.
            throw new RuntimeException("TTS服务初始化失败", e);
        }
    }
    
    @PreDestroy
    public void destroy() {
        if (client != null) {
            try {
                client.shutdown();
                logger.info("阿里云TTS客户端已关闭");
            } catch (Exception e) {
                logger.error("关闭TTS客户端时发生错误", e);
            }
        }
    }
    
    @Override
    public InputStream synthesizeText(String text) throws Exception {
        // Blank text is rejected before any token or network work is done.
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("合成文本不能为空");
        }
        
        // 检查Token是否需要刷新
        refreshTokenIfNeeded();
        
        ByteArrayOutputStream audioData = new ByteArrayOutputStream();
        // The latch is released by whichever comes first of completion, failure or a chunk write
        // error.
        CountDownLatch latch = new CountDownLatch(1);
        // The listener can only capture effectively final locals, so a one-element array lets it
        // hand an error back to the waiting thread.
        Exception[] exception = new Exception[1];
        
        // 创建语音合成监听器
        SpeechSynthesizerListener listener = new SpeechSynthesizerListener() {
            @Override
            public void onComplete(SpeechSynthesizerResponse response) {
                logger.info("语音合成完成，任务ID: {}", response.getTaskId());
                latch.countDown();
            }
            
            @Override
            public void onMessage(ByteBuffer message) {
                try {
                    // Copies only the bytes left in the buffer and appends each chunk in arrival
                    // order.
                    byte[] audioBytes = new byte[message.remaining()];
                    message.get(audioBytes);
                    audioData.write(audioBytes);
                    logger.debug("接收到音频数据: {} 字节", audioBytes.length);
                } catch (Exception e) {
                    logger.error("写入音频数据失败", e);
                    exception[0] = e;
                    latch.countDown();
                }
            }
            
            @Override
            public void onFail(SpeechSynthesizerResponse response) {
                logger.error("语音合成失败: {}, 状态码: {}", 
                    response.getStatusText(), response.getStatus());
                exception[0] = new RuntimeException("语音合成失败: " + response.getStatusText());
                latch.countDown();
            }
        };
        
        SpeechSynthesizer synthesizer = null;
        try {
            // 创建语音合成器实例
            synthesizer = new SpeechSynthesizer(client, listener);
            
            // 设置应用Key
            synthesizer.setAppKey(appKey);
            
            // 设置要合成的文本
            synthesizer.setText(text);
            logger.info("开始语音合成，文本: {}, 声音: {}, 采样率: {}, 格式: {}", 
                text);
            
            // 开始合成
            synthesizer.start();
            
            // 等待合成完成，最多等待30秒
            boolean completed = latch.await(30, TimeUnit.SECONDS);
            if (!completed) {
                logger.warn("语音合成超时，尝试关闭合成器");
                try {
                    // 尝试关闭合成器以停止后台线程
                    synthesizer.close();
                } catch (Exception e) {
                    logger.warn("关闭合成器时发生错误: {}", e.getMessage());
                }
                throw new RuntimeException("语音合成超时");
            }
            
            // Checked after the wait so that a failure reported on the callback thread is rethrown
            // on the caller's thread.
            if (exception[0] != null) {
                throw exception[0];
            }
            
            // 返回音频数据流
            byte[] audioBytes = audioData.toByteArray();
            // A task that completes without delivering any chunks is still treated as a failure.
            if (audioBytes.length == 0) {
                throw new RuntimeException("语音合成失败，未生成音频数据");
            }
            
            logger.info("语音合成成功，生成音频数据: {} 字节", audioBytes.length);
            return new ByteArrayInputStream(audioBytes);
            
        } catch (Exception e) {
            logger.error("语音合成过程中发生错误", e);
            throw e;
        } finally {
            // 关闭合成器及其连接
            if (synthesizer != null) {
                // Runs on every exit (success, timeout or error), so the synthesizer is closed
                // each time.
                synthesizer.close();
            }
            try {
                audioData.close();
            } catch (Exception e) {
                logger.warn("关闭音频数据流时发生错误", e);
            }
        }
    }
    
    @Override
    public boolean testConnection() {
        try {
            // 检查Token是否需要刷新
            refreshTokenIfNeeded();
            
            // 检查客户端和Token是否可用
            return client != null && accessToken != null && !accessToken.getToken().isEmpty();
        } catch (Exception e) {
            logger.error("测试TTS连接失败", e);
            return false;
        }
    }
    
    /**
     * 刷新Token（如果需要）
     */
    private synchronized void refreshTokenIfNeeded() throws Exception {
        // The expiry time is compared in seconds, and renewal starts 60 seconds early. For
        // example, with an expiry of 10000, any call at 9940 or later fetches a new token.
        if (accessToken == null || System.currentTimeMillis() / 1000 >= accessToken.getExpireTime() - 60) {
            // Token即将过期或已过期，重新申请
            logger.info("Token即将过期，开始刷新Token");
            // The method is synchronized, so two threads cannot both fetch a new token and rebuild
            // the client at the same time.
            accessToken = new AccessToken(accessKeyId, accessKeySecret, tokenDomain, "cn-shanghai", "2019-02-28");
            accessToken.apply();
            
            // 重新创建客户端
            if (client != null) {
                // The old client is shut down before its replacement is built, because each client
                // is created with the token that was current at the time.
                client.shutdown();
            }
            client = new NlsClient(gatewayUrl, accessToken.getToken());
            
            logger.info("Token刷新成功，新的过期时间: {}", accessToken.getExpireTime());
        }
    }
    
}
