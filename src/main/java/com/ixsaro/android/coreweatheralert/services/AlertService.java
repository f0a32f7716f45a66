package com.ixsaro.android.coreweatheralert.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.ixsaro.android.coreweatheralert.AlertObject;
import com.ixsaro.android.coreweatheralert.AtomEventLiteObject;
import com.ixsaro.android.coreweatheralert.AtomLiteObject;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.MyNotification;
import com.ixsaro.android.coreweatheralert.NetworkNotAvailableException;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.activities.AlertsListActivity;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.utils.ConnectivityTools;
import com.ixsaro.android.utils.MultiItemListPreference;
import com.ixsaro.java.utils.NetworkDataUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlertService extends WakeLockIntentService
{

	private final String TAG = "CoreWeatherAlert";

	public static final int RESULT_SUCCESSFUL = 5;
	public static final int RESULT_NETWORK_ERROR = 6;
	public static final int RESULT_PARTIAL_UPDATE = 7;
	public static final int RESULT_NETWORK_OK = 8;

	public static final String HTTP_ACCEPT_HEADER_ATOM = "application/atom+xml";
	public static final String HTTP_ACCEPT_HEADER_CAP = "application/cap+xml";
	public static final String TEST_FIPS = "TST001";

	// notification constants
	public static final int NOTIFICATION_ID = 6969; // used for permanent/ongoing notification

	public static String BROADCAST_UPDATE_START = "com.ixsaro.android.coreweatheralert.DATA_STARTED";
	public static String BROADCAST_UPDATE_ACTION = "com.ixsaro.android.coreweatheralert.DATA_UPDATED";
	public static String BROADCAST_NO_NETWORK_ACTION = "com.ixsaro.android.coreweatheralert.NO_NETWORK_AVAILABLE";
	public static String BROADCAST_NETWORK_ACTION = "com.ixsaro.android.coreweatheralert.NETWORK_AVAILABLE";
	public static String BROADCAST_PARTIAL_UPDATE = "com.ixsaro.android.coreweatheralert.DATA_PARTIALLY_UPDATED";

	public static final String TEST_FIPS_PREFIX = "TST";
	private SharedPreferences prefs;

	private AlertDbAdapter dbAdapter;

	private GlobalApplication app;

	private ArrayList<AtomLiteObject> archivedAtoms = new ArrayList<AtomLiteObject>();

	private ArrayList<String> lastPaths = new ArrayList<String>();
	private long THIRTY_MINUTES_MILLIS = (30 * 60 * 1000); // 30 minutes

	/*
	 * The background tasks are handled by our superclass. We just need to do our part.
	 */
	void doWork(Intent intent)
	{
		try
		{
			// Preferences are loaded first because setLastAttempted and every later status write
			// go through prefs.
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			setLastAttempted();
			archivedAtoms.clear();
			lastPaths.clear();

			lastPaths.add("Started: " + GlobalApplication.formatTime(System.currentTimeMillis()));
			dbAdapter = new AlertDbAdapter(this);
			dbAdapter.open();

			app = (GlobalApplication) getApplication();
			if (!ConnectivityTools.isNetworkAvailable(getApplicationContext()))
			{
				setLastNetworkError();
				Intent i = new Intent();
				i.setAction(BROADCAST_NO_NETWORK_ACTION);
				sendBroadcast(i);
			}
			else
			{
				updateAlertsFromService();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// getStackTrace()[0] assumes the trace has at least one frame; the message may be null
			// and is then logged as "null".
			lastPaths.add("Exception: " + ex.getMessage() + "  " + ex.getStackTrace()[0].toString());
		}
		finally
		{
			// dbAdapter is assigned only after the preference calls, so an exception thrown before
			// the assignment reaches here with the adapter of an earlier run, or null on a first
			// run.
			dbAdapter.close();
			// The diagnostic trail and archived atom XML are written to preferences on every run,
			// so the last run can be inspected after a failure.
			storeLastPathsAndAtoms(); // always do this, even if exception occurs
		}

		setLastEnded();

		// Stopping explicitly ends the service even if another intent is queued; a later start
		// gets a fresh instance with empty lists.
		stopSelf(); // destroy even if there is intent waiting, so the service
		// recovers from a potentially serious error
	}

	public AlertService()
	{
		super("AlertService");
	}

	/**
	 * Can be called from other service objects, too, to refresh the data. This will not spawn a new
	 * thread.
	 */
	public void updateAlertsFromService()
	{
		try
		{
			Intent i = new Intent();
			i.setAction(BROADCAST_UPDATE_START);
			sendBroadcast(i);
			// A NetworkNotAvailableException here means some locations failed while the network
			// may still be up; the handler below checks connectivity again to tell a partial
			// update from a lost network.
			checkForAlerts(); // could throw NetworkNotAvailableException

			i.setAction(BROADCAST_UPDATE_ACTION);
			sendBroadcast(i);
			// Notification runs only after the data-updated broadcast, so listeners refresh before
			// the user is alerted.
			handleNotification();
		}
		catch (NetworkNotAvailableException e)
		{
			try // make sure to do this in case any exceptions
			{
				if (!ConnectivityTools.isNetworkAvailable(getApplicationContext()))
				{
					setLastNetworkError();
					Intent i = new Intent();
					i.setAction(BROADCAST_NO_NETWORK_ACTION);
					sendBroadcast(i);
				}
				else
				{
					// setLastChecked stores RESULT_SUCCESSFUL, so the result must be overwritten
					// with RESULT_PARTIAL_UPDATE after it, not before.
					setLastChecked();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(getString(R.string.last_try_result_key), RESULT_PARTIAL_UPDATE);
					editor.commit();

					Intent i = new Intent();
					i.setAction(BROADCAST_PARTIAL_UPDATE);
					sendBroadcast(i);

					handleNotification();
				}
			}
			catch (Exception ex)
			{
				return;
			}

		}
		catch (Exception e1)
		{
			try
			{
				// Any other failure is recorded as a network error, whatever its real cause.
				setLastNetworkError();
			}
			catch (Exception ex)
			{
				return;
			}
		}

		try
		{
			// only reset the timer if the wanted interval has changed
			int proposedAlarmTime = WakeUpManager.getNextAlarmIntervalMinutes(getApplicationContext());
			int currentAlarmTime = prefs.getInt(getString(R.string.last_wakeup_minutes_value_set_key),
					0);
			// The timer is rescheduled only when the interval changes; a stored value of 0 (never
			// set) always differs from a positive proposal and forces a first reschedule.
			if (proposedAlarmTime != currentAlarmTime)
			{
				WakeUpManager wakeUpMgr = new WakeUpManager(this);
				wakeUpMgr.changeAlertTimer(proposedAlarmTime);
			}
		}
		catch (Exception e1)
		{
			return;
		}
	}

	/**
	 * Each enabled location is fetched on its own, and a failure in one does not stop the rest.
	 * Old alerts are deleted only if every fetch succeeded, because a failed feed cannot prove its
	 * alerts are gone. Any failure is rethrown at the end as NetworkNotAvailableException.
	 */
	private void checkForAlerts() throws NetworkNotAvailableException
	{
		boolean exceptionOccured = false;
		String exceptionMsg = "";
		Cursor cursor = null;
		try
		{
			cursor = dbAdapter.getAllEnabledFips();

			// get a list of all the caps before we start:
			List<String> existingCapUrls = dbAdapter.getCapUrlList();

			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast()) // only go through the enabled fips
				{
					String fips = cursor.getString(cursor.getColumnIndex("county_fips"));
					String url;
					// This one test code gets its own URL; other codes starting with the test
					// prefix get the test URL with the code appended.
					if (fips.equalsIgnoreCase("TST069"))
					{
						url = getString(R.string.url_rotating_test);
					}
					else if (fips.startsWith(TEST_FIPS_PREFIX))
					{
						url = getString(R.string.url_test) + fips;
					}
					else
					{
						if (GlobalApplication.USE_CAPV1_2)
							url = getString(R.string.url_base) + fips;
						else
							url = getString(R.string.url_base_cap1_1) + fips;

					}
					try
					{

						/*
						 * First thing we do is go to NWS website and get this location's atom file.
						 * If no internet access, or no response, we don't want to delete any alerts
						 * we have.
						 */
						String message = NetworkDataUtilities
								.getDataFromUrl(url, HTTP_ACCEPT_HEADER_ATOM);

						// a response that isn't XML is treated as a network failure
						if (!message.contains("?xml"))
						{
							dbAdapter
									.createDebugMessage(
											"Alerts",
											"Alert Error",
											"Not XML: "
													+ message.substring(0, Math.min(50, message.length())));
							throw new NetworkNotAvailableException("Response was not an XML file: "
									+ message);
						}

						AtomLiteObject atom = new AtomLiteObject(message);
						// Atoms with invalid alerts are still processed; only the debug message
						// and which diagnostic slot receives the raw text differ.
						if (atom.isHasInvalidAlerts())
						{
							dbAdapter.createDebugMessage("Alerts",
									"Alert Error",
									"Invalid alerts in atom: " + atom.getInvalidEventSummary());
							app.lastBadAtom = message;
						}
						else
						{
							app.lastGoodAtom = message;
						}

						getAlertsFromAtom(atom, existingCapUrls, fips);

						// Atoms are kept only on success, so storeLastPathsAndAtoms saves the
						// feeds that were read without error.
						archivedAtoms.add(atom);

					}
					catch (Exception ex)
					{
						exceptionOccured = true;

						lastPaths.add("Exep1: " + ex.getMessage() + "  trace: "
								+ ex.getStackTrace()[0].toString());

						exceptionMsg = ex.getMessage();
					}
					cursor.moveToNext();
				}
			}
			else
			{
				lastPaths.add("Cursor had no fips objects, or at least none enabled");
				WakeUpManager wakeUpMgr = new WakeUpManager(this);
				long numLocs = dbAdapter.getNumLocations();
				int numEnabled = dbAdapter
						.getNumLocations("location_enabled = 1");
				// No locations at all and no enabled locations both stop the timer; they differ
				// only in the debug message.
				if (numLocs == 0)
				{
					wakeUpMgr.cancelAlertTimer();
					dbAdapter.createDebugMessage("System",
							"Timer Stopped",
							"Alert service started, but there were no locations.");
				}
				else if (numEnabled == 0)
				{
					wakeUpMgr.cancelAlertTimer();
					dbAdapter.createDebugMessage("System",
							"Timer Stopped",
							"Alert service started, but there were no enabled locations.");
				}
			}
			// This is cleared even when some fetches failed.
			app.setChangedLocations(false); // have just updated, so this is
			// not "changed" anymore

			// we only delete old alerts when none of the atom streams threw an exeption
			if (!exceptionOccured)
			{
				// Only URLs still left in existingCapUrls are deleted, so deletion must follow
				// every getAlertsFromAtom call of this run.
				String finalPath = expireOrDeleteOldAlerts(existingCapUrls);
				lastPaths.add(finalPath);
				setLastChecked();
			}

			// Store the current time in the preferences as "last seen" for every active event
			Cursor allAlerts = dbAdapter.getAllAlertsWhere("expired = 0");
			SharedPreferences.Editor editor = prefs.edit();
			long currentTime = System.currentTimeMillis();
			if (allAlerts.moveToFirst())
			{
				while (!allAlerts.isAfterLast())
				{
					String event = allAlerts.getString(allAlerts
							.getColumnIndex("event"));
					editor.putLong(event, currentTime);
					allAlerts.moveToNext();
				}
				// Nothing is committed when no alert is active, leaving earlier timestamps
				// unchanged.
				editor.commit();
			}
			allAlerts.close();
		}
		catch (Exception ex)
		{
			lastPaths.add("Other error: " + ex.getMessage());
			ex.printStackTrace();
			// Any failure outside a single location, including in the cleanup above, aborts the
			// run without setting the last-checked time.
			throw new NetworkNotAvailableException(ex.getMessage()); // don't update time, if
																			// anything goes wrong
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		if (exceptionOccured)
			throw new NetworkNotAvailableException(exceptionMsg); // don't update time, if anything
																			// goes wrong
	}

	/**
	 * Reads the alerts in an atom, looking for alerts not previously seen, and gets the particular
	 * Alert cap XML.
	 * 
	 * @param atom
	 * @param existingCapUrls
	 *            A list of all the caps that already exist, so we don't add them again.
	 * @param fips
	 *            The county fips code
	 */
	protected void getAlertsFromAtom(AtomLiteObject atom, List<String> existingCapUrls, String fips)
			throws NetworkNotAvailableException
	{
		long currentTime = System.currentTimeMillis();

		for (int index = 0; index < atom.numEvents(); index++)
		{
			AtomEventLiteObject event = atom.getEvent(index);
			String capUrl = event.getCapUrl();

			// if this alert is already in the list, we don't care about it anymore:
			boolean alreadyStored = existingCapUrls.remove(capUrl);


			try
			{
				// Only cap URLs not already stored are downloaded.
				if (!alreadyStored)
				{

					/*
					 * Get the CAP XML and create our alert object. If it can't be fetched, the
					 * location counts as failed, so no alert of it is deleted in this run
					 */
					String alertCapXml = NetworkDataUtilities
							.getDataFromUrl(capUrl, HTTP_ACCEPT_HEADER_CAP);

					// a response that isn't XML skips this alert
					if (!alertCapXml.contains("?xml"))
					{
						// This throw is caught in this method, so a bad cap response skips one
						// alert without marking the location as failed.
						throw new Exception("Response was not an XML file: " + alertCapXml);
					}

					AlertObject alert = new AlertObject(event.getCapUrl(), alertCapXml);

					String eventFromAtom = alert.getEvent().trim();

					/*
					 * Alerts without an event type are skipped.
					 */
					if ((eventFromAtom.length() > 0)
							&& (updateIdenticalAlert(alert, existingCapUrls, fips) == false))
					{
						String excludeStr = prefs.getString(
								getString(R.string.pref_notification_exclude_events_key), "");
						List<String> excludeList = MultiItemListPreference
								.getListFromValues(excludeStr);

						// Check for duplicate of currently active alert
						boolean isDuplicate = checkForDuplicate(alert);

						// Check if this one of the events the user chose to not be notified
						// about when downloaded
						boolean isExcluded = (excludeList == null || excludeList.isEmpty()) ? false
								: excludeList.contains(eventFromAtom);

						if (!isDuplicate)
						{
							long lastTimeForEvent = prefs.getLong(eventFromAtom, 0);
							// This branch has no effect: a recently seen event does not change
							// isDuplicate.
							if ((currentTime - lastTimeForEvent) < THIRTY_MINUTES_MILLIS)
							{
								// a recently seen event is currently not marked as a duplicate
							}
						}

						int notifLevel = determineAlertNotificationLevel(alert);

						// Excluded and duplicate alerts are still stored, with those flags saved
						// for the notification logic.
						createAlert(fips, alert, isExcluded, isDuplicate, notifLevel);
					}
				}
			}
			catch (NetworkNotAvailableException ex)
			{
				throw ex;
			}
			catch (Exception ex)
			{
				// we just need to finish processing the other alerts
			}
		}
	}

	/**
	 * Returns 2 for emergency, 1 for urgent, 0 for default. Emergency wins over urgent, and urgent
	 * is returned only in the pro version, so other versions get 2 or 0.
	 */
	private int determineAlertNotificationLevel(AlertObject alert)
	{
		boolean isEmergency, isUrgent;
		// read the preferences:
		String emerLevelSeverity = prefs.getString("emergency_general_filter", "Extreme");
		String urgentLevelSeverity = prefs.getString("urgent_general_filter", "Severe");

		// get in severity format for use in comparison
		int emerLevelSeverityValue = AlertObject.getValueForSeverity(emerLevelSeverity);
		int urgentLevelSeverityValue = AlertObject.getValueForSeverity(urgentLevelSeverity);

		String emergencyEventList = prefs.getString("emergency_level_events", "");
		String urgentEventList = prefs.getString("urgent_level_events", "");

		int severity = alert.getSeverityInt(); // lower values are more severe
		String event = alert.getEvent();

		// an alert meets a level by its severity or by being in that level's event list
		isEmergency = ((severity <= emerLevelSeverityValue)
				|| MultiItemListPreference.getListFromValues(emergencyEventList).contains(event));
		isUrgent = ((severity <= urgentLevelSeverityValue)
				|| MultiItemListPreference.getListFromValues(urgentEventList).contains(event));

		// the urgent level is only used in the pro version
		return isEmergency ? 2
				: ((isUrgent && GlobalApplication.isProVersion(this.getApplicationContext())) ? 1 : 0);

	}

	/*
	 * Checks for an active alert with the same event as the current alert
	 */
	private boolean checkForDuplicate(AlertObject alert)
	{
		boolean dup = false;
		// Single quotes are doubled so the event name can sit inside a SQL string literal.
		String whereClause = "event = '" + alert.getEvent().replace("'", "''")
				+ "' AND expired = 0";
		Cursor cursor = dbAdapter.getAllAlertsWhere(whereClause);
		// Any non-expired alert with the same event counts, whatever its location.
		if (cursor.getCount() > 0)
		{
			dup = true;
		}
		cursor.close();
		return dup;
	}

	// Deletes the alerts whose cap urls were not found again in the feeds.
	protected String expireOrDeleteOldAlerts(List<String> existingCapUrls)
	{
		String path = "";

		boolean keepExpired;
		keepExpired = !(prefs.getString("alert_list_expired_alerts_key",
				"no").equalsIgnoreCase("DoNotKeep"));

		for (String url : existingCapUrls)
		{
			int numDeleted = 0;

			// Only the last five characters of each URL go into the trail; a URL shorter than five
			// characters throws here.
			path += "url(" + url.substring(url.length() - 5) + "):";

			// This branch is empty, so expired alerts are deleted whatever the keep setting.
			if (GlobalApplication.isProVersion(getApplicationContext()) && keepExpired)
			{
			}

			numDeleted = deleteAlertsWhere("cap_url = ?",
					new String[] { url });
			path += "del(" + numDeleted + "):";
		}

		return path;
	}

	/*
	 * Looks for a stored alert identical to the current alert and, if found, updates it with the
	 * current details
	 */
	private boolean updateIdenticalAlert(AlertObject alert, List<String> existingCapUrls, String fips)
	{
		// replace single quotes, to not break the SQL
		boolean returnVal = false;
		String desc = alert.getDescription().replace("'", "''");
		String event = alert.getEvent().replace("'", "''");

		String whereClause = "description = '" + desc + "' AND "
				+ "event = '" + event + "' AND " + "severity" + " = "
				+ alert.getSeverityInt() + " AND " + "urgency" + " = " + alert.getUrgencyInt()
				+ " AND " + "county_fips = '" + fips + "'";

		Cursor cursor = dbAdapter.getAllAlertsWhere(whereClause);
		if ((cursor.getCount() > 0) && cursor.moveToFirst())
		{
			// get this alertObject's capUrl so we can remove it from existing list as well
			String capUrl = cursor.getString(cursor.getColumnIndex("cap_url"));
			// The stored row's URL is taken off the pending-delete list, so the matched alert
			// survives cleanup under its new URL.
			existingCapUrls.remove(capUrl);

			// update this one with any changed details
			ContentValues values = new ContentValues();
			values.put("cap_url", alert.getCapUrl());

			values.put("effective", alert.getEffective());
			values.put("expires", alert.getExpires());

			values.put("headline", alert.getTitle());
			values.put("instruction", alert.getInstruction());

			// Every row matching the same clause is updated, not only the first one read.
			updateAlerts(values, whereClause);

			returnVal = true;
		}

		cursor.close();
		return returnVal;
	}

	private void updateAlerts(ContentValues values, String whereClause)
	{
		dbAdapter.updateAlertsWhere(values, whereClause);
	}

	private int deleteAlertsWhere(String whereClause, String[] whereValues)
	{
		int numDeleted = dbAdapter.deleteAlertsWhere(whereClause, whereValues);
		// Refreshed after each delete so the ongoing notification shows the new active count.
		MyNotification.setOngoingNotification(getApplicationContext()); // so the ongoing status
																		// count gets updated
		setLastUpdated();

		Cursor alertCount = dbAdapter.getAllAlertsWhere("expired = 0");

		dbAdapter.createDebugMessage("Alerts",
				"Alert Deleted", "Deleted " + numDeleted
						+ " alerts, leaving " + alertCount.getCount() + " active.");
		alertCount.close();

		return numDeleted;
	}

	private void storeLastPathsAndAtoms()
	{
		String delim = getString(R.string.delimiter_string);
		// take all the last atoms and path info and store in shared preferences for diagnosis:

		StringBuffer strBuf = null;
		for (AtomLiteObject atom : archivedAtoms)
		{
			// Atoms are joined with the resource delimiter; with none a placeholder is stored so
			// the key is always overwritten.
			if (strBuf == null)
				strBuf = new StringBuffer(atom.getXmlString());
			else
			{
				strBuf.append(delim);
				strBuf.append(atom.getXmlString());
			}
		}
		// prefs may still be null if doWork failed before loading it.
		if (prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		SharedPreferences.Editor edit = prefs.edit();

		if (strBuf != null)
		{
			edit.putString(getString(R.string.last_atom_key), strBuf.toString());
		}
		else
		{
			edit.putString(getString(R.string.last_atom_key), "No atoms");
		}

		strBuf = null; // reset

		for (String str : lastPaths)
		{
			if (strBuf == null)
				strBuf = new StringBuffer(str);
			else
			{
				strBuf.append(delim);
				strBuf.append(str);
			}
		}
		if (strBuf != null)
		{
			edit.putString(getString(R.string.last_path_key), strBuf.toString());
		}
		else
		{
			edit.putString(getString(R.string.last_path_key), "No last path");
		}

		edit.commit();
	}

	private long createAlert(String countyFips, AlertObject alert, boolean excluded,
			boolean isDuplicate, int notifLevel)
	{
		long val = dbAdapter.createAlert(countyFips, alert, excluded, isDuplicate, notifLevel);

		dbAdapter.createDebugMessage("Alerts",
				"Alert Created", "Event: " + alert.getEvent() + " Dup: "
						+ isDuplicate + " Excluded: " + excluded);
		setLastUpdated();

		return val;
	}

	private void setLastChecked()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(getString(R.string.last_checked_key), System.currentTimeMillis());
		editor.putInt(getString(R.string.last_try_result_key), RESULT_SUCCESSFUL);
		editor.commit();
	}

	private void setLastUpdated()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(getString(R.string.last_updated_key), System.currentTimeMillis());
		editor.commit();
	}

	private void setLastAttempted()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(getString(R.string.last_attempted_key), System.currentTimeMillis());
		editor.commit();
	}

	private void setLastEnded()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(getString(R.string.last_ended_key), System.currentTimeMillis());
		editor.commit();
	}

	public void setLastWakeUpSet()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(getString(R.string.last_wakeup_set_key), System.currentTimeMillis());
		editor.commit();
	}

	public void setLastNetworkError()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(getString(R.string.last_network_error_key), System.currentTimeMillis());
		editor.putInt(getString(R.string.last_try_result_key), RESULT_NETWORK_ERROR);
		editor.commit();
	}

	private void handleNotification()
	{

		// make sure we send a notification if it hasn't been sent for unnotified objects
		Cursor cursor = null;
		boolean viewingList = app.isViewingList();

		try
		{
			cursor = dbAdapter.getUnnotifiedAlerts();
			int numUnnotifiedAlerts = cursor.getCount();
			// The result is ignored; with no rows the cursor is after the last row and the loop
			// below does not run.
			cursor.moveToFirst();

			boolean notifyWhenViewingList = prefs.getBoolean(
					getString(R.string.pref_notification_always_key), true);

			// While the alert list is on screen, a notification is sent only if the always-notify
			// preference allows it.
			boolean viewingListStillSend = viewingList && notifyWhenViewingList;

			boolean emergencyNotifEnable = prefs.getBoolean(
					getString(R.string.pref_emergency_notification_enable_key), true);
			boolean urgentNotifEnable = prefs.getBoolean(
					getString(R.string.pref_urgent_notification_enable_key), true);
			boolean defaultNotifEnable = prefs.getBoolean(
					getString(R.string.pref_default_notification_enable_key), true);
			boolean notificationEnabled = (emergencyNotifEnable || urgentNotifEnable || defaultNotifEnable);

			boolean yesSendNotification = ((numUnnotifiedAlerts > 0)
					&& ((viewingListStillSend) || (!viewingList)) && notificationEnabled);

			if (yesSendNotification)
			{
				String notificationTitle;
				String extraInfo;

				boolean emergencyAlertFound = false, urgentAlertFound = false, defaultAlertFound = false;
				// Starts false, because all three flags were just set false.
				boolean notifPriorityFound = emergencyAlertFound || urgentAlertFound
						|| defaultAlertFound;
				long foundAlertId = 0;
				AlertObject foundAlert = null;
				int notifLevel = 0;

				// find the first unnotified alert whose level has notifications enabled
				while (!cursor.isAfterLast() && (!notifPriorityFound))
				{
					notifLevel = cursor.getInt(cursor
							.getColumnIndex("notif_level"));
					boolean isEmergencyNotif = (notifLevel == 2);
					boolean isUrgentNotif = (notifLevel == 1);
					boolean isDefaultNotif = (notifLevel == 0);

					if (((emergencyNotifEnable) && (isEmergencyNotif))
							|| ((urgentNotifEnable) && (isUrgentNotif))
							|| ((defaultNotifEnable) && (isDefaultNotif)))
					{
						foundAlertId = cursor.getLong(cursor
								.getColumnIndex("_id"));
						foundAlert = new AlertObject(foundAlertId);
						dbAdapter.getAlert(foundAlert);
						emergencyAlertFound = isEmergencyNotif;
						urgentAlertFound = isUrgentNotif;
						defaultAlertFound = isDefaultNotif;
					}
					notifPriorityFound = emergencyAlertFound || urgentAlertFound
							|| defaultAlertFound;
					cursor.moveToNext();
				}

				if (notifPriorityFound)
				{
					boolean sendNotification = true;

					// first, check to see if we should suppress duplicate alerts:
					if (foundAlert.isDuplicate())
					{
						String defaultRepeat = prefs
								.getString(
										"pref_default_notification_repeat_alerts_key",
										"Normal");
						String urgentRepeat = prefs
								.getString(
										"pref_urgent_notification_repeat_alerts_key",
										"Normal");
						String emergencyRepeat = prefs
								.getString(
										"pref_emergency_notification_repeat_alerts_key",
										"Normal");

						boolean hideDefault = defaultRepeat
								.equals("Nothing");
						boolean hideUrgent = urgentRepeat
								.equals("Nothing");
						boolean hideEmergency = emergencyRepeat
								.equals("Nothing");

						// An alert is a default alert here when it is neither emergency nor
						// urgent, which matches notif_level 0.
						boolean hideDuplicates = ((hideDefault && (!emergencyAlertFound && !urgentAlertFound)) || (hideUrgent && urgentAlertFound) || (hideEmergency && emergencyAlertFound));
						sendNotification = !hideDuplicates;
					}

					// now, if we are planning to send the notification, see if we just should
					// suppress the sound if it's a duplicate

					if (sendNotification)
					{
						StringBuilder title = new StringBuilder(foundAlert.getEvent());
						if (GlobalApplication.isProVersion(this))
							title.append(" @ " + foundAlert.getLocationName());

						notificationTitle = title.toString();

						// The count includes every unnotified alert, not only those at enabled
						// levels.
						if (numUnnotifiedAlerts > 1)
						{
							extraInfo = numUnnotifiedAlerts + " new NWS alerts.";
						}
						else
						{
							extraInfo = "1 new NWS alert.";
						}

						String defaultRepeat = prefs
								.getString(
										"pref_default_notification_repeat_alerts_key",
										"Normal");
						String urgentRepeat = prefs
								.getString(
										"pref_urgent_notification_repeat_alerts_key",
										"Normal");
						String emergencyRepeat = prefs
								.getString(
										"pref_emergency_notification_repeat_alerts_key",
										"Normal");

						boolean muteDefaultRepeat = defaultRepeat
								.equals("Mute");
						boolean muteUrgentRepeat = urgentRepeat
								.equals("Mute");
						boolean muteEmergencyRepeat = emergencyRepeat
								.equals("Mute");

						boolean muteDuplicates = (((muteDefaultRepeat) && (!emergencyAlertFound && !urgentAlertFound))
								|| ((muteUrgentRepeat) && urgentAlertFound) || ((muteEmergencyRepeat) && emergencyAlertFound));

						/*
						 * Now check for quiet hours: the alert is muted if the current hour is one
						 * of the quiet hours chosen for its level.
						 */

						String emerQuietHoursStr = prefs
								.getString(
										"pref_emergency_notification_quiet_hours_key",
										"none");
						String urgentQuietHoursStr = prefs
								.getString(
										"pref_urgent_notification_quiet_hours_key",
										"none");
						String defaultQuietHoursStr = prefs
								.getString(
										"pref_default_notification_quiet_hours_key",
										"none");

						List<String> emerQuietList = MultiItemListPreference
								.getListFromValues(emerQuietHoursStr);
						List<String> urgentQuietList = MultiItemListPreference
								.getListFromValues(urgentQuietHoursStr);
						List<String> defaultQuietList = MultiItemListPreference
								.getListFromValues(defaultQuietHoursStr);

						Calendar now = Calendar.getInstance();
						int hour = now.get(Calendar.HOUR_OF_DAY);

						boolean muteEmergency = ((emerQuietList != null) && emerQuietList
								.contains(String.valueOf(hour)) && emergencyAlertFound);
						boolean muteUrgent = ((urgentQuietList != null)
								&& urgentQuietList.contains(String.valueOf(hour)) && urgentAlertFound);
						boolean muteDefault = ((defaultQuietList != null)
								&& defaultQuietList.contains(String.valueOf(hour)) && defaultAlertFound);

						boolean muteAlertForQuietHours = (muteEmergency || muteUrgent || muteDefault);

						boolean masterEnable = prefs.getBoolean(
								getString(R.string.pref_notification_status_enable_key), true);

						// The order of checks decides which single reason is shown: sounds
						// disabled, then muted duplicate, then quiet hour.
						if (!masterEnable)
						{
							extraInfo += " (Sounds disabled)";
						}
						else if (muteDuplicates && foundAlert.isDuplicate())
						{
							extraInfo += " (Muted Duplicate)";
						}
						else if (muteAlertForQuietHours)
						{
							extraInfo += " (During quiet hour)";
						}

						// anything that is neither emergency nor urgent counts as the default level
						if (emergencyAlertFound || urgentAlertFound)
						{
							// Makes the default flag exactly the complement of the other two
							// before the summary and silence override use it.
							defaultAlertFound = false;
						}
						else
						{
							defaultAlertFound = true;
						}

						MyNotification myNote = new MyNotification(this, notificationTitle,
								extraInfo);
						StringBuffer notificationSummary = new StringBuffer(foundAlert.getEvent());
						notificationSummary.append("  E: " + emergencyAlertFound);
						notificationSummary.append("  U: " + urgentAlertFound);
						notificationSummary.append("  D: " + defaultAlertFound);

						// the intent opens the alert list at the alert we are notifying about
						Intent notifIntent = new Intent(this, AlertsListActivity.class);

						notifIntent.putExtra("from_notification", "true");
						notifIntent.putExtra("_id", String.valueOf(foundAlertId));

						// Request code 0 with FLAG_UPDATE_CURRENT means each new notification
						// replaces the extras of the previous pending intent.
						PendingIntent pi = PendingIntent.getActivity(this, 0, notifIntent,
								PendingIntent.FLAG_UPDATE_CURRENT
										| PendingIntent.FLAG_ONE_SHOT);

						myNote.setIntent(pi);

						myNote.setNotificationLevel(notifLevel);
						// Create an intent for when the user clears the notification
						Intent delIntent = new Intent();
						delIntent
								.setAction(GlobalApplication.BROADCAST_NOTIFICATION_CLEARED);
						PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, delIntent,
								PendingIntent.FLAG_ONE_SHOT);
						myNote.setDeleteIntent(pIntent);

						boolean muteAlert = (((muteDuplicates) && (foundAlert.isDuplicate())) || muteAlertForQuietHours);
						// Sound and vibration actions are added only when not muted and the master
						// switch is on, so a muted notification appears silently.
						if (!muteAlert)
						{
							// don't need to do this if muting sound and vibrate, anyway
							if (masterEnable)
							{
								myNote.setNotificationActions();
							}
						}
						else
						{
							notificationSummary.append("  Muted: " + muteDuplicates + "  QuietHours: "
									+ muteAlertForQuietHours);
						}

						notificationSummary.append("  Extra: " + extraInfo);
						dbAdapter
								.createDebugMessage("Notification",
										"Notification Sent",
										notificationSummary.toString());

						// before we send the notification, make sure the
						// ringer and volume are turned on, in case we
						// override the silence for the given alert level
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						int notificationVolumeLevel = audioManager
								.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
						boolean overrideForEmer = prefs.getBoolean(
								getString(R.string.pref_emergency_notification_silence_override_key),
								true);
						boolean overrideForUrgent = prefs
								.getBoolean(
										getString(R.string.pref_urgent_notification_silence_override_key),
										false);
						boolean overrideForDef = prefs
								.getBoolean(
										getString(R.string.pref_default_notification_silence_override_key),
										false);

						boolean overrideSilence = ((emergencyAlertFound && overrideForEmer)
								|| (urgentAlertFound && overrideForUrgent) || (defaultAlertFound && overrideForDef));

						// Overriding changes the device's real ringer mode and volume, and nothing
						// here restores them.
						if (overrideSilence)
						{
							// turn the ringer on and the notification volume to half if the
							// notification would otherwise be silenced
							int ringerMode = audioManager.getRingerMode();

							if ((myNote.wantsToSound())
									&& ((AudioManager.RINGER_MODE_VIBRATE == ringerMode)
											|| (ringerMode == AudioManager.RINGER_MODE_SILENT) || (notificationVolumeLevel == 0)))
							{
								audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
								// Volume is set to half the stream maximum, for example 7 / 2 = 3
								// by integer division.
								audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
										(audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)) / 2,
										0);
							}
							else if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
									&& (myNote.wantsToVibrate()))
							{
								audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							}
						}

						myNote.send(); // what actually turns the notification on

					}
					else
					{
						// Treated like the case where nothing was found, so the alerts below are
						// marked notified and not announced again.
						notifPriorityFound = false; // we didn't send any notification, execute the
													// same code that is done when no unnotified
													// features are found
					}
				}

				boolean remindMe = prefs.getBoolean(
						getString(R.string.pref_notification_reminder_key), true);

				String emerNotifActions = prefs.getString("emergency_level_notification",
						"BellInsistentLightsVibrate");
				String urgentNotifActions = prefs.getString("urgent_level_notification",
						"BellLightsVibrate");

				boolean insistentAlert = ((emergencyAlertFound && emerNotifActions.contains("Insistent")) || (urgentAlertFound && urgentNotifActions
						.contains("Insistent")));

				boolean noNotifiableAlerts = !notifPriorityFound;

				// alerts stay unnotified only if reminders or an insistent notification need them
				if (noNotifiableAlerts || (!remindMe && !insistentAlert))

				{
					setAllAlertsNotified();
				}

			}
			else
			{
				// With no notification allowed, pending alerts are marked notified so they do not
				// wait to be announced later.
				if (numUnnotifiedAlerts > 0)
					setAllAlertsNotified();

				// if we don't have any alerts, remove the ongoing notification item
				if (dbAdapter.getNumAlertsWhere("excluded = 0") == 0)
				{
					NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					notifMgr.cancel(NOTIFICATION_ID);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			// The cursor is null if getUnnotifiedAlerts threw, and closing it here would then
			// throw a NullPointerException.
			cursor.close();
			// Runs on every path, including errors, so the ongoing count follows the database.
			MyNotification.setOngoingNotification(getApplicationContext());
		}

	}

	private void setAllAlertsNotified()
	{
		dbAdapter.setAllAlertsNotified();
	}

	public void clearArchivedAtoms()
	{
		archivedAtoms.clear();
	}

	public void clearLastPaths()
	{
		lastPaths.clear();
	}
}
