/*
 * At the end of startup, reads the WebSocket ServerContainer from the servlet context and logs its
 * default text and binary buffer sizes and idle timeout. It warns when the text buffer is under 1
 * MB. It only reads and logs. The servlet context arrives through ServletContextAware before run
 * is called, and any exception is caught so startup goes on.
 */
package com.braralio.ai.config;

import javax.servlet.ServletContext;
import javax.websocket.server.ServerContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * WebSocket配置验证器
 * 
 * 用于验证WebSocket配置是否正确生效
 * 在应用启动时记录配置信息
 * 
 */
@Component
public class WebSocketConfigValidator implements CommandLineRunner, ServletContextAware {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketConfigValidator.class);
    
    /**
     * Null until Spring calls setServletContext; run checks for null before using it.
     */
    private ServletContext servletContext;

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public void run(String... args) throws Exception {
        logger.info("开始验证WebSocket配置...");
        
        try {
            if (servletContext != null) {
                ServerContainer serverContainer = 
                    (ServerContainer) servletContext.getAttribute("javax.websocket.server.ServerContainer");
                
                if (serverContainer != null) {
                    // 获取配置的缓冲区大小
                    int textBufferSize = serverContainer.getDefaultMaxTextMessageBufferSize();
                    int binaryBufferSize = serverContainer.getDefaultMaxBinaryMessageBufferSize();
                    long sessionTimeout = serverContainer.getDefaultMaxSessionIdleTimeout();
                    
                    logger.info("WebSocket配置验证结果:");
                    // Sizes are shown in bytes and in whole KB by integer division, so 2,097,152
                    // bytes shows as 2048 KB. The timeout is shown in whole minutes, so 300,000 ms
                    // shows as 5.
                    logger.info("  - 文本消息缓冲区大小: {} bytes ({} KB)", textBufferSize, textBufferSize / 1024);
                    logger.info("  - 二进制消息缓冲区大小: {} bytes ({} KB)", binaryBufferSize, binaryBufferSize / 1024);
                    logger.info("  - 会话超时时间: {} ms ({} 分钟)", sessionTimeout, sessionTimeout / 60000);
                    
                    // 验证缓冲区是否足够大（至少1MB）
                    if (textBufferSize >= 1024 * 1024) {
                        logger.info("✅ WebSocket缓冲区配置正常，应该能够处理大消息");
                    } else {
                        // Reached when the text buffer is below 1,048,576 bytes. Only the text
                        // size decides this; the binary size is logged but never checked.
                        logger.warn("⚠️  WebSocket缓冲区可能过小 ({}KB)，建议增加到至少1MB", textBufferSize / 1024);
                        logger.warn("   如果仍然出现1009错误，请检查Tomcat配置或考虑使用消息分片");
                    }
                } else {
                    // The attribute is read under the standard javax.websocket ServerContainer
                    // key; a missing value ends the check with these warnings only.
                    logger.warn("⚠️  无法获取ServerContainer，WebSocket配置验证失败");
                    logger.warn("   这可能意味着WebSocket配置没有正确加载");
                }
            } else {
                logger.warn("⚠️  ServletContext为空，无法验证WebSocket配置");
            }
        } catch (Exception e) {
            logger.error("WebSocket配置验证过程中出现异常", e);
        }
        
        logger.info("WebSocket配置验证完成");
    }
}
