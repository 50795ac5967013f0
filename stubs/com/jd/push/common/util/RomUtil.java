// Stand-in for the push SDK's RomUtil, which is not served: tells Huawei's EMUI by the system property that ROM
// sets (ro.build.version.emui, e.g. "EmotionUI_9.1.0"), read through android.os.SystemProperties.
package com.jd.push.common.util;

import android.text.TextUtils;

public final class RomUtil {
    private static final String KEY_EMUI_VERSION = "ro.build.version.emui";

    private RomUtil() { }

    public static boolean isEMUI() {
        return !TextUtils.isEmpty(systemProperty(KEY_EMUI_VERSION));
    }

    private static String systemProperty(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class)
                    .invoke(null, key, "");
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
