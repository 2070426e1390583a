/*
 * Runs StreamingApp end to end against the ZooKeeper, Kafka broker, protocol server and
 * DataForwardingService that Hosts.start brings up. Each round sends lines to the topic and runs
 * StreamingApp.main on its own thread. It waits until the group's stored offsets equal the topic's
 * latest offsets, then stops the active streaming context. Finally it checks which rows
 * DataForwardingService received. The second round clears those rows and runs with offset type
 * "resume", and it expects only the newly sent line to be forwarded.
 */
package uml.tech.bigdata.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.hutool.json.JSONObject;
import cn.hutool.setting.dialect.Props;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.apache.spark.streaming.StreamingContext;
import org.junit.Test;

import stubs.DataForwardingService;
import stubs.Hosts;
import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

public class StreamingAppTest {
    /**
     * The configured ZooKeeper, brokers, topic and group make getCurrentGroupOffset read the
     * offsets stored for the group that the app consumes as.
     */
    private final Props props = new Props("application.properties");
    private final KafkaOffsetTool offsets = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"),
            props.getStr("kafka.topic"), props.getStr("kafka.group"));

    @Test
    public void postsEachDevicesNewestRowAndResumesFromStoredOffsets() throws Exception {
        Hosts.start();
        // SparkConf picks up spark.* system properties; local[2] runs Spark in this JVM with two
        // threads, and the driver stays on loopback.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.app.name", "StreamingAppTest");
        System.setProperty("spark.driver.host", "127.0.0.1");

        // D1 is sent twice, and its row with the later TIME comes first, so the assertions below
        // expect that newer row and not the last one sent. The test expects no row for D3
        // (HEARTBEAT), D4 (no 10019) or D6 (10018 is "x").
        send("SUBMIT$1$D1$REALTIME$TIME:20261212020000,10018:0,10019:8",
                "SUBMIT$2$D1$REALTIME$TIME:20261212010000,10018:1,10019:7",
                "SUBMIT$3$D2$REALTIME$TIME:20261212010000,10018:1,10019:9",
                "HEARTBEAT$4$D3$REALTIME$TIME:20261212010000,10018:1,10019:9",
                "SUBMIT$5$D4$REALTIME$TIME:20261212010000,10018:1",
                "SUBMIT$7$D6$REALTIME$TIME:20261212010000,10018:x,10019:9");
        runUntilOffsetsReachTheEnd("first");
        // ROWS is keyed by did, so a device posted twice still gives one key.
        assertEquals(new HashSet<>(Arrays.asList("D1", "D2")), DataForwardingService.ROWS.keySet());
        JSONObject d1 = DataForwardingService.ROWS.get("D1");
        assertEquals("20261212020000", d1.getStr("lastForwardingTime"));
        assertEquals(0, (int) d1.getInt("forwardingRealtimeStatus"));
        assertEquals(8L, (long) d1.getLong("forwardingPlateformId"));

        // Cleared so that the next assertion sees only what the resumed run posts.
        DataForwardingService.ROWS.clear();
        send("SUBMIT$6$D5$REALTIME$TIME:20261212030000,10018:1,10019:3");
        runUntilOffsetsReachTheEnd("resume");
        assertEquals(Collections.singleton("D5"), DataForwardingService.ROWS.keySet());
    }

    private void send(String... lines) {
        Properties config = new Properties();
        config.put("metadata.broker.list", props.getStr("kafka"));
        config.put("serializer.class", "kafka.serializer.StringEncoder");
        Producer<String, String> producer = new Producer<>(new ProducerConfig(config));
        for (String line : lines) {
            // Messages carry no key; Kafka 0.8's producer is synchronous by default, so each send
            // has reached the broker before close.
            producer.send(new KeyedMessage<>(props.getStr("kafka.topic"), line));
        }
        producer.close();
    }

    private void runUntilOffsetsReachTheEnd(String offsetType) throws Exception {
        Thread job = new Thread(() -> {
            try {
                // The first two arguments are passed as they stand; only the third, the offset
                // type, differs between rounds.
                StreamingApp.main(new String[] {"1000", "1", offsetType});
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        job.start();
        long deadline = System.currentTimeMillis() + 60000;
        // The maps are equal only once every partition has a stored offset at the latest position,
        // because getCurrentGroupOffset leaves out partitions with none; each poll fails the test
        // once 60 s have passed.
        while (!offsets.getCurrentGroupOffset().equals(offsets.getLatestOffset())) {
            assertTrue("the group's offsets did not reach the end of the topic", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
        // stopSparkContext is true, so the next round's main can create a new SparkContext in this
        // JVM; false means no graceful stop, so batches in progress are not awaited.
        // getActive().get() throws if no context is active.
        StreamingContext.getActive().get().stop(true, false);
        // Waits for main to return so its thread has ended before the assertions or the next
        // round.
        job.join();
    }
}
