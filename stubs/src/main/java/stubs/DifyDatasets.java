/*
 * Imitates the knowledge-base routes of the Dify service API with all state in this object's hash
 * maps. It departs from Dify in four ways: dataset ids are never checked, uploads are not parsed
 * by file type, indexing finishes within the request, and retrieval is purely lexical rather than
 * driven by an embedding model or the dataset's retrieval settings.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Dify 替身的知识库部分：/v1/datasets/{datasetId}/… 文档、分段、子分段与检索，按 braralio-ai 的调用方式实现，
 * 数据保存在内存中。
 *
 * <p>文档文本取自上传的文件（按 UTF-8 读取），按段落（非空行，或上传时给出的分隔符）切成分段，
 * 字数为字符数，索引状态直接为 completed。检索按查询词（英文单词、中文相邻两字）在分段中出现的比例打分。</p>
 */
class DifyDatasets {

    private static final Pattern PATH = Pattern.compile(
        "/datasets/([^/]+)(?:/document/(create-by-file)|/documents(?:/status/(enable|disable)|/([^/]+)(?:/(update_by_file|update-by-text|processing)"
            + "|/segments(?:/([^/]+)(?:/child_chunks(?:/([^/]+))?)?)?)?)?|/(retrieve))/?");

    /** API Key + 数据集ID → 文档（按创建顺序） */
    private final Map<String, List<ObjectNode>> datasets = new HashMap<>();
    /** 文档ID → 分段；分段ID → 子分段 */
    private final Map<String, List<ObjectNode>> segments = new HashMap<>();
    private final Map<String, List<ObjectNode>> childChunks = new HashMap<>();
    /** 文档ID → 原文与分隔符（重建索引时使用） */
    private final Map<String, String[]> texts = new HashMap<>();

