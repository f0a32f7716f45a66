/*
 * Shows the stored weather alerts in a list, backed by a database cursor that setupListDisplay
 * rebuilds whenever the sort order, the filter or a service broadcast changes what should appear.
 * onStart opens a new AlertDbAdapter, reads the saved sort order, builds the list, registers the
 * broadcast receiver and starts a countdown to the next update. onStop undoes this by
 * unregistering the receiver and closing the cursors and the adapter, so database work belongs
 * between those two calls. Context-menu actions share, email, copy, text, sort or filter the
 * long-pressed alert, and the alertId field carries that row into the SMS dialog. A
 * VersionCheckTask fetches a JSON notice, at most about once a day, that can raise a one-time
 * message or an update dialog. Free builds load banner and interstitial ads and open only some
 * rows.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ixsaro.android.coreweatheralert.AlertListCursorAdapter;
import com.ixsaro.android.coreweatheralert.AlertObject;
import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.ContactsWrapper;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.NetworkNotAvailableException;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.WakeUpManager;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;
import com.ixsaro.android.coreweatheralert.services.AlertService;
import com.ixsaro.java.utils.NetworkDataUtilities;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen for alerts. It owns the database adapter and list cursor for its visible lifetime
 * and rebuilds the list adapter whenever sort, filter or data change.
 */
public class AlertsListActivity extends ActionBarListActivity {
    private final String TAG = "CoreWeatherAlert";

    /**
     * Request code used when no location has been saved yet. Both location request codes go to
     * LocationSelectionActivity, and onActivityResult acts only on the contact-pick code.
     */
    public static final int FIRST_TIME_LOCATION_REQ = 0;
    public static final int CHANGE_LOCATION_REQ = 1;

    /**
     * Urgency values from the version server, compared case-insensitively. Any other value falls
     * through to the one-week reminder.
     */
    private static final String URGENCY_CRITICAL = "critical";
    private static final String URGENCY_IMPORTANT = "important";
    private static final String URGENCY_NORMAL = "normal";
    /**
     * Reminder intervals in milliseconds, computed in int arithmetic before being widened to long.
     * One day is 86,400,000 and one week is 604,800,000, both below the int limit of
     * 2,147,483,647.
     */
    private static final long UPDATE_REMIND_ONE_DAY_MS = 1 * 24 * 60 * 60 * 1000;   //1 day
    private static final long UPDATE_REMIND_THREE_DAYS_MS = 3 * 24 * 60 * 60 * 1000;   //3 day
    private static final long UPDATE_REMIND_ONE_WEEK_MS = 7 * 24 * 60 * 60 * 1000;   //1 week

    /**
     * Task handed over from a previous instance through getLastNonConfigurationInstance. onDestroy
     * detaches it again.
     */
    private UpdateAlertsTask backgroundTask;
    /**
     * Opened in onStart and closed and set to null in onStop. The receiver and the update task
     * check for null before using it.
     */
    protected AlertDbAdapter alertDbAdapter;
    protected AlertListCursorAdapter alertListCursorAdapter;
    /**
     * Cursor behind the list. onStop sets it to null so that the next setupListDisplay runs a new
     * query instead of a requery.
     */
    protected Cursor listCursor;
    protected Chronometer chrono;
    /**
     * Shows the seconds left until the next scheduled update. MyCountDownTimer and onStart write
     * to it.
     */
    TextView countdownText;
    private InterstitialAd interstitial;
    protected GlobalApplication mApp = null;
    protected SharedPreferences prefs = null;
    /**
     * Texts received from the version server and read later by onCreateDialog. The two fields are
     * kept separate because the two dialogs can be built at different times.
     */
    private String versionMessageFromDev = null;
    private String oneTimeMessageFromDev = null;
    /**
     * Number chosen in the contact picker. The SMS dialog uses it to fill in the recipient when it
     * is rebuilt.
     */
    private String mobileNumber = null;
    /**
     * Row id of the alert the context menu was opened on, also set from a notification in
     * onResume. The SMS dialog reads it when it is created.
     */
    private long alertId;   //The long id for the alert

    /**
     * Current sort, filter mode and filter text. onStart reloads sortBy from preferences, while
     * the filter lives only in memory for this instance.
     */
    protected int sortBy = AlertDbAdapter.SORT_ORDER_SEVERITY;
    protected int filterBy = AlertDbAdapter.FILTER_NONE;
    protected String filterTerm = "";

    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_LICENSE_NOT_ALLOWED = 19;
    private static final int DIALOG_LICENSE_RETRY = 20;
    private static final int PROGRESS_DIALOG = 10;
    private static final int APP_UPDATE_NOTICE = 12;
    private static final int ONE_TIME_MESSAGE = 15;
    private static final int WHATS_NEW = 16;
    private static final int SMS_SEND_CONFIRM = 17;
    private static final int WHY_PRO_WEATHER_ALERT = 18;

    protected ProgressDialog progressDialog;
    /**
     * At most one timer runs at a time. Every restart cancels the previous one before replacing
     * it.
     */
    MyCountDownTimer countdownTimer = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be loaded first, since the menus, dialogs and list setup all read them.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Shared application object that tracks whether the list is visible, whether locations
        // changed and when updates last happened.
        mApp = ((GlobalApplication) getApplication());

        //The free version shows ads, except when running on 1.5
        if (!GlobalApplication.isProVersion(getApplicationContext()) && !Build.VERSION.RELEASE.equals("1.5")) {

            // The ad layout also contains the list, the empty view and the status views used
            // later, plus the adView banner.
            setContentView(R.layout.alert_list_ads);

            // Create the interstitial

            interstitial = new InterstitialAd(this);

            interstitial.setAdUnitId("@string/admob_unit_id");

            // The banner and the interstitial are loaded with the same request.
            AdView adView = (AdView) this.findViewById(R.id.adView);


            // Create an ad request. Check logcat output for the hashed device ID
            // to get test ads on a physical device.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("stuff")
                    .build();

            // Start loading the ad.
            adView.loadAd(adRequest);

            // Begin loading your interstitial.
            interstitial.loadAd(adRequest);

            // Set Ad Listener to use the callbacks below
            interstitial.setAdListener(new AdListener() {
                // The interstitial is shown as soon as it finishes loading, so it can appear over
                // the list shortly after start.
                @Override
                public void onAdLoaded() {
                    displayInterstitial();
                }

            });


        } else {
            // Layout without ad views, used by pro builds and on release 1.5.
            setContentView(R.layout.alert_list);
        }

