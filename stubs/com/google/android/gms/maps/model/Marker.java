/* Stand-in for the Google Maps renderer's Marker: its id, position and alpha. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String mId;
    private final LatLng mPosition;
    private float mAlpha;
    private final List<Marker> mOnMap;

    /** Made by the GoogleMap stand-in, which keeps the list of markers on the map. */
    public Marker(String id, MarkerOptions options, List<Marker> onMap) {
        mId = id;
        mPosition = options.position;
        mAlpha = options.alpha;
        mOnMap = onMap;
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public void remove() {
        mOnMap.remove(this);
    }
}
