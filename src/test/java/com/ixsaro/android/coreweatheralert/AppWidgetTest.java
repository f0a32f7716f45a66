/*
 * Robolectric test of the home-screen widget. A widget is created, and an update broadcast starts
 * AppWidget.AppWidgetUpdateService. Each tap on a widget view starts that service again, and the
 * helpers run it by hand before reading preferences, WakeUpManager timers and the icons set in the
 * widget's views. The shadow below makes provider-wide updates reach the created widget.
 */
package com.ixsaro.android.coreweatheralert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

/** The home-screen widget's toggles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppWidgetTest.ShadowProviderUpdates.class)
public class AppWidgetTest {

    /** Robolectric leaves out the update of every widget of a provider, which the app uses. */
    @Implements(AppWidgetManager.class)
    public static class ShadowProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Fans the update out to every widget id of the provider, so the views are recorded
            // per id, where getViewFor reads them.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(Seed.context());
    }

    private static void runNextService() {
        // Robolectric records started services without running them, so the test builds the
        // service from the next started intent and starts it itself.
        Intent service = shadowOf((Application) Seed.context()).getNextStartedService();
        Robolectric.buildService(AppWidget.AppWidgetUpdateService.class, service).create().startCommand(0, 1);
    }

    private static int icon(int widgetId, int viewId) {
        ImageView view = shadowOf(widgets()).getViewFor(widgetId).findViewById(viewId);
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void tap(int widgetId, int viewId) {
        shadowOf(widgets()).getViewFor(widgetId).findViewById(viewId).performClick();
        // The tap only starts the service. Running it is what updates the preferences and icons.
        runNextService();
    }

    @Test
    public void widgetTogglesNotificationsAndTrackingAndDeletionTurnsNotificationsOn() {
        ComponentName provider = new ComponentName(Seed.context(), AppWidget.class);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The manifest must list AppWidget as the first receiver for APPWIDGET_UPDATE.
        assertEquals(provider.getClassName(), Seed.context().getPackageManager()
                .queryBroadcastReceivers(update, 0).get(0).activityInfo.name);
        int id = shadowOf(widgets()).createWidget(AppWidget.class, R.layout.pro_widget);
        // Clears services started while creating the widget, so runNextService picks the one this
        // update broadcast starts.
        shadowOf((Application) Seed.context()).clearStartedServices();
        Seed.broadcast(update.setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        runNextService();
        assertEquals(R.drawable.ic_notify_on_pwa, icon(id, R.id.alert_widget));
        assertEquals(R.drawable.ic_tracking_off_pwa, icon(id, R.id.tracking_app_widget));

        tap(id, R.id.alert_widget);
        assertFalse(Seed.prefs().getBoolean("pref_notification_status_enable_key", true));
        assertEquals(R.drawable.ic_notify_off_pwa, icon(id, R.id.alert_widget));

        tap(id, R.id.tracking_app_widget);
        assertTrue(Seed.prefs().getBoolean("location_tracking_enabled_key", false));
        assertTrue(new WakeUpManager(Seed.context()).isLocationTrackingTimerSet());
        assertEquals(R.drawable.ic_tracking_on_pwa, icon(id, R.id.tracking_app_widget));

        Seed.location(true);
        Seed.setLocations("location_roving", 1); // added by tracking
        // Turning tracking off also cancels its timer, leaves no locations and writes a debug
        // message, as the assertions below check.
        tap(id, R.id.tracking_app_widget);
        assertFalse(Seed.prefs().getBoolean("location_tracking_enabled_key", true));
        assertFalse(new WakeUpManager(Seed.context()).isLocationTrackingTimerSet());
        assertEquals(R.drawable.ic_tracking_off_pwa, icon(id, R.id.tracking_app_widget));
        AlertDbAdapter db = Seed.db();
        assertEquals(0, db.getNumLocations());
        db.close();
        assertTrue(Seed.hasDebug("Tracking stopped by widget."));

        // Android tells the provider itself when its widget is removed.
        Seed.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Deleting the widget turns notifications back on, undoing the earlier toggle to off.
        assertTrue(Seed.prefs().getBoolean("pref_notification_status_enable_key", false));
    }
}
