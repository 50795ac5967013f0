package com.belneza.jdf_router_plugin.viewcontroller;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.belneza.jdf_router_plugin.JDFRouter;
import com.belneza.jdf_router_plugin.XPlatformPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;

/**
 * 容器的工具方法: 闪屏图, platform plugin, 暂停时的快照.
 * */
public class RouterUtils {
    /** 最近一次暂停时 Flutter 页面的快照.*/
    private static Bitmap snapshot;

    private RouterUtils() { }

    /** Activity meta-data 中 SplashScreenDrawable 指定的 drawable, 没有则为 null.*/
    public static Drawable getSplashScreenDrawable(Activity activity) {
        try {
            ActivityInfo activityInfo = activity.getPackageManager()
                    .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            Bundle metadata = activityInfo.metaData;
            int resId = metadata != null ? metadata.getInt(JDFlutterActivityManager.SPLASH_SCREEN_META_DATA_KEY, 0) : 0;
            return resId != 0 ? activity.getResources().getDrawable(resId, activity.getTheme()) : null;
        } catch (Exception e) {
            Log.e("JDFRouterUtils", "Splash screen not found: " + e);
            return null;
        }
    }

    public static XPlatformPlugin createPlatformPlugin(PlatformChannel platformChannel) {
        return new XPlatformPlugin(platformChannel);
    }

    /** 告知引擎容器已暂停, 并保留其最后一帧.*/
    public static void notifyEnginePause(FlutterEngine engine) {
        if (engine == null) {
            return;
        }
        engine.getLifecycleChannel().appIsInactive();
        Bitmap bitmap = engine.getRenderer().getBitmap();
        if (bitmap != null) {
            snapshot = bitmap;
        }
    }

    /** 快照, 没有则为 null.*/
    public static Drawable getSnapshotDrawable() {
        return snapshot != null ? new BitmapDrawable(JDFRouter.getInstance().getContext().getResources(), snapshot) : null;
    }
}
