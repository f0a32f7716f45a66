/*
 * Builds and posts status-bar notifications for weather alerts, wrapping a NotificationCompat
 * builder and adding some flags only at send time. A caller creates an instance with a title and
 * message, optionally sets the alert level, and calls setNotificationActions to turn the user's
 * preferences into sound, vibration, light and insistent settings, then calls send. The static
 * setOngoingNotification either posts a persistent summary of active alerts under a fixed id or
 * cancels it.
 */
package com.ixsaro.android.coreweatheralert;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.ixsaro.android.coreweatheralert.activities.AlertsListActivity;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

public class MyNotification {

    /**
     * Separate fixed ids let the ongoing summary and the normal alert notification each replace
     * only their own earlier posting, never each other.
     */
    public static int ONGOING_NOTIFICATION_ID = 8675301;
    public static int NORMAL_NOTIFICATION_ID = -87115074;

    NotificationCompat.Builder builder;
    Context myContext;
    int notificationId;
    boolean isInsistent;
    boolean isOngoing;
    /**
     * Bitmask of Notification.DEFAULT_* values collected by the set methods and handed to the
     * builder in send.
     */
    int defaults = 0;
    boolean useSound;
    boolean useVibrate;
    boolean useLights;

    /**
     * Compared against the AlertDbAdapter levels in setNotificationActions; any value matching
     * neither the emergency nor the urgent level falls back to the default-level preferences.
     */
    private int notificationLevel = 0;



