// Stand-in for the mix-push SDK's MixPushManager, which is not served (nor is its push service): register() keeps
// an instance of the app's MixPushMessageReceiver, hands it this install's device token and, for what the service
// sends (the ACTION_PUSH broadcast: EXTRA_MSG, plus EXTRA_NOTIFICATION_ID when a notification was tapped), calls
// onPushMessage or onClickMessage; bindClientId/unBindClientId keep the pin bound to this device (in its preferences).
package com.jd.push.lib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.jd.push.common.util.RomUtil;

import java.util.UUID;

public final class MixPushManager {
    public static final String ACTION_PUSH = "com.jd.push.lib.action.PUSH";
    public static final String EXTRA_MSG = "msg";
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";
    public static final int DEVICE_MODEL_DEFAULT = 0;
    public static final int DEVICE_MODEL_HUAWEI = 1;

    private static final String PREFS = "jd_mix_push";
    private static final String KEY_TOKEN = "deviceToken";
    private static final String KEY_CLIENT_ID = "clientId";

    private MixPushManager() { }

    public static void register(Application application, Class<? extends MixPushMessageReceiver> receiverClass) {
        final MixPushMessageReceiver receiver;
        try {
            receiver = receiverClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + receiverClass.getName(), e);
        }
        BroadcastReceiver fromService = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra(EXTRA_MSG);
                if (msg == null) {
                    msg = "";
                }
                if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
                    receiver.onClickMessage(context, msg, intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0));
                } else {
                    receiver.onPushMessage(context, msg);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_PUSH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(fromService, filter, Context.RECEIVER_EXPORTED);
        } else {
            application.registerReceiver(fromService, filter);
        }
        receiver.onToken(application, deviceToken(application),
                RomUtil.isEMUI() ? DEVICE_MODEL_HUAWEI : DEVICE_MODEL_DEFAULT);
    }

    public static void bindClientId(Context context, String clientId) {
        prefs(context).edit().putString(KEY_CLIENT_ID, clientId).apply();
    }

    /** Unbinds the pin if it is the one bound. */
    public static void unBindClientId(Context context, String clientId) {
        String bound = getClientId(context);
        if (bound != null && bound.equals(clientId)) {
            prefs(context).edit().remove(KEY_CLIENT_ID).apply();
        }
    }

    /** The pin bound to this device, or null. */
    public static String getClientId(Context context) {
        return prefs(context).getString(KEY_CLIENT_ID, null);
    }

    private static String deviceToken(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
