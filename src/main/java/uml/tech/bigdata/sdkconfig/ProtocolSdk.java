package uml.tech.bigdata.sdkconfig;

import cn.hutool.cron.Scheduler;
import cn.hutool.cron.task.Task;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.HashMap;
import java.util.Map;

import uml.tech.bigdata.util.Constant;

/**
 * 协议解析：协议定义（字段编码 -> 字段名称）从配置服务加载，并按 cron 定时重新加载
 */
public class ProtocolSdk {
    private final String url;

    /**
     * Each reload swaps in a fresh object, and volatile makes that swap visible to callers of
     * parseProtocolString without a lock.
     */
    private volatile JSONObject definition;

    /**
     * Loads the definition from url at once; on every tick of cron (matching seconds) loads it again,
     * and a reload that fails keeps the last definition that loaded.
     */
    public ProtocolSdk(String url, String cron) {
        this.url = url;
        // This first load has no catch, so an unreachable URL or a body that is not JSON makes the
        // constructor throw.
        this.definition = load();
        Scheduler scheduler = new Scheduler();
        // The cron is read with a seconds field, e.g. "* * * * * *" fires every second.
        scheduler.setMatchSecond(true);
        scheduler.schedule(cron, (Task) () -> {
            try {
                definition = load();
            } catch (Exception e) {
                System.out.println("协议定义加载失败:" + e.getMessage());
            }
        });
        // As a daemon, the scheduler thread does not keep the JVM running.
        scheduler.setDaemon(true).start();
    }

    private JSONObject load() {
        return JSONUtil.parseObj(HttpUtil.get(url));
    }

    /**
     * Parses SUBMIT$serial$did$command$code:value,code:value,... into did and the values of the
     * codes that the definition holds; any other line gives null.
     */
    public Map<String, String> parseProtocolString(String line) {
        // "$" is escaped because split takes a regex. Trailing empty fields are dropped, so
        // "SUBMIT$1$D1$REALTIME$" gives four fields and null.
        String[] fields = line.split("\\$");
        if (fields.length != 5 || !"SUBMIT".equals(fields[0])) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        map.put(Constant.DID, fields[2]);
        for (String pair : fields[4].split(",")) {
            // The limit of 2 keeps colons inside a value, e.g. "TIME:12:00" gives "12:00". A pair
            // without a colon is skipped.
            String[] codeValue = pair.split(":", 2);
            if (codeValue.length == 2 && definition.containsKey(codeValue[0])) {
                // If a code repeats, its last value wins.
                map.put(codeValue[0], codeValue[1]);
            }
        }
        return map;
    }
}
