/*
 * Routes page opens to Flutter containers or native activities from one place, through a
 * process-wide instance created by init. init first sets up the container and registers the
 * "jdrouter" component, then stores the settings. Until Flutter reports ready, openPage starts the
 * engine and defers itself. Once Flutter is ready, each open passes through the intercept list and
 * the downgrade listener, then through route tables in a fixed order, and ends in a Flutter or
 * native fallback. Native route changes are pushed to Flutter through JDFRouterChannelHandler, and
 * FlutterBoost is configured the first time an engine or fragment is needed.
 */
package com.belneza.jdf_router_plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.Platform;
import com.idlefish.flutterboost.interfaces.INativeRouter;
import com.belneza.jdf_container_plugin.components.router.api.JDFRouterHelper;
import com.belneza.jdf_container_plugin.components.router.internal.IJDFRouterDowngradeListener;
import com.belneza.jdf_container_plugin.components.router.internal.IJDFRouterOpenIntercept;
import com.belneza.jdf_container_plugin.components.router.internal.IJDFRouterPageIntercept;
import com.belneza.jdf_container_plugin.components.router.internal.IJDFRouterReadyListener;
import com.belneza.jdf_container_plugin.container.IJDFContainerLifeCycle;
import com.belneza.jdf_container_plugin.container.JDFContainer;
import com.belneza.jdf_router_plugin.container.JDFRouterModule;
import com.belneza.jdf_router_plugin.container.JDFRouterSettings;
import com.belneza.jdf_router_plugin.viewcontroller.JDFlutterActivityManager;
import com.belneza.jdf_router_plugin.viewcontroller.JDFlutterFragmentManager;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JDFRouter {
    private static volatile JDFRouter instance;
    private Application application;
    private Context context;
    private JDFRouterSettings settings;
    private IJDFRouterDowngradeListener downgradeListener;
    /**
     * Static, so a listener given to init survives instance creation; notifyReady calls it at most
     * once and then clears it.
     */
    private static IJDFRouterReadyListener readyListener;
    /**
     * Chooses the fallback for unknown routes: false opens a Flutter default page, and true opens
     * the native default activity.
     */
    private boolean nativeOnFailure = false;
    private BackgroundMode backgroundMode = BackgroundMode.opaque;
    /**
     * Set at the start of initFlutterBoost so that doInitFlutter and getFragment configure
     * FlutterBoost only once.
     */
    private boolean boostInitialized = false;

    private JDFRouter(JDFRouterSettings settings) {
        this.settings = settings;
        this.application = settings.getApplication();
        this.context = application.getApplicationContext();
    }

    /** 容器背景模式.*/
    public enum BackgroundMode {
        /** 不透明的.*/
        opaque,
        /** 透明的.*/
        transparent,
    }

    // 启动 Intent, Activity 时带 requestCode.
    private void startIntent(Context context, int requestCode, Intent intent) {
        // With an Activity, the requestCode comes back to its onActivityResult. Any other context
        // cannot receive results and needs FLAG_ACTIVITY_NEW_TASK, because it has no task of its
        // own.
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private BackgroundMode resolveBackgroundMode() {
        // Returns the configured mode, or opaque when setBackgroundMode was given null.
        if (backgroundMode == BackgroundMode.opaque) {
            return BackgroundMode.opaque;
        }
        if (backgroundMode == BackgroundMode.transparent) {
            return BackgroundMode.transparent;
        }
        return BackgroundMode.opaque;
    }

    private void initFlutterBoost() {
        boostInitialized = true;
        // Page opens requested by FlutterBoost come back into openPage, so they pass the same
        // intercepts and route tables; exts is not forwarded.
        final INativeRouter _router = new INativeRouter(){
            @Override
            public void openContainer(Context context, String url, Map<String, Object> urlParams, int requestCode, Map<String, Object> exts) {
                openPage(context, url, urlParams, requestCode);
            }
        };

        FlutterBoost.BoostLifecycleListener _lifecycleListener = new FlutterBoost.BoostLifecycleListener() {
            @Override
            public void beforeCreateEngine() {

            }

            @Override
            public void onEngineCreated() {

            }

            @Override
            public void onPluginsRegistered() {

            }

            @Override
            public void onEngineDestroy() {

            }
        };

        // The engine starts once any activity has been created, and it renders to a texture with
        // debug turned off.
        Platform _platform = new FlutterBoost.ConfigBuilder(getApplication(), _router)
                .isDebug(false)
                .whenEngineStart(FlutterBoost.ConfigBuilder.ANY_ACTIVITY_CREATED)
                .renderMode(FlutterView.RenderMode.texture)
                .lifecycleListener(_lifecycleListener)
                .build();
        FlutterBoost.instance().init(_platform);
    }

    /** 获取单例.*/
    public static JDFRouter getInstance() {
        // Null until one of the init overloads has run.
        return instance;
    }

    /** 初始化.*/
    public static void init(Context application) {
        init(application, null);
    }

    /** 初始化.*/
    public static void init(Context context, IJDFRouterReadyListener readyListener) {
        // A repeat init with a Context keeps the existing settings and only replaces the ready
        // listener.
        if (isInited()) {
            JDFRouter.readyListener = readyListener;
            return;
        }

        Context appContext = context.getApplicationContext();

        // Default settings turn splash show-once, snapshots and snapshot show-once off, with a
        // show time of 300. The Context's application context must be an Application, or the cast
        // fails.
        JDFRouterSettings settings = new JDFRouterSettings((Application) appContext)
                .setSplashShowOnce(false)
                .setSnapshotShowTime(300L)
                .setSnapshotEnable(false)
                .setSnapshotShowOnce(false)
                .setSnapshotShowTime(300L)
                ;
        init(settings, readyListener);
    }

    /** 初始化.*/
    public static void init(JDFRouterSettings settings) {
        init(settings, null);
    }

    /** 初始化.*/
    public static void init(JDFRouterSettings settings, IJDFRouterReadyListener listener) {
        // A repeat init with settings swaps them on the existing instance; the container and
        // component steps run only the first time.
        if (isInited()) {
            instance.settings = settings;
        } else {
            // 1. 若主 Container 没有初始化，则先初始化.
            if (JDFContainer.getApplicationContext() == null) {
                JDFContainer.initContainer(settings.getApplication(), new IJDFContainerLifeCycle() {
                    @Override
                    public void onRegister() {
                        Log.i("JDFRouter", "--> onRegister()");
                    }
                });
            }

            // 2. 注册 Router 组件.
            if (JDFContainer.getComponent("jdrouter") == null) {
                JDFContainer.registerComponent("jdrouter", new JDFRouterModule());
            }

            // 3. 初始化单例.
            instance = new JDFRouter(settings);
        }

        // 4. Ready listener.
        readyListener = listener;
    }

    /** 是否已初始化.*/
    public static boolean isInited() {
        return instance != null;
    }

    /** 添加 Normal Routes.*/
    JDFRouter addFlutterNormalRoutes(List<String> normalRoutes) {
        // Appends to any routes already set; duplicates are kept.
        List<String> oldList = settings.getFlutterNormalRoutes();
        if (oldList == null) {
            oldList = new ArrayList<String>();
        } 
        oldList.addAll(normalRoutes);
        settings.setFlutterNormalRoutes(oldList);
        return this;
    }

    /** 添加 Route 映射到 Activity Class.*/
    public JDFRouter addNativeRoute(String route, Class activityClass) {
        // Replaces any earlier class for the same route, and tells Flutter about the route on
        // every call.
        Map<String, Class> map = settings.getNativeActivityClassMap();
        if (map == null) {
            map = new HashMap<String, Class>();
        }
        map.put(route, activityClass);
        settings.setNativeActivityClassMap(map);

        // 通知 Flutter.
        Map argsMap = new HashMap();
        argsMap.put("route", route);
        JDFRouterChannelHandler.callFlutterMethod("addRouteOfNative", argsMap);

        return this;
    }

    /** 添加 Route 映射到 Native 方法.*/
    public void addNativeRoute(String route, IJDFRouterPageIntercept intercept) {
        Map<String, IJDFRouterPageIntercept> map = settings.getPageInterceptMap();
        if (map == null) {
            map = new HashMap<String, IJDFRouterPageIntercept>();
        }
        // The first registration wins: a repeat for the same route is ignored and Flutter is not
        // told again.
        boolean exist = map.containsKey(route);
        if (exist) {
            return;
        }
        map.put(route, intercept);
        settings.setPageInterceptMap(map);

        // 通知 Flutter.
        Map argsMap = new HashMap();
        argsMap.put("route", route);
        JDFRouterChannelHandler.callFlutterMethod("addRouteOfNative", argsMap);
    }

    // ==================== Notify Ready ====================
    void notifyReady() {
        // One-shot: because the listener is cleared after the call, a second notifyReady does
        // nothing until init supplies a new listener.
        if (readyListener != null) {
            readyListener.onReady();
            readyListener = null;
        }
    }
    // ==================== Notify Ready End ====================

    // ==================== INIT Flutter =======================
    public boolean doInitFlutter() {
        // Always returns true. When an engine already exists nothing else runs; otherwise
        // FlutterBoost is configured if needed and asked to start the engine.
        FlutterEngine engine = engineProvider();
        if (engine != null) {
            return true;
        }
        if (!boostInitialized) {
            initFlutterBoost();
        }
        FlutterBoost.instance().doInitialFlutter();
        return true;
    }

    /**
     * Flutter 引擎.
     * */
    public FlutterEngine engineProvider() {
        return FlutterBoost.instance().engineProvider();
    }
    // ==================== INIT Flutter End =======================

    // ======================== Open Page =========================
    /**
     * 打开页面.
     * */
    public boolean openPage(Context context) {
        // The shorter overloads fill in the home route, empty params and request code 0. Only the
        // five-argument form takes a callback, and these pass null.
        return openPage(context, settings.getFlutterHomeRoute(), new HashMap(), 0);
    }

    /**
     * 打开页面.
     * */
    public boolean openPage(Context context, String route) {
        return openPage(context, route, new HashMap(), 0);
    }

    /**
     * 打开页面.
     * */
    public boolean openPage(Context context, String route, int requestCode) {
        return openPage(context, route, new HashMap(), requestCode);
    }

    /**
     * 打开页面.
     * */
    public boolean openPage(Context context, String route, Map urlParams) {
        return openPage(context, route, urlParams, 0);
    }

    /**
     * 打开页面.
     * */
    public boolean openPage(Context context, String route, Map urlParams, int requestCode) {
        return openPage(context, route, urlParams, requestCode, null);
    }

    /**
     * 打开页面.
     * */
    public boolean openPage(Context context, Map urlParams) {
        return openPage(context, settings.getFlutterHomeRoute(), urlParams, 0);
    }

    /**
     * 打开页面.
     * */
    public boolean openPage(Context context, Map urlParams, int requestCode) {
        return openPage(context, settings.getFlutterHomeRoute(), urlParams, requestCode);
    }

    /**
     * 打开页面.
     * */
    public boolean openPage(final Context context, final String route, final Map urlParams, final int requestCode, final Consumer callback) {
        // 1. Not ready.
        boolean notReady = !JDFRouterPluginImpl.getInstance().isReady();
        // Before Flutter is ready, the engine is started and the same arguments are handed to
        // PendingOpenPageObserver on the main thread after FlutterReadySource emits on an io
        // thread. The call returns false even though the open is only postponed.
        if (notReady) {
            doInitFlutter();

            // 延迟到就绪后再打开.
            Observable.create(new FlutterReadySource(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new PendingOpenPageObserver(this, context, route, urlParams, requestCode, callback));

            Log.i("JDFRouter", "---> Need delay.");
            return false;
        }

        // 2. Check Interceptors.
        // Page interceptor list.
        boolean intercepted = false;
        // Interceptors run in list order. Null ones and ones with an empty name are skipped, and
        // the first that returns true ends the open with true.
        List<IJDFRouterOpenIntercept> allInterceptList = JDFRouter.getInstance().getSettings().getAllInterceptList();
        if (allInterceptList != null) {
            for (int i = 0; i < allInterceptList.size(); i++) {
                IJDFRouterOpenIntercept intercept = allInterceptList.get(i);
                if (intercept == null) {
                    continue;
                }
                String name = intercept.getName();
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                intercepted = intercept.intercept(context, route, urlParams, requestCode);
                if (intercepted) {
                    Log.i("JDFRouter", "---> Intercepted by " + name);
                    break;
                }
            }
        }
        if (intercepted) {
            Log.i("JDFRouter", "---> Intercepted.");
            return true;
        }

        // Global.
        if (getDowngradeListener() != null) {
            // The downgrade listener is asked only when no interceptor claimed the open; a false
            // answer falls through to normal routing.
            boolean success = getDowngradeListener().tryDowngrade(context, route, urlParams, requestCode);

            if (success) {
                Log.i("JDFRouter", "---> Intercepted by open listener.");
                return true;
            }
        }

        // An empty or null route means the home route.
        String _pageName = TextUtils.isEmpty(route) ?  settings.getFlutterHomeRoute() : route;

        // The query is cut off for table lookup only. For "detail?id=3", pageName is "detail";
        // native activities still receive "detail?id=3" as the "url" extra, while Flutter pages
        // get "detail".
        String pageName = _pageName.split("\\?")[0];

        boolean success = false;
        try {
            // The lookup order decides which table wins when a route is in several: home, then
            // webview or default route, then normal Flutter routes, then page intercepts, then
            // native activity classes.
            if (pageName.equals(settings.getFlutterHomeRoute())) {
                final Intent intent =
                            JDFlutterActivityManager.withNewEngine()
                            .url(pageName)
                            .params(urlParams)
                            .backgroundMode(resolveBackgroundMode())
                            .build(context);

                startIntent(context, requestCode, intent);
                success = true;
            } else if (pageName.equals(settings.getFlutterWebviewRoute()) || pageName.equals(settings.getFlutterDefaultRoute())) {
                final Intent intent =
                            JDFlutterActivityManager.withNewEngine()
                                    .url(pageName)
                                    .params(urlParams)
                                    .backgroundMode(resolveBackgroundMode())
                                    .build(context);

                startIntent(context, requestCode, intent);
                success = true;
            } else if (settings.getFlutterNormalRoutes() != null && settings.getFlutterNormalRoutes().contains(pageName)) {
                final Intent intent =
                            JDFlutterActivityManager.withNewEngine()
                                .url(pageName)
                                .params(urlParams)
                                .backgroundMode(resolveBackgroundMode())
                                .build(context);

                startIntent(context, requestCode, intent);
                success = true;
            } else if (settings.getPageInterceptMap() != null && settings.getPageInterceptMap().containsKey(pageName)) {
                IJDFRouterPageIntercept intercept = settings.getPageInterceptMap().get(pageName);
                // The intercept can rewrite the params before it chooses the class. When the class
                // is null, it is logged and nothing starts, yet success is still true because the
                // route matched.
                Map newUrlParams = intercept.interceptParams(pageName, urlParams);
                Class destClass = intercept.interceptctivityClass(pageName, newUrlParams);
                if (destClass == null) {
                    Log.e("JDFRouter", "!!! Not found dest class. !!!");
                } else {
                    // Params travel as a SerializableMap under "params"; an empty one is sent when
                    // the intercept returned null.
                    JDFRouterHelper.SerializableMap serMap = new JDFRouterHelper.SerializableMap();
                    if (newUrlParams != null) {
                        serMap.setMap(newUrlParams);
                    }

                    final Intent intent = new Intent(context, destClass)
                            .putExtra("url", _pageName)
                            .putExtra("params", serMap);

                    startIntent(context, requestCode, intent);
                }
                success = true;
            } else if (settings.getNativeActivityClassMap() != null && settings.getNativeActivityClassMap().containsKey(pageName)) {
                Class classType = settings.getNativeActivityClassMap().get(pageName);

                JDFRouterHelper.SerializableMap serMap = new JDFRouterHelper.SerializableMap();
                serMap.setMap(urlParams);

                final Intent intent = new Intent(context, classType)
                        .putExtra("url", _pageName)
                        .putExtra("params", serMap);

                startIntent(context, requestCode, intent);
                success = true;
            } else {
                Intent intent;
                // For an unmatched route a page is still started, but success is false.
                if (nativeOnFailure) { // Use native
                    Class classType = settings.getNativeDefaultActivityClass();

                    JDFRouterHelper.SerializableMap serMap = new JDFRouterHelper.SerializableMap();
                    serMap.setMap(urlParams);

                    intent  = new Intent(context, classType)
                            .putExtra("url", _pageName)
                            .putExtra("params", serMap);
                } else { // Use flutter.
                    // Without a default route, the Flutter container is built with no url.
                    if (settings.getFlutterDefaultRoute() != null) {
                        intent = JDFlutterActivityManager
                                .withNewEngine()
                                .url(settings.getFlutterDefaultRoute())
                                .params(urlParams)
                                .backgroundMode(resolveBackgroundMode())
                                .build(context);
                    } else {
                        intent = JDFlutterActivityManager
                                    .withNewEngine()
                                    .params(urlParams)
                                    .backgroundMode(resolveBackgroundMode())
                                    .build(context);
                    }
                }

                startIntent(context, requestCode, intent);
                success = false;
            }

        } catch (Throwable t) {
            // Any Throwable from building or starting the intent, such as an activity that cannot
            // be resolved, is logged and reported as false.
            Log.e("JDFRouter", "---> Open failed.", t);
            success = false;
        }

        if (success) {
            Log.i("JDFRouter", "---> Open success!");
        }

        return success;
    }
    // ======================== Open Page End =========================

    // ======================== Remove Page =========================

    /**
     * Remove flutter route.
     * */
    public void removeFlutterRoute() {
        removeFlutterRoute(null);
    }

    /**
     * Remove flutter route.
     * */
    public void removeFlutterRoute(String route) {
        // A null route sends a null "route" value to Flutter; otherwise the query part is removed
        // first.
        String pageName = null;
        if (route != null) {
            pageName = route.split("\\?")[0];
        }

        Map argsMap = new HashMap();
        argsMap.put("route", pageName);

        JDFRouterChannelHandler.callFlutterMethod("removeFlutterRoute", argsMap);
    }

    // ======================== Remove Page End =========================

    // ======================= Get Route List ==========================
    /**
     * Update Native routes to flutter.
     */
    public JDFRouter updateNativeRoute() {
        // Sends the combined list from getNativeRoutes under "routeList".
        List<String> list = JDFRouter.getInstance().getNativeRoutes();
        Map argsMap = new HashMap();
        argsMap.put("routeList", list);
        JDFRouterChannelHandler.callFlutterMethod("setNativeRoutes", argsMap);
        return this;
    }

    /**
     * Get Native routes.
     */
    public List<String> getNativeRoutes() {
        // Intercept routes come first, then activity-class routes. A route present in both maps
        // appears twice, and the order within each part follows its map's key iteration.
        List<String> routeList = new ArrayList<String>();

        {
            Map<String, IJDFRouterPageIntercept> pageInterceptMap = JDFRouter.getInstance().getSettings().getPageInterceptMap();
            Set<String> pageRouteSet = null;
            if (pageInterceptMap != null && pageInterceptMap.size() > 0) {
                pageRouteSet = pageInterceptMap.keySet();
            }
            if (pageRouteSet != null && pageRouteSet.size() > 0) {
                Iterator<String> iter = pageRouteSet.iterator();
                while (iter != null && iter.hasNext()) {
                    String route = iter.next();
                    routeList.add(route);
                }
            }
        }

        {
            Map<String, Class> activityNativeMap = JDFRouter.getInstance().getSettings().getNativeActivityClassMap();
            Set<String> activityNativeSet = null;
            if (activityNativeMap != null && activityNativeMap.size() > 0) {
                activityNativeSet = activityNativeMap.keySet();
            }
            if (activityNativeSet != null && activityNativeSet.size() > 0) {
                Iterator<String> iter = activityNativeSet.iterator();
                while (iter != null && iter.hasNext()) {
                    String route = iter.next();
                    routeList.add(route);
                }
            }
        }

        return routeList;
    }
    // ======================= Get Route List End =======================

    // ======================= Set Result Data from Native ==================
    /**
     * 从返回的 Intent 中取出结果.
     */
    public Map<String, Object> getResultMap(Intent intent) {
        // Uses the same key as setResult, so a result written there is read back here; a missing
        // extra or one that is not a Map gives null.
        final String RESULT_KEY = "_flutter_result_";
        Map<String, Object> resultMap = null;
        if (intent != null) {
            Serializable ser = intent.getSerializableExtra(RESULT_KEY);
            if (ser != null && ser instanceof Map) {
                resultMap = ((HashMap<String, Object>)ser);
            }
        }
        return resultMap;
    }

    /**
     * Activity only.
     */
    public void setResult(Activity activityHandler, int resultCode, HashMap<String, Object> resultMap) {
        final String RESULT_KEY = "_flutter_result_";
        // Does nothing when either argument is null, which leaves the activity's earlier result in
        // place.
        if (activityHandler != null &&  resultMap != null) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_KEY, resultMap);
            activityHandler.setResult(resultCode, intent);
        }
    }
    // ======================= Set Result Data from Native End =====================

    public Application getApplication() {
        return application;
    }

    public Context getContext() {
        return context;
    }

    public IJDFRouterDowngradeListener getDowngradeListener() {
        return downgradeListener;
    }

    public Object getFragment() {
        return getFragment(null, null);
    }

    public Object getFragment(String route) {
        return getFragment(route, null);
    }

    public Object getFragment(String route, Map params) {
        // Configures FlutterBoost on first use; a null route or null params leave the builder's
        // defaults.
        if (!boostInitialized) {
            initFlutterBoost();
        }

        JDFlutterFragmentManager.NewEngineFragmentBuilder builder = new JDFlutterFragmentManager.NewEngineFragmentBuilder();
        if (route != null) {
            builder.url(route);
        }
        if (params != null) {
            builder.params(params);
        }
        return builder.build();
    }

    public JDFRouterSettings getSettings() {
        return settings;
    }

    /**
     * resolveBackgroundMode reads the mode at each open, so a change affects later opens only.
     */
    public JDFRouter setBackgroundMode(BackgroundMode backgroundMode) {
        this.backgroundMode = backgroundMode;
        return this;
    }

    public JDFRouter setDowngradeListener(IJDFRouterDowngradeListener downgradeListener) {
        this.downgradeListener = downgradeListener;
        return this;
    }

    /**
     * Flutter fallback is the default, since nativeOnFailure starts false.
     */
    public JDFRouter useFlutterOnFailure() {
        nativeOnFailure = false;
        return this;
    }

    public JDFRouter useNativeOnFailure() {
        nativeOnFailure = true;
        return this;
    }
}
