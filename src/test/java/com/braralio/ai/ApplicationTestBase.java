package com.braralio.ai;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * 测试基类：所有集成测试共用同一个应用上下文（需先运行 stubs/start.sh 启动本机服务）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ApplicationTestBase {

    @Autowired
    protected TestRestTemplate rest;
}
