/*
 * Exposes a REST API under /api/dify/knowledge that forwards knowledge-base operations to
 * DifyKnowledgeService, with each call scoped by a hospitalId and a workflowType. The operations
 * cover documents, their segments and the child chunks of a segment. Each handler logs its inputs,
 * then unpacks multipart fields, query parameters, typed JSON bodies or raw maps into one service
 * call, and wraps the result in a BaseResponse. The outcome is carried in the BaseResponse code
 * string ("200", "400", "404" or "500"), while every value a handler returns goes through
 * ResponseEntity.ok. Exceptions thrown inside a handler's try block become a "500" body whose
 * message appends the exception text. The only state shared across requests is the injected
 * service and one ObjectMapper that turns nested maps into request objects.
 */
package com.braralio.ai.controller;

import com.braralio.ai.model.BaseResponse;
import com.braralio.ai.model.BatchOperationRequest;
import com.braralio.ai.model.BatchSegmentRequest;
import com.braralio.ai.model.DifyChildChunk;
import com.braralio.ai.model.DifyDocument;
import com.braralio.ai.model.DifyDocumentRequest;
import com.braralio.ai.model.DifySegment;
import com.braralio.ai.model.DocumentDeleteRequest;
import com.braralio.ai.model.DocumentListResponse;
import com.braralio.ai.model.DocumentReindexRequest;
import com.braralio.ai.model.DocumentSearchRequest;
import com.braralio.ai.model.DocumentToggleRequest;
import com.braralio.ai.model.DocumentUpdateByTextRequest;
import com.braralio.ai.model.DocumentUpdateByTextResponse;
import com.braralio.ai.model.KnowledgeRetrieveRequest;
import com.braralio.ai.model.SegmentListResponse;
import com.braralio.ai.model.SegmentRequest;
import com.braralio.ai.model.SegmentSearchRequest;
import com.braralio.ai.service.DifyKnowledgeService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/dify/knowledge")
@CrossOrigin(origins = "*")
public class DifyKnowledgeController {

    /**
     * Handlers log their identifying inputs at info level before the work and log the exception at
     * error level on failure.
     */
    private static final Logger logger = LoggerFactory.getLogger(DifyKnowledgeController.class);

    /**
     * Field-injected by Spring; every read and write in this class is delegated to this service,
     * and the controller only reshapes inputs and outputs around it.
     */
    @Autowired
    private DifyKnowledgeService difyKnowledgeService;

