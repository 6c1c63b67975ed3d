/*
 * Drives the anti-addiction socket session against AntiAddictionServer and checks what the SDK
 * sends and when it logs out. Each test serves accounts, logs in with a token, then waits on the
 * server's log: "got" lines carry the SDK's verify message and "closed" marks an ended connection.
 * Logouts are counted through the listener the base class installs.
 */
package com.evdelix.core.httpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.evdelix.core.GameSessionTestBase;
import com.evdelix.core.common.bean.DlGameInfo;
import com.evdelix.core.common.bean.SdkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

public class AddictionSessionTest extends GameSessionTestBase {
    /**
     * Anti-addiction on, at 100 s online, far under any limit.
     */
    private static final String UNDER_LIMIT = "user_type:0,auth:0,wallow:{status:1,pre_time:3600,times:3},online_time:100";

    private static JSONObject verify(String got) throws Exception {
        // Strips the log's "got " prefix and returns the verify object that the SDK sent.
        return new JSONObject(got.substring("got ".length())).getJSONObject("verify");
    }

    @Test
    public void loginSendsGetUserAddictionWithAppIdAndToken() throws Exception {
        serve(account("t1", UNDER_LIMIT));
        login("t1");
        // The first message after login is getUserAddiction.
        JSONObject verify = verify(await("got"));
        assertEquals("getUserAddiction", verify.getString("action"));
        assertEquals("10086", verify.getString("union_app_id"));
        assertEquals("t1", verify.getString("access_token"));
    }

    @Test
    public void heartbeatAtTheLimitWithoutAuthLogsOut() throws Exception {
        SdkInfo.getInstance().setRoleInfo(new DlGameInfo());
        // The first heartbeat reply reports 7199 + 1 × 1 = 7200 s, which is 2 × 3600 for times 2.
        serve(account("t1", "user_type:0,auth:0,wallow:{status:1,pre_time:3600,times:2},online_time:7199"));
        login("t1");
        // This prefix matches only if the SDK's message starts with the verify object and its
        // action key.
        assertEquals("getUserWallow", verify(await("got {\"verify\":{\"action\":\"getUserWallow\"")).getString("action"));
        await("closed");
        // The logout reaches the listener through the main looper, so the test waits instead of
        // checking at once.
        idleUntil(() -> logouts.get() == 1);
        // Logging out clears the role info set at the start.
        assertNull(SdkInfo.getInstance().getRoleInfo());
    }

    @Test
    public void antiAddictionOffOrRealNameFreeClosesTheSocketAndKeepsTheSession() throws Exception {
        SdkInfo.getInstance().setRoleInfo(new DlGameInfo());
        // Status 0 turns anti-addiction off and user_type 2 is exempt, whatever the online time;
        // both end with the socket closed and no logout.
        serve(account("off", "user_type:0,auth:0,wallow:{status:0,pre_time:3600,times:3},online_time:100"),
                account("free", "user_type:2,auth:0,wallow:{status:1,pre_time:3600,times:3},online_time:100000"));
        login("off");
        await("closed");
        login("free");
        await("closed");
        assertEquals(0, logouts.get());
        assertNotNull(SdkInfo.getInstance().getRoleInfo());
    }

    @Test
    public void heartbeatsFollowAndADroppedConnectionIsOpenedAgain() throws Exception {
        serve(account("t1", UNDER_LIMIT));
        login("t1");
        assertEquals("getUserAddiction", verify(await("got")).getString("action"));
        assertEquals("getUserWallow", verify(await("got")).getString("action"));
        // Every connection ends; the SDK must open a new one and again send getUserAddiction with
        // the same token before heartbeats resume.
        server.drop();
        JSONObject again = verify(await("got"));
        assertEquals("getUserAddiction", again.getString("action"));
        assertEquals("t1", again.getString("access_token"));
        assertEquals("getUserWallow", verify(await("got")).getString("action"));
    }

    @Test
    @Config(instrumentedPackages = "com.evdelix.core.httpServer") // its System.currentTimeMillis follows the looper's clock
    public void heartbeatsThatKeepFailingLogOutOnceAfterTenReconnects() throws Exception {
        serve(account("t1", UNDER_LIMIT));
        login("t1");
        await("got {\"verify\":{\"action\":\"getUserWallow\"");
        // With the server gone, each heartbeat and reconnect fails.
        server.shutdown();
        idleOverAHeartbeat();
        // One minute of looper time lets every reconnect run; exactly one logout must follow, not
        // one per failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(1, logouts.get());
    }

    @Test
    public void aReplyWithoutHeartbeatKeepsTheThirtySecondInterval() throws Exception {
        // The record has no heartbeat key, so the reply carries none either.
        serve("{union_app_id:'10086',access_token:'t1',last_login_time:1765000000," + UNDER_LIMIT + "}");
        login("t1");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits in real time until the SDK has posted something to the main looper; a zero time
        // means nothing is scheduled.
        for (long end = System.currentTimeMillis() + 10000; main.getNextScheduledTaskTime().isZero(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // The next task is due 30000 ms after the looper's current time, the interval used when
        // the reply gives no heartbeat.
        assertEquals(30000, main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }

    @Test
    public void stopWebSocketEndsTheHeartbeat() throws Exception {
        serve(account("t1", UNDER_LIMIT));
        login("t1");
        await("got {\"verify\":{\"action\":\"getUserWallow\"");
        AddictionWebSocketManager.getInstance().stopWebSocket();
        // The stop closes the connection from the client side.
        await("closed");
        idleOverAHeartbeat();
        // Earlier lines were drained by the awaits, so any "got" left would be a heartbeat sent
        // after the stop.
        assertFalse(log.toString().contains("got"));
    }

    @Test
    public void refusedOrMalformedRepliesAreIgnored() throws Exception {
        // "no-auth" lacks the auth key and "bad-wallow" holds a string for wallow; "unknown"
        // matches no record and gets ret 0.
        serve(account("no-auth", "user_type:0,wallow:{status:1,pre_time:3600,times:1},online_time:3600"),
                account("bad-wallow", "user_type:0,auth:0,wallow:'off',online_time:3600"));
        for (String token : new String[]{"unknown", "no-auth", "bad-wallow"}) {
            login(token);
            // The server has answered; for each of these replies no heartbeat may follow and the
            // socket must stay open.
            await("sent");
            idleOverAHeartbeat();
            assertFalse(token, log.toString().contains("getUserWallow") || log.toString().contains("closed"));
        }
        assertEquals(0, logouts.get());
    }
}
