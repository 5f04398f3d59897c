/*
 * Works out an audio clip's length in seconds and returns null instead of throwing when it cannot.
 * The stream path asks Java Sound to parse the header and divides frame count by frame rate; the
 * byte-array path wraps the bytes and reuses it. The smart path tries that first, then by content
 * type either a fixed-bitrate MP3 estimate or a hand parse of the WAV chunks, and finally a
 * size-based estimate with per-type bitrates. Display formatting and the MIME check stand alone,
 * and only the logger is shared.
 */
package com.braralio.ai.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 音频时长计算工具类
 */
public class AudioDurationUtil {

    private static final Logger logger = LoggerFactory.getLogger(AudioDurationUtil.class);

    /**
     * 计算音频时长（秒）
     *
     * @param audioStream 音频输入流
     * @return 音频时长（秒），如果计算失败返回null
     */
    public static Double calculateDuration(InputStream audioStream) {
        try {
            // 重置流位置（如果支持）
            if (audioStream.markSupported()) {
                // Rewinds to the last mark so parsing starts there; a ByteArrayInputStream from
                // the byte-array overload rewinds to its first byte.
                audioStream.reset();
            }

            // 创建音频输入流
            AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(audioStream);

            // 计算时长（帧数与帧率取自已解析的文件头）
            long frameLength = audioInputStream.getFrameLength();
            float frameRate = audioInputStream.getFormat().getFrameRate();

            // Both getters return -1 when the header leaves the value unspecified, and then no
            // duration can be derived.
            if (frameLength != -1 && frameRate != -1) {
                // Float division gives fractional seconds, e.g. 441000 frames at 44100 frames/s
                // gives 10.0.
                double duration = frameLength / frameRate;
                logger.debug("音频时长计算成功: {} 秒", duration);
                return duration;
            } else {
                logger.warn("无法获取音频帧信息来计算时长");
                return null;
            }
        } catch (Exception e) {
            logger.warn("计算音频时长失败，可能是由于音频格式不支持: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 从字节数组计算音频时长
     *
     * @param audioBytes 音频字节数组
     * @return 音频时长（秒），如果计算失败返回null
     */
    public static Double calculateDuration(byte[] audioBytes) {
        // The inner call catches its own errors, so this catch mainly covers a null array, which
        // makes the ByteArrayInputStream constructor throw.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(audioBytes)) {
            return calculateDuration(bais);
        } catch (Exception e) {
            logger.warn("计算字节数组音频时长失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 智能计算音频时长（支持多种格式）
     */
    public static Double calculateDurationSmart(byte[] audioBytes, String contentType) {
        // 首先尝试标准计算
        Double duration = calculateDuration(audioBytes);
        // A header-based result always wins over any estimate below.
        if (duration != null) {
            return duration;
        }

        // 如果标准计算失败，根据内容类型使用特定方法
        if (contentType != null) {
            // Lower-casing lets "audio/MP3" and "audio/mp3" match the same substring tests.
            String lowerContentType = contentType.toLowerCase();

            // 对于MP3格式
            if (lowerContentType.contains("mp3")) {
                // Only the byte length is used, and a -1 means the estimate fell outside 1 s to 1
                // h; audioBytes must be non-null because the fallbacks read its length directly.
                double estimatedDuration = estimateMP3Duration(audioBytes.length);
                if (estimatedDuration > 0) {
                    logger.info("使用MP3时长估算: {} 秒", estimatedDuration);
                    return estimatedDuration;
                }
            }

            // 对于WAV格式，使用我们的解析方法
            if (lowerContentType.contains("wav")) {
                Double wavDuration = parseWAVDuration(audioBytes);
                if (wavDuration != null) {
                    logger.info("解析WAV文件时长: {} 秒", wavDuration);
                    return wavDuration;
                }
            }
        }

        // 最后尝试基于文件大小的估算
        Double sizeBasedDuration = estimateDurationBySize(audioBytes.length, contentType);
        if (sizeBasedDuration != null) {
            return sizeBasedDuration;
        }

        logger.warn("无法计算音频时长，格式可能不支持: {}", contentType);
        return null;
    }

    /**
     * 估算MP3文件时长（基于128kbps比特率）
     */
    private static double estimateMP3Duration(long fileSizeBytes) {
        // 假设比特率为128kbps（1kbps = 1000 bits/second = 125 bytes/second）
        double bitrateKbps = 128.0;
        // 128 kbps is 16000 bytes/s, so a 1,600,000-byte file estimates to 100 s.
        double bitrateBytesPerSecond = bitrateKbps * 1000 / 8; // 转换为bytes/second

        double durationSeconds = fileSizeBytes / bitrateBytesPerSecond;

        // 合理性检查
        if (durationSeconds < 1.0 || durationSeconds > 3600) { // 1秒到1小时
            return -1;
        }

        return durationSeconds;
    }

    /**
     * 解析WAV文件时长
     */
    private static Double parseWAVDuration(byte[] audioBytes) {
        try {
            // 44 bytes is the canonical header; shorter input cannot hold both the fmt and data
            // fields read below.
            if (audioBytes.length < 44) { // WAV文件头最小44字节
                return null;
            }

            // 检查"RIFF"标识
            if (audioBytes[0] != 'R' || audioBytes[1] != 'I' ||
                    audioBytes[2] != 'F' || audioBytes[3] != 'F') {
                return null;
            }

            // 寻找"fmt "块
            int fmtChunkOffset = findChunk(audioBytes, "fmt ");
            if (fmtChunkOffset == -1) {
                return null;
            }

            // 读取采样率
            int sampleRate = readLittleEndianInt(audioBytes, fmtChunkOffset + 12);

            // 寻找"data"块
            int dataChunkOffset = findChunk(audioBytes, "data");
            if (dataChunkOffset == -1) {
                return null;
            }

            // 读取数据块大小
            int dataSize = readLittleEndianInt(audioBytes, dataChunkOffset + 4);

            // 计算时长：数据大小 / (采样率 * 声道数 * 采样深度)，声道数与采样深度取自fmt块
            int channels = readLittleEndianInt(audioBytes, fmtChunkOffset + 10) & 0xFFFF;
            // Channels (+10) and bits per sample (+22) are 16-bit fields, so the 0xFFFF mask drops
            // the two following bytes read by the 4-byte reader.
            int bitsPerSample = readLittleEndianInt(audioBytes, fmtChunkOffset + 22) & 0xFFFF;
            // 44100 Hz, 2 channels and 16 bits give 176400 bytes/s, so a data size of 1,764,000
            // gives 10.0 s; a zero divisor throws ArithmeticException, which the catch turns into
            // null.
            double duration = (double) dataSize / (sampleRate * channels * bitsPerSample / 8);

            return duration > 0 ? duration : null;
        } catch (Exception e) {
            logger.debug("解析WAV文件时长失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Scans byte by byte from offset 8 and returns the first match, which can lie anywhere after
     * the RIFF header; the bound length-8 keeps a 4-byte name comparison inside the array.
     */
    private static int findChunk(byte[] audioBytes, String chunkName) {
        byte[] chunkBytes = chunkName.getBytes();
        for (int i = 8; i < audioBytes.length - 8; i++) { // 跳过RIFF头8字节
            boolean found = true;
            for (int j = 0; j < chunkBytes.length; j++) {
                if (audioBytes[i + j] != chunkBytes[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Assembles four bytes lowest first, e.g. 0x44 0xAC 0x00 0x00 gives 44100.
     */
    private static int readLittleEndianInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) |
                ((bytes[offset + 1] & 0xFF) << 8) |
                ((bytes[offset + 2] & 0xFF) << 16) |
                ((bytes[offset + 3] & 0xFF) << 24);
    }

    /**
     * 格式化时长显示（秒 -> 分:秒）
     *
     * @param durationSeconds 时长（秒）
     * @return 格式化后的时长字符串，如 "2:30"
     */
    public static String formatDuration(Double durationSeconds) {
        if (durationSeconds == null) {
            return "未知";
        }

        // Both parts truncate, so 150.7 s prints "2:30"; minutes are not rolled into hours, so
        // 3700 s prints "61:40".
        int minutes = (int) (durationSeconds / 60);
        int seconds = (int) (durationSeconds % 60);

        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * 检查音频格式是否支持
     *
     * @param contentType 音频MIME类型
     * @return 是否支持该格式
     */
    public static boolean isSupportedAudioFormat(String contentType) {
        if (contentType == null) {
            return false;
        }

        String lowerContentType = contentType.toLowerCase();
        // Needs both the audio/ prefix and a listed substring, so "audio/mpeg" is rejected while
        // "audio/mp3" passes.
        return lowerContentType.startsWith("audio/") &&
                (lowerContentType.contains("wav") ||
                        lowerContentType.contains("mp3") ||
                        lowerContentType.contains("m4a") ||
                        lowerContentType.contains("aac"));
    }

    /**
     * 基于文件大小估算音频时长（后备方案）
     */
    public static Double estimateDurationBySize(long fileSizeBytes, String contentType) {
        // A zero or negative size makes no estimate possible.
        if (contentType == null || fileSizeBytes <= 0) {
            return null;
        }

        // 不同格式的比特率估算（kbps）
        double estimatedDuration;
        String lowerContentType = contentType.toLowerCase();

        if (lowerContentType.contains("mp3")) {
            // MP3: 128kbps
            estimatedDuration = fileSizeBytes / (128.0 * 1000 / 8); // bytes per second
        } else if (lowerContentType.contains("wav")) {
            // WAV: 88200 bytes/s（整秒）
            estimatedDuration = fileSizeBytes / 88200L;
        } else if (lowerContentType.contains("m4a") || lowerContentType.contains("aac")) {
            // AAC: 128kbps
            estimatedDuration = fileSizeBytes / (128.0 * 1000 / 8);
        } else {
            // 其他格式使用保守估计（64kbps）
            estimatedDuration = fileSizeBytes / (64.0 * 1000 / 8);
        }

        // 合理性检查：大于0且不超过1小时
        if (estimatedDuration > 0 && estimatedDuration <= 3600) {
            logger.info("使用文件大小估算时长: {} 秒 (格式: {})", estimatedDuration, contentType);
            return estimatedDuration;
        }

        return null;
    }
}
