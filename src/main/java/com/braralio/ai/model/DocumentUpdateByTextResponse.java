/*
 * Holds the reply to updating a document from text: the resulting DifyDocument plus a batch ID,
 * both set and read only through plain accessors.
 */
package com.braralio.ai.model;

/**
 * 通过文本更新文档响应模型
 */
public class DocumentUpdateByTextResponse {

    private DifyDocument document;  // 文档信息
    private String batch;           // 批次ID

    // Getters and Setters
    public DifyDocument getDocument() {
        return document;
    }

    public void setDocument(DifyDocument document) {
        this.document = document;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }
}
