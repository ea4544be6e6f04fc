/* Stand-in for the Google Maps renderer's Polyline: its points, removable from the map. */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> mPoints;
    private final List<Polyline> mOnMap;

    /** Made by the GoogleMap stand-in, which keeps the list of lines on the map. */
    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        mPoints = new ArrayList<>(options.points);
        mOnMap = onMap;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void remove() {
        mOnMap.remove(this);
    }
}
