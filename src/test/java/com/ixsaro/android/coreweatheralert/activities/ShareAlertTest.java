/*
 * Shares one alert through the context menus of the alert list and of the details screen: email
 * through a chooser, a text message, a tweet link, a Facebook post and a clipboard copy. Each
 * share is checked where it lands: the started intent, the shadow SmsManager's last sent text, a
 * toast or the clipboard. Texts go through a dialog whose contacts button starts a pick, answered
 * here by a stub contacts provider holding one contact. The last test fills in the SMS dialog by
 * hand to check input validation and the toasts shown for send and delivery results.
 */
package com.ixsaro.android.coreweatheralert.activities;

import static com.ixsaro.android.coreweatheralert.activities.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.EditText;

import com.ixsaro.android.coreweatheralert.R;

/** Sharing an alert from the list's and the details' context menus. */
@RunWith(RobolectricTestRunner.class)
public class ShareAlertTest {

    /** The phone's contacts: one contact with a mobile number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Answers every query, whatever its uri, projection or selection, with the same single
         * row, so any lookup of the picked contact finds 4125550123; the other operations change
         * nothing and return null or 0.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "name", "number"});
            c.addRow(new Object[] {1, "Pat", "4125550123"});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private AlertsListActivity list;

    @Before
    public void listWithOneAlert() throws Exception {
        // The shadow package manager reports telephony, and the stub is registered under the
        // authority "contacts", so content uris with that authority reach it.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Robolectric.setupContentProvider(Contacts.class, "contacts");
        list = listWithHomeAlert();
    }

    /** Opens the contacts from the SMS dialog, picks the one contact and sends. */
    private static void pickContactAndSend(Activity activity) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_open_contacts).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The pick is answered with the pick intent's own data uri plus "/1", the stub's one
        // contact id. The dialog shown next must carry that contact's number before it is
        // confirmed.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "1")));
        idle();
        AlertDialog withNumber = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("4125550123", ((EditText) withNumber.findViewById(R.id.edit_sms_send_mobile_num)).getText().toString());
        withNumber.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String clipboard() {
        // Reads through the older android.text ClipboardManager.
        return ((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }

    @Test
    public void listMenuMailsTextsTweetsPostsAndCopiesTheAlert() throws Exception {
        View row = row(list.getListView(), 0);
        contextMenu(row, R.id.menu_email_alert);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject is "Weather Alert: " plus the event. The body starts with the title-cased
        // description and ends with the instruction and a credit line, each separated by a blank
        // line.
        assertEquals("Weather Alert: Severe Thunderstorm Warning", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("DESCRIPTION: The National Weather Service In Pittsburgh Has Issued A\n* Severe"));
        assertTrue(body.endsWith("\n\nINSTRUCTION: For Your Protection Move To An Interior Room On The Lowest Floor Of A Building."
                + "\n\nAlerts provided by Pro Weather Alert for Android"));

        contextMenu(row, R.id.menu_text_alert);
        pickContactAndSend(list);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("4125550123", sent.getDestinationAddress());
        // The text is the event, " in ", then the county.
        assertEquals("Severe Thunderstorm Warning in Allegheny County", sent.getText());

        contextMenu(row, R.id.menu_tweet_alert);
        Intent tweet = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The tweet opens a web intent whose text names the event, county and state, and whose url
        // parameter carries a feed address for PAC003.
        assertEquals("https://twitter.com/intent/tweet?text=Severe Thunderstorm Warning for Allegheny County, PA"
                + "&url=http://localhost:8642/feed?x=PAC003", tweet.getDataString());

        contextMenu(row, R.id.menu_facebook_alert);
        // No Facebook share goes through here; the screen reports this with a toast starting
        // "Could not share alert."
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Could not share alert."));

        contextMenu(row, R.id.menu_copy_to_clipboard);
        // From the list, the clipboard gets the description in its original case, unlike the
        // title-cased email body.
        assertTrue(clipboard().startsWith("The National Weather Service in Pittsburgh has issued a\n* Severe"));
    }

    @Test
    public void detailsMenuMailsTextsTweetsAndCopiesTheShownAlert() throws Exception {
        // Clicking the first row starts the details screen, and that started intent is used to
        // build it.
        list.getListView().performItemClick(row(list.getListView(), 0), 0, list.getListView().getItemIdAtPosition(0));
        ViewAlertActivity details = Robolectric.buildActivity(ViewAlertActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        View description = details.findViewById(R.id.txt_description);

        contextMenu(description, R.id.menu_email_alert);
        Intent mail = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("\n\nINSTRUCTION: For Your Protection Move To"));

        contextMenu(description, R.id.menu_text_alert);
        pickContactAndSend(details);
        assertEquals("Severe Thunderstorm Warning in Allegheny County",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // the picked contact's cursor, closed once read, is not left for the activity to requery on restart
        assertTrue(shadowOf(details).getManagedCursors().isEmpty());

        contextMenu(description, R.id.menu_tweet_alert);
        assertTrue(shadowOf(details).getNextStartedActivity().getDataString()
                .startsWith("https://twitter.com/intent/tweet?text=Severe Thunderstorm Warning for Allegheny County, PA&url="));

        contextMenu(description, R.id.menu_copy_to_clipboard);
        // From the details screen, the copied description is title-cased, unlike the copy taken
        // from the list.
        assertTrue(clipboard().startsWith("The National Weather Service In Pittsburgh Has Issued A\n* Severe"));
    }

    @Test
    public void textNeedsNumberAndMessageAndItsSendResultsAreShown() throws Exception {
        SmsManager sms = SmsManager.getDefault();
        // Cleared so that the null check below proves this test sent nothing.
        shadowOf(sms).clearLastSentTextMessageParams();
        contextMenu(row(list.getListView(), 0), R.id.menu_text_alert);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_sms_send_mobile_num)).setText(" 4125550123 ");
        ((EditText) dialog.findViewById(R.id.edit_sms_send_message)).setText("  \n ");
        // A number padded with spaces and a message of only whitespace are refused with a toast,
        // and no text is sent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Missing number or message.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sms).getLastSentTextMessageParams());

        contextMenu(row(list.getListView(), 0), R.id.menu_text_alert);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_sms_send_mobile_num)).setText(" 4125550123 ");
        // Only the number is entered and the prefilled message is kept, so this send goes through.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowSmsManager.TextSmsParams sent = shadowOf(sms).getLastSentTextMessageParams();
        // Firing the sent intent with RESULT_ERROR_RADIO_OFF as its result code shows the error
        // toast; firing the delivery intent with RESULT_OK shows SMS delivered.
        sent.getSentIntent().send(context(), SmsManager.RESULT_ERROR_RADIO_OFF, null);
        idle();
        assertEquals("Could not send alert SMS (Radio is off)", ShadowToast.getTextOfLatestToast());
        sent.getDeliveryIntent().send(context(), Activity.RESULT_OK, null);
        idle();
        assertEquals("SMS delivered", ShadowToast.getTextOfLatestToast());

        // A second text: only its own receivers answer its result.
        contextMenu(row(list.getListView(), 0), R.id.menu_text_alert);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_sms_send_mobile_num)).setText("4125550123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Counting toasts before the third text's sent intent fires shows exactly one toast for
        // it, so the receivers from the earlier texts do not answer again.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(sms).getLastSentTextMessageParams().getSentIntent().send(context(), Activity.RESULT_OK, null);
        idle();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Alert SMS sent", ShadowToast.getTextOfLatestToast());
    }
}
