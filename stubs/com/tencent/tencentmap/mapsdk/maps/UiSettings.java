// Stand-in for the map SDK (a renderer), which is not served: draws nothing and keeps the camera, markers and
// circles it was given.
package com.tencent.tencentmap.mapsdk.maps;

public class UiSettings {
    private float logoScale = 1f;
    private boolean scaleViewFadeEnable = true;

    public void setLogoScale(float scale) {
        logoScale = scale;
    }

    public void setScaleViewFadeEnable(boolean enable) {
        scaleViewFadeEnable = enable;
    }
}
