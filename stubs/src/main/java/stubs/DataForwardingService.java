/*
 * Stand-in for the data-forwarding service that StreamingApp reaches through the Dapr URL: it takes
 * the POSTed dataForwardingList, keeps each device's row in place of the one before and answers
 * status "0"; a wrong token or a body without the list answers another status with a message.
 */
package stubs;

import cn.hutool.http.server.SimpleServer;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataForwardingService {
    /**
     * Each device's stored row, by did.
     */
    public static final Map<String, JSONObject> ROWS = new ConcurrentHashMap<>();

    public static void start(String daprUrl, String token) throws Exception {
        URL url = new URL(daprUrl);
        new SimpleServer(url.getHost(), url.getPort()).addAction(url.getPath(), (request, response) -> {
            JSONObject answer = new JSONObject();
            JSONArray list = null;
            if (!token.equals(request.getHeader("token"))) {
                answer.set("status", "401").set("message", "token 无效");
            } else if ((list = JSONUtil.parseObj(request.getBody()).getJSONArray("dataForwardingList")) == null) {
                answer.set("status", "400").set("message", "缺少 dataForwardingList");
            } else {
                for (JSONObject row : list.jsonIter()) {
                    ROWS.put(row.getStr("did"), row);
                    System.out.println("已保存:" + row);
                }
                answer.set("status", "0").set("message", "success");
            }
            response.write(answer.toString(), "application/json");
        }).start();
    }
}
