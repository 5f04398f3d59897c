/*
 * One page of DifySegment items with its paging data: the page number, page size limit, overall
 * total, a hasMore flag and a docForm string. The class just stores what it is given and derives
 * nothing, so hasMore is never computed from page, limit and total; with page 2, limit 20 and
 * total 45 it still holds whatever was passed in.
 */
package com.braralio.ai.model;

import java.util.List;

/**
 * 分段列表响应模型
 */
public class SegmentListResponse {
    
    private List<DifySegment> data;
    private String docForm;
    private boolean hasMore;
    private int limit;
    private int total;
    private int page;
    
    // Constructors
    public SegmentListResponse() {}
    
    /**
     * Stores the list by reference, so later changes to it show in getData.
     */
    public SegmentListResponse(List<DifySegment> data, String docForm, boolean hasMore, int limit, int total, int page) {
        this.data = data;
        this.docForm = docForm;
        this.hasMore = hasMore;
        this.limit = limit;
        this.total = total;
        this.page = page;
    }
    
    // Getters and Setters
    public List<DifySegment> getData() {
        return data;
    }
    
    public void setData(List<DifySegment> data) {
        this.data = data;
    }
    
    public String getDocForm() {
        return docForm;
    }
    
    public void setDocForm(String docForm) {
        this.docForm = docForm;
    }
    
    /**
     * Named isHasMore following the JavaBeans is-prefix rule for a boolean property named hasMore.
     */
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
    
    @Override
    public String toString() {
        // data is printed through the list's toString, which calls each DifySegment's toString.
        return "SegmentListResponse{" +
                "data=" + data +
                ", docForm='" + docForm + '\'' +
                ", hasMore=" + hasMore +
                ", limit=" + limit +
                ", total=" + total +
                ", page=" + page +
                '}';
    }
}
