/*
 * Starts canal's embedded and Netty servers in one process, with instance settings built in code
 * instead of read from the canal deployer's per-destination configuration files. Every destination
 * therefore gets identical parameters, including canal ID 1 and slave ID 1234. HA detection and
 * table-metadata TSDB are turned off.
 */
package stubs;

import com.alibaba.otter.canal.instance.manager.CanalInstanceWithManager;
import com.alibaba.otter.canal.instance.manager.model.Canal;
import com.alibaba.otter.canal.instance.manager.model.CanalParameter;
import com.alibaba.otter.canal.server.embedded.CanalServerWithEmbedded;
import com.alibaba.otter.canal.server.netty.CanalServerWithNetty;
import java.net.InetSocketAddress;
import java.util.Collections;

/**
 * Canal Server 启动器：运行 Maven Central 上真实的 canal.server / canal.instance.manager 1.1.7
 * （canal.deployer 不在 Maven Central 上）。
 *
 * <p>每个 destination 一个 CanalInstanceWithManager，从本机 MariaDB（127.0.0.1:3306，用户 canal）
 * 读取 binlog，元数据、索引、存储均在内存中，所以从启动时 binlog 的当前位置开始读。
 * 经 CanalServerWithNetty 在 127.0.0.1:11111 对外提供服务。</p>
 *
 * <p>用法：java stubs.CanalLauncher [destination,...]，默认 orders。</p>
 */
public class CanalLauncher {

    public static void main(String[] args) {
        String destinations = args.length > 0 ? args[0] : "orders";
        String dbHost = System.getProperty("canal.db.host", "127.0.0.1");
        int dbPort = Integer.getInteger("canal.db.port", 3306);
        int port = Integer.getInteger("canal.port", 11111);

        CanalServerWithEmbedded embedded = CanalServerWithEmbedded.instance();
        embedded.setCanalInstanceGenerator(destination -> {
            CanalParameter parameter = new CanalParameter();
            parameter.setCanalId(1L);
            parameter.setRunMode(CanalParameter.RunMode.EMBEDDED);
            parameter.setClusterMode(CanalParameter.ClusterMode.STANDALONE);
            parameter.setSourcingType(CanalParameter.SourcingType.MYSQL);
            parameter.setDbAddresses(Collections.singletonList(new InetSocketAddress(dbHost, dbPort)));
            parameter.setDbUsername("canal");
            parameter.setDbPassword("canal");
            parameter.setSlaveId(1234L);
            parameter.setConnectionCharset("UTF-8");
            parameter.setDefaultConnectionTimeoutInSeconds(30);
            parameter.setReceiveBufferSize(64 * 1024);
            parameter.setSendBufferSize(64 * 1024);
            parameter.setMetaMode(CanalParameter.MetaMode.MEMORY);
            parameter.setIndexMode(CanalParameter.IndexMode.MEMORY);
            parameter.setStorageMode(CanalParameter.StorageMode.MEMORY);
            parameter.setMemoryStorageBufferSize(32 * 1024);
            parameter.setHaMode(CanalParameter.HAMode.HEARTBEAT);
            parameter.setHeartbeatHaEnable(false);
            parameter.setDetectingEnable(false);
            parameter.setTsdbEnable(false);
            parameter.setGtidEnable(false);

            Canal canal = new Canal();
            canal.setId(1L);
            canal.setName(destination);
            canal.setCanalParameter(parameter);
            return new CanalInstanceWithManager(canal, ".*\\..*");
        });
        embedded.start();
        for (String destination : destinations.split(",")) {
            embedded.start(destination.trim());
        }

        CanalServerWithNetty netty = CanalServerWithNetty.instance();
        netty.setEmbeddedServer(embedded);
        netty.setIp("127.0.0.1");
        netty.setPort(port);
        netty.start();
        System.out.println("Canal server listening on 127.0.0.1:" + port + ", destinations: " + destinations);

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            netty.stop();
            embedded.stop();
        }));
    }
}
