/*
 * Looks up the phone number of a picked contact through the ContactsContract provider and returns
 * "unknown" when no row matches.
 */
package com.ixsaro.android.coreweatheralert;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsAccessor {

	private Context context;

	public ContactsAccessor(Context ctx) {
		context = ctx;
	}

	public static Uri getContactsUri() {
		return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	}

	public String getPhoneNumber(Uri contactData) {
		String number = "unknown";

		String contactId;
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(contactData , null, null, null, null);

		// The first row's _ID is used as the key for a second query, which matches it against the
		// phone table's own _ID column. Only the first row of that second query supplies NUMBER.
		if (cur.moveToFirst()) {
			contactId = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

			Cursor phoneCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					null, 
					ContactsContract.CommonDataKinds.Phone._ID + " = ?", 
					new String[]{contactId}, 
					null);

			if (phoneCur.moveToFirst()) {
				number = phoneCur.getString(phoneCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			phoneCur.close();
		}

		cur.close();

		return number;
	}

}
