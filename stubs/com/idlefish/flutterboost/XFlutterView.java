// Stand-in for FlutterBoost's XFlutterView (FlutterBoost is not served): the view that shows an engine (stand-in) in a
// render and transparency mode; it holds the splash view while there is one.
package com.idlefish.flutterboost;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.FlutterEngine;

public class XFlutterView extends FrameLayout {
    private final FlutterView.RenderMode renderMode;
    private final FlutterView.TransparencyMode transparencyMode;
    private FlutterEngine flutterEngine;

    public XFlutterView(Context context, FlutterView.RenderMode renderMode, FlutterView.TransparencyMode transparencyMode) {
        super(context);
        this.renderMode = renderMode;
        this.transparencyMode = transparencyMode;
        setBackgroundColor(transparencyMode == FlutterView.TransparencyMode.transparent ? Color.TRANSPARENT : Color.WHITE);
    }

    public void attachToFlutterEngine(FlutterEngine flutterEngine) {
        this.flutterEngine = flutterEngine;
        flutterEngine.getRenderer().setSurface(this);
    }

    public void detachFromFlutterEngine() {
        if (flutterEngine != null) {
            flutterEngine.getRenderer().setSurface(null);
            flutterEngine = null;
        }
    }

    public FlutterView.RenderMode getRenderMode() {
        return renderMode;
    }

    public FlutterView.TransparencyMode getTransparencyMode() {
        return transparencyMode;
    }
}
