// Stand-in for the map SDK (a renderer), which is not served: draws nothing and keeps the camera, markers and
// circles it was given.
package com.tencent.tencentmap.mapsdk.maps.model;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
