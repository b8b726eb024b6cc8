/*
 * Schedules local notifications through AlarmManager from a single shared instance. init must run
 * first to store the context and the alarm and notification services. pushOnce and pushRepeating
 * each build a broadcast PendingIntent that carries a title, a message and a key and targets
 * NotifyAlarmReceiver, record it by key, and schedule it. When the alarm fires, the receiver posts
 * a notification whose id is the key and that opens LRMainActivity when tapped. cancel and
 * cancelAll stop alarms by key or by everything recorded.
 */
package com.torbenix.lr;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class EJNotification {
    /**
     * Created eagerly; its context and service fields stay null until init is called.
     */
    private static final EJNotification ourInstance = new EJNotification();
    private Context mContext = null;
    private AlarmManager mAlarmManager = null;
    private NotificationManager mNotificationManager = null;
    /**
     * Holds only PendingIntents created in this process, so it is empty after a restart even if
     * alarms are still set.
     */
    private HashMap<Integer, PendingIntent> mPendingIntentMap = null; //key -> PendingIntent
    private EJNotification() {
        mPendingIntentMap = new HashMap<Integer, PendingIntent>();
    }

    public static EJNotification getInstance() {
        return ourInstance;
    }

    /**
     * Must be called before any scheduling or cancelling, since those use mContext and
     * mAlarmManager without checks.
     */
    public void init(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent createPendingIntent(String title, String msg, int key) {
        Intent intent = new Intent(mContext, NotifyAlarmReceiver.class);
        intent.putExtra(NotifyAlarmReceiver.NOTIFICATION_TITLE, title);
        intent.putExtra(NotifyAlarmReceiver.NOTIFICATION_MSG, msg);
        intent.putExtra(NotifyAlarmReceiver.NOTIFICATION_KEY, key);
        // The key is the request code, so each key has its own PendingIntent. Reusing a key
        // returns the same PendingIntent with its extras replaced by FLAG_UPDATE_CURRENT, and
        // scheduling it replaces that key's earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mContext, key, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mPendingIntentMap.put(key, pendingIntent);
        Log.i("logger pending",pendingIntent.toString());
        return pendingIntent;
    }

    /**
     * second is a delay from now; 90, for example, fires about one and a half minutes later.
     */
    public void pushOnce(
            String title,
            String msg,
            int second,
            int key) { //seconds

        PendingIntent pendingIntent = createPendingIntent(title, msg, key);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, second);
        long ms = cal.getTimeInMillis();
        // From KitKat on, set may defer or batch alarms, so setExact is used to keep the exact
        // time; RTC_WAKEUP wakes the device when it fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) //4.4
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, ms, pendingIntent);
        else
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, ms, pendingIntent);
        Log.i("logger pushOnce", "pushOnce title:" + title
                + "  msg:"+ msg + "  second: " + String.valueOf(second) + " getTimeInMillis:" + String.valueOf(ms) + " key:" + String.valueOf(key));
    }

    /**
     * Fires every day at the given local hour and minute.
     */
    public void pushRepeating(
            String title,
            String msg,
            int hour_of_day,
            int minute_of_hour,
            int key) { //hour_of_day= 0~23 , minute_of_hour = 0~59
        PendingIntent pendingIntent = createPendingIntent(title, msg, key);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int cur_hour_of_day = cal.get(java.util.Calendar.HOUR_OF_DAY);
        int cur_minute = cal.get(java.util.Calendar.MINUTE);

        // A time already passed today moves to tomorrow: at 14:30 with a 9:00 target, the first
        // alarm is tomorrow at 9:00. When the current minute equals the target, the day is not
        // advanced and the trigger falls at the start of that minute, which is already due.
        if (cur_hour_of_day > hour_of_day ||
        		(cur_hour_of_day == hour_of_day && cur_minute > minute_of_hour) ) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            Log.i("logger calendar", "add calendar+1!!!!");
        }

        cal.set(Calendar.HOUR_OF_DAY, hour_of_day);
        cal.set(Calendar.MINUTE, minute_of_hour);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Since KitKat, setRepeating is inexact, so each daily delivery may drift somewhat from
        // the set minute.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        Log.i("logger pushRepeating", String.format("title:%s msg:%s alarm_time:%d:%d cur_time:%d:%d",
        		title, msg,
        		hour_of_day, minute_of_hour,
        		cur_hour_of_day, cur_minute)
        		);
    }  
    /**
     * Alarms that are not in the map, such as those set before a restart, are not cancelled here.
     */
    public void cancelAll() {
        for (Map.Entry<Integer, PendingIntent> entry : mPendingIntentMap.entrySet() ) {
            mAlarmManager.cancel(entry.getValue());
        }
        mPendingIntentMap.clear();
    }
    public void cancel(int key) {
        PendingIntent pendingIntent = mPendingIntentMap.get(key);
        if (pendingIntent == null) {
            // After a restart the map is empty, but an alarm set before may still be pending.
            pendingIntent = PendingIntent.getBroadcast(mContext, key,
                    new Intent(mContext, NotifyAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE);
        }
        if(pendingIntent != null){
            mAlarmManager.cancel(pendingIntent);
            mPendingIntentMap.remove(key);
            Log.i("logger cancel", "cancel key:" + String.valueOf(key) + " PendingIntent:" + pendingIntent.toString());
        }else{
            Log.i("logger cancel", "invalid cancel key:" + String.valueOf(key));
        }
    }

    public static class NotifyAlarmReceiver extends BroadcastReceiver {
        /**
         * Extra names shared by createPendingIntent, which writes them, and onReceive, which reads
         * them.
         */
        public static String NOTIFICATION_TITLE     = "notification-title";
        public static String NOTIFICATION_MSG       = "notification-msg";
        public static String NOTIFICATION_KEY       = "notification-key";

        @Override
        public void onReceive(Context context, Intent intent) {

            // An alarm that fires after the process was killed starts a new process, in which no
            // activity has set the context yet.
            if (EJNotification.getInstance().mContext == null) {
                EJNotification.getInstance().init(context.getApplicationContext());
            }
            if (EJNotification.getInstance().mContext != null) {
                String title = intent.getStringExtra(NOTIFICATION_TITLE);
                String msg = intent.getStringExtra(NOTIFICATION_MSG);
                // A missing key reads as 0.
                int key = intent.getIntExtra(NOTIFICATION_KEY, 0);

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(EJNotification.getInstance().mContext);
                builder.setContentTitle(title);
                builder.setContentText(msg);
                builder.setSmallIcon(R.drawable.notification_icon);
                Intent notifyIntent = new Intent(EJNotification.getInstance().mContext,LRMainActivity.class);
                // Request code 0 and no flags, so every notification shares one PendingIntent that
                // opens the main activity.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        EJNotification.getInstance().mContext, 0, notifyIntent, 0);
                builder.setContentIntent(contentIntent);

                Log.i("logger pushAlarm", "msg:" + msg  +"  title:"+ title + " key:" + String.valueOf(key));
                // Using the key as the notification id makes a later alarm for the same key
                // replace the notification still shown.
                EJNotification.getInstance().mNotificationManager.notify(key, builder.build());
            }
        }
    }
}
