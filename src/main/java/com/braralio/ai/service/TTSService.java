package com.braralio.ai.service;

import java.io.InputStream;

/**
 * TTS 服务接口
 */
public interface TTSService {

    /**
     * 将文本转换为语音流
     *
     * @param text 要转换的文本
     * @return 音频输入流
     * @throws Exception 转换失败时抛出异常
     */
    InputStream synthesizeText(String text) throws Exception;

    /**
     * 测试服务连接
     *
     * @return 连接是否成功
     */
    boolean testConnection();
}
