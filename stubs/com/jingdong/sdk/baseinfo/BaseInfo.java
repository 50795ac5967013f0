// Stand-in for the maker's BaseInfo SDK helper, which is not served: answers from this process's own importance as
// the system reports it (ActivityManager.getMyMemoryState).
package com.jingdong.sdk.baseinfo;

import android.app.ActivityManager;

public final class BaseInfo {
    private BaseInfo() { }

    /** Whether this app's process is in the foreground (a visible activity the user is on). */
    public static boolean isAppForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
