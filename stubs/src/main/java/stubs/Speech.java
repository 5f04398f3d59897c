/*
 * Speaks text with espeak-ng into a temp WAV, then sox resamples it to mono 16-bit at the
 * requested rate; both temp files are deleted afterward.
 */
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * 语音合成的共用部分：用 espeak-ng 朗读文本，再用 sox 转成所需的格式和采样率。
 * 阿里云语音替身（NlsStub）与 Dify 替身都用它。
 */
final class Speech {

    private Speech() {}

    /**
     * 合成语音
     *
     * @param text       文本
     * @param format     pcm 或 wav
     * @param sampleRate 采样率
     */
    static byte[] synthesize(String text, String format, int sampleRate) throws Exception {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("text is empty");
        }
        if (!"pcm".equals(format) && !"wav".equals(format)) {
            throw new IllegalArgumentException("unsupported format: " + format);
        }
        File spoken = File.createTempFile("speech", ".wav");
        File converted = File.createTempFile("speech", "." + (format.equals("pcm") ? "raw" : "wav"));
        try {
            run("espeak-ng", "-v", "cmn", "-w", spoken.getPath(), text);
            run("sox", spoken.getPath(), "-r", String.valueOf(sampleRate), "-c", "1", "-b", "16", "-e", "signed-integer",
                "-t", format.equals("pcm") ? "raw" : "wav", converted.getPath());
            return Files.readAllBytes(converted.toPath());
        } finally {
            spoken.delete();
            converted.delete();
        }
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException(command[0] + " failed: " + new String(output));
        }
    }
}
