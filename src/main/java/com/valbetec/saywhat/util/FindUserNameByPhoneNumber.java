/*
 * Looks up a display name for a phone number by scanning every phone row in the device contacts
 * and returning the first match, or null if none matches.
 */
package com.valbetec.saywhat.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Find a user username from the phone contact list by phone number
 */
public final class FindUserNameByPhoneNumber {

    private FindUserNameByPhoneNumber() {}

    public static String findUserName(Context context, String phoneNumber) {
        final ContentResolver cr = context.getContentResolver();
        final Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
        String returnedValue = null;
        try {
            if (phones.moveToFirst()) {
                do {
                    final String phoneNumberInContacts = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    final String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // Matching is plain substring either way with no normalisation, so "+15551234"
                    // matches a stored "5551234" and the reverse.
                    if (phoneNumber.contains(phoneNumberInContacts) || phoneNumberInContacts.contains(phoneNumber)) {
                        // A row with no display name yields its stored number instead.
                        if (null != name)
                            returnedValue = name;
                        else
                            returnedValue = phoneNumberInContacts;
                        // The first match wins, and rows come in the provider's default order
                        // because no sort order is passed.
                        break;
                    }
                } while (phones.moveToNext());
            }
        } finally {
            // Closing in finally frees the cursor even if reading a row throws.
            phones.close();
        }
        return returnedValue;
    }
}
