/*
 * Hosts a router Flutter page inside a Fragment by passing the Fragment's callbacks to a
 * RouterActivityAndFragmentDelegate and answering that delegate's Host queries from the Fragment's
 * arguments Bundle. NewEngineFragmentBuilder instantiates the configured Fragment class
 * reflectively and writes the url, params, render mode, transparency mode and optional shell
 * arguments into that Bundle, and getContainerUrl, getContainerUrlParams, getRenderMode and
 * getTransparencyMode read them back. onAttach must run first because it creates the delegate
 * every forwarding method uses, and release drops the delegate, Fragment and Activity. Splash or
 * snapshot screens are rationed through two static flags shared by every instance in the process.
 */
package com.belneza.jdf_router_plugin.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.idlefish.flutterboost.XFlutterView;
import com.belneza.jdf_container_plugin.components.router.api.JDFRouterHelper;
import com.belneza.jdf_router_plugin.JDFRouter;
import com.belneza.jdf_router_plugin.XPlatformPlugin;

import io.flutter.embedding.android.DrawableSplashScreen;
import io.flutter.embedding.android.FlutterEngineConfigurator;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.android.SplashScreen;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the Flutter content hosted by a {@link Fragment}, forwarding its
 * lifecycle to a {@link RouterActivityAndFragmentDelegate}.
 */
