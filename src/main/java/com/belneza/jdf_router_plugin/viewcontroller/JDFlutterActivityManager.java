/*
 * Hosts a router Flutter page inside a plain Activity by passing the Activity's callbacks to a
 * RouterActivityAndFragmentDelegate and answering that delegate's Host queries. The Activity calls
 * onCreateBefore, then onCreate, then its remaining callbacks. onCreate creates the delegate that
 * every later forwarding method depends on, and onDestroy drops it together with the Activity and
 * the lifecycle registry. Launch settings travel as Intent extras: NewEngineIntentBuilder writes
 * the url, params and background mode, and the static getters and getBackgroundMode read them back
 * for the Host methods. The manager is its own LifecycleOwner and moves its registry through each
 * lifecycle state as the Activity calls in.
 */
package com.belneza.jdf_router_plugin.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.idlefish.flutterboost.XFlutterView;
import com.belneza.jdf_container_plugin.components.router.api.JDFRouterHelper;
import com.belneza.jdf_router_plugin.JDFRouter;
import com.belneza.jdf_router_plugin.XPlatformPlugin;

import io.flutter.embedding.android.DrawableSplashScreen;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.android.SplashScreen;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is JDFRouter's manager for an Activity, handling the Flutter page's lifecycle
 *
 */
public class JDFlutterActivityManager
  implements RouterActivityAndFragmentDelegate.Host, LifecycleOwner
{
	/**
	 * The builder always writes this extra as false.
	 */
	public static final String EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PARAMS = "params";


    public static final String EXTRA_DART_ENTRYPOINT = "dart_entrypoint";
    public static final String EXTRA_BACKGROUND_MODE = "background_mode";


    /**
     * Kept as the enum constant's name because the Intent carries the mode as a String, which
     * getBackgroundMode turns back into the enum with valueOf.
     */
    public static final String DEFAULT_BACKGROUND_MODE = JDFRouter.BackgroundMode.opaque.name();


    /**
     * Set by the constructor and cleared in onDestroy, so every accessor that uses it needs
     * onCreate to have run and onDestroy not to have run.
     */
    private Activity activity;

    // The delegate that handles the logic of the router flutter activity.
    private RouterActivityAndFragmentDelegate delegate;

    /**
     * Owned by this manager rather than by the Activity, and driven only by the
     * handleLifecycleEvent calls in the forwarding methods; it is null after onDestroy.
     */
    private LifecycleRegistry lifecycleRegistry;

    /**
     * Always this manager; it is passed to the delegate when onCreate builds it.
     */
    private RouterActivityAndFragmentDelegate.Host host;

    /**
     * Creates no delegate, so the manager cannot render until onCreate runs.
     */
    public JDFlutterActivityManager(Activity activity) {
        this.activity = activity;
        host = this;
        this.lifecycleRegistry = new LifecycleRegistry(this);
    }

    /**
     * Same as withNewEngine().build(context) with every builder default: opaque background, empty
     * url, empty params.
     */
    public static Intent createDefaultIntent(
            Context context) {
        return withNewEngine().build(context);
    }

    /**
     * The URL that this FlutterActivity should display within Flutter.
     *
     * <p>Defaults to the configured Flutter home route, or "" if there is none.
     *
     * @return URL route
     */
    public static String getContainerUrl(Intent intent) {
        // Only a missing extra falls back. Because NewEngineIntentBuilder always writes the url
        // extra, an Intent it built without a url yields "" here, not the home route.
        if (intent.hasExtra(EXTRA_URL)) {
            return intent.getStringExtra(EXTRA_URL);
        }
        // Example: with no url extra and no configured home route, the result is "".
        String homeRoute = JDFRouter.getInstance().getSettings().getFlutterHomeRoute();
        return homeRoute == null ? "" : homeRoute;
    }

    public static Map getContainerUrlParams(Intent intent) {
        // The extra must be a JDFRouterHelper.SerializableMap, as build() writes it, or the cast
        // throws ClassCastException. Without the extra, a new empty map is returned.
        return intent.hasExtra(EXTRA_PARAMS)
                ? ((JDFRouterHelper.SerializableMap) intent.getSerializableExtra(EXTRA_PARAMS)).getMap()
                : new HashMap();
    }

    public static NewEngineIntentBuilder withNewEngine() {
        // Reads the target Activity class from the router settings at this call, so a settings
        // change affects only builders created afterwards.
        return new NewEngineIntentBuilder(JDFRouter.getInstance().getSettings().getCustomFlutterActivity());
    }


    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // No-op.
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // No-op.
    }

    public void onCreate(Bundle savedInstanceState) {
        // ON_CREATE is dispatched before the delegate exists, so lifecycle observers see the owner
        // as created even while the Flutter view is still being built.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        // Must come before createFlutterView below, which forwards to this delegate.
        delegate = new RouterActivityAndFragmentDelegate(host);
        delegate.onAttach();

        JDFRouter.BackgroundMode backgroundMode = getBackgroundMode();
        // For the transparent mode the window background is cleared and the layout is allowed past
        // the screen limits before the Flutter view is attached.
        if (backgroundMode == JDFRouter.BackgroundMode.transparent) {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        activity.setContentView(createFlutterView());
        // Draw behind a transparent status bar with dark status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Applies the normal theme from the Activity's meta-data and initializes the router, see {@link #onCreate(Bundle)}
     */
    public void onCreateBefore(Bundle savedInstanceState) {
        // Any failure while reading the theme is only logged, and the router initialization below
        // still runs.
        try {
            ActivityInfo activityInfo =
                    activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            String errorMsg = "Using the launch theme as normal theme.";
            if (activityInfo.metaData != null) {
                // -1 marks a missing NormalTheme entry, and then the launch theme stays in effect.
                int normalTheme = activityInfo.metaData.getInt(NORMAL_THEME_META_DATA_KEY, -1);
                if (normalTheme != -1) {
                    // Android applies a theme only to views inflated after setTheme, so this has
                    // to run before onCreate sets the content view.
                    activity.setTheme(normalTheme);
                }
            } else {
                Log.d("JDFRouterUtils", errorMsg);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(
                    "JDFRouterUtils",
                    "Could not read meta-data for FlutterActivity. Using the launch theme as normal theme.");
        } catch (Exception e) {
            String errorMsg = "Using the launch theme has a exception: " + e;
            Log.e("JDFRouterUtils", errorMsg);
        }
        // The router and its Flutter setup are initialized on every call, after the theme step,
        // with the Application rather than the Activity.
        JDFRouter.init(activity.getApplication());
        JDFRouter.getInstance().doInitFlutter();
    }


    public static final String SPLASH_SCREEN_META_DATA_KEY = "io.flutter.embedding.android.SplashScreenDrawable";
    public static final String NORMAL_THEME_META_DATA_KEY = "io.flutter.embedding.android.NormalTheme";

    /**
     * Static, so every JDFlutterActivityManager in the process shares it; the fragment manager
     * keeps its own flag.
     */
    private static boolean splashAvailable = true;

    @Override
    public SplashScreen provideSplashScreen() {
        // When configured to show once, only the first call provides a splash screen.
        if (JDFRouter.getInstance().getSettings().splashShowOnce()) {
            // In show-once mode the flag is cleared before the drawable is checked. If the first
            // call finds no drawable, the single chance is still used up, and later calls return
            // null.
            if (splashAvailable) {
                splashAvailable = false;
                long showTime = JDFRouter.getInstance().getSettings().getSplashShowTime();
                Drawable drawable = RouterUtils.getSplashScreenDrawable(activity);
                if (drawable != null) {
                    return new DrawableSplashScreen(drawable, ImageView.ScaleType.CENTER, showTime);
                }
            }
            return null;
        } else {
            long showTime = JDFRouter.getInstance().getSettings().getSplashShowTime();
            Drawable drawable = RouterUtils.getSplashScreenDrawable(activity);
            if (drawable != null) {
                return new DrawableSplashScreen(drawable, ImageView.ScaleType.CENTER, showTime);
            } else {
                return null;
            }
        }
    }


    @Override
    public FlutterShellArgs getFlutterShellArgs() {
        // Shell arguments come from the launching Intent's extras, not from the builder, which
        // writes none.
        return FlutterShellArgs.fromIntent(activity.getIntent());
    }

    @Override
    public String getContainerUrl() {
        return getContainerUrl(activity.getIntent());
    }

    @Override
    public Map getContainerUrlParams() {
        return getContainerUrlParams(activity.getIntent());
    }

    @Override
    public boolean shouldAttachEngineToActivity() {
        return true;
    }

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        return JDFRouter.getInstance().engineProvider();
    }

    @Override
    public XPlatformPlugin providePlatformPlugin(FlutterEngine engine) {
        return RouterUtils.createPlatformPlugin(engine.getPlatformChannel());
    }


    /**
     * Reads the background mode from the launching Intent, defaulting to opaque.
     */
    public JDFRouter.BackgroundMode getBackgroundMode() {
        // An extra whose value is not an exact BackgroundMode constant name makes valueOf throw
        // IllegalArgumentException, and a missing extra gives opaque.
        return activity.getIntent().hasExtra(EXTRA_BACKGROUND_MODE)
                ? JDFRouter.BackgroundMode.valueOf(activity.getIntent().getStringExtra(EXTRA_BACKGROUND_MODE))
                : JDFRouter.BackgroundMode.opaque;
    }


    /**
     * Returns a mode which controls what this activity's initial {@link FlutterView.RenderMode} will be.
     */
    @Override
    public FlutterView.RenderMode getRenderMode() {
        // Example: "transparent" in the Intent gives texture, and a missing extra, read as opaque,
        // gives surface.
        return getBackgroundMode() == JDFRouter.BackgroundMode.opaque ? FlutterView.RenderMode.surface : FlutterView.RenderMode.texture;
    }

    public View createFlutterView() {
        return delegate.createFlutterView();
    }

    public void finishContainer(Map<String, Object> map) {
        delegate.finishContainer(map);
    }

    /**
     * @return The {@link FlutterEngine} that backs this Activity.
     */
    public FlutterEngine getFlutterEngine() {
        return delegate.getFlutterEngine();
    }

    public XFlutterView getFlutterView() {
        return delegate.getFlutterView();
    }

    /**
     * @return whether the Activity can be debug.
     */
    public boolean isDebugable() {
        // Tests the debuggable bit in the application flags, so it follows the app's manifest, not
        // the Activity.
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Transparent unless the background mode is opaque.
     *
     * @return mode
     */
    @Override
    public FlutterView.TransparencyMode getTransparencyMode() {
        // Follows the same background mode as getRenderMode, so opaque means surface plus opaque,
        // and anything else means texture plus transparent.
        return getBackgroundMode() == JDFRouter.BackgroundMode.opaque ? FlutterView.TransparencyMode.opaque : FlutterView.TransparencyMode.transparent;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        delegate.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        delegate.onBackPressed();
    }

    public void onNewIntent(Intent intent) {
        delegate.onNewIntent(intent);
    }

    /**
     * On the way down the delegate acts first and the registry event follows, the reverse of
     * onStart and onResume, so observers see PAUSED only after Flutter has paused.
     */
    public void onPause() {
        delegate.onPause();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    public void onPostResume() {
        delegate.onPostResume();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onRestart() {
    }

    public void onResume() {
        // On the way up the registry moves first, so observers are resumed before the delegate
        // resumes Flutter.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        delegate.onResume();
    }

    public void onStart() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        delegate.onStart();
    }

    public void onStop() {
        delegate.onStop();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    public void onTrimMemory(int level) {
        delegate.onTrimMemory(level);
    }

    public void onUserLeaveHint() {
        delegate.onUserLeaveHint();
    }

    /**
     * Tears down in order: the delegate's view, then its attachment, then ON_DESTROY while the
     * registry still exists, and last the references.
     */
    public void onDestroy() {
        delegate.onDestroyView();
        delegate.onDetach();
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        // Once these are null, any forwarding method called after onDestroy throws
        // NullPointerException.
        delegate = null;
        activity = null;
        lifecycleRegistry = null;
    }


    /**
     * Builder that creates an {@link Intent} to launch the configured Flutter Activity that will launch
     * its own, new {@link FlutterEngine}.
     *
     */

    public static class NewEngineIntentBuilder {
        /**
         * Comes from the router settings in withNewEngine; build uses it as the Intent's
         * component.
         */
        private final Class<? extends Activity> activityClass;

        /**
         * Defaults match what getBackgroundMode and getContainerUrlParams assume when an extra is
         * missing.
         */
        private String backgroundMode = DEFAULT_BACKGROUND_MODE;
        private String url = "";
        private Map params = new HashMap<>();

        public NewEngineIntentBuilder(Class<? extends Activity> activityClass) {
            this.activityClass = activityClass;
        }

        /**
         * Sets the route that the Activity will
         * display in Flutter, e.g., "/my/flutter/route".
         *
         * <p>
         * Defaults to "" when not set.
         *
         * @param url flutter router page url
         * @return this builder
         */
        public NewEngineIntentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public NewEngineIntentBuilder params(Map params) {
            this.params = params;
            return this;
        }

        /**
         * Sets the {@link JDFRouter.BackgroundMode} of the resulting Activity.
         * <p>
         * Defaults to {@link JDFRouter.BackgroundMode#opaque}.
         */
        public NewEngineIntentBuilder backgroundMode(JDFRouter.BackgroundMode backgroundMode) {
            // Stores the name; passing null throws NullPointerException here.
            this.backgroundMode = backgroundMode.name();
            return this;
        }

        /**
         * Creates and returns an {@link Intent} that will launch the configured Activity with
         * a new {@link FlutterEngine}, with the specified parameters.
         * <p>
         * To use this method, pass the resulting {@link Intent} to {@link
         * Activity#startActivity(Intent)}.
         */
        public Intent build(Context context) {
            // The params map is wrapped in a SerializableMap so it can travel as a single
            // Serializable extra, which getContainerUrlParams unwraps.
            JDFRouterHelper.SerializableMap params = new JDFRouterHelper.SerializableMap();
            params.setMap(this.params);
            // The url extra is written even when it is "", so the receiving side reads "" and does
            // not fall back to the home route.
            return new Intent(context, activityClass)
                    .putExtra(EXTRA_BACKGROUND_MODE, backgroundMode)
                    .putExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, false)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_PARAMS, params);
        }
    }
}
