/*
 * Robolectric tests that drive JDFlutterActivity through its lifecycle and check what reaches the
 * shared Flutter engine, read back through FlutterHost's record of method-channel calls. Each test
 * launches containers through launch and inspects the XFlutterView held by the activity's manager.
 * It also checks the last call on channels such as flutter_boost, flutter/lifecycle,
 * flutter/navigation and flutter/system. Aware is added to the engine partway through a test to
 * show which container the engine is bound to and which activity callbacks get forwarded,
 * including when two containers pass the engine between them.
 */
package com.belneza.jdf_router_plugin.viewcontroller;

import static com.belneza.jdf_router_plugin.FlutterHost.lastCall;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;

import com.belneza.jdf_router_plugin.FlutterHost;
import com.belneza.jdf_router_plugin.JDFRouter;
import com.belneza.jdf_router_plugin.JDFRouterPluginImpl;
import com.idlefish.flutterboost.XFlutterView;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JDFlutterActivityTest {
    /** An ActivityAware plug-in noting what the engine hands it. */
    static class Aware implements FlutterPlugin, ActivityAware {
        /**
         * Set when the engine attaches an activity and cleared on detach, so a test can tell which
         * container holds the engine, or that none does.
         */
        Activity activity;
        /**
         * Each forwarded callback appends a tag plus its request code or intent action, so the
         * whole order checks as one string, e.g. result3perm4againleave.
         */
        String log = "";
        public void onAttachedToEngine(FlutterPluginBinding b) { }
        public void onDetachedFromEngine(FlutterPluginBinding b) { }
        public void onAttachedToActivity(ActivityPluginBinding b) {
            activity = b.getActivity();
            // Each listener returns true to report the event as handled.
            b.addActivityResultListener((r, c, d) -> { log += "result" + r; return true; });
            b.addRequestPermissionsResultListener((r, p, g) -> { log += "perm" + r; return true; });
            b.addOnNewIntentListener(i -> { log += i.getAction(); return true; });
            b.addOnUserLeaveHintListener(() -> log += "leave");
        }
        public void onDetachedFromActivityForConfigChanges() { }
        public void onReattachedToActivityForConfigChanges(ActivityPluginBinding b) { }
        public void onDetachedFromActivity() { activity = null; }
    }

    @Before
    public void setUp() throws Exception {
        FlutterHost.reset();
    }

    private static ActivityController<JDFlutterActivity> launch(Intent intent) {
        return Robolectric.buildActivity(JDFlutterActivity.class, intent);
    }

    /**
     * Reaches the Flutter view through the activity's manager, so it can be checked right after
     * create, before the activity is visible.
     */
    private static XFlutterView view(ActivityController<JDFlutterActivity> c) {
        return c.get().getManager().getFlutterView();
    }

    /**
     * Method name of the latest flutter/lifecycle message, e.g. AppLifecycleState.resumed.
     */
    private static String lifecycle() {
        return lastCall("flutter/lifecycle").method;
    }

    @Test
    public void launcherShowsHomePageInNormalThemeWithSplashAndPlugIns() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<JDFlutterActivity> c =
                launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        XFlutterView v = view(c);
        // Right after create, the splash ImageView is the view's first child; once the activity is
        // visible the view has no children left.
        assertTrue(v.getChildAt(0) instanceof ImageView);
        c.start().postCreate(null).resume().visible();
        assertEquals(0, v.getChildCount());
        assertSame(v, ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0));
        // NormalTheme's white, not LaunchTheme's red shape
        assertEquals(Color.WHITE, ((ColorDrawable) c.get().getWindow().getDecorView().getBackground()).getColor());
        // With no background mode in the intent, the view renders as surface and opaque; compare
        // the transparent intent below, which gives texture and transparent.
        assertEquals(FlutterView.RenderMode.surface, v.getRenderMode());
        assertEquals(FlutterView.TransparencyMode.opaque, v.getTransparencyMode());
        assertEquals("/", lastCall("flutter_boost").argument("pageName"));
        assertEquals(new HashMap<>(), lastCall("flutter_boost").argument("params"));
        FlutterEngine engine = JDFRouter.getInstance().engineProvider();
        assertTrue(engine.getPlugins().has(JDFRouterPluginImpl.class));
        // The router's own plug-in is on the engine and the engine's activity control surface is
        // attached to this container.
        assertTrue(engine.getActivityControlSurface().isAttached());
    }

    @Test
    public void splashShownOnlyOnceWhenSplashShowOnce() {
        // Expected splash child counts for four launches in a row; the show-once setting is turned
        // on before the third, which still gets the splash, and only the fourth gets none.
        int[] splashViews = {1, 1, 1, 0};
        for (int i = 0; i < 4; i++) {
            if (i == 2) {
                JDFRouter.getInstance().getSettings().setSplashShowOnce(true);
            }
            assertEquals(splashViews[i], view(launch(null).create()).getChildCount());
        }
    }

    @Test
    public void intentGivesUrlParamsAndTransparentBackground() {
        JDFRouter.init(RuntimeEnvironment.getApplication());
        Map<String, Object> params = new HashMap<>();
        params.put("orderId", 42);
        // A transparent background mode switches the view to texture and transparent and makes the
        // window background Color.TRANSPARENT instead of white.
        Intent intent = JDFlutterActivityManager.withNewEngine().url("/order/detail").params(params)
                .backgroundMode(JDFRouter.BackgroundMode.transparent).build(RuntimeEnvironment.getApplication());
        ActivityController<JDFlutterActivity> c = launch(intent).setup();
        assertEquals("/order/detail", lastCall("flutter_boost").argument("pageName"));
        assertEquals(params, lastCall("flutter_boost").argument("params"));
        assertEquals(FlutterView.RenderMode.texture, view(c).getRenderMode());
        assertEquals(FlutterView.TransparencyMode.transparent, view(c).getTransparencyMode());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) c.get().getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void lifecycleBackResultsPermissionsReachEngineUntilDestroy() {
        ActivityController<JDFlutterActivity> c = launch(null).setup();
        JDFlutterActivity a = c.get();
        Lifecycle lifecycle = a.getManager().getLifecycle();
        FlutterEngine engine = JDFRouter.getInstance().engineProvider();
        Aware plugin = new Aware();
        // Adding a plug-in while an activity is attached triggers onAttachedToActivity at once, so
        // its activity is already this container.
        engine.getPlugins().add(plugin);
        assertSame(a, plugin.activity);
        assertEquals("AppLifecycleState.resumed", lifecycle());
        // Pausing maps to inactive; stopping, further down, maps to paused.
        c.pause();
        assertEquals("AppLifecycleState.inactive", lifecycle());
        c.resume();
        // Back is sent to Dart as popRoute on flutter/navigation rather than ending the activity.
        a.onBackPressed();
        assertEquals("popRoute", lastCall("flutter/navigation").method);
        shadowOf(a).callOnActivityResult(3, Activity.RESULT_OK, null);
        a.onRequestPermissionsResult(4, new String[] {"p"}, new int[] {0});
        c.newIntent(new Intent("again"));
        // Result, permission, new-intent and user-leave callbacks all reach the plug-in, in this
        // order.
        c.userLeaving();
        assertEquals("result3perm4againleave", plugin.log);
        // Memory trimming reaches Dart as memoryPressure on flutter/system.
        a.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals("memoryPressure", lastCall("flutter/system").method);
        c.pause().stop();
        assertEquals("AppLifecycleState.paused", lifecycle());
        assertEquals(Lifecycle.State.CREATED, lifecycle.getCurrentState());
        // Destroy detaches the plug-in and the control surface and tells flutter_boost to
        // deallocate the page.
        c.destroy();
        assertEquals(Lifecycle.State.DESTROYED, lifecycle.getCurrentState());
        assertNull(plugin.activity);
        assertFalse(engine.getActivityControlSurface().isAttached());
        assertEquals("willDeallocPageContainer", lastCall("flutter_boost").method);
    }

    @Test
    public void firstContainerGetsEngineBackAfterSecondClosesAndFlutterPopCloses() {
        ActivityController<JDFlutterActivity> first = launch(null).setup();
        Aware plugin = new Aware();
        JDFRouter.getInstance().engineProvider().getPlugins().add(plugin);
        first.pause();
        // The second container takes the engine while the first is only paused; the first's later
        // stop must not pull the engine back.
        ActivityController<JDFlutterActivity> second = launch(null).setup();
        first.stop();
        assertSame(second.get(), plugin.activity);
        assertEquals("AppLifecycleState.resumed", lifecycle());
        second.pause();
        first.resume();
        // Resuming the first before the second is destroyed hands the engine back, rebinding the
        // plug-in and sending resumed again.
        second.stop().destroy();
        assertSame(first.get(), plugin.activity);
        assertEquals("AppLifecycleState.resumed", lifecycle());
        first.get().onRequestPermissionsResult(5, new String[0], new int[0]);
        assertTrue(plugin.log.endsWith("perm5"));
        // A Dart-side SystemNavigator.pop finishes the container that holds the engine.
        FlutterHost.call("flutter/platform", "SystemNavigator.pop", null);
        assertTrue(first.get().isFinishing());
    }

    @Test
    public void finishContainerGivesTheMapToTheOpener() {
        JDFlutterActivity a = launch(null).setup().get();
        Map<String, Object> map = new HashMap<>();
        map.put("picked", "blue");
        // finishContainer finishes the activity and puts the map in its result intent, from which
        // getResultMap gets the same entries back.
        a.getManager().finishContainer(map);
        assertTrue(a.isFinishing());
        assertEquals(map, JDFRouter.getInstance().getResultMap(shadowOf(a).getResultIntent()));
    }
}