public class JDFlutterFragmentManager
  implements RouterActivityAndFragmentDelegate.Host
{
    /**
     * Retrieves a {@link NewEngineFragmentBuilder}, which can be used to construct the configured
     * Flutter {@link Fragment} that internally displays a Flutter UI.
     */
    public static NewEngineFragmentBuilder withNewEngine() {
        // Each call makes a builder that reads the Fragment class from the router settings as it
        // is constructed.
        return new NewEngineFragmentBuilder();
    }

    public static Fragment createDefault() {
        return withNewEngine().build();
    }

    /**
     * True once createSnapshotSplashScreen has returned a snapshot in this process, since only
     * that method clears the static flag.
     */
    public static boolean isSnapshotShowed() {
        return !snapshotAvailable;
    }

    /**
     * URL info params key
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_PARAMS = "params";

    /**
     * toBundle always stores true here.
     */
    public static final String ARG_DESTROY_ENGINE_WITH_FRAGMENT = "destroy_engine_with_fragment";
    public static final String ARG_FLUTTER_INITIALIZATION_ARGS = "initialization_args";
    public static final String ARG_FLUTTERVIEW_RENDER_MODE = "flutterview_render_mode";
    public static final String ARG_FLUTTERVIEW_TRANSPARENCY_MODE = "flutterview_transparency_mode";
    public static final String ARG_SHOULD_ATTACH_ENGINE_TO_ACTIVITY = "should_attach_engine_to_activity";
    public static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";
    public static final String ARG_DART_ENTRYPOINT = "dart_entrypoint";
    public static final String ARG_INITIAL_ROUTE = "initial_route";
    public static final String ARG_APP_BUNDLE_PATH = "app_bundle_path";

    public static final String DEFAULT_BACKGROUND_MODE = JDFRouter.BackgroundMode.opaque.name();

    /**
     * Null until onAttach and again after release; each forwarding method dereferences it with no
     * null check.
     */
    private RouterActivityAndFragmentDelegate delegate;

    /**
     * Captured once at construction and never refreshed. Fragment.getActivity() is null before the
     * Fragment is attached, so build the manager after attachment.
     */
    private Activity activity;

    private Fragment fragment;

    /**
     * @param context the hosting Fragment; anything else fails the cast.
     */
    public JDFlutterFragmentManager(Object context) {
        // Casts whatever is passed, so anything that is not a Fragment throws ClassCastException.
        fragment = (Fragment) context;
        activity = fragment.getActivity();
    }

    public JDFlutterFragmentManager(Fragment fragment) {
        this.fragment = fragment;
        activity = fragment.getActivity();
    }

    /**
     * Returns the context on API 23+, otherwise the hosting Activity.
     */
    public Context getContextCompat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getContext() : getActivity();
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
    public Lifecycle getLifecycle() {
        return null;
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // No-op.
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        FragmentActivity fragmentActivity = fragment.getActivity();
        // Engine setup is handed to the hosting Activity only when it implements
        // FlutterEngineConfigurator; otherwise nothing is configured.
        if (fragmentActivity instanceof FlutterEngineConfigurator) {
            ((FlutterEngineConfigurator) fragmentActivity).configureFlutterEngine(flutterEngine);
        }
    }

    /**
     * Uses the snapshot when enabled, otherwise the splash screen; each may be limited to one showing.
     *
     */
    @Override
    public SplashScreen provideSplashScreen() {
        // Snapshot mode takes priority over the splash screen whenever it is enabled, and each
        // mode uses its own show time and its own show-once setting.
        if (JDFRouter.getInstance().getSettings().isSnapshotEnable()) {
            long showTime = JDFRouter.getInstance().getSettings().getSnapshotShowTime();
            if (JDFRouter.getInstance().getSettings().isSnapshotShowOnce()) {
                // In show-once mode the flag is cleared only after a drawable is found. A call
                // that finds no drawable returns null and leaves the next call another try.
                if (snapshotAvailable) {
                    return createSnapshotSplashScreen(showTime);
                } else {
                    return null;
                }
            }
            // Without show-once, a snapshot is offered every time, though the flag is still
            // cleared when one is shown.
            return createSnapshotSplashScreen(showTime);
        } else {
            long showTime = JDFRouter.getInstance().getSettings().getSplashShowTime();
            if (JDFRouter.getInstance().getSettings().splashShowOnce()) {
                if (splashAvailable) {
                    return createSplashScreen(showTime);
                } else {
                    return null;
                }
            }
            return createSplashScreen(showTime);
        }
    }

    /**
     * Static, so all fragment managers share them; they start true and only change to false.
     */
    private static boolean splashAvailable = true;
    private static boolean snapshotAvailable = true;

    /**
     * Snapshot mode
     */
    private SplashScreen createSnapshotSplashScreen(long showTime) {
        Drawable drawable = RouterUtils.getSnapshotDrawable();
        Log.i("JDFFragmentManager", "provideSplashScreen() snapshot: " + drawable);
        if (drawable != null) {
            // Cleared only when a snapshot is actually shown, which is what isSnapshotShowed
            // reports.
            snapshotAvailable = false;
            // FIT_XY stretches the snapshot over the whole view, while the splash drawable below
            // is centered unscaled.
            return new DrawableSplashScreen(drawable, ImageView.ScaleType.FIT_XY, showTime);
        } else {
            return null;
        }
    }

    /**
     * Commonly splash screen mode
     */
    private SplashScreen createSplashScreen(long showTime) {
        // Uses the Activity captured at construction to look up the splash drawable.
        Drawable drawable = RouterUtils.getSplashScreenDrawable(activity);
        Log.i("JDFFragmentManager", "provideSplashScreen() splashscreen: " + drawable);
        if (drawable != null) {
            splashAvailable = false;
            return new DrawableSplashScreen(drawable, ImageView.ScaleType.CENTER, showTime);
        } else {
            return null;
        }
    }

    public View createFlutterView() {
        return delegate.createFlutterView();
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
     * @return The {@link FlutterEngine} that backs this {@link JDFlutterFragmentManager}.
     */
    public FlutterEngine getFlutterEngine() {
        return delegate.getFlutterEngine();
    }

    public XFlutterView getFlutterView() {
        return delegate.getFlutterView();
    }

    @Override
    public FlutterShellArgs getFlutterShellArgs() {
        // Requires the Fragment to have an arguments Bundle; only a missing array falls back to
        // empty shell arguments.
        String[] flutterShellArgsArray =
                fragment.getArguments().getStringArray(ARG_FLUTTER_INITIALIZATION_ARGS);
        return new FlutterShellArgs(
                flutterShellArgsArray != null ? flutterShellArgsArray : new String[]{});
    }

    @Override
    public String getContainerUrl() {
        return getContainerUrl(fragment.getArguments());
    }

    @Override
    public Map getContainerUrlParams() {
        return getContainerUrlParams(fragment.getArguments());
    }

    /**
     * {@link FlutterView.RenderMode} used for the {@link FlutterView} in {@link JDFlutterFragmentManager}.
     */
    @Override
    public FlutterView.RenderMode getRenderMode() {
        // A missing key falls back to surface. A stored name that is not a RenderMode constant
        // makes valueOf throw IllegalArgumentException.
        String renderModeName =
                fragment
                        .getArguments()
                        .getString(ARG_FLUTTERVIEW_RENDER_MODE, FlutterView.RenderMode.surface.name());
        return FlutterView.RenderMode.valueOf(renderModeName);
    }

    @Override
    public FlutterView.TransparencyMode getTransparencyMode() {
        // A missing key falls back to transparent, the same default the builder uses.
        String transparencyModeName =
                fragment
                        .getArguments()
                        .getString(
                                ARG_FLUTTERVIEW_TRANSPARENCY_MODE, FlutterView.TransparencyMode.transparent.name());
        return FlutterView.TransparencyMode.valueOf(transparencyModeName);
    }

    @Override
    public boolean shouldAttachEngineToActivity() {
        return true;
    }

    /**
     * {@link Fragment} lifecycle method; creates the delegate.
     */
    public void onAttach(Context context) {
        // Must run before any other forwarding method. Calling it again replaces the delegate with
        // a fresh one built on this host.
        delegate = new RouterActivityAndFragmentDelegate(this);
        delegate.onAttach();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the delegate's Flutter view as the Fragment's root view, ignoring the inflater,
        // container and saved state.
        return delegate.createFlutterView();
    }

    public void onDestroyView() {
        delegate.onDetach();
    }

    /**
     * Releases the delegate and drops the references to the Fragment and its Activity.
     */
    public void release() {
        // The delegate is released before the references are cleared. Any forwarding call after
        // this throws NullPointerException.
        delegate.release();
        delegate = null;
        activity = null;
        fragment = null;
    }

    public void onDetach() {
        delegate.onDetach();
    }

    /**
     * Lifecycle delegates
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        delegate.onActivityResult(requestCode, resultCode, data);
    }

    public void onNewIntent(Intent intent) {
        delegate.onNewIntent(intent);
    }

    public void onBackPressed() {
        delegate.onBackPressed();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onPostResume() {
        delegate.onPostResume();
    }

    public void onHiddenChanged(boolean hidden) {
        // Hiding runs the pause path, including the engine pause notice in onPause, and showing
        // runs only onResume; start and stop are not involved.
        if (hidden) {
            onPrePause();
            onPause();
        } else {
            onResume();
        }
    }

    public void onPrePause() {
    }

    public void onPause() {
        // The engine is notified before the delegate pauses. getFlutterEngine goes through the
        // delegate, so this also needs onAttach to have run.
        RouterUtils.notifyEnginePause(getFlutterEngine());
        delegate.onPause();
    }

    public void onResume() {
        delegate.onResume();
    }

    public void onStart() {
        delegate.onStart();
    }

    public void onStop() {
        delegate.onStop();
    }

    public void onTrimMemory(int level) {
        delegate.onTrimMemory(level);
    }

    public void onLowMemory() {
        delegate.onLowMemory();
    }

    public void onUserLeaveHint() {
        delegate.onUserLeaveHint();
    }

    /**
     * The URL that this FlutterFragment should display within Flutter.
     *
     * <p>Defaults to the configured Flutter home route, or "" if there is none.
     *
     * @return URL route
     */
    public static String getContainerUrl(Bundle arguments) {
        // Unlike the Activity version, an empty string also falls back. Example: the builder's
        // default url "" resolves to the configured home route, or to "" if none is set.
        String url = arguments.getString(EXTRA_URL);
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        String homeRoute = JDFRouter.getInstance().getSettings().getFlutterHomeRoute();
        return homeRoute == null ? "" : homeRoute;
    }

    public static Map getContainerUrlParams(Bundle arguments) {
        // Requires the params entry to be a JDFRouterHelper.SerializableMap; toBundle always
        // writes one, even for an empty map.
        return ((JDFRouterHelper.SerializableMap) arguments.getSerializable(EXTRA_PARAMS)).getMap();
    }

    /**
     * Builder that creates a new instance of the configured Flutter {@link Fragment} class
     * whose {@link FlutterEngine} is newly instantiated.
     */
    public static class NewEngineFragmentBuilder {
        private final Class<? extends Fragment> fragmentClass;

        private FlutterView.RenderMode renderMode = FlutterView.RenderMode.surface;
        private FlutterView.TransparencyMode transparencyMode = FlutterView.TransparencyMode.transparent;
        private FlutterShellArgs shellArgs = null;
        private String url = "";
        private Map params = new HashMap<>();

        public NewEngineFragmentBuilder() {
            // The class comes from the router settings, and build instantiates it through its
            // no-argument constructor.
            fragmentClass = JDFRouter.getInstance().getSettings().getCustomFlutterFragment();
        }

        /**
         * Sets the route that the Fragment will
         * display in Flutter, e.g., "/my/flutter/route".
         *
         * <p>
         * Defaults to "" when not set.
         *
         * @param url flutter router page url
         * @return this builder
         */
        public NewEngineFragmentBuilder url(String url) {
            this.url = url;
            return this;
        }

        public NewEngineFragmentBuilder params(Map params) {
            this.params = params;
            return this;
        }

        /**
         * The shell arguments passed to the Fragment.
         */
        public NewEngineFragmentBuilder flutterShellArgs(FlutterShellArgs shellArgs) {
            this.shellArgs = shellArgs;
            return this;
        }

        /**
         * Sets the {@link io.flutter.embedding.android.FlutterView.RenderMode} of the resulting Fragment.
         *
         * <p>Defaults to {@link FlutterView.RenderMode#surface}.
         *
         */
        public NewEngineFragmentBuilder renderMode(FlutterView.RenderMode renderMode) {
            this.renderMode = renderMode;
            return this;
        }

        /**
         * Sets the {@link io.flutter.embedding.android.FlutterView.TransparencyMode} of the resulting Fragment.
         *
         * <p>Defaults to {@link FlutterView.TransparencyMode#transparent}.
         */
        public NewEngineFragmentBuilder transparencyMode(FlutterView.TransparencyMode transparencyMode) {
            this.transparencyMode = transparencyMode;
            return this;
        }

        /**
         * Every key except the shell arguments is always written, so the manager's getters find
         * their values in any Bundle made here.
         */
        protected Bundle toBundle() {
            Bundle args = new Bundle();
            // Shell arguments are stored only when set, and getFlutterShellArgs turns their
            // absence into an empty argument list.
            if (shellArgs != null) {
                String[] shellArgsSerialized = shellArgs.toArray();
                args.putStringArray(ARG_FLUTTER_INITIALIZATION_ARGS, shellArgsSerialized);
            }

            JDFRouterHelper.SerializableMap params = new JDFRouterHelper.SerializableMap();
            params.setMap(this.params);
            args.putString(EXTRA_URL, url);
            args.putSerializable(EXTRA_PARAMS, params);

            // A null mode, set through the setters, is stored as the default name, so
            // getRenderMode and getTransparencyMode can always parse the value.
            args.putString(ARG_FLUTTERVIEW_RENDER_MODE, renderMode != null ? renderMode.name() : FlutterView.RenderMode.surface.name());
            args.putString(ARG_FLUTTERVIEW_TRANSPARENCY_MODE,
                    transparencyMode != null ? transparencyMode.name() : FlutterView.TransparencyMode.transparent.name());
            args.putBoolean(ARG_DESTROY_ENGINE_WITH_FRAGMENT, true);

            return args;
        }

        /**
         * Constructs a new instance of the configured Fragment class with the arguments
         * of this {@code NewEngineFragmentBuilder}.
         *
         * @return Fragment instance
         */
        @SuppressWarnings("unchecked")
        public <T extends Fragment> T build() {
            try {
                // Reflection requires an accessible no-argument constructor. The cast to T is
                // unchecked, so a class that does not match the caller's type fails only where the
                // result is assigned.
                T frag = (T) fragmentClass.getDeclaredConstructor().newInstance();
                if (frag == null) {
                    throw new RuntimeException("The NewFlutterFragment subclass sent in the constructor ("
                            + fragmentClass.getCanonicalName()
                            + ") does not match the expected return type.");
                }

                Bundle args = toBundle();
                frag.setArguments(args);
                return frag;
            } catch (Exception e) {
                // Any reflection failure, including a missing or throwing constructor, is rethrown
                // as an unchecked exception naming the class, with the original as its cause.
                throw new RuntimeException(
                        "Could not instantiate NewFlutterFragment subclass (" + fragmentClass.getName() + ")", e);
            }
        }
    }
}
