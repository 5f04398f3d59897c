/*
 * Spring binds the canal.* properties into this bean, and any key left unset keeps the default
 * given in its field. Destinations arrive as one comma-separated string, which getDestinationList
 * turns into a cleaned list. The filters map links each destination name to its table filter rule,
 * and getFilterByDestination looks that rule up. Host, port, credentials and batchSize are read as
 * they stand, with no checks on them.
 */
package com.braralio.ai.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Canal 客户端配置
 *
 * <p>绑定 canal.* 配置项：服务器地址、账号、destination 列表及各 destination 的过滤规则</p>
 */
@Configuration
@ConfigurationProperties(prefix = "canal")
public class CanalConfig {

    private String host = "127.0.0.1";              // Canal Server 地址
    private int port = 11111;                        // Canal Server 端口
    private String username = "";                    // 用户名
    private String password = "";                    // 密码
    private String destinations = "";                // destination 列表，逗号分隔
    /**
     * Keys are matched exactly by getFilterByDestination, so each key must equal the destination
     * name as it looks after trimming.
     */
    private Map<String, String> filters = new HashMap<>(); // destination -> 表过滤规则
    private int batchSize = 1000;                    // 每批获取的消息数

    /**
     * 获取 destination 列表
     */
    public List<String> getDestinationList() {
        // The method splits on commas, trims each piece and drops blank pieces, keeping order and
        // duplicates. For example, " a, ,b," yields [a, b]. The default empty string splits to
        // [""], which is blank, so the result is an empty list.
        List<String> list = new ArrayList<>();
        for (String destination : destinations.split(",")) {
            if (!destination.trim().isEmpty()) {
                list.add(destination.trim());
            }
        }
        return list;
    }

    /**
     * 获取指定 destination 的表过滤规则
     */
    public String getFilterByDestination(String destination) {
        // The lookup is exact and case-sensitive, and it returns null when the destination has no
        // entry in filters.
        return filters.get(destination);
    }

    // Getters and Setters
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDestinations() {
        return destinations;
    }

    public void setDestinations(String destinations) {
        this.destinations = destinations;
    }

    public Map<String, String> getFilters() {
        return filters;
    }

    public void setFilters(Map<String, String> filters) {
        this.filters = filters;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}
