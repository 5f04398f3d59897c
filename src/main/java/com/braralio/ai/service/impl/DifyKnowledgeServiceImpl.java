/*
 * Calls a remote knowledge-base REST API on behalf of a hospital to manage documents, retrieval,
 * segments and child chunks. Each public operation first resolves a HospitalWorkflow through
 * getWorkflowConfig. That workflow supplies the base URL, the bearer key and, through
 * getDatasetId, the dataset that every request path is nested under. Requests go through one
 * shared RestTemplate, and one shared ObjectMapper reads the JSON replies into model objects field
 * by field. searchDocuments and getKnowledgeStatistics fetch the whole document list page by page
 * and then filter, sort, page or count it locally. Methods handle failure differently: some
 * rethrow a RuntimeException, others return false, null or an empty result.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.model.BatchOperationRequest;
import com.braralio.ai.model.BatchSegmentRequest;
import com.braralio.ai.model.DifyChildChunk;
import com.braralio.ai.model.DifyDocument;
import com.braralio.ai.model.DifyDocumentRequest;
import com.braralio.ai.model.DifySegment;
import com.braralio.ai.model.DocumentListResponse;
import com.braralio.ai.model.DocumentSearchRequest;
import com.braralio.ai.model.DocumentUpdateByTextRequest;
import com.braralio.ai.model.DocumentUpdateByTextResponse;
import com.braralio.ai.model.HospitalWorkflow;
import com.braralio.ai.model.SegmentListResponse;
import com.braralio.ai.model.SegmentRequest;
import com.braralio.ai.model.SegmentSearchRequest;
import com.braralio.ai.service.DifyKnowledgeService;
import com.braralio.ai.service.HospitalWorkflowService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * Dify 知识库服务实现类
 * 负责调用 Dify 知识库文档管理 API
 */
@Service
public class DifyKnowledgeServiceImpl implements DifyKnowledgeService {

    private static final Logger logger = LoggerFactory.getLogger(DifyKnowledgeServiceImpl.class);
    
    /**
     * Spring injects this field after construction, so it is still null inside the constructor.
     * Its only use is in getWorkflowConfig, which every public operation reaches, directly or
     * through getDocuments or deleteDocument.
     */
    @Autowired
    private HospitalWorkflowService hospitalWorkflowService;
    
    /**
     * One template is built once and shared by all calls on this bean. RestTemplate can be used
     * from several threads once it is configured, so no per-call instance is needed.
     */
    private final RestTemplate restTemplate;
    
    /**
     * The HttpComponents request factory uses Apache HttpClient instead of the JDK's
     * HttpURLConnection default. The default factory cannot send PATCH, which toggleDocumentStatus
     * and batchToggleDocuments need. The default constructor also registers the standard message
     * converters, including Jackson's, which turn the Map and model request bodies into JSON.
     */
    public DifyKnowledgeServiceImpl() {
        this.restTemplate = new RestTemplate();
        this.restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
    }
    
