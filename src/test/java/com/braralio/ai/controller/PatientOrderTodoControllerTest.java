package com.braralio.ai.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.braralio.ai.ApplicationTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/**
 * 患者订单待办接口 /api/patient-order-todo
 */
class PatientOrderTodoControllerTest extends ApplicationTestBase {

    private static final String BASE = "/api/patient-order-todo";

    /**
     * Returns the whole response envelope, not just `data`, so callers can assert on either `code`
     * or `data`; an empty `path` posts to `BASE` itself, which is the create endpoint.
     */
    private JsonNode post(String path, Map<String, Object> body) {
        return rest.postForObject(BASE + path, body, JsonNode.class);
    }

    private static Map<String, Object> todo(String orderType, String sourceId, String patientId, Integer status) {
        // A `HashMap` is used because `Map.of` rejects null values, and several calls pass a null
        // `patientId` or `status` to test defaults and validation.
        Map<String, Object> body = new HashMap<>();
        body.put("orderType", orderType);
        body.put("sourceId", sourceId);
        body.put("patientId", patientId);
        body.put("status", status);
        return body;
    }

    private static List<String> sourceIds(JsonNode response) {
        List<String> ids = new ArrayList<>();
        // Keeps the order the server returned, so callers can assert on sort order with
        // `List.equals`.
        response.get("data").forEach(t -> ids.add(t.get("sourceId").asText()));
        return ids;
    }

    @Test
    void todoLifecycle() {
        String patient = "P-" + UUID.randomUUID();
        JsonNode created = post("", todo("drug", patient + "-1", patient, null)).get("data");
        assertEquals(0, created.get("status").asInt(), "未给状态时默认为0");
        long id = created.get("id").asLong();
        assertEquals(patient + "-1", rest.getForObject(BASE + "/" + id, JsonNode.class).get("data").get("sourceId").asText());
        assertEquals(id, rest.getForObject(BASE + "/order?orderType=drug&sourceId=" + patient + "-1", JsonNode.class)
            .get("data").get("id").asLong());

        // An empty `orderType`, a null `sourceId` and an empty `patientId` are each rejected with
        // 400, so empty strings count as missing.
        assertEquals("400", post("", todo("", "x", patient, 1)).get("code").asText());
        assertEquals("400", post("", todo("drug", null, patient, 1)).get("code").asText());
        assertEquals("400", post("", todo("drug", "x", "", 1)).get("code").asText());

        assertEquals("200", post("/update-status", Map.of("id", id, "status", 1)).get("code").asText());
        assertEquals(List.of(patient + "-1"), sourceIds(rest.getForObject(BASE + "/patient/" + patient + "/status/1", JsonNode.class)));
        assertEquals("400", post("/update-status", Map.of("id", id, "status", 7)).get("code").asText());
        assertEquals("200", post("/update-status-by-order", todo("drug", patient + "-1", null, 0)).get("code").asText());
        assertEquals("400", post("/update-status-by-order", todo("drug", patient + "-none", null, 0)).get("code").asText());

        // Only `id` and `patientId` are sent. `orderType` must come back unchanged, so `update`
        // merges the sent fields instead of replacing the record. An unknown id such as -1 gives
        // 400.
        JsonNode updated = post("/update", Map.of("id", id, "patientId", patient + "-b")).get("data");
        assertEquals(patient + "-b", updated.get("patientId").asText());
        assertEquals("drug", updated.get("orderType").asText(), "未给出的字段保持不变");
        assertEquals("400", post("/update", Map.of("id", -1, "status", 1)).get("code").asText());

        assertEquals("200", post("/delete", Map.of("id", id)).get("code").asText());
        assertEquals("404", rest.getForObject(BASE + "/" + id, JsonNode.class).get("code").asText());
        assertEquals("400", post("/delete", Map.of("id", id)).get("code").asText());
        post("", todo("nursing", patient + "-2", patient, 1));
        // Delete-by-order matches on `orderType` plus `sourceId` alone; patientId and status are
        // null here. Repeating it gives 400 once the row is gone.
        assertEquals("200", post("/delete-by-order", todo("nursing", patient + "-2", null, null)).get("code").asText());
        assertEquals("400", post("/delete-by-order", todo("nursing", patient + "-2", null, null)).get("code").asText());
    }

    @Test
    void queryAndCountApplyOptionalFiltersAndPaging() {
        String patient = "P-" + UUID.randomUUID();
        post("", todo("drug", patient + "-a", patient, 1));
        post("", todo("drug", patient + "-b", patient, 0));
        post("", todo("drug", patient + "-c", patient, 1));
        post("", todo("drug", patient + "-x", patient + "-other", 1));

        // The expected c, b, a is the reverse of insertion, so per-patient listings return newest
        // first.
        assertEquals(List.of(patient + "-c", patient + "-b", patient + "-a"),
            sourceIds(rest.getForObject(BASE + "/patient/" + patient, JsonNode.class)));
        assertEquals(List.of(patient + "-c", patient + "-a"),
            sourceIds(post("/query", Map.of("patientId", patient, "status", 1))));
        assertEquals(List.of(patient + "-b"),
            sourceIds(rest.getForObject(BASE + "?patientId=" + patient + "&page=1&size=1", JsonNode.class)));
        assertEquals(3, rest.getForObject(BASE + "/count?patientId=" + patient, JsonNode.class).get("data").asLong());
        assertEquals(2, post("/count", Map.of("patientId", patient, "status", 1)).get("data").asLong());
        // Unfiltered counts include rows from other tests, so only inequalities are asserted. all1
        // is at least 3 because a, c and x have status 1. all exceeds all1 because b has status 0.
        long all1 = rest.getForObject(BASE + "/count?status=1", JsonNode.class).get("data").asLong();
        long all = rest.getForObject(BASE + "/count", JsonNode.class).get("data").asLong();
        assertEquals(true, all > all1 && all1 >= 3, "不给条件时统计全部");
        assertEquals(true, sourceIds(rest.getForObject(BASE + "/status/0", JsonNode.class)).contains(patient + "-b"));
    }
}
