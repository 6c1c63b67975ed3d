/*
 * Shows the block page that starts when the play-time limit is hit, choosing its text from the
 * auth type and showing the last login time from the intent's extras. Its button logs the player
 * out through UnionSDK and closes the page.
 */
package com.evdelix.core.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evdelix.core.R;
import com.evdelix.core.UnionSDK;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Block page: the play-time limit is reached; its button ends the session.
 */
public class PreventActivity extends Activity {
    public static final String AUTH_TYPE = "auth_type";
    public static final String LAST_LOGIN_TIME = "last_login_time";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.darkhorse_activity_prevent);
        // A missing extra gives 0, which falls to the message for unverified accounts; only 1 gets
        // the minors' text.
        int authType = getIntent().getIntExtra(AUTH_TYPE, 0);
        // The server gives the last login time in seconds.
        long lastLoginTime = getIntent().getLongExtra(LAST_LOGIN_TIME, 0);

        TextView tvContent = findViewById(R.id.darkhorse_tv_prevent_content);
        if (authType == 1) {
            tvContent.setText("You have reached today's play-time limit for minors. The game is closed for now.");
        } else {
            tvContent.setText("You have reached the play-time limit for accounts without real-name verification.");
        }
        TextView tvTime = findViewById(R.id.darkhorse_tv_prevent_time);
        // Seconds are multiplied by 1000 as a long: 1765000000 becomes 1765000000000 ms. The date
        // is formatted in the device's default time zone, so the shown time depends on it.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(lastLoginTime * 1000));
        tvTime.setText("Last login: " + date);

        findViewById(R.id.darkhorse_tv_prevent_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logout clears the role info and calls the game's listener; finish then closes
                // the page.
                UnionSDK.getInstance().logout(PreventActivity.this);
                finish();
            }
        });
    }
}
