package com.braralio.ai.config;

import java.util.Arrays;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * RabbitMQ 配置类
 * 
 * <p>功能说明：</p>
 * <ul>
 *   <li>配置交换机、队列和路由键</li>
 *   <li>使用 Direct 交换机模式，精确匹配路由键</li>
 *   <li>支持医学知识和对话消息的异步处理</li>
 * </ul>
 * 
 * <p>队列说明：</p>
 * <ul>
 *   <li>医学知识队列：异步处理医学知识消息</li>
 *   <li>对话队列：异步处理对话消息</li>
 * </ul>
 * 
 */
@Configuration
public class RabbitMQConfig {
    
    /**
     * 医学知识交换机
     */
    public static final String MEDICAL_EXCHANGE = "medical_exchange";
    
    /**
     * 医学知识队列
     */
    public static final String MEDICAL_QUEUE = "medical_queue";
    
    /**
     * 医学知识队列路由键
     */
    public static final String MEDICAL_ROUTING_KEY = "medical_routing_key";
    
    /**
     * 对话消息交换机
     */
    public static final String CHAT_EXCHANGE = "chat_exchange";
    
    /**
     * 对话消息队列
     */
    public static final String CHAT_QUEUE = "chat_queue";
    
    /**
     * 对话消息队列路由键
     */
    public static final String CHAT_ROUTING_KEY = "chat.send";
    
    /**
     * 创建医学知识交换机
     * 
     * <p>使用 Direct 交换机模式，根据路由键精确匹配消息</p>
     * 
     * @return DirectExchange 医学知识交换机
     */
    @Bean
    public DirectExchange medicalExchange() {
        // Arguments are durable=true and autoDelete=false: the exchange survives broker restarts
        // and stays even when no queue is bound.
        return new DirectExchange(MEDICAL_EXCHANGE, true, false);
    }
    
    /**
     * 创建医学知识队列
     * 
     * <p>持久化队列，用于存储需要异步处理的医学知识消息</p>
     * 
     * @return Queue 医学知识队列
     */
    @Bean
    public Queue medicalQueue() {
        // If a queue of this name already exists on the broker with different settings, the
        // declaration fails.
        return QueueBuilder.durable(MEDICAL_QUEUE).build();
    }
    
    /**
     * 绑定医学知识队列到交换机
     * 
     * <p>使用路由键将队列绑定到交换机，只有匹配路由键的消息才会被路由到该队列</p>
     * 
     * @return Binding 队列与交换机的绑定关系
     */
    @Bean
    public Binding medicalBinding() {
        // Because @Configuration classes are proxied, these calls return the container singletons,
        // so the binding uses the same queue and exchange beans.
        return BindingBuilder.bind(medicalQueue())
            .to(medicalExchange())
            .with(MEDICAL_ROUTING_KEY);
    }
    
    /**
     * 创建对话消息交换机
     * 
     * <p>使用 Direct 交换机模式，根据路由键精确匹配消息</p>
     * 
     * @return DirectExchange 对话消息交换机
     */
    @Bean
    public DirectExchange chatExchange() {
        return new DirectExchange(CHAT_EXCHANGE, true, false);
    }
    
    /**
     * 创建对话消息队列
     * 
     * <p>持久化队列，用于存储需要异步处理的用户对话消息</p>
     * 
     * @return Queue 对话消息队列
     */
    @Bean
    public Queue chatQueue() {
        return QueueBuilder.durable(CHAT_QUEUE).build();
    }
    
    /**
     * 绑定对话消息队列到交换机
     * 
     * <p>使用路由键将队列绑定到交换机，只有匹配路由键的消息才会被路由到该队列</p>
     * 
     * @return Binding 队列与交换机的绑定关系
     */
    @Bean
    public Binding chatBinding() {
        // With a direct exchange, publishers must use exactly "chat.send"; the dot has no wildcard
        // meaning here.
        return BindingBuilder.bind(chatQueue())
            .to(chatExchange())
            .with(CHAT_ROUTING_KEY);
    }

    /**
     * 消息转换器
     *
     * <p>聊天消息以 Java 序列化对象传输，反序列化时只接受本项目模型及其字段用到的 JDK 类型</p>
     *
     * @return MessageConverter 消息转换器
     */
    @Bean
    public MessageConverter messageConverter() {
        // Deserialization rejects any class that matches none of these patterns. A model in
        // another package, or a field type outside java.lang and java.util, must be added here or
        // consuming that message fails.
        SimpleMessageConverter converter = new SimpleMessageConverter();
        converter.setAllowedListPatterns(Arrays.asList("com.braralio.ai.model.*", "java.lang.*", "java.util.*"));
        return converter;
    }
}
