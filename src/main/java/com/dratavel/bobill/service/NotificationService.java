/*
 * Bound service that posts a single course summary notification for the app. A client binds, gets
 * the service object through NotifyBinder and calls one of the two createNotification overloads.
 * Each overload splits the course text on "@" into the lines of an expanded inbox notification and
 * posts it under the same id, so every call replaces the previous one. The static flags are shared
 * by all instances: the Intent overload stores them from its extras, and the String overload reads
 * is_first_time as last stored. cancelNotification uses the manager field that createNotification
 * sets.
 */
package com.dratavel.bobill.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.dratavel.bobill.ucaser.MainActivity;
import com.dratavel.bobill.ucaser.R;

public class NotificationService extends Service {
    /**
     * Both overloads post under this id, so notify updates the notification already shown instead
     * of adding a second one.
     */
    private static final int notify_id = 19920313;
    /**
     * Static, so values written by the Intent overload carry over to later calls and other
     * instances; both start as true.
     */
    private static boolean is_ongoing = true;
    private static boolean is_first_time = true;

    private NotificationManager notificationManager;
    private Notification notification;
    private String today_courses;

    @Override
    public IBinder onBind(Intent intent) {
        return new NotifyBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * The intent must carry today_courses, since split on a null string throws
     * NullPointerException; a missing is_first_time reads as false.
     */
    public void createNotification(Intent intent){
        today_courses = intent.getStringExtra("today_courses");
        is_first_time = intent.getBooleanExtra("is_first_time",false);
        is_ongoing = intent.getBooleanExtra("is_ongoing", true); // default is ongoing
        Resources r = getResources();
        Bitmap large_icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_panda);
        Intent notifyIntent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK makes a tap start MainActivity in a cleared task, dropping
        // activities already in it.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // intent on each call.
        PendingIntent pi = PendingIntent.getActivity(this,0,notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.master_fill64)
                .setContentTitle(r.getString(R.string.notification_title))
                .setContentText(today_courses) // just brief one long line
                .setContentIntent(pi)
                .setAutoCancel(false) // tapping the notification does not dismiss it
                .setOngoing(is_ongoing) // an ongoing notification can not be swiped away
                .setShowWhen(false) // hide the timestamp
                .setPriority(Notification.PRIORITY_MAX);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Each part becomes one expanded line, e.g. "Math 8:00@Physics 10:00" gives two lines,
        // while the collapsed view shows the whole string.
        String[] events = today_courses.split("@");
        inboxStyle.setBigContentTitle(r.getString(R.string.notification_title));
        for (String line : events) {
            inboxStyle.addLine(line);
        }
        builder.setStyle(inboxStyle);
        // Ticker text is added only on a first-time call, so later updates appear without it.
        if (is_first_time)
            builder.setTicker(r.getString(R.string.notification_title));
        notification = builder.build();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notify_id, notification);
    }
    /**
     * Builds like the Intent overload but is always ongoing, adds the large icon and keeps the
     * timestamp; is_first_time is the static value, true until an Intent call changes it.
     */
    public void createNotification(String today_courses){
        Resources r = getResources();
        Bitmap large_icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_panda);
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(this,0,notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_menu_report_image)
                .setLargeIcon(large_icon)
                .setContentTitle(r.getString(R.string.notification_title))
                .setContentText(today_courses) // just brief one long line
                .setContentIntent(pi)
                .setAutoCancel(false) // tapping the notification does not dismiss it
                .setOngoing(true) // user can not cancel it by swiping
                .setPriority(Notification.PRIORITY_MAX);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        String[] events = today_courses.split("@");
        inboxStyle.setBigContentTitle(r.getString(R.string.notification_title));
        for (String line : events) {
            inboxStyle.addLine(line);
        }
        builder.setStyle(inboxStyle);
        if (is_first_time)
            builder.setTicker(r.getString(R.string.notification_title));
        notification = builder.build();
        // Assignment replaces every flag the builder set with FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notify_id,notification);
    }
    /**
     * Clears every notification of this app, not only notify_id; the manager is assigned only in
     * createNotification, so one must have run on this instance first.
     */
    public void cancelNotification(){
        notificationManager.cancelAll();
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    /**
     * Local binder: clients in the same process receive the service object and call its methods
     * directly.
     */
    public class NotifyBinder extends Binder {
        public NotificationService getService() {
            return NotificationService.this;
        }
    }
}
