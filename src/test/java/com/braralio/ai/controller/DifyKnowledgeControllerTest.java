/*
 * Drives the knowledge-base endpoints for a hospital whose general workflow points at the
 * Dify-compatible dataset API. It covers document upload, listing, search, statistics, segments,
 * child chunks and retrieval. Before each test a new hospital gets its workflow, so dataset
 * ds-<hospital> starts empty and document counts are exact. The helpers work in layers: body adds
 * hospitalId and workflowType to JSON bodies, upload builds multipart forms, and uploadDocument
 * asserts success and returns the new document id. The expected word counts equal the number of
 * characters excluding newlines.
 */
package com.braralio.ai.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braralio.ai.ApplicationTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Dify 知识库接口 /api/dify/knowledge（对接 Dify 替身的数据集 API）
 */
class DifyKnowledgeControllerTest extends ApplicationTestBase {

    private static final String BASE = "/api/dify/knowledge";

    /**
     * JUnit creates a new instance for each test method, so every test gets its own hospital and
     * dataset.
     */
    private final String hospital = "H-" + UUID.randomUUID();

    @BeforeEach
    void workflow() {
        createDifyWorkflow(hospital);
    }

    /**
     * Pairs are key then value. They are put after the defaults, so a pair can override hospitalId
     * or workflowType.
     */
    private Map<String, Object> body(Object... pairs) {
        Map<String, Object> body = new HashMap<>();
        body.put("hospitalId", hospital);
        body.put("workflowType", "general");
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        return body;
    }

    private JsonNode post(String path, Object body) {
        return rest.postForObject(BASE + path, body, JsonNode.class);
    }

    /**
     * The anonymous resource supplies a filename so the part is written as a file part. The extra
     * fields then follow as plain form parts.
     */
    private JsonNode upload(String path, String fileName, String text, String... fields) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new ByteArrayResource(text.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        form.add("hospitalId", hospital);
        form.add("workflowType", "general");
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForObject(BASE + path, new HttpEntity<>(form, headers), JsonNode.class);
    }

    private String uploadDocument(String fileName, String text) {
        JsonNode reply = upload("/documents", fileName, text, "uploadedBy", "admin");
        assertEquals("200", reply.get("code").asText(), reply.toString());
        return reply.get("data").get("id").asText();
    }

    private static List<String> names(JsonNode documents) {
        List<String> names = new ArrayList<>();
        documents.forEach(d -> names.add(d.get("name").asText()));
        return names;
    }

