// Stand-in for Google Maps v1's Projection (maps.jar): maps latitude and longitude linearly
// to pixels around the map's current centre, at 256 * 2^zoom pixels per 360 degrees.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint point, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint centre = mapView.getMapCenter();
        double scale = pixelsPerMicrodegree();
        out.x = (int) Math.round(mapView.getWidth() / 2.0
                + ((long) point.getLongitudeE6() - centre.getLongitudeE6()) * scale);
        // Linear in latitude; the library's Mercator projection stretches latitudes away from the
        // equator.
        out.y = (int) Math.round(mapView.getHeight() / 2.0
                - ((long) point.getLatitudeE6() - centre.getLatitudeE6()) * scale);
        return out;
    }

    /** The reverse of toPixels; MapView uses it to turn a tap into a GeoPoint. */
    GeoPoint fromPixels(int x, int y) {
        GeoPoint centre = mapView.getMapCenter();
        double scale = pixelsPerMicrodegree();
        int latitudeE6 = (int) Math.round(centre.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / scale);
        int longitudeE6 = (int) Math.round(centre.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / scale);
        return new GeoPoint(latitudeE6, longitudeE6);
    }

    private double pixelsPerMicrodegree() {
        return 256.0 * Math.pow(2, mapView.getZoomLevel()) / 360e6;
    }
}
