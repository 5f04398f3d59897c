package com.braralio.ai.service;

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
import com.braralio.ai.model.SegmentListResponse;
import com.braralio.ai.model.SegmentRequest;
import com.braralio.ai.model.SegmentSearchRequest;

import java.util.List;
import java.util.Map;

/**
 * Dify知识库管理服务接口
 */
public interface DifyKnowledgeService {
    
    /**
     * 上传文档到Dify知识库
     * 
     * @param documentRequest 文档请求对象
     * @param hospitalId 医院ID
     * @param uploadedBy 上传人
     * @param workflowType 工作流类型
     * @return 文档对象
     */
    DifyDocument uploadDocument(DifyDocumentRequest documentRequest, String hospitalId, String uploadedBy, String workflowType);
    
    /**
     * 获取Dify知识库文档列表
     * 
     * @param hospitalId 医院ID
     * @param page 页码
     * @param size 每页大小
     * @param workflowType 工作流类型
     * @return 文档列表
     */
    List<DifyDocument> getDocuments(String hospitalId, int page, int size, String workflowType);
    
    /**
     * 获取Dify知识库文档列表（带分页和总数信息）
     * 
     * @param hospitalId 医院ID
     * @param page 页码
     * @param size 每页大小
     * @param keyword 关键词搜索
     * @param workflowType 工作流类型
     * @return 分页文档列表
     */
    DocumentListResponse getDocumentsWithPagination(String hospitalId, int page, int size, String keyword, String workflowType);
    
    /**
     * 获取Dify知识库文档列表（兼容方法）
     * 
     * @param hospitalId 医院ID
     * @param page 页码
     * @param size 每页大小
     * @param keyword 关键词搜索
     * @param workflowType 工作流类型
     * @return 文档列表
     */
    List<DifyDocument> getDocuments(String hospitalId, int page, int size, String keyword, String workflowType);
    
    /**
     * 获取指定文档的详细信息
     * 
     * @param documentId Dify文档ID
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 文档对象
     */
    DifyDocument getDocumentById(String documentId, String hospitalId, String workflowType);
    
    /**
     * 更新文档信息
     * 
     * @param difyDocumentId Dify文档ID
     * @param documentRequest 文档请求对象
     * @param hospitalId 医院ID
     * @param updatedBy 更新人
     * @param workflowType 工作流类型
     * @return 更新后的文档对象
     */
    DifyDocument updateDocument(String difyDocumentId, DifyDocumentRequest documentRequest, String hospitalId, String updatedBy, String workflowType);
    
    /**
     * 更新文档内容（通过文本）
     * 
     * @param difyDocumentId Dify文档ID
     * @param updateRequest 更新请求对象
     * @param hospitalId 医院ID
     * @param updatedBy 更新人
     * @param workflowType 工作流类型
     * @return 更新后的文档对象
     */
    DocumentUpdateByTextResponse updateDocumentByText(String difyDocumentId, DocumentUpdateByTextRequest updateRequest, String hospitalId, String updatedBy, String workflowType);
    
    /**
     * 删除文档
     * 
     * @param difyDocumentId Dify文档ID
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 删除是否成功
     */
    boolean deleteDocument(String difyDocumentId, String hospitalId, String workflowType);
    
    /**
     * 启用/禁用文档
     * 
     * @param difyDocumentId Dify文档ID
     * @param enabled 是否启用
     * @param hospitalId 医院ID
     * @param operatedBy 操作人
     * @param workflowType 工作流类型
     * @return 操作是否成功
     */
    boolean toggleDocumentStatus(String difyDocumentId, boolean enabled, String hospitalId, String operatedBy, String workflowType);
    
    /**
     * 从Dify知识库中检索相关内容
     * 
     * @param query 查询内容
     * @param topK 返回结果数量
     * @param scoreThreshold 相似度阈值
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 检索结果
     */
    Map<String, Object> retrieveKnowledge(String query, int topK, double scoreThreshold, String hospitalId, String workflowType);
    
    /**
     * 获取文档索引状态
     * 
     * @param difyDocumentId Dify文档ID
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 文档状态信息
     */
    Map<String, Object> getDocumentStatus(String difyDocumentId, String hospitalId, String workflowType);
    
