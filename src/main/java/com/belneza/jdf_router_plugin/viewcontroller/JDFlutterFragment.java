/*
 * Fragment counterpart of the Flutter container, which forwards its lifecycle to a
 * JDFlutterFragmentManager. A new manager is created in every onAttach and dropped in onDetach.
 * Back presses, new intents and the other callbacks a Fragment does not receive are public methods
 * the host Activity must call itself. They must only be called while attached, because the manager
 * is null otherwise.
 */
package com.belneza.jdf_router_plugin.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * 默认的 Flutter 页面容器 (Fragment), attach 时创建 JDFlutterFragmentManager 并把生命周期交给它.
 */
public class JDFlutterFragment extends Fragment {
    private JDFlutterFragmentManager manager;

    public JDFlutterFragment() {
    }

    public JDFlutterFragmentManager getManager() {
        return manager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new manager on each attach, so no state carries over when the same fragment instance
        // is detached and attached again.
        manager = new JDFlutterFragmentManager(this);
        manager.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns whatever view the manager builds; onAttach runs before this, so the manager is
        // set.
        return manager.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        manager.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 隐藏的容器 (tab) 视为暂停 (见 onHiddenChanged), 不接过引擎.
        if (!isHidden()) {
            manager.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        manager.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        manager.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing and hiding a fragment, as when switching tabs, reach the manager here, since no
        // pause or resume occurs then.
        manager.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        manager.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        manager.onDetach();
        // release follows onDetach and the reference is cleared, so the next attach builds a fresh
        // manager.
        manager.release();
        manager = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        manager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        manager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        manager.onLowMemory();
    }

    /** Fragment 收不到的回调, 由宿主 Activity 转给它.*/
    public void onBackPressed() {
        manager.onBackPressed();
    }

    public void onNewIntent(Intent intent) {
        manager.onNewIntent(intent);
    }

    public void onPostResume() {
        manager.onPostResume();
    }

    public void onUserLeaveHint() {
        manager.onUserLeaveHint();
    }

    public void onTrimMemory(int level) {
        manager.onTrimMemory(level);
    }
}
