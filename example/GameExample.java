/*
 * Runs one play session of a game that embeds the SDK, under Robolectric, and prints what the
 * player would see. It reads a JSON records file, gives a bare Activity the SDK's meta-data, inits
 * the SDK, starts AntiAddictionServer with the records' accounts and points the socket manager's
 * URL at it before starting the session. For records.seconds it then advances the main looper and
 * real time together in 100 ms steps, printing each new reminder toast and each block page, whose
 * button it taps.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelix.core.R;
import com.evdelix.core.UnionSDK;
import com.evdelix.core.activity.PreventActivity;
import com.evdelix.core.common.bean.UnionUserInfo;
import com.evdelix.core.httpServer.AddictionWebSocketManager;
import com.evdelix.core.utils.GsonCreator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import antiaddiction.AntiAddictionServer;

/**
 * A game's part, under Robolectric: its screen, its meta-data, the SDK's init, a login and the
 * anti-addiction session against the server stand-in, whose records come from -Drecords=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void play() throws Exception {
        // The records path comes from the "records" system property; the default path is relative
        // to the working directory.
        String file = System.getProperty("records", "example/records.json");
        // The records must hold "accounts", "login" and "seconds"; a missing key makes the getJSON
        // calls below throw and the test fail.
        JSONObject records = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle metaData = new Bundle();
        metaData.putInt("DL_APPID", 10086);
        metaData.putString("DL_ANALYSIS_ID", "demo-analysis");
        metaData.putString("DL_APPKEY", "demo-key");
        metaData.putBoolean("EVDELIX_DEBUG", true);
        // Replaces the application's meta-data, where the SDK finds its app id, analysis id, key
        // and debug switch.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = metaData;
        // The SDK calls this listener from UnionSDK.logout, which the block page's button reaches.
        UnionSDK.getInstance().init(game, new UnionSDK.LogoutListener() {
            @Override
            public void onLogout() {
                System.out.println("game: the SDK logged the player out");
            }
        });

        AntiAddictionServer server = new AntiAddictionServer(records.getJSONArray("accounts"), line -> System.out.println("server " + line));
        AddictionWebSocketManager manager = AddictionWebSocketManager.getInstance();
        manager.EVDELIX_WEBSOCKET_URL = server.start();
        // Gson fills UnionUserInfo's only field, access_token, from the "login" object; other keys
        // are ignored.
        UnionUserInfo user = GsonCreator.create().fromJson(records.getJSONObject("login").toString(), UnionUserInfo.class);
        System.out.println("game: logged in, starting anti-addiction at " + manager.EVDELIX_WEBSOCKET_URL);
        manager.initSocket(game, user, true);

        Toast shown = null;
        // The long literal makes the product a long, so a large seconds value cannot overflow int;
        // 60 seconds gives 60000 ms.
        long end = System.currentTimeMillis() + records.getInt("seconds") * 1000L;
        while (System.currentTimeMillis() < end) {
            // The paused main looper runs only what idleFor lets become due, while the socket's
            // threads need real time, so each step advances both.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Toast toast = ShadowToast.getLatestToast();
            // getLatestToast keeps returning the same toast until another is shown, so the
            // identity check prints each toast once.
            if (toast != null && toast != shown) {
                shown = toast;
                System.out.println("prompt: " + ((TextView) toast.getView().findViewById(R.id.darkhorse_tv_time)).getText());
                TextView trip = toast.getView().findViewById(R.id.tv_trip);
                // The extra reminder line is shown only for SHOW_ADDICTION.
                if (trip.getVisibility() == View.VISIBLE) {
                    System.out.println("prompt: " + trip.getText());
                }
            }
            // getNextStartedActivity consumes the intent, so each block page is built and handled
            // once.
            Intent blockPage = shadowOf(game).getNextStartedActivity();
            if (blockPage != null) {
                // Robolectric records the start request without creating the activity, so the page
                // is built here from the same intent.
                PreventActivity page = Robolectric.buildActivity(PreventActivity.class, blockPage).setup().get();
                System.out.println("block page: " + ((TextView) page.findViewById(R.id.darkhorse_tv_prevent_content)).getText());
                System.out.println("block page: " + ((TextView) page.findViewById(R.id.darkhorse_tv_prevent_time)).getText());
                System.out.println("game: the player taps the block page's button");
                // The click logs the player out through the listener above and finishes the page.
                page.findViewById(R.id.darkhorse_tv_prevent_sure).performClick();
            }
        }
        // The client socket is stopped before the server so the session ends from the game's side
        // first.
        manager.stopWebSocket();
        server.shutdown();
    }
}
