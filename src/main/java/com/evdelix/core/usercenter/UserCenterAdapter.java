/*
 * Shows the hourly play-time reminder as a long toast with a custom view, inflated over the game's
 * activity given at construction.
 */
package com.evdelix.core.usercenter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelix.core.R;
import com.evdelix.core.httpServer.AddictionWebSocketManager;

/**
 * The user center shown over the game's screen.
 */
public class UserCenterAdapter {
    private Activity mActivity;

    public UserCenterAdapter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Hourly play-time prompt; runs on the main thread.
     */
    public void showAddictionView(int hours, int addictionType) {
        // Inflated without a parent, since the view belongs to the toast and not to the activity's
        // layout.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.darkhorse_1_hour_time, null);
        TextView tvTime = view.findViewById(R.id.darkhorse_tv_time);
        tvTime.setText("You have been playing for " + hours + " hours");
        // The reminder line shows only when addictionType is SHOW_ADDICTION and is otherwise
        // removed from layout with GONE.
        view.findViewById(R.id.tv_trip).setVisibility(addictionType == AddictionWebSocketManager.SHOW_ADDICTION ? View.VISIBLE : View.GONE);
        Toast toast = new Toast(mActivity);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
