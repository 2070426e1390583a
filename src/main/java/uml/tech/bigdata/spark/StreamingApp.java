/*
 * Reads protocol text lines from Kafka with a Spark direct stream, keeps the newest report per
 * device, and POSTs each partition's status list to a configured service URL. Static fields load
 * application.properties and build the offset tool and protocol parser, which main and the stream
 * lambdas share. Each batch filters lines, parses them into field maps keyed by device id, reduces
 * to the latest TIME, sends, and then writes the batch's end offsets back through the offset tool.
 * Arguments choose the batch interval, the reduce partition count and the start-offset mode.
 */
package uml.tech.bigdata.spark;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.dialect.Props;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.common.TopicAndPartition;
import kafka.message.MessageAndMetadata;
import kafka.serializer.StringDecoder;

import org.apache.spark.SparkConf;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka.HasOffsetRanges;
import org.apache.spark.streaming.kafka.KafkaUtils;
import org.apache.spark.streaming.kafka.OffsetRange;

import scala.Tuple2;

import sunyu.toolkit.kafka.offset.KafkaOffsetTool;

import uml.tech.bigdata.bean.DataForwarding;
import uml.tech.bigdata.bean.DataForwardingUpdateByDidParam;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * 数据转发-数据转发状态
 */
public class StreamingApp {

	/**
	 * Static initializers run in each JVM that loads this class, so executors running the lambdas
	 * build their own copies of these fields from application.properties.
	 */
	static Props props = new Props("application.properties");
	final static String daprUrl = props.getStr("dapr.service.url");
	final static String token = props.getStr("token");
	static KafkaOffsetTool kafkaOffsetTool = new KafkaOffsetTool(props.getStr("zookeeper"), props.getStr("kafka"),
			props.getStr("kafka.topic"), props.getStr("kafka.group"));
	private static ProtocolSdk protocolSdk = new ProtocolSdk(props.getStr("config.protocol.url"),
			props.getStr("config.protocol.cron"));

