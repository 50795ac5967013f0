/*
 * Robolectric tests that host JDFlutterFragment in a plain FragmentActivity and check how fragment
 * transactions turn into flutter_boost page messages, lifecycle states and engine attachment.
 * setUp resets FlutterHost's record, initialises the router and sets up the host. add builds a
 * fragment through JDFRouter.getFragment and commits it at once, so its calls can be checked right
 * away. Tests idle the main looper so the Flutter view is laid out before it is hidden; hiding a
 * laid-out view leaves a snapshot drawable in RouterUtils.
 */
package com.belneza.jdf_router_plugin.viewcontroller;

import static com.belneza.jdf_router_plugin.FlutterHost.lastCall;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.belneza.jdf_router_plugin.FlutterHost;
import com.belneza.jdf_router_plugin.JDFRouter;
import com.idlefish.flutterboost.XFlutterView;

import io.flutter.embedding.android.FlutterView;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class JDFlutterFragmentTest {
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        FlutterHost.reset();
        JDFRouter.init(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        host = controller.get();
    }

    private FragmentTransaction tx() {
        return host.getSupportFragmentManager().beginTransaction();
    }

    /**
     * The raw Map lets tests pass null; commitNow creates the view and sends flutter_boost's page
     * call before this returns.
     */
    private JDFlutterFragment add(String url, Map params) {
        JDFlutterFragment f = (JDFlutterFragment) JDFRouter.getInstance().getFragment(url, params);
        tx().add(android.R.id.content, f).commitNow();
        return f;
    }

    private static String lifecycle() {
        return lastCall("flutter/lifecycle").method;
    }

    @Test
    public void fragmentShowsFlutterViewForUrlAndParamsHidesWithSnapshotAndReleases() {
        Map<String, Object> params = new HashMap<>();
        params.put("tab", "mine");
        JDFlutterFragment f = add("/mine", params);
        XFlutterView v = (XFlutterView) f.getView();
        assertEquals("/mine", lastCall("flutter_boost").argument("pageName"));
        assertEquals(params, lastCall("flutter_boost").argument("params"));
        assertEquals(FlutterView.RenderMode.surface, v.getRenderMode());
        // Unlike the activity container's default, the fragment's view is transparent while still
        // rendering as surface.
        assertEquals(FlutterView.TransparencyMode.transparent, v.getTransparencyMode());
        assertTrue(JDFRouter.getInstance().engineProvider().getActivityControlSurface().isAttached());
        assertEquals("AppLifecycleState.resumed", lifecycle());
        // Running queued main-thread work lets layout give the view a non-zero width, which the
        // snapshot on hide relies on.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(v.getWidth() > 0);
        // Hide sends inactive and keeps a snapshot; show sends resumed again.
        tx().hide(f).commitNow();
        assertEquals("AppLifecycleState.inactive", lifecycle());
        assertNotNull(RouterUtils.getSnapshotDrawable());
        tx().show(f).commitNow();
        assertEquals("AppLifecycleState.resumed", lifecycle());
        // Removing the fragment clears its manager, deallocates its page and detaches the engine.
        tx().remove(f).commitNow();
        assertNull(f.getManager());
        assertEquals("willDeallocPageContainer", lastCall("flutter_boost").method);
        assertFalse(JDFRouter.getInstance().engineProvider().getActivityControlSurface().isAttached());
    }

    @Test
    public void snapshotSplashShownOnceWhenEnabled() {
        JDFRouter.getInstance().getSettings().setSnapshotEnable(true).setSnapshotShowOnce(true);
        // No snapshot exists yet, so the first fragment gets no splash child.
        JDFlutterFragment first = add("/a", null);
        assertEquals(0, ((ViewGroup) first.getView()).getChildCount());
        shadowOf(Looper.getMainLooper()).idle();
        // Hiding the laid-out fragment makes a snapshot, which the next fragment shows as a FIT_XY
        // ImageView; with show-once, the third gets none.
        tx().hide(first).commitNow();
        ImageView splash = (ImageView) ((ViewGroup) add("/b", null).getView()).getChildAt(0);
        assertEquals(ImageView.ScaleType.FIT_XY, splash.getScaleType());
        assertEquals(0, ((ViewGroup) add("/c", null).getView()).getChildCount());
    }

    @Test
    public void backStackRoundTripDeallocsEveryPageAndDetachesWithHost() {
        add("/a", null);
        // Replace with back stack deallocates /a and opens /b; popping reopens /a and deallocates
        // /b; destroying the host then deallocates /a.
        tx().replace(android.R.id.content, (JDFlutterFragment) JDFRouter.getInstance().getFragment("/b", null)).addToBackStack(null).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().popBackStackImmediate();
        controller.pause().stop().destroy();
        List<String> calls = new ArrayList<>();
        for (MethodCall c : FlutterHost.dart().received("flutter_boost")) {
            // Dropping the PageContainer suffix turns each call into e.g. didInit:/a.
            calls.add(c.method.replace("PageContainer", "") + ":" + c.argument("pageName"));
        }
        assertEquals(Arrays.asList("didInit:/a", "didInit:/b", "willDealloc:/a", "didInit:/a", "willDealloc:/b",
                "willDealloc:/a"), calls);
        assertFalse(JDFRouter.getInstance().engineProvider().getActivityControlSurface().isAttached());
    }

    @Test
    public void hiddenTabLeavesEngineToShownTabAcrossStopAndResume() {
        JDFlutterFragment home = add("/home", null);
        shadowOf(Looper.getMainLooper()).idle();
        JDFlutterFragment mine = (JDFlutterFragment) JDFRouter.getInstance().getFragment("/mine", null);
        // mine is added and hidden in one transaction, so it is never laid out.
        tx().add(android.R.id.content, mine).hide(mine).commitNow();
        // After the host stops and starts again, the engine must stay with the shown tab rather
        // than the hidden one.
        controller.pause().stop().start().resume();
        // the engine still shows home (laid out): hiding it snapshots home, not the never laid out hidden tab
        tx().hide(home).commitNow();
        assertNotNull(RouterUtils.getSnapshotDrawable());
    }
}
