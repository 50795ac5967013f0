// Stand-in for Flutter's ActivityControlSurface (Flutter is a host program, not served): attaches the engine's
// ActivityAware plug-ins to an activity and hands them what that activity receives.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.PluginRegistry;

import java.util.List;

/**
 * A class here, where Flutter's is an interface, and it lacks Flutter's calls for configuration
 * changes and saved instance state.
 */
public class ActivityControlSurface {
    private final List<FlutterPlugin> plugins;
    private ActivityPluginBinding binding;

    public ActivityControlSurface(List<FlutterPlugin> plugins) {
        this.plugins = plugins;
    }

    /** Attaches to the activity, detaching first from the one attached before, as Flutter does. */
    public void attachToActivity(Activity activity, Lifecycle lifecycle) {
        detachFromActivity();
        // The lifecycle argument is ignored: Flutter's binding also holds it for plug-ins, while
        // this one holds only the activity.
        binding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            attachPlugin(plugin);
        }
    }

    public void detachFromActivity() {
        if (binding == null) {
            return;
        }
        binding = null;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }

    /** A plug-in added while an activity is attached gets that activity at once. */
    public void attachPlugin(FlutterPlugin plugin) {
        if (binding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(binding);
        }
    }

    public boolean isAttached() {
        return binding != null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (binding != null) {
            for (PluginRegistry.ActivityResultListener l : binding.activityResultListeners) {
                handled |= l.onActivityResult(requestCode, resultCode, data);
            }
        }
        return handled;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        if (binding != null) {
            for (PluginRegistry.RequestPermissionsResultListener l : binding.permissionsResultListeners) {
                handled |= l.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        return handled;
    }

    public void onNewIntent(Intent intent) {
        if (binding != null) {
            for (PluginRegistry.NewIntentListener l : binding.newIntentListeners) {
                l.onNewIntent(intent);
            }
        }
    }

    public void onUserLeaveHint() {
        if (binding != null) {
            for (PluginRegistry.UserLeaveHintListener l : binding.userLeaveHintListeners) {
                l.onUserLeaveHint();
            }
        }
    }
}
