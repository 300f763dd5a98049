/*
 * Collects the phone numbers in the device contacts and sends each one a NEW_USER jabber command,
 * one at a time. Each number is turned into plain digits, with a leading 0 replaced by the user's
 * country code, and kept only if it has at least 12 digits and is not the user's own number. A
 * self-calling Runnable sends the head of the queue and calls itself again from the command
 * callback. The chain stops when the queue is empty, the client is not connected, or five errors
 * have occurred.
 */
package com.valbetec.saywhat.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.jabber.Commands;
import com.valbetec.saywhat.jabber.JabberClient;
import com.valbetec.saywhat.jabber.SendCommandListener;
import com.valbetec.saywhat.profile.Profile;

import java.util.LinkedList;
import java.util.Queue;

public final class NotificationNewUser {

    /**
     * Requires a loaded profile and a non-null contacts cursor; the query reads every phone row,
     * so a contact with several numbers adds several entries.
     */
    public static void sendAll(Context ctx, final JabberClient client) {
        final Queue<String> phoneQueue = new LinkedList<String>();
        Cursor cursor = ctx.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

        try {
            Profile profile = SayWhatApp.getInstance().getProfile();
            if (cursor.moveToFirst()) {
                do {
                    String phoneNumber = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    if (phoneNumber != null) {

                        // Example: with country code "44", "0123 456 789" becomes "44123 456 789",
                        // then "44123456789" after the filter below, 11 digits and so excluded.
                        if (phoneNumber.startsWith("0")) {
                            phoneNumber = new StringBuilder().append(
                                    SayWhatApp.getInstance().getProfile()
                                            .getPhoneNum().getCountryCode())
                                    .append(phoneNumber.substring(1))
                                    .toString();
                        }
                        // Removes everything but digits, including a leading plus, spaces and
                        // dashes.
                        phoneNumber = phoneNumber.replaceAll("[^0-9]", "");

                        // Exclude users that are lower than the requirement and
                        // users that is ourself

                        if (phoneNumber.length() >= 12
                                && !phoneNumber.equals(profile.getPhoneNum()
                                        .toString())) {
                            // The queue keeps duplicates, so a number stored twice in the contacts
                            // is sent twice.
                            phoneQueue.add(phoneNumber);
                        }

                    }
                } while (cursor.moveToNext());
            }

        } finally {
            cursor.close();
        }

        if (phoneQueue.size() > 0) {
            // The first run happens synchronously on the calling thread. Later runs happen inside
            // the client's callbacks, so only one command is in flight at a time and mErrorNum
            // counts errors across the whole batch.
            new Runnable() {
                int mErrorNum = 0;

                @Override
                public void run() {
                    final Runnable sender = this;
                    // poll returns null once the queue is empty, which ends the chain through the
                    // else branch.
                    final String phoneNumber = phoneQueue.poll();

                    if (phoneNumber != null && client.isConnected()) {
                        if (Log.DEBUG) {
                            Log.d("Sent Command",
                                    Helper.toJabberUName(phoneNumber));
                        }
                        // The recipient is "<digits>@<service>", built by Helper.toJabberUName.
                        client.sendCommand(Helper.toJabberUName(phoneNumber),
                                Commands.NEW_USER, new SendCommandListener() {

                                    @Override
                                    public void onCommandeSent(
                                            JabberClient client) {

                                        sender.run();

                                    }

                                    @Override
                                    public void onError(JabberClient client,
                                            Exception e) {

                                        e.printStackTrace();

                                        // Keep sending to the next numbers
                                        // until 5 errors have occurred
                                        mErrorNum++;

                                        if (mErrorNum < 5) {
                                            sender.run();
                                        }

                                    }
                                });

                    } else {
                        if (Log.DEBUG) {
                            Log.d("Sent Command", "End of Send Commands");
                        }
                    }
                }
            }.run();
        }
    }

    private NotificationNewUser() {
    }

}
