// Stand-in for Google Maps v1's MapView (maps.jar): a plain View with no map tiles. It keeps a
// centre and a zoom, draws its overlays on a plain background and passes taps to them.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private static final int BACKGROUND_COLOR = 0xFFE8E8E0;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint centre = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean zoomControlsShown;
    private boolean builtInZoomControls;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public void displayZoomControls(boolean takeFocus) {
        zoomControlsShown = true;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    GeoPoint getMapCenter() {
        return centre;
    }

    void setMapCenter(GeoPoint point) {
        centre = point;
    }

    int getZoomLevel() {
        return zoomLevel;
    }

    void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        for (Overlay overlay : overlays) {
            // Only the non-shadow pass; the maps library first calls every overlay with shadow
            // true.
            overlay.draw(canvas, this, false);
        }
    }

    /** On lifting a finger, offers the tapped point to the overlays, topmost first, until one takes it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(tapped, this)) {
                    break;
                }
            }
        }
        return true;
    }
}
