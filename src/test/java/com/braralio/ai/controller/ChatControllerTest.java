/*
 * Exercises the chat-record REST API against messages written directly through ChatService. One
 * test covers history, revocation and deletion within a single conversation. The other covers
 * per-user message paging and per-hospital conversation summaries. Random hospital and
 * conversation ids keep each run's rows apart in shared tables.
 */
package com.braralio.ai.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braralio.ai.ApplicationTestBase;
import com.braralio.ai.model.ChatMessage;
import com.braralio.ai.service.ChatService;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * 聊天记录接口 /api/chat（记录由 ChatService.saveMessage 写入）
 */
class ChatControllerTest extends ApplicationTestBase {

    @Autowired
    private ChatService chatService;

    /**
     * Saves a text message and returns it with the generated id and initial status that later
     * calls rely on.
     */
    private ChatMessage save(String from, String to, String text, String conversationId, String hospitalId) {
        ChatMessage message = new ChatMessage();
        message.setFromUser(from);
        message.setToUser(to);
        message.setMessage(text);
        message.setMsgType("text");
        message.setConversionId(conversationId);
        message.setHospitalId(hospitalId);
        return chatService.saveMessage(message);
    }

    /**
     * Collects texts in response order, so comparing against a list also checks ordering.
     */
    private static List<String> texts(JsonNode response) {
        List<String> texts = new ArrayList<>();
        response.get("data").forEach(m -> texts.add(m.get("message").asText()));
        return texts;
    }

    private static JsonNode conversation(JsonNode conversations, String conversationId) {
        // findValuesAsText walks the array in document order, so the position of a conversationId
        // in that list is also the index of its summary.
        return conversations.get(conversations.findValuesAsText("conversationId").indexOf(conversationId));
    }

    @Test
    void chatRecordsRevokeAndDelete() {
        String hospital = "H-" + UUID.randomUUID();
        String conversation = "conv-" + UUID.randomUUID();
        ChatMessage question = save("u1", "ai", "我头痛", conversation, hospital);
        ChatMessage answer = save("ai", "u1", "请多休息", conversation, hospital);
        // A freshly saved message has status 0; after revocation the history shows 1.
        assertEquals(0, question.getStatus());

        String history = "/api/chat/history/" + conversation;
        // History returns both messages in save order, question first.
        assertEquals(List.of("我头痛", "请多休息"), texts(rest.getForObject(history, JsonNode.class)));

        assertEquals("200", rest.exchange("/api/chat/revoke/" + question.getId(), HttpMethod.PUT, null, JsonNode.class)
            .getBody().get("code").asText());
        assertEquals("400", rest.exchange("/api/chat/revoke/" + question.getId(), HttpMethod.PUT, null, JsonNode.class)
            .getBody().get("code").asText(), "已撤回的消息不能再撤回");
        JsonNode afterRevoke = rest.getForObject(history, JsonNode.class).get("data");
        assertEquals(1, afterRevoke.get(0).get("status").asInt(), "撤回的消息仍在记录中，标记为已撤回");

        // Deletion removes the message from history entirely, unlike revocation. A second delete
        // of the same id answers 400.
        rest.delete("/api/chat/" + answer.getId());
        assertEquals(List.of("我头痛"), texts(rest.getForObject(history, JsonNode.class)));
        assertEquals("400", rest.exchange("/api/chat/" + answer.getId(), HttpMethod.DELETE, null, JsonNode.class)
            .getBody().get("code").asText());
    }

    @Test
    void messagesAndConversationsArePagedByHospital() {
        String hospital = "H-" + UUID.randomUUID();
        save("u1", "ai", "第一条", "c1-" + hospital, hospital);
        ChatMessage second = save("ai", "u1", "第二条", "c1-" + hospital, hospital);
        save("u1", "ai", "第三条", "c2-" + hospital, hospital);
        save("u2", "ai", "别人的", "c3-" + hospital, hospital);

        String messages = "/api/chat/messages?hospitalId=" + hospital + "&userId=u1";
        // u1 sent two messages and received one, all in this hospital, while u2's message is
        // excluded.
        assertEquals(3, rest.getForObject(messages, JsonNode.class).get("data").size(), "发出和收到的都算");
        // page=1 with size=1 returns the middle message whichever way the three are sorted, so
        // this endpoint counts pages from 0.
        assertEquals(List.of("第二条"), texts(rest.getForObject(messages + "&page=1&size=1", JsonNode.class)));

        JsonNode conversations = rest.getForObject("/api/chat/conversations?hospitalId=" + hospital, JsonNode.class).get("data");
        // Three conversations are expected, c1 and c2 from u1 and c3 from u2, because summaries
        // are grouped per hospital, not per user.
        assertEquals(3, conversations.size());
        assertEquals(2, conversation(conversations, "c1-" + hospital).get("messageCount").asInt());
        assertEquals("第二条", conversation(conversations, "c1-" + hospital).get("lastMessage").asText());
        chatService.deleteMessage(second.getId());
        JsonNode after = rest.getForObject("/api/chat/conversations?hospitalId=" + hospital, JsonNode.class).get("data");
        assertEquals("第一条", conversation(after, "c1-" + hospital).get("lastMessage").asText(), "已删除的消息不算最后一条");
        // Page 2 with size 1 still holds one of the three conversation summaries.
        assertEquals(1, rest.getForObject("/api/chat/conversations?hospitalId=" + hospital + "&page=2&size=1", JsonNode.class)
            .get("data").size());
    }
}
