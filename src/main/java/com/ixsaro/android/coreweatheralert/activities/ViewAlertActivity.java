/*
 * Shows one stored weather alert in full and lets the user share it. onCreate takes the alert id
 * from the intent extras or the saved state, loads that row through AlertDbAdapter and copies its
 * columns into fields, then setListenersAndValues fills the views from those fields. If loading
 * fails, the user is sent to AlertsListActivity and this screen finishes. The text views share one
 * context menu that offers email, SMS, Facebook, tweet and clipboard actions. The SMS dialog can
 * hand off to a contact picker, and onActivityResult stores the picked number and reopens the
 * dialog.
 */
package com.ixsaro.android.coreweatheralert.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.ixsaro.android.coreweatheralert.AlertObject;
import com.ixsaro.android.coreweatheralert.CommonUtils;
import com.ixsaro.android.coreweatheralert.ContactsWrapper;
import com.ixsaro.android.coreweatheralert.GlobalApplication;
import com.ixsaro.android.coreweatheralert.R;
import com.ixsaro.android.coreweatheralert.database.AlertDbAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Displays the alert information in detail.
 *
 */
public class ViewAlertActivity extends ActionBarActivity {

	/** Constants for intent activities. */
	public static final int PICK_CONTACT = 35;
	/**
	 * SMS_SEND_CONFIRM is the managed dialog id used by showDialog, removeDialog and
	 * onCreateDialog; PICK_CONTACT is the request code that onActivityResult matches.
	 */
	private static final int SMS_SEND_CONFIRM = 50;

	/** Cursor values of the Alert. */
	private Long alertId;
	/**
	 * These fields are filled only by onCreate from the alert row. setListenersAndValues and the
	 * menu handlers read them later, so they stay null if loading did not reach them.
	 */
	private String effective;
	private String expires;
	private String event;
	private String fips;
	private String state;
	private String description;
	private String instruction;
	private String locationName;
	private Integer severity;
	private String county;
	/**
	 * Set only from a picked contact in onActivityResult, and used to pre-fill the SMS dialog.
	 */
	private String mobileNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The pro version and Android 1.5 use the layout without ads; all other cases use the ad
		// layout.
		if ( GlobalApplication.isProVersion( this.getApplicationContext() ) || Build.VERSION.RELEASE.equals("1.5") ) {
			setContentView(R.layout.single_alert_view);
		} else {
			setContentView(R.layout.new_single_alert_view_ads);			
		}
		AlertDbAdapter db = new AlertDbAdapter(this);
		boolean validAlert = false;
		Cursor cursor = null;

