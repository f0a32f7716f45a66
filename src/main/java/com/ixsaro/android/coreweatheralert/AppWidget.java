/*
 * Runs a home-screen widget with a notifications on/off button and, in the Pro layout, a
 * location-tracking button. Each update or tap starts AppWidgetUpdateService. For a tap, the
 * service flips the matching default SharedPreferences flag, starts or stops tracking, and logs a
 * debug message. It then always redraws through AppWidgetUpdater.setToValues, which reads the same
 * flags to choose the icons and attaches fresh tap intents. Service and updater must use the same
 * preference keys and defaults (notifications on, tracking off) to stay in step.
 */
package com.ixsaro.android.coreweatheralert;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.LocationTrackingService;

public class AppWidget extends AppWidgetProvider {
	static Context myContext;
	private static final String TAG = "CoreWeatherAlert";
	private static final String TOGGLE_NOTIFY_WIDGET = "com.ixsaro.android.notifyToggle";
	private static final String TOGGLE_TRACKING_WIDGET = "com.ixsaro.android.notifyTracking";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// Holds the last context handed to onUpdate.
		myContext = context;
		Intent i = new Intent(context.getApplicationContext(),
			AppWidgetUpdateService.class);
		// This intent has no ButtonPressed extra, so the service takes its first-time path and
		// only redraws.
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.startService(i);
	}
	
	/**
	 * Removing a widget turns the notification switch back on, so a switch turned off from the
	 * widget does not stay off once the widget is gone.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(context.getString(
			R.string.pref_notification_status_enable_key), true);
		edit.commit();
	}
	
	
	@Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Deletion is handled here from the single-id extra, and an invalid id is ignored. Every
        // other action goes to the base class, which dispatches onUpdate and the other callbacks.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else {
            super.onReceive(context, intent);
        }
    }

	public static class AppWidgetUpdateService extends Service {

		@Override
		public void onStart(Intent intent, int startId) {
			processIntent(intent);
			stopSelf();
		}
		
		private void processIntent(Intent intent) {
			boolean firstTime = false;
			int pressedButtonId = 0;
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			boolean masterEnabled = prefs.getBoolean(
					getString(R.string.pref_notification_status_enable_key), true);
			boolean trackingEnabled = prefs.getBoolean(
					getString(R.string.location_tracking_enabled_key), false);
			
			// Tap intents built in setToValues always carry ButtonPressed. Without it the start is
			// treated as a plain refresh.
			if (intent.hasExtra("ButtonPressed")) {
				pressedButtonId = intent.getIntExtra("ButtonPressed", 0);
			} else {
				firstTime = true;
			}
			
			if (!firstTime) {
				
				// Inverts the master notification flag and saves it before the redraw below reads
				// it back.
				if(pressedButtonId == R.id.alert_widget) {
					if (masterEnabled) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean(
								getString(R.string.pref_notification_status_enable_key),
								false);
						edit.commit();
					} else {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean(
								getString(R.string.pref_notification_status_enable_key),
								true);
						edit.commit();
					}
				}
				else if(pressedButtonId == R.id.tracking_app_widget) {
					WakeUpManager wakeUpMgr = new WakeUpManager(
							getApplicationContext());
					AlertDbAdapter dbAdapter = new AlertDbAdapter(
							getApplicationContext());
					// Opened only for the tracking button and closed after either branch.
					dbAdapter.open();
					
					if(trackingEnabled) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean(
								getString(R.string.location_tracking_enabled_key),
								false);
						edit.commit();
						wakeUpMgr.cancelLocationTrackingTimer();
						LocationTrackingService.cancelLocationListener(
								getApplicationContext());
						// Clear any temporary locations created
						dbAdapter.deleteLocationWhere(
								"location_roving"
										+ " = 1");
						dbAdapter
							.createDebugMessage(
								"Tracking",
								"Tracking Stopped",
								"Tracking stopped by widget.");
					} else {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean(
								getString(R.string.location_tracking_enabled_key),
								true);
						edit.commit();
						wakeUpMgr.startLocationTrackingTimer();
						dbAdapter.createDebugMessage("Tracking",
								"Tracking Started",
								"Tracking started by widget.");
					}
					
					dbAdapter.close();
				}
			}

			// Runs for first-time starts and button taps alike, so the icons always show the
			// preferences as just saved.
			AppWidgetUpdater.setToValues(getApplicationContext());
		}
		
		@Override
		public IBinder onBind(Intent arg0) {
			return null;
		}
	}
	
	public static class AppWidgetUpdater {

		/**
		 * Builds one RemoteViews from the current preferences and pushes it to every widget of
		 * this provider. The layout and icon set depend on whether this is the Pro version.
		 */
		public static void setToValues(Context context) {
			AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(context);
			RemoteViews updateViews = null;
			
			if (GlobalApplication.isProVersion(
					context.getApplicationContext())) {
				updateViews = new RemoteViews(context.getPackageName(),
						R.layout.pro_widget);
			} else {
				updateViews = new RemoteViews(context.getPackageName(),
						R.layout.widget);
			}
			
			Intent notifyIntent = null;
			Intent trackingIntent = null;
			PendingIntent notifyPi = null;
			PendingIntent trackingPi = null;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean masterEnabled = prefs.getBoolean(
					context.getString(R.string.pref_notification_status_enable_key),
					true);
			boolean trackingEnabled = prefs.getBoolean(
					context.getString(R.string.location_tracking_enabled_key),
					false);
			
			// Get all ids
			ComponentName cName = new ComponentName(context, AppWidget.class);
			int[] appWidgetIds = appWidgetMgr.getAppWidgetIds(cName);
			
			// Add handler for Location Tracking
			trackingIntent = new Intent(context.getApplicationContext(),
					AppWidgetUpdateService.class);
			trackingIntent.putExtra("ButtonPressed", R.id.tracking_app_widget);
			trackingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					appWidgetIds);
			// Both pending intents use request code 0, and intents that differ only in extras
			// count as equal. The separate actions keep the two buttons from sharing one
			// PendingIntent, so each carries its own ButtonPressed value.
			trackingIntent.setAction(TOGGLE_TRACKING_WIDGET);
			trackingPi = PendingIntent.getService(
					context.getApplicationContext(), 0, trackingIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			// Intent notification main toggle
			notifyIntent = new Intent(context.getApplicationContext(),
					AppWidgetUpdateService.class);
			notifyIntent.putExtra("ButtonPressed", R.id.alert_widget);
			notifyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					appWidgetIds);
			notifyIntent.setAction(TOGGLE_NOTIFY_WIDGET);
			notifyPi = PendingIntent.getService(context.getApplicationContext(),
					0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Update notification toggle
			if(masterEnabled) {
				if(GlobalApplication.isProVersion(
						context.getApplicationContext())) {
					updateViews.setImageViewResource(R.id.alert_widget,
							R.drawable.ic_notify_on_pwa);
				} else {
					updateViews.setImageViewResource(R.id.alert_widget,
							R.drawable.ic_notify_on_swa);
				}
			} else {
				if(GlobalApplication.isProVersion(
						context.getApplicationContext())) {
					updateViews.setImageViewResource(R.id.alert_widget,
							R.drawable.ic_notify_off_pwa);
				} else {
					updateViews.setImageViewResource(R.id.alert_widget,
							R.drawable.ic_notify_off_swa);
				}
			}
			
			updateViews.setOnClickPendingIntent(R.id.alert_widget, notifyPi);
			
			// Update tracking toggle
			if(GlobalApplication.isProVersion(
					context.getApplicationContext())) {
				if(trackingEnabled) {
					updateViews.setImageViewResource(R.id.tracking_app_widget,
							R.drawable.ic_tracking_on_pwa);
				} else {
					updateViews.setImageViewResource(R.id.tracking_app_widget,
							R.drawable.ic_tracking_off_pwa);
				}
				
				updateViews.setOnClickPendingIntent(R.id.tracking_app_widget,
						trackingPi);
			}
			
			// updateAppWidget with the component name updates every instance at once, so each pass
			// sends the same views to all widgets. With no widgets nothing is sent.
			if (appWidgetIds != null) {
				for (final int appWidgetId : appWidgetIds) {
					appWidgetMgr.updateAppWidget(cName, updateViews);
				}
			}
		}	
	}
}
