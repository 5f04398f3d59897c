/*
 * Holds one page of document results: the documents plus paging data. The values are passed in by
 * the caller, not computed here. The no-arg constructor leaves data null, hasMore false and the
 * numbers at 0.
 */
package com.braralio.ai.model;

import java.util.List;

/**
 * 文档列表响应模型
 */
public class DocumentListResponse {

    private List<DifyDocument> data;  // 文档列表
    /**
     * The getter is isHasMore, so bean-based serializers expose this as the property "hasMore".
     */
    private boolean hasMore;          // 是否有更多
    private int limit;                // 每页数量
    /**
     * total is not derived from data.size(). For example, page 2 with limit 20 and total 45
     * carries 20 items and should have hasMore set true by the caller.
     */
    private int total;                // 总数
    private int page;                 // 页码

    public DocumentListResponse() {}

    public DocumentListResponse(List<DifyDocument> data, boolean hasMore, int limit, int total, int page) {
        this.data = data;
        this.hasMore = hasMore;
        this.limit = limit;
        this.total = total;
        this.page = page;
    }

    // Getters and Setters
    public List<DifyDocument> getData() {
        return data;
    }

    public void setData(List<DifyDocument> data) {
        this.data = data;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