    @Test
    void documentLifecycle() {
        String first = uploadDocument("高血压指南.txt", "高血压患者应每天监测血压。\n\n少盐少油。\n");
        uploadDocument("糖尿病.txt", "糖尿病患者需要控制饮食。\n");
        assertEquals("500", upload("/documents", "空.txt", "", "uploadedBy", "admin").get("code").asText(), "空文件被拒绝");

        // With limit 1, only one of the two documents fits on page 1, so total is 2 and hasMore is
        // true.
        JsonNode page = post("/documents/list", body("page", 1, "limit", 1)).get("data");
        assertEquals(2, page.get("total").asInt());
        assertTrue(page.get("hasMore").asBoolean());
        assertEquals(List.of("高血压指南.txt"), names(post("/documents/list", body("keyword", "高血压")).get("data").get("data")));
        // Invalid page or limit values do not fail the call; the endpoint returns an empty page
        // instead of clamping the value.
        assertEquals(0, post("/documents/list", body("page", 0)).get("data").get("total").asInt(), "页码从1开始");
        assertEquals(0, post("/documents/list", body("limit", 101)).get("data").get("data").size(), "每页最多100条");

        JsonNode detail = rest.getForObject(BASE + "/documents/" + first + "?hospitalId=" + hospital + "&workflowType=general",
            JsonNode.class).get("data");
        assertEquals("completed", detail.get("status").asText());
        // 13 + 5 are the character counts of the two non-empty lines; the newlines and the blank
        // line count nothing.
        assertEquals(13 + 5, detail.get("wordCount").asInt());

        // Updating by file replaces both the name and the content. The new count of 10 is 5 + 5
        // for the two lines.
        JsonNode updated = upload("/documents/update", "高血压指南v2.txt", "新的第一段\n新的第二段\n", "documentId", first,
            "updatedBy", "admin").get("data");
        assertEquals("高血压指南v2.txt", updated.get("name").asText());
        assertEquals(10, updated.get("wordCount").asInt());

        // The custom rule splits on ###, so the three parts become three segments. The segment
        // count of 3 after reindexing checks that this separator is kept.
        Map<String, Object> document = Map.of("name", "高血压文本", "text", "一段###二段###三段",
            "process_rule", Map.of("mode", "custom", "rules", Map.of("segmentation", Map.of("separator", "###", "max_tokens", 500))));
        JsonNode byText = post("/documents/" + first + "/update-by-text", body("updatedBy", "admin", "document", document)).get("data");
        assertEquals("高血压文本", byText.get("document").get("name").asText());
        // The reply wraps the renamed document together with a batch identifier, which must not be
        // empty.
        assertFalse(byText.get("batch").asText().isEmpty());
        assertEquals("改名", post("/documents/" + first + "/update-name", body("updatedBy", "admin", "name", "改名"))
            .get("data").get("document").get("name").asText());

        // Disabling and reindexing both return true. The status afterwards shows the document is
        // still disabled and its indexing has completed.
        assertTrue(post("/documents/toggle", body("documentId", first, "operatedBy", "admin", "enabled", false)).get("data").asBoolean());
        assertTrue(post("/documents/reindex", body("documentId", first, "operatedBy", "admin")).get("data").asBoolean());
        JsonNode status = post("/documents/status", body("documentId", first)).get("data");
        assertFalse(status.get("enabled").asBoolean());
        assertEquals("completed", status.get("indexing_status").asText());
        assertEquals(3, post("/documents/segments/list", body("documentId", first)).get("data").get("total").asInt(),
            "重新索引沿用文档的分隔符");

        // The second delete fails with 500 because the document is gone. Omitting hospitalId also
        // yields 500 on this endpoint.
        assertEquals("200", post("/documents/delete", body("documentId", first)).get("code").asText());
        assertEquals("500", post("/documents/delete", body("documentId", first)).get("code").asText());
        assertEquals("500", post("/documents/delete", Map.of("documentId", first, "workflowType", "general")).get("code").asText(),
            "缺少医院ID");
    }

    @Test
    void batchOperationsReportEachDocument() {
        String a = uploadDocument("a.txt", "甲\n");
        String b = uploadDocument("b.txt", "乙\n");
        // Batch toggle reports a success count. With both documents disabled, a search for enabled
        // ones finds nothing.
        JsonNode toggled = post("/documents/batch/toggle", body("documentIds", List.of(a, b), "operatedBy", "admin", "enabled", false)).get("data");
        assertEquals(2, toggled.get("success").asInt());
        assertEquals(List.of(), names(post("/documents/search", body("enabled", true)).get("data")));
        // An unknown id makes the whole batch toggle answer 500, while leaving out enabled answers
        // 400.
        assertEquals("500", post("/documents/batch/toggle", body("documentIds", List.of(a, "missing"), "operatedBy", "admin",
            "enabled", true)).get("code").asText());
        assertEquals("400", post("/documents/batch/toggle", body("documentIds", List.of(a), "operatedBy", "admin")).get("code").asText());

        // Unlike batch toggle, batch delete goes on past a failure: it deletes a, lists missing
        // under failedIds, and returns one error entry.
        JsonNode deleted = post("/documents/batch/delete", body("documentIds", List.of(a, "missing"), "operatedBy", "admin")).get("data");
        assertEquals(1, deleted.get("success").asInt());
        assertEquals("missing", deleted.get("failedIds").get(0).asText());
        assertEquals(1, deleted.get("errors").size());
        // An empty id list is rejected with 400.
        assertEquals("400", post("/documents/batch/delete", body("documentIds", List.of(), "operatedBy", "admin")).get("code").asText());
        // Only b remains, so a was deleted even though the same batch held a failing id.
        assertEquals(List.of("b.txt"), names(post("/documents/list", body()).get("data").get("data")));
    }

