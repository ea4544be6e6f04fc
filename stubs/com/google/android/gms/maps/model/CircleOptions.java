/* Stand-in for the Google Maps renderer's CircleOptions. */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    /**
     * Defaults to 0 here; the SDK's default stroke is black.
     */
    int strokeColor;
    int fillColor;

    public CircleOptions center(LatLng latLng) {
        center = latLng;
        return this;
    }

    public CircleOptions radius(double meters) {
        radius = meters;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }
}
