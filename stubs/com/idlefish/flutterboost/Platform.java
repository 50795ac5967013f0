// Stand-in for FlutterBoost's Platform (FlutterBoost is not served): the configuration FlutterBoost.ConfigBuilder builds.
package com.idlefish.flutterboost;

import android.app.Application;
import android.content.Context;

import com.idlefish.flutterboost.interfaces.INativeRouter;

import io.flutter.embedding.android.FlutterView;

import java.util.Map;

public class Platform {
    Application application;
    INativeRouter router;
    boolean isDebug;
    int whenEngineStart;
    FlutterView.RenderMode renderMode;
    FlutterBoost.BoostLifecycleListener lifecycleListener;

    public Application getApplication() {
        return application;
    }

    public void openContainer(Context context, String url, Map<String, Object> urlParams, int requestCode,
                              Map<String, Object> exts) {
        router.openContainer(context, url, urlParams, requestCode, exts);
    }
}
