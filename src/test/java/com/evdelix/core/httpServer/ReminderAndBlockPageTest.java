/*
 * Checks what the player sees: the hourly reminder toast and its extra line, and the block page
 * with its text, its last-login time and its button. A test serves an account whose online time
 * sits on an hour or at the limit, logs in, then waits for a toast or a started activity and
 * builds the block page from that intent.
 */
package com.evdelix.core.httpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evdelix.core.GameSessionTestBase;
import com.evdelix.core.R;
import com.evdelix.core.activity.PreventActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

public class ReminderAndBlockPageTest extends GameSessionTestBase {

    private View awaitReminder() {
        // Robolectric clears the recorded toasts between tests, so a non-null toast here was shown
        // by this test.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getLatestToast().getView();
    }

    @Test
    public void onTheHourTheReminderSaysTheHoursOnline() throws Exception {
        // 7200 s is exactly 2 hours and under the 3 × 3600 limit, so a reminder, not a block page,
        // follows.
        serve(account("t1", "user_type:0,auth:0,wallow:{status:1,pre_time:3600,times:3},online_time:7200"));
        login("t1");
        View reminder = awaitReminder();
        assertEquals("You have been playing for 2 hours", ((TextView) reminder.findViewById(R.id.darkhorse_tv_time)).getText().toString());
        assertEquals(View.VISIBLE, reminder.findViewById(R.id.tv_trip).getVisibility());
    }

    @Test
    public void noReminderOffTheHourAndNoReminderLineForUserType1() throws Exception {
        // 3601 s is off the hour; the second account is on the hour but has user_type 1.
        serve(account("off-hour", "user_type:0,auth:0,wallow:{status:1,pre_time:3600,times:3},online_time:3601"),
                account("type1", "user_type:1,auth:0,wallow:{status:1,pre_time:3600,times:3},online_time:3600"));
        login("off-hour");
        await("got {\"verify\":{\"action\":\"getUserWallow\"");
        idleOverAHeartbeat();
        // No toast after more than one heartbeat, since the online time moves to 3602 and on,
        // never an exact hour.
        assertNull(ShadowToast.getLatestToast());

        // Ends the first session before logging in the second token.
        AddictionWebSocketManager.getInstance().stopWebSocket();
        login("type1");
        assertEquals(View.GONE, awaitReminder().findViewById(R.id.tv_trip).getVisibility());
    }

    @Test
    public void limitOnLoginShowsTheBlockPageWhichLogsOut() throws Exception {
        // 10800 s is 3 × 3600 for times 3, so the limit is reached on the login reply itself.
        serve(account("t1", "user_type:0,auth:0,wallow:{status:1,pre_time:3600,times:3},online_time:10800"));
        login("t1");
        Intent[] started = new Intent[1];
        // Assigning inside the condition keeps the intent, which getNextStartedActivity hands out
        // only once.
        idleUntil(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        TimeZone zone = TimeZone.getDefault();
        // The page formats in the default time zone, so UTC fixes the expected text; finally
        // restores the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            PreventActivity page = Robolectric.buildActivity(PreventActivity.class, started[0]).setup().get();
            assertEquals("You have reached the play-time limit for accounts without real-name verification.",
                    ((TextView) page.findViewById(R.id.darkhorse_tv_prevent_content)).getText().toString());
            // This is last_login_time 1765000000 s from account(), times 1000, formatted in UTC.
            assertEquals("Last login: 2025-12-06 05:46:40", ((TextView) page.findViewById(R.id.darkhorse_tv_prevent_time)).getText().toString());
            page.findViewById(R.id.darkhorse_tv_prevent_sure).performClick();
            assertEquals(1, logouts.get());
            // The button both logs out and finishes the page.
            assertTrue(page.isFinishing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void heartbeatAtTheLimitWithAuth1ShowsTheMinorsBlockPageInsteadOfLoggingOut() throws Exception {
        // The first heartbeat reports 3599 + 1 = 3600 s, which is 1 × 3600 for times 1; auth 1
        // selects the minors' text.
        serve(account("minor", "user_type:1,auth:1,wallow:{status:1,pre_time:3600,times:1},online_time:3599"));
        login("minor");
        await("got {\"verify\":{\"action\":\"getUserWallow\"");
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null);
        PreventActivity page = Robolectric.buildActivity(PreventActivity.class, started[0]).setup().get();
        assertEquals("You have reached today's play-time limit for minors. The game is closed for now.",
                ((TextView) page.findViewById(R.id.darkhorse_tv_prevent_content)).getText().toString());
        // No logout, since at the limit only the page starts and its button is never pressed here.
        assertEquals(0, logouts.get());
    }
}
