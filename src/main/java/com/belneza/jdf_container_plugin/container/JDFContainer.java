/*
 * Process-wide static registry. initContainer stores the application context and then runs the
 * optional lifecycle callback. Components are stored and fetched by string name in one shared map.
 */
package com.belneza.jdf_container_plugin.container;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 主容器, 持有 Application Context 与按名字注册的组件.
 * */
public class JDFContainer {
    private static Context applicationContext;
    private static final Map<String, Object> components = new HashMap<String, Object>();

    private JDFContainer() { }

    /** 初始化容器.*/
    public static void initContainer(Application application, IJDFContainerLifeCycle lifeCycle) {
        // Stored before onRegister runs, so registration code can already read
        // getApplicationContext.
        applicationContext = application.getApplicationContext();
        if (lifeCycle != null) {
            lifeCycle.onRegister();
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    /** 注册组件, 同名组件被替换.*/
    public static synchronized void registerComponent(String name, Object component) {
        components.put(name, component);
    }

    public static synchronized Object getComponent(String name) {
        return components.get(name);
    }
}
