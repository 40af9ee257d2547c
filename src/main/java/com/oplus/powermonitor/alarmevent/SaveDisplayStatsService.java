/*
 * Each start runs a background task that sends a refresh-rate value to SurfaceFlinger through a
 * raw binder transaction, then sets an exact RTC wakeup alarm for the next 18:00 local time. That
 * alarm broadcasts to SaveStatsReceiver, which starts this service again, so the work repeats
 * daily. onBind returns null, so the service can only be started, not bound.
 */
package com.oplus.powermonitor.alarmevent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ServiceManager;
import android.util.Log;

import java.util.Calendar;

public class SaveDisplayStatsService extends Service {
    private static final String TAG = "SaveDisplayStatsService";

    private AlarmManager mAlarmService;
    /**
     * Hour of day for the alarm; it also serves as the PendingIntent request code.
     */
    private int HOUR = 18;
    public int refreshRate = 3;
    /**
     * Static binder cached across service instances and fetched lazily on first use.
     */
    public static IBinder sf ;

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the interface token and a single int; both parcels are recycled in finally even if
     * transact throws, and any exception is only logged.
     */
    public void notifyFlingerRefreshRate(int refreshRate){
        try{
            if(sf== null)
                sf = ServiceManager.getService("SurfaceFlinger");
            if(sf!= null){
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken("android.ui.ISurfaceComposer");
                data.writeInt(refreshRate);
                Parcel reply = Parcel.obtain();
                try {
                    sf.transact(21007, data, reply, 0);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }else{
                Log.d(TAG,"notifyFlingerRefreshRate null");
            }
        }catch (Exception e){
            Log.d(TAG,"get SurfaceFlinger Service failed");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StatsSaveTask task = new StatsSaveTask(this);
        new Thread(task).start();

        // Rescheduled on every start, so each alarm-driven run arms the next day's alarm.
        setSaveDisplayStatsAlarm(this,HOUR);

        return super.onStartCommand(intent, flags, startId);
    }

    public void setSaveDisplayStatsAlarm(Context context, int time) {
        if (context == null) {
            return;
        }

        try {
            if(mAlarmService==null)
                mAlarmService = (AlarmManager) context.getSystemService(ALARM_SERVICE);
            if (mAlarmService != null) {
                Calendar calendar = Calendar.getInstance();
                Calendar currenttCalendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY,time);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // At 19:30, 18:00 today is already past, so the alarm moves to 18:00 tomorrow; at
                // 17:00 it stays today.
                if (calendar.before(currenttCalendar)) {
                    Log.d(TAG, "setSaveDisplayStatsAlarm day + 1 ");
                    calendar.add(Calendar.DATE, 1);
                }
                long realTime = calendar.getTimeInMillis();
                Intent intent = new Intent(context, SaveStatsReceiver.class);
                intent.putExtra("time", time);

                // The same request code and intent yield the same PendingIntent, so setExact
                // replaces any earlier alarm rather than adding another.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, time, intent,
                        PendingIntent.FLAG_IMMUTABLE);

                mAlarmService.setExact(AlarmManager.RTC_WAKEUP,realTime, pendingIntent);
            }
        } catch (Exception e) {
            Log.d(TAG,"get mAlarmService failed");
        }
    }
}