		try {
			Bundle extras = getIntent().getExtras();

			/** First handles opening an alert from the intent extras, then
			 * goes into savedInstanceState if the Activity was restarted. */
			if (extras != null) {
				// Extras take precedence over saved state. If extras exist but hold no "_id",
				// Long.parseLong throws, and the catch below redirects to the list.
				this.alertId = Long.parseLong( extras.getString("_id") );
				validAlert = true;
			} else if (savedInstanceState != null) {
				this.alertId = Long.parseLong( savedInstanceState
						.getString("_id") );
				validAlert = true;
			}

			if (validAlert) {
				db.open();
				// Viewing an alert marks every stored alert as notified before this row is read.
				db.setAllAlertsNotified();
				cursor = db.getAlertDetails(this.alertId);

				// No row for the id is treated as an expired alert.
				if (cursor.moveToFirst()) {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences( this.getBaseContext() );

					/** Variable instantiation.  Works with "upper case first letters"
					 * if user has this preference checked. */
					this.description = cursor.getString(cursor
							.getColumnIndex("description"));
					this.instruction = cursor.getString(cursor
							.getColumnIndex("instruction"));
					// Defaults to on. The regex joins lines broken between two letters, so
					// "heavy\nrain" becomes "heavy rain". Newlines next to other characters, such
					// as before "* ", are kept for fixFormatting.
					if ( prefs.getBoolean("pref_make_text_pretty_key", true) ) {
						this.description = CommonUtils
								.upperCaseFirstLetters(this.description
										.replaceAll("([A-Za-z])\n([A-Za-z])", "$1 $2"));
						this.instruction = CommonUtils
								.upperCaseFirstLetters(this.instruction
										.replaceAll("([A-Za-z])\n([A-Za-z])", "$1 $2"));
					}
					this.event = cursor.getString(cursor
							.getColumnIndex("event"));
					this.locationName = cursor.getString(cursor
							.getColumnIndex("location_name"));
					this.county = cursor.getString(cursor
							.getColumnIndex("county"));
					this.severity = cursor.getInt(cursor
							.getColumnIndex("severity"));
					this.fips = cursor.getString(cursor
							.getColumnIndex("county_fips"));
					this.state = cursor.getString(cursor
							.getColumnIndex("state"));
					this.effective = cursor.getString(cursor
							.getColumnIndex("effective"));
					this.expires = cursor.getString(cursor
							.getColumnIndex("expires"));

					// The "expansion1" column decides the map button. In the pro version the
					// button is hidden when the column is null or empty, and otherwise opens
					// AlertMapActivity with this id. Outside the pro version the button is not
					// touched.
					String polygon = cursor.getString(cursor.getColumnIndex( "expansion1" ));
					if ( GlobalApplication.isProVersion( this.getApplicationContext() )) {
						Button btn = (Button) this.findViewById(R.id.btn_view_on_map);
						if ( polygon == null || polygon.length() == 0) {
							btn.setVisibility( View.GONE );
						} else {
							btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(ViewAlertActivity.this, AlertMapActivity.class);
									i.putExtra("_id", String.valueOf(ViewAlertActivity.this.alertId) );
									ViewAlertActivity.this.startActivity(i);
								}
							});
						}
					}

