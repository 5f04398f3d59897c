/*
 * Receives messages from two RabbitMQ queues that the listener annotations declare, each durable
 * and bound to its own direct exchange by a fixed routing key. Medical query strings are only
 * logged, while chat messages are logged and then passed to ChatService.saveMessage for storage.
 * The queue, exchange and key names must stay equal to the ones RabbitMQProducer sends with, or
 * its messages will not be routed here.
 */
package com.braralio.ai.rabbitmq;

import com.braralio.ai.model.ChatMessage;
import com.braralio.ai.service.ChatService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Service;

/**
 * 医生助理问答及聊天消息队列消费者
 */
@Service
public class RabbitMQConsumer {

    private static final Logger log = LoggerFactory.getLogger(RabbitMQConsumer.class);

    private final ChatService chatService;

    // 构造函数注入ChatService
    public RabbitMQConsumer(ChatService chatService) {
        this.chatService = chatService;
    }

    /**
     * 监听医生助理问答队列
     * 
     * @param message 医生助理问答请求消息
     */
    @RabbitListener(bindings = @QueueBinding(
        value = @Queue(value = "medical_queue", durable = "true"),
        exchange = @Exchange(value = "medical_exchange", type = "direct"),
        key = "medical_routing_key"
    ))
    public void receiveMedicalQuery(String message) {
        log.info("收到医生助理查询请求: {}", message);
    }

    /**
     * 处理聊天消息
     * 
     * @param chatMessage 聊天消息对象
     */
    @RabbitListener(bindings = @QueueBinding(
        value = @Queue(value = "chat_queue", durable = "true"),
        exchange = @Exchange(value = "chat_exchange", type = "direct"),
        key = "chat.send"
    ))
    public void handleChatMessage(ChatMessage chatMessage) {
        try {
            log.info("收到聊天消息: {}", chatMessage);

            // 处理消息：保存到数据库
            chatService.saveMessage(chatMessage);

        } catch (Exception e) {
            // Any failure from saveMessage ends here and is only logged, so the exception does not
            // propagate to the listener container.
            log.error("处理聊天消息失败", e);
        }
    }
}
