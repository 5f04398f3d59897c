/*
 * Integration tests for speech synthesis, OSS file storage and the TTS and STT audio caches, using
 * the services wired by the Spring context of ApplicationTestBase. Keys, hospital codes and
 * conversation ids are built from random UUIDs, so repeated runs do not meet each other's objects
 * or rows. The wav helper builds silent 16 kHz mono WAV data of a chosen length for the cache
 * test. The gatewayConnections helper counts established sockets to the speech gateway, so the
 * synthesis test can check that none are left open.
 */
package com.braralio.ai.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braralio.ai.ApplicationTestBase;
import com.braralio.ai.model.STTVoiceCache;
import com.braralio.ai.model.TTSAudioCache;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 阿里云语音合成、OSS 文件存储与 TTS / STT 音频缓存
 */
class SpeechAndFilesTest extends ApplicationTestBase {

    @Autowired
    private TTSService ttsService;

    @Autowired
    private OSSService ossService;

    @Autowired
    private TTSCacheService ttsCacheService;

    @Autowired
    private STTVoiceCacheService sttVoiceCacheService;

    /**
     * Bucket name from configuration; the OSS keys and expected URLs below are built from it, and
     * the URL assertions assume the path form "/bucket/key".
     */
    @Value("${aliyun.oss.bucketName}")
    private String bucket;

