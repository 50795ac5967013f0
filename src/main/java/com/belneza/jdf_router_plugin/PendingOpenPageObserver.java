/*
 * Observer for the readiness stream. When a value arrives it performs the deferred openPage on the
 * router with the stored arguments. It then passes the boolean outcome to the callback, if one was
 * given.
 */
package com.belneza.jdf_router_plugin;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Map;

/**
 * Flutter 就绪后 (主线程) 打开延迟的页面, 并把结果交给回调.
 * */
class PendingOpenPageObserver implements Observer<Boolean> {
    private final JDFRouter router;
    private final Context context;
    private final String route;
    private final Map urlParams;
    private final int requestCode;
    private final Consumer callback;

    PendingOpenPageObserver(JDFRouter router, Context context, String route, Map urlParams, int requestCode, Consumer callback) {
        this.router = router;
        this.context = context;
        this.route = route;
        this.urlParams = urlParams;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Boolean ready) {
        // The emitted value itself is ignored; any emission triggers the open.
        boolean success = router.openPage(context, route, urlParams, requestCode, callback);
        if (callback != null) {
            // Exceptions from the callback are caught and logged, so they do not turn into a
            // stream error.
            try {
                callback.accept(success);
            } catch (Exception e) {
                Log.e("JDFRouter", "callback error: " + e);
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        // The failure is only logged; the callback is not told of it.
        Log.e("JDFRouter", "---> Delay open failed: " + e);
    }

    @Override
    public void onComplete() {
    }
}
