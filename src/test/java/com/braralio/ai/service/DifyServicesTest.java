package com.braralio.ai.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braralio.ai.ApplicationTestBase;
import com.braralio.ai.model.DifyChatRequest;
import com.braralio.ai.model.DifySTTRequest;
import com.braralio.ai.model.DifyTTSRequest;
import com.braralio.ai.model.PatientSession;
import com.braralio.ai.model.TTSAudioCache;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

/**
 * Dify 对话、历史、删除会话与 Dify 语音服务（对接 Dify 替身）
 */
class DifyServicesTest extends ApplicationTestBase {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DIFY = "http://127.0.0.1:18084/v1";

    @Autowired
    private DifyService difyService;

    @Autowired
    private MultiWorkflowDifyService multiWorkflowDifyService;

    @Autowired
    private DifyTTSService difyTTSService;

    @Autowired
    private PatientSessionService patientSessionService;

    @Autowired
    private TTSCacheService ttsCacheService;

    @Autowired
    private STTVoiceCacheService sttVoiceCacheService;

    private final String hospital = "H-" + UUID.randomUUID();
    /**
     * Bearer token for the direct Dify calls made in `startConversation`, built from this test's
     * hospital id.
     */
    private final String apiKey = "app-" + hospital;

    @BeforeEach
    void workflow() {
        createDifyWorkflow(hospital);
    }

    /**
     * Every request targets this test's hospital and the general workflow; callers override the
     * workflow type where needed.
     */
    private DifyChatRequest request(String query, String user, String conversationId) {
        DifyChatRequest request = new DifyChatRequest();
        request.setQuery(query);
        request.setUser(user);
        request.setConversationId(conversationId);
        request.setHospitalId(hospital);
        request.setWorkflowType("general");
        return request;
    }

