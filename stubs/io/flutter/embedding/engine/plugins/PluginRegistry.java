// Stand-in for Flutter's engine plug-in registry (Flutter is a host program, not served).
package io.flutter.embedding.engine.plugins;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final FlutterEngine engine;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    /** Adds a plug-in once: it is attached to the engine and, if one is attached, to the activity. */
    public void add(FlutterPlugin plugin) {
        if (has(plugin.getClass())) {
            return;
        }
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(engine.getApplicationContext(), engine));
        engine.getActivityControlSurface().attachPlugin(plugin);
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return get(pluginClass) != null;
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        for (FlutterPlugin plugin : plugins) {
            if (plugin.getClass() == pluginClass) {
                return plugin;
            }
        }
        return null;
    }

    public List<FlutterPlugin> getAll() {
        return plugins;
    }
}
