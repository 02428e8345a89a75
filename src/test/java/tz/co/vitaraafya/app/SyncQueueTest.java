package tz.co.vitaraafya.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import tz.co.vitaraafya.app.platform.VitaraSyncWorker;

public class SyncQueueTest extends BridgeTest {
    private static final String VISIT = "{entityType:'visit',entityAction:'create',payload:{bp:'120/80'},clientId:'v-1',facilityId:12}";

    @Test
    public void queuesItemsAndFlushesThemAfterLogin() throws Exception {
        JSONObject first = resolved("enqueueSyncItem", VISIT);
        assertEquals(List.of(1L, 1), List.of(first.getLong("id"), first.getInt("pending")));
        assertEquals(2, resolved("enqueueSyncItem", "{entityType:'patient',entityAction:'update'}").getInt("pending"));
        assertEquals("entityType and entityAction required", rejected("enqueueSyncItem", "{entityType:'visit'}"));

        List<WorkInfo> work = WorkManager.getInstance(activity)
                .getWorkInfosByTag(VitaraSyncWorker.class.getName()).get();
        assertEquals(2, work.size());
        for (WorkInfo info : work) {
            assertEquals(WorkInfo.State.ENQUEUED, info.getState());
            assertEquals(NetworkType.CONNECTED, info.getConstraints().getRequiredNetworkType());
        }

        assertEquals("Not authenticated", rejected("flushSyncNow", "{}"));
        resolved("login", LOGIN);
        assertEquals(2, resolved("flushSyncNow", "{}").getJSONObject("result").getInt("sent"));
        JSONObject visit = server.syncItems.get("v-1");
        assertEquals("create", visit.getString("entity_action"));
        assertEquals("120/80", visit.getJSONObject("payload").getString("bp"));
        assertEquals(12, visit.getInt("facility_id"));
        assertEquals(2, server.syncItems.size());
        assertEquals(0, resolved("getPendingSyncCount", "{}").getInt("pending"));
    }

    @Test
    public void workerSendsQueueWhenNetworkComesUp() throws Exception {
        resolved("login", LOGIN);
        resolved("enqueueSyncItem", VISIT);
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        await(() -> server.syncItems.containsKey("v-1"));
        assertEquals(0, resolved("getPendingSyncCount", "{}").getInt("pending"));

        resolved("enqueueSyncItem", VISIT);
        resolved("logout", "{}");
        assertEquals(0, resolved("getPendingSyncCount", "{}").getInt("pending"));
    }
}
