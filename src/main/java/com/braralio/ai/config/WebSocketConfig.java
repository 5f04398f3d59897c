/*
 * Registers the injected chat handler under the /ws/chat path once @EnableWebSocket turns on
 * Spring WebSocket support.
 */
package com.braralio.ai.config;

import com.braralio.ai.handler.ChatWebSocketHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

/**
 * WebSocket 配置类
 *
 * <p>将患者聊天处理器注册到 /ws/chat</p>
 */
@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    @Autowired
    private ChatWebSocketHandler chatWebSocketHandler;

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // The "*" origin pattern lets a handshake through whatever the request's Origin header
        // holds.
        registry.addHandler(chatWebSocketHandler, "/ws/chat")
            .setAllowedOrigins("*");
    }
}
