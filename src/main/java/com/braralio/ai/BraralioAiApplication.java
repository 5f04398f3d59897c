/*
 * Boots the Spring Boot service, registering MyBatis mapper interfaces from the mapper package and
 * enabling scheduled tasks for the whole context.
 */
package com.braralio.ai;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 医院AI患者助手服务启动类
 */
@SpringBootApplication
@MapperScan("com.braralio.ai.mapper")
@EnableScheduling
public class BraralioAiApplication {

    public static void main(String[] args) {
        SpringApplication.run(BraralioAiApplication.class, args);
    }
}
