package com.braralio.ai;

import com.braralio.ai.model.HospitalWorkflow;
import com.braralio.ai.service.HospitalWorkflowService;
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

    @Autowired
    protected HospitalWorkflowService workflowService;

    /** 为医院建一个指向 Dify 替身的通用工作流，知识库数据集ID为 ds-医院ID */
    protected void createDifyWorkflow(String hospitalId) {
        HospitalWorkflow workflow = new HospitalWorkflow();
        workflow.setHospitalId(hospitalId);
        workflow.setWorkflowName("通用咨询");
        workflow.setWorkflowType("general");
        // Key and app id are derived from the hospital id, so hospital H-1 gets key app-H-1 and
        // dataset id ds-H-1. Other tests rebuild these values to call the dataset API directly.
        workflow.setDifyApiUrl("http://127.0.0.1:18084/v1");
        workflow.setDifyApiKey("app-" + hospitalId);
        workflow.setDifyAppId("ds-" + hospitalId);
        workflowService.createWorkflow(workflow);
    }
}
