/*
 * Unit tests of static helpers that need no Spring context: ContentProcessor's plain-text or JSON
 * output, RateLimiterUtil's per-user throttling, AudioDurationUtil on WAV data generated in
 * memory, and the formats from NumericIdGenerator.
 */
package com.braralio.ai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.Test;

/**
 * 工具类：多模态内容、限流、音频时长、ID 生成
 */
class UtilJobsTest {

    @Test
    void contentProcessorKeepsPlainTextAndSerializesMixedParts() throws Exception {
        ContentProcessor.ProcessedContent text = ContentProcessor.process(List.of(
            Map.of("type", "text", "text", "头痛怎么办")));
        assertEquals("text", text.getContentType());
        assertEquals("头痛怎么办", text.getContent());
        // Several text parts are joined with a newline, and an empty list gives an empty string
        // rather than null.
        assertEquals("头痛\n三天了", ContentProcessor.process(List.of(
            Map.of("type", "text", "text", "头痛"), Map.of("type", "text", "text", "三天了"))).getContent());
        assertEquals("", ContentProcessor.process(List.of()).getContent());

        ContentProcessor.ProcessedContent mixed = ContentProcessor.process(List.of(
            Map.of("type", "text", "text", "看看这张片子"),
            Map.of("type", "image", "url", "http://127.0.0.1/x.png")));
        // Once a non-text part appears, the whole list is serialized as a JSON array and the
        // content type changes to object_string.
        assertEquals("object_string", mixed.getContentType());
        assertTrue(mixed.getContent().startsWith("[{") && mixed.getContent().contains("\"url\":\"http://127.0.0.1/x.png\""));
    }

    @Test
    void rateLimiterThrottlesBurstsPerUser() {
        // A fresh random user id keeps this test apart from limiter state left by other tests in
        // the same JVM.
        String user = "rate-" + UUID.randomUUID();
        assertTrue(RateLimiterUtil.tryAcquire(user));
        int granted = 0;
        // 5000 calls with no pause must exceed the allowance, so at least one is refused; the
        // exact rate is not asserted.
        for (int i = 0; i < 5000; i++) {
            if (RateLimiterUtil.tryAcquire(user)) {
                granted++;
            }
        }
        assertTrue(granted < 5000, "同一用户的突发请求应被限流");
        assertTrue(RateLimiterUtil.tryAcquire("other-" + UUID.randomUUID()), "其他用户不受影响");
    }

    @Test
    void audioDurationOfGeneratedWav() throws Exception {
        int sampleRate = 16000;
        // 16000 samples times 2 bytes times 1.5 gives 48000 bytes, or 24000 frames.
        byte[] pcm = new byte[sampleRate * 2 * 3 / 2]; // 1.5 秒，16 位单声道
        AudioFormat format = new AudioFormat(sampleRate, 16, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
            AudioFileFormat.Type.WAVE, wav);

        assertEquals(1.5, AudioDurationUtil.calculateDurationSmart(wav.toByteArray(), "audio/wav"), 0.001);

        // Two channels make each frame 4 bytes: 96000 bytes / 4 is again 24000 frames, or 1.5
        // seconds. Both methods must therefore take the channel count into account.
        byte[] stereoPcm = new byte[sampleRate * 4 * 3 / 2]; // 1.5 秒，16 位双声道
        ByteArrayOutputStream stereo = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(stereoPcm), new AudioFormat(sampleRate, 16, 2, true, false),
            stereoPcm.length / 4), AudioFileFormat.Type.WAVE, stereo);
        assertEquals(1.5, AudioDurationUtil.calculateDuration(stereo.toByteArray()), 0.001, "标准解析读取文件头");
        assertEquals(1.5, AudioDurationUtil.calculateDurationSmart(stereo.toByteArray(), "audio/wav"), 0.001);
        // 1.5 seconds formats as "0:01", so the half second is dropped rather than rounded up.
        assertEquals("0:01", AudioDurationUtil.formatDuration(1.5));
        assertTrue(AudioDurationUtil.isSupportedAudioFormat("audio/wav"));
        assertFalse(AudioDurationUtil.isSupportedAudioFormat("video/mp4"));
    }

    @Test
    void numericIdsAreDigitsAndUnique() {
        String id = NumericIdGenerator.generate9NumericId();
        // Two successive ids must differ; this method gives 22 digits, and the next one gives 32.
        assertTrue(id.matches("\\d{22}"));
        assertNotEquals(id, NumericIdGenerator.generate9NumericId());
        assertTrue(NumericIdGenerator.generate4NumericId().matches("\\d{32}"));
        String viewId = NumericIdGenerator.generateViewId();
        // The round trip through UUID.fromString only succeeds for the canonical lowercase,
        // hyphenated UUID form.
        assertEquals(viewId, UUID.fromString(viewId).toString());
    }
}
