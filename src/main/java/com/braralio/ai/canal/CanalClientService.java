/*
 * Connects to a Canal server once per configured destination at startup, subscribes each with its
 * configured filter, and runs one pooled worker per connected destination. Each worker pulls
 * batches, passes every row-data entry to the event listener, and acknowledges the batch
 * afterwards. A destination with no filter or a failed connection is left out, and startup fails
 * only when none remain. A shared running flag and each connector's own flag both gate the loops;
 * destroy clears them, waits for the pool, then disconnects. On an error a worker tries a
 * rollback, and it reconnects only when that rollback fails.
 */
package com.braralio.ai.canal;

import com.alibaba.otter.canal.client.CanalConnector;
import com.alibaba.otter.canal.client.CanalConnectors;
import com.alibaba.otter.canal.protocol.CanalEntry;
import com.alibaba.otter.canal.protocol.Message;
import com.braralio.ai.config.CanalConfig;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Canal 客户端服务
 * 
 * <p>功能说明:</p>
 * <ul>
 *   <li>连接 Canal Server 订阅 MySQL binlog 变更</li>
 *   <li>为每个 destination 创建独立的 CanalConnector 连接</li>
 *   <li>调用事件监听器处理变更事件</li>
 *   <li>支持配置化过滤表和多 destination 管理</li>
 * </ul>
 * 
 * <p>支持多 destination（多数据库）场景：</p>
 * <ul>
 *   <li>每个 destination 对应一个独立的数据库</li>
 *   <li>为每个 destination 配置不同的过滤规则</li>
 * </ul>
 * 
 */
@Service
public class CanalClientService {
    
    private static final Logger log = LoggerFactory.getLogger(CanalClientService.class);
    
    @Autowired
    private CanalConfig canalConfig;  // 配置
    
    @Autowired
    private CanalEventListener canalEventListener;  // 事件监听器
    
    /**
     * Filled only by init, with one entry per destination that connected, subscribed and rolled
     * back; its size fixes the thread pool size, and destroy walks it twice and then clears it.
     */
    private List<DestinationConnector> connectors = new ArrayList<>();
    private ExecutorService executorService;
    /**
     * Global switch read by every worker loop; volatile so the write made in destroy on another
     * thread is seen by the pool threads without locking.
     */
    private volatile boolean running = false;
    
    /**
     * Destination 连接器
     * 
     * <p>封装每个 destination 的连接信息</p>
     */
    private static class DestinationConnector {
        String destination;      // destination 名称
        CanalConnector connector; // Canal 连接器
        /**
         * Per-destination stop flag, set true just before its worker is submitted and false in
         * destroy; volatile for the same cross-thread reason as the global flag.
         */
        volatile boolean running = false;
        
        DestinationConnector(String destination, CanalConnector connector) {
            this.destination = destination;
            this.connector = connector;
        }
    }
    
