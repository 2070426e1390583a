/*
 * Stand-in for the outside KafkaOffsetTool library, which no registry serves: the members that
 * StreamingApp calls, asking each partition's leader for its offsets and keeping the group's offsets
 * in ZooKeeper at /consumers/<group>/offsets/<topic>/<partition>, as Kafka 0.8's consumers do.
 */
package sunyu.toolkit.kafka.offset;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kafka.api.OffsetRequest;
import kafka.api.PartitionOffsetRequestInfo;
import kafka.cluster.Broker;
import kafka.common.TopicAndPartition;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.utils.ZKStringSerializer$;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;

public class KafkaOffsetTool {
    private final String zookeeper;
    private final String brokers;
    private final String topic;
    private final String group;
    private ZkClient zkClient;

    public KafkaOffsetTool(String zookeeper, String brokers, String topic, String group) {
        this.zookeeper = zookeeper;
        this.brokers = brokers;
        this.topic = topic;
        this.group = group;
    }

    public Map<TopicAndPartition, Long> getLatestOffset() {
        return offsets(OffsetRequest.LatestTime());
    }

    public Map<TopicAndPartition, Long> getEarliestOffset() {
        return offsets(OffsetRequest.EarliestTime());
    }

    /**
     * A partition with no stored offset is left out.
     */
    public Map<TopicAndPartition, Long> getCurrentGroupOffset() {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        for (TopicAndPartition partition : leaders().keySet()) {
            String stored = zkClient().readData(path(topic, partition.partition()), true);
            if (stored != null) {
                offsets.put(partition, Long.parseLong(stored));
            }
        }
        return offsets;
    }

    /**
     * A partition with no offset, or one below the earliest, gets the earliest; one past the latest
     * gets the latest.
     */
    public void fixToopicAndPartitionOffsets(Map<TopicAndPartition, Long> offsets) {
        Map<TopicAndPartition, Long> earliest = getEarliestOffset();
        Map<TopicAndPartition, Long> latest = getLatestOffset();
        for (TopicAndPartition partition : earliest.keySet()) {
            Long offset = offsets.get(partition);
            if (offset == null || offset < earliest.get(partition)) {
                offsets.put(partition, earliest.get(partition));
            } else if (offset > latest.get(partition)) {
                offsets.put(partition, latest.get(partition));
            }
        }
    }

    public void writeOffset(String topic, int partition, long offset) {
        ZkUtils.updatePersistentPath(zkClient(), path(topic, partition), String.valueOf(offset));
    }

    private String path(String topic, int partition) {
        return "/consumers/" + group + "/offsets/" + topic + "/" + partition;
    }

    private synchronized ZkClient zkClient() {
        if (zkClient == null) {
            zkClient = new ZkClient(zookeeper, 10000, 10000, ZKStringSerializer$.MODULE$);
        }
        return zkClient;
    }

    private Map<TopicAndPartition, Long> offsets(long time) {
        Map<TopicAndPartition, Long> offsets = new HashMap<>();
        leaders().forEach((partition, leader) -> {
            SimpleConsumer consumer = consumer(leader.host(), leader.port());
            try {
                offsets.put(partition, consumer.getOffsetsBefore(new kafka.javaapi.OffsetRequest(
                        Collections.singletonMap(partition, new PartitionOffsetRequestInfo(time, 1)),
                        OffsetRequest.CurrentVersion(), "KafkaOffsetTool")).offsets(topic, partition.partition())[0]);
            } finally {
                consumer.close();
            }
        });
        return offsets;
    }

    /**
     * Each partition of the topic with its leader, from the first broker of the list that answers.
     */
    private Map<TopicAndPartition, Broker> leaders() {
        for (String broker : brokers.split(",")) {
            String[] hostPort = broker.trim().split(":");
            SimpleConsumer consumer = consumer(hostPort[0], Integer.parseInt(hostPort[1]));
            try {
                Map<TopicAndPartition, Broker> leaders = new HashMap<>();
                for (TopicMetadata metadata : consumer.send(new TopicMetadataRequest(Collections.singletonList(topic))).topicsMetadata()) {
                    for (PartitionMetadata partition : metadata.partitionsMetadata()) {
                        leaders.put(new TopicAndPartition(topic, partition.partitionId()), partition.leader());
                    }
                }
                return leaders;
            } catch (Exception e) {
                System.out.println("broker " + broker + " 无应答:" + e.getMessage());
            } finally {
                consumer.close();
            }
        }
        throw new IllegalStateException("no broker of " + brokers + " answers");
    }

    private SimpleConsumer consumer(String host, int port) {
        return new SimpleConsumer(host, port, 10000, 64 * 1024, "KafkaOffsetTool");
    }
}