	public static void main(String[] args) throws InterruptedException {
		System.out.println("参数：" + props);
		SparkConf sparkConf = new SparkConf();
		long durations = 10 * 1000;
		int numPartitions = 1;
		String offsetType = "last";
		// Without arguments a single-core local master is used; with arguments, args[0] to args[2]
		// are all read, so fewer than three throws ArrayIndexOutOfBoundsException.
		if (args == null || args.length < 1) {
			sparkConf.setAppName("SparkStreamingDemo").setMaster("local[1]");
			// At 10 messages per second per partition and the default 10 000 ms interval, each
			// partition yields at most 100 messages per batch.
			sparkConf.set("spark.streaming.kafka.maxRatePerPartition", "10");
		} else {
			durations = Long.parseLong(args[0]);
			numPartitions = Integer.parseInt(args[1]);
			offsetType = args[2];
		}
		System.out.println("窗口周期：" + durations);
		System.out.println("kafka消费顺序：" + offsetType);

		Map<TopicAndPartition, Long> consumerOffsets;
		// "last" starts at the latest offsets and "first" at the earliest; any other value resumes
		// from the group's stored offsets after passing them through fixToopicAndPartitionOffsets.
		if (offsetType.equals("last")) {
			consumerOffsets = kafkaOffsetTool.getLatestOffset();
		} else if (offsetType.equals("first")) {
			consumerOffsets = kafkaOffsetTool.getEarliestOffset();
		} else {
			consumerOffsets = kafkaOffsetTool.getCurrentGroupOffset();
			kafkaOffsetTool.fixToopicAndPartitionOffsets(consumerOffsets);
		}
		JavaStreamingContext jsc = new JavaStreamingContext(sparkConf, Durations.milliseconds(durations));

		Map<String, String> kafkaParams = new HashMap<>();
		kafkaParams.put("bootstrap.servers", props.getStr("kafka"));
		kafkaParams.put("group.id", props.getStr("kafka.group"));
		System.out.println("kafka参数：" + kafkaParams);

		// This copy exists because lambdas may capture only effectively final locals and
		// numPartitions is reassigned; reduceByKey reduces into that many partitions.
		int finalNumPartitions = numPartitions;
		// The handler MessageAndMetadata::message keeps only each record's value, dropping its key
		// and metadata.
		KafkaUtils
				.createDirectStream(jsc, String.class, String.class, StringDecoder.class, StringDecoder.class,
						String.class, kafkaParams, consumerOffsets,
						MessageAndMetadata::message)
				.foreachRDD(kafkaRDD -> {
					kafkaRDD.filter(msg -> {
							// String.split drops trailing empty pieces, so "a$b$c$d$e" gives 5
							// pieces and passes, while "a$b$c$d$" gives 4 and is rejected.
							if (ObjectUtil.isNotNull(msg) && msg.startsWith("SUBMIT") && msg.split("\\$").length == 5
									&& msg.contains("TIME:") && msg.contains(",10018:")
									&& msg.contains(",10019:")) {
								return true;
							}else{
								return false;
							}
						})
						.mapToPair(StreamingApp::mapToMapFunction)
						.filter(pair -> pair != null)
						.reduceByKey(
								(first, second) -> {
									// 以上报时间最新的为准
									return first.get("TIME").compareTo(second.get("TIME")) > 0 ? first : second;
								}, finalNumPartitions)
						.foreachPartition(part -> {
							// 整理参数
							List<DataForwarding> dataForwardStatusList = new ArrayList<>();
							part.forEachRemaining(pair -> {
								String did = pair._1();

								Map<String, String> dataMap = pair._2();
								if (ObjectUtil.isNotNull(dataMap)) {
									// A record whose 10018 or 10019 value is not a number is skipped.
									try {
										// A missing field gives parseInt or parseLong a null,
										// which also throws NumberFormatException and lands in the
										// catch.
										dataForwardStatusList.add(new DataForwarding(did, dataMap.get("TIME"),
												Integer.parseInt(dataMap.get("10018")), Long.parseLong(dataMap.get("10019"))));
									} catch (NumberFormatException e) {
									}
								}
							});

							// An empty partition sends no request, so each batch makes at most
							// finalNumPartitions POSTs.
							if (CollUtil.isNotEmpty(dataForwardStatusList)) {
								System.out.println(JSONUtil.toJsonStr(dataForwardStatusList));
								HttpRequest postRequest = HttpRequest.post(daprUrl);
								// 添加header
								postRequest.header("token", token);
								postRequest.header("user-id", "1");
								DataForwardingUpdateByDidParam param = new DataForwardingUpdateByDidParam();
								param.setDataForwardingList(dataForwardStatusList);
								postRequest.body(JSONUtil.toJsonStr(param));
								try {
									HttpResponse postResponse = postRequest.execute();
									JSONObject result = JSONUtil.parseObj(postResponse.body());
									System.out.println("接口返回结果:" + postResponse.toString());
									// Only a JSON status of the string "0" counts as success; the
									// thrown message is caught below together with network and
									// parse errors. Failures are only printed, with no retry.
									if (!"0".equals(result.getStr("status"))) {
										throw new Exception(result.getStr("message"));
									}
								} catch (Exception e) {
									System.out.println("拆除报警状态更新失败:" + e.getMessage());
								}
							}
						});
					// The cast works only on the RDD the stream produced, not on transformed ones.
					// Offsets are written once foreachPartition has finished, whether or not the
					// POSTs succeeded; untilOffset is the next offset to read.
					OffsetRange[] offsetRanges = ((HasOffsetRanges) kafkaRDD.rdd()).offsetRanges();
					for (OffsetRange offsetRange : offsetRanges) {
						kafkaOffsetTool.writeOffset(offsetRange.topic(), offsetRange.partition(),
								offsetRange.untilOffset());
					}
				});
		jsc.start();
		jsc.awaitTermination();
		jsc.close();
	}

	/**
	 * Returns null when the parser yields no map; the filter after mapToPair removes those.
	 * Otherwise the map's "did" value becomes the reduce key.
	 */
	private static Tuple2<String,Map<String,String>> mapToMapFunction(String line) {
		// 数据解析
		Map<String, String> map = protocolSdk.parseProtocolString(line);
		if (map != null) {
			return new Tuple2<>(map.get("did"), map);
		} else {
			return null;
		}
	}
}
