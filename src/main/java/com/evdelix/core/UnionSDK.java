package com.evdelix.core;

import android.app.Activity;
import android.content.Context;

import com.evdelix.core.common.bean.SdkInfo;
import com.evdelix.core.usercenter.UserCenterAdapter;

/**
 * The SDK's entry point. A game calls init once at launch.
 */
public class UnionSDK {
    private static UnionSDK sInstance;

    public UserCenterAdapter mUserCenterAdpater;
    private LogoutListener mLogoutListener;

    public static UnionSDK getInstance() {
        if (sInstance == null) {
            sInstance = new UnionSDK();
        }
        return sInstance;
    }

    public void init(Activity activity, LogoutListener logoutListener) {
        SdkInfo.getInstance().init(activity);
        mUserCenterAdpater = new UserCenterAdapter(activity);
        mLogoutListener = logoutListener;
    }

    /**
     * Ends the player's session in the SDK and tells the game.
     */
    public void logout(Context context) {
        SdkInfo.getInstance().setRoleInfo(null);
        mLogoutListener.onLogout();
    }

    /**
     * Implemented by the game: the player has been logged out.
     */
    public interface LogoutListener {
        void onLogout();
    }
}
