// Stand-in for Google Maps v1's MapController (maps.jar): sets the zoom and centre of a MapView.
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setZoom(int zoomLevel) {
        // Not clamped here; the maps library clamps the level to 1 through 21.
        mapView.setZoomLevel(zoomLevel);
        mapView.postInvalidate();
    }

    /** Moves the centre to the point at once (no animation). */
    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
        mapView.postInvalidate();
    }
}
