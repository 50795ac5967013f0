/*
 * Shared logic behind Flutter page containers. It obtains the engine from its Host in onAttach and
 * builds the XFlutterView in createFlutterView. A static field tracks which delegate currently
 * holds the engine, since one engine serves several containers. Lifecycle calls from the host go
 * to the engine's lifecycle, navigation, system and activity channels. The expected order is
 * onAttach, then createFlutterView, then lifecycle calls, and finally onDetach or release.
 */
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
    /**
     * True from attachToEngine until the first onDetach. It guards onDetach, so that method does
     * its work only once even though release calls it again.
     */
    private boolean attached;
    /** 引擎由多个容器共用: 当前接着引擎的 delegate.*/
    private static RouterActivityAndFragmentDelegate current;

    public RouterActivityAndFragmentDelegate(Host host) {
        this.host = host;
    }

    /** 取得引擎, 按需接到宿主 Activity, 取得 platform plugin 并让宿主配置引擎.*/
    public void onAttach() {
        flutterEngine = host.provideFlutterEngine(host.getContext());
        if (flutterEngine == null) {
            // 宿主 Activity 建在 FlutterBoost 配置之前, 引擎还没启动 (它等下一个 Activity): 现在启动.
            JDFRouter.getInstance().doInitFlutter();
            flutterEngine = host.provideFlutterEngine(host.getContext());
        }
        platformPlugin = host.providePlatformPlugin(flutterEngine);
        // Attachment happens before configureFlutterEngine, so the host configures an engine
        // already bound to its Activity when it asked for that.
        attachToEngine();
        host.configureFlutterEngine(flutterEngine);
    }

    /** 把引擎的 Activity, platform plugin 与已有的 view 接到本容器 (onResume 重新接上时也算 attached).*/
    private void attachToEngine() {
        if (host.shouldAttachEngineToActivity()) {
            flutterEngine.getActivityControlSurface().attachToActivity(host.getActivity(), host.getLifecycle());
        }
        if (platformPlugin != null) {
            platformPlugin.attachToActivity(host.getActivity());
        }
        // Null on the first attach from onAttach, because the view is built later in
        // createFlutterView; set when re-attaching from onResume.
        if (flutterView != null) {
            flutterView.attachToFlutterEngine(flutterEngine);
        }
        current = this;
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
            // The splash view stays on top of the Flutter view until the splash screen reports its
            // transition is done, and is then removed.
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
        // The unique id is this delegate's identity hash as a string, so the init and dealloc
        // notices for one container carry the same id.
        args.put("uniqueId", String.valueOf(System.identityHashCode(this)));
        channel.invokeMethod(method, args);
    }

    /** 关闭 Activity, map 作为结果 (JDFRouter.getResultMap 读取).*/
    public void finishContainer(Map<String, Object> map) {
        Activity activity = host.getActivity();
        // The map is copied, with null becoming an empty map, so later changes by the caller do
        // not affect the result; RESULT_OK is always used.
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

    public void onStart() {
    }

    public void onResume() {
        // 其间别的容器接过引擎 (打开又关闭了另一页面), 回到本容器时重新接上.
        if (current != this) {
            // Example: page A opens page B, and B's onAttach makes B current. When B closes and A
            // resumes, current is not A, so A re-attaches the engine, platform plugin and view
            // before reporting resumed.
            attachToEngine();
        }
        flutterEngine.getLifecycleChannel().appIsResumed();
    }

    public void onPostResume() {
    }

    /** 暂停/停止只在本容器接着引擎时告知 Flutter: 打开的下一页面已接上并 resumed 时, 上一页面的 onStop 不能让它停下.*/
    public void onPause() {
        if (current == this) {
            flutterEngine.getLifecycleChannel().appIsInactive();
        }
    }

    public void onStop() {
        if (current == this) {
            flutterEngine.getLifecycleChannel().appIsPaused();
        }
    }

    public void onBackPressed() {
        // Back is always handed to Flutter as a route pop. Closing the container is left to the
        // Flutter side, which can exit through the platform channel handled by XPlatformPlugin.
        flutterEngine.getNavigationChannel().popRoute();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onNewIntent(Intent intent) {
        flutterEngine.getActivityControlSurface().onNewIntent(intent);
    }

    public void onUserLeaveHint() {
        flutterEngine.getActivityControlSurface().onUserLeaveHint();
    }

    public void onTrimMemory(int level) {
        // Only the running-low level sends a warning; every other trim level is ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            flutterEngine.getSystemChannel().sendMemoryPressureWarning();
        }
    }

    public void onLowMemory() {
        flutterEngine.getSystemChannel().sendMemoryPressureWarning();
    }

    public void onDestroyView() {
        // Only the holder detaches its view, so a container that has lost the engine does not
        // touch the view now attached to it.
        if (flutterView != null && current == this) {
            flutterView.detachFromFlutterEngine();
        }
    }

    /** 从 Activity 上解除 (只做一次, 且只在本容器接着引擎时), 告知 Flutter 容器关闭.*/
    public void onDetach() {
        if (!attached) {
            return;
        }
        attached = false;
        // 只解除本容器接着的; 别的容器已接上时不动它.
        if (current == this) {
            current = null;
            if (host.shouldAttachEngineToActivity()) {
                flutterEngine.getActivityControlSurface().detachFromActivity();
            }
            if (platformPlugin != null) {
                platformPlugin.detachActivity();
            }
        }
        // Runs for every container, holder or not, followed by the dealloc notice with the same
        // uniqueId as the init notice.
        host.cleanUpFlutterEngine(flutterEngine);
        notifyContainer("willDeallocPageContainer");
    }

    public void release() {
        // Detaches first, which does nothing if onDetach already ran, then drops all references;
        // the delegate cannot be used afterwards.
        onDetach();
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
