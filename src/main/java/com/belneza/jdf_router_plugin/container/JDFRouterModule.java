package com.belneza.jdf_router_plugin.container;

/**
 * Router 组件, 由 JDFRouter.init 注册到容器 ("jdrouter").
 * */
public class JDFRouterModule {
}
