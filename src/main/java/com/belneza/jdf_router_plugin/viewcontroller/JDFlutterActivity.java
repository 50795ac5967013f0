/*
 * Thin Activity that forwards each lifecycle and system callback to a JDFlutterActivityManager
 * created in onCreate. That manager holds the actual Flutter container logic. getManager returns
 * it once the Activity has been created and null before onCreate.
 */
package com.belneza.jdf_router_plugin.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 默认的 Flutter 页面容器 (Activity), 把生命周期交给 JDFlutterActivityManager.
 */
public class JDFlutterActivity extends Activity {
    private JDFlutterActivityManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreateBefore runs ahead of super.onCreate, so the manager sees the saved state before
        // the framework's own creation work. onCreate runs after it.
        manager = new JDFlutterActivityManager(this);
        manager.onCreateBefore(savedInstanceState);
        super.onCreate(savedInstanceState);
        manager.onCreate(savedInstanceState);
    }

    public JDFlutterActivityManager getManager() {
        return manager;
    }

    @Override
    protected void onStart() {
        super.onStart();
        manager.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        manager.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        manager.onPostResume();
    }

    @Override
    protected void onPause() {
        // Here and in onStop, the manager is told before the framework's own pause or stop work.
        // This is the reverse of the start and resume order.
        manager.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        manager.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // 先让 application 听到 destroy (如 PushHelper), 再从 Activity 上解除引擎与插件.
        super.onDestroy();
        manager.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back behaviour of finishing the Activity does not
        // run; the manager alone decides what back does.
        manager.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        manager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        manager.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        manager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        manager.onUserLeaveHint();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        manager.onTrimMemory(level);
    }
}