    /**
     * 初始化 Canal 客户端
     * 
     * <p>执行流程:</p>
     * <ol>
     *   <li>读取配置的 destination 列表</li>
     *   <li>为每个 destination 创建独立的 CanalConnector 连接</li>
     *   <li>配置订阅表过滤规则</li>
     *   <li>使用线程池并发处理多个 destination 的消息</li>
     * </ol>
     */
    @PostConstruct
    public void init() {
        try {
            List<String> destinations = canalConfig.getDestinationList();
            log.info("开始初始化Canal客户端，服务器地址: {}:{}, destinations: {}", 
                    canalConfig.getHost(), canalConfig.getPort(), destinations);
            
            // 为每个 destination 创建连接器
            for (String destination : destinations) {
                // Declared outside the try so the catch can disconnect a connector that was
                // created and connected before subscribe or rollback threw.
                CanalConnector connector = null;
                try {
                    log.info("正在连接destination: {}", destination);
                    
                    connector = CanalConnectors.newSingleConnector(
                        new InetSocketAddress(canalConfig.getHost(), canalConfig.getPort()),
                        destination,
                        canalConfig.getUsername(),
                        canalConfig.getPassword()
                    );
                    
                    connector.connect();
                    log.info("Canal客户端连接成功: destination={}", destination);
                    
                    // 订阅表过滤规则
                    String filter = canalConfig.getFilterByDestination(destination);
                    // A null or empty filter drops this destination entirely: the connector is
                    // disconnected and never added, so no worker ever runs for it.
                    if (filter != null && !filter.isEmpty()) {
                        connector.subscribe(filter);
                        log.info("Canal订阅表过滤规则: destination={}, filter={}", destination, filter);
                    } else {
                        // 如果没有配置过滤规则，跳过该destination
                        log.warn("destination={} 未配置过滤规则，跳过订阅", destination);
                        connector.disconnect();
                        continue;
                    }
                    
                    // 回滚未确认的消息，从上次确认的位置开始消费
                    connector.rollback();
                    
                    // Reached only after connect, subscribe and rollback all succeed, so every
                    // stored connector is ready for getWithoutAck.
                    DestinationConnector destConnector = new DestinationConnector(destination, connector);
                    connectors.add(destConnector);
                    
                } catch (Exception e) {
                    log.error("连接destination失败: destination={}", destination, e);
                    // 已连接但订阅或回滚失败时断开，避免连接泄漏
                    if (connector != null) {
                        connector.disconnect();
                    }
                }
            }
            
            // Partial failure is accepted: with three destinations and one failing, two workers
            // start. Only zero survivors aborts, and the outer catch rethrows, so creating the
            // bean fails.
            if (connectors.isEmpty()) {
                throw new RuntimeException("所有destination连接失败");
            }
            
            // Set before any worker is submitted; otherwise a worker could read false at its first
            // loop check and exit at once.
            running = true;
            
            // 为每个destination创建一个独立的处理线程
            executorService = Executors.newFixedThreadPool(connectors.size(), r -> {
                Thread t = new Thread(r, "canal-client-thread");
                t.setDaemon(true);
                return t;
            });
            
            for (DestinationConnector destConnector : connectors) {
                destConnector.running = true;
                executorService.execute(() -> process(destConnector));
            }
            
            log.info("Canal客户端启动成功，共{}个destination", connectors.size());
            
        } catch (Exception e) {
            log.error("Canal客户端初始化失败", e);
            throw new RuntimeException("Canal客户端初始化失败", e);
        }
    }
    
    /**
     * 处理Canal消息循环
     * 支持自动重连机制
     */
    private void process(DestinationConnector destConnector) {
        String destination = destConnector.destination;
        log.info("开始处理destination的消息: {}", destination);
        
        // 只有在 destConnector 和全局都在运行时才继续循环
        while (destConnector.running && running) {
            try {
                CanalConnector connector = destConnector.connector;
                
                // 获取消息
                Message message = connector.getWithoutAck(canalConfig.getBatchSize());
                
                // An empty fetch shows up as id -1 or as no entries. Either case sleeps one second
                // instead of acking, so an idle destination is polled about once a second.
                long batchId = message.getId();
                int size = message.getEntries().size();
                
                if (batchId == -1 || size == 0) {
                    // 没有消息，等待1秒后继续
                    Thread.sleep(1000);
                } else {
                    log.debug("收到Canal消息: destination={}, batchId={}, size={}", destination, batchId, size);
                    
                    // 处理消息
                    List<CanalEntry.Entry> entries = message.getEntries();
                    // Entries reach the listener one by one on this worker thread. If onEvent
                    // throws, the ack is skipped and control lands in the catch, where the
                    // rollback makes the server resend the whole batch. Non-row entries are
                    // skipped but are still covered by the ack.
                    for (CanalEntry.Entry entry : entries) {
                        if (entry.getEntryType() == CanalEntry.EntryType.ROWDATA) {
                            canalEventListener.onEvent(entry);
                        }
                    }
                    
                    // 确认消息
                    connector.ack(batchId);
                    log.debug("Canal消息处理完成: destination={}, batchId={}", destination, batchId);
                }
                
            } catch (Exception e) {
                log.error("处理Canal消息时发生错误: destination={}", destination, e);
                
                // 检查是否是连接问题
                boolean needReconnect = false;
                // Rollback doubles as a connection probe. If it succeeds, the unacked batch is
                // redelivered on the next fetch and the loop pauses 5 seconds. If it throws, the
                // connection is treated as broken.
                try {
                    // 回滚失败说明连接可能已断开
                    destConnector.connector.rollback();
                } catch (Exception connException) {
                    log.error("Canal回滚失败，可能是连接断开: destination={}", destination, connException);
                    needReconnect = true;
                }
                
                if (needReconnect) {
                    log.warn("检测到连接异常，开始重连: destination={}", destination);
                    // After a successful reconnect the loop resumes with no pause. After a failed
                    // one it waits 10 seconds, and the next error goes through rollback and
                    // reconnect again.
                    if (reconnect(destConnector)) {
                        log.info("重连成功: destination={}", destination);
                        // 重连成功后继续处理
                        continue;
                    } else {
                        log.error("重连失败，等待后继续重试: destination={}", destination);
                        // 等待更长时间后重试
                        try {
                            Thread.sleep(10000);  // 等待10秒
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag, which shutdownNow in destroy sets, and
                            // leaves the loop even while both running flags are still true.
                            Thread.currentThread().interrupt();
                            break;  // 被中断，退出循环
                        }
                    }
                } else {
                    // 其他错误，短暂等待后继续
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;  // 被中断，退出循环
                    }
                }
            }
        }
        
