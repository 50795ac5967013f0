// Stand-in for FlutterBoost's native router interface (FlutterBoost is not served).
package com.idlefish.flutterboost.interfaces;

import android.content.Context;

import java.util.Map;

public interface INativeRouter {
    /** Called when the Flutter side asks to open a page. */
    void openContainer(Context context, String url, Map<String, Object> urlParams, int requestCode, Map<String, Object> exts);
}
