/*
 * Checks `DifyUserMappingService`'s Redis-backed id mapping and title helper, and that messages
 * sent through `RabbitMQProducer` reach their consumers. Queue delivery is asynchronous, so the
 * queue tests poll up to 40 times at 250 ms, about 10 seconds, for the visible effect. For chat
 * messages the effect is the saved message in the chat history API. For medical queries it is a
 * log line captured by `OutputCaptureExtension`.
 */
package com.braralio.ai.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braralio.ai.ApplicationTestBase;
import com.braralio.ai.config.RabbitMQConfig;
import com.braralio.ai.model.ChatMessage;
import com.braralio.ai.service.DifyUserMappingService;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis 中的 Dify 用户映射，RabbitMQ 聊天队列与医学问答队列
 */
@ExtendWith(OutputCaptureExtension.class)
class RedisAndQueuesTest extends ApplicationTestBase {

    @Autowired
    private DifyUserMappingService mappingService;

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private RabbitMQProducer producer;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Test
    void difyUserMappingIsStableAndStoredInRedis() {
        String user = "u-" + UUID.randomUUID();
        // Mapped ids are "user_" plus 16 hex digits. The same user and hospital always give the
        // same id, while another hospital gives a different one.
        String difyUserId = mappingService.getDifyUserId(user, "H1");
        assertTrue(difyUserId.matches("user_[0-9a-f]{16}"));
        assertEquals(difyUserId, mappingService.getDifyUserId(user, "H1"));
        assertNotEquals(difyUserId, mappingService.getDifyUserId(user, "H2"));

        // The forward key dify:user:mapping:{user}:{hospital} holds the id. The reverse key
        // dify:reverse:mapping:{id} carries the expiry. `getExpire` in days truncates, so a 30-day
        // TTL read a moment later shows as 29, and both values are accepted.
        assertEquals(difyUserId, redis.opsForValue().get("dify:user:mapping:" + user + ":H1"));
        long ttl = redis.getExpire("dify:reverse:mapping:" + difyUserId, TimeUnit.DAYS);
        assertTrue(ttl >= 29 && ttl <= 30, "映射保存30天");
        assertArrayEquals(new String[] {user, "H1"}, mappingService.getSystemUserInfo(difyUserId));
        // An id with no reverse mapping gives null rather than an empty array.
        assertNull(mappingService.getSystemUserInfo("user_0000000000000000"));

        // A blank input gets the default title, and whitespace runs collapse to single spaces
        // after trimming. The 32-character input is cut to its first 30 characters followed by
        // "...".
        assertEquals("新对话", mappingService.generateSessionTitle("  "));
        assertEquals("发烧 三天", mappingService.generateSessionTitle(" 发烧\n\t三天 "));
        assertEquals("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十...",
            mappingService.generateSessionTitle("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十多余"));
    }

    @Test
    void chatMessageThroughQueueIsSaved() throws Exception {
        // Non-null queue properties show that both queues are declared on the broker.
        assertNotNull(amqpAdmin.getQueueProperties(RabbitMQConfig.CHAT_QUEUE));
        assertNotNull(amqpAdmin.getQueueProperties(RabbitMQConfig.MEDICAL_QUEUE));

        String conversation = "mq-" + UUID.randomUUID();
        ChatMessage message = new ChatMessage();
        message.setFromUser("u1");
        message.setToUser("ai");
        message.setMessage("经队列保存的消息");
        message.setMsgType("text");
        message.setConversionId(conversation);
        message.setHospitalId("H1");
        producer.sendMessage(message);

        JsonNode history = null;
        // The loop stops at the first non-empty history or after 40 tries. Exactly one saved
        // message is then expected.
        for (int i = 0; i < 40 && (history == null || history.size() == 0); i++) {
            Thread.sleep(250);
            history = rest.getForObject("/api/chat/history/" + conversation, JsonNode.class).get("data");
        }
        assertEquals(1, history.size());
        assertEquals("经队列保存的消息", history.get(0).get("message").asText());
    }

    @Test
    void medicalQueryReachesConsumer(CapturedOutput output) throws Exception {
        // The UUID suffix makes the expected log line unique, so output from other tests cannot
        // satisfy the check.
        String query = "高血压患者能否服用布洛芬？" + UUID.randomUUID();
        producer.sendMedicalQuery(query);
        for (int i = 0; i < 40 && !output.getOut().contains("收到医生助理查询请求: " + query); i++) {
            Thread.sleep(250);
        }
        assertTrue(output.getOut().contains("收到医生助理查询请求: " + query));
    }
}