    DifyStub.Reply route(HttpExchange ex, String key, String method, String path, Map<String, String> query, byte[] body)
            throws Exception {
        Matcher m = PATH.matcher(path);
        if (!m.matches()) {
            return null;
        }
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method.equals("POST") && override != null) {
            method = override.toUpperCase();
        }
        // Any dataset id is accepted and gets an empty document list on first use, whereas Dify
        // answers 404 for a dataset that does not exist.
        List<ObjectNode> documents = datasets.computeIfAbsent(key + "/" + m.group(1), k -> new ArrayList<>());
        if ("create-by-file".equals(m.group(2)) && method.equals("POST")) {
            return createByFile(ex, key, documents, body);
        }
        if (m.group(3) != null && method.equals("PATCH")) {
            JsonNode ids = DifyStub.MAPPER.readTree(body).path("document_ids");
            List<ObjectNode> targets = new ArrayList<>();
            for (JsonNode id : ids) {
                ObjectNode document = find(documents, id.asText());
                if (document == null) {
                    return DifyStub.Reply.error(404, "not_found", "Document not found: " + id.asText());
                }
                targets.add(document);
            }
            targets.forEach(d -> d.put("enabled", "enable".equals(m.group(3))));
            return success();
        }
        if ("retrieve".equals(m.group(8)) && method.equals("POST")) {
            return retrieve(documents, DifyStub.MAPPER.readTree(body));
        }
        if (m.group(4) == null) {
            return method.equals("GET") ? documentList(documents, query) : null;
        }
        ObjectNode document = find(documents, m.group(4));
        if (document == null) {
            return DifyStub.Reply.error(404, "not_found", "Document not found.");
        }
        String action = m.group(5);
        if (m.group(6) == null && !path.contains("/segments")) {
            if (action == null && method.equals("GET")) {
                return DifyStub.Reply.json(200, document);
            }
            if (action == null && method.equals("DELETE")) {
                documents.remove(document);
                segments.remove(document.get("id").asText());
                texts.remove(document.get("id").asText());
                return success();
            }
            if ("update_by_file".equals(action) && method.equals("POST")) {
                Map<String, byte[]> parts = DifyStub.multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                if (parts.containsKey("file")) {
                    String name = new String(parts.get("file.filename"), StandardCharsets.UTF_8);
                    document.put("name", name);
                    document.put("file_name", name);
                    index(document, new String(parts.get("file"), StandardCharsets.UTF_8), null);
                }
                document.put("updated_at", now());
                return withBatch(document);
            }
            if ("update-by-text".equals(action) && method.equals("POST")) {
                JsonNode request = DifyStub.MAPPER.readTree(body);
                if (!request.path("name").asText("").isEmpty()) {
                    document.put("name", request.get("name").asText());
                }
                if (!request.path("text").asText("").isEmpty()) {
                    String separator = request.path("process_rule").path("rules").path("segmentation").path("separator").asText(null);
                    index(document, request.get("text").asText(), separator);
                }
                document.put("updated_at", now());
                return withBatch(document);
            }
            if ("processing".equals(action) && method.equals("POST")) {
                String[] source = texts.get(document.get("id").asText());
                index(document, source[0], source[1]);
                return success();
            }
            return null;
        }
        return segmentRoute(method, m.group(6), m.group(7), path, document, query, body);
    }

    // ==================== 文档 ====================

    private DifyStub.Reply createByFile(HttpExchange ex, String key, List<ObjectNode> documents, byte[] body) throws Exception {
        Map<String, byte[]> parts = DifyStub.multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) {
            return DifyStub.Reply.error(400, "no_file_uploaded", "Please upload your file.");
        }
        String name = new String(parts.get("file.filename"), StandardCharsets.UTF_8);
        String separator = null;
        if (parts.containsKey("rules")) {
            separator = DifyStub.MAPPER.readTree(parts.get("rules")).path("separator").asText(null);
        }
        ObjectNode document = DifyStub.MAPPER.createObjectNode();
        document.put("id", UUID.randomUUID().toString());
        document.put("position", documents.size() + 1);
        document.put("data_source_type", "upload_file");
        document.putObject("data_source_info").put("upload_file_id", UUID.randomUUID().toString());
        document.put("name", name);
        document.put("file_name", name);
        document.put("created_from", "api");
        // 创建者：API Key 所属账号的ID（同一 Key 始终相同）
        document.put("created_by", UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
        document.put("created_at", now());
        document.put("updated_at", now());
        document.put("enabled", true);
        document.put("archived", false);
        document.put("display_status", "available");
        document.put("doc_form", "text_model");
        // The file bytes are decoded as UTF-8 whatever the format, whereas Dify extracts text
        // according to the file type. A PDF or Word upload therefore yields unreadable segments
        // here.
        index(document, new String(file, StandardCharsets.UTF_8), separator);
        documents.add(document);
        return withBatch(document);
    }

    /** 按文件创建、按文件或文本更新的回复：{"document": …, "batch": …} */
    private static DifyStub.Reply withBatch(ObjectNode document) {
        ObjectNode reply = DifyStub.MAPPER.createObjectNode();
        reply.set("document", document);
        reply.put("batch", UUID.randomUUID().toString().replace("-", ""));
        return DifyStub.Reply.json(200, reply);
    }

    /** 按段落切分文本，重建分段 */
    private void index(ObjectNode document, String text, String separator) {
        String documentId = document.get("id").asText();
        String pattern = separator == null || separator.isEmpty() ? "\\r?\\n" : Pattern.quote(separator.replace("\\n", "\n"));
        List<ObjectNode> list = new ArrayList<>();
        for (String paragraph : text.split(pattern)) {
            if (!paragraph.trim().isEmpty()) {
                list.add(newSegment(documentId, list.size() + 1, paragraph.trim(), null, null));
            }
        }
        segments.put(documentId, list);
        texts.put(documentId, new String[] {text, separator});
        recount(document);
        // Dify indexes documents in the background and first reports statuses such as waiting or
        // parsing. Here the document is already completed when the reply is sent, so a caller
        // polling the status sees completed at once.
        document.put("indexing_status", "completed");
        document.put("indexing_latency", "0.01");
    }

    private DifyStub.Reply documentList(List<ObjectNode> documents, Map<String, String> query) {
        String keyword = keyword(query);
        List<ObjectNode> matched = new ArrayList<>();
        for (int i = documents.size() - 1; i >= 0; i--) {
            if (keyword == null || documents.get(i).get("name").asText().contains(keyword)) {
                matched.add(documents.get(i));
            }
        }
        return DifyStub.Reply.json(200, page(matched, query));
    }

    private static ObjectNode find(List<ObjectNode> nodes, String id) {
        return nodes.stream().filter(n -> n.get("id").asText().equals(id)).findFirst().orElse(null);
    }

    // ==================== 分段与子分段 ====================

    private DifyStub.Reply segmentRoute(String method, String segmentId, String chunkId, String path, ObjectNode document,
                                         Map<String, String> query, byte[] body) throws Exception {
        String documentId = document.get("id").asText();
        List<ObjectNode> list = segments.computeIfAbsent(documentId, k -> new ArrayList<>());
        if (segmentId == null) {
            if (method.equals("POST")) {
                ArrayNode created = DifyStub.MAPPER.createArrayNode();
                for (JsonNode item : DifyStub.MAPPER.readTree(body).path("segments")) {
                    ObjectNode segment = newSegment(documentId, list.size() + 1, item.path("content").asText(),
                        item.path("answer").asText(null), item.path("keywords"));
                    list.add(segment);
                    created.add(segment);
                }
                recount(document);
                ObjectNode reply = DifyStub.MAPPER.createObjectNode();
                reply.set("data", created);
                reply.put("doc_form", "text_model");
                return DifyStub.Reply.json(200, reply);
            }
            String keyword = keyword(query);
            String status = query.get("status");
            List<ObjectNode> matched = list.stream()
                .filter(s -> keyword == null || s.get("content").asText().contains(keyword))
                .filter(s -> status == null || s.get("status").asText().equals(status))
                .collect(Collectors.toList());
            ObjectNode reply = page(matched, query);
            reply.put("doc_form", "text_model");
            return DifyStub.Reply.json(200, reply);
        }
        ObjectNode segment = find(list, segmentId);
        if (segment == null) {
            return DifyStub.Reply.error(404, "not_found", "Segment not found.");
        }
        if (!path.contains("/child_chunks")) {
            if (method.equals("GET")) {
                return data(segment);
            }
            if (method.equals("DELETE")) {
                list.remove(segment);
                childChunks.remove(segmentId);
                recount(document);
                return success();
            }
            JsonNode update = DifyStub.MAPPER.readTree(body).path("segment");
            if (update.hasNonNull("content")) {
                setContent(segment, update.get("content").asText());
            }
            if (update.hasNonNull("answer")) {
                segment.put("answer", update.get("answer").asText());
            }
            if (update.hasNonNull("keywords")) {
                segment.set("keywords", update.get("keywords"));
            }
            if (update.hasNonNull("enabled")) {
                segment.put("enabled", update.get("enabled").asBoolean());
            }
            recount(document);
            return data(segment);
        }
        List<ObjectNode> chunks = childChunks.computeIfAbsent(segmentId, k -> new ArrayList<>());
        if (chunkId == null) {
            if (method.equals("POST")) {
                ObjectNode chunk = DifyStub.MAPPER.createObjectNode();
                chunk.put("id", UUID.randomUUID().toString());
                chunk.put("segment_id", segmentId);
                chunk.put("position", chunks.size() + 1);
                setContent(chunk, DifyStub.MAPPER.readTree(body).path("content").asText());
                chunk.put("status", "completed");
                chunk.put("created_at", now());
                chunk.put("updated_at", now());
                chunks.add(chunk);
                return data(chunk);
            }
            String keyword = keyword(query);
            List<ObjectNode> matched = chunks.stream()
                .filter(c -> keyword == null || c.get("content").asText().contains(keyword))
                .collect(Collectors.toList());
            ObjectNode reply = page(matched, query);
            reply.put("total_pages", (matched.size() + reply.get("limit").asInt() - 1) / reply.get("limit").asInt());
            return DifyStub.Reply.json(200, reply);
        }
        ObjectNode chunk = find(chunks, chunkId);
        if (chunk == null) {
            return DifyStub.Reply.error(404, "not_found", "Child chunk not found.");
        }
        if (method.equals("DELETE")) {
            chunks.remove(chunk);
            return success();
        }
        if (method.equals("PATCH")) {
            setContent(chunk, DifyStub.MAPPER.readTree(body).path("content").asText());
            chunk.put("updated_at", now());
            return data(chunk);
        }
        return null;
    }

    private static ObjectNode newSegment(String documentId, int position, String content, String answer, JsonNode keywords) {
        ObjectNode segment = DifyStub.MAPPER.createObjectNode();
        segment.put("id", UUID.randomUUID().toString());
        segment.put("position", position);
        segment.put("document_id", documentId);
        setContent(segment, content);
        segment.put("answer", answer == null ? "" : answer);
        if (keywords != null && keywords.isArray()) {
            segment.set("keywords", keywords);
        } else {
            segment.set("keywords", DifyStub.MAPPER.valueToTree(terms(content).stream().limit(5).collect(Collectors.toList())));
        }
        segment.put("index_node_id", UUID.randomUUID().toString());
        segment.put("index_node_hash", Integer.toHexString(content.hashCode()));
        segment.put("hit_count", 0);
        segment.put("enabled", true);
        segment.putNull("disabled_at");
        segment.putNull("disabled_by");
        segment.put("status", "completed");
        segment.put("created_by", "api");
        segment.put("created_at", now());
        segment.put("indexing_at", now());
        segment.put("completed_at", now());
        segment.putNull("error");
        segment.putNull("stopped_at");
        return segment;
    }

    /** 分段与子分段的内容，字数按字符计 */
    private static void setContent(ObjectNode node, String content) {
        node.put("content", content);
        node.put("word_count", content.length());
        node.put("tokens", content.length());
    }

    private void recount(ObjectNode document) {
        int words = segments.get(document.get("id").asText()).stream().mapToInt(s -> s.get("word_count").asInt()).sum();
        document.put("word_count", words);
        document.put("tokens", words);
    }

    // ==================== 检索 ====================

    private DifyStub.Reply retrieve(List<ObjectNode> documents, JsonNode request) {
        String query = request.path("query").asText("");
        int topK = request.path("retrieval_setting").path("top_k").asInt(3);
        double threshold = request.path("retrieval_setting").path("score_threshold").asDouble(0);
        Set<String> queryTerms = terms(query);
        List<ObjectNode> records = new ArrayList<>();
        for (ObjectNode document : documents) {
            if (!document.get("enabled").asBoolean()) {
                continue;
            }
            for (ObjectNode segment : segments.getOrDefault(document.get("id").asText(), List.of())) {
                Set<String> segmentTerms = terms(segment.get("content").asText());
                long hits = queryTerms.stream().filter(segmentTerms::contains).count();
                // The score is the share of query terms found in the segment; for example, 2 of 4
                // terms give 0.5. Dify instead scores by vector similarity or full-text search
                // according to the dataset's retrieval method.
                double score = queryTerms.isEmpty() ? 0 : (double) hits / queryTerms.size();
                if (segment.get("enabled").asBoolean() && hits > 0 && score >= threshold) {
                    ObjectNode record = DifyStub.MAPPER.createObjectNode();
                    ObjectNode hit = segment.deepCopy();
                    hit.putObject("document").put("id", document.get("id").asText()).put("name", document.get("name").asText());
                    record.set("segment", hit);
                    record.put("score", score);
                    records.add(record);
                }
            }
        }
        records.sort((a, b) -> Double.compare(b.get("score").asDouble(), a.get("score").asDouble()));
        ObjectNode reply = DifyStub.MAPPER.createObjectNode();
        reply.putObject("query").put("content", query);
        ArrayNode array = reply.putArray("records");
        records.stream().limit(topK).forEach(array::add);
        return DifyStub.Reply.json(200, reply);
    }

    /** 查询词：英文单词（小写）与中文相邻两字 */
    static Set<String> terms(String text) {
        Set<String> terms = new LinkedHashSet<>();
        Matcher words = Pattern.compile("[A-Za-z0-9]+|\\p{IsHan}+").matcher(text);
        while (words.find()) {
            String word = words.group();
            if (!Character.isIdeographic(word.codePointAt(0))) {
                terms.add(word.toLowerCase());
            } else if (word.length() == 1) {
                terms.add(word);
            } else {
                for (int i = 0; i + 1 < word.length(); i++) {
                    terms.add(word.substring(i, i + 2));
                }
            }
        }
        return terms;
    }

    // ==================== 工具 ====================

    private static ObjectNode page(List<ObjectNode> items, Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        int from = Math.min((page - 1) * limit, items.size());
        int to = Math.min(from + limit, items.size());
        ObjectNode reply = DifyStub.MAPPER.createObjectNode();
        reply.putArray("data").addAll(items.subList(from, to));
        reply.put("has_more", to < items.size());
        reply.put("limit", limit);
        reply.put("total", items.size());
        reply.put("page", page);
        return reply;
    }

    /** 文档、分段与子分段列表的关键词：查询参数已解码一次（与任何 HTTP 服务一致）；空关键词不过滤 */
    private static String keyword(Map<String, String> query) {
        String keyword = query.get("keyword");
        return keyword == null || keyword.isEmpty() ? null : keyword;
    }

    private static DifyStub.Reply data(ObjectNode node) {
        ObjectNode reply = DifyStub.MAPPER.createObjectNode();
        reply.set("data", node);
        reply.put("doc_form", "text_model");
        return DifyStub.Reply.json(200, reply);
    }

    private static DifyStub.Reply success() {
        return DifyStub.Reply.json(200, Map.of("result", "success"));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
