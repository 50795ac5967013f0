/*
 * Fans one method call out to every registered listener that declares the method, collects each
 * listener's return value under its name, and answers the caller once. Listeners are checked when
 * added, and each add also tries to register this handler with the channel helper. That
 * registration only happens after the "jdchannel" component exists, and then only once. Calls
 * arrive either from the channel through onChannel or locally through callNativeMethod, and both
 * take the same dispatch path, while callFlutterMethod sends outward under the Flutter-side module
 * name.
 */
package com.belneza.jdf_container_plugin.helper.common;

import com.belneza.jdf_container_plugin.components.channel.api.JDFChannelHelper;
import com.belneza.jdf_container_plugin.components.channel.protocol.IJDFChannelHandler;
import com.belneza.jdf_container_plugin.components.channel.protocol.IJDFMessageResult;
import com.belneza.jdf_container_plugin.container.JDFContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用 Channel, 把收到的方法调用分发给已注册的监听器.
 * */
public class JDFCommonChannel implements IJDFChannelHandler {
    /** 对应 Flutter 端的 Module Name .*/
    public static final String COMMON_CHANNEL_MODULE_NAME_FLUTTER = "jdf_common_channel_module_name_flutter";
    /** 对应 Native 端的 Module Name .*/
    public static final String COMMON_CHANNEL_MODULE_NAME_NATIVE = "jdf_common_channel_module_name_native";

    // Singleton
    private static volatile JDFCommonChannel instance;
    // 监听者列表
    private List<IJDFCommonChannelListener> listeners = new ArrayList<IJDFCommonChannelListener>();
    // 注册
    private boolean registered = false;

    /**
     * Private so that getInstance is the only way to obtain the shared channel.
     */
    private JDFCommonChannel() { }

    /** [获取单例]*/
    public static JDFCommonChannel getInstance() {
        // Double-checked locking: the outer check skips the lock once the object exists, the inner
        // check stops two threads that both saw null from each creating one, and volatile makes
        // the finished object visible to other threads.
        if (instance == null) {
            synchronized (JDFCommonChannel.class) {
                if (instance == null) {
                    instance = new JDFCommonChannel();
                }
            }
        }
        return instance;
    }

    /** 处理Channel消息.*/
    protected void dispatchMethodCall(String method, Map<String, Object> argMap, IJDFMessageResult<Map> resultIn) {
        // Results are keyed by listener name, so if two matching listeners share a name only the
        // later one's value is kept.
        final Map<String, Object> ret = new HashMap<String, Object>();
        boolean handled = false;

        IJDFCommonChannelListener listener;
        String listenerName;
        Collection<String> names;
        // Every listener is checked, not just the first match: if listeners A and B both list
        // "share", ret ends up as {A: resultA, B: resultB}.
        for (int i = 0; i < listeners.size(); i++) {
            listener = listeners.get(i);
            if (listener == null) {
                continue;
            }
            listenerName = listener.getName();
            // Blank or null names are skipped here as well, since a listener without a name has no
            // key in the result map.
            if (listenerName == null || listenerName.trim().equals("") ) {
                continue;
            }
            names = listener.getMethodNames();
            if (names == null) { // 监听器声明不响应任何数据，错误.
                continue;
            }
            if (names.contains(method)) { // 匹配
                ret.put(listenerName, listener.onMethodCalled(method, argMap));
                handled = true;
            }
        }

        // The caller is answered exactly once: notImplemented when no listener matched, including
        // when the list is empty, otherwise success with the collected map.
        if (!handled) {
            resultIn.notImplemented();
        } else {
            resultIn.success(ret);
        }
    }

    /** 添加监听器.*/
    public boolean addListener(IJDFCommonChannelListener listener) {
        // Rejects null listeners, blank names and null or empty method lists; getMethodNames is
        // called several times, so these checks only hold if it returns the same collection each
        // time.
        if (listener == null || listener.getName() == null ||  listener.getName().trim().equals("")
                || listener.getMethodNames() == null
                || listener.getMethodNames().size() == 0) {
            return false;
        }
        
        // 名字不能为空.
        Collection<String> methodNames = listener.getMethodNames();
        boolean hasEmpty = false;
        // A single null or blank method name rejects the whole listener.
        for (String name : methodNames) {
            if (name == null || name.trim().equals("")) {
                hasEmpty = true;
                break;
            }
        }
        if (hasEmpty) {
            return false;
        }
        
        // 注册, 保证只注册一次.
        register();
        
        // There is no duplicate check, so adding the same listener twice makes it answer twice
        // under the same key.
        listeners.add(listener);
        return true;
    }

    /** 调用 Flutter Method .*/
    public void callFlutterMethod(String method, Map<String, Object> arguments, IJDFMessageResult result) {
        JDFChannelHelper.callFlutterMethod(COMMON_CHANNEL_MODULE_NAME_FLUTTER, method, arguments, result);
    }

    /** 直接分发给已注册的监听器.*/
    public void callNativeMethod(String method, Map<String, Object> arguments, IJDFMessageResult result) {
        // Skips the channel and answers through the given result object.
        dispatchMethodCall(method, arguments, result);
    }

    /** 对应 Channel name.*/
    @Override
    public String getModuleName() {
        return COMMON_CHANNEL_MODULE_NAME_NATIVE;
    }

    // Channel的回调.
    @Override
    public void onChannel(String moduleName, String method, Map<String, Object> arguments, IJDFMessageResult<Map> result) {
        dispatchMethodCall(method, arguments, result);
    }

    /** 注册，可以自己调用，但也不需要担心多次注册的问题.*/
    public void register() {
        // registered is set only after the component check passes, so calls made before
        // "jdchannel" exists do nothing and can safely be repeated.
        if (registered) {
            return;
        }
        if (JDFContainer.getComponent("jdchannel") == null) {
            return;
        }
        registered = true;
        JDFChannelHelper.registerMethodChannel(this);
    }

    /** 移除监听器.*/
    public boolean removeListener(IJDFCommonChannelListener listener) {
        // Removes one occurrence by equals and returns false if the listener was not in the list.
        return listeners.remove(listener);
    }
}
