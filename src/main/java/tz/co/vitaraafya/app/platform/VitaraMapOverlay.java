/*
 * Places native Google Maps views over the WebView's parent layout, one per string slot id, so web
 * content can show maps at given pixel positions. mount builds a transparent container holding a
 * MapView, stores it under its slot id and fills in the GoogleMap once the asynchronous load
 * finishes. setCenter and setMarkers look the slot up and do nothing until that map exists.
 * destroy tears a slot down and detaches its container. A single listener is told when a draggable
 * pin is dropped.
 */
package tz.co.vitaraafya.app.platform;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VitaraMapOverlay {
    /**
     * Called on the map's drag-end event with the slot id and the pin's final coordinates.
     */
    public interface PinMovedListener {
        void onPinMoved(String slotId, double lat, double lng);
    }

    /**
     * Per-slot state; googleMap stays null until getMapAsync calls back, and markers holds only
     * non-draggable markers so they can be removed without touching the pin.
     */
    public static final class Slot {
        MapView mapView;
        GoogleMap googleMap;
        FrameLayout container;
        Marker draggableMarker;
        List<Marker> markers = new ArrayList<>();
    }

    private PinMovedListener pinMovedListener;
    private final ViewGroup webViewParent;
    private final Map<String, Slot> slots = new HashMap<>();

    public VitaraMapOverlay(ViewGroup webViewParent) {
        this.webViewParent = webViewParent;
    }

    public void setPinMovedListener(PinMovedListener listener) {
        this.pinMovedListener = listener;
    }

    /**
     * Any slot already using this id is destroyed first, so mounting again replaces the old map
     * instead of stacking a second one.
     */
    public void mount(String slotId, int x, int y, int width, int height, double lat, double lng, float zoom, boolean draggablePin, Runnable done) {
        destroy(slotId);

        Slot slot = new Slot();
        FrameLayout container = new FrameLayout(webViewParent.getContext());
        container.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        // Size is clamped to at least 1 pixel and offsets to at least 0, so width 0 and x -5 give
        // a 1-pixel-wide view at the left edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(width, 1), Math.max(height, 1));
        params.gravity = Gravity.START | Gravity.TOP;
        params.leftMargin = Math.max(x, 0);
        params.topMargin = Math.max(y, 0);
        webViewParent.addView(container, params);
        slot.container = container;

        MapView mv = new MapView(webViewParent.getContext());
        slot.container.addView(mv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        slot.mapView = mv;
        // The MapView is driven through create and resume by hand because it is not tied to a
        // fragment lifecycle.
        mv.onCreate(null);
        mv.onResume();
        // The slot is registered before the map loads, so calls that arrive early find it but
        // return because googleMap is still null.
        slots.put(slotId, slot);

        mv.getMapAsync(googleMap -> {
            slot.googleMap = googleMap;
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            LatLng pos = new LatLng(lat, lng);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom));
            if (draggablePin) {
                MarkerOptions opts = new MarkerOptions().position(pos).title("Your location").draggable(true);
                slot.draggableMarker = googleMap.addMarker(opts);
                googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override public void onMarkerDragStart(Marker m) {}
                    @Override public void onMarkerDrag(Marker m) {}
                    @Override public void onMarkerDragEnd(Marker m) {
                        // Only a drag that ends on this slot's pin is reported, and only when a
                        // listener is set.
                        if (pinMovedListener != null && m.equals(slot.draggableMarker)) {
                            LatLng p = m.getPosition();
                            pinMovedListener.onPinMoved(slotId, p.latitude, p.longitude);
                        }
                    }
                });
            }
            // done runs only after the map is ready and centred, so the caller learns when the
            // slot can take markers.
            if (done != null) {
                done.run();
            }
        });
    }

    /**
     * The camera animates to the new point, and the draggable pin, if there is one, jumps there as
     * well.
     */
    public void setCenter(String slotId, double lat, double lng, float zoom) {
        Slot slot = slots.get(slotId);
        if (slot == null || slot.googleMap == null) {
            return;
        }
        LatLng pos = new LatLng(lat, lng);
        slot.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom));
        if (slot.draggableMarker != null) {
            slot.draggableMarker.setPosition(pos);
        }
    }

    public void setMarkers(String slotId, JSONArray markers) throws JSONException {
        Slot slot = slots.get(slotId);
        if (slot == null || slot.googleMap == null) {
            return;
        }
        // Every previous non-draggable marker is removed first, so each call replaces the whole
        // set; the pin is kept.
        for (Marker m : slot.markers) {
            m.remove();
        }
        slot.markers.clear();
        for (int i = 0; i < markers.length(); i++) {
            JSONObject o = markers.getJSONObject(i);
            // The draggable pin is managed separately by mount/setCenter
            if (o.optBoolean("draggable", false)) {
                continue;
            }
            // A missing lat or lng throws JSONException, which leaves the markers added before it
            // on the map.
            double lat = o.getDouble("lat");
            double lng = o.getDouble("lng");
            MarkerOptions opts = new MarkerOptions().position(new LatLng(lat, lng));
            if (o.has("title")) {
                opts.title(o.getString("title"));
            }
            if (o.has("snippet")) {
                opts.snippet(o.getString("snippet"));
            }
            slot.markers.add(slot.googleMap.addMarker(opts));
        }
    }

    /**
     * An unknown id is a no-op; the MapView is paused before it is destroyed, and the container is
     * removed only while it still has a parent.
     */
    public void destroy(String slotId) {
        Slot slot = slots.remove(slotId);
        if (slot == null) {
            return;
        }
        if (slot.mapView != null) {
            slot.mapView.onPause();
            slot.mapView.onDestroy();
        }
        if (slot.container != null && slot.container.getParent() instanceof ViewGroup) {
            ((ViewGroup) slot.container.getParent()).removeView(slot.container);
        }
    }

    /**
     * Forwards pause to every mounted MapView, whether or not its map has loaded.
     */
    public void pauseAll() {
        for (Slot slot : slots.values()) {
            if (slot.mapView != null) {
                slot.mapView.onPause();
            }
        }
    }

    /**
     * Resumes every mounted MapView, the counterpart of pauseAll.
     */
    public void resumeAll() {
        for (Slot slot : slots.values()) {
            if (slot.mapView != null) {
                slot.mapView.onResume();
            }
        }
    }
}
