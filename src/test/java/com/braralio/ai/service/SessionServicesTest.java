/*
 * Calls `ChatSessionService` and `PatientSessionService` directly against the database. It covers
 * creating or reusing sessions, titles and last messages, paging, archiving, deletion, and ending
 * patient sessions. Random hospital, conversation and patient ids keep counts limited to rows
 * created here. The null-hospital query is an exception, so it is checked with `anyMatch` instead
 * of a size.
 */
package com.braralio.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braralio.ai.ApplicationTestBase;
import com.braralio.ai.model.ChatSession;
import com.braralio.ai.model.PatientSession;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 聊天会话与患者会话服务
 */
class SessionServicesTest extends ApplicationTestBase {

    @Autowired
    private ChatSessionService chatSessionService;

    @Autowired
    private PatientSessionService patientSessionService;

    @Test
    void chatSessionLifecycle() {
        String hospital = "H-" + UUID.randomUUID();
        String conversation = "conv-" + UUID.randomUUID();
        // Sessions are keyed by conversation id, so a repeat call returns the same row. The u2
        // session gives the hospital a second session for the listing checks.
        ChatSession session = chatSessionService.createOrGetSession("u1", hospital, conversation);
        assertTrue(session.getDifyUserId().matches("user_[0-9a-f]{16}"));
        assertEquals(session.getId(), chatSessionService.createOrGetSession("u1", hospital, conversation).getId());
        chatSessionService.createOrGetSession("u2", hospital, "conv-" + UUID.randomUUID());

        // The first user message becomes the title after trimming and collapsing the inner spaces.
        // It is then cut to 30 characters, ending at "应该挂", plus "...". The assistant reply leaves
        // the title alone but becomes the last message, and each update adds one to the message
        // count, giving 2.
        chatSessionService.updateLastMessage(session.getId(), "  我最近   总是头痛，晚上睡不好，吃了止痛药也没有用，请问应该挂哪个科室？  ", "user");
        chatSessionService.updateLastMessage(session.getId(), "建议到神经内科就诊", "assistant");
        ChatSession updated = chatSessionService.getSessionByDifyConversationId(conversation);
        assertEquals("我最近 总是头痛，晚上睡不好，吃了止痛药也没有用，请问应该挂..." , updated.getSessionTitle());
        assertEquals(2, updated.getMessageCount());
        assertEquals("建议到神经内科就诊", updated.getLastMessage());
        // Renaming returns true for an existing session and false for an unknown id.
        assertTrue(chatSessionService.updateSessionTitle(session.getId(), "头痛咨询"));
        assertFalse(chatSessionService.updateSessionTitle("missing", "x"));

        assertEquals(1, chatSessionService.getSessionsByUser("u1", hospital, 0, 10).size());
        // A null user id lists every session of the hospital.
        assertEquals(2, chatSessionService.getSessionsByUser(null, hospital, 0, 10).size(), "用户ID可空");
        assertTrue(chatSessionService.getSessionsByUser("u1", null, 0, 1000).stream()
            .anyMatch(s -> s.getId().equals(session.getId())), "医院ID可空");
        assertEquals(2, chatSessionService.getSessionsByHospital(hospital, 0, 10).size());
        assertEquals(1, chatSessionService.getSessionsByHospital(hospital, 1, 1).size());
        // Archiving keeps the session in the hospital count. Deleting removes it from the user
        // count and from lookup by conversation id. Archiving an unknown id returns false.
        assertTrue(chatSessionService.archiveSession(session.getId()));
        assertEquals(2, chatSessionService.countHospitalSessions(hospital), "归档的会话仍计数");
        assertTrue(chatSessionService.deleteSession(session.getId()));
        assertEquals(0, chatSessionService.countUserSessions("u1", hospital));
        assertNull(chatSessionService.getSessionByDifyConversationId(conversation));
        assertFalse(chatSessionService.archiveSession("missing"));
    }

    @Test
    void patientSessionLifecycle() {
        String patient = "P-" + UUID.randomUUID();
        // A null workflow type falls back to general and is reused by a later general request. The
        // emergency type gets its own separate session.
        PatientSession session = patientSessionService.getOrCreateSession(patient, "H1", null);
        assertEquals("general", session.getWorkflowType());
        assertEquals(session.getId(), patientSessionService.getOrCreateSession(patient, "H1", "general").getId());
        assertNotEquals(session.getId(), patientSessionService.getOrCreateSession(patient, "H1", "emergency").getId());

        String conversation = "conv-" + UUID.randomUUID();
        patientSessionService.updateDifyConversationId(session.getId(), conversation);
        assertEquals(session.getId(), patientSessionService.findByDifyConversationId(conversation).getId());
        assertEquals(conversation, patientSessionService.findActiveSession(patient, "H1", "general").getDifyConversationId());

        // Ending by conversation id makes the session inactive. The next `getOrCreateSession` then
        // builds a new session with no conversation linked.
        patientSessionService.endSession(conversation);
        assertNull(patientSessionService.findActiveSession(patient, "H1", "general"));
        PatientSession next = patientSessionService.getOrCreateSession(patient, "H1", "general");
        assertNotEquals(session.getId(), next.getId());
        assertNull(next.getDifyConversationId());

        // An empty patient id and a blank conversation id are both rejected with a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> patientSessionService.getOrCreateSession("", "H1", "general"));
        assertThrows(RuntimeException.class, () -> patientSessionService.endSession(" "));
    }
}
