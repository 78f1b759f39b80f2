package net.fenmeno.haul;

import android.app.Application;

import androidx.work.Configuration;

/** Hands WorkManager its configuration, so it starts on first use. */
public class HaulApp extends Application implements Configuration.Provider {
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
