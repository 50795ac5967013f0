package com.belneza.jdf_router_plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AliasActivity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;

import com.belneza.jdf_container_plugin.components.router.api.JDFRouterHelper;
import com.belneza.jdf_container_plugin.components.router.internal.IJDFRouterOpenIntercept;
import com.belneza.jdf_container_plugin.components.router.internal.IJDFRouterPageIntercept;
import com.belneza.jdf_container_plugin.container.JDFContainer;
import com.belneza.jdf_router_plugin.container.JDFRouterModule;
import com.belneza.jdf_router_plugin.container.JDFRouterSettings;
import com.belneza.jdf_router_plugin.viewcontroller.JDFlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class JDFRouterTest {
    private static final String NATIVE = JDFRouterChannelHandler.ROUTER_MODULE_NAME_NATIVE;
    private static final String DART = JDFRouterChannelHandler.ROUTER_MODULE_NAME_FLUTTER;
    private Application app;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        FlutterHost.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private JDFRouter ready() {
        JDFRouter.init(app);
        JDFRouter.getInstance().doInitFlutter();
        FlutterHost.sayReady();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        return JDFRouter.getInstance();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** "Class url params backgroundMode" of a started page. */
    private static String page(Intent i) {
        String c = i.getComponent().getClassName();
        JDFRouterHelper.SerializableMap p = (JDFRouterHelper.SerializableMap) i.getSerializableExtra("params");
        return c.substring(c.lastIndexOf('.') + 1) + " " + i.getStringExtra("url") + " " + p.getMap() + " "
                + i.getStringExtra("background_mode");
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void initFormsSecondInitAndReadyListenerOnce() {
        int[] heard = new int[2];
        JDFRouter.init(app);
        JDFRouterSettings defaults = JDFRouter.getInstance().getSettings();
        assertTrue(JDFContainer.getComponent("jdrouter") instanceof JDFRouterModule);
        JDFRouter.init(app, () -> heard[0]++);
        assertSame(defaults, JDFRouter.getInstance().getSettings());
        JDFRouterSettings mine = new JDFRouterSettings(app);
        JDFRouter.init(mine, () -> heard[1]++);
        assertSame(mine, JDFRouter.getInstance().getSettings());
        JDFRouter.getInstance().doInitFlutter();
        assertFalse(JDFRouterPluginImpl.getInstance().isReady());
        FlutterHost.sayReady();
        FlutterHost.sayReady();
        assertTrue(JDFRouterPluginImpl.getInstance().isReady());
        assertArrayEquals(new int[] {0, 1}, heard);
    }

    @Test
    public void addNativeRouteBothFormsAndUpdateTellFlutter() {
        JDFRouter router = ready();
        router.addNativeRoute("scan", Activity.class).addNativeRoute("scan", ListActivity.class);
        assertEquals("addRouteOfNative={route=scan}", FlutterHost.last(DART));
        assertEquals(ListActivity.class, router.getSettings().getNativeActivityClassMap().get("scan"));
        IJDFRouterPageIntercept first = to(Activity.class);
        router.addNativeRoute("pay", first);
        router.addNativeRoute("pay", to(ListActivity.class));
        assertSame(first, router.getSettings().getPageInterceptMap().get("pay"));
        assertEquals(3, FlutterHost.dart().received(DART).size());
        router.updateNativeRoute();
        assertEquals("setNativeRoutes={routeList=[pay, scan]}", FlutterHost.last(DART));
    }

    @Test
    public void flutterNormalRoutesThenOpenPageOpensFlutterContainer() {
        JDFRouter router = ready();
        FlutterHost.call(NATIVE, "addFlutterNormalRoutes", map("routes", Arrays.asList("order", "cart")));
        assertEquals(Arrays.asList("order", "cart"), router.getSettings().getFlutterNormalRoutes());
        assertTrue(router.openPage(host, "cart?id=9", map("id", 9)));
        assertEquals("JDFlutterActivity cart {id=9} opaque", page(next()));
    }

    @Test
    public void openPageBeforeReadyOpensOnceFlutterSaysReady() throws Exception {
        JDFRouter.init(app);
        JDFRouter router = JDFRouter.getInstance();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        Object[] result = new Object[1];
        assertFalse(router.openPage(host, "/", map("k", "v"), 0, ok -> result[0] = ok));
        assertNotNull(router.engineProvider());
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result[0]);
        assertNull(next());
        FlutterHost.sayReady();
        for (int i = 0; i < 200 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, result[0]);
        assertEquals("JDFlutterActivity / {k=v} opaque", page(next()));
        assertNull(next());
    }

    @Test
    public void openInterceptsInOrderThenDowngradeListener() {
        JDFRouter router = ready();
        List<String> asked = new ArrayList<>();
        router.getSettings().setAllInterceptList(Arrays.asList(null, open(null, true, asked),
                open("", true, asked), open("a", false, asked), open("b", true, asked), open("c", true, asked)));
        router.setDowngradeListener((c, route, p, code) -> asked.add("down " + route) && route.equals("old"));
        assertTrue(router.openPage(host, "old"));
        assertEquals(Arrays.asList("a", "b"), asked);
        router.getSettings().setAllInterceptList(null);
        assertTrue(router.openPage(host, "old"));
        assertEquals("down old", asked.get(2));
        assertNull(next());
    }

    @Test
    public void homeWebviewDefaultRoutesOpenFlutterContainer() {
        JDFRouter.init(new JDFRouterSettings(app).setFlutterWebviewRoute("web").setFlutterDefaultRoute("404"));
        JDFRouter router = ready().setBackgroundMode(JDFRouter.BackgroundMode.transparent);
        assertTrue(router.openPage(host, map("a", 1)));
        assertEquals("JDFlutterActivity / {a=1} transparent", page(next()));
        assertTrue(router.openPage(host, "web?u=x"));
        assertEquals("JDFlutterActivity web {} transparent", page(next()));
        assertTrue(router.openPage(host, "404", map("b", 2)));
        assertEquals("JDFlutterActivity 404 {b=2} transparent", page(next()));
    }

    @Test
    public void nativeRoutesAndUnknownRoutes() {
        JDFRouter router = ready();
        router.addNativeRoute("pay", to(ListActivity.class));
        router.addNativeRoute("scan", Activity.class);
        router.getSettings().setNativeDefaultActivityClass(AliasActivity.class);
        assertTrue(router.openPage(host, "pay?o=1", map("sum", 5)));
        assertEquals("ListActivity pay?o=1 {sum=5, via=pay} null", page(next()));
        assertTrue(router.openPage(host, "scan", map("m", "qr")));
        assertEquals("Activity scan {m=qr} null", page(next()));
        assertFalse(router.openPage(host, "nowhere?x=1", map("p", 2)));
        assertEquals("JDFlutterActivity  {p=2} opaque", page(next()));
        router.getSettings().setFlutterDefaultRoute("404");
        assertFalse(router.openPage(host, "nowhere"));
        assertEquals("JDFlutterActivity 404 {} opaque", page(next()));
        router.useNativeOnFailure();
        assertFalse(router.openPage(host, "nowhere?x=1", map("p", 2)));
        assertEquals("AliasActivity nowhere?x=1 {p=2} null", page(next()));
    }

    @Test
    public void openPageFromApplicationContextStartsInNewTask() {
        JDFRouter router = ready();
        router.addNativeRoute("scan", Activity.class);
        assertTrue(router.openPage(app, "scan", map("m", 1), 4));
        Intent started = next();
        assertEquals("Activity scan {m=1} null", page(started));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void flutterBoostOpenPageFromLauncherStartsForResult() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(JDFlutterActivity.class, launch).setup().get();
        JDFRouter.getInstance().addNativeRoute("scan", Activity.class);
        FlutterHost.sayReady();
        FlutterHost.call("flutter_boost", "openPage",
                map("url", "scan?from=home", "urlParams", map("k", "v"), "requestCode", 7, "exts", map()));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals("Activity scan?from=home {k=v} null", page(started.intent));
    }

    @Test
    public void removeFlutterRouteSendsBareRoute() {
        JDFRouter router = ready();
        router.removeFlutterRoute("detail?id=3");
        assertEquals("removeFlutterRoute={route=detail}", FlutterHost.last(DART));
        router.removeFlutterRoute();
        assertEquals("removeFlutterRoute={route=null}", FlutterHost.last(DART));
    }

    @Test
    public void setResultThenGetResultMap() {
        JDFRouter.init(app);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, Object> result = new HashMap<>(map("paid", true));
        JDFRouter.getInstance().setResult(page, Activity.RESULT_OK, result);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(result, JDFRouter.getInstance().getResultMap(shadowOf(page).getResultIntent()));
        assertNull(JDFRouter.getInstance().getResultMap(null));
    }

    @Test
    public void pluginRegistersRouterHandlerOnlyAfterInit() {
        DartExecutor dart = new FlutterEngine(app).getDartExecutor();
        JDFRouterPluginImpl.registerWith(() -> app);
        dart.invokeNative(NATIVE, "flutterReady", null, null);
        assertFalse(JDFRouterPluginImpl.getInstance().isReady());
        JDFRouter.init(app);
        JDFRouterPluginImpl.registerWith(() -> app);
        dart.invokeNative(NATIVE, "flutterReady", null, null);
        assertTrue(JDFRouterPluginImpl.getInstance().isReady());
        JDFRouter.getInstance().doInitFlutter();
        assertNull(FlutterHost.call(NATIVE, "flutterReady", null));
    }

    private static IJDFRouterPageIntercept to(Class cls) {
        return new IJDFRouterPageIntercept() {
            @Override
            public Map interceptParams(String route, Map params) {
                Map m = new HashMap(params);
                m.put("via", route);
                return m;
            }

            @Override
            public Class interceptctivityClass(String route, Map params) {
                return cls;
            }
        };
    }

    private static IJDFRouterOpenIntercept open(String name, boolean wins, List<String> asked) {
        return new IJDFRouterOpenIntercept() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean intercept(android.content.Context c, String route, Map p, int code) {
                asked.add(name);
                return wins;
            }
        };
    }
}
