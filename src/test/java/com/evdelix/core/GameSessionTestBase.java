/*
 * Base for SDK tests that act as the host game: before each test it clears the SDK's singletons,
 * builds a bare Activity with meta-data and inits the SDK with a listener that counts logouts.
 * Tests then serve accounts from AntiAddictionServer, log in with a token, and wait on the
 * server's log lines, which arrive in a queue from other threads. Waiting always advances the
 * paused main looper and real time together, since the SDK posts its work to the looper while the
 * socket runs on its own threads.
 */
package com.evdelix.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.evdelix.core.common.bean.SdkInfo;
import com.evdelix.core.common.bean.UnionUserInfo;
import com.evdelix.core.httpServer.AddictionWebSocketManager;
import com.evdelix.core.utils.GsonCreator;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import antiaddiction.AntiAddictionServer;

/** A game as it embeds the SDK: its screen, its meta-data, init with a logout listener, and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameSessionTestBase {
    /**
     * Filled by the server's threads and drained by await on the test thread, hence a thread-safe
     * queue.
     */
    protected final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    protected final AtomicInteger logouts = new AtomicInteger();
    protected Activity game;
    protected AntiAddictionServer server;

    @Before
    public void startGame() throws Exception {
        // Each singleton's static self-reference is set to null, so getInstance builds a new one;
        // otherwise a test would inherit the last test's activity, cached settings and socket.
        for (Class<?> singleton : new Class<?>[]{SdkInfo.class, UnionSDK.class, AddictionWebSocketManager.class}) {
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putInt("DL_APPID", 10086);
        metaData.putString("DL_ANALYSIS_ID", "analysis-7");
        metaData.putString("DL_APPKEY", "key-7");
        metaData.putBoolean("EVDELIX_DEBUG", true);
        // Must run before init so the SDK reads these values.
        setMetaData(metaData);
        // Each logout adds one, so tests can check that it happened exactly once or not at all.
        UnionSDK.getInstance().init(game, logouts::incrementAndGet);
    }

    @After
    public void stopServer() throws Exception {
        // server is null when a test never called serve.
        if (server != null) {
            AddictionWebSocketManager.getInstance().stopWebSocket();
            server.shutdown();
        }
    }

    protected void setMetaData(Bundle metaData) {
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** An account of app 10086 with a 1 s heartbeat; fields adds or overrides the rest. */
    protected static String account(String token, String fields) {
        // Builds a lenient org.json object with single quotes and bare keys, with fields appended
        // last; account("t1", "auth:0") gives
        // {union_app_id:'10086',access_token:'t1',heartbeat:1,last_login_time:1765000000,auth:0}.
        return "{union_app_id:'10086',access_token:'" + token + "',heartbeat:1,last_login_time:1765000000," + fields + "}";
    }

    protected void serve(String... accounts) throws Exception {
        server = new AntiAddictionServer(new JSONArray("[" + String.join(",", accounts) + "]"), log::add);
        // The address must be set before login, which opens the socket to it.
        AddictionWebSocketManager.getInstance().EVDELIX_WEBSOCKET_URL = server.start();
    }

    protected void login(String token) {
        // The token goes into the JSON unescaped, so it must not hold quotes.
        UnionUserInfo user = GsonCreator.create().fromJson("{\"access_token\":\"" + token + "\"}", UnionUserInfo.class);
        AddictionWebSocketManager.getInstance().initSocket(game, user, true);
    }

    /** Waits for the server's next log line that starts with prefix, skipping the others. */
    protected String await(String prefix) {
        // A one-element array lets the lambda hand back the matched line.
        String[] found = new String[1];
        idleUntil(() -> {
            // Lines that do not match are dropped, so a later await never sees them; awaits must
            // come in the order the server logs.
            for (String line = log.poll(); line != null; line = log.poll()) {
                if (line.startsWith(prefix)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        // Not null once idleUntil returns, since a timeout fails the test first.
        return found[0];
    }

    /** Lets real and main-looper time pass together until done, for at most 10 s. */
    protected void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Time runs out as an AssertionError about 10 s of real time after the call, checked
            // before each step.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each step advances the main looper's clock 50 ms, running posted SDK work, and
            // sleeps 50 ms so the socket threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets 1.5 s pass: longer than a heartbeat. */
    protected void idleOverAHeartbeat() {
        // The end is fixed once before waiting; 1.5 s is more than the 1 s heartbeat that
        // account() sets.
        long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }
}
