/*
 * Tests ProtocolSdk against a local HTTP server that answers with whatever `served` holds at the
 * time. The first test checks which lines parse and which codes are kept. The second test changes
 * `served` and checks that a scheduled reload takes up the new definition, and that a reload which
 * fails keeps the last one.
 */
package uml.tech.bigdata.sdkconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.hutool.http.server.SimpleServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProtocolSdkTest {
    /**
     * Volatile because the server's handler thread reads it while the test thread replaces it;
     * only TIME and 10018 are defined at first, so those are the codes the first test expects to
     * keep.
     */
    private volatile String served = "{\"TIME\":\"上报时间\",\"10018\":\"状态\"}";

    private ProtocolSdk startSdk(String cron) {
        // Port 0 lets the system pick a free port, which getAddress reads back to build the URL.
        SimpleServer server = new SimpleServer("127.0.0.1", 0);
        server.addAction("/protocol", (request, response) -> response.write(served, "application/json")).start();
        return new ProtocolSdk("http://127.0.0.1:" + server.getAddress().getPort() + "/protocol", cron);
    }

    @Test
    public void parsesReportLinesAndRefusesOthers() {
        // With seconds matched, this cron fires only at 00:00:00 on January 1, so no reload runs
        // during this test.
        ProtocolSdk sdk = startSdk("0 0 0 1 1 *");
        Map<String, String> expected = new HashMap<>();
        expected.put("did", "D1");
        expected.put("TIME", "20261212010000");
        expected.put("10018", "1");
        // 10019:7 is dropped because the definition holds no 10019, while did comes from the third
        // $-field.
        assertEquals(expected, sdk.parseProtocolString("SUBMIT$1$D1$REALTIME$TIME:20261212010000,10018:1,10019:7"));

        assertNull(sdk.parseProtocolString("HEARTBEAT$1$D1$REALTIME$TIME:20261212010000,10018:1"));
        // This line has only four $-fields, so it gives null even though it starts with SUBMIT.
        assertNull(sdk.parseProtocolString("SUBMIT$1$D1$TIME:20261212010000,10018:1"));
    }

    @Test
    public void failedReloadKeepsTheLastDefinition() throws Exception {
        // Fires every second, so each 2.5 s sleep below spans at least two reloads.
        ProtocolSdk sdk = startSdk("* * * * * *");
        served = "{\"10019\":\"平台ID\"}";
        Thread.sleep(2500);
        assertEquals("7", sdk.parseProtocolString("SUBMIT$1$D1$REALTIME$10018:1,10019:7").get("10019"));
        // Parsing "not json" throws inside the reload task, which catches it, so the definition
        // holding 10019 stays in place.
        served = "not json";
        Thread.sleep(2500);
        assertEquals("7", sdk.parseProtocolString("SUBMIT$1$D1$REALTIME$10018:1,10019:7").get("10019"));
    }
}
