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
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @param userId 用户ID（上传人）
     * @return 文档对象
     */
    DifyDocument uploadDocument(DifyDocumentRequest documentRequest, String datasetId, String hospitalId, String userId);
    
    /**
     * 获取Dify知识库文档列表
     * 
     * @param hospitalId 医院ID
     * @param page 页码
     * @param size 每页大小
     * @param keyword 关键词搜索
     * @return 文档列表
     */
    List<DifyDocument> getDocuments(String hospitalId, int page, int size, String keyword);
    
    /**
     * 获取Dify知识库文档列表（带分页和总数信息）
     * 
     * @param hospitalId 医院ID
     * @param page 页码
     * @param size 每页大小
     * @param keyword 关键词搜索
     * @param status 状态筛选
     * @return 分页文档列表
     */
    DocumentListResponse getDocumentsWithPagination(String hospitalId, int page, int size, String keyword, String status);
    
    /**
     * 获取Dify知识库文档列表（兼容方法）
     * 
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @param page 页码
     * @param size 每页大小
     * @param keyword 关键词搜索
     * @return 文档列表
     */
    List<DifyDocument> getDocuments(String datasetId, int page, int size, String keyword, String hospitalId);
    
    /**
     * 获取指定文档的详细信息
     * 
     * @param documentId Dify文档ID
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @return 文档对象
     */
    DifyDocument getDocumentById(String documentId, String datasetId, String hospitalId);
    
    /**
     * 更新文档信息
     * 
     * @param difyDocumentId Dify文档ID
     * @param documentRequest 文档请求对象
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @param userId 用户ID
     * @return 更新后的文档对象
     */
    DifyDocument updateDocument(String difyDocumentId, DifyDocumentRequest documentRequest, String datasetId, String hospitalId, String userId);
    
    /**
     * 更新文档内容（通过文本）
     * 
     * @param difyDocumentId Dify文档ID
     * @param updateRequest 更新请求对象
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @param userId 用户ID
     * @return 更新后的文档对象
     */
    DocumentUpdateByTextResponse updateDocumentByText(String difyDocumentId, DocumentUpdateByTextRequest updateRequest, String datasetId, String hospitalId, String userId);
    
    /**
     * 删除文档
     * 
     * @param difyDocumentId Dify文档ID
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @return 删除是否成功
     */
    boolean deleteDocument(String difyDocumentId, String datasetId, String hospitalId);
    
    /**
     * 启用/禁用文档
     * 
     * @param difyDocumentId Dify文档ID
     * @param status 是否启用
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @param userId 用户ID
     * @return 操作是否成功
     */
    boolean toggleDocumentStatus(String difyDocumentId, boolean status, String datasetId, String hospitalId, String userId);
    
    /**
     * 从Dify知识库中检索相关内容
     * 
     * @param query 查询内容
     * @param topK 返回结果数量
     * @param scoreThreshold 相似度阈值
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @return 检索结果
     */
    Map<String, Object> retrieveKnowledge(String query, int topK, double scoreThreshold, String datasetId, String hospitalId);
    
    /**
     * 获取文档索引状态
     * 
     * @param difyDocumentId Dify文档ID
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @return 文档状态信息
     */
    Map<String, Object> getDocumentStatus(String difyDocumentId, String datasetId, String hospitalId);
    
    /**
     * 重新索引文档
     * 
     * @param difyDocumentId Dify文档ID
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @param userId 用户ID
     * @return 操作是否成功
     */
    boolean reindexDocument(String difyDocumentId, String datasetId, String hospitalId, String userId);
    
    /**
     * 搜索知识库文档
     * 
     * @param searchRequest 搜索请求对象
     * @param hospitalId 医院ID
     * @return 搜索结果
     */
    List<DifyDocument> searchDocuments(DocumentSearchRequest searchRequest, String hospitalId);
    
    /**
     * 批量删除文档
     * 
     * @param batchRequest 批量删除请求对象
     * @param hospitalId 医院ID
     * @return 操作结果
     */
    Map<String, Object> batchDeleteDocuments(BatchOperationRequest batchRequest, String hospitalId);
    
    /**
     * 批量启用/禁用文档
     * 
     * @param batchRequest 批量操作请求对象
     * @param hospitalId 医院ID
     * @return 操作结果
     */
    Map<String, Object> batchToggleDocuments(BatchOperationRequest batchRequest, String hospitalId);
    
    /**
     * 获取知识库统计信息
     * 
     * @param hospitalId 医院ID
     * @param datasetId 知识库ID
     * @return 统计信息
     */
    Map<String, Object> getKnowledgeStatistics(String hospitalId, String datasetId);
    
    // ========== 文档分段管理方法 ==========
    
    /**
     * 添加文档段落
     * 
     * @param datasetId 知识库ID
     * @param segmentRequest 分段请求对象
     * @param documentId 文档ID
     * @param hospitalId 医院ID
     * @return 添加后的段落列表
     */
    List<DifySegment> addDocumentSegments(String datasetId, BatchSegmentRequest segmentRequest, String documentId, String hospitalId);
    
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
     * @param datasetId 知识库ID
     * @param segmentId 段落ID
     * @param hospitalId 医院ID
     * @return 段落对象
     */
    DifySegment getSegmentDetail(String documentId, String datasetId, String segmentId, String hospitalId);
    
    /**
     * 更新段落内容
     * 
     * @param segmentId 段落ID
     * @param documentId 文档ID
     * @param segmentRequest 更新请求对象
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @return 更新后的段落对象
     */
    DifySegment updateDocumentSegment(String segmentId, String documentId, SegmentRequest segmentRequest, String datasetId, String hospitalId);
    
    /**
     * 删除指定段落
     * 
     * @param segmentId 段落ID
     * @param documentId 文档ID
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @return 删除是否成功
     */
    boolean deleteDocumentSegment(String segmentId, String documentId, String datasetId, String hospitalId);
    
    // ========== 子分段管理方法 ==========
    
    /**
     * 添加子分段
     * 
     * @param segmentId 段落ID
     * @param documentId 文档ID
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @param content 子分段内容
     * @return 子分段对象
     */
    DifyChildChunk addChildChunk(String segmentId, String documentId, String datasetId, String hospitalId, String content);
    
    /**
     * 查询子分段
     * 
     * @param segmentId 段落ID
     * @param documentId 文档ID
     * @param datasetId 知识库ID
     * @param page 页码
     * @param size 每页大小
     * @param keyword 关键词搜索
     * @param hospitalId 医院ID
     * @return 子分段列表
     */
    List<DifyChildChunk> getChildChunks(String segmentId, String documentId, String datasetId, Integer page, Integer size, String keyword, String hospitalId);
    
    /**
     * 更新子分段
     * 
     * @param segmentId 段落ID
     * @param documentId 文档ID
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @param childChunkId 子分段ID
     * @param content 新的子分段内容
     * @return 更新后的子分段对象
     */
    DifyChildChunk updateChildChunk(String segmentId, String documentId, String datasetId, String hospitalId, String childChunkId, String content);
    
    /**
     * 删除子分段
     * 
     * @param segmentId 段落ID
     * @param documentId 文档ID
     * @param datasetId 知识库ID
     * @param hospitalId 医院ID
     * @param childChunkId 子分段ID
     * @return 删除是否成功
     */
    boolean deleteChildChunk(String segmentId, String documentId, String datasetId, String hospitalId, String childChunkId);
}
