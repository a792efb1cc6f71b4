/*
 * Plain stand-in for the Baidu location, map and search SDK (a location device and a map
 * service, which cannot be had here), with only the members the app calls. Fixes come from the
 * framework's LocationManager, addresses from its Geocoder; coordinates are passed through as
 * the device gives them, and CoordinateConverter computes BD-09 from GCJ-02.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * A plain grid that stands for the map: dragging it moves its centre, about 0.00001 degree a pixel.
 */
public class MapView extends View {

    public interface OnCenterChangedListener {
        void onCenterChanged(LatLng center);
    }

    private static final double DEGREES_PER_PIXEL = 0.00001;

    private final Paint paint = new Paint();
    private LatLng center = new LatLng(0, 0);
    private OnCenterChangedListener listener;
    private float lastX;
    private float lastY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xF0, 0xE0));
        paint.setColor(Color.rgb(0xC0, 0xC8, 0xB8));
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        invalidate();
    }

    /**
     * The point shown at (x, y) of the view.
     */
    public LatLng fromScreenLocation(float x, float y) {
        return new LatLng(center.latitude - (y - getHeight() / 2f) * DEGREES_PER_PIXEL,
                center.longitude + (x - getWidth() / 2f) * DEGREES_PER_PIXEL);
    }

    public void setOnCenterChangedListener(OnCenterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            setCenter(new LatLng(center.latitude + (event.getY() - lastY) * DEGREES_PER_PIXEL,
                    center.longitude - (event.getX() - lastX) * DEGREES_PER_PIXEL));
        } else if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onCenterChanged(center);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int x = 0; x < getWidth(); x += 64) canvas.drawLine(x, 0, x, getHeight(), paint);
        for (int y = 0; y < getHeight(); y += 64) canvas.drawLine(0, y, getWidth(), y, paint);
    }
}
