package com.ixlevan.jabarradios;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a station's playlist (being written). */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
