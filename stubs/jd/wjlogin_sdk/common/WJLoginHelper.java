// Stand-in for the sign-in SDK (wjlogin_sdk), which is not served: init(Application) only; it keeps the
// application it was initialised with. Sign-in services themselves are not rebuilt.
package jd.wjlogin_sdk.common;

import android.app.Application;

public class WJLoginHelper {

    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
