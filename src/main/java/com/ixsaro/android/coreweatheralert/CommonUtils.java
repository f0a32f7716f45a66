/*
 * Static helpers used across the app: sending an SMS with a fallback path, reading the package
 * version, a one-time migration of quiet-hour preferences, opening the location settings screen,
 * and capitalizing words. sendSms tries SmsManagerAccessor first and switches to the older gsm
 * SmsManager only when an exception is thrown, reporting results through toasts. The preference
 * migration is guarded by a static lock and a stored flag.
 */
package com.ixsaro.android.coreweatheralert;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.gsm.SmsManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {

	/**
	 * A class-wide monitor, used only by oneTimePreferenceConversions.
	 */
	private static Object sync_lock = new Object();

	public static void sendSms(final Context context, String number, String message) {
		try {
			// Any exception, whether from this lookup or from SmsManagerAccessor, sends control to
			// the fallback path below.
			Class.forName("android.telephony.SmsManager"); // if this doesn't trigger the exception, use new sms API
			SmsManagerAccessor smsManAcc = new SmsManagerAccessor(context);
			smsManAcc.handleSms(number, message);
		} catch (Exception e) { //use old sms API

			String SENT = "SMS_SENT";
			String DELIVERED = "SMS_DELIVERED";

			// Both pending intents use request code 0 but carry different actions, so the
			// receivers registered below can tell a sent report from a delivery report.
			PendingIntent sentPI = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(SENT), 0);
			PendingIntent deliveredPI = PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(DELIVERED), 0);

			//---when SMS is sent---
			context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Toast.makeText(context.getApplicationContext(), "Alert SMS sent", Toast.LENGTH_LONG).show();
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						Toast.makeText(context.getApplicationContext(), "Could not send alert SMS (General Failure)", Toast.LENGTH_LONG).show();
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						Toast.makeText(context.getApplicationContext(), "Could not send alert SMS (No Service)", Toast.LENGTH_LONG).show();
						break;
					case SmsManager.RESULT_ERROR_NULL_PDU:
						Toast.makeText(context.getApplicationContext(), "Could not send alert SMS (General Failure)", Toast.LENGTH_LONG).show();
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Toast.makeText(context.getApplicationContext(), "Could not send alert SMS (Radio is off)", Toast.LENGTH_LONG).show();
						break;
					}
					// Each receiver unregisters itself after its first broadcast, so one send
					// shows at most one toast per stage. Result codes not listed in the switch
					// show no toast.
					context.getApplicationContext().unregisterReceiver(this);
				}
			}, new IntentFilter(SENT));

			//---when the SMS has been delivered---
			context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context arg0, Intent arg1) {
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Toast.makeText(context.getApplicationContext(), "SMS delivered", 
								Toast.LENGTH_SHORT).show();
						break;
					case Activity.RESULT_CANCELED:
						Toast.makeText(context.getApplicationContext(), "SMS not delivered", 
								Toast.LENGTH_SHORT).show();
						break;
					}
					context.getApplicationContext().unregisterReceiver(this);
				}
			}, new IntentFilter(DELIVERED));        

			SmsManager sms = SmsManager.getDefault();
			try {
				// A failure thrown synchronously here, instead of being reported through sentPI,
				// shows the network-error toast.
				sms.sendTextMessage(number, null, message, sentPI, deliveredPI);
			} catch(Exception ee) {
				Toast.makeText(context.getApplicationContext(), "SMS not delivered (network error)", Toast.LENGTH_LONG).show();
			}
		}
	}

	public static String getVersion(Context context) {

		String version = "No version";

		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// If the package lookup throws NameNotFoundException, the value stays "No version".
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		return version;
	}

	public static void oneTimePreferenceConversions(Context context) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// The lock stops two threads in one process from both seeing the flag unset and running
		// the conversion at the same time.
		synchronized (sync_lock) {
			if(!prefs.getBoolean("quiet_hour_conversion_completed", false)) {
				String quietHours, silentBefore, silentAfter;
				int before, after;
				List<String> prefTypes = new ArrayList<String>();
				prefTypes.add("emergency");
				prefTypes.add("urgent");
				prefTypes.add("default");

				for(String type : prefTypes) {
					quietHours = prefs.getString("pref_" + type + "_notification_quiet_hours_key", "none");
					silentBefore = prefs.getString(type + "_silent_hour_before_key", "");
					silentAfter = prefs.getString(type + "_silent_hour_after_key", "");
					
					// A type is skipped when it already has a quiet-hours value and no old
					// before/after keys remain. A type still at "none" is rebuilt even when its
					// old keys are empty, which gives it an empty string.
					if(!quietHours.equals("none") && silentBefore.length() <= 0 && silentAfter.length() <= 0)
						continue;

					quietHours = "";

					// An old "before" hour N becomes hours 0 through N-1. For example, "3" gives
					// "0~~1~~2~~".
					if(silentBefore.length() > 0) {
						try {
							before = Integer.parseInt(silentBefore);
							for(int x=0; x<before; x++)
								quietHours += x + "~~";
						} catch (Exception e) {
						}
					}
					if(silentAfter.length() > 0) {
						try {
							after = Integer.parseInt(silentAfter);
							// An old "after" hour N becomes hours N through 23. For example, after
							// "22" with before "3" gives "0~~1~~2~~22~~23~~". A value that cannot
							// be parsed adds nothing.
							if(after >= 0)
								for(int x=after; x<24; x++)
									quietHours += x + "~~";
						} catch (Exception e) {
						}
					}

					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("pref_" + type + "_notification_quiet_hours_key", quietHours);
					edit.remove(type + "_silent_hour_before_key");
					edit.remove(type + "_silent_hour_after_key");
					// The completion flag is written only when a type is converted. If all three
					// types are skipped, the check runs again on the next call.
					edit.putBoolean("quiet_hour_conversion_completed", true);
					edit.commit();
				}
			}
		}

	}

	public static void launchLocationSecuritySettingsActivity(Context context) {
		Intent locationSecurityIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		try {
			// If the settings screen cannot be started, for example because no activity matches, a
			// toast is shown and the exception does not propagate.
			context.startActivity(locationSecurityIntent);
		} catch (Exception e) {
			Toast.makeText(context, "Could not open settings screen.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Lowercases the text, then uppercases each letter that comes at the start or after
	 * whitespace, '.' or '-'. For example, "NEW-YORK st.louis" becomes "New-York St.Louis".
	 */
	public static String upperCaseFirstLetters(String str) {
		boolean prevWasWhiteSp = true;
		char[] chars = str.toLowerCase().toCharArray();
		for(int x=0; x<chars.length; x++) {
			if(Character.isLetter(chars[x])) {
				if(prevWasWhiteSp)
					chars[x] = Character.toUpperCase(chars[x]);
				prevWasWhiteSp = false;
			}
			else if(Character.isWhitespace(chars[x]) || chars[x] == '.' || chars[x] == '-') {
				prevWasWhiteSp = true;
			}
			else
				prevWasWhiteSp = false;
		}
		return new String(chars);
	}

}
