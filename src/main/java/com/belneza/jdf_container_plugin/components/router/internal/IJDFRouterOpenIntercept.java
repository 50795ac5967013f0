/*
 * Named interceptor for page opens; returning true from intercept means it handled the open
 * itself.
 */
package com.belneza.jdf_container_plugin.components.router.internal;

import android.content.Context;

import java.util.Map;

/**
 * 打开页面的拦截器, 返回 true 表示已处理.
 * */
public interface IJDFRouterOpenIntercept {
    String getName();

    boolean intercept(Context context, String route, Map params, int requestCode);
}
