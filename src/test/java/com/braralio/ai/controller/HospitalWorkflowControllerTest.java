/*
 * Covers the hospital workflow configuration endpoints over HTTP. The areas are creation with one
 * workflow per hospital and type, default selection by priority, partial update, enabling and
 * disabling, lookup by type, deletion, and paged listing of all workflows. Each test uses a random
 * hospital id, so its workflows never collide with those created elsewhere in the same database.
 */
package com.braralio.ai.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braralio.ai.ApplicationTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

/**
 * 医院工作流配置接口 /api/hospital-workflow
 */
class HospitalWorkflowControllerTest extends ApplicationTestBase {

    private static final String BASE = "/api/hospital-workflow";

    /**
     * Creates a workflow with the fixed API key k and a name built from the type, such as
     * emergency流程 for emergency. Callers read either code or data from the reply.
     */
    private JsonNode create(String hospitalId, String type, int priority) {
        return rest.postForObject(BASE + "/create", Map.of("hospitalId", hospitalId, "workflowName", type + "流程",
            "workflowType", type, "priority", priority, "difyApiKey", "k"), JsonNode.class);
    }

    private JsonNode put(String url, Object body) {
        // Uses exchange because TestRestTemplate.put returns nothing, and the tests need the code
        // in the response body.
        return rest.exchange(url, HttpMethod.PUT, new HttpEntity<>(body), JsonNode.class).getBody();
    }

    @Test
    void workflowLifecycle() {
        String hospitalId = "H-" + UUID.randomUUID();
        JsonNode general = create(hospitalId, "general", 20).get("data");
        // A new workflow starts enabled, with status 1.
        assertEquals(1, general.get("status").asInt());
        assertEquals("500", create(hospitalId, "general", 1).get("code").asText(), "同医院同类型不能重复创建");
        assertEquals("500", rest.postForObject(BASE + "/create", Map.of("hospitalId", hospitalId, "workflowName", "未指定类型"),
            JsonNode.class).get("code").asText(), "未指定类型按 general 检查重复");
        String emergencyId = create(hospitalId, "emergency", 5).get("data").get("id").asText();

        // Emergency has priority 5 and general has 20, so emergency is the default.
        assertEquals(emergencyId, rest.getForObject(BASE + "/hospital/" + hospitalId + "/default", JsonNode.class)
            .get("data").get("id").asText(), "默认工作流取优先级最高（数值最小）的");
        assertEquals(2, rest.getForObject(BASE + "/hospital/" + hospitalId, JsonNode.class).get("data").size());
        JsonNode check = rest.getForObject(BASE + "/hospital/" + hospitalId + "/check", JsonNode.class).get("data");
        assertTrue(check.get("hasConfig").asBoolean());
        // workflowInfo lists each workflow as name(type).
        assertTrue(check.get("workflowInfo").asText().contains("emergency流程(emergency)"));

        // The update body carries only the id and the new name.
        assertEquals("200", put(BASE + "/update", Map.of("id", emergencyId, "workflowName", "急诊")).get("code").asText());
        JsonNode updated = rest.getForObject(BASE + "/" + emergencyId, JsonNode.class).get("data");
        assertEquals("急诊", updated.get("workflowName").asText());
        assertEquals(5, updated.get("priority").asInt(), "未给出的字段保持不变");

        // status=0 disables emergency. Afterwards the default falls back to general, the emergency
        // type lookup answers 404, and the enabled list leaves it out.
        assertEquals("200", put(BASE + "/" + emergencyId + "/status?status=0", null).get("code").asText());
        assertEquals(general.get("id").asText(), rest.getForObject(BASE + "/hospital/" + hospitalId + "/default",
            JsonNode.class).get("data").get("id").asText(), "禁用的工作流不再是默认");
        assertEquals("404", rest.getForObject(BASE + "/hospital/" + hospitalId + "/type/emergency", JsonNode.class)
            .get("code").asText());
        assertFalse(rest.getForObject(BASE + "/enabled", JsonNode.class).get("data").findValuesAsText("id").contains(emergencyId));

        // After deletion a get answers 404, while a second delete, or an update of an unknown id,
        // answers 400.
        rest.delete(BASE + "/" + emergencyId);
        assertEquals("404", rest.getForObject(BASE + "/" + emergencyId, JsonNode.class).get("code").asText());
        assertEquals("400", rest.exchange(BASE + "/" + emergencyId, HttpMethod.DELETE, null, JsonNode.class)
            .getBody().get("code").asText());
        assertEquals("400", put(BASE + "/update", Map.of("id", "missing", "workflowName", "x")).get("code").asText());
    }

    @Test
    void allWorkflowsArePagedNewestFirst() {
        String hospitalId = "H-" + UUID.randomUUID();
        create(hospitalId, "general", 1);
        String newest = create(hospitalId, "health", 1).get("data").get("id").asText();
        // page=0 returns the first page here, and the workflow created last comes first.
        JsonNode first = rest.getForObject(BASE + "/all?page=0&size=1", JsonNode.class).get("data");
        assertEquals(1, first.size());
        assertEquals(newest, first.get(0).get("id").asText());
        JsonNode second = rest.getForObject(BASE + "/all?page=1&size=1", JsonNode.class).get("data");
        // The second item is the older general workflow from this test.
        assertEquals("general", second.get(0).get("workflowType").asText());
        // A hospital with no workflows answers 404 for its default.
        assertEquals("404", rest.getForObject(BASE + "/hospital/none-" + hospitalId + "/default", JsonNode.class)
            .get("code").asText());
    }
}
