/*
 * The app's Application: hands WorkManager its configuration on demand, so the sync worker can be
 * scheduled without androidx.startup's provider.
 */
package tz.co.vitaraafya.app;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

public class MainApplication extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
