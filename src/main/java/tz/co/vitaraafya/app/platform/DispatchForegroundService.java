/*
 * Foreground service that, started with "assignment_id" and "interval_sec", posts a location fix
 * every interval_sec seconds to the API server for that assignment; DISPATCH_STOP ends it.
 */
package tz.co.vitaraafya.app.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import tz.co.vitaraafya.app.R;

public class DispatchForegroundService extends Service {
    private static final String ACTION_STOP = "tz.co.vitaraafya.app.DISPATCH_STOP";
    private static final String CHANNEL_ID = "dispatch_tracking";
    private static final int NOTIFICATION_ID = 4101;

    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final LocationListener listener = this::sendFix;
    private volatile int assignmentId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopTracking();
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        // A new start replaces the assignment and interval being tracked.
        stopTracking();
        assignmentId = intent.getIntExtra("assignment_id", 0);
        long intervalMs = intent.getIntExtra("interval_sec", 30) * 1000L;
        ((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, intervalMs, 0f, listener, Looper.getMainLooper());
        return START_REDELIVER_INTENT;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.dispatch_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.dispatch_tracking))
                .setOngoing(true)
                .build();
    }

    private void stopTracking() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(listener);
    }

    /** Posts one fix off the main thread; one that can't be sent is dropped, as the next follows. */
    private void sendFix(Location location) {
        int assignment = assignmentId;
        sender.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("assignment_id", assignment)
                        .put("lat", location.getLatitude())
                        .put("lng", location.getLongitude())
                        .put("accuracy", location.getAccuracy())
                        .put("recorded_at", location.getTime());
                new ApiClient(this).postJson("/api/v1/dispatch/location", body, new AuthStore(this).getToken());
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    public void onDestroy() {
        stopTracking();
        sender.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
