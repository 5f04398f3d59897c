/*
 * Smoke test that the full context starts on a random port and the workflow-types endpoint answers
 * code "200" with exactly seven types, one of them "general".
 */
package com.braralio.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

/**
 * 整个应用上下文在本机服务上启动，并对外提供接口
 */
class ApplicationStartTest extends ApplicationTestBase {

    @Test
    void applicationStartsAndServesWorkflowTypes() {
        JsonNode body = rest.getForObject("/api/hospital-workflow/types", JsonNode.class);
        assertEquals("200", body.get("code").asText());
        assertEquals(7, body.get("data").size());
        assertTrue(body.get("data").findValuesAsText("value").contains("general"));
    }
}
