package com.evdelix.core.action;

import android.content.Context;
import android.content.Intent;

import com.evdelix.core.activity.PreventActivity;

/**
 * Starts the SDK's pages.
 */
public class UiAction {

    /**
     * Starts the block page. The context may not be an Activity, so the page gets a task of its own.
     */
    public void invokePreventUI(Context context, int authType, int userType, long lastLoginTime) {
        Intent intent = new Intent(context, PreventActivity.class);
        intent.putExtra(PreventActivity.AUTH_TYPE, authType);
        intent.putExtra(PreventActivity.LAST_LOGIN_TIME, lastLoginTime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
