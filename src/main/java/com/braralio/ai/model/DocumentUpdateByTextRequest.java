/*
 * Models the JSON body used to update a document from text: a name, the text, and a nested
 * processing rule that runs ProcessRule, then Rules, then the pre-processing, segmentation and
 * sub-chunk settings. @JsonAlias lets Jackson accept the snake_case keys as well as the camelCase
 * field names when reading. Output still uses the camelCase names. Every class has ignoreUnknown
 * set, so extra keys at any level are skipped rather than failing deserialization. For example,
 * {"process_rule":{"rules":{"segmentation":{"max_tokens":500}}}} sets
 * processRule.rules.segmentation.maxTokens to 500.
 */
package com.braralio.ai.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 通过文本更新文档请求模型（字段兼容 Dify 的下划线命名）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentUpdateByTextRequest {

    private String name;              // 文档名称
    private String text;              // 文本内容
    /**
     * When the process rule is absent, processRule stays null, and so does everything nested under
     * it.
     */
    @JsonAlias("process_rule")
    private ProcessRule processRule;  // 处理规则

    // Getters and Setters
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public ProcessRule getProcessRule() {
        return processRule;
    }

    public void setProcessRule(ProcessRule processRule) {
        this.processRule = processRule;
    }

    /**
     * 处理规则
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProcessRule {

        /**
         * The mode string is not validated against the listed values.
         */
        private String mode;  // 模式：automatic、custom、hierarchical
        private Rules rules;  // 规则

        // Getters and Setters
        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public Rules getRules() {
            return rules;
        }

        public void setRules(Rules rules) {
            this.rules = rules;
        }
    }

    /**
     * 规则明细
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Rules {

        /**
         * This is an array rather than a list, and it stays null when the key is absent.
         */
        @JsonAlias("pre_processing_rules")
        private PreProcessingRule[] preProcessingRules;     // 预处理规则
        /**
         * segmentation has no snake_case alias because its JSON key is the same in both naming
         * styles.
         */
        private Segmentation segmentation;                  // 分段规则
        @JsonAlias("subchunk_segmentation")
        private SubchunkSegmentation subchunkSegmentation;  // 子分段规则

        // Getters and Setters
        public PreProcessingRule[] getPreProcessingRules() {
            return preProcessingRules;
        }

        public void setPreProcessingRules(PreProcessingRule[] preProcessingRules) {
            this.preProcessingRules = preProcessingRules;
        }

        public Segmentation getSegmentation() {
            return segmentation;
        }

        public void setSegmentation(Segmentation segmentation) {
            this.segmentation = segmentation;
        }

        public SubchunkSegmentation getSubchunkSegmentation() {
            return subchunkSegmentation;
        }

        public void setSubchunkSegmentation(SubchunkSegmentation subchunkSegmentation) {
            this.subchunkSegmentation = subchunkSegmentation;
        }
    }

    /**
     * 预处理规则
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PreProcessingRule {

        /**
         * The rule ID is a free string, so unknown IDs are kept as given.
         */
        private String id;        // 规则ID：remove_extra_spaces、remove_urls_emails
        /**
         * This is a Boolean wrapper, so an entry without the key stays null.
         */
        private Boolean enabled;  // 是否启用

        // Getters and Setters
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * 分段规则
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Segmentation {

        private String separator;      // 分段标识符
        /**
         * These Integer wrappers stay null when omitted, so they are never confused with 0.
         */
        @JsonAlias("max_tokens")
        private Integer maxTokens;     // 最大分段长度
        /**
         * The parent mode is stored as a free string.
         */
        @JsonAlias("parent_mode")
        private String parentMode;     // 父分段模式
        @JsonAlias("chunk_overlap")
        private Integer chunkOverlap;  // 分段重叠长度

        // Getters and Setters
        public String getSeparator() {
            return separator;
        }

        public void setSeparator(String separator) {
            this.separator = separator;
        }

        public Integer getMaxTokens() {
            return maxTokens;
        }

        public void setMaxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
        }

        public String getParentMode() {
            return parentMode;
        }

        public void setParentMode(String parentMode) {
            this.parentMode = parentMode;
        }

        public Integer getChunkOverlap() {
            return chunkOverlap;
        }

        public void setChunkOverlap(Integer chunkOverlap) {
            this.chunkOverlap = chunkOverlap;
        }
    }

    /**
     * 子分段规则
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SubchunkSegmentation {

        /**
         * This nested class mirrors Segmentation with only a separator and a maxTokens, so it has
         * no overlap or parent mode.
         */
        private String separator;   // 分段标识符
        /**
         * The alias lets "max_tokens" fill this field, as in Segmentation.
         */
        @JsonAlias("max_tokens")
        private Integer maxTokens;  // 最大分段长度

        // Getters and Setters
        public String getSeparator() {
            return separator;
        }

        public void setSeparator(String separator) {
            this.separator = separator;
        }

        public Integer getMaxTokens() {
            return maxTokens;
        }

        public void setMaxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
        }
    }
}