    public MyNotification(Context context, String title, String message) {
        myContext = context;
        notificationId = NORMAL_NOTIFICATION_ID;
        isInsistent = false;
        useLights = false;
        useVibrate = false;
        useSound = false;
        builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.ic_status_bar_25x25_trans);
        // Auto-cancel dismisses the notification when it is tapped; setOngoing(true) turns this
        // off.
        builder.setAutoCancel(true);
    }

    public void setIntent(PendingIntent pi) {
        builder.setContentIntent(pi);
    }

    public void setDeleteIntent(PendingIntent pi) {
        builder.setDeleteIntent(pi);
    }

    /**
     * setNotificationLevel must be called first, because the level picks which pair of preferences
     * is read here.
     */
    public void setNotificationActions() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
        String notificationActions;
        String soundToUse;
        if (notificationLevel == AlertDbAdapter.NOTIF_LEVEL_EMER) {
            notificationActions = prefs.getString("emergency_level_notification", "BellInsistentLightsVibrate");
            soundToUse = prefs.getString(myContext.getString(R.string.pref_emergency_notification_ringtone_key), "defaultRingtone");
        }
        else if (notificationLevel == AlertDbAdapter.NOTIF_LEVEL_URGENT) {
            notificationActions = prefs.getString("urgent_level_notification", "BellLightsVibrate");
            soundToUse = prefs.getString(myContext.getString(R.string.pref_urgent_notification_ringtone_key), "defaultRingtone");
        }
        else {
            // The default-level preference falls back to a single space, which contains none of
            // the keywords, so nothing is added unless the user chose it.
            notificationActions = prefs.getString("default_level_notification", " ");
            soundToUse = prefs.getString(myContext.getString(R.string.pref_notification_ringtone_key), "defaultRingtone");
        }
        // The preference value is matched by substring, so for example "BellLightsVibrate" enables
        // sound, lights and vibration but not insistent mode.
        boolean useSound = notificationActions.contains("Bell");
        boolean useVibrate = notificationActions.contains("Vibrate");
        boolean useLights = notificationActions.contains("Lights");
        boolean insistent = notificationActions.contains("Insistent");
        if (useSound) {
            // The stored ringtone is either the literal "defaultRingtone", which sets the system
            // default sound bit, or a URI string that is parsed and set on the builder.
            if (soundToUse.equalsIgnoreCase("defaultRingtone"))
                setSound();
            else
                setSound(Uri.parse(soundToUse));
        }
        if (useVibrate)
            setVibrate();
        if (useLights)
            setLights();
        if (insistent)
            setInsistent();
    }

    public void send() {
        NotificationManager notifManager = (NotificationManager)myContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Defaults must be applied before build, while the insistent, lights and ongoing flags are
        // ORed onto the built Notification afterwards.
        builder.setDefaults(defaults);
        Notification note = builder.build();
        if (isInsistent)
            note.flags |= Notification.FLAG_INSISTENT;
        if (useLights)
            note.flags |= Notification.FLAG_SHOW_LIGHTS;
        if (isOngoing)
            note.flags |= Notification.FLAG_ONGOING_EVENT;
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        notifManager.notify(notificationId, note);
    }

    public boolean wantsToSound() {
        return useSound;
    }

    public boolean wantsToVibrate() {
        return useVibrate;
    }

    public void setSound() {
        defaults |= Notification.DEFAULT_SOUND;
        useSound = true;
    }

    /**
     * A custom sound goes on the builder directly and does not add DEFAULT_SOUND to the defaults
     * mask.
     */
    public void setSound(Uri soundToUse) {
        builder.setSound(soundToUse);
        useSound = true;
    }

    public void setVibrate() {
        defaults |= Notification.DEFAULT_VIBRATE;
        useVibrate = true;
    }

    public void setLights() {
        defaults |= Notification.DEFAULT_LIGHTS;
        useLights = true;
    }

    public void setInsistent() {
        isInsistent = true;
    }

    public boolean isOngoing() {
        return isOngoing;
    }

    /**
     * Icon, id and auto-cancel are switched together, so an ongoing notification stays in place
     * and is later removed by cancelling ONGOING_NOTIFICATION_ID.
     */
    public void setOngoing(boolean ongoing) {
        if (ongoing) {
            builder.setSmallIcon(R.drawable.ic_status_bar_ongoing144x144_trans);
            notificationId = ONGOING_NOTIFICATION_ID;
            builder.setAutoCancel(false);
        }
        else {
            builder.setSmallIcon(R.drawable.ic_status_bar_25x25_trans);
            notificationId = NORMAL_NOTIFICATION_ID;
            builder.setAutoCancel(true);
        }
        builder.setOngoing(ongoing);
        isOngoing = ongoing;
    }

    public static void setOngoingNotification(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean useOngoingNotification = prefs.getBoolean("pref_use_persistent_notification_key", false);
        AlertDbAdapter db = new AlertDbAdapter(context);
        // Counts alerts not marked excluded; the summary is posted only when the preference is on
        // and this count is above zero.
        long numAlerts = db.getNumAlertsWhere("excluded = 0");
        if (useOngoingNotification && (numAlerts > 0)) {
            Intent notifIntent = new Intent(context, AlertsListActivity.class);
            notifIntent.putExtra("from_notification", "false");
            db.open();
            Cursor cursor = db.getAllAlertsWhere("excluded = 0");
            // The first non-excluded row supplies the title: its event text, plus the id used to
            // fetch that alert's details.
            cursor.moveToFirst();
            long alertId = cursor.getLong(cursor.getColumnIndex("_id"));
            String event = cursor.getString(cursor.getColumnIndex("event"));
            cursor.close();
            cursor = db.getAlertDetails(alertId);
            String locationName = null;
            // The location name is appended only for the pro version and only when non-blank,
            // giving a title such as "Tornado Warning @ Home".
            if (cursor != null && cursor.moveToFirst() && GlobalApplication.isProVersion(context)) {
                try {
                    locationName = cursor.getString(cursor.getColumnIndex("location_name"));
                } catch (Exception e) {
                    locationName = null;
                }
                if ((locationName != null) && (locationName.trim().length() > 0)) {
                    event += " @ " + locationName;
                }
            }
            cursor.close();
            db.close();

            // Example: three active alerts give "3 active NWS alerts." while one alert gives the
            // singular text.
            String extraInfo = "1 active NWS alert";
            if (numAlerts > 1)
                extraInfo = numAlerts + " active NWS alerts.";
            MyNotification myNote = new MyNotification(context, event, extraInfo);
            myNote.setOngoing(true);
            // Request code 1 keeps FLAG_UPDATE_CURRENT from replacing the extras of the new-alert
            // notification's pending intent (request code 0).
            PendingIntent pi = PendingIntent.getActivity(context, 1, notifIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            myNote.setIntent(pi);
            myNote.send();
        }
        else {
            // Remove the ongoing notification when it is disabled or there are no active alerts.
            NotificationManager notifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.cancel(ONGOING_NOTIFICATION_ID);
        }
    }

    public int getNotificationLevel() {
        return notificationLevel;
    }

    public void setNotificationLevel(int notificationLevel) {
        this.notificationLevel = notificationLevel;
    }

}
