/*
 * Mutable set of upload options for one file: the file itself, indexing technique, processing
 * rule, duplicate check, an optional originating document ID and optional custom chunking values
 * (separator, max tokens, overlap). The no-arg constructor leaves every field null, while the file
 * constructor also fills in the three mode strings, so the two ways of building it give different
 * defaults.
 */
package com.braralio.ai.model;

import org.springframework.web.multipart.MultipartFile;

/**
 * Dify文档请求模型
 */
public class DifyDocumentRequest {
    
    private String indexingTechnique; // high_quality, economy
    private String processRule;       // automatic, manual
    private String duplicateCheck;    // enabled, disabled
    private MultipartFile file;       // 上传的文件
    private String originalDocumentId; // 原始文档ID
    
    // 自定义分段规则
    private String separator;         // 分段标识符
    /**
     * Boxed so that null can mean not given; unboxing a null value throws NullPointerException.
     */
    private Integer maxTokens;        // 最大分段长度
    private Integer chunkOverlap;     // 分段重叠长度
    
    // 构造函数
    public DifyDocumentRequest() {}
    
    /**
     * Sets indexingTechnique to high_quality, processRule to automatic and duplicateCheck to
     * enabled; originalDocumentId and the three chunking fields stay null.
     */
    public DifyDocumentRequest(MultipartFile file) {
        this.file = file;
        this.indexingTechnique = "high_quality";
        this.processRule = "automatic";
        this.duplicateCheck = "enabled";
    }
    
    // Getter and Setter methods
    public String getIndexingTechnique() { return indexingTechnique; }
    public void setIndexingTechnique(String indexingTechnique) { this.indexingTechnique = indexingTechnique; }
    
    public String getProcessRule() { return processRule; }
    public void setProcessRule(String processRule) { this.processRule = processRule; }
    
    public String getDuplicateCheck() { return duplicateCheck; }
    public void setDuplicateCheck(String duplicateCheck) { this.duplicateCheck = duplicateCheck; }
    
    public MultipartFile getFile() { return file; }
    public void setFile(MultipartFile file) { this.file = file; }
    
    public String getOriginalDocumentId() { return originalDocumentId; }
    public void setOriginalDocumentId(String originalDocumentId) { this.originalDocumentId = originalDocumentId; }
    
    // 自定义分段规则的getter/setter
    public String getSeparator() { return separator; }
    public void setSeparator(String separator) { this.separator = separator; }
    
    public Integer getMaxTokens() { return maxTokens; }
    public void setMaxTokens(Integer maxTokens) { this.maxTokens = maxTokens; }
    
    public Integer getChunkOverlap() { return chunkOverlap; }
    public void setChunkOverlap(Integer chunkOverlap) { this.chunkOverlap = chunkOverlap; }
    
    @Override
    public String toString() {
        // Prints only the file's original filename, not its content, and the text null when no
        // file is set; a file named a.pdf shows as file=a.pdf.
        return "DifyDocumentRequest{" +
                "indexingTechnique='" + indexingTechnique + '\'' +
                ", processRule='" + processRule + '\'' +
                ", duplicateCheck='" + duplicateCheck + '\'' +
                ", file=" + (file != null ? file.getOriginalFilename() : "null") +
                ", originalDocumentId='" + originalDocumentId + '\'' +
                ", separator='" + separator + '\'' +
                ", maxTokens=" + maxTokens +
                ", chunkOverlap=" + chunkOverlap +
                '}';
    }
}
