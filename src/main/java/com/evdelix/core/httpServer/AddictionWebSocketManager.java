/*
 * Runs the anti-addiction session for a logged-in user over one WebSocket at a time. initSocket
 * puts the app id and access token into two JSON request templates, opens the socket, and sends
 * the addiction query once it opens. Each text reply with ret 1 goes to handlerLoginPrevent, which
 * stores the online time, auth and limit settings. It then ends the session, shows the prevent
 * page, posts an hourly reminder to mHandler, or starts the heartbeat. heartBeatRunnable resends
 * the heartbeat template on mHandler and reconnects through initSocket when a send fails, with
 * mCurrentRetryCount capping those reconnects.
 */
package com.evdelix.core.httpServer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.evdelix.core.UnionSDK;
import com.evdelix.core.action.UiAction;
import com.evdelix.core.common.bean.SdkInfo;
import com.evdelix.core.common.bean.UnionUserInfo;
import com.evdelix.core.utils.GsonCreator;
import com.evdelix.core.utils.LogUtil;
import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class AddictionWebSocketManager {
    //防沉迷管理

    //常规
    public static final int NORMAL = 0;
    //显示防沉迷倒计时
    public static final int SHOW_ADDICTION = 1;
    /*单例模式*/
    private static AddictionWebSocketManager mInstance;

    private int addictionType = NORMAL;
    private Context mContext;
    private UnionUserInfo unionUserInfo;

    /**
     * Held in milliseconds everywhere it is used, although the server sends the interval in
     * seconds.
     */
    private int EVDELIX_HEART_TIME = 30 * 1000;//默认心跳30秒一次
    private int EVDELIX_RETRY_TIME = 30 * 1000;//重连时间
    private int MAX_RETRY_COUNT = 10;//最多重连10次
    /**
     * Reset by a login call and by prevent, and raised by one on every initSocket call.
     */
    private int mCurrentRetryCount = 0;//当前重连次数
    private String HEART = "heart";

    private int hours = 0;//在线时长
    private String RECONNECT = "reconnect";

    private int onLineTime = 0;//在线时长
    /**
     * In seconds, like online_time: 3600 × 3 puts the default limit at 10800 seconds of online
     * time.
     */
    private int sWallowInterval = 60 * 60;//防沉迷页面展示倒计时
    private int sWallowTime = 3;//防沉迷页面展示倒计时
    private int user_type;
    private long last_login_time;
    /**
     * These three timeouts are in seconds, as passed to the OkHttp builder with TimeUnit.SECONDS.
     */
    private static final int CONNECTION_TIME_OUT = 20;
    private static final int READ_TIME_OUT = 20;
    private static final int WRITE_TIME_OUT = 20;

    String sAccessToken = "";
    String sAppId = "";
    boolean actionClose = false;
    boolean canForegroundReconnect = false;
    String mCurPollType = HEART;
    boolean backgroundFlag = false;
    boolean socketIsAlive = false;
    int authType = 0;
    boolean loginSocketInitSuc = false;
    int socketStatus = 0;
    /**
     * testAppId and testToken are placeholders that initSocket replaces with the real app id and
     * access token.
     */
    public String EVDELIX_HEART_MSG = "{\"verify\":{\"action\":\"getUserWallow\",\"union_app_id\":\"testAppId\", \"access_token\":\"testToken\"}}";
    public String EVDELIX_ADDICTION_MSG = "{\"verify\":{\"action\":\"getUserAddiction\",\"union_app_id\":\"testAppId\", \"access_token\":\"testToken\"}}";
    /**
     * The message code mHandler uses for the hourly reminder.
     */
    private final int READ_BYSOKET = 103;
    public String EVDELIX_WEBSOCKET_URL = "wss://socket.sdk-vendor.example/ws/";

    private AddictionWebSocketManager() {
        mGson = GsonCreator.create();
        client = new OkHttpClient.Builder()
                .connectTimeout(CONNECTION_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIME_OUT, TimeUnit.SECONDS).build();
    }

    public static AddictionWebSocketManager getInstance() {
        if (mInstance == null) {
            synchronized (AddictionWebSocketManager.class) {
                if (mInstance == null) {
                    mInstance = new AddictionWebSocketManager();
                }
            }
        }
        return mInstance;
    }


    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case READ_BYSOKET:
                    UnionSDK.getInstance().mUserCenterAdpater.showAddictionView(hours, addictionType);
                    break;
            }
        }
    };


    private Gson mGson;

    private OkHttpClient client;

    //初始化设置socket各类参数
    public void initSocket(Context context, final UnionUserInfo unionUserInfo, boolean isLogin) {
        // This must come first: it restores the placeholder templates. Otherwise the replace calls
        // below would find no placeholders on a reconnect, and the earlier token would stay in the
        // messages.
        initVariable(); //socket变量初始化
        mContext = context;

        //重连时累加重连次数，超过一定数量则防沉迷重置退出游戏
        if (isLogin) {
            mCurrentRetryCount = 0;
        }
        // A login call gives 1. Each reconnect adds one, so the tenth reconnect after a login
        // reaches 11 and ends the session with a logout instead of connecting.
        mCurrentRetryCount = mCurrentRetryCount + 1;
        if (mCurrentRetryCount > MAX_RETRY_COUNT) {
            prevent(true);
            return;
        }
        this.unionUserInfo = unionUserInfo;
        EVDELIX_HEART_MSG = EVDELIX_HEART_MSG.replace("testAppId", SdkInfo.getInstance().getAppId()).replace("testToken", unionUserInfo.getAccess_token());
        EVDELIX_ADDICTION_MSG = EVDELIX_ADDICTION_MSG.replace("testAppId", SdkInfo.getInstance().getAppId()).replace("testToken", unionUserInfo.getAccess_token());
        Request request = new Request.Builder().url(EVDELIX_WEBSOCKET_URL).build();

        // Each connection gets its own single-thread executor so the first send leaves the
        // callback thread. It is shut down in onClosed or onFailure (a cancel ends in onFailure).
        client.newWebSocket(request, new WebSocketListener() {
            ExecutorService writeExecutor = Executors.newSingleThreadExecutor();

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Kept for the heartbeat and for stopWebSocket. Until a socket has opened,
                // stopWebSocket does nothing.
                mWebSocket = webSocket;
                writeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mWebSocket.send(EVDELIX_ADDICTION_MSG);
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                //处理服务端下发的防沉迷数据
                try {
                    JSONObject o = new JSONObject(text);
                    // Only replies with ret 1 are acted on; any other reply is just logged, and
                    // text that is not JSON is dropped.
                    if (o.optInt("ret") == 1) {
                        String content = o.optString("content");
                        handlerLoginPrevent(content);
                    } else {
                        LogUtil.e("防沉迷 text= " + text);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                writeExecutor.shutdown();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                writeExecutor.shutdown();
            }
        });

    }

    WebSocket mWebSocket = null;

    private void handlerLoginPrevent(String content) {
        LogUtil.d("长链接 websocket = " + content);

        try {
            JSONObject jsonObject = new JSONObject(content);
            onLineTime = jsonObject.optInt("online_time");
            // Whole hours, rounded down: 7300 seconds gives 2.
            hours = onLineTime / 3600;

            // Unlike the optInt reads, getInt throws when auth is absent. The catch below then
            // skips every decision in this reply.
            authType = jsonObject.getInt("auth");

            //服务返回数据
            String wallow = jsonObject.optString("wallow");
            JSONObject wallowObj = new JSONObject(wallow);
            //是否开启防沉迷
            int wallowStatus = wallowObj.optInt("status");
            //页面展示倒计时：展示弹窗
            sWallowInterval = wallowObj.optInt("pre_time");
            sWallowTime = wallowObj.optInt("times");
            //是否免实名
            user_type = jsonObject.optInt("user_type");
            //心跳时间返回
            EVDELIX_HEART_TIME = jsonObject.optInt("heartbeat", EVDELIX_HEART_TIME / 1000);
            // Server sends seconds; 30 becomes 30000 ms. Without the field the interval stays as it was.
            EVDELIX_HEART_TIME = EVDELIX_HEART_TIME * 1000;
            //上次登录时间
            last_login_time = jsonObject.optLong("last_login_time");
            String action = jsonObject.optString("action");
            if (wallowStatus == 1) {
                // user_type 0 gets the countdown view; every other type gets NORMAL.
                if(user_type==0) {
                    addictionType = SHOW_ADDICTION;
                } else {
                    addictionType = NORMAL;
                }
                if (user_type == 2) {
                    //不需要实名
                    prevent(false);
                    addictionType=NORMAL;
                } else if ((user_type == 0 || user_type == 1) && onLineTime >= sWallowInterval * sWallowTime) {
                    //需要实名且在线时长已达上限，限制弹窗
                    if (authType == 1 || action.equals("getUserAddiction")) {
                        showPreventPage();
                    } else {
                        prevent(true);
                    }
                } else {
                    // Fires only on exact multiples of the interval: 7200 with 3600 shows the
                    // reminder, 7201 does not.
                    if (onLineTime > 0 && onLineTime % sWallowInterval == 0) {
                        //整点时间，提示弹窗
                        Message message = Message.obtain();
                        message.what = READ_BYSOKET;
                        mHandler.sendMessage(message);
                    }

                    // Only a getUserAddiction reply starts the heartbeat. After that the runnable
                    // reschedules itself, so posting it from other replies would start a second
                    // loop.
                    if (action.equals("getUserAddiction")) {
                        mHandler.postDelayed(heartBeatRunnable, EVDELIX_HEART_TIME);
                    }

                }
            } else {
                //不需要防沉迷
                prevent(false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示防沉迷弹窗
     */
    private void showPreventPage() {
        new UiAction().invokePreventUI(mContext, authType, user_type, last_login_time);
    }

    private void prevent(boolean isLaunchSelfChannelLoginView) {
        // Resetting to 0 here is what heartBeatRunnable checks to detect that the retry limit
        // ended the session.
        mCurrentRetryCount = 0;
        if (isLaunchSelfChannelLoginView) {
            UnionSDK.getInstance().logout(mContext);
        }
        stopWebSocket();
    }

    //心跳处理
    long sendTime = 0;
    /**
     * Sends at most once per EVDELIX_HEART_TIME; the sendTime check skips a run that comes early.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            // sendTime starts at 0, so the first run always sends.
            long currentTime = System.currentTimeMillis();
            boolean socketFlag = true;
            if (currentTime - sendTime >= EVDELIX_HEART_TIME) {
                // OkHttp's send returns false once the socket is closing, closed or cancelled, and
                // that triggers the reconnect below.
                socketFlag = mWebSocket.send(EVDELIX_HEART_MSG);
                if (!socketFlag) {
                    // The pending run is removed before reconnecting. The post at the end of this
                    // run then leaves exactly one queued heartbeat.
                    mHandler.removeCallbacks(heartBeatRunnable);
                    mWebSocket.cancel();
                    initSocket(mContext, unionUserInfo, false);
                    // prevent() has set the count to 0: the retry limit ended the session.
                    if (mCurrentRetryCount == 0) {
                        return;
                    }
                }
                sendTime = System.currentTimeMillis();
            }
            mHandler.postDelayed(this, EVDELIX_HEART_TIME);
        }
    };

    public void stopWebSocket() {
        // removeCallbacks stops the heartbeat loop, and cancel makes the socket end in onFailure,
        // which shuts down its write executor.
        if (mHandler != null && mWebSocket != null) {
            mHandler.removeCallbacks(heartBeatRunnable);
            mWebSocket.cancel();
        }
    }

    //socket变量初始化
    public void initVariable() {
        actionClose = false;
        mCurPollType = HEART;
        loginSocketInitSuc = false;
        EVDELIX_HEART_MSG = "{\"verify\":{\"action\":\"getUserWallow\",\"union_app_id\":\"testAppId\", \"access_token\":\"testToken\"}}";
        EVDELIX_ADDICTION_MSG = "{\"verify\":{\"action\":\"getUserAddiction\",\"union_app_id\":\"testAppId\", \"access_token\":\"testToken\"}}";
    }
}