    /**
     * Created with default settings and used only for convertValue on the nested "document" and
     * "segment" maps. Because it is a fresh instance, Spring's own Jackson configuration does not
     * apply here. With defaults, a property that the target class lacks makes the conversion throw
     * IllegalArgumentException, which the surrounding catch reports as 500.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * 上传文档
     * POST /api/dify/knowledge/documents
     */
    @PostMapping(value = "/documents", consumes = "multipart/form-data")
    public ResponseEntity<BaseResponse<DifyDocument>> uploadDocument(
            @RequestParam("file") MultipartFile file,
            @RequestParam("hospitalId") String hospitalId,
            @RequestParam("uploadedBy") String uploadedBy,
            @RequestParam("workflowType") String workflowType,
            @RequestParam(value = "indexingTechnique", defaultValue = "high_quality") String indexingTechnique,
            @RequestParam(value = "processRule", defaultValue = "automatic") String processRule,
            @RequestParam(value = "duplicateCheck", defaultValue = "enabled") String duplicateCheck,
            @RequestParam(value = "separator", required = false) String separator,
            @RequestParam(value = "maxTokens", required = false) Integer maxTokens,
            @RequestParam(value = "chunkOverlap", required = false) Integer chunkOverlap,
            HttpServletRequest httpRequest) {

        // Spring rejects a request that is missing file, hospitalId, uploadedBy or workflowType
        // before this body runs. The three chunking values are the only parameters that can arrive
        // as null here. The string parameters fall back to high_quality, automatic and enabled
        // when omitted.
        logger.info("上传文档: fileName={}, hospitalId={}, uploadedBy={}, workflowType={}",
                file.getOriginalFilename(), hospitalId, uploadedBy, workflowType);

        try {
            // The MultipartFile is handed to the service without being read here. Optional
            // separator, maxTokens and chunkOverlap are copied even when null, so the service
            // decides what an absent value means.
            DifyDocumentRequest difyRequest = new DifyDocumentRequest();
            difyRequest.setFile(file); // 直接设置 MultipartFile
            difyRequest.setIndexingTechnique(indexingTechnique);
            difyRequest.setProcessRule(processRule);
            difyRequest.setDuplicateCheck(duplicateCheck);
            difyRequest.setSeparator(separator);
            difyRequest.setMaxTokens(maxTokens);
            difyRequest.setChunkOverlap(chunkOverlap);

            // hospitalId, uploadedBy and workflowType travel as separate arguments rather than
            // inside the request object. Any exception from the service ends in the catch below.
            DifyDocument document = difyKnowledgeService.uploadDocument(difyRequest, hospitalId, uploadedBy, workflowType);

            BaseResponse<DifyDocument> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("上传文档成功");
            response.setData(document);
            // The code string is independent of the HTTP status. ResponseEntity.ok fixes HTTP at
            // 200 on this path and on the failure path alike, so clients must read code to tell
            // them apart.
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            // Passing the exception as the last argument makes SLF4J log its stack trace along
            // with the message.
            logger.error("上传文档失败", e);
            BaseResponse<DifyDocument> response = new BaseResponse<>();
            response.setCode("500");
            // String concatenation with a null exception message yields the literal text null
            // after the colon. For example, a message-less exception produces the failure prefix
            // followed by ": null". The data field is left unset here.
            response.setMsg("上传文档失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 获取文档列表（分页）
     * POST /api/dify/knowledge/documents/list
     */
    @PostMapping("/documents/list")
    public ResponseEntity<BaseResponse<DocumentListResponse>> getDocuments(
            @RequestBody DocumentSearchRequest request,
            HttpServletRequest httpRequest) {

        // The paging and filter values come from the JSON body and are not checked here; whatever
        // page, limit, keyword and workflowType the client sends reaches the service as given.
        logger.info("获取文档列表: hospitalId={}, workflowType={}, page={}, limit={}, keyword={}",
                request.getHospitalId(), request.getWorkflowType(), request.getPage(), request.getLimit(), request.getKeyword());

        try {
            // The arguments must follow the service signature order: hospitalId, page, limit,
            // keyword, workflowType.
            DocumentListResponse documents = difyKnowledgeService.getDocumentsWithPagination(
                    request.getHospitalId(),
                    request.getPage(),
                    request.getLimit(),
                    request.getKeyword(),
                    request.getWorkflowType()
            );

            BaseResponse<DocumentListResponse> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("获取文档列表成功");
            response.setData(documents);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("获取文档列表失败", e);
            BaseResponse<DocumentListResponse> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("获取文档列表失败: " + e.getMessage());
            // On failure the data is still a list-shaped response. It holds an empty list, false
            // and 0 alongside the request's own limit and page, so a client that renders a page
            // gets an empty one instead of null. Example: a failing request with page 3 and limit
            // 10 echoes back limit 10 and page 3 with no items.
            response.setData(new DocumentListResponse(new ArrayList<>(), false, request.getLimit(), 0, request.getPage()));
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 获取文档详情
     * GET /api/dify/knowledge/documents/{documentId}
     */
    @GetMapping("/documents/{documentId}")
    public ResponseEntity<BaseResponse<DifyDocument>> getDocumentById(
            @PathVariable String documentId,
            @RequestParam String hospitalId,
            @RequestParam String workflowType,
            HttpServletRequest httpRequest) {

        // documentId comes from the path, while hospitalId and workflowType are required query
        // parameters. So /documents/abc?hospitalId=h1&workflowType=w reaches the service as
        // ("abc", "h1", "w"), and omitting either query parameter is rejected by Spring before
        // this method runs.
        logger.info("获取文档详情: documentId={}, hospitalId={}, workflowType={}", documentId, hospitalId, workflowType);

        try {
            DifyDocument document = difyKnowledgeService.getDocumentById(documentId, hospitalId, workflowType);

            BaseResponse<DifyDocument> response = new BaseResponse<>();
            // A null from the service is reported as code "404" with no data. This is distinct
            // from the "500" used when the service throws.
            if (document != null) {
                response.setCode("200");
                response.setMsg("获取文档详情成功");
                response.setData(document);
            } else {
                response.setCode("404");
                response.setMsg("文档不存在");
            }
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("获取文档详情失败", e);
            BaseResponse<DifyDocument> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("获取文档详情失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 更新文档
     * POST /api/dify/knowledge/documents/update
     */
    @PostMapping(value = "/documents/update", consumes = "multipart/form-data")
    public ResponseEntity<BaseResponse<DifyDocument>> updateDocument(
            @RequestParam("documentId") String documentId,
            @RequestParam("file") MultipartFile file,
            @RequestParam("hospitalId") String hospitalId,
            @RequestParam("updatedBy") String updatedBy,
            @RequestParam("workflowType") String workflowType,
            @RequestParam(value = "indexingTechnique", defaultValue = "high_quality") String indexingTechnique,
            @RequestParam(value = "processRule", defaultValue = "automatic") String processRule,
            HttpServletRequest httpRequest) {

        // Unlike upload, the document id arrives as a form field rather than a path segment.
        // duplicateCheck, separator, maxTokens and chunkOverlap are not accepted by this endpoint.
        logger.info("更新文档: documentId={}, hospitalId={}, updatedBy={}, workflowType={}",
                documentId, hospitalId, updatedBy, workflowType);

        try {
            // Only the file, indexing technique and process rule are set. The service therefore
            // sees the other DifyDocumentRequest fields at whatever values a freshly constructed
            // instance holds.
            DifyDocumentRequest difyRequest = new DifyDocumentRequest();
            difyRequest.setFile(file); // 直接设置 MultipartFile
            difyRequest.setIndexingTechnique(indexingTechnique);
            difyRequest.setProcessRule(processRule);

            // documentId leads the argument list; after it the order mirrors the upload call, with
            // updatedBy in the position uploadedBy takes there.
            DifyDocument document = difyKnowledgeService.updateDocument(documentId, difyRequest, hospitalId, updatedBy, workflowType);

            BaseResponse<DifyDocument> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("更新文档成功");
            response.setData(document);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("更新文档失败", e);
            BaseResponse<DifyDocument> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("更新文档失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 通过文本更新文档
     * POST /api/dify/knowledge/documents/{documentId}/update-by-text
     */
    @PostMapping("/documents/{documentId}/update-by-text")
    public ResponseEntity<BaseResponse<DocumentUpdateByTextResponse>> updateDocumentByText(
            @PathVariable String documentId,
            @RequestBody Map<String, Object> requestMap,
            HttpServletRequest httpRequest) {

        // 从请求中提取参数
        String hospitalId = (String) requestMap.get("hospitalId");
        // Raw Map binding leaves body values untyped, and these casts, like the hospitalId cast
        // above, run before the try. A non-string JSON value such as a number therefore raises
        // ClassCastException outside the catch and is not wrapped into a 500 BaseResponse. A
        // missing key simply yields null.
        String updatedBy = (String) requestMap.get("updatedBy");
        String workflowType = (String) requestMap.get("workflowType");

        logger.info("通过文本更新文档: documentId={}, hospitalId={}, updatedBy={}, workflowType={}",
                documentId, hospitalId, updatedBy, workflowType);

        try {
            // 将 document 对象转换为 DocumentUpdateByTextRequest
            DocumentUpdateByTextRequest updateRequest = objectMapper.convertValue(
                    requestMap.get("document"),
                    DocumentUpdateByTextRequest.class
            );

            // The converted nested request, the path id and the three top-level body fields go to
            // the service together. The service's response object becomes the data unchanged.
            DocumentUpdateByTextResponse updateResponse = difyKnowledgeService.updateDocumentByText(
                    documentId, updateRequest, hospitalId, updatedBy, workflowType);

            BaseResponse<DocumentUpdateByTextResponse> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("通过文本更新文档成功");
            response.setData(updateResponse);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("通过文本更新文档失败", e);
            BaseResponse<DocumentUpdateByTextResponse> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("通过文本更新文档失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 更新文档名称
     * POST /api/dify/knowledge/documents/{documentId}/update-name
     */
    @PostMapping("/documents/{documentId}/update-name")
    public ResponseEntity<BaseResponse<DocumentUpdateByTextResponse>> updateDocumentName(
            @PathVariable String documentId,
            @RequestBody Map<String, String> request,
            HttpServletRequest httpRequest) {

        // The body binds to Map<String, String>, so an absent key becomes null and is passed on
        // without any check, including a null name.
        String hospitalId = request.get("hospitalId");
        String updatedBy = request.get("updatedBy");
        String workflowType = request.get("workflowType");
        String newName = request.get("name");

        logger.info("更新文档名称: documentId={}, hospitalId={}, updatedBy={}, newName={}",
                documentId, hospitalId, updatedBy, newName);

        try {
            // 创建文档更新请求，只包含名称
            DocumentUpdateByTextRequest updateRequest = new DocumentUpdateByTextRequest();
            // Only the name is set, so this endpoint reuses the text-update service path with an
            // otherwise fresh request object. What the service does with the unset fields is
            // decided there.
            updateRequest.setName(newName);

            // 调用通过文本更新文档的方法
            DocumentUpdateByTextResponse updateResponse = difyKnowledgeService.updateDocumentByText(
                    documentId, updateRequest, hospitalId, updatedBy, workflowType);

            // Success and failure handling mirror updateDocumentByText; only the message text
            // differs.
            BaseResponse<DocumentUpdateByTextResponse> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("更新文档名称成功");
            response.setData(updateResponse);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("更新文档名称失败", e);
            BaseResponse<DocumentUpdateByTextResponse> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("更新文档名称失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 删除文档
     * POST /api/dify/knowledge/documents/delete
     */
    @PostMapping("/documents/delete")
    public ResponseEntity<BaseResponse<Boolean>> deleteDocument(
            @RequestBody DocumentDeleteRequest request,
            HttpServletRequest httpRequest) {

        logger.info("删除文档: documentId={}, hospitalId={}, workflowType={}",
                request.getDocumentId(), request.getHospitalId(), request.getWorkflowType());

        try {
            // The service reports the outcome as a boolean rather than throwing, and false is
            // mapped to a failure body. Example: success=false gives code "500", the failure
            // message and data false; success=true gives "200" and data true.
            boolean success = difyKnowledgeService.deleteDocument(request.getDocumentId(), request.getHospitalId(), request.getWorkflowType());

            BaseResponse<Boolean> response = new BaseResponse<>();
            response.setCode(success ? "200" : "500");
            response.setMsg(success ? "删除文档成功" : "删除文档失败");
            response.setData(success);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("删除文档失败", e);
            BaseResponse<Boolean> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("删除文档失败: " + e.getMessage());
            // data is set explicitly so the Boolean field is false, not null, when the service
            // throws.
            response.setData(false);
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 切换文档状态
     * POST /api/dify/knowledge/documents/toggle
     */
    @PostMapping("/documents/toggle")
    public ResponseEntity<BaseResponse<Boolean>> toggleDocumentStatus(
            @RequestBody DocumentToggleRequest request,
            HttpServletRequest httpRequest) {

        // The desired enabled flag and the operator come from the body along with the document,
        // hospital and workflow identifiers. All five are logged, then forwarded in the same
        // order.
        logger.info("切换文档状态: documentId={}, enabled={}, hospitalId={}, operatedBy={}, workflowType={}",
                request.getDocumentId(), request.isEnabled(), request.getHospitalId(), request.getOperatedBy(), request.getWorkflowType());

        try {
            boolean success = difyKnowledgeService.toggleDocumentStatus(
                    request.getDocumentId(), request.isEnabled(), request.getHospitalId(), request.getOperatedBy(), request.getWorkflowType());

            BaseResponse<Boolean> response = new BaseResponse<>();
            // Same boolean-to-code mapping as the delete endpoint: false becomes code "500" with
            // data false, and no exception is involved.
            response.setCode(success ? "200" : "500");
            response.setMsg(success ? "切换文档状态成功" : "切换文档状态失败");
            response.setData(success);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("切换文档状态失败", e);
            BaseResponse<Boolean> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("切换文档状态失败: " + e.getMessage());
            response.setData(false);
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 检索知识库内容
     * POST /api/dify/knowledge/retrieve
     */
    @PostMapping("/retrieve")
    public ResponseEntity<BaseResponse<Map<String, Object>>> retrieveKnowledge(
            @RequestBody KnowledgeRetrieveRequest request,
            HttpServletRequest httpRequest) {

        // topK and scoreThreshold are logged and forwarded without range checks; the service's
        // result map is returned as data.
        logger.info("检索知识库内容: query={}, topK={}, scoreThreshold={}, hospitalId={}, workflowType={}",
                request.getQuery(), request.getTopK(), request.getScoreThreshold(), request.getHospitalId(), request.getWorkflowType());

        try {
            Map<String, Object> result = difyKnowledgeService.retrieveKnowledge(
                    request.getQuery(), request.getTopK(), request.getScoreThreshold(), request.getHospitalId(), request.getWorkflowType());

            BaseResponse<Map<String, Object>> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("检索知识库内容成功");
            response.setData(result);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("检索知识库内容失败", e);
            BaseResponse<Map<String, Object>> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("检索知识库内容失败: " + e.getMessage());
            // An empty HashMap instead of null keeps data an object on failure, so clients can
            // read keys from it without a null check.
            response.setData(new HashMap<>());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 获取文档处理状态
     * POST /api/dify/knowledge/documents/status
     */
    @PostMapping("/documents/status")
    public ResponseEntity<BaseResponse<Map<String, Object>>> getDocumentStatus(
            @RequestBody DocumentSearchRequest request,
            HttpServletRequest httpRequest) {

        // DocumentSearchRequest is reused as the input type, but only its documentId, hospitalId
        // and workflowType are read here.
        logger.info("获取文档处理状态: documentId={}, hospitalId={}, workflowType={}",
                request.getDocumentId(), request.getHospitalId(), request.getWorkflowType());

        try {
            Map<String, Object> status = difyKnowledgeService.getDocumentStatus(request.getDocumentId(), request.getHospitalId(), request.getWorkflowType());

            BaseResponse<Map<String, Object>> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("获取文档处理状态成功");
            response.setData(status);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("获取文档处理状态失败", e);
            BaseResponse<Map<String, Object>> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("获取文档处理状态失败: " + e.getMessage());
            response.setData(new HashMap<>());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 重新索引文档
     * POST /api/dify/knowledge/documents/reindex
     */
    @PostMapping("/documents/reindex")
    public ResponseEntity<BaseResponse<Boolean>> reindexDocument(
            @RequestBody DocumentReindexRequest request,
            HttpServletRequest httpRequest) {

        logger.info("重新索引文档: documentId={}, hospitalId={}, operatedBy={}, workflowType={}",
                request.getDocumentId(), request.getHospitalId(), request.getOperatedBy(), request.getWorkflowType());

        try {
            // The operator id travels to the service alongside the identifiers, and the boolean
            // result is mapped to "200" or "500" exactly as for delete.
            boolean success = difyKnowledgeService.reindexDocument(request.getDocumentId(), request.getHospitalId(), request.getOperatedBy(), request.getWorkflowType());

            BaseResponse<Boolean> response = new BaseResponse<>();
            response.setCode(success ? "200" : "500");
            response.setMsg(success ? "重新索引文档成功" : "重新索引文档失败");
            response.setData(success);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("重新索引文档失败", e);
            BaseResponse<Boolean> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("重新索引文档失败: " + e.getMessage());
            response.setData(false);
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 高级文档搜索
     * POST /api/dify/knowledge/documents/search
     */
    @PostMapping("/documents/search")
    public ResponseEntity<BaseResponse<List<DifyDocument>>> searchDocuments(
            @RequestBody DocumentSearchRequest request,
            HttpServletRequest httpRequest) {

        logger.info("高级文档搜索: keyword={}, hospitalId={}, workflowType={}",
                request.getKeyword(), request.getHospitalId(), request.getWorkflowType());

        try {
            // Only hospitalId is validated here. A value such as "   " trims to empty and is
            // rejected with code "400" and no data before the service is called. keyword and
            // workflowType are not checked.
            if (request.getHospitalId() == null || request.getHospitalId().trim().isEmpty()) {
                BaseResponse<List<DifyDocument>> response = new BaseResponse<>();
                response.setCode("400");
                response.setMsg("医院ID不能为空");
                return ResponseEntity.ok(response);
            }

            // The whole request object goes to the service, with its own workflowType also passed
            // as a separate argument.
            List<DifyDocument> documents = difyKnowledgeService.searchDocuments(request, request.getWorkflowType());

            BaseResponse<List<DifyDocument>> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("搜索文档成功");
            response.setData(documents);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("高级文档搜索失败", e);
            BaseResponse<List<DifyDocument>> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("搜索文档失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 批量删除文档
     * POST /api/dify/knowledge/documents/batch/delete
     */
    @PostMapping("/documents/batch/delete")
    public ResponseEntity<BaseResponse<Map<String, Object>>> batchDeleteDocuments(
            @RequestBody BatchOperationRequest request,
            HttpServletRequest httpRequest) {

        logger.info("批量删除文档: documentIds={}, hospitalId={}, operatedBy={}, workflowType={}",
                request.getDocumentIds(), request.getHospitalId(), request.getOperatedBy(), request.getWorkflowType());

        try {
            // The checks run in a fixed order and the first failure wins. A body with documentIds
            // [] and hospitalId "" receives only the ID-list message. These 400 responses leave
            // data null, unlike the 500 path, which sets an empty map.
            if (request.getDocumentIds() == null || request.getDocumentIds().isEmpty()) {
                BaseResponse<Map<String, Object>> response = new BaseResponse<>();
                response.setCode("400");
                response.setMsg("文档ID列表不能为空");
                return ResponseEntity.ok(response);
            }

            if (request.getHospitalId() == null || request.getHospitalId().trim().isEmpty()) {
                BaseResponse<Map<String, Object>> response = new BaseResponse<>();
                response.setCode("400");
                response.setMsg("医院ID不能为空");
                return ResponseEntity.ok(response);
            }

            // A blank operator is rejected the same way as a blank hospitalId, by trimming before
            // the emptiness test.
            if (request.getOperatedBy() == null || request.getOperatedBy().trim().isEmpty()) {
                BaseResponse<Map<String, Object>> response = new BaseResponse<>();
                response.setCode("400");
                response.setMsg("操作者不能为空");
                return ResponseEntity.ok(response);
            }

            // workflowType is not validated and is passed both inside the request and as a
            // separate argument. Code "200" is set for any map the service returns, so item-level
            // results have to be read from that map.
            Map<String, Object> result = difyKnowledgeService.batchDeleteDocuments(request, request.getWorkflowType());

            BaseResponse<Map<String, Object>> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("批量删除文档完成");
            response.setData(result);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("批量删除文档失败", e);
            BaseResponse<Map<String, Object>> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("批量删除文档失败: " + e.getMessage());
            response.setData(new HashMap<>());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 批量切换文档状态
     * POST /api/dify/knowledge/documents/batch/toggle
     */
    @PostMapping("/documents/batch/toggle")
    public ResponseEntity<BaseResponse<Map<String, Object>>> batchToggleDocuments(
            @RequestBody BatchOperationRequest request,
            HttpServletRequest httpRequest) {

        logger.info("批量切换文档状态: documentIds={}, enabled={}, hospitalId={}, operatedBy={}, workflowType={}",
                request.getDocumentIds(), request.getEnabled(), request.getHospitalId(), request.getOperatedBy(), request.getWorkflowType());

        try {
            // Same validation order as batch delete, followed by one extra check on the enabled
            // flag.
            if (request.getDocumentIds() == null || request.getDocumentIds().isEmpty()) {
                BaseResponse<Map<String, Object>> response = new BaseResponse<>();
                response.setCode("400");
                response.setMsg("文档ID列表不能为空");
                return ResponseEntity.ok(response);
            }

            if (request.getHospitalId() == null || request.getHospitalId().trim().isEmpty()) {
                BaseResponse<Map<String, Object>> response = new BaseResponse<>();
                response.setCode("400");
                response.setMsg("医院ID不能为空");
                return ResponseEntity.ok(response);
            }

            if (request.getOperatedBy() == null || request.getOperatedBy().trim().isEmpty()) {
                BaseResponse<Map<String, Object>> response = new BaseResponse<>();
                response.setCode("400");
                response.setMsg("操作者不能为空");
                return ResponseEntity.ok(response);
            }

            // enabled is a nullable object here, so a body that omits it is rejected with "400"
            // rather than read as false. This check runs last, after the list, hospital and
            // operator checks.
            if (request.getEnabled() == null) {
                BaseResponse<Map<String, Object>> response = new BaseResponse<>();
                response.setCode("400");
                response.setMsg("启用状态不能为空");
                return ResponseEntity.ok(response);
            }

            // As with batch delete, workflowType is not validated and reaches the service both
            // inside the request and as its own argument.
            Map<String, Object> result = difyKnowledgeService.batchToggleDocuments(request, request.getWorkflowType());

            BaseResponse<Map<String, Object>> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("批量切换文档状态完成");
            response.setData(result);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("批量切换文档状态失败", e);
            BaseResponse<Map<String, Object>> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("批量切换文档状态失败: " + e.getMessage());
            response.setData(new HashMap<>());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 获取知识库统计信息
     * GET /api/dify/knowledge/statistics
     */
    @GetMapping("/statistics")
    public ResponseEntity<BaseResponse<Map<String, Object>>> getKnowledgeStatistics(
            @RequestParam String hospitalId,
            @RequestParam String workflowType,
            HttpServletRequest httpRequest) {

        // Both identifiers are required query parameters. Spring rejects a request missing either
        // one before this method runs, so this log line always has both values.
        logger.info("获取知识库统计信息: hospitalId={}, workflowType={}", hospitalId, workflowType);

        try {
            // The statistics map from the service is returned as data; on failure an empty map
            // takes its place.
            Map<String, Object> statistics = difyKnowledgeService.getKnowledgeStatistics(hospitalId, workflowType);

            BaseResponse<Map<String, Object>> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("获取知识库统计信息成功");
            response.setData(statistics);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("获取知识库统计信息失败", e);
            BaseResponse<Map<String, Object>> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("获取知识库统计信息失败: " + e.getMessage());
            response.setData(new HashMap<>());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 新增文档分段
     * POST /api/dify/knowledge/documents/{documentId}/segments
     */
    @PostMapping("/documents/{documentId}/segments")
    public ResponseEntity<BaseResponse<List<DifySegment>>> addDocumentSegments(
            @PathVariable String documentId,
            @RequestBody BatchSegmentRequest request,
            HttpServletRequest httpRequest) {

        // For this endpoint, hospitalId and workflowType are read from the body object, while
        // documentId comes from the path.
        String hospitalId = request.getHospitalId();
        String workflowType = request.getWorkflowType();

        // request.getSegments().size() is evaluated before the try. A body without a segments list
        // therefore throws outside the catch and gets no BaseResponse wrapper.
        logger.info("新增文档分段: documentId={}, hospitalId={}, workflowType={}, segmentCount={}",
                documentId, hospitalId, workflowType, request.getSegments().size());

        try {
            // The full BatchSegmentRequest is passed along with the hospital and workflow values
            // already extracted from it.
            List<DifySegment> segments = difyKnowledgeService.addDocumentSegments(
                    documentId, request, hospitalId, workflowType);

            BaseResponse<List<DifySegment>> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("新增文档分段成功");
            response.setData(segments);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("新增文档分段失败", e);
            BaseResponse<List<DifySegment>> response = new BaseResponse<>();
            response.setCode("500");
            // Unlike the list endpoints, this failure path leaves data null rather than an empty
            // list.
            response.setMsg("新增文档分段失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 查询文档分段列表
     * POST /api/dify/knowledge/documents/segments/list
     */
    @PostMapping("/documents/segments/list")
    public ResponseEntity<BaseResponse<SegmentListResponse>> getDocumentSegments(
            @RequestBody SegmentSearchRequest request,
            HttpServletRequest httpRequest) {

        // The request is logged through its toString, so what appears in the log depends on that
        // class.
        logger.info("查询文档分段列表: {}", request);

        try {
            // All paging and filter fields stay inside the request object for the service to read.
            SegmentListResponse segments = difyKnowledgeService.getDocumentSegmentsWithPagination(request);

            BaseResponse<SegmentListResponse> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("查询文档分段列表成功");
            response.setData(segments);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("查询文档分段列表失败", e);
            BaseResponse<SegmentListResponse> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("查询文档分段列表失败: " + e.getMessage());
            // The fallback holds an empty list, the literal "text_model", false and 0, plus the
            // request's limit and page, so the client gets a well-formed empty page. Example: a
            // failing request with limit 20 and page 1 echoes back 20 and 1.
            response.setData(new SegmentListResponse(new ArrayList<>(), "text_model", false,
                    request.getLimit(), 0, request.getPage()));
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 获取分段详情
     * POST /api/dify/knowledge/documents/{documentId}/segments/{segmentId}/detail
     */
    @PostMapping("/documents/{documentId}/segments/{segmentId}/detail")
    public ResponseEntity<BaseResponse<DifySegment>> getSegmentDetail(
            @PathVariable String documentId,
            @PathVariable String segmentId,
            @RequestBody Map<String, String> request,
            HttpServletRequest httpRequest) {

        // Detail uses POST so that hospitalId and workflowType can travel in a JSON body. A
        // missing key becomes null and is forwarded as is.
        String hospitalId = request.get("hospitalId");
        String workflowType = request.get("workflowType");

        logger.info("获取分段详情: documentId={}, segmentId={}, hospitalId={}, workflowType={}",
                documentId, segmentId, hospitalId, workflowType);

        try {
            // There is no null check here, unlike getDocumentById, so a null segment from the
            // service is returned with code "200" and null data.
            DifySegment segment = difyKnowledgeService.getSegmentDetail(documentId, segmentId, hospitalId, workflowType);

            BaseResponse<DifySegment> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("获取分段详情成功");
            response.setData(segment);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("获取分段详情失败", e);
            BaseResponse<DifySegment> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("获取分段详情失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 更新分段
     * POST /api/dify/knowledge/documents/{documentId}/segments/{segmentId}
     */
    @PostMapping("/documents/{documentId}/segments/{segmentId}")
    public ResponseEntity<BaseResponse<DifySegment>> updateDocumentSegment(
            @PathVariable String documentId,
            @PathVariable String segmentId,
            @RequestBody Map<String, Object> requestMap,
            HttpServletRequest httpRequest) {

        // 从请求中提取参数
        String hospitalId = (String) requestMap.get("hospitalId");
        // Like the hospitalId cast above it, this cast runs outside the try, so a non-string value
        // throws ClassCastException that bypasses the 500 wrapper.
        String workflowType = (String) requestMap.get("workflowType");

        logger.info("更新文档分段: documentId={}, segmentId={}, hospitalId={}, workflowType={}",
                documentId, segmentId, hospitalId, workflowType);

        try {
            // 将 segment 对象转换为 SegmentRequest
            SegmentRequest segmentRequest = objectMapper.convertValue(
                    requestMap.get("segment"),
                    SegmentRequest.class
            );

            // By this point Jackson has mapped the nested "segment" map onto SegmentRequest. A
            // conversion error, for example an unknown property under default settings, surfaces
            // as IllegalArgumentException and is reported as 500.
            DifySegment segment = difyKnowledgeService.updateDocumentSegment(
                    documentId, segmentId, segmentRequest, hospitalId, workflowType);

            BaseResponse<DifySegment> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("更新文档分段成功");
            response.setData(segment);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("更新文档分段失败", e);
            BaseResponse<DifySegment> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("更新文档分段失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 删除分段
     * POST /api/dify/knowledge/documents/{documentId}/segments/{segmentId}/delete
     */
    @PostMapping("/documents/{documentId}/segments/{segmentId}/delete")
    public ResponseEntity<BaseResponse<Boolean>> deleteDocumentSegment(
            @PathVariable String documentId,
            @PathVariable String segmentId,
            @RequestBody Map<String, String> request,
            HttpServletRequest httpRequest) {

        // The body binds to Map<String, String>; absent keys become null and are forwarded without
        // checks.
        String hospitalId = request.get("hospitalId");
        String workflowType = request.get("workflowType");

        logger.info("删除文档分段: documentId={}, segmentId={}, hospitalId={}, workflowType={}",
                documentId, segmentId, hospitalId, workflowType);

        try {
            // The boolean from the service is mapped to "200" or "500", with data carrying the
            // same boolean.
            boolean success = difyKnowledgeService.deleteDocumentSegment(documentId, segmentId, hospitalId, workflowType);

            BaseResponse<Boolean> response = new BaseResponse<>();
            response.setCode(success ? "200" : "500");
            response.setMsg(success ? "删除文档分段成功" : "删除文档分段失败");
            response.setData(success);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("删除文档分段失败", e);
            BaseResponse<Boolean> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("删除文档分段失败: " + e.getMessage());
            response.setData(false);
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 新增子分段
     * POST /api/dify/knowledge/documents/{documentId}/segments/{segmentId}/child_chunks
     */
    @PostMapping("/documents/{documentId}/segments/{segmentId}/child_chunks")
    public ResponseEntity<BaseResponse<DifyChildChunk>> addChildChunk(
            @PathVariable String documentId,
            @PathVariable String segmentId,
            @RequestBody Map<String, String> request,
            HttpServletRequest httpRequest) {

        // content is taken as is; it is not checked for null or blank before the service call.
        String content = request.get("content");
        String hospitalId = request.get("hospitalId");
        String workflowType = request.get("workflowType");

        logger.info("新增子分段: documentId={}, segmentId={}, hospitalId={}, workflowType={}",
                documentId, segmentId, hospitalId, workflowType);

        try {
            // The path supplies the document and segment ids, and the body supplies the content
            // and the two scoping values.
            DifyChildChunk childChunk = difyKnowledgeService.addChildChunk(
                    documentId, segmentId, content, hospitalId, workflowType);

            BaseResponse<DifyChildChunk> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("新增子分段成功");
            response.setData(childChunk);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("新增子分段失败", e);
            BaseResponse<DifyChildChunk> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("新增子分段失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 查询子分段列表
     * POST /api/dify/knowledge/documents/{documentId}/segments/{segmentId}/child_chunks/list
     */
    @PostMapping("/documents/{documentId}/segments/{segmentId}/child_chunks/list")
    public ResponseEntity<BaseResponse<List<DifyChildChunk>>> getChildChunks(
            @PathVariable String documentId,
            @PathVariable String segmentId,
            @RequestBody Map<String, Object> request,
            HttpServletRequest httpRequest) {

        // These casts sit outside the try, so a non-string keyword, hospitalId or workflowType
        // throws ClassCastException that bypasses the 500 wrapper. Absent keys yield null.
        String keyword = (String) request.get("keyword");
        String hospitalId = (String) request.get("hospitalId");
        String workflowType = (String) request.get("workflowType");

        logger.info("查询子分段列表: documentId={}, segmentId={}, hospitalId={}, workflowType={}",
                documentId, segmentId, hospitalId, workflowType);

        try {
            // page and limit default to 1 and 20 when absent. A present value must already be an
            // Integer: JSON 2 works, while 2.5 (a Double), the string "2" or a number beyond the
            // int range (a Long) throws ClassCastException. Because these casts are inside the
            // try, that failure is reported as 500.
            Integer page = request.get("page") != null ? (Integer) request.get("page") : 1;
            Integer limit = request.get("limit") != null ? (Integer) request.get("limit") : 20;
            // The arguments must follow the service order: ids, keyword, paging, then the scoping
            // values.
            List<DifyChildChunk> childChunks = difyKnowledgeService.getChildChunks(
                    documentId, segmentId, keyword, page, limit, hospitalId, workflowType);

            BaseResponse<List<DifyChildChunk>> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("查询子分段列表成功");
            response.setData(childChunks);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("查询子分段列表失败", e);
            BaseResponse<List<DifyChildChunk>> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("查询子分段列表失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 更新子分段
     * POST /api/dify/knowledge/documents/{documentId}/segments/{segmentId}/child_chunks/{childChunkId}
     */
    @PostMapping("/documents/{documentId}/segments/{segmentId}/child_chunks/{childChunkId}")
    public ResponseEntity<BaseResponse<DifyChildChunk>> updateChildChunk(
            @PathVariable String documentId,
            @PathVariable String segmentId,
            @PathVariable String childChunkId,
            @RequestBody Map<String, String> request,
            HttpServletRequest httpRequest) {

        // All three values come from a string map body; a missing content key reaches the service
        // as null.
        String content = request.get("content");
        String hospitalId = request.get("hospitalId");
        String workflowType = request.get("workflowType");

        logger.info("更新子分段: documentId={}, segmentId={}, childChunkId={}, hospitalId={}, workflowType={}",
                documentId, segmentId, childChunkId, hospitalId, workflowType);

        try {
            // The three path ids identify the chunk, and the new content and scoping values follow
            // them in the call.
            DifyChildChunk childChunk = difyKnowledgeService.updateChildChunk(
                    documentId, segmentId, childChunkId, content, hospitalId, workflowType);

            BaseResponse<DifyChildChunk> response = new BaseResponse<>();
            response.setCode("200");
            response.setMsg("更新子分段成功");
            response.setData(childChunk);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("更新子分段失败", e);
            BaseResponse<DifyChildChunk> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("更新子分段失败: " + e.getMessage());
            return ResponseEntity.ok(response);
        }
    }

    /**
     * 删除子分段
     * POST /api/dify/knowledge/documents/{documentId}/segments/{segmentId}/child_chunks/{childChunkId}/delete
     */
    @PostMapping("/documents/{documentId}/segments/{segmentId}/child_chunks/{childChunkId}/delete")
    public ResponseEntity<BaseResponse<Boolean>> deleteChildChunk(
            @PathVariable String documentId,
            @PathVariable String segmentId,
            @PathVariable String childChunkId,
            @RequestBody Map<String, String> request,
            HttpServletRequest httpRequest) {

        // Only the scoping values come from the body; the three ids all come from the path.
        String hospitalId = request.get("hospitalId");
        String workflowType = request.get("workflowType");

        logger.info("删除子分段: documentId={}, segmentId={}, childChunkId={}, hospitalId={}, workflowType={}",
                documentId, segmentId, childChunkId, hospitalId, workflowType);

        try {
            // A false result from the service is a normal failure outcome, mapped to "500" below
            // without an exception.
            boolean success = difyKnowledgeService.deleteChildChunk(
                    documentId, segmentId, childChunkId, hospitalId, workflowType);

            BaseResponse<Boolean> response = new BaseResponse<>();
            // Same mapping as the other delete endpoints: true gives "200" with data true, and
            // false gives "500" with data false.
            response.setCode(success ? "200" : "500");
            response.setMsg(success ? "删除子分段成功" : "删除子分段失败");
            response.setData(success);
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("删除子分段失败", e);
            BaseResponse<Boolean> response = new BaseResponse<>();
            response.setCode("500");
            response.setMsg("删除子分段失败: " + e.getMessage());
            response.setData(false);
            return ResponseEntity.ok(response);
        }
    }
}
