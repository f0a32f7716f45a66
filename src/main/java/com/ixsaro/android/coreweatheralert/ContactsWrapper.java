/*
 * Chooses once, when the class loads, between the ContactsContract path in ContactsAccessor and
 * the older Contacts.Phones provider, based on whether Class.forName finds the named class. Both
 * the picker URI and the number lookup follow that choice. A lookup failure shows a toast and
 * returns null.
 */
package com.ixsaro.android.coreweatheralert;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.widget.Toast;

public class ContactsWrapper {

	private static boolean useContactsAccessor; 

	static {
		try {
			Class.forName("ContactsContract"); // if this doesn't trigger the exception, use new API
			useContactsAccessor = true;
		} catch (Exception e) {
			useContactsAccessor = false;
		}
	}

	private Context context;

	public ContactsWrapper(Context ctx) {
		this.context = ctx;
	}

	public static Uri getContactsUri() {

		Uri uri = null;

		if(useContactsAccessor) {
			uri = ContactsAccessor.getContactsUri();
		} else {
			uri = Contacts.Phones.CONTENT_URI;
		}

		return uri;
	}

	public String getNumber(Uri contactData) {

		ContactsAccessor ca;
		// This stays null when the older-provider query finds no row or when an exception is
		// caught. The accessor path returns "unknown" instead.
		String number = null;

		try {
			if(useContactsAccessor) {
				ca = new ContactsAccessor(context);
				number = ca.getPhoneNumber(contactData);
			} else {
				ContentResolver cr = context.getContentResolver();

				Cursor cursor = cr.query(contactData , null , null , null , null);
				if(cursor.moveToFirst()) {
					number = cursor.getString(cursor.getColumnIndex(Contacts.PhonesColumns.NUMBER));
				}
				cursor.close();
			}

		} catch (Exception e) {			
			Toast.makeText(context, "Could not retrieve mobile number.  Please make sure contact has a mobile number listed.", Toast.LENGTH_LONG).show();
		}
		return number;
	}
}
