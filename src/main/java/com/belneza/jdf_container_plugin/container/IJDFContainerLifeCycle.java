package com.belneza.jdf_container_plugin.container;

/**
 * 容器生命周期.
 * */
public interface IJDFContainerLifeCycle {
    /** 容器初始化完成.*/
    void onRegister();
}
