/*
 * Mutable configuration for the router, built with chained setters that each return the same
 * instance. It holds route lists and maps, the classes used as Flutter containers, and the splash
 * and snapshot options. Getters return the stored references as given. Fields left unset stay
 * null, false or their initial defaults.
 */
package com.belneza.jdf_router_plugin.container;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.Fragment;

import com.belneza.jdf_container_plugin.components.router.internal.IJDFRouterOpenIntercept;
import com.belneza.jdf_container_plugin.components.router.internal.IJDFRouterPageIntercept;
import com.belneza.jdf_router_plugin.viewcontroller.JDFlutterActivity;
import com.belneza.jdf_router_plugin.viewcontroller.JDFlutterFragment;

import java.util.List;
import java.util.Map;

/**
 * Router 配置: 路由表, 容器类, 闪屏与快照.
 * */
public class JDFRouterSettings {
    /**
     * Fixed at construction; this is the only field without a setter.
     */
    private final Application application;
    /**
     * Routes declared as Flutter pages; null until set, and replaced rather than merged by the
     * setter.
     */
    private List<String> flutterNormalRoutes;
    /**
     * Mapping from route to native Activity class; null until set.
     */
    private Map<String, Class> nativeActivityClassMap;
    /**
     * Per-route page interceptors keyed by route; null until set.
     */
    private Map<String, IJDFRouterPageIntercept> pageInterceptMap;
    /**
     * Interceptors for all page opens, kept in the order of the given list.
     */
    private List<IJDFRouterOpenIntercept> allInterceptList;
    /** Flutter 的初始路由.*/
    private String flutterHomeRoute = "/";
    /**
     * The webview and default Flutter routes have no initial value and stay null unless set.
     */
    private String flutterWebviewRoute;
    private String flutterDefaultRoute;
    /**
     * Native Activity class with no default; null unless set.
     */
    private Class nativeDefaultActivityClass;
    /**
     * Defaults to the library's own container classes; the setters can substitute custom classes.
     */
    private Class<? extends Activity> customFlutterActivity = JDFlutterActivity.class;
    private Class<? extends Fragment> customFlutterFragment = JDFlutterFragment.class;
    /**
     * The splash and snapshot flags default to false, and both show times default to 300.
     */
    private boolean splashShowOnce;
    private long splashShowTime = 300L;
    private boolean snapshotEnable;
    private long snapshotShowTime = 300L;
    private boolean snapshotShowOnce;

    public JDFRouterSettings(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public List<String> getFlutterNormalRoutes() {
        return flutterNormalRoutes;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through the
     * getter.
     */
    public JDFRouterSettings setFlutterNormalRoutes(List<String> flutterNormalRoutes) {
        this.flutterNormalRoutes = flutterNormalRoutes;
        return this;
    }

    public Map<String, Class> getNativeActivityClassMap() {
        return nativeActivityClassMap;
    }

    public JDFRouterSettings setNativeActivityClassMap(Map<String, Class> nativeActivityClassMap) {
        this.nativeActivityClassMap = nativeActivityClassMap;
        return this;
    }

    public Map<String, IJDFRouterPageIntercept> getPageInterceptMap() {
        return pageInterceptMap;
    }

    public JDFRouterSettings setPageInterceptMap(Map<String, IJDFRouterPageIntercept> pageInterceptMap) {
        this.pageInterceptMap = pageInterceptMap;
        return this;
    }

    public List<IJDFRouterOpenIntercept> getAllInterceptList() {
        return allInterceptList;
    }

    public JDFRouterSettings setAllInterceptList(List<IJDFRouterOpenIntercept> allInterceptList) {
        this.allInterceptList = allInterceptList;
        return this;
    }

    public String getFlutterHomeRoute() {
        return flutterHomeRoute;
    }

    /**
     * Replaces the default "/" home route; passing null leaves no home route.
     */
    public JDFRouterSettings setFlutterHomeRoute(String flutterHomeRoute) {
        this.flutterHomeRoute = flutterHomeRoute;
        return this;
    }

    public String getFlutterWebviewRoute() {
        return flutterWebviewRoute;
    }

    public JDFRouterSettings setFlutterWebviewRoute(String flutterWebviewRoute) {
        this.flutterWebviewRoute = flutterWebviewRoute;
        return this;
    }

    public String getFlutterDefaultRoute() {
        return flutterDefaultRoute;
    }

    public JDFRouterSettings setFlutterDefaultRoute(String flutterDefaultRoute) {
        this.flutterDefaultRoute = flutterDefaultRoute;
        return this;
    }

    public Class getNativeDefaultActivityClass() {
        return nativeDefaultActivityClass;
    }

    public JDFRouterSettings setNativeDefaultActivityClass(Class nativeDefaultActivityClass) {
        this.nativeDefaultActivityClass = nativeDefaultActivityClass;
        return this;
    }

    public Class<? extends Activity> getCustomFlutterActivity() {
        return customFlutterActivity;
    }

    /**
     * Typed as any Activity subclass, so the compiler does not require it to extend
     * JDFlutterActivity.
     */
    public JDFRouterSettings setCustomFlutterActivity(Class<? extends Activity> customFlutterActivity) {
        this.customFlutterActivity = customFlutterActivity;
        return this;
    }

    public Class<? extends Fragment> getCustomFlutterFragment() {
        return customFlutterFragment;
    }

    /**
     * Likewise accepts any Fragment subclass, not only JDFlutterFragment.
     */
    public JDFRouterSettings setCustomFlutterFragment(Class<? extends Fragment> customFlutterFragment) {
        this.customFlutterFragment = customFlutterFragment;
        return this;
    }

    public boolean splashShowOnce() {
        return splashShowOnce;
    }

    public JDFRouterSettings setSplashShowOnce(boolean splashShowOnce) {
        this.splashShowOnce = splashShowOnce;
        return this;
    }

    public long getSplashShowTime() {
        return splashShowTime;
    }

    /**
     * No range check; zero or negative values are stored as given.
     */
    public JDFRouterSettings setSplashShowTime(long splashShowTime) {
        this.splashShowTime = splashShowTime;
        return this;
    }

    public boolean isSnapshotEnable() {
        return snapshotEnable;
    }

    public JDFRouterSettings setSnapshotEnable(boolean snapshotEnable) {
        this.snapshotEnable = snapshotEnable;
        return this;
    }

    public long getSnapshotShowTime() {
        return snapshotShowTime;
    }

    /**
     * No range check here either.
     */
    public JDFRouterSettings setSnapshotShowTime(long snapshotShowTime) {
        this.snapshotShowTime = snapshotShowTime;
        return this;
    }

    public boolean isSnapshotShowOnce() {
        return snapshotShowOnce;
    }

    public JDFRouterSettings setSnapshotShowOnce(boolean snapshotShowOnce) {
        this.snapshotShowOnce = snapshotShowOnce;
        return this;
    }
}
