/*
 * Reads this app's manifest meta-data for the union app id, analysis id, app key and debug flag,
 * and caches each value on the shared instance after it is first read. It also holds the channel
 * and role info that callers set. Every meta-data lookup goes through the stored application
 * context. That context must be set first, through init or getPackageName(Context), before any
 * getter that reads meta-data is called.
 */
package com.evdelix.core.common.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evdelix.core.utils.LogUtil;

public class SdkInfo {
    private static final String UNION_APP_ID = "DL_APPID";
    private static final String UNION_ANALYSIS_ID = "DL_ANALYSIS_ID";
    private static final String UNION_APP_KEY = "DL_APPKEY";
    private static final String UNION_DEBUG = "EVDELIX_DEBUG";
    public static final String SDK_VERSION = "1.111";

    /**
     * Unlike the constants around it, this is a public mutable static, so any code can change it
     * at run time.
     */
    public static boolean EVDELIX_AGENT = true;

    public static final int JUNHAI_AGENT_CONSTANT = 1;
    public static final int EVDELIX_AGENT_CONSTANT = 2;

    private Context mContext;
    private String mUnionAppId;
    private String mAnalysisId;
    private String mUnionAppKey;
    private String mUnionChannel = "";
    private Boolean mDebugEnable;
    private String mPackageName;

    /**
     * Created lazily by getInstance. The constructor is public, so other instances can exist, but
     * init only ever returns this one.
     */
    private static SdkInfo sInstance;

    private DlGameInfo mRoleInfo;

    public SdkInfo() {
    }

    /**
     * Only when the shared instance already exists does this store the application context, on the
     * object it is called on, and return the shared instance. If getInstance has never run, it
     * stores nothing and returns null. Called as getInstance().init(context), both objects are the
     * same.
     */
    public SdkInfo init(Context mContext) {
        if (sInstance != null) {
            this.mContext = mContext.getApplicationContext();
            return sInstance;
        }
        return null;
    }

    public static SdkInfo getInstance() {
        if (sInstance == null) {
            sInstance = new SdkInfo();
        }
        return sInstance;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getAppId() {
        // The value is cached only once a non-null value comes back. A failed lookup, from package
        // not found or no meta-data at all, is therefore retried on the next call.
        if (mUnionAppId == null) {
            mUnionAppId = getMetaData(UNION_APP_ID);
        }
        return mUnionAppId;
    }

    public String getUnionChannel() {
        return mUnionChannel;
    }

    public void setUnionChannel(String unionChannel) {
        mUnionChannel = unionChannel;
    }

    public String getUnionAnalysisId() {
        if (mAnalysisId == null) {
            mAnalysisId = getMetaData(UNION_ANALYSIS_ID);
        }
        return mAnalysisId;
    }

    public String getPackageName(Context context) {
        // The stored context wins; the argument is used only when none is stored, and then its
        // application context is also kept so later meta-data reads work. With neither, null is
        // returned and nothing is cached, so a later call can still fill it in.
        if (mPackageName == null) {
            if (mContext != null) {
                mPackageName = mContext.getPackageName();
            } else if (context == null) {
            } else {
                mContext = context.getApplicationContext();
                mPackageName = context.getPackageName();
            }
        }
        return mPackageName;
    }

    public String getPackageName() {
        return getPackageName(null);
    }

    public boolean isDebugEnable() {
        // Missing meta-data and a missing key both give false, and that false is cached too, so
        // the flag is read from the manifest at most once per instance.
        if (mDebugEnable == null) {
            mDebugEnable = getBooleanMetaData(UNION_DEBUG);
        }
        return mDebugEnable;
    }

    public String getUnionAppKey() {
        if (mUnionAppKey == null) {
            mUnionAppKey = getMetaData(UNION_APP_KEY);
        }
        return mUnionAppKey;
    }

    /**
     * Same lookup as getMetaData, but typed: Bundle.getString gives null for an absent key or for
     * a key whose value is not a string.
     */
    private String getStringMetaData(String key) {
        ApplicationInfo appInfo = null;
        try {
            // Without GET_META_DATA metaData stays null. mContext must
            // already be set through init or getPackageName(Context), or this throws.
            appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("sdkinfo getMetaData catch exception, error message:" + e.getMessage());
            e.printStackTrace();
            // Both failures fall back to the empty string here. getIntegerMetaData uses -1 and
            // getBooleanMetaData uses false for the same two failures.
            return "";
        }
        if (appInfo.metaData == null) {
            LogUtil.w("sdkinfo metaData is null");
            return "";
        }
        return appInfo.metaData.getString(key);
    }

    private Integer getIntegerMetaData(String key) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("sdkinfo getMetaData catch exception, error message:" + e.getMessage());
            e.printStackTrace();
            return -1;
        }
        if (appInfo.metaData == null) {
            LogUtil.w("sdkinfo metaData is null");
            return -1;
        }
        // Bundle.getInt returns 0 for an absent key, so a result of 0 and the -1 fallback come
        // from different causes.
        return appInfo.metaData.getInt(key);
    }

    private Boolean getBooleanMetaData(String key) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("sdkinfo getMetaData catch exception, error message:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        if (appInfo.metaData == null) {
            LogUtil.w("sdkinfo metaData is null");
            return false;
        }
        return appInfo.metaData.getBoolean(key);
    }

    private String getMetaData(String key) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("sdkinfo getMetaData catch exception, error message:" + e.getMessage());
            e.printStackTrace();
            return null;
        }
        if (appInfo.metaData == null) {
            LogUtil.w("sdkinfo metaData is null");
            return null;
        }
        // Any value type is turned into text; an integer 12345 becomes "12345". An absent key
        // reaches String.valueOf as a null Object and comes back as the text "null". That text is
        // non-null, so the caching getters keep it.
        return String.valueOf(appInfo.metaData.get(key));
    }

    public DlGameInfo getRoleInfo() {
        return mRoleInfo;
    }

    public void setRoleInfo(DlGameInfo mGameInfo) {
        this.mRoleInfo=mGameInfo ;
    }
}
