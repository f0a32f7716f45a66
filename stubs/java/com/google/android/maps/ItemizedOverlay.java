// Stand-in for Google Maps v1's ItemizedOverlay (maps.jar): draws each item as the default
// marker at its point, and hands a tap on a marker to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so that its bottom centre is at 0,0. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Rebuilds the item list from size() and createItem(int). */
    protected void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public Item getItem(int i) {
        return items.get(i);
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection projection = mapView.getProjection();
        for (Item item : items) {
            Point at = projection.toPixels(item.getPoint(), null);
            canvas.save();
            canvas.translate(at.x, at.y);
            // Shadow is ignored here; the maps library also draws a marker shadow when shadow is
            // true.
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    /** Finds the topmost item whose marker covers the tapped point and passes it to onTap(index). */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(point, null);
        for (int i = items.size() - 1; i >= 0; i--) {
            Point at = projection.toPixels(items.get(i).getPoint(), null);
            if (defaultMarker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