					// These closes run before the finally block. The finally block checks isClosed
					// so the cursor is not closed again, but it does call db.close once more.
					cursor.close();
					db.close();

				} else {
					cursor.close();
					db.close();
					// The user sees the toast, then the list; validAlert is cleared so onCreate
					// ends with finish.
					Toast.makeText(this, "That alert has expired.", Toast.LENGTH_LONG).show();
					validAlert = false;
					Intent i = new Intent(this, AlertsListActivity.class);
					this.startActivity(i);
				}
			}

		} catch (Exception e) {
			// Any failure while loading, such as a bad id or a null text column, ends in the same
			// redirect to the list.
			validAlert = false;
			Intent i = new Intent(this, AlertsListActivity.class);
			this.startActivity(i);
		} finally {
			// Runs on every path, so the cursor and database are released even after an exception.
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}

		if (validAlert) {
			this.setListenersAndValues();
		} else {
			// Finishing here leaves the started list activity in place of a half-filled detail
			// screen.
			this.finish();
		}
	}

	/**
	 * Adds the listeners to GUI components and sets content text.
	 */
	private void setListenersAndValues() {

		/** Sets the event. */
		TextView txtBox = (TextView) this.findViewById(R.id.txt_event);
		txtBox.setText(this.event);
		// Each text view registered here opens the same share menu on long-press.
		this.registerForContextMenu(txtBox);

		/** Sets the location name. */
		txtBox = (TextView) this.findViewById(R.id.txt_location_name);
		txtBox.setText("@ " + this.locationName);
		this.registerForContextMenu(txtBox);

		/** Set severity. */
		txtBox = (TextView) this.findViewById(R.id.txt_severity);
		this.registerForContextMenu(txtBox);
		// severity is currently established as one of the following:
		switch (this.severity) {
		// Any severity other than these three constants shows "Minor/Other" in white.
		case AlertObject.SEVERITY_EXTREME:
			txtBox.setText("Extreme");
			txtBox.setTextColor(Color.RED);
			break;
		case AlertObject.SEVERITY_SEVERE:
			txtBox.setText("Severe");
			txtBox.setTextColor(Color.YELLOW);
			break;
		case AlertObject.SEVERITY_MODERATE:
			txtBox.setText("Moderate");
			txtBox.setTextColor(Color.BLUE);
			break;
		default:
			txtBox.setText("Minor/Other");
			txtBox.setTextColor(Color.WHITE);
		}

		/** Set description (and highlight keywords). */
		txtBox = (TextView) this.findViewById(R.id.txt_description);
		// Order matters here. fixFormatting turns newlines into <br> tags first, because
		// Html.fromHtml in highlightKeywords treats raw newlines as plain whitespace.
		txtBox.setText( this.highlightKeywords( this.fixFormatting( this.description )));
		txtBox.setBackgroundColor(Color.DKGRAY);
		this.registerForContextMenu(txtBox);

		/** Set instruction. */
		txtBox = (TextView) this.findViewById(R.id.txt_instruction);
		this.registerForContextMenu(txtBox);
		// An empty instruction leaves the view blank and without the grey background.
		if (this.instruction.length() > 0) {
			txtBox.setText(this.instruction);
			txtBox.setBackgroundColor(Color.DKGRAY);
		} else {
			txtBox.setText("");
		}

		/** Set effective date. */
		txtBox = (TextView) this.findViewById(R.id.txt_effective);
		// Expects a four-digit year, month and day, then 'T', then hours, minutes and seconds. Any
		// text after that, such as a zone offset, is ignored by parse(String). The time is read in
		// the device's default zone and shown in the device locale, with a medium date and a short
		// time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date theDate;
		try {
			theDate = sdf.parse(this.effective);
			txtBox.setText( DateFormat.getDateTimeInstance(
					DateFormat.MEDIUM, DateFormat.SHORT).format(theDate) );
		} catch (ParseException e) {
			// Only a ParseException lands here and shows "Not Available".
			txtBox.setText("Not Available");
		}

		/** Set expiration date. */
		txtBox = (TextView) this.findViewById(R.id.txt_expires);
		try {
			theDate = sdf.parse(this.expires);
			txtBox.setText( DateFormat.getDateTimeInstance(
					DateFormat.MEDIUM, DateFormat.SHORT).format(theDate) );
		} catch (ParseException e) {
			txtBox.setText("Not Available");
		}
	}

	/**
	 * Places the string into HTML line breaks, etc.
	 * 
	 * @param input
	 * @return string with HTML line breaks
	 */
	public String fixFormatting(String input) {
		
		// The bullet case must be replaced first. For example, "a\n* b\nc" becomes "a<br><br>*
		// b<br>c"; if the plain newline were replaced first, the bullet pattern would never match.
		return input.replace("\n* ", "<br><br>* ").replace("\n", "<br>");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored as a string to match how onCreate parses the extras.
		savedInstanceState.putString("_id", String.valueOf(this.alertId));
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		try { 
			// Runs after onCreate. If parsing fails, the trace is printed and the current id is
			// kept.
			this.alertId = Long.parseLong( savedInstanceState.getString("_id") );
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater m = this.getMenuInflater();
		// The same menu is inflated for every registered view; which view was long-pressed is not
		// used.
		m.inflate(R.menu.view_alert_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_email_alert) {

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			GlobalApplication app = (GlobalApplication) this.getApplication();
			String tail = "Alerts provided by ";
			if ( GlobalApplication.isProVersion( this.getApplicationContext() )) {
				tail += "Pro Weather Alert for Android";
			} else {
				tail += "Simple Weather Alert for Android";				
			}

			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Weather Alert: " + this.event);
			// The email uses the stored description and instruction as plain text, not the
			// HTML-formatted version shown on screen.
			String body = "DESCRIPTION: " + this.description + "\n\n";
			if (this.instruction.length() > 0) {
				body += "INSTRUCTION: " + this.instruction + "\n\n";
			}
			body += tail;
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			this.startActivity(Intent.createChooser(emailIntent, "Send email..."));

			return true;

		} else if (item.getItemId() == R.id.menu_text_alert) {
			// SDK "3" is Android 1.5, which gets a toast instead of the SMS dialog.
			if ( Build.VERSION.SDK.equals("3") ) {
				Toast.makeText(ViewAlertActivity.this, "SMS Messaging not available for pre-1.6 Android.", Toast.LENGTH_LONG).show();

			} else {
				this.showDialog( SMS_SEND_CONFIRM );
			}
			return true;

		} else if (item.getItemId() == R.id.menu_facebook_alert) {

			// The shared link is the base URL resource with the county FIPS code appended.
			String url = getString(R.string.url_base) + this.fips;
			ShareLinkContent shareContent =
					new ShareLinkContent.Builder()
			.setContentTitle(event + " in " + county)
			.setContentDescription(description)
			.setContentUrl(Uri.parse(url))
			.setImageUrl(Uri.parse("http://z.weatherapp.example/app/swa_pwa/images/pwa_facebook_80x80.png"))
			.build();

			// Posting is delegated to AlertsListActivity.shareResult with this activity.
			AlertsListActivity.shareResult(shareContent, this);
			return true;

		} else if (item.getItemId() == R.id.menu_tweet_alert) {

			// A tweet is built only when FIPS, event and county are all non-empty. The text and
			// link go into the query string as they are.
			if (this.fips.length() > 0 && this.event.length() > 0 && this.county.length() > 0) {

				String url = getString(R.string.url_base) + this.fips;
				String tweetUrl = "https://twitter.com/intent/tweet?text=" + this.event
						+ " for " + this.county + ", " + this.state + "&url=" + url;
				Uri uri = Uri.parse(tweetUrl);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));

			} else {
				Toast.makeText(ViewAlertActivity.this, "Could not retrieve alert.  Tweet not sent.", Toast.LENGTH_LONG).show();
			}

		} else if (item.getItemId() == R.id.menu_copy_to_clipboard) {

			// Only the description is copied, and only when it is non-empty.
			if (this.description.length() > 0) {
				ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService
						(Context.CLIPBOARD_SERVICE);
				clipboard.setText(this.description);

			} else {
				Toast.makeText(ViewAlertActivity.this, "Could not find alert details.",
						Toast.LENGTH_LONG).show();
			}

			return true;
		}

		// Items not handled above are passed to the default handling.
		return super.onContextItemSelected(item);
	}
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		switch (reqCode) {
		case (PICK_CONTACT):
			if (resultCode == Activity.RESULT_OK) {

				Uri contactData = data.getData();
				// Queries every column of the picked contact and reads the one named "number".
				Cursor c = getContentResolver().query(contactData, null , null, null, null);
				if (c.moveToFirst() ) {
					int columnIndex = c.getColumnIndex("number");
					if (columnIndex >= 0 ) {
						mobileNumber = c.getString(columnIndex);
					} else { 
						// The dialog is still reopened below, with mobileNumber left at its
						// previous value.
						Toast.makeText(this, "Could not obtain mobile number from contact.", Toast.LENGTH_LONG).show(); 
					} 
				}
				c.close();

				// The dialog was removed before the picker opened, so this call rebuilds it and
				// pre-fills the new number.
				this.showDialog( SMS_SEND_CONFIRM );
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {

		case (SMS_SEND_CONFIRM) :
			LayoutInflater inflater = LayoutInflater.from(this);
			final View textEntryView = inflater.inflate(R.layout.sms_send, null);

			// The dialog reloads the event and county from the database instead of using the
			// fields. If no row is found, the placeholder text is used.
			AlertDbAdapter dbAdapter = new AlertDbAdapter(this);
			dbAdapter.open();
			Cursor cursor = dbAdapter.getAlertDetails(this.alertId);

			String event = "Unable to acquire event.";
			String county = "";

			if (cursor.moveToFirst()) {
				event = cursor.getString(cursor
						.getColumnIndex("event"));
				county = cursor.getString(cursor
						.getColumnIndex("county"));
			}

			cursor.close();
			dbAdapter.close();

			final EditText edNum = (EditText) textEntryView.findViewById(R.id.edit_sms_send_mobile_num);
			edNum.setText(this.mobileNumber);

			final EditText edMsg = (EditText) textEntryView.findViewById(R.id.edit_sms_send_message);
			edMsg.setText(event + " in " + county);

			Button openContacts = (Button) textEntryView.findViewById(R.id.btn_open_contacts);
			openContacts.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the dialog drops Android's cached copy, so the next showDialog call
					// runs onCreateDialog again and picks up the number chosen in the picker.
					ViewAlertActivity.this.removeDialog(SMS_SEND_CONFIRM);

					Intent intent = new Intent(Intent.ACTION_PICK, ContactsWrapper.getContactsUri() );
					startActivityForResult(intent, PICK_CONTACT);
				}
			});

			builder.setTitle("Send Text Message");
			builder.setView(textEntryView);
			builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					// Both fields are checked after trimming, but the untrimmed text is sent.
					if (edNum.getText().toString().trim().length() > 0 &&
							edMsg.getText().toString().trim().length() > 0) {
						CommonUtils.sendSms(ViewAlertActivity.this, edNum.getText().toString(),
								edMsg.getText().toString());
					} else {
						Toast.makeText(ViewAlertActivity.this, "Missing number or message.", Toast.LENGTH_SHORT).show();
					}

					// The dialog is discarded after every Send press, whether or not a message
					// went out.
					ViewAlertActivity.this.removeDialog(SMS_SEND_CONFIRM);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					ViewAlertActivity.this.removeDialog(SMS_SEND_CONFIRM);
				}
			});
			dialog = builder.create();
			return dialog;
		}

		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		AlertDbAdapter db = new AlertDbAdapter(this);
		db.open();
		// Runs each time the screen comes to the front, so alerts that arrive while the user is
		// away are also marked notified.
		db.setAllAlertsNotified();
		db.close();
	}

	/**
	 * Adds highlighting (font color) to user-specified keywords that watches for specific weather-related words
	 * and provides highlighting.
	 * 
	 * @param input - String to parse through.
	 * @return Formatted HTML.
	 */
	private Spanned highlightKeywords(String input) {

		// gets pref keywords and processes them
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				this.getBaseContext());

		// Keywords come from the preference store as one string and are split by
		// KeywordsActivity.parseKeywords.
		String keywordsStore = prefs.getString(this.getString(R.string.pref_keywords_key), "");
		List<String> keywords = KeywordsActivity.parseKeywords(keywordsStore);

		for (String s : keywords) {
			// Builds the first-capital form of each keyword, so "tornado" gives "Tornado". Only
			// that form and the all-capitals form "TORNADO" are highlighted; lower-case matches
			// are left as they are.
			char[] capsCase = s.toLowerCase().toCharArray();
			capsCase[0] = Character.toUpperCase(capsCase[0]);

			if (input.contains( s.toUpperCase() )) {
				String replaced = "<b><font color=\"yellow\">" + s.toUpperCase() + "</font></b>";
				input = input.replace( s.toUpperCase(), replaced );
			} if (input.contains( String.valueOf(capsCase) )) {
				String replaced = "<b><font color=\"yellow\">" + String.valueOf(capsCase) + "</font></b>";
				input = input.replace( String.valueOf(capsCase) , replaced );
			}
		}
		// The <br> tags from fixFormatting and the bold yellow font tags become styled spans here.
		return Html.fromHtml(input);
	}
}