    @Test
    void searchFiltersSortsAndStatistics() {
        uploadDocument("short.txt", "短\n");
        String longer = uploadDocument("long.txt", "这是一个比较长的段落。\n第二段。\n");
        uploadDocument("medium.txt", "中等长度。\n");
        // long.txt is disabled so that the enabled filter below can drop it.
        post("/documents/toggle", body("documentId", longer, "operatedBy", "admin", "enabled", false));

        // The word counts are 1, 5 and 15, so ascending order gives short, medium, long.
        assertEquals(List.of("short.txt", "medium.txt", "long.txt"),
            names(post("/documents/search", body("sortBy", "word_count", "sortOrder", "asc")).get("data")));
        // Alphabetically short > medium > long, so descending by name gives this order.
        assertEquals(List.of("short.txt", "medium.txt", "long.txt"),
            names(post("/documents/search", body("sortBy", "name", "sortOrder", "desc")).get("data")));
        // The keyword .TXT matches the lowercase .txt names, so matching ignores case.
        // enabled=true removes the disabled long.txt.
        assertEquals(List.of("short.txt", "medium.txt"),
            names(post("/documents/search", body("enabled", true, "keyword", ".TXT", "sortBy", "name", "sortOrder", "desc")).get("data")));
        // All three documents are completed. Taking page 1 as the first page, getting short.txt
        // means the name sort defaults to descending.
        assertEquals(List.of("short.txt"), names(post("/documents/search", body("statuses", List.of("completed"),
            "sortBy", "name", "limit", 1, "page", 1)).get("data")));
        // No document came from notion_import, so that data-source filter returns nothing.
        assertEquals(List.of(), names(post("/documents/search", body("dataSourceTypes", List.of("notion_import"))).get("data")));
        // Reads the creator from the first listed document. All three uploads share it, so
        // filtering by it returns all three.
        String creator = post("/documents/list", body()).get("data").get("data").get(0).get("createdBy").asText();
        assertEquals(3, post("/documents/search", body("createdBy", creator)).get("data").size(), "按 Dify 返回的创建者过滤");
        assertEquals(0, post("/documents/search", body("createdBy", "someone-else")).get("data").size());
        // Search without hospitalId answers 400, whereas delete without it answered 500.
        assertEquals("400", post("/documents/search", Map.of("workflowType", "general")).get("code").asText());

        JsonNode statistics = rest.getForObject(BASE + "/statistics?hospitalId=" + hospital + "&workflowType=general", JsonNode.class)
            .get("data");
        // Statistics include the disabled long.txt: three documents, 1 + 15 + 5 words, all
        // completed.
        assertEquals(3, statistics.get("totalDocuments").asInt());
        assertEquals(1 + 15 + 5, statistics.get("totalWordCount").asInt());
        assertEquals(3, statistics.get("documentStatusCount").get("completed").asInt());
    }

    @Test
    void searchAndStatisticsReadEveryPage() {
        // One document goes through the controller. The loop then creates 100 more directly on the
        // dataset API, using the bearer key app-<hospital> that createDifyWorkflow stored, so the
        // dataset holds 101 documents.
        uploadDocument("最早.txt", "第一篇\n");
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.setBearerAuth("app-" + hospital);
        for (int i = 0; i < 100; i++) {
            MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            form.add("file", new ByteArrayResource("段落\n".getBytes(StandardCharsets.UTF_8)) {
                @Override
                public String getFilename() {
                    return "doc.txt";
                }
            });
            // A plain RestTemplate is used because the target is the dataset service itself, not
            // the application on its random port.
            new RestTemplate().postForObject("http://127.0.0.1:18084/v1/datasets/ds-" + hospital + "/document/create-by-file",
                new HttpEntity<>(form, headers), String.class);
        }
        JsonNode statistics = rest.getForObject(BASE + "/statistics?hospitalId=" + hospital + "&workflowType=general", JsonNode.class)
            .get("data");
        // 101 documents exceed one page of at most 100, so the statistics must read more than one
        // page. 3 + 100 * 2 is three characters for the first file and two for each of the hundred
        // others.
        assertEquals(101, statistics.get("totalDocuments").asInt());
        assertEquals(3 + 100 * 2, statistics.get("totalWordCount").asInt());
        // The single match sits among 101 documents, which cannot all fit in one page of 100, so
        // search must page through them to find it.
        assertEquals(List.of("最早.txt"), names(post("/documents/search", body("keyword", "最早")).get("data")));
    }