    /** 像前端一样直接在 Dify 开一个会话，返回会话ID */
    private JsonNode startConversation(String user, String query) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(apiKey);
        // Blocking mode makes one JSON response carry conversation_id, message_id and answer
        // together. Inputs are sent as an empty map.
        return new RestTemplate().postForObject(DIFY + "/chat-messages",
            new HttpEntity<>(Map.of("query", query, "user", user, "response_mode", "blocking", "inputs", Map.of()), headers),
            JsonNode.class);
    }

    @Test
    void chatHistoryAndDeleteThroughDifyService() throws Exception {
        PatientSession session = patientSessionService.getOrCreateSession("P-" + UUID.randomUUID(), hospital, "general");
        String user = session.getDifyUserId();
        String conversationId = startConversation(user, "第1个问题").get("conversation_id").asText();
        // Links the local patient session to the Dify conversation. `deleteConversation` later
        // ends this session.
        patientSessionService.updateDifyConversationId(session.getId(), conversationId);

        DifyChatRequest withInputs = request("还在发烧", user, conversationId);
        withInputs.setInputs(Map.of("department", "儿科"));
        assertTrue(difyService.chatWithDifyBlocking(withInputs).contains("还在发烧"));
        // The streaming call can finish after it returns, so the loop below waits until "SSE 提问"
        // shows up in history.
        difyService.chatWithDify(request("SSE 提问", user, conversationId));
        // With these 20 messages the conversation holds 23. The latest page of 20 is therefore 补充2
        // through 补充21, oldest first. The older page fetched before 补充2's id holds the remaining
        // 3, starting with 第1个问题 and then 还在发烧 with its inputs, with has_more false.
        for (int i = 2; i <= 21; i++) {
            difyService.chatWithDifyBlocking(request("补充" + i, user, conversationId));
        }
        for (int i = 0; i < 40 && !difyService.getConversationHistory(conversationId, user).contains("SSE 提问"); i++) {
            Thread.sleep(100);
        }

        JsonNode latest = MAPPER.readTree(difyService.getConversationHistory(conversationId, user));
        assertEquals(20, latest.get("data").size());
        assertTrue(latest.get("has_more").asBoolean());
        assertEquals("补充21", latest.get("data").get(19).get("query").asText(), "最新一页按时间正序");
        String firstId = latest.get("data").get(0).get("id").asText();
        JsonNode older = MAPPER.readTree(difyService.getConversationHistoryMore(conversationId, user, firstId));
        assertEquals("第1个问题", older.get("data").get(0).get("query").asText());
        assertEquals("儿科", older.get("data").get(1).get("inputs").get("department").asText(), "阻塞对话带上工作流变量");
        assertFalse(older.get("has_more").asBoolean());
        assertEquals("{}", difyService.getConversationHistory("unknown-" + conversationId, user));

        // After deletion, the local session can still be found by conversation id but is no longer
        // active. The history reads as "{}", and a second delete returns false.
        assertTrue(difyService.deleteConversation(conversationId, user));
        assertEquals(session.getId(), patientSessionService.findByDifyConversationId(conversationId).getId());
        assertNull(patientSessionService.findActiveSession(session.getPatientId(), hospital, "general"), "删除会话后本地会话结束");
        assertEquals("{}", difyService.getConversationHistory(conversationId, user));
        assertFalse(difyService.deleteConversation(conversationId, user));
    }

    @Test
    void historyWithAudioMergesTtsAndSttCaches() throws Exception {
        String user = "patient_x_" + hospital;
        JsonNode started = startConversation(user, "请读出医嘱");
        String conversationId = started.get("conversation_id").asText();
        String messageId = started.get("message_id").asText();
        // Caches a 1-second WAV as the TTS audio for the first answer. It also caches a 2.5-second
        // STT recording under the same message id, so both should merge into that history entry.
        TTSAudioCache audio = ttsCacheService.cacheAudioFile(messageId, started.get("answer").asText(), hospital, "general",
            user, new ByteArrayInputStream(SpeechAndFilesTest.wav(1.0)), 0, null);
        sttVoiceCacheService.cacheSTTVoice(messageId, user, hospital, "general", conversationId,
            "http://127.0.0.1:18083/byh-im-file/stt/" + messageId + ".wav", "q.wav", "audio/wav", 100L, 2.5, "zh", "请读出医嘱");
        // Adds a second message with no cached audio, to check that the flags stay false on
        // entries without a cache.
        difyService.chatWithDifyBlocking(request("第二个问题", user, conversationId));

        JsonNode history = MAPPER.readTree(difyService.getConversationHistoryWithTTS(conversationId, user, hospital, "general"));
        JsonNode withAudio = history.get("data").get(0);
        assertTrue(withAudio.get("hasAudio").asBoolean());
        assertEquals(audio.getOssUrl(), withAudio.get("audioUrl").asText());
        assertEquals(1.0, withAudio.get("duration").asDouble(), 0.01);
        assertTrue(withAudio.get("hasSTTAudio").asBoolean());
        assertEquals(2.5, withAudio.get("sttDuration").asDouble(), 0.01);
        assertFalse(history.get("data").get(1).get("hasAudio").asBoolean());
        assertFalse(history.get("data").get(1).get("hasSTTAudio").asBoolean());
        // Paging before the second entry's id returns only the first message.
        assertEquals(1, MAPPER.readTree(difyService.getConversationHistoryMoreWithTTS(conversationId, user,
            history.get("data").get(1).get("id").asText(), hospital, "general")).get("data").size());
        // The emergency workflow has no config for this hospital, so the audio-merged history is
        // "{}".
        assertEquals("{}", difyService.getConversationHistoryWithTTS(conversationId, user, hospital, "emergency"));
    }

    @Test
    void workflowInfoAndApplicationParameters() throws Exception {
        assertTrue(multiWorkflowDifyService.hasWorkflowConfig(hospital));
        // The info string lists only the general workflow; a hospital without config gets the "no
        // available workflow" text instead.
        assertEquals("通用咨询(general)", multiWorkflowDifyService.getWorkflowInfo(hospital));
        assertEquals("无可用工作流", multiWorkflowDifyService.getWorkflowInfo("none-" + hospital));
        DifyChatRequest unknownType = request("x", "u", null);
        unknownType.setWorkflowType("emergency");
        // Unlike the history methods, which return "{}", the blocking chat throws when the
        // workflow type has no config.
        assertThrows(RuntimeException.class, () -> difyService.chatWithDifyBlocking(unknownType));

        JsonNode parameters = MAPPER.readTree(difyService.getApplicationParameters(hospital));
        assertTrue(parameters.get("opening_statement").asText().length() > 0);
        assertEquals("{}", difyService.getApplicationParameters("none-" + hospital));
    }

    @Test
    void difySpeechServices() throws Exception {
        DifyTTSRequest tts = new DifyTTSRequest();
        tts.setUser("u1");
        tts.setHospitalId(hospital);
        tts.setWorkflowType("general");
        tts.setText("请按时服药");
        // `AudioSystem` needs a mark/reset-capable stream, hence `BufferedInputStream`. Duration
        // is frames divided by frame rate; for example, 16000 frames at 16000 Hz is 1 second.
        AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(difyTTSService.textToSpeech(tts)));
        double seconds = audio.getFrameLength() / audio.getFormat().getFrameRate();
        assertTrue(seconds > 0.5 && seconds < 10, "语音时长不合理: " + seconds);

        JsonNode started = startConversation("patient_u1_" + hospital, "读一下");
        // With no text but a message id, TTS reads that message's answer. With neither set, the
        // call throws.
        tts.setText(null);
        tts.setMessageId(started.get("message_id").asText());
        assertTrue(difyTTSService.textToSpeech(tts).readAllBytes().length > 1000);
        tts.setMessageId(null);
        assertThrows(RuntimeException.class, () -> difyTTSService.textToSpeech(tts));

        DifySTTRequest stt = new DifySTTRequest();
        stt.setUser("u1");
        stt.setHospitalId(hospital);
        stt.setWorkflowType("general");
        stt.setFileName("voice.wav");
        stt.setContentType("audio/wav");
        stt.setLanguage("zh");
        // Sends a 1.5-second WAV as base64; the transcript must report that duration.
        stt.setAudioBase64(Base64.getEncoder().encodeToString(SpeechAndFilesTest.wav(1.5)));
        assertEquals("收到一段1.5秒的语音", MAPPER.readTree(difyTTSService.speechToText(stt)).get("text").asText());

        assertTrue(difyTTSService.isTTSAvailable(hospital, "general"));
        assertTrue(difyTTSService.isSTTAvailable(hospital, "general"));
        assertFalse(difyTTSService.isTTSAvailable(hospital, "emergency"));
    }
}