        log.info("停止处理destination的消息: {}", destination);
    }
    
    /**
     * 重连到指定的destination
     * 
     * @param destConnector Destination连接器
     * @return 是否重连成功
     */
    private boolean reconnect(DestinationConnector destConnector) {
        String destination = destConnector.destination;
        try {
            log.info("开始重连Canal: destination={}", destination);
            
            // 先尝试断开旧连接
            try {
                // The old connector is disconnected first and any error is only logged, so a dead
                // connection never blocks building the new one.
                if (destConnector.connector != null) {
                    destConnector.connector.disconnect();
                    log.info("已断开旧连接: destination={}", destination);
                }
            } catch (Exception e) {
                log.warn("断开旧连接时发生异常（可忽略）: destination={}", destination, e);
            }
            
            // 建立新连接
            CanalConnector connector = CanalConnectors.newSingleConnector(
                new InetSocketAddress(canalConfig.getHost(), canalConfig.getPort()),
                destination,
                canalConfig.getUsername(),
                canalConfig.getPassword()
            );
            
            connector.connect();
            log.info("Canal客户端重连成功: destination={}", destination);
            
            // 更新连接器（订阅或回滚失败时，下次重连或停止时由上面断开）
            destConnector.connector = connector;
            
            // 重新订阅表过滤规则
            String filter = canalConfig.getFilterByDestination(destination);
            // Without a filter this returns false, so process waits 10 seconds and retries on the
            // next error.
            if (filter != null && !filter.isEmpty()) {
                connector.subscribe(filter);
                log.info("Canal重新订阅表过滤规则: destination={}, filter={}", destination, filter);
            } else {
                log.warn("destination={} 未配置过滤规则，跳过订阅", destination);
                return false;
            }
            
            // 回滚未确认的消息，从上次确认的位置开始消费
            connector.rollback();
            
            log.info("Canal重连完成: destination={}", destination);
            
            // True only after connect, subscribe and rollback all succeed; any exception along the
            // way yields false through the catch below.
            return true;
        } catch (Exception e) {
            log.error("重连Canal失败: destination={}", destination, e);
            return false;
        }
    }
    
    /**
     * 优雅关闭 - 断开所有连接
     */
    @PreDestroy
    public void destroy() {
        log.info("开始停止Canal客户端");
        // Workers exit at their next loop check. One still in a 5 or 10 second error pause when
        // the 10-second wait ends is interrupted by shutdownNow.
        running = false;
        
        // 停止所有destination的处理线程
        for (DestinationConnector destConnector : connectors) {
            destConnector.running = false;
        }
        
        // 关闭线程池
        if (executorService != null) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        
        // 断开所有连接
        for (DestinationConnector destConnector : connectors) {
            // Disconnecting happens after the pool has stopped, so no worker is still using a
            // connector. Each failure is logged and the remaining connectors are still
            // disconnected.
            try {
                if (destConnector.connector != null) {
                    destConnector.connector.disconnect();
                    log.info("Canal客户端已断开连接: destination={}", destConnector.destination);
                }
            } catch (Exception e) {
                log.error("断开Canal连接时发生错误: destination={}", destConnector.destination, e);
            }
        }
        
        // Empties the list so no disconnected connector stays referenced by the service.
        connectors.clear();
        log.info("Canal客户端已全部停止");
    }
}
