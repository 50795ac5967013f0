// Stand-in for Flutter's ActivityPluginBinding (Flutter is a host program, not served): the activity an engine is attached
// to, and the plug-ins' listeners for what that activity receives.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners can be added but not removed, unlike Flutter's binding, which also offers the
 * lifecycle and save-state listeners.
 */
public class ActivityPluginBinding {
    private final Activity activity;
    final List<PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();
    final List<PluginRegistry.RequestPermissionsResultListener> permissionsResultListeners = new ArrayList<>();
    final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();
    final List<PluginRegistry.UserLeaveHintListener> userLeaveHintListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        activityResultListeners.add(listener);
    }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionsResultListeners.add(listener);
    }

    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    public void addOnUserLeaveHintListener(PluginRegistry.UserLeaveHintListener listener) {
        userLeaveHintListeners.add(listener);
    }
}