    /**
     * 重新索引文档
     * 
     * @param difyDocumentId Dify文档ID
     * @param hospitalId 医院ID
     * @param operatedBy 操作人
     * @param workflowType 工作流类型
     * @return 操作是否成功
     */
    boolean reindexDocument(String difyDocumentId, String hospitalId, String operatedBy, String workflowType);
    
    /**
     * 搜索知识库文档
     * 
     * @param searchRequest 搜索请求对象
     * @param workflowType 工作流类型
     * @return 搜索结果
     */
    List<DifyDocument> searchDocuments(DocumentSearchRequest searchRequest, String workflowType);
    
    /**
     * 批量删除文档
     * 
     * @param batchRequest 批量删除请求对象
     * @param workflowType 工作流类型
     * @return 操作结果
     */
    Map<String, Object> batchDeleteDocuments(BatchOperationRequest batchRequest, String workflowType);
    
    /**
     * 批量启用/禁用文档
     * 
     * @param batchRequest 批量操作请求对象
     * @param workflowType 工作流类型
     * @return 操作结果
     */
    Map<String, Object> batchToggleDocuments(BatchOperationRequest batchRequest, String workflowType);
    
    /**
     * 获取知识库统计信息
     * 
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 统计信息
     */
    Map<String, Object> getKnowledgeStatistics(String hospitalId, String workflowType);
    
    // ========== 文档分段管理方法 ==========
    
    /**
     * 添加文档段落
     * 
     * @param documentId 文档ID
     * @param segmentRequest 分段请求对象
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 添加后的段落列表
     */
    List<DifySegment> addDocumentSegments(String documentId, BatchSegmentRequest segmentRequest, String hospitalId, String workflowType);
    
    /**
     * 获取文档的所有段落
     * 
     * @param searchRequest 查询请求对象
     * @return 段落列表
     */
    List<DifySegment> getDocumentSegments(SegmentSearchRequest searchRequest);
    
    /**
     * 获取文档的所有段落（分页版本，包含完整的分页信息）
     * 
     * @param searchRequest 查询请求对象
     * @return 段落列表响应对象
     */
    SegmentListResponse getDocumentSegmentsWithPagination(SegmentSearchRequest searchRequest);
    
    /**
     * 查询文档段落详情
     * 
     * @param documentId 文档ID
     * @param segmentId 段落ID
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 段落对象
     */
    DifySegment getSegmentDetail(String documentId, String segmentId, String hospitalId, String workflowType);
    
    /**
     * 更新段落内容
     * 
     * @param documentId 文档ID
     * @param segmentId 段落ID
     * @param segmentRequest 更新请求对象
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 更新后的段落对象
     */
    DifySegment updateDocumentSegment(String documentId, String segmentId, SegmentRequest segmentRequest, String hospitalId, String workflowType);
    
    /**
     * 删除指定段落
     * 
     * @param documentId 文档ID
     * @param segmentId 段落ID
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 删除是否成功
     */
    boolean deleteDocumentSegment(String documentId, String segmentId, String hospitalId, String workflowType);
    
    // ========== 子分段管理方法 ==========
    
    /**
     * 添加子分段
     * 
     * @param documentId 文档ID
     * @param segmentId 段落ID
     * @param content 子分段内容
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 子分段对象
     */
    DifyChildChunk addChildChunk(String documentId, String segmentId, String content, String hospitalId, String workflowType);
    
    /**
     * 查询子分段
     * 
     * @param documentId 文档ID
     * @param segmentId 段落ID
     * @param keyword 关键词搜索
     * @param page 页码
     * @param size 每页大小
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 子分段列表
     */
    List<DifyChildChunk> getChildChunks(String documentId, String segmentId, String keyword, Integer page, Integer size, String hospitalId, String workflowType);
    
    /**
     * 更新子分段
     * 
     * @param documentId 文档ID
     * @param segmentId 段落ID
     * @param childChunkId 子分段ID
     * @param content 新的子分段内容
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 更新后的子分段对象
     */
    DifyChildChunk updateChildChunk(String documentId, String segmentId, String childChunkId, String content, String hospitalId, String workflowType);
    
    /**
     * 删除子分段
     * 
     * @param documentId 文档ID
     * @param segmentId 段落ID
     * @param childChunkId 子分段ID
     * @param hospitalId 医院ID
     * @param workflowType 工作流类型
     * @return 删除是否成功
     */
    boolean deleteChildChunk(String documentId, String segmentId, String childChunkId, String hospitalId, String workflowType);
}
