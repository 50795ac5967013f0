// Stand-in for Flutter's FlutterView (Flutter is a host program, not served): only its modes are used here; the view
// itself is FlutterBoost's XFlutterView.
package io.flutter.embedding.android;

public final class FlutterView {
    private FlutterView() { }

    public enum RenderMode {
        surface,
        texture,
    }

    public enum TransparencyMode {
        opaque,
        transparent,
    }
}
