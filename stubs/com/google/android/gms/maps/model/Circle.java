/* Stand-in for the Google Maps renderer's Circle: centre, radius and fill, removable. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final LatLng mCenter;
    private final double mRadius;
    private int mFillColor;
    private final List<Circle> mOnMap;

    /** Made by the GoogleMap stand-in, which keeps the list of circles on the map. */
    public Circle(CircleOptions options, List<Circle> onMap) {
        mCenter = options.center;
        mRadius = options.radius;
        mFillColor = options.fillColor;
        mOnMap = onMap;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void remove() {
        mOnMap.remove(this);
    }
}
