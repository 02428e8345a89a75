/*
 * Stand-in for the Google Maps SDK's GoogleMap: no tiles are drawn; the camera, the markers on the
 * map and the drag listener are kept as state, and dragMarker plays a user's drag of a marker.
 * As in the SDK, camera and marker calls off the main thread throw.
 */
package com.google.android.gms.maps;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerDragListener dragListener;
    private CameraUpdate camera;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void animateCamera(CameraUpdate update) {
        onMainThread();
        camera = update;
    }

    public LatLng getCameraTarget() {
        return camera == null ? null : camera.target;
    }

    public Marker addMarker(MarkerOptions options) {
        onMainThread();
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** The markers still on the map. */
    public List<Marker> getMarkers() {
        markers.removeIf(Marker::isRemoved);
        return markers;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        dragListener = listener;
    }

    private static void onMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }

    /** Plays a user's drag of a draggable marker to the given position. */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable() || dragListener == null) {
            return;
        }
        dragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        dragListener.onMarkerDrag(marker);
        dragListener.onMarkerDragEnd(marker);
    }
}
