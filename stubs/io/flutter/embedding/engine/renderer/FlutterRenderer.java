// Stand-in for Flutter's renderer (Flutter is a host program, not served): the view showing the engine, drawn on request.
package io.flutter.embedding.engine.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class FlutterRenderer {
    private View surface;

    public void setSurface(View surface) {
        this.surface = surface;
    }

    /** The last frame of the view showing the engine, or null when none is shown or laid out. */
    public Bitmap getBitmap() {
        if (surface == null || surface.getWidth() <= 0 || surface.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(bitmap));
        return bitmap;
    }
}
