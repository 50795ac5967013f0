// Stand-in for Flutter's SplashScreen (Flutter is a host program, not served).
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public interface SplashScreen {
    View createSplashView(Context context, Bundle savedSplashState);

    /** Hides the splash view, then runs onTransitionComplete. */
    void transitionToFlutter(Runnable onTransitionComplete);
}
