// Stand-in for FlutterBoost (not served): starts the one Flutter engine (stand-in) when the configuration says, keeps it,
// and owns the "flutter_boost" channel, on which the Flutter side asks for a page ("openPage": url, urlParams,
// requestCode, exts → the platform's INativeRouter) and hears of the page containers native code shows.
package com.idlefish.flutterboost;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.idlefish.flutterboost.interfaces.INativeRouter;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class FlutterBoost {
    private static FlutterBoost instance;
    private Platform platform;
    private FlutterEngine engine;
    private MethodChannel channel;
    private Activity currentActivity;

    public static synchronized FlutterBoost instance() {
        if (instance == null) {
            instance = new FlutterBoost();
        }
        return instance;
    }

    public void init(Platform platform) {
        this.platform = platform;
        // Only engine start on activity creation is handled here; FlutterBoost's own init also
        // starts the engine at once when whenEngineStart is IMMEDIATELY, which this stub does not
        // do.
        platform.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
                if (FlutterBoost.this.platform.whenEngineStart == ConfigBuilder.ANY_ACTIVITY_CREATED) {
                    doInitialFlutter();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    /** Creates the engine once; it registers the app's plug-ins as it is created. */
    public void doInitialFlutter() {
        if (engine != null) {
            return;
        }
        platform.lifecycleListener.beforeCreateEngine();
        engine = new FlutterEngine(platform.getApplication());
        platform.lifecycleListener.onEngineCreated();
        channel = new MethodChannel(engine.getDartExecutor(), "flutter_boost");
        channel.setMethodCallHandler((call, result) -> {
            if ("openPage".equals(call.method)) {
                Integer requestCode = call.argument("requestCode");
                Context context = currentActivity != null ? currentActivity : platform.getApplication();
                platform.openContainer(context, call.<String>argument("url"),
                        call.<Map<String, Object>>argument("urlParams"), requestCode == null ? 0 : requestCode,
                        call.<Map<String, Object>>argument("exts"));
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
        platform.lifecycleListener.onPluginsRegistered();
    }

    /** The engine, or null before doInitialFlutter. */
    public FlutterEngine engineProvider() {
        return engine;
    }

    /** The "flutter_boost" channel, or null before the engine exists. */
    public MethodChannel channel() {
        return channel;
    }

    public interface BoostLifecycleListener {
        void beforeCreateEngine();

        void onEngineCreated();

        void onPluginsRegistered();

        void onEngineDestroy();
    }

    public static class ConfigBuilder {
        /** The engine starts when any activity is created. */
        public static final int ANY_ACTIVITY_CREATED = 1;

        private final Platform platform = new Platform();

        public ConfigBuilder(Application application, INativeRouter router) {
            platform.application = application;
            platform.router = router;
        }

        public ConfigBuilder isDebug(boolean isDebug) {
            platform.isDebug = isDebug;
            return this;
        }

        public ConfigBuilder whenEngineStart(int whenEngineStart) {
            platform.whenEngineStart = whenEngineStart;
            return this;
        }

        public ConfigBuilder renderMode(FlutterView.RenderMode renderMode) {
            platform.renderMode = renderMode;
            return this;
        }

        public ConfigBuilder lifecycleListener(BoostLifecycleListener lifecycleListener) {
            platform.lifecycleListener = lifecycleListener;
            return this;
        }

        public Platform build() {
            return platform;
        }
    }
}
