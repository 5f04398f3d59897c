/*
 * Publishes AI medical queries and chat messages to RabbitMQ through the injected RabbitTemplate.
 * Each call logs first and then sends to a fixed direct exchange with a fixed routing key, which
 * is the pair that RabbitMQConsumer's bindings listen on.
 */
package com.braralio.ai.rabbitmq;

import com.braralio.ai.model.ChatMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Service;

/**
 * RabbitMQ消息生产者<br>
 * 用于发送AI问答请求及聊天消息到消息队列
 */
@Service
public class RabbitMQProducer {

    private static final Logger log = LoggerFactory.getLogger(RabbitMQProducer.class);
    private final RabbitTemplate rabbitTemplate;

    public RabbitMQProducer(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    public void sendMedicalQuery(String query) {
        log.info("发送医学问答请求到 RabbitMQ: {}", query);
        rabbitTemplate.convertAndSend(
            "medical_exchange",   // Exchange 名称
            "medical_routing_key", // Routing Key
            query                 // 消息体
        );
    }



    /**
     * 发送聊天消息
     */
    public void sendMessage(ChatMessage chatMessage) {
        log.info("发送聊天消息到 RabbitMQ: {}", chatMessage);
        // The template's converter turns the ChatMessage object into a message body, and that body
        // must be one the consumer can convert back into a ChatMessage.
        rabbitTemplate.convertAndSend(
            "chat_exchange",       // Exchange 名称
            "chat.send",           // Routing Key
            chatMessage            // 消息对象
        );
    }
}