    static byte[] wav(double seconds) throws Exception {
        // 16 kHz times 2 bytes per 16-bit mono sample gives 32000 bytes per second, so 1.5 seconds
        // is 48000 zero bytes of silence; the int cast drops any fractional byte.
        byte[] pcm = new byte[(int) (16000 * 2 * seconds)];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame count is pcm.length / 2 because each mono frame is two bytes (48000 bytes give
        // 24000 frames). AudioSystem adds the WAVE header, so the returned array is longer than
        // the PCM.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(16000, 16, 1, true, false),
            pcm.length / 2), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** 本进程到 NLS 网关替身（127.0.0.1:18082）已建立的连接数 */
    private static long gatewayConnections() throws Exception {
        // Reads the Linux kernel's IPv4 and IPv6 TCP tables, so this helper only works where /proc
        // is present.
        List<String> lines = new ArrayList<>(Files.readAllLines(Path.of("/proc/net/tcp")));
        lines.addAll(Files.readAllLines(Path.of("/proc/net/tcp6")));
        // In each row the third field is the remote address as hex IP:PORT and the fourth is the
        // state. 0x46A2 is port 18082, and state 01 means established. The header row never
        // matches, because its third field is a column title.
        return lines.stream().map(line -> line.trim().split("\\s+"))
            .filter(fields -> fields[2].endsWith(":46A2") && "01".equals(fields[3])).count();
    }

    @Test
    void synthesizeTextReturnsSpeechOfTheText() throws Exception {
        // Baseline taken before synthesis, so the final comparison measures only connections this
        // test leaves open.
        long connections = gatewayConnections();
        byte[] shortText = ttsService.synthesizeText("你好").readAllBytes();
        byte[] longText = ttsService.synthesizeText("您好，请在明天上午九点前到门诊三楼抽血，抽血前请空腹。").readAllBytes();
        // 16kHz、16 位单声道 PCM：每秒 32000 字节
        assertTrue(shortText.length > 32000 / 4 && shortText.length < 32000 * 5, "短文本的语音长度不合理: " + shortText.length);
        assertTrue(longText.length > shortText.length * 3, "长文本应得到更长的语音");
        // Text made only of whitespace counts as empty and must raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ttsService.synthesizeText(" "));
        assertTrue(ttsService.testConnection());
        // Closing may complete after the calls return, so the count is polled up to 20 times at
        // 100 ms, about two seconds in all, before the strict equality below.
        for (int i = 0; i < 20 && gatewayConnections() > connections; i++) {
            Thread.sleep(100);
        }
        assertEquals(connections, gatewayConnections(), "合成结束后关闭到网关的连接");
    }

    @Test
    void expiredTokenIsRefreshedFromTokenService() throws Exception {
        // getTargetObject unwraps the Spring proxy, so the reflection reads and writes the field
        // on the bean instance itself rather than on the proxy.
        Object target = AopTestUtils.getTargetObject(ttsService);
        Object oldToken = ReflectionTestUtils.getField(target, "accessToken");
        // Clearing the token forces the next call to obtain a fresh one.
        ReflectionTestUtils.setField(target, "accessToken", null);
        assertTrue(ttsService.testConnection());
        Object newToken = ReflectionTestUtils.getField(target, "accessToken");
        assertNotNull(newToken);
        assertNotEquals(oldToken, newToken);
        assertTrue(ttsService.synthesizeText("刷新令牌后合成").readAllBytes().length > 0);
        // The synthesis after the refresh must reuse the held token, so the field must still hold
        // the same value.
        assertEquals(newToken, ReflectionTestUtils.getField(target, "accessToken"), "令牌未过期时不再刷新");
    }

    @Test
    void ossUploadDownloadPresignAndDelete() throws Exception {
        // A random key keeps each run's object apart from others in the shared bucket.
        String key = "test/" + UUID.randomUUID() + ".txt";
        byte[] content = "检查报告".getBytes(StandardCharsets.UTF_8);
        String url = ossService.uploadFile(bucket, key, new ByteArrayInputStream(content), content.length, "text/plain");
        // The URL returned by the upload must equal the plain file URL and end with the bucket
        // followed by the key.
        assertEquals(ossService.getFileUrl(bucket, key), url);
        assertTrue(url.endsWith("/" + bucket + "/" + key));
        try (InputStream in = ossService.downloadFile(bucket, key)) {
            assertArrayEquals(content, in.readAllBytes());
        }
        assertTrue(ossService.fileExists(bucket, key));
        // The presigned URL is opened with java.net.URL and no credentials, so the signed link by
        // itself must grant read access; 300 is passed straight through as the validity argument.
        try (InputStream in = new URL(ossService.generatePresignedUrl(bucket, key, 300)).openStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
        assertTrue(ossService.deleteFile(bucket, key));
        assertFalse(ossService.fileExists(bucket, key));
        // Once the object is deleted, a download must fail with a RuntimeException.
        assertThrows(RuntimeException.class, () -> ossService.downloadFile(bucket, key));
    }

    @Test
    void ttsCacheStoresAudioOnOssAndFindsItByMessageOrText() throws Exception {
        String hospital = "H-" + UUID.randomUUID();
        String messageId = "msg-" + UUID.randomUUID();
        // A null duration makes the service work the length out from the WAV data, which the next
        // assertion expects to be 1.5 seconds.
        TTSAudioCache cache = ttsCacheService.cacheAudioFile(messageId, "请按时服药", hospital, "general", "u1",
            new ByteArrayInputStream(wav(1.5)), 0, null);
        assertNotNull(cache.getId());
        assertEquals(1.5, cache.getDuration(), 0.01, "未给时长时由音频计算");
        // indexOf finds "/bucket/", and adding bucket.length() + 2 skips both slashes and the
        // name. For example, with bucket "b" and URL ".../b/tts/H/x", the key starts at "tts".
        String key = cache.getOssUrl().substring(cache.getOssUrl().indexOf("/" + bucket + "/") + bucket.length() + 2);
        assertTrue(key.startsWith("tts/" + hospital + "/general/"));
        assertTrue(ossService.fileExists(bucket, key));

        // Uses the same message id, text, hospital and type as before but a 0.5-second clip. The
        // explicit 2.0 duration must be stored, and the record must be the same one.
        TTSAudioCache again = ttsCacheService.cacheAudioFile(messageId, "请按时服药", hospital, "general", "u1",
            new ByteArrayInputStream(wav(0.5)), 0, 2.0);
        assertEquals(cache.getId(), again.getId(), "同一缓存键更新原记录");
        assertEquals(2.0, ttsCacheService.findCachedAudio(messageId, null, hospital, "general").getDuration());

        // A lookup by an unknown message id must fall back to the text hash within the same
        // hospital and type. Changing the type to emergency, or the text to something else, gives
        // null.
        assertEquals(cache.getId(), ttsCacheService.findCachedAudio("other-message", "请按时服药", hospital, "general").getId(),
            "按消息ID找不到时按文本哈希查找");
        assertNull(ttsCacheService.findCachedAudio("other-message", "请按时服药", hospital, "emergency"));
        assertNull(ttsCacheService.findCachedAudio(null, "别的文本", hospital, "general"));

        ttsCacheService.updateHitCount(cache.getId());
        ttsCacheService.updateHitCount(cache.getId());
        assertEquals(3, ttsCacheService.findCachedAudio(messageId, null, hospital, "general").getHitCount());

        // Deleting removes the record, so even a lookup by both message id and text misses; an id
        // of -1 matches nothing and returns false.
        assertTrue(ttsCacheService.deleteCache(cache.getId()));
        assertNull(ttsCacheService.findCachedAudio(messageId, "请按时服药", hospital, "general"));
        assertFalse(ttsCacheService.deleteCache(-1L));
    }

    @Test
    void sttCacheStoresUpdatesFindsAndDeletes() {
        String conversation = "conv-" + UUID.randomUUID();
        String audioUrl = "http://127.0.0.1:18083/byh-im-file/stt/" + UUID.randomUUID() + ".wav";
        // Same conversation, audio URL, file details and language as the next call; only the
        // message id and the recognized text differ.
        STTVoiceCache cache = sttVoiceCacheService.cacheSTTVoice("m1-" + conversation, "u1", "H1", "general", conversation,
            audioUrl, "a.wav", "audio/wav", 1000L, 1.2, "zh", "头痛");
        STTVoiceCache again = sttVoiceCacheService.cacheSTTVoice("m2-" + conversation, "u1", "H1", "general", conversation,
            audioUrl, "a.wav", "audio/wav", 1000L, 1.2, "zh", "头很痛");
        assertEquals(cache.getId(), again.getId(), "同一缓存键更新原记录");
        // The second call overwrote the first record's message id, so m1 no longer finds anything
        // and m2 sees the new text.
        assertNull(sttVoiceCacheService.findByDifyMessageId("m1-" + conversation));
        assertEquals("头很痛", sttVoiceCacheService.findByDifyMessageId("m2-" + conversation).getRecognizedText());

        // A different audio URL yields a second record in the same conversation.
        sttVoiceCacheService.cacheSTTVoice("m3-" + conversation, "u1", "H1", "general", conversation,
            audioUrl + "-2", "b.wav", "audio/wav", 2000L, 2.0, "zh", "发烧");
        assertEquals(2, sttVoiceCacheService.findByConversationId(conversation).size());

        // cache.getId() equals again.getId(), so this increment goes to the record now found under
        // m2.
        sttVoiceCacheService.updateHitCount(cache.getId());
        assertEquals(2, sttVoiceCacheService.findByDifyMessageId("m2-" + conversation).getHitCount());
        // Deleting the shared record leaves only the m3 record in the conversation.
        assertTrue(sttVoiceCacheService.deleteCache(cache.getId()));
        assertNull(sttVoiceCacheService.findByDifyMessageId("m2-" + conversation));
        assertEquals(1, sttVoiceCacheService.findByConversationId(conversation).size());
    }
}
