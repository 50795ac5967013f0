/*
 * Observable source that blocks its subscribing thread, polling the router channel's ready flag
 * every 20 ms. Once the flag is set it emits true and completes. If the subscription is disposed
 * while waiting, it returns without emitting.
 */
package com.belneza.jdf_router_plugin;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Flutter 就绪时发出一次 (在 io 线程上等待).
 * */
class FlutterReadySource implements ObservableOnSubscribe<Boolean> {
    private static final long POLL_MILLIS = 20L;
    private final JDFRouter router;

    FlutterReadySource(JDFRouter router) {
        this.router = router;
    }

    @Override
    public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
        while (!JDFRouterChannelHandler.isFlutterReady()) {
            if (emitter.isDisposed()) {
                return;
            }
            Thread.sleep(POLL_MILLIS);
        }
        emitter.onNext(true);
        emitter.onComplete();
    }
}
