/*
 * Builds string IDs from the current millisecond time followed by zero-padded random digits, or
 * from a random UUID.
 */
package com.braralio.ai.util;

import java.util.Random;
import java.util.UUID;

public class NumericIdGenerator {

    private static final Random RANDOM = new Random();

    public static String generate4NumericId() {
        long timestamp = System.currentTimeMillis(); // 获取当前时间戳
        int randomNum = RANDOM.nextInt(10000);       // 生成一个四位数随机数
        String id = timestamp + String.format("%04d", randomNum); // 拼接时间戳和随机数
        // 13 time digits plus 4 random digits fit in a long, and the result is left-padded with
        // zeros to 32 characters.
        return String.format("%032d", Long.parseLong(id)); // 确保生成的ID固定为32位
    }

    public static String generate9NumericId() {
        long timestamp = System.currentTimeMillis(); // 获取当前时间戳
        int randomNum = RANDOM.nextInt(1000000000);  // 生成一个九位数随机数
        // 13+9 = 22 digits would overflow a long, so this one stays an unparsed, unpadded string.
        String id = timestamp + String.format("%09d", randomNum); // 拼接时间戳和随机数
        return id;
    }

    public static String generateViewId() {
        // 生成随机UUID
        return UUID.randomUUID().toString();
    }
}
