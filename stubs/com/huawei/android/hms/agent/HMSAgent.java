// Stand-in for Huawei's HMS Agent, which is not served (nor are Huawei Mobile Services): init(Application) only; it
// keeps the application it was initialised with.
package com.huawei.android.hms.agent;

import android.app.Application;

public final class HMSAgent {
    private static Application application;

    private HMSAgent() { }

    public static boolean init(Application app) {
        application = app;
        return true;
    }

    public static Application getApplication() {
        return application;
    }
}
