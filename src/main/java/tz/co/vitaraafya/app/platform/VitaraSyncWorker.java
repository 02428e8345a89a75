/*
 * Runs in the background under WorkManager to push queued sync items: it returns early when
 * nothing is pending and otherwise flushes the whole queue.
 */
package tz.co.vitaraafya.app.platform;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class VitaraSyncWorker extends Worker {
    public VitaraSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            SyncRepository repo = new SyncRepository(getApplicationContext());
            if (repo.pendingCount() == 0) {
                return Result.success();
            }
            repo.flushNow();
            return Result.success();
        } catch (Exception e) {
            // Any exception ends this run as a failure, so WorkManager does not retry it; the next
            // enqueue schedules a new run.
            return Result.failure();
        }
    }
}