    @Test
    void retrieveScoresSegmentsByQueryWords() {
        uploadDocument("指南.txt", "高血压患者应每天监测血压。\n高血压的饮食建议：少盐少油。\n糖尿病患者需要控制饮食。\n");
        // The query matches three one-line segments. With topK 2 and threshold 0.3, two records
        // come back, and the segment containing both query words ranks first.
        JsonNode records = post("/retrieve", body("query", "高血压饮食", "topK", 2, "scoreThreshold", 0.3)).get("data").get("records");
        assertEquals(2, records.size());
        assertEquals("高血压的饮食建议：少盐少油。", records.get(0).get("segment").get("content").asText());
        assertTrue(records.get(0).get("score").asDouble() >= records.get(1).get("score").asDouble());
        // Raising the threshold to 0.7 leaves only that one segment, even though topK allows five.
        assertEquals(1, post("/retrieve", body("query", "高血压饮食", "topK", 5, "scoreThreshold", 0.7)).get("data").get("records").size());

        // topK above 50, a threshold above 1, or an empty query each produce empty data rather
        // than an error code.
        assertEquals(0, post("/retrieve", body("query", "高血压", "topK", 51, "scoreThreshold", 0.5)).get("data").size());
        assertEquals(0, post("/retrieve", body("query", "高血压", "topK", 3, "scoreThreshold", 1.5)).get("data").size());
        assertEquals(0, post("/retrieve", body("query", "", "topK", 3, "scoreThreshold", 0.5)).get("data").size());
    }

    @Test
    void segmentsAndChildChunks() {
        // The plus signs check that the keyword C++ matches the document name literally.
        String document = uploadDocument("C++分段.txt", "第一段\n第二段\n");
        assertEquals(List.of("C++分段.txt"), names(post("/documents/list", body("keyword", "C++")).get("data").get("data")));
        // Adds two segments to the two the file produced, giving four; the keywords given for the
        // first one are kept.
        JsonNode added = post("/documents/" + document + "/segments", body("segments", List.of(
            Map.of("content", "孕妇慎用阿司匹林。", "keywords", List.of("孕妇")), Map.of("content", "新增二：C++ 课程")))).get("data");
        assertEquals(2, added.size());
        String segment = added.get(0).get("id").asText();
        assertEquals(List.of("孕妇"), List.of(added.get(0).get("keywords").get(0).asText()));

        // Page 2 of size 3 over four segments holds one item, so segment pages start at 1.
        JsonNode page = post("/documents/segments/list", body("documentId", document, "page", 2, "limit", 3)).get("data");
        assertEquals(4, page.get("total").asInt());
        assertEquals(1, page.get("data").size());
        assertEquals(1, post("/documents/segments/list", body("documentId", document, "keyword", "孕妇")).get("data").get("total").asInt());
        // C++ matches only the added segment's content; the document name does not count for
        // segment search.
        assertEquals(1, post("/documents/segments/list", body("documentId", document, "keyword", "C++")).get("data").get("total").asInt());

        String segmentPath = "/documents/" + document + "/segments/" + segment;
        assertEquals("孕妇慎用阿司匹林。", post(segmentPath + "/detail", body()).get("data").get("content").asText());
        // A single segment update changes the content and the enabled flag together.
        JsonNode updated = post(segmentPath, body("segment", Map.of("content", "孕妇禁用阿司匹林。", "enabled", false))).get("data");
        assertEquals("孕妇禁用阿司匹林。", updated.get("content").asText());
        assertFalse(updated.get("enabled").asBoolean());

        String chunk = post(segmentPath + "/child_chunks", body("content", "子分段一")).get("data").get("id").asText();
        post(segmentPath + "/child_chunks", body("content", "子分段二"));
        // Only the second child chunk contains the keyword 二.
        assertEquals(1, post(segmentPath + "/child_chunks/list", body("keyword", "二")).get("data").size());
        assertEquals("子分段一（改）", post(segmentPath + "/child_chunks/" + chunk, body("content", "子分段一（改）")).get("data")
            .get("content").asText());
        assertTrue(post(segmentPath + "/child_chunks/" + chunk + "/delete", body()).get("data").asBoolean());
        assertEquals(1, post(segmentPath + "/child_chunks/list", body()).get("data").size());

        // After the segment is deleted, its detail answers 500 and the total drops from four to
        // three.
        assertTrue(post(segmentPath + "/delete", body()).get("data").asBoolean());
        assertEquals("500", post(segmentPath + "/detail", body()).get("code").asText());
        assertEquals(3, post("/documents/segments/list", body("documentId", document)).get("data").get("total").asInt());
    }
}
