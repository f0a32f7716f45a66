// Stand-in for Google Maps v1's Overlay (maps.jar): something drawn over a MapView that
// may take taps. By default it draws nothing and takes no tap.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
