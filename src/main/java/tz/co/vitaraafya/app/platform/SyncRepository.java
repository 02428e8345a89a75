/*
 * The offline sync queue: items kept in an SQLite table until flushNow sends them to the API server
 * in one batch; those the server accepts, by client id, leave the queue, the rest stay.
 */
package tz.co.vitaraafya.app.platform;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRepository {
    private static final String TABLE = "sync_queue";
    private final Context context;
    private final DbHelper dbHelper;

    public SyncRepository(Context context) {
        this.context = context.getApplicationContext();
        this.dbHelper = new DbHelper(this.context);
    }

    /**
     * Queues one item and returns its row id. An item without a client id gets a random one, so
     * the server can tell a resent item from a new one.
     */
    public long enqueue(String entityType, String entityAction, JSONObject payload, String localId, Integer facilityId) {
        ContentValues values = new ContentValues();
        values.put("entity_type", entityType);
        values.put("entity_action", entityAction);
        values.put("payload", payload.toString());
        values.put("local_id", localId != null ? localId : UUID.randomUUID().toString());
        values.put("facility_id", facilityId);
        try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            return db.insertOrThrow(TABLE, null, values);
        }
    }

    public int pendingCount() {
        try (SQLiteDatabase db = dbHelper.getReadableDatabase();
             Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /**
     * Sends every pending item in one request and reports {sent, pending}. Throws without sending
     * when no session is saved, and with the server's error text when it refuses the batch.
     */
    public JSONObject flushNow() throws IOException, JSONException, GeneralSecurityException {
        String token = new AuthStore(context).getToken();
        if (token == null || token.isEmpty()) {
            throw new IOException("Not authenticated");
        }
        JSONArray items = new JSONArray();
        try (SQLiteDatabase db = dbHelper.getReadableDatabase();
             Cursor c = db.rawQuery(
                "SELECT local_id, entity_type, entity_action, payload, facility_id FROM " + TABLE
                        + " ORDER BY id", null)) {
            while (c.moveToNext()) {
                items.put(new JSONObject()
                        .put("client_id", c.getString(0))
                        .put("entity_type", c.getString(1))
                        .put("entity_action", c.getString(2))
                        .put("payload", new JSONObject(c.getString(3)))
                        .put("facility_id", c.isNull(4) ? JSONObject.NULL : c.getInt(4)));
            }
        }
        int sent = 0;
        if (items.length() > 0) {
            JSONObject body = new JSONObject().put("items", items);
            JSONObject result = new ApiClient(context).postJson("/api/v1/sync", body, token);
            int code = result.optInt("_httpCode", 0);
            if (code < 200 || code >= 300) {
                throw new IOException(result.optString("error", "Sync failed"));
            }
            JSONArray accepted = result.optJSONArray("accepted");
            try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
                for (int i = 0; accepted != null && i < accepted.length(); i++) {
                    sent += db.delete(TABLE, "local_id = ?", new String[]{accepted.getString(i)});
                }
            }
        }
        return new JSONObject().put("sent", sent).put("pending", pendingCount());
    }

    public void clearAll() {
        try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            db.delete(TABLE, null, null);
        }
    }

    private static final class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "vitara_sync.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "entity_type TEXT NOT NULL, "
                    + "entity_action TEXT NOT NULL, "
                    + "payload TEXT NOT NULL, "
                    + "local_id TEXT NOT NULL, "
                    + "facility_id INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
