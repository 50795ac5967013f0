/*
 * Callback interface signalling that the Flutter side has become ready.
 */
package com.belneza.jdf_container_plugin.components.router.internal;

/**
 * Flutter 就绪.
 * */
public interface IJDFRouterReadyListener {
    void onReady();
}
