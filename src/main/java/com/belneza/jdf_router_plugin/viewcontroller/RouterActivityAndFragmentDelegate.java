package com.belneza.jdf_router_plugin.viewcontroller;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.belneza.jdf_router_plugin.JDFRouter;
import com.belneza.jdf_router_plugin.XPlatformPlugin;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.XFlutterView;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.android.SplashScreen;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterShellArgs;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter 页面容器 (Activity 或 Fragment) 的逻辑: 把容器接到 Flutter 引擎上, 并把其生命周期交给引擎.
 * The Flutter side hears of the container on FlutterBoost's channel: "didInitPageContainer" with pageName, params and
 * uniqueId when its view is created, "willDeallocPageContainer" with the same when it goes away.
 */
public class RouterActivityAndFragmentDelegate {
    private Host host;
    private FlutterEngine flutterEngine;
    private XFlutterView flutterView;
    private XPlatformPlugin platformPlugin;
    private boolean attached;

    public RouterActivityAndFragmentDelegate(Host host) {
        this.host = host;
    }

    /** 取得引擎, 按需接到宿主 Activity, 取得 platform plugin 并让宿主配置引擎.*/
    public void onAttach() {
        flutterEngine = host.provideFlutterEngine(host.getContext());
        if (host.shouldAttachEngineToActivity()) {
            flutterEngine.getActivityControlSurface().attachToActivity(host.getActivity(), host.getLifecycle());
        }
        platformPlugin = host.providePlatformPlugin(flutterEngine);
        if (platformPlugin != null) {
            platformPlugin.attachToActivity(host.getActivity());
        }
        host.configureFlutterEngine(flutterEngine);
        attached = true;
    }

    /** 按宿主的渲染与透明模式建 XFlutterView, 有闪屏时盖在上面, 并告知 Flutter 容器的 url 与参数.*/
    public View createFlutterView() {
        flutterView = new XFlutterView(host.getContext(), host.getRenderMode(), host.getTransparencyMode());
        flutterView.attachToFlutterEngine(flutterEngine);
        SplashScreen splashScreen = host.provideSplashScreen();
        if (splashScreen != null) {
            final View splashView = splashScreen.createSplashView(host.getContext(), null);
            flutterView.addView(splashView);
            splashScreen.transitionToFlutter(new Runnable() {
                @Override
                public void run() {
                    flutterView.removeView(splashView);
                }
            });
        }
        notifyContainer("didInitPageContainer");
        return flutterView;
    }

    private void notifyContainer(String method) {
        MethodChannel channel = FlutterBoost.instance().channel();
        if (channel == null) {
            return;
        }
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("pageName", host.getContainerUrl());
        args.put("params", host.getContainerUrlParams());
        args.put("uniqueId", String.valueOf(System.identityHashCode(this)));
        channel.invokeMethod(method, args);
    }

    /** 关闭 Activity, map 作为结果 (JDFRouter.getResultMap 读取).*/
    public void finishContainer(Map<String, Object> map) {
        Activity activity = host.getActivity();
        JDFRouter.getInstance().setResult(activity, Activity.RESULT_OK,
                map == null ? new HashMap<String, Object>() : new HashMap<String, Object>(map));
        activity.finish();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public XFlutterView getFlutterView() {
        return flutterView;
    }

    public void onStart2() {
    }

    public void onResume2() {
        flutterEngine.getLifecycleChannel().appIsResumed();
    }

    public void onPostResume2() {
    }

    public void onPause2() {
        flutterEngine.getLifecycleChannel().appIsInactive();
    }

    public void onStop2() {
        flutterEngine.getLifecycleChannel().appIsPaused();
    }

    public void onBackPressed() {
        flutterEngine.getNavigationChannel().popRoute();
    }

    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult2(int requestCode, String[] permissions, int[] grantResults) {
        flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onNewIntent2(Intent intent) {
        flutterEngine.getActivityControlSurface().onNewIntent(intent);
    }

    public void onUserLeaveHint2() {
        flutterEngine.getActivityControlSurface().onUserLeaveHint();
    }

    public void onTrimMemory2(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            flutterEngine.getSystemChannel().sendMemoryPressureWarning();
        }
    }

    public void onLowMemory2() {
        flutterEngine.getSystemChannel().sendMemoryPressureWarning();
    }

    public void onDestroyView2() {
        if (flutterView != null) {
            flutterView.detachFromFlutterEngine();
        }
    }

    /** 从 Activity 上解除 (只做一次), 告知 Flutter 容器关闭.*/
    public void onDetach2() {
        if (!attached) {
            return;
        }
        attached = false;
        if (host.shouldAttachEngineToActivity()) {
            flutterEngine.getActivityControlSurface().detachFromActivity();
        }
        if (platformPlugin != null) {
            platformPlugin.detachActivity();
        }
        host.cleanUpFlutterEngine(flutterEngine);
        notifyContainer("willDeallocPageContainer");
    }

    public void release() {
        onDetach2();
        host = null;
        flutterEngine = null;
        flutterView = null;
        platformPlugin = null;
    }

    /** 容器 (Activity 或 Fragment 的 manager) 提供给 delegate 的内容.*/
    public interface Host {
        Activity getActivity();

        Context getContext();

        Lifecycle getLifecycle();

        void configureFlutterEngine(FlutterEngine flutterEngine);

        void cleanUpFlutterEngine(FlutterEngine flutterEngine);

        SplashScreen provideSplashScreen();

        FlutterShellArgs getFlutterShellArgs();

        String getContainerUrl();

        Map getContainerUrlParams();

        boolean shouldAttachEngineToActivity();

        FlutterEngine provideFlutterEngine(Context context);

        XPlatformPlugin providePlatformPlugin(FlutterEngine engine);

        FlutterView.RenderMode getRenderMode();

        FlutterView.TransparencyMode getTransparencyMode();
    }
}
