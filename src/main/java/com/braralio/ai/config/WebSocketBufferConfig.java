/*
 * Customizes the embedded Tomcat so WebSocket endpoints accept text and binary messages up to 2 MB
 * and use a 5-minute idle timeout. It applies the values twice: once as connector properties, and
 * once through a servlet container initializer that sets the defaults on the WebSocket
 * ServerContainer found in the servlet context.
 */
package com.braralio.ai.config;

import javax.websocket.server.ServerContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * WebSocket缓冲区配置类
 * 
 * 通过配置Tomcat服务器参数来增加缓冲区大小
 * 
 */
@Configuration
public class WebSocketBufferConfig {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketBufferConfig.class);
    
    // WebSocket消息缓冲区大小（2MB）
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;
    
    // WebSocket会话超时时间 (5分钟)
    private static final long SESSION_TIMEOUT = 5 * 60 * 1000L;

    /**
     * 配置内嵌Tomcat的WebSocket缓冲区
     */
    @Bean
    public WebServerFactoryCustomizer<TomcatServletWebServerFactory> tomcatCustomizer() {
        // Runs when Spring Boot prepares the Tomcat factory. It only registers the two
        // customizers, which Tomcat invokes later while building its connector and context.
        return factory -> {
            // 配置Tomcat连接器
            factory.addConnectorCustomizers(connector -> {
                logger.info("配置Tomcat WebSocket缓冲区大小");
                
                // 设置连接器属性
                connector.setProperty("maxTextMessageBufferSize", String.valueOf(BUFFER_SIZE));
                connector.setProperty("maxBinaryMessageBufferSize", String.valueOf(BUFFER_SIZE));
                // SESSION_TIMEOUT is 5 × 60 × 1000 = 300,000 ms. Every value is passed as a string
                // because setProperty takes text.
                connector.setProperty("sessionTimeout", String.valueOf(SESSION_TIMEOUT));
            });
            
            // 配置Context
            factory.addContextCustomizers(context -> {
                // Registered with null for the handled classes, so onStartup receives null instead
                // of a scanned class set; the lambda ignores that argument.
                context.addServletContainerInitializer((c, servletContext) -> {
                    try {
                        // 获取ServerContainer并设置缓冲区大小
                        ServerContainer serverContainer = 
                            (ServerContainer) servletContext.getAttribute("javax.websocket.server.ServerContainer");
                        
                        // When the attribute is absent, only a warning is logged and the container
                        // defaults stay unchanged.
                        if (serverContainer != null) {
                            // 设置消息缓冲区大小
                            serverContainer.setDefaultMaxTextMessageBufferSize(BUFFER_SIZE);
                            // Both limits are 2 × 1024 × 1024 = 2,097,152 bytes.
                            serverContainer.setDefaultMaxBinaryMessageBufferSize(BUFFER_SIZE);
                            
                            // 设置会话超时
                            serverContainer.setDefaultMaxSessionIdleTimeout(SESSION_TIMEOUT);
                            
                            logger.info("WebSocket缓冲区配置成功: 文本消息=2MB, 二进制消息=2MB, 超时=5分钟");
                        } else {
                            logger.warn("无法获取ServerContainer，WebSocket缓冲区配置可能未生效");
                        }
                    } catch (Exception e) {
                        // Any failure is logged and swallowed, so startup continues with the
                        // limits left unchanged.
                        logger.error("配置WebSocket缓冲区失败", e);
                    }
                }, null);
            });
        };
    }
}
