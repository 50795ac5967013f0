package com.belneza.jdf_container_plugin.components.router.internal;

import java.util.Map;

/**
 * Route 映射到 Native 页面: 给出参数与 Activity Class.
 * */
public interface IJDFRouterPageIntercept {
    Map interceptParams(String route, Map params);

    Class interceptctivityClass(String route, Map params);
}
