/*
 * Serves the rows the app reads from the contacts, call log, SMS and media providers, taken from
 * static in-memory lists that tests fill. install clears the lists and registers this class under
 * four authorities, so every registered instance shares one set of data. query chooses its table
 * by the URI's authority: SMS, call log and media first, with any other authority treated as
 * contacts. Each query answers with a new MatrixCursor. delete only removes SMS rows, and insert
 * and update throw.
 */
package com.valbetec.saywhat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's own content: contacts, call log, SMS inbox and picked images, in memory. Tests
 * fill it; the app reads it through the providers' usual URIs.
 */
public class DeviceProvider extends ContentProvider {

    /** name, number */
    public static final List<String[]> CONTACTS = new ArrayList<>();
    /** numbers, newest first */
    public static final List<String> CALLS = new ArrayList<>();
    /** address, body, date */
    public static final List<String[]> SMS_INBOX = new ArrayList<>();
    /** file paths of images, by id */
    public static final List<String> IMAGES = new ArrayList<>();

    /**
     * Clears the lists before registering, so rows left by an earlier test do not reach the next
     * one.
     */
    public static void install() {
        CONTACTS.clear();
        CALLS.clear();
        SMS_INBOX.clear();
        IMAGES.clear();
        for (String authority : new String[] { ContactsContract.AUTHORITY, CallLog.AUTHORITY, "sms", MediaStore.AUTHORITY }) {
            Robolectric.setupContentProvider(DeviceProvider.class, authority);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String authority = uri.getAuthority();
        List<String> path = uri.getPathSegments();
        if ("sms".equals(authority)) {
            MatrixCursor c = new MatrixCursor(new String[] { "address", "date" });
            for (String[] sms : SMS_INBOX) {
                // Only the body in args[0] selects rows, and the selection text is not read, so a
                // query without arguments fails here. The date is stored as a string, as
                // receiveSms writes System.currentTimeMillis, and comes back as a long.
                if (sms[1].equals(args[0])) {
                    c.addRow(new Object[] { sms[0], Long.valueOf(sms[2]) });
                }
            }
            return c;
        }
        if (CallLog.AUTHORITY.equals(authority)) {
            MatrixCursor c = new MatrixCursor(new String[] { CallLog.Calls.NUMBER });
            for (String number : CALLS) {
                c.addRow(new Object[] { number });
            }
            return c;
        }
        if (MediaStore.AUTHORITY.equals(authority)) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
            // The last segment is a zero-based index into IMAGES. A URI ending in /0 gives the
            // first path, an index past the end gives an empty cursor, and a non-numeric segment
            // throws NumberFormatException.
            int n = Integer.parseInt(uri.getLastPathSegment());
            if (n < IMAGES.size()) {
                c.addRow(new Object[] { IMAGES.get(n) });
            }
            return c;
        }
        String last = uri.getLastPathSegment();
        boolean numbered = last.matches("[0-9]+");
        // Photo queries, by a "photo" segment or a data/<id> path, always get an empty cursor, so
        // no contact has a picture.
        if (path.contains("photo") || ("data".equals(path.get(0)) && path.size() == 2 && numbered)) {
            return new MatrixCursor(new String[] { ContactsContract.Contacts.Photo.PHOTO });
        }
        boolean lookup = "phone_lookup".equals(path.get(0));
        String[] columns = projection != null ? projection : new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.PhoneLookup._ID };
        MatrixCursor c = new MatrixCursor(columns);
        for (int i = 0; i < CONTACTS.size(); i++) {
            String[] contact = CONTACTS.get(i);
            // A phone_lookup URI matches by number, comparing the last segment through
            // PhoneNumberUtils.compare. Otherwise a numeric last segment picks the contact whose
            // one-based id equals it, so .../contacts/2 gives CONTACTS.get(1), and a non-numeric
            // one returns every contact.
            if (lookup ? PhoneNumberUtils.compare(contact[1], last)
                    : !numbered || Integer.parseInt(last) == i + 1) {
                Object[] row = new Object[columns.length];
                for (int k = 0; k < columns.length; k++) {
                    // Unknown columns fall through to the number, so NUMBER and any other
                    // requested column get contact[1]. Ids are the list position plus one, and
                    // every photo id is 0.
                    row[k] = columns[k].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? contact[0]
                            : columns[k].equals(ContactsContract.PhoneLookup._ID) ? Integer.valueOf(i + 1)
                            : columns[k].equals(ContactsContract.PhoneLookup.PHOTO_ID) ? Integer.valueOf(0)
                            : contact[1];
                }
                c.addRow(row);
            }
        }
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int before = SMS_INBOX.size();
        // The URI is ignored. A row goes only when its address equals args[0] and its date string
        // equals args[1] exactly, and the number removed is returned, 0 when nothing matched.
        SMS_INBOX.removeIf(sms -> sms[0].equals(args[0]) && sms[2].equals(args[1]));
        return before - SMS_INBOX.size();
    }

    @Override
    public String getType(Uri uri) {
        // Whatever the URI, the type given is a single phone row.
        return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
