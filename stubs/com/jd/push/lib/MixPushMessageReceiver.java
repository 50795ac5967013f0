// Stand-in for the mix-push SDK's MixPushMessageReceiver, which is not served: the app's callbacks that
// MixPushManager delivers to (the device token, a pass-through message, a tapped push notification).
package com.jd.push.lib;

import android.content.Context;

public abstract class MixPushMessageReceiver {
    /** The push service's token for this device; deviceModle is the channel it came from (MixPushManager.DEVICE_MODEL_*). */
    public abstract void onToken(Context context, String deviceToken, int deviceModle);

    /** A pass-through message: the app decides what to show. */
    public abstract void onPushMessage(Context context, String msg);

    /** A push notification was tapped: its message and the id it was shown under. */
    public abstract void onClickMessage(Context context, String msg, int notificationId);
}