    /**
     * This field is declared after the constructor, but Java runs field initializers before the
     * constructor body, so it is ready for every method. A configured ObjectMapper is safe to
     * share for readTree and convertValue calls.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Sends the file as multipart/form-data to the dataset's create-by-file endpoint and maps the
     * reply's "document" object into a DifyDocument. The caller's uploadedBy is stamped onto both
     * the creator and updater fields.
     */
    @Override
    public DifyDocument uploadDocument(DifyDocumentRequest request, String hospitalId, String uploadedBy,String workflowType) {
        logger.info("上传文档: hospitalId={}, uploadedBy={}", hospitalId, uploadedBy);
        
        // The steps run in order: validate, resolve the workflow, then build the request.
        // Validation comes first, so bad input fails before any configuration lookup or network
        // traffic.
        try {
            // 1. 验证请求参数
            validateUploadDocumentRequest(request, hospitalId, uploadedBy);
            
            // 2. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            // The dataset ID comes from the resolved workflow. If getWorkflowConfig falls back to
            // the hospital's default workflow, the upload lands in that workflow's dataset, not
            // one tied to the requested type.
            String datasetId = getDatasetId(workflow);
            
            // 3. 构建请求 URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/document/create-by-file";
            
            // 4. 构建请求头
            HttpHeaders headers = createMultipartHeaders(workflow);
            
            // 5. 构建请求体
            MultiValueMap<String, Object> requestBody = buildUploadDocumentRequestBody(request);
            
            // The multipart headers carry the bearer key. When the body is written, the form
            // converter adds a boundary to the multipart/form-data content type.
            HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 6. 发送请求
            ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);
            
            // Only an exact 200 counts as success. RestTemplate's default error handler already
            // throws on 4xx and 5xx, so the else branch sees only other statuses such as 201 or
            // 204.
            if (response.getStatusCode() == HttpStatus.OK) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // path() returns a missing node rather than null when "document" is absent. In
                // that case parseDocumentFromResponse yields a document with no server fields, and
                // only the uploadedBy fields are filled.
                DifyDocument document = parseDocumentFromResponse(jsonResponse.path("document"), uploadedBy);
                
                logger.info("上传文档成功: id={}, name={}", document.getId(), document.getName());
                return document;
            } else {
                logger.error("上传文档失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
                throw new RuntimeException("上传文档失败: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("上传文档异常: hospitalId={}", hospitalId, e);
            // Any exception from the try block is wrapped again here, including validation errors
            // and the status RuntimeException above, with the original kept as the cause. For
            // example, an empty file surfaces as a RuntimeException with the message "上传文档失败:
            // 上传文件不能为空".
            throw new RuntimeException("上传文档失败: " + e.getMessage(), e);
        }
    }

    /**
     * Convenience overload that sends no keyword parameter. getAllDocuments pages through the
     * whole dataset with this form.
     */
    @Override
    public List<DifyDocument> getDocuments(String hospitalId,int page, int limit,String workflowType) {
        // 调用新的方法，传入 null 作为 keyword
        return getDocuments(hospitalId, page, limit, null, workflowType);
    }

    /**
     * Fetches one page of the dataset's document list, optionally filtered on the server by
     * keyword. A non-200 status gives an empty list, but validation errors and transport errors
     * are rethrown.
     */
    @Override
    public List<DifyDocument> getDocuments(String hospitalId, int page, int limit, String keyword, String workflowType) {
        logger.info("获取文档列表: hospitalId={}, page={}, limit={}, keyword={}", hospitalId, page, limit, keyword);
        
        try {
            // 1. 验证分页参数
            validatePaginationParams(page, limit);
            
            // 2. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
            
            // 3. 构建请求 URL
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(getApiUrl(workflow))
                     .append("/datasets/")
                     .append(datasetId)
                     .append("/documents?page=")
                     .append(page)
                     .append("&limit=")
                     .append(limit);
            
            // 添加关键字搜索参数
            if (StringUtils.hasText(keyword)) {
                // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". The ampersand can
                // then no longer split the query string. If encoding throws, the raw keyword is
                // appended instead.
                try {
                    // 对keyword进行URL编码，确保特殊字符正确传递
                    String encodedKeyword = URLEncoder.encode(keyword, StandardCharsets.UTF_8.toString());
                    urlBuilder.append("&keyword=").append(encodedKeyword);
                } catch (Exception e) {
                    logger.warn("URL编码keyword失败: {}", keyword, e);
                    urlBuilder.append("&keyword=").append(keyword);
                }
            }
            
            // Example: page 2, limit 20 and keyword "abc" give
            // "<base>/datasets/<id>/documents?page=2&limit=20&keyword=abc".
            String url = urlBuilder.toString();
            
            // 4. 构建请求头
            HttpHeaders headers = createHeaders(workflow);
            // The exchange below is given URI.create(url) rather than the String. This skips
            // RestTemplate's template expansion and encoding, so the keyword, which is already
            // percent-encoded, is sent as is and not encoded a second time.
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 5. 发送请求
            ResponseEntity<String> response = restTemplate.exchange(URI.create(url), HttpMethod.GET, entity, String.class);
            
            // Like uploadDocument, this requires exactly 200. Error statuses have already thrown
            // inside exchange and are rethrown by the catch below.
            if (response.getStatusCode() == HttpStatus.OK) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // Items are read from the reply's "data" array. A reply without that array yields
                // an empty list rather than an error.
                List<DifyDocument> documents = parseDocumentListFromResponse(jsonResponse);
                
                // 记录分页信息
                logPaginationInfo(jsonResponse, hospitalId);
                
                logger.info("获取文档列表成功: hospitalId={}, count={}", hospitalId, documents.size());
                return documents;
            } else {
                logger.error("获取文档列表失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
                // An unexpected non-200 success status gives an empty list, which the caller
                // cannot tell apart from an empty page. getAllDocuments treats both the same way
                // and stops paging.
                return new ArrayList<>();
            }
            
        } catch (Exception e) {
            logger.error("获取文档列表异常: hospitalId={}", hospitalId, e);
            // Here, unlike in getDocumentsWithPagination, failures such as a page below 1 reach
            // the caller as a RuntimeException wrapping the original cause.
            throw new RuntimeException("获取文档列表失败: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the same request as getDocuments but also returns the server's paging fields. Every
     * failure path, including bad paging arguments, is swallowed into an empty response that
     * echoes the requested page and limit.
     */
    @Override
    public DocumentListResponse getDocumentsWithPagination(String hospitalId, int page, int limit, String keyword, String workflowType) {
        logger.info("获取文档列表（含分页信息）: hospitalId={}, page={}, limit={}, keyword={}", hospitalId, page, limit, keyword);
        
        try {
            // 1. 验证分页参数
            validatePaginationParams(page, limit);
            
            // 2. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
            
            // 3. 构建请求 URL
            StringBuilder urlBuilder = new StringBuilder();
            // The URL must match the one built in getDocuments, so a change to the list endpoint
            // or its parameters must be made in both places.
            urlBuilder.append(getApiUrl(workflow))
                     .append("/datasets/")
                     .append(datasetId)
                     .append("/documents?page=")
                     .append(page)
                     .append("&limit=")
                     .append(limit);
            
            // 添加关键字搜索参数
            if (StringUtils.hasText(keyword)) {
                // The keyword is form-encoded with a raw fallback, exactly as in getDocuments. The
                // encoded form survives only because the request is sent as a URI object below.
                try {
                    // 对keyword进行URL编码，确保特殊字符正确传递
                    String encodedKeyword = URLEncoder.encode(keyword, StandardCharsets.UTF_8.toString());
                    urlBuilder.append("&keyword=").append(encodedKeyword);
                } catch (Exception e) {
                    logger.warn("URL编码keyword失败: {}", keyword, e);
                    urlBuilder.append("&keyword=").append(keyword);
                }
            }
            
            String url = urlBuilder.toString();
            
            // 4. 构建请求头
            HttpHeaders headers = createHeaders(workflow);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 5. 发送请求
            ResponseEntity<String> response = restTemplate.exchange(URI.create(url), HttpMethod.GET, entity, String.class);
            
            if (response.getStatusCode() == HttpStatus.OK) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                List<DifyDocument> documents = parseDocumentListFromResponse(jsonResponse);
                
                // 解析分页信息
                int total = jsonResponse.has("total") ? jsonResponse.get("total").asInt() : 0;
                // Each paging field falls back when the reply lacks it. total and has_more become
                // 0 and false, while page and limit fall back to the caller's values rather than
                // fixed defaults.
                boolean hasMore = jsonResponse.has("has_more") ? jsonResponse.get("has_more").asBoolean() : false;
                int responsePage = jsonResponse.has("page") ? jsonResponse.get("page").asInt() : page;
                int responseLimit = jsonResponse.has("limit") ? jsonResponse.get("limit").asInt() : limit;
                
                // The constructor arguments are ordered documents, hasMore, limit, total, page,
                // not the order in which the values were read. Keep this order if the fields
                // change.
                DocumentListResponse documentListResponse = new DocumentListResponse(documents, hasMore, responseLimit, total, responsePage);
                
                logger.info("获取文档列表成功: hospitalId={}, count={}, total={}, hasMore={}", 
                    hospitalId, documents.size(), total, hasMore);
                return documentListResponse;
            } else {
                logger.error("获取文档列表失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
                // Returns an empty result with the requested page and limit, so callers get a
                // consistent shape instead of an exception.
                return new DocumentListResponse(new ArrayList<>(), false, limit, 0, page);
            }
            
        } catch (Exception e) {
            logger.error("获取文档列表异常: hospitalId={}", hospitalId, e);
            // A catch-all empty result: a page of 0 or a limit of 101 from
            // validatePaginationParams ends up here looking like an empty dataset, with the cause
            // only in the log.
            return new DocumentListResponse(new ArrayList<>(), false, limit, 0, page);
        }
    }

    /**
     * Reads one document's detail. The whole reply is treated as the document object, and failures
     * of any kind return null instead of throwing.
     */
    @Override
    public DifyDocument getDocumentById(String documentId, String hospitalId, String workflowType) {
        logger.info("获取文档详情: documentId={}, hospitalId={}", documentId, hospitalId);
        
        try {
            // 1. 验证参数
            validateDocumentId(documentId);
            
            // 2. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
            
            // 3. 构建请求 URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId;
            
            // 4. 构建请求头
            HttpHeaders headers = createHeaders(workflow);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 5. 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
            
            if (response.getStatusCode() == HttpStatus.OK) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // Unlike upload and update, this passes the reply root rather than its "document"
                // member, because the detail endpoint's reply is the document itself. The null
                // operator keeps the server's created_by value.
                DifyDocument document = parseDocumentFromResponse(jsonResponse, null);
                
                logger.info("获取文档详情成功: id={}, name={}", document.getId(), document.getName());
                return document;
            } else {
                logger.error("获取文档详情失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
                // Callers must handle null, which covers both an unexpected status and every
                // exception, including an invalid documentId.
                return null;
            }
            
        } catch (Exception e) {
            logger.error("获取文档详情异常: documentId={}, hospitalId={}", documentId, hospitalId, e);
            return null;
        }
    }

    /**
     * Replaces a document through update_by_file. The multipart body may omit the file, so only
     * the indexing settings are resent. Any failure is rethrown as a RuntimeException.
     */
    @Override
    public DifyDocument updateDocument(String documentId, DifyDocumentRequest request, String hospitalId, String updatedBy, String workflowType) {
        logger.info("更新文档: documentId={}, hospitalId={}, updatedBy={}", documentId, hospitalId, updatedBy);
        
        try {
            // 1. 验证请求参数
            validateDocumentId(documentId);
            // The document ID is checked before the request object. A blank ID therefore fails
            // first, even when the request is also invalid.
            validateUpdateDocumentRequest(request, hospitalId, updatedBy);
            
            // 2. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
       
            // 3. 构建请求 URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId + "/update_by_file";
            
            // 4. 构建请求头
            HttpHeaders headers = createMultipartHeaders(workflow);
            
            // 5. 构建请求体
            MultiValueMap<String, Object> requestBody = buildUpdateDocumentRequestBody(request);
            
            // The headers mark the body as multipart/form-data. The body may hold only the text
            // fields when no file was given.
            HttpEntity<MultiValueMap<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 6. 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            
            if (response.getStatusCode() == HttpStatus.OK) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // The reply's "document" member is mapped, and updatedBy overwrites both the
                // creator and updater fields, just as uploadedBy does on upload.
                DifyDocument document = parseDocumentFromResponse(jsonResponse.path("document"), updatedBy);
                
                logger.info("更新文档成功: id={}, name={}", document.getId(), document.getName());
                return document;
            } else {
                logger.error("更新文档失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
                throw new RuntimeException("更新文档失败: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("更新文档异常: documentId={}, hospitalId={}", documentId, hospitalId, e);
            throw new RuntimeException("更新文档失败: " + e.getMessage(), e);
        }
    }

    /**
     * Replaces a document's name and/or text through the update-by-text endpoint with a JSON body.
     * It returns both the mapped document and the batch ID from the reply.
     */
    @Override
    public DocumentUpdateByTextResponse updateDocumentByText(String documentId, DocumentUpdateByTextRequest request, String hospitalId, String updatedBy, String workflowType) {
        logger.info("通过文本更新文档: documentId={}, hospitalId={}, updatedBy={}, name={}", documentId, hospitalId, updatedBy, request.getName());
        
        try {
            // 1. 验证请求参数
            validateDocumentId(documentId);
            // Validation requires at least one of name or text. buildUpdateByTextRequestBody still
            // sends both keys and fills a missing one with "".
            validateUpdateByTextRequest(request, hospitalId, updatedBy);
            
            // 2. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
            
            // 3. 构建请求 URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId + "/update-by-text";
            
            // 4. 构建请求头
            HttpHeaders headers = createHeaders(workflow);
            
            // 5. 构建请求体
            Map<String, Object> requestBody = buildUpdateByTextRequestBody(request);
            
            // Plain JSON headers are used here, not multipart: the nested process_rule map is
            // serialized by the template's Jackson converter.
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 6. 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            
            if (response.getStatusCode() == HttpStatus.OK) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // parseUpdateByTextResponse fills the document only when the reply has a
                // "document" member. The log line that follows reads that document's name.
                DocumentUpdateByTextResponse updateResponse = parseUpdateByTextResponse(jsonResponse, updatedBy);
                
                logger.info("通过文本更新文档成功: documentId={}, name={}", documentId, updateResponse.getDocument().getName());
                return updateResponse;
            } else {
                logger.error("通过文本更新文档失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
                throw new RuntimeException("通过文本更新文档失败: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("通过文本更新文档异常: documentId={}, hospitalId={}", documentId, hospitalId, e);
            throw new RuntimeException("通过文本更新文档失败: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes one document. It returns true only on an exact 200 and returns false for every
     * exception, so batchDeleteDocuments can count results without a try block of its own.
     */
    @Override
    public boolean deleteDocument(String documentId, String hospitalId, String workflowType) {
        logger.info("删除文档: documentId={}, hospitalId={}", documentId, hospitalId);
        
        try {
            // 1. 验证参数
            validateDocumentId(documentId);
            
            // 2. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
            
            // 3. 构建请求 URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId;
            
            // 4. 构建请求头
            HttpHeaders headers = createHeaders(workflow);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 5. 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, entity, String.class);
            
            // Only 200 is success here, while toggleDocumentStatus accepts any 2xx. Error statuses
            // have already thrown and reach the catch as false.
            boolean success = response.getStatusCode() == HttpStatus.OK;
            
            if (success) {
                logger.info("删除文档成功: documentId={}", documentId);
            } else {
                logger.error("删除文档失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
            }
            
            return success;
            
        } catch (Exception e) {
            logger.error("删除文档异常: documentId={}, hospitalId={}", documentId, hospitalId, e);
            return false;
        }
    }

    /**
     * Enables or disables one document through the batch status endpoint with a one-element ID
     * list. The action segment of the path is chosen from the boolean.
     */
    @Override
    public boolean toggleDocumentStatus(String documentId, boolean enabled, String hospitalId, String operatedBy, String workflowType) {
        logger.info("切换文档状态: documentId={}, enabled={}, hospitalId={}, operatedBy={}", 
                   documentId, enabled, hospitalId, operatedBy);
        
        try {
            // 1. 验证参数
            validateDocumentId(documentId);
            
            // 2. 确定操作类型
            String action = enabled ? "enable" : "disable";
            
            // 3. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
            
            // 4. 构建请求 URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/status/" + action;
            
            // 5. 构建请求头
            HttpHeaders headers = createHeaders(workflow);
            
            // 6. 构建请求体
            Map<String, Object> requestBody = new HashMap<>();
            // The endpoint takes an ID list. Arrays.asList makes a fixed-size list of the single
            // ID, which the Jackson converter serializes to {"document_ids": ["<id>"]}.
            requestBody.put("document_ids", Arrays.asList(documentId));
            
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 7. 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.PATCH, entity, String.class);
            
            // Any 2xx counts as success here, unlike the exact-200 checks elsewhere. Errors thrown
            // by the template become false in the catch.
            boolean success = response.getStatusCode().is2xxSuccessful();
            
            if (success) {
                logger.info("切换文档状态成功: documentId={}, enabled={}", documentId, enabled);
            } else {
                logger.error("切换文档状态失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
            }
            
            return success;
            
        } catch (Exception e) {
            logger.error("切换文档状态异常: documentId={}, hospitalId={}", documentId, hospitalId, e);
            return false;
        }
    }

    /**
     * Runs a similarity query against the dataset through the retrieve endpoint and returns the
     * raw JSON reply as a map. Invalid arguments and transport errors are rethrown.
     */
    @Override
    public Map<String, Object> retrieveKnowledge(String query, int topK, double scoreThreshold, String hospitalId, String workflowType) {
        logger.info("检索知识库内容: query={}, topK={}, scoreThreshold={}, hospitalId={}", 
                   query, topK, scoreThreshold, hospitalId);
        
        try {
            // 1. 验证参数
            validateRetrieveKnowledgeParams(query, topK, scoreThreshold);
            
            // 2. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
        
            // 3. 构建请求 URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/retrieve";
            
            // 4. 构建请求头
            HttpHeaders headers = createHeaders(workflow);
            
            // 5. 构建请求体
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("query", query);
            
            Map<String, Object> retrievalSetting = new HashMap<>();
            // Both limits were range-checked by validateRetrieveKnowledgeParams, so topK is
            // between 1 and 50 and score_threshold is between 0.0 and 1.0 inclusive.
            retrievalSetting.put("top_k", topK);
            retrievalSetting.put("score_threshold", scoreThreshold);
            requestBody.put("retrieval_setting", retrievalSetting);
            
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 6. 发送请求
            ResponseEntity<String> response = restTemplate.postForEntity(url, entity, String.class);
            
            if (response.getStatusCode() == HttpStatus.OK) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // convertValue turns the whole tree into nested Maps and Lists, so callers receive
                // every reply field, not only the query results.
                Map<String, Object> result = objectMapper.convertValue(jsonResponse, Map.class);
                
                // The logged count is the size of "query_result". A JsonNode's size() counts an
                // array's elements or an object's fields, and the count is 0 when the key is
                // absent.
                logger.info("检索知识库内容成功: hospitalId={}, resultCount={}", 
                           hospitalId, jsonResponse.get("query_result") != null ? 
                           jsonResponse.get("query_result").size() : 0);
                return result;
            } else {
                logger.error("检索知识库内容失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
                return new HashMap<>();
            }
            
        } catch (Exception e) {
            logger.error("检索知识库内容异常: query={}, hospitalId={}", query, hospitalId, e);
            // A non-200 success status returns an empty map, but failed validation and HTTP error
            // statuses surface here as a RuntimeException.
            throw new RuntimeException("检索知识库内容失败: " + e.getMessage(), e);
        }
    }

    /**
     * Calls the same detail endpoint as getDocumentById but returns the untyped reply map, so
     * indexing_status and any other fields reach the caller unmapped.
     */
    @Override
    public Map<String, Object> getDocumentStatus(String documentId, String hospitalId, String workflowType) {
        logger.info("获取文档处理状态: documentId={}, hospitalId={}", documentId, hospitalId);
        
        try {
            // 1. 验证参数
            validateDocumentId(documentId);
            
            // 2. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
            
            // 3. 构建请求 URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId;
            
            // 4. 构建请求头
            HttpHeaders headers = createHeaders(workflow);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 5. 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
            
            if (response.getStatusCode() == HttpStatus.OK) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // An empty map from either failure path means "unknown", so callers should check
                // for the indexing_status key rather than assume it is present.
                Map<String, Object> status = objectMapper.convertValue(jsonResponse, Map.class);
                
                logger.info("获取文档处理状态成功: documentId={}, status={}", 
                           documentId, jsonResponse.get("indexing_status"));
                return status;
            } else {
                logger.error("获取文档处理状态失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
                return new HashMap<>();
            }
            
        } catch (Exception e) {
            logger.error("获取文档处理状态异常: documentId={}, hospitalId={}", documentId, hospitalId, e);
            // Every exception, including a blank documentId, becomes an empty map, the same value
            // a non-200 success status produces.
            return new HashMap<>();
        }
    }

    /**
     * Asks the server to process the document again through the processing endpoint and reports
     * true only on an exact 200. All exceptions become false.
     */
    @Override
    public boolean reindexDocument(String documentId, String hospitalId, String operatedBy, String workflowType) {
        logger.info("重新索引文档: documentId={}, hospitalId={}, operatedBy={}", documentId, hospitalId, operatedBy);
        
        try {
            // 1. 验证参数
            validateDocumentId(documentId);
        
            // 2. 获取医院配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
        
            // 3. 构建请求 URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId + "/processing";
            
            // 4. 构建请求头
            HttpHeaders headers = createHeaders(workflow);
            // The entity carries only headers. The POST is sent with a JSON content type but no
            // body, since the endpoint path alone names the document.
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 5. 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            
            // Exact 200 is required, matching deleteDocument. A 202 or 204 reply would be reported
            // as false.
            boolean success = response.getStatusCode() == HttpStatus.OK;
            
            if (success) {
                logger.info("重新索引文档成功: documentId={}", documentId);
            } else {
                logger.error("重新索引文档失败，状态码: {}, 响应: {}", response.getStatusCode(), response.getBody());
            }
            
            return success;
            
        } catch (Exception e) {
            logger.error("重新索引文档异常: documentId={}, hospitalId={}", documentId, hospitalId, e);
            return false;
        }
    }

    // ==================== 私有辅助方法 ====================
    
    /**
     * 获取工作流配置
     * 支持按 hospitalId + workflowType 统一配置
     *
     * @param hospitalId 医院 ID
     * @param workflowType 工作流类型
     * @return 工作流配置对象
     */
    private HospitalWorkflow getWorkflowConfig(String hospitalId, String workflowType) {
        // Both keys are checked before any lookup, so a blank workflowType is rejected here even
        // though a default workflow might exist for the hospital.
        if (hospitalId == null || hospitalId.trim().isEmpty()) {
            throw new IllegalArgumentException("hospitalId 不能为空");
        }

        if (workflowType == null || workflowType.trim().isEmpty()) {
            throw new IllegalArgumentException("workflowType 不能为空");
        }

        // 1. 优先尝试根据 hospitalId + workflowType 获取
        HospitalWorkflow workflow = hospitalWorkflowService.getWorkflowByHospitalIdAndType(hospitalId, workflowType);

        // A match on hospital plus type always wins; the default lookup below runs only when this
        // returns null.
        if (workflow != null) {
            logger.debug("使用指定工作流: hospitalId={}, workflowType={}", hospitalId, workflowType);
            return workflow;
        }


        // 2. 如果按类型未找到，降级使用默认工作流
        workflow = hospitalWorkflowService.getWorkflowByHospitalId(hospitalId);
        // The fallback ignores workflowType. The returned workflow may therefore be of another
        // type, and its URL, key and dataset are then used for the request.
        if (workflow == null) {
            throw new RuntimeException("未找到医院工作流配置: hospitalId=" + hospitalId);
        }

        // The debug log records the fallback workflow's own type so that a mismatch with the
        // requested type can be seen.
        logger.debug("使用默认工作流: hospitalId={}, workflowType={}", hospitalId, workflow.getWorkflowType());
        return workflow;
    }
    
    /**
     * 获取 API URL
     */
    private String getApiUrl(HospitalWorkflow workflow) {
        // Only null is rejected, and the URL is returned as stored. Callers append paths that
        // begin with "/datasets/" directly to it.
        if (workflow == null || workflow.getDifyApiUrl() == null) {
            throw new RuntimeException("工作流配置中缺少 Dify API URL");
        }
        return workflow.getDifyApiUrl();
    }
    
    /**
     * 获取 API Key
     */
    private String getApiKey(HospitalWorkflow workflow) {
        // A missing key stops the request before it is sent. The key is placed in the
        // Authorization header by both header builders.
        if (workflow == null || workflow.getDifyApiKey() == null) {
            throw new RuntimeException("工作流配置中缺少 Dify API Key");
        }
        return workflow.getDifyApiKey();
    }
    
    /**
     * 创建普通请求头
     */
    private HttpHeaders createHeaders(HospitalWorkflow workflow) {
        // Used for every JSON and body-less request. Setting the JSON content type on GET and
        // DELETE calls sends no body, so it has no effect there.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + getApiKey(workflow));
        return headers;
    }
    
    /**
     * 创建多部分请求头
     */
    private HttpHeaders createMultipartHeaders(HospitalWorkflow workflow) {
        // No boundary is set here. When writing a multipart body, Spring's form converter appends
        // a generated boundary to this content type.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        headers.set("Authorization", "Bearer " + getApiKey(workflow));
        return headers;
    }
    
    /**
     * 验证上传文档请求参数
     */
    private void validateUploadDocumentRequest(DifyDocumentRequest request, String hospitalId, String uploadedBy) {
        // The checks run in order: request, file, hospital, uploader. The first failing check
        // decides the message, and MultipartFile.isEmpty also rejects a zero-byte upload.
        if (request == null) {
            throw new IllegalArgumentException("上传文档请求不能为空");
        }
        if (request.getFile() == null || request.getFile().isEmpty()) {
            throw new IllegalArgumentException("上传文件不能为空");
        }
        if (!StringUtils.hasText(hospitalId)) {
            throw new IllegalArgumentException("医院ID不能为空");
        }
        if (!StringUtils.hasText(uploadedBy)) {
            throw new IllegalArgumentException("上传者不能为空");
        }
    }
    
    /**
     * 验证更新文档请求参数
     */
    private void validateUpdateDocumentRequest(DifyDocumentRequest request, String hospitalId, String updatedBy) {
        // Unlike the upload check, this does not look at the file, matching
        // buildUpdateDocumentRequestBody, which adds a file part only when one is present.
        if (request == null) {
            throw new IllegalArgumentException("更新文档请求不能为空");
        }
        // 当进行文件更新时，文件是可选的，允许在不替换文件内容的情况下更新处理规则
        if (!StringUtils.hasText(hospitalId)) {
            throw new IllegalArgumentException("医院ID不能为空");
        }
        if (!StringUtils.hasText(updatedBy)) {
            throw new IllegalArgumentException("更新者不能为空");
        }
    }
    
    /**
     * 验证通过文本更新文档请求参数
     */
    private void validateUpdateByTextRequest(DocumentUpdateByTextRequest request, String hospitalId, String updatedBy) {
        // Check order matters for the message only. A null request is caught before getName and
        // getText are called, which would otherwise throw NullPointerException.
        if (request == null) {
            throw new IllegalArgumentException("更新文档请求不能为空");
        }
        if (!StringUtils.hasText(hospitalId)) {
            throw new IllegalArgumentException("医院ID不能为空");
        }
        if (!StringUtils.hasText(updatedBy)) {
            throw new IllegalArgumentException("更新者不能为空");
        }
        // 至少需要提供文档名称或文本内容之一
        if (!StringUtils.hasText(request.getName()) && !StringUtils.hasText(request.getText())) {
            throw new IllegalArgumentException("文档名称和文本内容至少需要提供一个");
        }
    }
    
    /**
     * 验证文档ID
     */
    private void validateDocumentId(String documentId) {
        // hasText rejects null, "" and whitespace-only IDs, so "   " fails here rather than
        // producing a path segment made of spaces.
        if (!StringUtils.hasText(documentId)) {
            throw new IllegalArgumentException("文档ID不能为空");
        }
    }
    
    /**
     * 验证分页参数
     */
    private void validatePaginationParams(int page, int limit) {
        // page starts at 1, and limit is limited to 1 through 100 inclusive. getAllDocuments asks
        // for exactly 100, the largest page allowed.
        if (page < 1) {
            throw new IllegalArgumentException("页码必须大于0");
        }
        if (limit < 1 || limit > 100) {
            throw new IllegalArgumentException("每页数量必须在1-100之间");
        }
    }
    
    /**
     * 验证检索知识库内容参数
     */
    private void validateRetrieveKnowledgeParams(String query, int topK, double scoreThreshold) {
        // The query must contain non-whitespace text. topK must be 1 to 50 and scoreThreshold 0.0
        // to 1.0, with both ends allowed, so a threshold of 1.0 passes.
        if (!StringUtils.hasText(query)) {
            throw new IllegalArgumentException("查询内容不能为空");
        }
        if (topK < 1 || topK > 50) {
            throw new IllegalArgumentException("返回结果数量必须在1-50之间");
        }
        if (scoreThreshold < 0.0 || scoreThreshold > 1.0) {
            throw new IllegalArgumentException("相似度阈值必须在0.0-1.0之间");
        }
    }
    
    /**
     * 构建上传文档请求体
     */
    private MultiValueMap<String, Object> buildUploadDocumentRequestBody(DifyDocumentRequest request) throws Exception {
        // A LinkedMultiValueMap keeps insertion order, so the parts are written file first, then
        // the optional text fields in the order they are added below.
        MultiValueMap<String, Object> requestBody = new LinkedMultiValueMap<>();
        
        // 添加文件
        MultipartFile file = request.getFile();
        // The whole file is read into memory. ByteArrayResource reports no filename by default, so
        // getFilename is overridden; the form converter writes a part with a filename only when
        // one is given, which marks it as a file rather than a plain field.
        ByteArrayResource fileResource = new ByteArrayResource(file.getBytes()) {
            @Override
            public String getFilename() {
                return file.getOriginalFilename();
            }
        };
        // The part is named "file". The optional fields below are added only when they have text,
        // so empty values are left out rather than sent blank.
        requestBody.add("file", fileResource);
        
        // 添加其他参数
        if (StringUtils.hasText(request.getIndexingTechnique())) {
            requestBody.add("indexing_technique", request.getIndexingTechnique());
        }
        
        // 使用 process_rule 字段
        if (StringUtils.hasText(request.getProcessRule())) {
            // process_rule is passed through as the caller's string without parsing, so it must
            // already be in whatever form the server expects.
            requestBody.add("process_rule", request.getProcessRule());
        }
        
        // 添加重复检测选项
        if (StringUtils.hasText(request.getDuplicateCheck())) {
            requestBody.add("duplicate_check", request.getDuplicateCheck());
        }
        
        // 添加处理规则参数
        if (request.getMaxTokens() != null || request.getChunkOverlap() != null || StringUtils.hasText(request.getSeparator())) {
            // A "rules" part is added if any of the three settings is present. Each one is copied
            // only when set, so maxTokens 500 and chunkOverlap 50 with no separator give the keys
            // max_tokens and chunk_overlap only.
            Map<String, Object> rules = new HashMap<>();
            if (request.getMaxTokens() != null) {
                rules.put("max_tokens", request.getMaxTokens());
            }
            if (request.getChunkOverlap() != null) {
                rules.put("chunk_overlap", request.getChunkOverlap());
            }
            if (StringUtils.hasText(request.getSeparator())) {
                rules.put("separator", request.getSeparator());
            }
            // The map is serialized to a JSON string because multipart text fields are plain
            // strings. HashMap does not fix the key order in that string.
            requestBody.add("rules", objectMapper.writeValueAsString(rules));
        }
        
        return requestBody;
    }
    
    /**
     * 构建更新文档请求体
     */
    private MultiValueMap<String, Object> buildUpdateDocumentRequestBody(DifyDocumentRequest request) throws Exception {
        // Builds the update_by_file form. Unlike the upload body, it has no duplicate_check or
        // rules parts, so those settings cannot be changed through updateDocument.
        MultiValueMap<String, Object> requestBody = new LinkedMultiValueMap<>();
        
        // 添加文件（可选）
        if (request.getFile() != null && !request.getFile().isEmpty()) {
            // The same in-memory resource with a filename override is used as on upload, so the
            // replacement part is still sent as a file with its original name.
            MultipartFile file = request.getFile();
            ByteArrayResource fileResource = new ByteArrayResource(file.getBytes()) {
                @Override
                public String getFilename() {
                    return file.getOriginalFilename();
                }
            };
            requestBody.add("file", fileResource);
        }
        
        // 添加其他参数
        if (StringUtils.hasText(request.getIndexingTechnique())) {
            requestBody.add("indexing_technique", request.getIndexingTechnique());
        }
        
        // 使用 process_rule 字段
        if (StringUtils.hasText(request.getProcessRule())) {
            requestBody.add("process_rule", request.getProcessRule());
        }
        
        // With no file, indexing technique or process rule, the form is empty and is still posted.
        return requestBody;
    }
    
    /**
     * 构建通过文本更新文档请求体
     */
    private Map<String, Object> buildUpdateByTextRequestBody(DocumentUpdateByTextRequest request) {
        // Name and text are always present as keys. A null value is sent as "", since validation
        // only guarantees that one of the two has text.
        Map<String, Object> requestBody = new HashMap<>();
        
        // 添加基本参数
        requestBody.put("name", request.getName() != null ? request.getName() : "");
        // For example, a request with only text gives {"name": "", "text": "<text>"} plus a
        // process_rule.
        requestBody.put("text", request.getText() != null ? request.getText() : "");
        
        // 构建处理规则
        if (request.getProcessRule() != null) {
            // A caller's rule is copied field by field. Without one, createDefaultProcessRule
            // supplies the automatic preset, so the body always contains a process_rule.
            Map<String, Object> processRule = buildProcessRuleMap(request.getProcessRule());
            requestBody.put("process_rule", processRule);
        } else {
            // 使用默认处理规则
            Map<String, Object> defaultProcessRule = createDefaultProcessRule();
            requestBody.put("process_rule", defaultProcessRule);
        }
        
        return requestBody;
    }
    
    /**
     * 构建处理规则Map
     */
    private Map<String, Object> buildProcessRuleMap(DocumentUpdateByTextRequest.ProcessRule processRule) {
        // Copies only the ProcessRule fields that are set into snake_case keys. Absent parts are
        // left out rather than sent as nulls; a rule with only a mode gives {"mode": "<mode>"}.
        Map<String, Object> ruleMap = new HashMap<>();
        
        // 添加模式
        if (StringUtils.hasText(processRule.getMode())) {
            ruleMap.put("mode", processRule.getMode());
        }
        
        // 构建规则
        if (processRule.getRules() != null) {
            Map<String, Object> rulesMap = new HashMap<>();
            DocumentUpdateByTextRequest.Rules rules = processRule.getRules();
            
            // 预处理规则
            if (rules.getPreProcessingRules() != null && rules.getPreProcessingRules().length > 0) {
                // A null or zero-length array adds no pre_processing_rules key. Otherwise every
                // element becomes one map in the same order.
                List<Map<String, Object>> preProcessingRules = new ArrayList<>();
                for (DocumentUpdateByTextRequest.PreProcessingRule rule : rules.getPreProcessingRules()) {
                    Map<String, Object> ruleItem = new HashMap<>();
                    if (StringUtils.hasText(rule.getId())) {
                        ruleItem.put("id", rule.getId());
                    }
                    if (rule.getEnabled() != null) {
                        ruleItem.put("enabled", rule.getEnabled());
                    }
                    // An element with neither an id nor an enabled flag is still added, as an
                    // empty map.
                    preProcessingRules.add(ruleItem);
                }
                rulesMap.put("pre_processing_rules", preProcessingRules);
            }
            
            // 分段规则
            if (rules.getSegmentation() != null) {
                // When a Segmentation object is given, a segmentation key is always added, even if
                // every field is unset and the map ends up empty.
                Map<String, Object> segmentation = new HashMap<>();
                DocumentUpdateByTextRequest.Segmentation seg = rules.getSegmentation();
                if (StringUtils.hasText(seg.getSeparator())) {
                    segmentation.put("separator", seg.getSeparator());
                }
                if (seg.getMaxTokens() != null) {
                    segmentation.put("max_tokens", seg.getMaxTokens());
                }
                if (StringUtils.hasText(seg.getParentMode())) {
                    segmentation.put("parent_mode", seg.getParentMode());
                }
                if (seg.getChunkOverlap() != null) {
                    segmentation.put("chunk_overlap", seg.getChunkOverlap());
                }
                rulesMap.put("segmentation", segmentation);
            }
            
            // 子分段规则
            if (rules.getSubchunkSegmentation() != null) {
                // Only the separator and max_tokens are copied for sub-chunks. This object has no
                // overlap or parent mode here.
                Map<String, Object> subchunkSegmentation = new HashMap<>();
                DocumentUpdateByTextRequest.SubchunkSegmentation subSeg = rules.getSubchunkSegmentation();
                if (StringUtils.hasText(subSeg.getSeparator())) {
                    subchunkSegmentation.put("separator", subSeg.getSeparator());
                }
                if (subSeg.getMaxTokens() != null) {
                    subchunkSegmentation.put("max_tokens", subSeg.getMaxTokens());
                }
                rulesMap.put("subchunk_segmentation", subchunkSegmentation);
            }
            
            // A rules key is added whenever getRules is non-null, so a Rules object with nothing
            // set sends "rules": {}.
            ruleMap.put("rules", rulesMap);
        }
        
        return ruleMap;
    }
    
    /**
     * 创建默认处理规则
     */
    private Map<String, Object> createDefaultProcessRule() {
        // The preset used when the text update supplies no process rule. Its mode is "automatic",
        // and it lists two pre-processing rules and one segmentation setting.
        Map<String, Object> processRule = new HashMap<>();
        processRule.put("mode", "automatic");
        
        Map<String, Object> rules = new HashMap<>();
        
        // 预处理规则
        List<Map<String, Object>> preProcessingRules = new ArrayList<>();
        Map<String, Object> removeSpacesRule = new HashMap<>();
        // The extra-spaces rule is enabled. The URL-and-email rule below is listed explicitly but
        // disabled.
        removeSpacesRule.put("id", "remove_extra_spaces");
        removeSpacesRule.put("enabled", true);
        preProcessingRules.add(removeSpacesRule);
        
        Map<String, Object> removeUrlsRule = new HashMap<>();
        removeUrlsRule.put("id", "remove_urls_emails");
        removeUrlsRule.put("enabled", false);
        preProcessingRules.add(removeUrlsRule);
        
        rules.put("pre_processing_rules", preProcessingRules);
        
        // 分段规则
        Map<String, Object> segmentation = new HashMap<>();
        // The Java literal "\\n" is two characters, a backslash and the letter n, not a newline,
        // and that literal text is what gets sent as the separator.
        segmentation.put("separator", "\\n");
        // The preset limits each segment to 1000 tokens. No chunk_overlap is given in the default.
        segmentation.put("max_tokens", 1000);
        rules.put("segmentation", segmentation);
        
        processRule.put("rules", rules);
        
        return processRule;
    }
    
    /**
     * 从响应中解析文档对象
     */
    private DifyDocument parseDocumentFromResponse(JsonNode jsonResponse, String operatedBy) {
        // Maps a document JSON node into a DifyDocument, copying only keys that are present. A
        // missing node or missing key leaves the field unset instead of failing.
        DifyDocument document = new DifyDocument();
        
        // 基本信息
        if (jsonResponse.has("id")) {
            document.setId(jsonResponse.get("id").asText());
        }
        if (jsonResponse.has("name")) {
            document.setName(jsonResponse.get("name").asText());
        }
        if (jsonResponse.has("file_name")) {
            document.setFileName(jsonResponse.get("file_name").asText());
        }
        
        // 数据源信息
        if (jsonResponse.has("data_source_type")) {
            document.setDataSourceType(jsonResponse.get("data_source_type").asText());
        }
        if (jsonResponse.has("data_source_info")) {
            // data_source_info is kept as raw JSON text from toString(), not as parsed fields, so
            // callers must parse it themselves if they need its parts.
            document.setDataSourceInfo(jsonResponse.get("data_source_info").toString());
        }
        
        // 状态信息
        if (jsonResponse.has("position")) {
            document.setPosition(jsonResponse.get("position").asInt());
        }
        if (jsonResponse.has("indexing_status")) {
            document.setStatus(jsonResponse.get("indexing_status").asText());
        }
        if (jsonResponse.has("error")) {
            document.setError(jsonResponse.get("error").asText());
        }
        if (jsonResponse.has("enabled")) {
            document.setEnabled(jsonResponse.get("enabled").asBoolean());
        }
        if (jsonResponse.has("archived")) {
            document.setArchived(jsonResponse.get("archived").asBoolean());
        }
        
        // 统计信息
        if (jsonResponse.has("word_count")) {
            document.setWordCount(jsonResponse.get("word_count").asInt());
        }
        if (jsonResponse.has("tokens")) {
            document.setTokenCount(jsonResponse.get("tokens").asInt());
        }
        if (jsonResponse.has("indexing_latency")) {
            document.setIndexingLatency(jsonResponse.get("indexing_latency").asText());
        }
        
        // 时间信息
        if (jsonResponse.has("created_at")) {
            try {
                long timestamp = jsonResponse.get("created_at").asLong();
                // The reply gives seconds since the epoch, and Date takes milliseconds, hence the
                // factor of 1000. For example, 5 becomes 5000 ms.
                document.setCreatedAt(new Date(timestamp * 1000L));
            } catch (Exception e) {
                logger.warn("解析创建时间失败", e);
            }
        }
        if (jsonResponse.has("updated_at")) {
            try {
                long timestamp = jsonResponse.get("updated_at").asLong();
                document.setUpdatedAt(new Date(timestamp * 1000L));
            } catch (Exception e) {
                logger.warn("解析更新时间失败", e);
            }
        }
        
        if (jsonResponse.has("created_by")) {
            document.setCreatedBy(jsonResponse.get("created_by").asText());
        }
        
        // 设置操作者信息
        if (operatedBy != null) {
            // A non-null operator overrides the server's created_by and also sets updatedBy. List
            // and detail reads pass null so that the server's value is kept.
            document.setCreatedBy(operatedBy);
            document.setUpdatedBy(operatedBy);
        }
        
        return document;
    }
    
    /**
     * 从响应中解析文档列表
     */
    private List<DifyDocument> parseDocumentListFromResponse(JsonNode jsonResponse) {
        // The reply's "data" member must be an array. Each element is mapped with a null operator,
        // and any other shape yields an empty list.
        List<DifyDocument> documents = new ArrayList<>();
        
        if (jsonResponse.has("data") && jsonResponse.get("data").isArray()) {
            for (JsonNode documentNode : jsonResponse.get("data")) {
                DifyDocument document = parseDocumentFromResponse(documentNode, null);
                documents.add(document);
            }
        }
        
        return documents;
    }
    
    /**
     * 解析通过文本更新文档的响应
     */
    private DocumentUpdateByTextResponse parseUpdateByTextResponse(JsonNode jsonResponse, String updatedBy) {
        // Builds the text-update result from two optional reply members, "document" and "batch".
        // An absent member leaves its field null.
        DocumentUpdateByTextResponse response = new DocumentUpdateByTextResponse();
        
        // 解析文档信息
        if (jsonResponse.has("document")) {
            JsonNode documentNode = jsonResponse.get("document");
            DifyDocument document = parseDocumentFromResponse(documentNode, updatedBy);
            response.setDocument(document);
        }
        
        // 解析批次ID
        if (jsonResponse.has("batch")) {
            // The batch value is read as text whatever its JSON type.
            response.setBatch(jsonResponse.get("batch").asText());
        }
        
        return response;
    }
    
    /**
     * 记录分页信息
     */
    private void logPaginationInfo(JsonNode jsonResponse, String hospitalId) {
        // Used only for logging. Any parse problem is logged as a warning and never affects the
        // list returned by getDocuments.
        try {
            int total = jsonResponse.has("total") ? jsonResponse.get("total").asInt() : 0;
            boolean hasMore = jsonResponse.has("has_more") ? jsonResponse.get("has_more").asBoolean() : false;
            int page = jsonResponse.has("page") ? jsonResponse.get("page").asInt() : 1;
            // These fallbacks, 1 and 20, apply to the log only. They are fixed values, not the
            // request's own paging values.
            int limit = jsonResponse.has("limit") ? jsonResponse.get("limit").asInt() : 20;
            
            logger.info("分页信息: hospitalId={}, total={}, page={}, limit={}, hasMore={}", 
                hospitalId, total, page, limit, hasMore);
        } catch (Exception e) {
            logger.warn("解析分页信息失败", e);
        }
    }
    
    // ==================== 高级搜索和批量操作 ====================
    
    @Override
    public List<DifyDocument> searchDocuments(DocumentSearchRequest request, String workflowType) {
        // Loads every document of the dataset through getAllDocuments and applies the request's
        // filters, sort and paging in memory, so each call costs one list request per 100
        // documents.
        logger.info("高级文档搜索: {}", request);
        
        try {
            // 获取所有文档
            List<DifyDocument> allDocuments = getAllDocuments(request.getHospitalId(), workflowType);
            
            // 应用过滤条件
            List<DifyDocument> filteredDocuments = filterDocuments(allDocuments, request);
            
            // 应用排序
            sortDocuments(filteredDocuments, request.getSortBy(), request.getSortOrder());
            
            // 应用分页
            int startIndex = (request.getPage() - 1) * request.getLimit();
            // The page is one-based. With 15 matches and limit 10, page 2 gives the range 10 to
            // 15, that is 5 documents, and page 3 starts at 20 and returns an empty list.
            int endIndex = Math.min(startIndex + request.getLimit(), filteredDocuments.size());
            
            // Beyond the last page the result is an empty list. A page below 1 gives a negative
            // start, subList throws, and the catch turns that into a RuntimeException.
            if (startIndex >= filteredDocuments.size()) {
                return new ArrayList<>();
            }
            
            // subList returns a view backed by filteredDocuments, not a copy. Changes to the view
            // write through to that local list.
            return filteredDocuments.subList(startIndex, endIndex);
            
        } catch (Exception e) {
            logger.error("高级文档搜索失败: {}", request, e);
            // The rethrown exception keeps only the message, not the cause, unlike the
            // single-document methods that pass e along.
            throw new RuntimeException("高级文档搜索失败: " + e.getMessage());
        }
    }
    
    /**
     * Deletes each ID with its own deleteDocument call and collects the outcomes. A failed ID does
     * not stop the rest, and the result map reports total, counts, both ID lists and per-ID
     * messages.
     */
    @Override
    public Map<String, Object> batchDeleteDocuments(BatchOperationRequest request, String workflowType) {
        logger.info("批量删除文档: {}", request);
        
        Map<String, Object> result = new HashMap<>();
        List<String> successIds = new ArrayList<>();
        List<String> failedIds = new ArrayList<>();
        Map<String, String> errors = new HashMap<>();
        
        try {
            // 逐个删除文档
            for (String documentId : request.getDocumentIds()) {
                // The calls are made one by one in list order. With three IDs, one of them
                // failing, the result is total 3, success 2, failed 1.
                try {
                    // deleteDocument catches its own exceptions and returns false, so the catch
                    // below is reached only by errors thrown outside that method's try block.
                    boolean success = deleteDocument(documentId, request.getHospitalId(), workflowType);
                    if (success) {
                        successIds.add(documentId);
                    } else {
                        failedIds.add(documentId);
                        // A false result has only the generic message. The real cause is in
                        // deleteDocument's log, and a repeated ID overwrites its earlier entry in
                        // this map.
                        errors.put(documentId, "删除失败");
                    }
                } catch (Exception e) {
                    failedIds.add(documentId);
                    errors.put(documentId, e.getMessage());
                    logger.error("删除文档失败: documentId={}", documentId, e);
                }
            }
            
            // total is the size of the input list, so repeated IDs are counted every time they
            // occur, and the success and failed counts always add up to it.
            result.put("total", request.getDocumentIds().size());
            result.put("success", successIds.size());
            result.put("failed", failedIds.size());
            result.put("successIds", successIds);
            result.put("failedIds", failedIds);
            result.put("errors", errors);
            
            logger.info("批量删除文档完成: 总数={}, 成功={}, 失败={}", 
                       request.getDocumentIds().size(), successIds.size(), failedIds.size());
            
            return result;
            
        } catch (Exception e) {
            logger.error("批量删除文档失败", e);
            throw new RuntimeException("批量删除文档失败: " + e.getMessage());
        }
    }
    
    /**
     * Changes the status of all IDs with one PATCH rather than one call per ID. The result
     * therefore marks every ID as succeeded or the method throws, and no partial counts are
     * reported.
     */
    @Override
    public Map<String, Object> batchToggleDocuments(BatchOperationRequest request, String workflowType) {
        logger.info("批量切换文档状态: {}", request);
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(request.getHospitalId(), workflowType);
            String datasetId = getDatasetId(workflow);
          
            // 构建请求
            String action = request.getEnabled() ? "enable" : "disable";
            // The endpoint matches toggleDocumentStatus. The action segment comes from
            // request.getEnabled(), and the same request carries every ID.
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/status/" + action;
            
            HttpHeaders headers = createHeaders(workflow);
            
            Map<String, Object> requestBody = new HashMap<>();
            // The caller's list is sent unchanged, including any repeated IDs. The hospital and
            // workflow resolved above apply to all of them.
            requestBody.put("document_ids", request.getDocumentIds());
            
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.PATCH, entity, String.class);
            
            // Any 2xx counts as success, and error statuses have already thrown inside exchange.
            if (response.getStatusCode().is2xxSuccessful()) {
                Map<String, Object> result = new HashMap<>();
                result.put("total", request.getDocumentIds().size());
                // Success is assumed for every ID because the endpoint answered with a 2xx, so
                // "success" always equals "total" here.
                result.put("success", request.getDocumentIds().size());
                result.put("failed", 0);
                result.put("successIds", request.getDocumentIds());
                result.put("failedIds", new ArrayList<>());
                result.put("errors", new HashMap<>());
                result.put("enabled", request.getEnabled());
                
                logger.info("批量切换文档状态成功: 总数={}, 状态={}", 
                           request.getDocumentIds().size(), request.getEnabled());
                
                return result;
            } else {
                // This exception is itself caught below and rethrown with the prefix, so its
                // message appears nested twice.
                throw new RuntimeException("批量切换文档状态失败，HTTP状态码: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("批量切换文档状态失败", e);
            throw new RuntimeException("批量切换文档状态失败: " + e.getMessage());
        }
    }
    
    /**
     * Computes dataset statistics from the full document list: the document count, the summed word
     * count, counts for five indexing statuses and the share of documents that are finished.
     */
    @Override
    public Map<String, Object> getKnowledgeStatistics(String hospitalId, String workflowType) {
        logger.info("获取知识库统计信息: hospitalId={}", hospitalId);
        
        try {
            // The map is filled step by step and returned only if every step succeeds. Any
            // exception discards it and rethrows.
            Map<String, Object> statistics = new HashMap<>();
            
            // 获取所有文档
            List<DifyDocument> documents = getAllDocuments(hospitalId, workflowType);
            
            // 统计数据
            int totalDocumentCount = documents.size();
            // An int sum: documents whose word count is null add nothing.
            int totalWordCount = 0;
            
            // 统计不同状态的文档数量
            Map<String, Integer> statusCount = new HashMap<>();
            // All five buckets start at 0, so each key is present in the result even when no
            // document has that status.
            statusCount.put("queuing", 0);
            statusCount.put("indexing", 0);
            statusCount.put("completed", 0);
            statusCount.put("error", 0);
            statusCount.put("paused", 0);
            
            for (DifyDocument document : documents) {
                // 统计状态
                String status = document.getStatus();
                // Only the five preset statuses are counted. Any other value, or null, is skipped,
                // so the buckets can add up to less than totalDocuments.
                if (status != null && statusCount.containsKey(status)) {
                    statusCount.put(status, statusCount.get(status) + 1);
                }
                
                // 统计字数
                if (document.getWordCount() != null) {
                    // Word counts come from the list endpoint's word_count field as parsed by
                    // parseDocumentFromResponse.
                    totalWordCount += document.getWordCount();
                }
            }
            
            // totalDatasets is always 0, because the document list alone does not show how many
            // datasets exist.
            statistics.put("totalDatasets", 0);
            statistics.put("totalDocuments", totalDocumentCount);
            statistics.put("totalWordCount", totalWordCount);
            statistics.put("documentStatusCount", statusCount);
            statistics.put("hospitalId", hospitalId);
            // The timestamp is the server's current time in epoch milliseconds when the statistics
            // are built.
            statistics.put("timestamp", System.currentTimeMillis());
            
            // 计算处理进度（已完成与出错的文档占比）
            int totalProcessed = statusCount.get("completed") + statusCount.get("error");
            // Both completed and error documents count as processed. 8 documents with 5 completed
            // and 1 error give 6 / 8 × 100 = 75.0, and an empty dataset reports 100.0.
            double processingProgress = totalDocumentCount > 0 ? 
                (double) totalProcessed / totalDocumentCount * 100 : 100.0;
            // Rounds to two decimals: 1 processed of 3 gives 33.333…, times 100 is 3333.33…,
            // Math.round gives 3333, and dividing by 100 gives 33.33.
            statistics.put("processingProgress", Math.round(processingProgress * 100.0) / 100.0);
            
            return statistics;
            
        } catch (Exception e) {
            logger.error("获取知识库统计信息失败: hospitalId={}", hospitalId, e);
            throw new RuntimeException("获取知识库统计信息失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取知识库全部文档（逐页读取，每页100条，直到不足一页）
     */
    private List<DifyDocument> getAllDocuments(String hospitalId, String workflowType) {
        // Keeps requesting pages until one holds fewer than 100 documents. 250 documents take
        // three calls returning 100, 100 and 50, while exactly 200 take a third call that returns
        // 0.
        List<DifyDocument> documents = new ArrayList<>();
        List<DifyDocument> pageDocuments;
        int page = 1;
        do {
            // page++ passes the current page and then advances it. A non-200 status inside
            // getDocuments yields an empty page, which ends the loop, while exceptions propagate
            // to the caller.
            pageDocuments = getDocuments(hospitalId, page++, 100, workflowType);
            documents.addAll(pageDocuments);
        } while (pageDocuments.size() == 100);
        return documents;
    }
    
    /**
     * 过滤文档
     */
    private List<DifyDocument> filterDocuments(List<DifyDocument> documents, DocumentSearchRequest request) {
        // Every condition that is given must hold, so the filters combine with AND. Absent or
        // empty criteria are skipped, so a request with none returns every document.
        List<DifyDocument> filtered = new ArrayList<>();
        
        for (DifyDocument document : documents) {
            // Once a filter fails, the remaining checks still run, but they can only leave matches
            // false.
            boolean matches = true;
            
            // 关键词过滤
            if (request.getKeyword() != null && !request.getKeyword().trim().isEmpty()) {
                // The keyword is lowercased but not trimmed, so " abc" must match with its leading
                // space. Name and fileName are lowercased too, making this a case-insensitive
                // substring test on either one.
                String keyword = request.getKeyword().toLowerCase();
                boolean keywordMatch = false;
                
                if (document.getName() != null && document.getName().toLowerCase().contains(keyword)) {
                    keywordMatch = true;
                }
                if (document.getFileName() != null && document.getFileName().toLowerCase().contains(keyword)) {
                    keywordMatch = true;
                }
                
                if (!keywordMatch) {
                    matches = false;
                }
            }
            
            // 状态过滤
            if (request.getStatuses() != null && !request.getStatuses().isEmpty()) {
                // An exact, case-sensitive match of the indexing status against the requested
                // list, e.g. ["completed", "error"].
                if (!request.getStatuses().contains(document.getStatus())) {
                    matches = false;
                }
            }
            
            // 数据源类型过滤
            if (request.getDataSourceTypes() != null && !request.getDataSourceTypes().isEmpty()) {
                if (!request.getDataSourceTypes().contains(document.getDataSourceType())) {
                    matches = false;
                }
            }
            
            // 启用状态过滤
            if (request.getEnabled() != null) {
                // The request's value is compared with equals, so a document whose enabled flag
                // was never set, because the reply lacked the key, fails both true and false
                // filters.
                if (!request.getEnabled().equals(document.getEnabled())) {
                    matches = false;
                }
            }
            
            // 归档状态过滤
            if (request.getArchived() != null) {
                if (!request.getArchived().equals(document.getArchived())) {
                    matches = false;
                }
            }
            
            // 创建者过滤
            if (request.getCreatedBy() != null && !request.getCreatedBy().trim().isEmpty()) {
                // created_by is matched exactly as parsed from the list reply. The list path
                // passes a null operator, so this is the server's value.
                if (!request.getCreatedBy().equals(document.getCreatedBy())) {
                    matches = false;
                }
            }
            
            if (matches) {
                filtered.add(document);
            }
        }
        
        return filtered;
    }
    
    /**
     * 排序文档
     */
    private void sortDocuments(List<DifyDocument> documents, String sortBy, String sortOrder) {
        // 默认排序字段
        String finalSortBy = (sortBy != null && !sortBy.trim().isEmpty()) ? sortBy : "created_at";
        // A blank sort field defaults to created_at and a blank order to desc, giving newest
        // first.
        String finalSortOrder = (sortOrder != null && !sortOrder.trim().isEmpty()) ? sortOrder : "desc";
        // Any order other than "asc", ignoring case, sorts descending, so "ASC" is ascending but
        // "up" is descending.
        boolean ascending = "asc".equalsIgnoreCase(finalSortOrder);
        
        // List.sort is stable, so documents that compare equal keep the order the server listed
        // them in.
        documents.sort((d1, d2) -> {
            int result = 0;
            
            // The field name is lowercased first, so "Name" and "NAME" both select name ordering.
            switch (finalSortBy.toLowerCase()) {
                case "name":
                    result = compareStrings(d1.getName(), d2.getName());
                    break;
                case "created_at":
                    result = compareDates(d1.getCreatedAt(), d2.getCreatedAt());
                    break;
                case "updated_at":
                    result = compareDates(d1.getUpdatedAt(), d2.getUpdatedAt());
                    break;
                case "word_count":
                    result = compareIntegers(d1.getWordCount(), d2.getWordCount());
                    break;
                // An unknown field such as "size" silently falls back to creation time instead of
                // raising an error.
                default:
                    result = compareDates(d1.getCreatedAt(), d2.getCreatedAt());
            }
            
            // The whole comparison is negated for descending order. Nulls rank lowest, so they
            // come first when ascending and last when descending.
            return ascending ? result : -result;
        });
    }
    
    /**
     * 比较字符串
     */
    private int compareStrings(String s1, String s2) {
        // Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha" because uppercase
        // letters have lower code points.
        if (s1 == null && s2 == null) return 0;
        if (s1 == null) return -1;
        if (s2 == null) return 1;
        return s1.compareTo(s2);
    }
    
    /**
     * 比较日期
     */
    private int compareDates(Date d1, Date d2) {
        // Null dates rank below any real date, for example when a reply had no created_at key.
        if (d1 == null && d2 == null) return 0;
        if (d1 == null) return -1;
        if (d2 == null) return 1;
        return d1.compareTo(d2);
    }
    
    /**
     * 比较整数
     */
    private int compareIntegers(Integer i1, Integer i2) {
        // Null counts rank below any number, including 0.
        if (i1 == null && i2 == null) return 0;
        if (i1 == null) return -1;
        if (i2 == null) return 1;
        return i1.compareTo(i2);
    }

    // ==================== 分段管理方法实现 ====================

    @Override
    public List<DifySegment> addDocumentSegments(String documentId, BatchSegmentRequest request, 
                                               String hospitalId, String workflowType) {
        // Posts new segments to a document and returns the segments mapped from the reply's "data"
        // array. Any failure is rethrown as a RuntimeException with only the message.
        logger.info("新增文档分段: documentId={}, hospitalId={}, segmentCount={}", 
                   documentId, hospitalId, request.getSegments().size());
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
        
            // 构建请求
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId + "/segments";
            
            HttpHeaders headers = createHeaders(workflow);
            
            Map<String, Object> requestBody = new HashMap<>();
            // The caller's segment objects are nested under "segments" and serialized by the
            // template's Jackson converter, so their JSON field names decide the payload shape.
            requestBody.put("segments", request.getSegments());
            
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            
            // Any 2xx counts as success. A reply without a "data" array yields an empty list, not
            // an error.
            if (response.getStatusCode().is2xxSuccessful()) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                List<DifySegment> segments = parseSegmentListFromResponse(jsonResponse);
                
                logger.info("新增文档分段成功: documentId={}, segmentCount={}", documentId, segments.size());
                return segments;
            } else {
                throw new RuntimeException("新增文档分段失败，HTTP状态码: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("新增文档分段异常: documentId={}, hospitalId={}", documentId, hospitalId, e);
            // The cause is dropped here, as in the other segment and chunk methods; only its
            // message is carried.
            throw new RuntimeException("新增文档分段失败: " + e.getMessage());
        }
    }

    /**
     * Lists one page of a document's segments with optional keyword and status filters taken from
     * the search request. The hospital and workflow type also come from that request.
     */
    @Override
    public List<DifySegment> getDocumentSegments(SegmentSearchRequest request) {
        logger.info("查询文档分段列表: {}", request);
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(request.getHospitalId(), request.getWorkflowType());
            String datasetId = getDatasetId(workflow);
        
            // 构建请求URL
            StringBuilder urlBuilder = new StringBuilder();
            // The document ID is inserted into the path unchecked; there is no validateDocumentId
            // call on the segment methods.
            urlBuilder.append(getApiUrl(workflow)).append("/datasets/").append(datasetId)
                     .append("/documents/").append(request.getDocumentId()).append("/segments");
            
            // 添加查询参数
            List<String> params = new ArrayList<>();
            // The keyword is form-encoded, so spaces become "+", with a raw fallback if encoding
            // throws. The encoded value survives only because the request below is sent as a URI
            // object.
            if (request.getKeyword() != null && !request.getKeyword().trim().isEmpty()) {
                // URL编码关键词以处理特殊字符
                try {
                    String encodedKeyword = URLEncoder.encode(request.getKeyword(), StandardCharsets.UTF_8.toString());
                    params.add("keyword=" + encodedKeyword);
                    logger.info("添加keyword参数: 原始={}, 编码后={}", request.getKeyword(), encodedKeyword);
                } catch (Exception e) {
                    logger.warn("URL编码keyword失败: {}", request.getKeyword(), e);
                    params.add("keyword=" + request.getKeyword());
                }
            }
            if (request.getStatus() != null && !request.getStatus().trim().isEmpty()) {
                // The status is appended without encoding, so it must already be a URL-safe value.
                params.add("status=" + request.getStatus());
            }
            // Page and limit are always appended using their string form. An unset value would
            // appear as "null" in the query.
            params.add("page=" + request.getPage());
            params.add("limit=" + request.getLimit());
            
            // This is always true because page and limit were just added, so the URL always gets a
            // query string.
            if (!params.isEmpty()) {
                urlBuilder.append("?").append(String.join("&", params));
            }
            
            String finalUrl = urlBuilder.toString();
            // The URL is logged at info level, including the keyword; the API key travels in a
            // header and is not part of it.
            logger.info("分段查询URL: {}", finalUrl);
            
            HttpHeaders headers = createHeaders(workflow);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(URI.create(finalUrl), HttpMethod.GET, entity, String.class);
            
            // Success is any 2xx. RestTemplate has already thrown on 4xx and 5xx, so the else
            // branch handles only other statuses.
            if (response.getStatusCode().is2xxSuccessful()) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                List<DifySegment> segments = parseSegmentListFromResponse(jsonResponse);
                
                logger.info("查询文档分段列表成功: documentId={}, segmentCount={}", request.getDocumentId(), segments.size());
                return segments;
            } else {
                // This exception is caught below and rethrown with the same prefix again.
                throw new RuntimeException("查询文档分段列表失败，HTTP状态码: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("查询文档分段列表异常: {}", request, e);
            throw new RuntimeException("查询文档分段列表失败: " + e.getMessage());
        }
    }

    /**
     * Sends the same request as getDocumentSegments but returns the segment list together with
     * doc_form and the server's paging fields.
     */
    @Override
    public SegmentListResponse getDocumentSegmentsWithPagination(SegmentSearchRequest request) {
        logger.info("查询文档分段列表（含分页信息）: {}", request);
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(request.getHospitalId(), request.getWorkflowType());
            String datasetId = getDatasetId(workflow);
     
            // 构建请求URL
            StringBuilder urlBuilder = new StringBuilder();
            // The URL must match getDocumentSegments; both must be changed together if the
            // endpoint or its parameters change.
            urlBuilder.append(getApiUrl(workflow)).append("/datasets/").append(datasetId)
                     .append("/documents/").append(request.getDocumentId()).append("/segments");
            
            // 添加查询参数
            List<String> params = new ArrayList<>();
            if (request.getKeyword() != null && !request.getKeyword().trim().isEmpty()) {
                // URL编码关键词以处理特殊字符
                try {
                    String encodedKeyword = URLEncoder.encode(request.getKeyword(), StandardCharsets.UTF_8.toString());
                    params.add("keyword=" + encodedKeyword);
                    logger.info("添加keyword参数（分页版本）: 原始={}, 编码后={}", request.getKeyword(), encodedKeyword);
                } catch (Exception e) {
                    logger.warn("URL编码keyword失败: {}", request.getKeyword(), e);
                    params.add("keyword=" + request.getKeyword());
                }
            }
            if (request.getStatus() != null && !request.getStatus().trim().isEmpty()) {
                params.add("status=" + request.getStatus());
            }
            params.add("page=" + request.getPage());
            params.add("limit=" + request.getLimit());
            
            if (!params.isEmpty()) {
                urlBuilder.append("?").append(String.join("&", params));
            }
            
            String finalUrl = urlBuilder.toString();
            logger.info("分段查询URL（分页版本）: {}", finalUrl);
            
            HttpHeaders headers = createHeaders(workflow);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(URI.create(finalUrl), HttpMethod.GET, entity, String.class);
            
            if (response.getStatusCode().is2xxSuccessful()) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // After the segments are read, each extra field falls back when absent: doc_form
                // to "text_model", total to 0, has_more to false, and page and limit to the
                // request's values.
                List<DifySegment> segments = parseSegmentListFromResponse(jsonResponse);
                
                // 解析分页信息
                String docForm = jsonResponse.has("doc_form") ? jsonResponse.get("doc_form").asText() : "text_model";
                int total = jsonResponse.has("total") ? jsonResponse.get("total").asInt() : 0;
                boolean hasMore = jsonResponse.has("has_more") ? jsonResponse.get("has_more").asBoolean() : false;
                int responsePage = jsonResponse.has("page") ? jsonResponse.get("page").asInt() : request.getPage();
                int responseLimit = jsonResponse.has("limit") ? jsonResponse.get("limit").asInt() : request.getLimit();
                
                // The argument order is segments, docForm, hasMore, limit, total, page, which
                // differs from the order in which the values were read.
                SegmentListResponse segmentListResponse = new SegmentListResponse(segments, docForm, hasMore, responseLimit, total, responsePage);
                
                logger.info("查询文档分段列表成功: documentId={}, segmentCount={}, total={}, hasMore={}", 
                           request.getDocumentId(), segments.size(), total, hasMore);
                return segmentListResponse;
            } else {
                throw new RuntimeException("查询文档分段列表失败，HTTP状态码: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("查询文档分段列表异常: {}", request, e);
            throw new RuntimeException("查询文档分段列表失败: " + e.getMessage());
        }
    }

    /**
     * Reads one segment's detail from the reply's "data" member. A reply without that member
     * returns null rather than throwing.
     */
    @Override
    public DifySegment getSegmentDetail(String documentId, String segmentId, String hospitalId, String workflowType) {
        logger.info("获取分段详情: documentId={}, segmentId={}, hospitalId={}", documentId, segmentId, hospitalId);
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
        
            // 构建请求URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId + "/segments/" + segmentId;
            
            HttpHeaders headers = createHeaders(workflow);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
            
            if (response.getStatusCode().is2xxSuccessful()) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // get("data") returns null when the key is missing, and parseSegmentFromResponse
                // passes that through as a null segment.
                DifySegment segment = parseSegmentFromResponse(jsonResponse.get("data"));
                
                logger.info("获取分段详情成功: segmentId={}", segmentId);
                return segment;
            } else {
                throw new RuntimeException("获取分段详情失败，HTTP状态码: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("获取分段详情异常: documentId={}, segmentId={}", documentId, segmentId, e);
            throw new RuntimeException("获取分段详情失败: " + e.getMessage());
        }
    }

    /**
     * Updates one segment by sending the caller's SegmentRequest nested under "segment", and
     * returns the segment from the reply's "data" member.
     */
    @Override
    public DifySegment updateDocumentSegment(String documentId, String segmentId, SegmentRequest request, 
                                           String hospitalId, String workflowType) {
        logger.info("更新文档分段: documentId={}, segmentId={}, hospitalId={}", documentId, segmentId, hospitalId);
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
        
            // 构建请求URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId + "/segments/" + segmentId;
            
            HttpHeaders headers = createHeaders(workflow);
            
            Map<String, Object> requestBody = new HashMap<>();
            // The request object is serialized as it stands by the template's Jackson converter.
            // Only its fields that are set and serializable reach the server.
            requestBody.put("segment", request);
            
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 发送请求 - 使用POST方法
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            
            // Any 2xx is accepted, and a reply without "data" yields null instead of an error.
            if (response.getStatusCode().is2xxSuccessful()) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                DifySegment segment = parseSegmentFromResponse(jsonResponse.get("data"));
                
                logger.info("更新文档分段成功: segmentId={}", segmentId);
                return segment;
            } else {
                throw new RuntimeException("更新文档分段失败，HTTP状态码: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("更新文档分段异常: documentId={}, segmentId={}", documentId, segmentId, e);
            throw new RuntimeException("更新文档分段失败: " + e.getMessage());
        }
    }

    /**
     * Deletes one segment. It returns true on any 2xx and false for everything else, including
     * exceptions.
     */
    @Override
    public boolean deleteDocumentSegment(String documentId, String segmentId, String hospitalId, String workflowType) {
        logger.info("删除文档分段: documentId={}, segmentId={}, hospitalId={}", documentId, segmentId, hospitalId);
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
       
            // 构建请求URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId + "/segments/" + segmentId;
            
            HttpHeaders headers = createHeaders(workflow);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, entity, String.class);
            
            // Unlike deleteDocument's exact-200 check, this accepts any 2xx, so a 204 reply also
            // counts as success.
            boolean success = response.getStatusCode().is2xxSuccessful();
            
            if (success) {
                logger.info("删除文档分段成功: segmentId={}", segmentId);
            } else {
                logger.error("删除文档分段失败，状态码: {}", response.getStatusCode());
            }
            
            return success;
            
        } catch (Exception e) {
            logger.error("删除文档分段异常: documentId={}, segmentId={}", documentId, segmentId, e);
            return false;
        }
    }

    /**
     * Creates a child chunk under a segment from plain content text and returns the chunk mapped
     * from the reply's "data" member.
     */
    @Override
    public DifyChildChunk addChildChunk(String documentId, String segmentId, String content, 
                                       String hospitalId, String workflowType) {
        logger.info("新增子分段: documentId={}, segmentId={}, hospitalId={}", documentId, segmentId, hospitalId);
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
        
            // 构建请求URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId + "/segments/" + segmentId + "/child_chunks";
            
            HttpHeaders headers = createHeaders(workflow);
            
            Map<String, Object> requestBody = new HashMap<>();
            // The body carries only the content. A null content is still sent, as JSON null.
            requestBody.put("content", content);
            
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            
            if (response.getStatusCode().is2xxSuccessful()) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // A reply without "data" gives a null chunk, which is returned as is.
                DifyChildChunk childChunk = parseChildChunkFromResponse(jsonResponse.get("data"));
                
                logger.info("新增子分段成功: segmentId={}", segmentId);
                return childChunk;
            } else {
                throw new RuntimeException("新增子分段失败，HTTP状态码: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("新增子分段异常: documentId={}, segmentId={}", documentId, segmentId, e);
            throw new RuntimeException("新增子分段失败: " + e.getMessage());
        }
    }

    /**
     * Lists a segment's child chunks. Keyword, page and limit are each optional, and a parameter
     * left out is simply not sent.
     */
    @Override
    public List<DifyChildChunk> getChildChunks(String documentId, String segmentId, String keyword, 
                                             Integer page, Integer limit, String hospitalId, String workflowType) {
        logger.info("查询子分段列表: documentId={}, segmentId={}, hospitalId={}", documentId, segmentId, hospitalId);
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
         
            // 构建请求URL
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(getApiUrl(workflow)).append("/datasets/").append(datasetId)
                     .append("/documents/").append(documentId).append("/segments/").append(segmentId)
                     .append("/child_chunks");
            
            // 添加查询参数
            List<String> params = new ArrayList<>();
            if (keyword != null && !keyword.trim().isEmpty()) {
                // The Charset overload of URLEncoder.encode throws no checked exception, so no
                // raw-keyword fallback is needed here, unlike in the other list methods.
                params.add("keyword=" + URLEncoder.encode(keyword, StandardCharsets.UTF_8));
            }
            // A null page or limit is left out so that the server's own default applies.
            if (page != null) {
                params.add("page=" + page);
            }
            if (limit != null) {
                params.add("limit=" + limit);
            }
            
            // With no optional parameters the URL has no "?" at all. The request is still sent as
            // a URI object, so the encoded keyword is not encoded again.
            if (!params.isEmpty()) {
                urlBuilder.append("?").append(String.join("&", params));
            }
            
            HttpHeaders headers = createHeaders(workflow);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(URI.create(urlBuilder.toString()), HttpMethod.GET, entity, String.class);
            
            if (response.getStatusCode().is2xxSuccessful()) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                List<DifyChildChunk> childChunks = parseChildChunkListFromResponse(jsonResponse);
                
                logger.info("查询子分段列表成功: segmentId={}, childChunkCount={}", segmentId, childChunks.size());
                return childChunks;
            } else {
                throw new RuntimeException("查询子分段列表失败，HTTP状态码: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("查询子分段列表异常: documentId={}, segmentId={}", documentId, segmentId, e);
            throw new RuntimeException("查询子分段列表失败: " + e.getMessage());
        }
    }

    /**
     * Replaces a child chunk's content. The request is sent as a POST with a method-override
     * header, and the chunk is returned from the reply's "data" member.
     */
    @Override
    public DifyChildChunk updateChildChunk(String documentId, String segmentId, String childChunkId, 
                                         String content, String hospitalId, String workflowType) {
        logger.info("更新子分段: documentId={}, segmentId={}, childChunkId={}, hospitalId={}", 
                   documentId, segmentId, childChunkId, hospitalId);
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);
         
            // 构建请求URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId + "/segments/" + segmentId + "/child_chunks/" + childChunkId;
            
            HttpHeaders headers = createHeaders(workflow);
            
            Map<String, Object> requestBody = new HashMap<>();
            // The body carries only the new content; other chunk fields are not sent.
            requestBody.put("content", content);
            
            // 以 POST 发送，并通过 X-HTTP-Method-Override 头声明为 PATCH
            headers.set("X-HTTP-Method-Override", "PATCH");
            
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(requestBody, headers);
            
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, entity, String.class);
            
            if (response.getStatusCode().is2xxSuccessful()) {
                JsonNode jsonResponse = objectMapper.readTree(response.getBody());
                // A reply without "data" gives a null chunk rather than an exception.
                DifyChildChunk childChunk = parseChildChunkFromResponse(jsonResponse.get("data"));
                
                logger.info("更新子分段成功: childChunkId={}", childChunkId);
                return childChunk;
            } else {
                throw new RuntimeException("更新子分段失败，HTTP状态码: " + response.getStatusCode());
            }
            
        } catch (Exception e) {
            logger.error("更新子分段异常: documentId={}, segmentId={}, childChunkId={}", 
                        documentId, segmentId, childChunkId, e);
            throw new RuntimeException("更新子分段失败: " + e.getMessage());
        }
    }

    /**
     * Deletes one child chunk. It returns true on any 2xx and false on any other status or
     * exception.
     */
    @Override
    public boolean deleteChildChunk(String documentId, String segmentId, String childChunkId, 
                                   String hospitalId, String workflowType) {
        logger.info("删除子分段: documentId={}, segmentId={}, childChunkId={}, hospitalId={}", 
                   documentId, segmentId, childChunkId, hospitalId);
        
        try {
            // 获取工作流配置
            HospitalWorkflow workflow = getWorkflowConfig(hospitalId, workflowType);
            String datasetId = getDatasetId(workflow);

            // 构建请求URL
            String url = getApiUrl(workflow) + "/datasets/" + datasetId + "/documents/" + documentId + "/segments/" + segmentId + "/child_chunks/" + childChunkId;
            
            HttpHeaders headers = createHeaders(workflow);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            
            // 发送请求
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.DELETE, entity, String.class);
            
            // Error statuses throw inside exchange and are reported as false by the catch, the
            // same as a non-2xx status reached here.
            boolean success = response.getStatusCode().is2xxSuccessful();
            
            if (success) {
                logger.info("删除子分段成功: childChunkId={}", childChunkId);
            } else {
                logger.error("删除子分段失败，状态码: {}", response.getStatusCode());
            }
            
            return success;
            
        } catch (Exception e) {
            logger.error("删除子分段异常: documentId={}, segmentId={}, childChunkId={}", 
                        documentId, segmentId, childChunkId, e);
            return false;
        }
    }

    // ==================== 分段管理辅助解析方法 ====================

    /**
     * 从响应中解析分段列表
     */
    private List<DifySegment> parseSegmentListFromResponse(JsonNode jsonResponse) {
        // Reads the reply's "data" array into segments. A missing or non-array value yields an
        // empty list.
        List<DifySegment> segments = new ArrayList<>();
        JsonNode dataNode = jsonResponse.get("data");
        
        if (dataNode != null && dataNode.isArray()) {
            for (JsonNode segmentNode : dataNode) {
                DifySegment segment = parseSegmentFromResponse(segmentNode);
                // Elements of a JSON array are never Java null, so every element is added; the
                // check only guards the mapper's contract.
                if (segment != null) {
                    segments.add(segment);
                }
            }
        }
        
        return segments;
    }

    /**
     * 从响应中解析单个分段
     */
    private DifySegment parseSegmentFromResponse(JsonNode segmentNode) {
        // Java null is returned for a missing node, which lets callers such as getSegmentDetail
        // pass the result of get("data") straight in.
        if (segmentNode == null) {
            return null;
        }
        
        DifySegment segment = new DifySegment();
        
        // 基本信息
        if (segmentNode.has("id")) {
            segment.setId(segmentNode.get("id").asText());
        }
        if (segmentNode.has("position")) {
            // Each field is copied only when its key is present, so a reply that omits a field
            // leaves it null in the segment.
            segment.setPosition(segmentNode.get("position").asInt());
        }
        if (segmentNode.has("document_id")) {
            segment.setDocumentId(segmentNode.get("document_id").asText());
        }
        
        // 内容信息
        if (segmentNode.has("content")) {
            segment.setContent(segmentNode.get("content").asText());
        }
        if (segmentNode.has("answer")) {
            segment.setAnswer(segmentNode.get("answer").asText());
        }
        if (segmentNode.has("word_count")) {
            segment.setWordCount(segmentNode.get("word_count").asInt());
        }
        if (segmentNode.has("tokens")) {
            segment.setTokens(segmentNode.get("tokens").asInt());
        }
        
        // 状态信息
        if (segmentNode.has("enabled")) {
            segment.setEnabled(segmentNode.get("enabled").asBoolean());
        }
        if (segmentNode.has("status")) {
            segment.setStatus(segmentNode.get("status").asText());
        }
        
        // 关键词和索引信息
        if (segmentNode.has("keywords") && segmentNode.get("keywords").isArray()) {
            // Keywords are copied only when the value is a JSON array, and each element is read as
            // text, so a number 5 becomes "5".
            List<String> keywords = new ArrayList<>();
            for (JsonNode keywordNode : segmentNode.get("keywords")) {
                keywords.add(keywordNode.asText());
            }
            segment.setKeywords(keywords);
        }
        if (segmentNode.has("index_node_id")) {
            segment.setIndexNodeId(segmentNode.get("index_node_id").asText());
        }
        if (segmentNode.has("index_node_hash")) {
            segment.setIndexNodeHash(segmentNode.get("index_node_hash").asText());
        }
        if (segmentNode.has("hit_count")) {
            segment.setHitCount(segmentNode.get("hit_count").asInt());
        }
        
        // 时间和操作信息
        if (segmentNode.has("disabled_at") && !segmentNode.get("disabled_at").isNull()) {
            // This line is reached only when disabled_at is present and not JSON null. The check
            // keeps a null from becoming time zero, since asLong gives 0 for null, and the seconds
            // are multiplied by 1000 for Date.
            segment.setDisabledAt(new Date(segmentNode.get("disabled_at").asLong() * 1000L));
        }
        if (segmentNode.has("disabled_by")) {
            segment.setDisabledBy(segmentNode.get("disabled_by").asText());
        }
        if (segmentNode.has("created_by")) {
            segment.setCreatedBy(segmentNode.get("created_by").asText());
        }
        if (segmentNode.has("created_at")) {
            // created_at is converted from seconds to milliseconds without the isNull check that
            // the optional timestamps get.
            segment.setCreatedAt(new Date(segmentNode.get("created_at").asLong() * 1000L));
        }
        if (segmentNode.has("indexing_at") && !segmentNode.get("indexing_at").isNull()) {
            segment.setIndexingAt(new Date(segmentNode.get("indexing_at").asLong() * 1000L));
        }
        if (segmentNode.has("completed_at") && !segmentNode.get("completed_at").isNull()) {
            segment.setCompletedAt(new Date(segmentNode.get("completed_at").asLong() * 1000L));
        }
        if (segmentNode.has("error") && !segmentNode.get("error").isNull()) {
            // The isNull check means a JSON null error leaves the field unset instead of storing
            // asText's "null" text.
            segment.setError(segmentNode.get("error").asText());
        }
        if (segmentNode.has("stopped_at") && !segmentNode.get("stopped_at").isNull()) {
            segment.setStoppedAt(new Date(segmentNode.get("stopped_at").asLong() * 1000L));
        }
        
        return segment;
    }

    /**
     * 从响应中解析子分段列表
     */
    private List<DifyChildChunk> parseChildChunkListFromResponse(JsonNode jsonResponse) {
        // Mirrors parseSegmentListFromResponse for child chunks: it reads the "data" array and
        // yields an empty list for any other shape.
        List<DifyChildChunk> childChunks = new ArrayList<>();
        JsonNode dataNode = jsonResponse.get("data");
        
        if (dataNode != null && dataNode.isArray()) {
            for (JsonNode chunkNode : dataNode) {
                DifyChildChunk childChunk = parseChildChunkFromResponse(chunkNode);
                if (childChunk != null) {
                    childChunks.add(childChunk);
                }
            }
        }
        
        return childChunks;
    }

    /**
     * 从响应中解析单个子分段
     */
    private DifyChildChunk parseChildChunkFromResponse(JsonNode chunkNode) {
        // Returning null for a missing node lets addChildChunk and updateChildChunk pass
        // get("data") straight in.
        if (chunkNode == null) {
            return null;
        }
        
        DifyChildChunk childChunk = new DifyChildChunk();
        
        if (chunkNode.has("id")) {
            childChunk.setId(chunkNode.get("id").asText());
        }
        if (chunkNode.has("segment_id")) {
            childChunk.setSegmentId(chunkNode.get("segment_id").asText());
        }
        if (chunkNode.has("content")) {
            childChunk.setContent(chunkNode.get("content").asText());
        }
        if (chunkNode.has("word_count")) {
            childChunk.setWordCount(chunkNode.get("word_count").asInt());
        }
        if (chunkNode.has("tokens")) {
            childChunk.setTokens(chunkNode.get("tokens").asInt());
        }
        if (chunkNode.has("status")) {
            childChunk.setStatus(chunkNode.get("status").asText());
        }
        if (chunkNode.has("created_at")) {
            // The reply's seconds are multiplied by 1000 for Date; a value of 5 becomes 5000 ms.
            childChunk.setCreatedAt(new Date(chunkNode.get("created_at").asLong() * 1000L));
        }
        
        return childChunk;
    }

    /**
     * 获取数据集ID（从配置中获取）
     */
    private String getDatasetId(HospitalWorkflow workflow) {
        // datasetId 存储在 difyAppId 字段中
        return workflow.getDifyAppId();
    }
 
}
