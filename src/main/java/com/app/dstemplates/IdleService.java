/*
 * Schedules one delayed callback on the main looper for the next occurrence of
 * Constants.RESTART_HOUR:RESTART_MINUTE. When it fires, the saved "RestartAt0" switch chooses
 * between a ProcessPhoenix rebirth and scheduling again for the following day. Every start command
 * cancels the pending callback and recomputes from the current Constants, so a changed time only
 * takes effect on the next start.
 */
package com.app.dstemplates;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.Calendar;

/**
 * Carries out the daily restart: at Constants.RESTART_HOUR:RESTART_MINUTE, when "RestartAt0" is
 * "yes", the app is restarted with ProcessPhoenix. Hour 24 means 00 of the next day. Each start
 * command schedules the next restart anew from the current Constants.
 */
public class IdleService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());

    public IdleService() {
    }

    public IdleService(Context context) {
        attachBaseContext(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleRestart();
        return START_STICKY;
    }

    private void scheduleRestart() {
        // Clears any earlier pending callback so repeated start commands never leave two restarts
        // queued.
        handler.removeCallbacksAndMessages(null);
        long now = System.currentTimeMillis();
        Calendar restart = Calendar.getInstance();
        restart.setTimeInMillis(now);
        // The calendar is lenient, so hour 24 rolls over to 00 of the next day.
        restart.set(Calendar.HOUR_OF_DAY, Constants.RESTART_HOUR);
        restart.set(Calendar.MINUTE, Constants.RESTART_MINUTE);
        restart.set(Calendar.SECOND, 0);
        restart.set(Calendar.MILLISECOND, 0);
        // A time not after now moves to tomorrow: at 14:30 with a 01:00 restart, today's 01:00 has
        // passed, so the delay is about 10.5 hours, to tomorrow's 01:00.
        if (restart.getTimeInMillis() <= now) {
            restart.add(Calendar.DAY_OF_MONTH, 1);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PreferenceManager.getDefaultSharedPreferences(IdleService.this).getString("RestartAt0", "no").equals("yes")) {
                    ProcessPhoenix.triggerRebirth(getApplicationContext());
                } else {
                    // This runs at or after the restart moment, so the recomputed time always
                    // falls on the next day.
                    scheduleRestart();
                }
            }
        }, restart.getTimeInMillis() - now);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
