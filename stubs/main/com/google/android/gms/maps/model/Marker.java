/*
 * Stand-in for the Google Maps SDK's Marker: its position and drag flag, until removed.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final boolean draggable;
    private boolean removed;

    public Marker(MarkerOptions options) {
        position = options.position;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void remove() {
        removed = true;
    }

    public boolean isRemoved() {
        return removed;
    }
}
