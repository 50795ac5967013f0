package com.belneza.jdf_router_plugin;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;



import com.belneza.jdf_router_plugin.viewcontroller.JDFlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start (README): launches the app's launcher activity under Robolectric as Android does, plays the
 * Dart side (says ready) and prints what came back. Not a test: its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        FlutterHost.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at process start; Robolectric leaves that to the host.
        for (ProviderInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
            System.out.println("provider created: " + info.name);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        JDFlutterActivity activity = Robolectric.buildActivity(JDFlutterActivity.class, launch).setup().get();

        FlutterEngine engine = JDFRouter.getInstance().engineProvider();
        for (FlutterPlugin plugin : engine.getPlugins().getAll()) {
            System.out.println("plug-in attached: " + plugin.getClass().getName());
        }
        System.out.println("engine attached to activity: " + engine.getActivityControlSurface().isAttached());
        System.out.println("page shown: " + FlutterHost.last("flutter_boost"));
        System.out.println("flutter view: " + (activity.getManager().getFlutterView() != null));

        FlutterHost.sayReady();
        System.out.println("Flutter ready -> router ready: " + JDFRouterPluginImpl.getInstance().isReady());
        System.out.println("lifecycle: " + FlutterHost.last("flutter/lifecycle"));
    }
}
