package tz.co.vitaraafya.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import tz.co.vitaraafya.app.platform.DispatchForegroundService;

public class DeviceTest extends BridgeTest {
    @Test
    public void requestsPermissionsAndReadsLocation() throws Exception {
        resolved("ensurePermissions", "{kinds:['camera','location','telepathy']}");
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals("kinds array required", rejected("ensurePermissions", "{}"));

        assertEquals("Location permission not granted", rejected("getCurrentLocation", "{}"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("Location unavailable", rejected("getCurrentLocation", "{}"));
        reportFix(1_000);
        JSONObject here = resolved("getCurrentLocation", "{}");
        assertEquals(-6.8, here.getDouble("lat"), 1e-9);
        assertEquals(39.28, here.getDouble("lng"), 1e-9);
        assertEquals(8.0, here.getDouble("accuracy"), 1e-6);
    }

    @Test
    public void mountsMapOverWebViewAndFollowsIt() throws Exception {
        resolved("mountMap", "{slotId:'m1',x:10,y:20,width:200,height:150,lat:-6.8,lng:39.28,draggablePin:true}");
        ViewGroup parent = (ViewGroup) webView.getParent();
        ViewGroup container = (ViewGroup) parent.getChildAt(parent.getChildCount() - 1);
        MapView mapView = (MapView) container.getChildAt(0);
        ViewGroup.MarginLayoutParams place = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        assertEquals(List.of(10, 20, 200, 150), List.of(place.leftMargin, place.topMargin, place.width, place.height));
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        idle();

        resolved("setMapMarkers", "{slotId:'m1',markers:[{lat:-6.81,lng:39.27,title:'Clinic'},{lat:-6.82,lng:39.26}]}");
        assertEquals(3, map[0].getMarkers().size());
        resolved("setMapMarkers", "{slotId:'m1',markers:[{lat:-6.83,lng:39.25}]}");
        assertEquals(2, map[0].getMarkers().size());
        assertEquals("lat and lng required", rejected("setMapCenter", "{slotId:'m1',lng:39.2}"));
        assertEquals("markers required", rejected("setMapMarkers", "{slotId:'m1'}"));

        resolved("setMapCenter", "{slotId:'m1',lat:-6.7,lng:39.2}");
        Marker pin = map[0].getMarkers().get(0);
        assertEquals(-6.7, map[0].getCameraTarget().latitude, 1e-9);
        assertEquals(-6.7, pin.getPosition().latitude, 1e-9);
        map[0].dragMarker(pin, new LatLng(-6.75, 39.25));
        idle();
        String event = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(event, event.contains("'vitara-map-pin',{detail:{slotId:\"m1\",lat:-6.75,lng:39.25}"));

        controller.pause();
        assertFalse(mapView.isResumed());
        controller.resume();
        assertTrue(mapView.isResumed());

        resolved("destroyMap", "{slotId:'m1'}");
        assertNull(container.getParent());
    }

    @Test
    public void tracksAssignmentUntilStopped() throws Exception {
        assertEquals("Location permission required", rejected("watchDispatch", "{assignmentId:7}"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("assignmentId required", rejected("watchDispatch", "{intervalSec:5}"));
        resolved("login", LOGIN);

        resolved("watchDispatch", "{assignmentId:7,intervalSec:5}");
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DispatchForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals(7, start.getIntExtra("assignment_id", 0));
        assertEquals(5, start.getIntExtra("interval_sec", 0));
        ServiceController<DispatchForegroundService> service =
                Robolectric.buildService(DispatchForegroundService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        reportFix(1_000);
        reportFix(6_000);
        await(() -> server.positions.containsKey(7) && server.positions.get(7).size() == 2);
        assertEquals(-6.8, server.positions.get(7).get(0).getDouble("lat"), 1e-9);

        resolved("stopDispatch", "{}");
        service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        reportFix(11_000);
        Thread.sleep(200);
        assertEquals(2, server.positions.get(7).size());
    }
}
