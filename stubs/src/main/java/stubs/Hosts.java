/*
 * Starts on loopback, at the addresses of application.properties, what a run of StreamingApp needs:
 * a real ZooKeeper and Kafka 0.8 broker with their data under target/, the config
 * service's part (stubs/protocol.json at config.protocol.url) and the DataForwardingService
 * stand-in. Its main keeps them running until stopped.
 */
package stubs;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.server.SimpleServer;
import cn.hutool.setting.dialect.Props;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

public class Hosts {
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("hosts started");
        Thread.currentThread().join();
    }

    public static void start() throws Exception {
        Props props = new Props("application.properties");
        String zookeeper = props.getStr("zookeeper");
        String[] zookeeperHostPort = zookeeper.split(":");
        // each start begins empty: a broker restarted on the state of one that was killed may never elect a controller
        File zookeeperData = new File("target/zookeeper");
        FileUtil.del(zookeeperData);
        FileUtil.del(new File("target/kafka-logs"));
        ServerCnxnFactory.createFactory(new InetSocketAddress(zookeeperHostPort[0],
                Integer.parseInt(zookeeperHostPort[1])), 60).startup(new ZooKeeperServer(zookeeperData, zookeeperData, 2000));

        String[] kafkaHostPort = props.getStr("kafka").split(":");
        Properties broker = new Properties();
        broker.put("broker.id", "0");
        broker.put("host.name", kafkaHostPort[0]);
        broker.put("port", kafkaHostPort[1]);
        broker.put("zookeeper.connect", zookeeper);
        broker.put("log.dirs", "target/kafka-logs");
        new KafkaServerStartable(new KafkaConfig(broker)).startup();

        // the broker creates the topic when first asked for it; ready once its leader answers
        KafkaOffsetTool offsets = new KafkaOffsetTool(zookeeper, props.getStr("kafka"), props.getStr("kafka.topic"), null);
        while (!ready(offsets)) {
            Thread.sleep(100);
        }

        URL config = new URL(props.getStr("config.protocol.url"));
        new SimpleServer(config.getHost(), config.getPort())
                .addAction(config.getPath(), (request, response) -> response.write(new File("stubs/protocol.json"), "application/json"))
                .start();
        DataForwardingService.start(props.getStr("dapr.service.url"), props.getStr("token"));
    }

    private static boolean ready(KafkaOffsetTool offsets) {
        try {
            return !offsets.getLatestOffset().isEmpty();
        } catch (RuntimeException notYetElected) {
            return false;
        }
    }
}
