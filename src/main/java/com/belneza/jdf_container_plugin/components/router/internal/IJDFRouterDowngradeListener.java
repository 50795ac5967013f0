/*
 * Global fallback for opening a route; returning true means it handled the open.
 */
package com.belneza.jdf_container_plugin.components.router.internal;

import android.content.Context;

import java.util.Map;

/**
 * 全局降级, 返回 true 表示已处理.
 * */
public interface IJDFRouterDowngradeListener {
    boolean tryDowngrade(Context context, String route, Map params, int requestCode);
}