        // Has to run before any network use in this process, because it changes a process-wide
        // system property.
        disableConnectionReuseIfNecessary();

        // A long press on a row opens the menu built in onCreateContextMenu, and the row id
        // arrives in onContextItemSelected.
        registerForContextMenu(getListView());

        // If a previous instance handed over an UpdateAlertsTask, it is reattached so that its
        // result reaches this instance.
        if (getLastNonConfigurationInstance() != null) {
            backgroundTask = (UpdateAlertsTask)
                    getLastNonConfigurationInstance();

            backgroundTask.attachActivity(this);
        }

        setClickListeners();

        // Looked up here because onStart, which runs after onCreate, writes the countdown into it
        // at once.
        countdownText = (TextView) findViewById(R.id.next_update);

        // The empty view's text depends on the saved locations and is chosen in onResume.
        getListView().setEmptyView(findViewById(android.R.id.empty));

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Beta is checked first, so a beta build gets the beta icon even if it also counts as pro.
        if (GlobalApplication.isBetaVersion(getApplicationContext())) {
            getSupportActionBar().setIcon(R.drawable.ic_launch_pwa_beta);
        } else if (GlobalApplication.isProVersion(getApplicationContext())) {
            getSupportActionBar().setIcon(R.drawable.ic_launch_pwa);
        } else {
            getSupportActionBar().setIcon(R.drawable.ic_launch_swa);
        }

    }

    // Invoke displayInterstitial() when you are ready to display an interstitial.
    public void displayInterstitial() {
        // If the ad has not finished loading, an early call shows nothing.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Sets http.keepAlive to false for the whole process, but only when the SDK level, parsed from
     * the string Build.VERSION.SDK, is below Froyo.
     */
    private void disableConnectionReuseIfNecessary() {
        // Turn off HTTP keep-alive before Froyo
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Opens ViewAlertActivity for the tapped row. Free builds first check the row against a limit.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (!GlobalApplication.isProVersion(getApplicationContext())) {
            TextView txt = (TextView) v.findViewById(R.id.alert_row_text);
            boolean testText = false;
            if (txt != null) {
                String fullTxt = txt.getText().toString();

                // Rows whose visible text begins with *TEST are treated as test alerts and are
                // never blocked.
                testText = (fullTxt.startsWith("*TEST"));
            }
            boolean differentSeverity = false;

            // Needs alertDbAdapter to be open, which onStart guarantees while the list is on
            // screen.
            int severity = alertDbAdapter.getSeverityById(id);
            if (severity <= 0) differentSeverity = true;

            // The free version only opens the first 30 alerts, unless it is a test alert or has no positive severity
            if (position >= 30 && !testText && !differentSeverity) {
                return;
            }
        }


        Intent i = new Intent(this, ViewAlertActivity.class);
        // The id travels as a string extra, the same way onResume passes it when coming from a
        // notification.
        i.putExtra("_id", String.valueOf(id)); //put the alert id in the intent
        startActivity(i);
    }

    /**
     * Chooses the pro or free context menu. The text-alert item is looked up without a null check,
     * so both menu resources must define menu_text_alert.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        MenuInflater mi = getMenuInflater();
        if (GlobalApplication.isProVersion(getApplicationContext())) {
            mi.inflate(R.menu.alert_list_context_pro_menu, menu);
        } else {
            mi.inflate(R.menu.alert_list_context_menu, menu);
        }

        MenuItem item = menu.findItem(R.id.menu_text_alert);

        // Devices without telephony cannot send SMS, so the text option is hidden for them.
        if (hasTelephony() == false) {
            item.setVisible(false);
        }

    }

    /**
     * Works out on each call whether the device has telephony: false without a TelephonyManager,
     * true below Eclair, and otherwise the result of PackageManager.hasSystemFeature for
     * android.hardware.telephony.
     */
    public boolean hasTelephony() {

        // The local starts as null on every call, so the check below always runs and nothing is
        // cached between calls.
        Boolean telephonyPresent = null;
        if (telephonyPresent == null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                telephonyPresent = new Boolean(false);
                return telephonyPresent;
            } else {
                // Below Eclair, any device that provides a TelephonyManager is counted as having
                // telephony.
                if (Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.ECLAIR) {
                    telephonyPresent = new Boolean(true);
                    return telephonyPresent;
                } else {
                    PackageManager pm = getPackageManager();
                    if (pm == null) {
                        return false;
                    }
                    try {
                        Class[] parameters = new Class[1];
                        parameters[0] = String.class;
                        // hasSystemFeature is found by reflection and resolved at runtime. If it
                        // is missing or the call fails, the catch below reports no telephony.
                        Method method = pm.getClass().getMethod("hasSystemFeature", parameters);

                        Object[] parm = new Object[1];
                        parm[0] = new String("android.hardware.telephony");

                        Object retValue = method.invoke(pm, parm);
                        // Any result that is not a Boolean is treated as no telephony.
                        if (retValue instanceof Boolean) {
                            telephonyPresent = new Boolean(((Boolean) retValue).booleanValue());
                        } else {
                            telephonyPresent = new Boolean(false);
                        }
                    } catch (Exception e) {
                        telephonyPresent = new Boolean(false);
                    }
                }
            }
        }
        return telephonyPresent;

    }

    /**
     * Static helper that posts a link through the Facebook share dialog. Success, error and cancel
     * are each reported with a toast.
     */
    public static void shareResult(ShareLinkContent linkContent, final Activity activity) {

        // The SDK is initialized on every call before a ShareDialog is created.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());

        CallbackManager callbackManager = CallbackManager.Factory.create();

        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {

                Log.d("CWA", "success");
                Toast.makeText(activity.getApplicationContext(), "Success!", Toast.LENGTH_LONG).show();

            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(activity.getApplicationContext(), "Could not share alert.  Error: " + error, Toast.LENGTH_LONG).show();
                Log.d("CWA", "error");
            }

            @Override
            public void onCancel() {
                Log.d("CWA", "cancel");
                Toast.makeText(activity.getApplicationContext(), "Sharing was cancelled", Toast.LENGTH_LONG).show();
            }
        });

        // If the share dialog cannot show link content, nothing happens and no toast appears.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(linkContent);
        }

    }

    /**
     * Handles context-menu choices for one alert row. Each branch works on the row id taken from
     * the menu info, or on 0 when there is none.
     */
    public boolean onContextItemSelected(MenuItem item) {

        // This local sortBy hides the field and comes from the saved preference. The sort and
        // remove-filter branches below compare against this saved value.
        String sortStr = prefs.getString("alert_list_sort_by_key", String.valueOf(AlertDbAdapter.SORT_ORDER_SEVERITY));
        int sortBy = Integer.parseInt(sortStr);


        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();


        // Reset before each use so that a menu without row info gives id 0 rather than the
        // previous row.
        alertId = 0;


        if (menuInfo != null) {
            alertId = menuInfo.id;
        }

        if (item.getItemId() == R.id.menu_tweet_alert) {

            // Opens a separate adapter just for this lookup and closes it once the intent is
            // built.
            AlertDbAdapter dbAdapter = new AlertDbAdapter(this);
            dbAdapter.open();
            Cursor cursor = dbAdapter.getAlertDetails(alertId);
            if (cursor.moveToFirst()) {
                String event = cursor.getString(cursor.getColumnIndex("event"));
                String county = cursor.getString(cursor.getColumnIndex("county"));
                String state = cursor.getString(cursor.getColumnIndex("state"));
                String fips = cursor.getString(cursor.getColumnIndex("county_fips"));

                String url = getString(R.string.url_base) + fips;

                // Builds a tweet intent with text such as Flood Watch for Polk, IA, and a link
                // made of the base URL plus the county FIPS code.
                Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + event + " for " + county + ", " + state + "&url=" + url);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(myIntent);

            } else {
                Toast.makeText(this, "Could not retrieve alert.  Tweet not sent.", Toast.LENGTH_LONG).show();
            }
            cursor.close();
            dbAdapter.close();

        } else if (item.getItemId() == R.id.menu_text_alert) {

            // onCreateDialog reads alertId when it builds this dialog. The dialog's buttons call
            // removeDialog, so the next time it opens it is rebuilt for the row chosen then.
            showDialog(SMS_SEND_CONFIRM);
            return true;
        } else if (item.getItemId() == R.id.menu_facebook_alert) {

            // Fills an AlertObject for the selected id and shares it through shareResult.
            AlertDbAdapter dbAdapter = new AlertDbAdapter(this);
            dbAdapter.open();

            AlertObject myAlert = new AlertObject(alertId);
            dbAdapter.getAlert(myAlert);

            String event = myAlert.getEvent();
            String county = myAlert.getCounty();

            String description = myAlert.getDescription();
            if (prefs.getBoolean("pref_make_text_pretty_key", true)) {
                // Joins lines split between two letters, for example heavy\nrain becomes heavy
                // rain. Breaks after punctuation are kept. This runs only when the pretty-text
                // preference is on, which is its default.
                description = description.replaceAll("([A-Za-z])\n([A-Za-z])", "$1 $2");
                description = CommonUtils.upperCaseFirstLetters(description);
            }

            String state = myAlert.getState();

            String fips = myAlert.getCountyFips();
            String effective = myAlert.getEffective();
            String expires = myAlert.getExpires();

            String url = getString(R.string.url_base) + fips;

            dbAdapter.close();

            String contentUrl = getString(R.string.url_html_base) + myAlert.getNwsId();

            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(event + " in " + county)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse(contentUrl))
                    .setImageUrl(Uri.parse("http://maker.example/app/swa_pwa/images/pwa_facebook_80x80.png"))
                    .build();

            this.shareResult(linkContent, this);

            return true;
        } else if (item.getItemId() == R.id.menu_copy_to_clipboard) {
            // Uses the activity's open adapter. The description goes to the clipboard through the
            // old android.text ClipboardManager.
            Cursor cur = alertDbAdapter.getAlertDetails(alertId);
            if (cur.moveToFirst()) {
                String desc = cur.getString(cur.getColumnIndex("description"));
                ClipboardManager clipboard =
                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(desc);
            } else {
                Toast.makeText(this, "Could not find alert details.", Toast.LENGTH_LONG).show();
            }
            cur.close();
            return true;
        } else if (item.getItemId() == R.id.menu_sortby_location) {
            // Does anything only when the saved order is severity. The new cursor is fetched
            // before the old adapter's cursor is closed, and the preference is saved last so that
            // onStart and later menus use the new order.
            if (sortBy == AlertDbAdapter.SORT_ORDER_SEVERITY) {
                listCursor = alertDbAdapter.getAllAlerts(AlertDbAdapter.SORT_ORDER_LOCATION, filterBy, filterTerm);
                startManagingCursor(listCursor);
                alertListCursorAdapter.getCursor().close();
                String[] source = new String[]{"headline"};
                int[] destination = new int[]{R.id.alert_row_text};

                alertListCursorAdapter = new AlertListCursorAdapter(this, R.layout.alert_list_row, listCursor, source, destination);

                setListAdapter(alertListCursorAdapter);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.alert_list_sort_by_key), String.valueOf(AlertDbAdapter.SORT_ORDER_LOCATION));
                editor.commit();
            }

            return true;
        } else if (item.getItemId() == R.id.menu_sortby_severity) {
            // Mirror of the location branch, switching back to severity order only when location
            // is the saved order.
            if (sortBy == AlertDbAdapter.SORT_ORDER_LOCATION) {
                listCursor = alertDbAdapter.getAllAlerts(AlertDbAdapter.SORT_ORDER_SEVERITY, filterBy, filterTerm);
                startManagingCursor(listCursor);
                alertListCursorAdapter.getCursor().close();
                String[] source = new String[]{"headline"};
                int[] destination = new int[]{R.id.alert_row_text};

                alertListCursorAdapter = new AlertListCursorAdapter(this, R.layout.alert_list_row, listCursor, source, destination);

                setListAdapter(alertListCursorAdapter);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("alert_list_sort_by_key", String.valueOf(AlertDbAdapter.SORT_ORDER_SEVERITY));
                editor.commit();
            }

            return true;
        } else if (item.getItemId() == R.id.menu_filterby) {

            // Shows the stored location names. Picking one filters the list to it, using the saved
            // sort order.
            final CharSequence[] locs = alertDbAdapter.getLocationNames();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Location");
            builder.setItems(locs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    String sortStr = prefs.getString("alert_list_sort_by_key", String.valueOf(AlertDbAdapter.SORT_ORDER_SEVERITY));
                    int sortBy = Integer.parseInt(sortStr);

                    // The filter is kept in fields, not preferences, so it lasts only while this
                    // activity instance lives.
                    filterTerm = (String) locs[item];
                    filterBy = AlertDbAdapter.FILTER_LOCATION;

                    listCursor = alertDbAdapter.getAllAlerts(sortBy, filterBy, filterTerm);
                    startManagingCursor(listCursor);
                    alertListCursorAdapter.getCursor().close();
                    String[] source = new String[]{"headline"};
                    int[] destination = new int[]{R.id.alert_row_text};

                    alertListCursorAdapter = new AlertListCursorAdapter(AlertsListActivity.this, R.layout.alert_list_row, listCursor, source, destination);
                    setListAdapter(alertListCursorAdapter);

                    // Refreshes the status bar so it shows the filter marker.
                    updateMessageBar();

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        } else if (item.getItemId() == R.id.menu_remove_filter) {

            // Clears the filter and requeries with the saved sort order, then removes the filter
            // marker from the status bar.
            filterBy = AlertDbAdapter.FILTER_NONE;
            filterTerm = "";

            listCursor = alertDbAdapter.getAllAlerts(sortBy, filterBy, filterTerm);
            startManagingCursor(listCursor);
            alertListCursorAdapter.getCursor().close();
            String[] source = new String[]{"headline"};
            int[] destination = new int[]{R.id.alert_row_text};

            alertListCursorAdapter = new AlertListCursorAdapter(this, R.layout.alert_list_row, listCursor, source, destination);
            setListAdapter(alertListCursorAdapter);

            updateMessageBar();

            return true;
        } else if (item.getItemId() == R.id.menu_email_alert) {

            //	E-mail the alert, with a footer naming the app

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (info != null) {
                // This local id hides the alertId field. Only the email branch uses it.
                long alertId = info.id;

                Cursor cursor = alertDbAdapter.getAlertDetails(alertId);
                if (cursor.moveToFirst()) {
                    String alertDetails = cursor.getString(cursor.getColumnIndex("description"));
                    String alertInstruction = cursor.getString(cursor.getColumnIndex("instruction"));
                    String alertEvent = cursor.getString(cursor.getColumnIndex("event"));
                    // Instruction text is cleaned up only when it is non-empty, and the
                    // INSTRUCTION section is added to the body under the same condition.
                    if (prefs.getBoolean("pref_make_text_pretty_key", true)) {
                        alertDetails = alertDetails.replaceAll("([A-Za-z])\n([A-Za-z])", "$1 $2");
                        alertDetails = CommonUtils.upperCaseFirstLetters(alertDetails);
                        if (alertInstruction != null && alertInstruction.length() > 0) {
                            alertInstruction = alertInstruction.replaceAll("([A-Za-z])\n([A-Za-z])", "$1 $2");
                            alertInstruction = CommonUtils.upperCaseFirstLetters(alertInstruction);
                        }
                    }

                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    // The footer names the pro or the free variant, depending on the build.
                    String tail = "Alerts provided by ";
                    if (GlobalApplication.isProVersion(getApplicationContext())) {
                        tail += "Pro Weather Alert for Android";
                    } else {
                        tail += "Simple Weather Alert for Android";
                    }

                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Weather Alert: " + alertEvent);
                    String body = "DESCRIPTION: " + alertDetails + "\n\n";
                    if (alertInstruction != null && alertInstruction.length() > 0) {
                        body += "INSTRUCTION: " + alertInstruction + "\n\n";
                    }
                    body += tail;
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                    // The chooser lets the user pick any app that accepts ACTION_SEND with plain
                    // text.
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));

                } else {
                    Toast.makeText(this, "Error reading that alert, please try again.", Toast.LENGTH_SHORT).show();
                }
                cursor.close();

            }

            return true;
        }

        // Items not handled above go to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Receives the contact picked from the SMS dialog and reopens that dialog with the number
     * filled in.
     */
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The contact pick started from the SMS dialog; the chosen number is
            // then shown in a rebuilt dialog.
            case (ViewAlertActivity.PICK_CONTACT):
                if (resultCode == RESULT_OK) {
                    Uri contactData = data.getData();
                    ContactsWrapper cw = new ContactsWrapper(this);
                    // ContactsWrapper turns the contact Uri into a phone number. It is stored in
                    // mobileNumber because onCreateDialog reads it from there.
                    mobileNumber = cw.getNumber(contactData);

                    // The dialog was removed before the pick, so it is
                    // created again with the number filled in.
                    showDialog(SMS_SEND_CONFIRM);


                }
                break;
        }
    }

    /**
     * Inflates the pro or free options menu. Returning true makes the menu appear.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        if (GlobalApplication.isProVersion(getApplicationContext())) {
            mi.inflate(R.menu.alert_list_pro_menu, menu);
        } else {
            mi.inflate(R.menu.alert_list_menu, menu);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        if (item.getItemId() == R.id.menu_list) {
            Intent i = new Intent(this, LocationSelectionActivity.class);
            // With no saved locations, LocationSelectionActivity is started with the first-time
            // request code, otherwise with the change code.
            if (alertDbAdapter.getNumLocations() == 0) {
                startActivityForResult(i, FIRST_TIME_LOCATION_REQ);
            } else {
                startActivityForResult(i, CHANGE_LOCATION_REQ);
            }
        } else if (item.getItemId() == R.id.menu_prefs) {
            Intent intent = new Intent(this, AppPreferencesActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_troubleshooting) {
            Intent intent = new Intent(this, TroubleshootingActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_keywords) {
            Intent intent = new Intent(this, KeywordsActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_user_guide) {
            Uri guideUri = Uri.parse(getString(R.string.url_user_guide));
            Intent intent = new Intent(Intent.ACTION_VIEW, guideUri);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_whats_new) {
            showDialog(WHATS_NEW);
        } else if (item.getItemId() == R.id.menu_why_proweatheralert) {
            showDialog(WHY_PRO_WEATHER_ALERT);
        } else if (item.getItemId() == R.id.menu_view_map) {
            Intent intent = new Intent(this, AlertMapActivity.class);
            startActivity(intent);
        } else {
            // Unknown items fall back to the superclass, whose result is returned.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Handles arrival from a notification, then sets the empty-view text and the status lines.
     */
    public void onResume() {
        super.onResume();

        // onStart normally has already opened an adapter, so a new one is opened here only when
        // none exists.
        if (alertDbAdapter == null) {
            alertDbAdapter = new AlertDbAdapter(this);
            alertDbAdapter.open();
        }


        Bundle extras = this.getIntent().getExtras();
        boolean fromNotification = false;

        if (extras != null) {
            String fromNotificationExtra = extras.getString("from_notification");

            // The flag is a string extra, and only the exact text true counts.
            if ((fromNotificationExtra != null) && (fromNotificationExtra.equals("true"))) fromNotification = true;
        }

        if (fromNotification) {
            // Tapping the notification marks every alert notified, cancels the service's
            // notification and writes a debug record.
            alertDbAdapter.setAllAlertsNotified();
            NotificationManager mgr = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            mgr.cancel(AlertService.NOTIFICATION_ID);
            alertDbAdapter.createDebugMessage("Notification", "Notification Cleared", "Cleared by tapping.");
            // The notification-action preference decides whether to jump straight to the alert.
            // Its default is details.
            String whatToDo = prefs.getString(getString(R.string.pref_notification_action_key), "details");
            if (whatToDo.equals("details")) {
                Intent i = new Intent(this, ViewAlertActivity.class);
                // When from_notification is true, the same intent is expected to carry a numeric
                // _id string extra.
                alertId = Long.parseLong(getIntent().getExtras().getString("_id"));
                i.putExtra("_id", String.valueOf(alertId)); //put the alert id in the intent
                startActivity(i);
            }

            // The flag is cleared on the activity's intent so that a later resume with the same
            // intent does not repeat this work.
            this.getIntent().putExtra("from_notification", "false");
        }


//setup empty view
        long numLocations = alertDbAdapter.getNumLocations();
        TextView tv = (TextView) findViewById(android.R.id.empty);

        if (numLocations == 0)    //If there are no saved locations yet, user needs to add some
            tv.setText(getString(R.string.noAlerts_no_locations));
        else {    //User has some locations saved
            //update empty view with a 'no enabled locations' if necessary
            int numEnabled = alertDbAdapter.getNumLocations("location_enabled = 1");

            if (numEnabled > 0) tv.setText(getString(R.string.no_active_alerts));
            else tv.setText(getString(R.string.no_enabled_locations));

        }

        updateMessageBar();

        updateLastUpdated();

        updateLastChecked();

    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Below Honeycomb the activity manages the cursor. On newer releases it is ignored here, and
     * onStop closes cursors itself.
     */
    public void startManagingCursor(Cursor c) {
        if (Integer.valueOf(Build.VERSION.SDK).intValue() < Build.VERSION_CODES.HONEYCOMB) {
            super.startManagingCursor(c);
        }
    }

    /**
     * Tears down what onStart set up. Unregistering comes first, so no broadcast can reach the
     * adapter after it is closed.
     */
    public void onStop() {
        super.onStop();

        // Matches the registration in onStart. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);

        mApp.setViewingList(false);

        try {
            // The adapter's cursor and listCursor are closed, then the references are cleared so
            // that the next onStart runs a fresh query.
            if (alertListCursorAdapter != null) {
                alertListCursorAdapter.getCursor().close();

                if (listCursor != null) {
                    listCursor.close();
                    listCursor = null;
                }

                alertListCursorAdapter = null;
            }

            if (alertDbAdapter != null) {
                alertDbAdapter.close();
                alertDbAdapter = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Opens the database and builds the list, registers for service broadcasts, may start a
     * version check, and starts the countdown to the next update.
     */
    public void onStart() {
        super.onStart();

        alertDbAdapter = new AlertDbAdapter(this);

        // Tells the application that the list is on screen. onStop sets this back to false.
        mApp.setViewingList(true);
        alertDbAdapter.open();

        // Once the calendar year passes a fixed cutoff, a beta build deletes all saved locations
        // and tells the user it has expired.
        if (GlobalApplication.isBetaVersion(getApplicationContext()) && (Calendar.getInstance().get(Calendar.YEAR) > 2018)) {
            alertDbAdapter.deleteAllLocations();
            Toast.makeText(this, "This BETA-version app has expired.  Please stop using it.", Toast.LENGTH_LONG).show();
        }


        // Opening the list counts as having seen every alert.
        alertDbAdapter.setAllAlertsNotified();

        long numLocations = alertDbAdapter.getNumLocations();

        String sortStr = prefs.getString("alert_list_sort_by_key", String.valueOf(AlertDbAdapter.SORT_ORDER_SEVERITY));
        // The sort order is stored as a string preference and parsed here. A missing value means
        // severity order.
        sortBy = Integer.parseInt(sortStr);

        setupListDisplay();

        // With no saved locations, the location screen opens unless the application says it has
        // already been shown.
        if (numLocations == 0 && !mApp.isLocationAddShown()) {
            Intent i = new Intent(this, LocationSelectionActivity.class);
            startActivity(i);
        }


        // Register the receiver for the service broadcasts
        IntentFilter filter = new IntentFilter(AlertService.BROADCAST_UPDATE_ACTION);
        registerReceiver(broadcastReceiver, filter);

        IntentFilter filterNNA = new IntentFilter(AlertService.BROADCAST_NO_NETWORK_ACTION);
        registerReceiver(broadcastReceiver, filterNNA);

        IntentFilter filterNA = new IntentFilter(AlertService.BROADCAST_PARTIAL_UPDATE);
        registerReceiver(broadcastReceiver, filterNA);

        IntentFilter filterNHA = new IntentFilter(AlertService.BROADCAST_NETWORK_ACTION);
        registerReceiver(broadcastReceiver, filterNHA);

        // The flag is cleared as soon as it is read, so the toast shows once per change.
        if (mApp.isChangedLocations()) {
            mApp.setChangedLocations(false);
            Toast.makeText(this, "Your location changes will be reflected in the next alert update.", Toast.LENGTH_LONG).show();
        }

        // The default of 0 means a first run always checks. Afterwards VersionCheckTask pushes
        // this time one day ahead.
        long nextUpdateTime = prefs.getLong(getString(R.string.next_message_check_time_key), 0);
        if (nextUpdateTime < System.currentTimeMillis()) {
            startBackgroundVersionCheck();
        }

        //Set up the countdown timer
        long lastAttempted = prefs.getLong(getString(R.string.last_attempted_key), 0);
        // A last-attempt time of 0 means no update has been tried yet, so no countdown can be
        // computed.
        if (lastAttempted == 0) {
            countdownText.setText("Not Available");
        } else {
            // Remaining time is the interval minus the time since the last attempt. For example, a
            // 30 minute interval is 1,800,000 ms; with the last attempt 600,000 ms ago, the timer
            // runs 1,200,000 ms, counting 1200 seconds down.
            int interval = WakeUpManager.getNextAlarmIntervalMinutes(getApplicationContext()) * 60000;
            long curTime = System.currentTimeMillis();
            long elapsed = curTime - lastAttempted;
            long countdownTime = interval - elapsed;
            // If the interval has already passed, no timer starts and the text stays as it was.
            if (countdownTime > 0) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                }
                countdownTimer = new MyCountDownTimer(countdownTime, 1000);
                countdownTimer.start();
            }
        }


    }


    private void setClickListeners() {

    }

    /**
     * Requeries an existing cursor or runs a new query, wraps it in a new adapter that maps the
     * headline column onto the row text view, and saves the row count.
     */
    protected void setupListDisplay() {
        if (listCursor == null)
            setListCursor();
        else
            listCursor.requery();

        String[] source = new String[]{"headline"};
        int[] destination = new int[]{R.id.alert_row_text};

        alertListCursorAdapter = new AlertListCursorAdapter(this, R.layout.alert_list_row, listCursor, source, destination);

        setListAdapter(alertListCursorAdapter);

        SharedPreferences.Editor edit = prefs.edit();
        // The saved count gets a filtered suffix while a filter is active, for example 4
        // (filtered).
        if (filterBy != AlertDbAdapter.FILTER_NONE)
            edit.putString(getString(R.string.last_num_alerts_shown_key), String.valueOf(listCursor.getCount()) + " (filtered)");
        else
            edit.putString(getString(R.string.last_num_alerts_shown_key), String.valueOf(listCursor.getCount()));
        edit.commit();
    }

    /**
     * Pro builds query with the current sort and filter. Free builds use the default query, so
     * sortBy, filterBy and filterTerm have no effect on it here.
     */
    protected void setListCursor() {

        if (GlobalApplication.isProVersion(getApplicationContext())) {
            listCursor = alertDbAdapter.getAllAlerts(sortBy, filterBy, filterTerm);
        } else {
            listCursor = alertDbAdapter.getAllAlerts();
        }

        startManagingCursor(listCursor);
    }

    private void updateLastUpdated() {
        // The application object formats the text. The same call is made after each service
        // broadcast.
        String message = mApp.getLastUpdated(false);

        TextView tv = (TextView) findViewById(R.id.last_updated);

        tv.setText(message);

    }

    //Shows the last time the app TRIED to contact the NWS and get updated alerts
    private void updateLastChecked() {
        // The text comes from the application object, which tracks update attempts whether they
        // succeeded or not.
        TextView tv = (TextView) findViewById(R.id.last_checked);

        String message = mApp.getLastChecked(false);

        tv.setText(message);
    }

    /**
     * Builds the status line from the last update result saved in preferences and from the filter
     * state.
     */
    private void updateMessageBar() {
        // The default of 0 leaves the message empty unless a filter is on.
        int resultCode = prefs.getInt(getString(R.string.last_try_result_key), 0);

        String message = "";

        // no network
        if (resultCode == AlertService.RESULT_NETWORK_ERROR) {
            message = "The network is currently unavailable.  When connectivity is restored, alerts will be updated.";
        }

        // error contacting the NWS
        if (resultCode == AlertService.RESULT_PARTIAL_UPDATE) {
            message = "An error occurred contacting the NWS feed.  Alerts may not be completely updated.";
        }

        if (filterBy != AlertDbAdapter.FILTER_NONE) {
            // Three spaces separate the filter marker from an error, as in The network is
            // currently unavailable...   [Filter is ON].
            if (message.length() > 0) message += "   ";
            message += "[Filter is ON]";
        }

        TextView tv = (TextView)

                findViewById(R.id.messages);

        // Colors are set on every call, so the bar looks the same whether the message is empty or
        // not.
        tv.setBackgroundColor(Color.BLACK);
        tv.setTextColor(Color.CYAN);

        tv.setText(message);

    }

    /**
     * Builds each dialog the first time showDialog asks for its id. Dialogs closed with
     * removeDialog are built again on the next request.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Stays null for an unknown id, and for the one-time message when that message is empty.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        switch (id) {

            // Cannot be cancelled by the user. UpdateAlertsTask dismisses it when it finishes.
            case PROGRESS_DIALOG:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage("Getting all current alerts...");
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                dialog = pDialog;

                break;
            // Builds the text-message dialog for the alert in alertId, with the recipient taken
            // from mobileNumber when one has been picked.
            case SMS_SEND_CONFIRM:

                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.sms_send, null);

                // A short-lived adapter reads the alert. If the row is missing, the message falls
                // back to the placeholder event text and an empty county.
                AlertDbAdapter dbAdapter = new AlertDbAdapter(this);
                dbAdapter.open();

                Cursor cursor = dbAdapter.getAlertDetails(alertId);
                String event = "Unable to acquire event.";
                String county = "";

                if (cursor.moveToFirst()) {
                    event = cursor.getString(cursor.getColumnIndex("event"));
                    county = cursor.getString(cursor.getColumnIndex("county"));


                }

                cursor.close();
                dbAdapter.close();

                final EditText edNum = (EditText) textEntryView.findViewById(R.id.edit_sms_send_mobile_num);
                if (mobileNumber != null) {
                    edNum.setText(mobileNumber);
                }

                final EditText edMsg = (EditText) textEntryView.findViewById(R.id.edit_sms_send_message);
                // Suggested message in the form event in county, for example Tornado Warning in
                // Polk.
                edMsg.setText(event + " in " + county);

                Button openContacts = (Button) textEntryView.findViewById(R.id.btn_open_contacts);

                openContacts.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The dialog is removed before the picker starts, so onActivityResult can
                        // build it again with the chosen number.
                        removeDialog(SMS_SEND_CONFIRM);
                        Intent intent = new Intent(
                                Intent.ACTION_PICK,
                                ContactsWrapper.getContactsUri()
                        );

                        startActivityForResult(intent, ViewAlertActivity.PICK_CONTACT);
                    }
                });


                builder.setTitle("Send Text Message");
                builder.setView(textEntryView);
                builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Sends only when both the number and the message contain something other
                        // than whitespace. Either way the dialog is removed so the next use is
                        // rebuilt fresh.
                        if (edNum.getText().toString().trim().length() > 0
                                && edMsg.getText().toString().trim().length() > 0) {
                            CommonUtils.sendSms(AlertsListActivity.this, edNum.getText().toString(), edMsg.getText().toString());
                        } else {
                            Toast.makeText(AlertsListActivity.this, "Missing number or message.", Toast.LENGTH_SHORT).show();
                        }

                        removeDialog(SMS_SEND_CONFIRM);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        removeDialog(SMS_SEND_CONFIRM);
                    }
                });


                dialog = builder.create();

                break;
            // Licensing dialog that cannot be cancelled. Buy opens the store page for this package
            // and finishes the activity, Email Developer starts a support email with the app
            // version in the subject, and Later just closes it.
            case DIALOG_LICENSE_NOT_ALLOWED:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.licensing_title).setMessage(R.string.licensing_dont_allow).setPositiveButton("Buy App", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                        startActivity(marketIntent);
                        finish();
                    }
                }).setNeutralButton("Email Developer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.android_email_address)});
                        String subject = "Pro Weather Alert Licensing issue";
                        subject += " (" + CommonUtils.getVersion(getApplicationContext()) + ")";
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please include the name used to purchase the app: ");
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    }
                }).setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setCancelable(false);
                dialog = builder.create();
                break;
            case ONE_TIME_MESSAGE:
                // Built only when a message is present. Pressing OK saves its text, and
                // VersionCheckTask compares against that saved text so the same message is not
                // shown again.
                if ((oneTimeMessageFromDev != null) && (oneTimeMessageFromDev.length() > 0)) {
                    builder.setTitle("Notice");
                    builder.setMessage(oneTimeMessageFromDev);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //just mark that it has been read
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString(getString(R.string.one_time_message_key), oneTimeMessageFromDev);
                            edit.commit();
                        }
                    });
                    dialog = builder.create();
                }

                break;
            case APP_UPDATE_NOTICE:

                String versionMessage = "";
                // A non-blank message from the server wins. Otherwise a stored default text is
                // used, or failing that the built-in one.
                if ((versionMessageFromDev != null) && (versionMessageFromDev.trim().length() > 0)) {
                    versionMessage = versionMessageFromDev;
                } else {

                    versionMessage = prefs.getString(getString(R.string.app_version_out_of_date_default), "This app has a new version available on the market.  Please update!");
                }
                builder.setTitle("An Update is Available");
                builder.setMessage(versionMessage);
                builder.setCancelable(false);
                builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Opens the store page for this package, with its name lowercased. If
                            // no app can handle the link, a toast explains what to do instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName().toLowerCase())));
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "Could not open viewer.  Please navigate to the Android Market and find this app to update.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                dialog = builder.create();

                break;
            case WHY_PRO_WEATHER_ALERT:
                builder.setTitle("Why upgrade to Pro Weather Alert?");
                builder.setMessage(getString(R.string.why_pro_weather_alert));
                builder.setCancelable(true);
                builder.setPositiveButton("Go Pro!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            // Opens the store page of the pro variant. A failure is reported with
                            // a toast.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixsaro.android.proweatheralert")));
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), "Could not open viewer.  Please navigate to the Android Market and find this app to purchase.", Toast.LENGTH_LONG).show();
                        }

                    }
                });

                dialog = builder.create();

                break;
            case WHATS_NEW:
                builder.setTitle("New in this version!");
                // The text shown depends on whether this is a pro or free build.
                if (GlobalApplication.isProVersion(getApplicationContext())) {
                    builder.setMessage(getString(R.string.whats_new_pro_weather_alert));
                } else {
                    builder.setMessage(getString(R.string.whats_new_simple_weather_alert));
                }
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                dialog = builder.create();

                break;

        }


        return dialog;

    }


    /**
     * Starts a new VersionCheckTask on each call. onStart calls it only when the saved check time
     * has passed.
     */
    private void startBackgroundVersionCheck() {

        new VersionCheckTask().execute();

    }

    /**
     * Detaches the retained task and cancels the countdown, so no timer tick writes to a destroyed
     * view.
     */
    protected void onDestroy() {
        super.onDestroy();

        if (backgroundTask != null) {
            backgroundTask.attachActivity(null);
            backgroundTask = null;
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }


    /**
     * Countdown shown in countdownText. onTick shows whole seconds left, so 1,234,567 ms shows as
     * 1234; onFinish switches to a waiting message.
     */
    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            countdownText.setText("Waiting for update...");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            countdownText.setText(String.valueOf(millisUntilFinished / 1000));

        }

    }


    // Tasks section
    protected class VersionCheckTask
            extends AsyncTask<Void, Void, String> {
        /**
         * Builds the check URL from the base string, the version name, the version code and a pwa
         * or swa flag, then fetches it. A NetworkNotAvailableException leaves the result null.
         */
        protected String doInBackground(Void... params) {

            String lookupUrl = getString(R.string.url_check_version);
            lookupUrl += "&vn=" + GlobalApplication.getVersionName(AlertsListActivity.this.getApplicationContext());
            lookupUrl += "&vc=" + GlobalApplication.getVersionCode(AlertsListActivity.this.getApplicationContext());
            if (GlobalApplication.isProVersion(AlertsListActivity.this.getApplicationContext())) {
                lookupUrl += "&a=pwa";
            } else {
                lookupUrl += "&a=swa";
            }

            String data = null;
            try {
                data = NetworkDataUtilities.getDataFromUrl(lookupUrl, null);
            } catch (NetworkNotAvailableException e) {
            }

            return data;
        }

        /**
         * Parses the server reply and schedules the next checks. It may then show the one-time
         * message or, separately, the update dialog.
         */
        @SuppressWarnings("deprecation")
        protected void onPostExecute(String lookupResponse) {

            // A null or malformed reply leaves json null, so nothing is saved and the next onStart
            // checks again.
            JSONObject json = null;
            try {
                json = new JSONObject(lookupResponse);
            } catch (Exception ex) {
            }
            try {

                if (json != null) {

                    // All four keys are read before anything is saved. A missing key throws
                    // JSONException, caught below, and no check time is stored.
                    int versionCode = json.getInt("versionCode");
                    versionMessageFromDev = json.getString("versionMessage");
                    String urgency = json.getString("urgency");
                    String oneTimeMessage = json.getString("oneTimeMessage");


                    SharedPreferences.Editor edit = prefs.edit();

                    //save the next time to check for a message
                    long nextCheckTime = System.currentTimeMillis() + UPDATE_REMIND_ONE_DAY_MS;
                    // The next message check is set one day from now, whatever the urgency.
                    edit.putLong(getString(R.string.next_message_check_time_key), nextCheckTime);
                    edit.commit();

                    // The default none stands for a one-time message that has never been seen.
                    String existingOneTimeMessage = prefs.getString(getString(R.string.one_time_message_key), "none");

                    //Show a one-time message if it is set and has not been seen yet
                    if ((oneTimeMessage != null) && (oneTimeMessage.trim().length() > 0) &&
                            (!existingOneTimeMessage.equals(oneTimeMessage))) {

                        // Dialogs are skipped once the activity is finishing.
                        if (isFinishing()) {
                            //do nothing
                        } else {
                            oneTimeMessageFromDev = oneTimeMessage;
                            showDialog(ONE_TIME_MESSAGE);
                        }

                    }

                    //No new one-time message
                    else {

                        // The update reminder has its own time, separate from the daily message
                        // check, and is looked at only when no new one-time message was shown.
                        long nextVersionCheckTime = prefs.getLong(getString(R.string.next_version_check_time_key), 0);

                        //Don't check the version again until the reminder time has passed
                        if (nextVersionCheckTime < System.currentTimeMillis()) {
                            //determine how long before you should check for an update again
                            if (urgency.equalsIgnoreCase(URGENCY_CRITICAL)) {
                                edit.putLong(getString(R.string.next_version_check_time_key), (System.currentTimeMillis() + UPDATE_REMIND_ONE_DAY_MS));
                            } else if (urgency.equalsIgnoreCase(URGENCY_IMPORTANT)) {
                                edit.putLong(getString(R.string.next_version_check_time_key), (System.currentTimeMillis() + UPDATE_REMIND_THREE_DAYS_MS));
                            } else {
                                edit.putLong(getString(R.string.next_version_check_time_key), (System.currentTimeMillis() + UPDATE_REMIND_ONE_WEEK_MS));
                            }

                            edit.commit();

                            //If your version is less than the current dev version, you should update
                            if (versionCode > GlobalApplication.getVersionCode(AlertsListActivity.this.getApplicationContext())) {

                                if (isFinishing()) {
                                    //do nothing
                                } else {
                                    showDialog(APP_UPDATE_NOTICE);
                                }
                            } else {
                                //no update pending
                            }

                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Task that rebuilds the list through its owner activity and dismisses the progress dialog
     * when it finishes.
     */
    protected class UpdateAlertsTask
            extends AsyncTask<Context, Integer, Cursor> {

        private Activity ownerActivity;

        /**
         * Keeps the activity whose dialog it will dismiss. attachActivity swaps in a new instance
         * after a configuration change.
         */
        UpdateAlertsTask(Activity activity) {
            ownerActivity = activity;
        }

        public void attachActivity(Activity activity) {
            ownerActivity = activity;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected Cursor doInBackground(Context... contexts) {

            return null;

        }

        @Override
        protected void onPostExecute(Cursor cur) {

            // The list is rebuilt only while the application and the database adapter are
            // available.
            if ((mApp != null) && (alertDbAdapter != null)) {
                setupListDisplay();
            }

            //remove loading screen
            ownerActivity.dismissDialog(PROGRESS_DIALOG);

            // The reference is dropped after use so the task no longer points at the activity.
            ownerActivity = null;

        }
    }

    /**
     * Reacts to service broadcasts. A full or partial update rebuilds the list, refreshes the
     * status views and restarts the countdown; a network change only refreshes the status views.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equalsIgnoreCase(AlertService.BROADCAST_UPDATE_ACTION)) {
                // The adapter check skips the rebuild if the database has already been closed.
                if (alertDbAdapter != null) {
                    setupListDisplay();
                }

                updateLastUpdated();

                updateLastChecked();

                updateMessageBar();

                //This restarts the countdown timer
                int interval = WakeUpManager.getNextAlarmIntervalMinutes(getApplicationContext());
                // Converts the interval from minutes to milliseconds, for example 15 minutes
                // becomes 900,000. The countdown restarts from the full interval because an update
                // has just been tried.
                interval = interval * 60000;

                //cancel any old ones running
                if (countdownTimer != null) countdownTimer.cancel();

                countdownTimer = new MyCountDownTimer(interval, 1000);
                countdownTimer.start();

            } else if (intent.getAction().equalsIgnoreCase(AlertService.BROADCAST_NO_NETWORK_ACTION) ||
                    intent.getAction().equalsIgnoreCase(AlertService.BROADCAST_NETWORK_ACTION)) {

                updateLastUpdated();

                updateLastChecked();

                updateMessageBar();

            } else if (intent.getAction().equalsIgnoreCase(AlertService.BROADCAST_PARTIAL_UPDATE)) {

                // A partial update still changed stored alerts, so it refreshes everything a full
                // update does.
                if (alertDbAdapter != null) {
                    setupListDisplay();
                }

                updateLastUpdated();

                updateLastChecked();

                updateMessageBar();

                //This restarts the countdown timer
                int interval = WakeUpManager.getNextAlarmIntervalMinutes(getApplicationContext());
                interval = interval * 60000;

                //cancel any old ones running
                if (countdownTimer != null) countdownTimer.cancel();

                countdownTimer = new MyCountDownTimer(interval, 1000);
                countdownTimer.start();
            }
        }

    };

}
