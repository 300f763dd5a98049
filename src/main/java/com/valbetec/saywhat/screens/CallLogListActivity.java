/*
 * Shows each call-log user in one list row that reads as first name, a space and last name. The
 * database read runs in an AsyncTask started from onResume and fills the adapter on the UI thread.
 * A tap on a row passes that row's User, as a Parcelable extra keyed by the User class's canonical
 * name, to CallLogDetailActivity. While the adapter is empty, the list shows the view with id
 * empty.
 */
package com.valbetec.saywhat.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valbetec.saywhat.R;
import com.valbetec.saywhat.app.SayWhatApp;
import com.valbetec.saywhat.model.User;

import java.util.ArrayList;

/**
 * Lists the users of the call log, last action first. A tap opens the user's messages.
 */
public class CallLogListActivity extends BaseActivity {

    private ArrayAdapter<User> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_log_list);
        setTitle(R.string.title_call_log);

        ListView list = (ListView) findViewById(R.id.callList);
        list.setEmptyView(findViewById(R.id.empty));
        // ArrayAdapter first writes each item's toString into txtTitle, and getView then replaces
        // that text with the names. A user with an empty last name therefore shows a trailing
        // space, for example "972549998877 ".
        mAdapter = new ArrayAdapter<User>(this, R.layout.call_log_row, R.id.txtTitle) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                User user = getItem(position);
                ((TextView) row.findViewById(R.id.txtTitle)).setText(user.getFirstName() + " "
                        + user.getLastName());
                return row;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CallLogListActivity.this, CallLogDetailActivity.class);
                // The extra's key is the User class's canonical name, so the detail screen must
                // read the user under that same key.
                intent.putExtra(User.class.getCanonicalName(), mAdapter.getItem(position));
                startActivity(intent);
            }
        });
    }

    /**
     * The list is read again each time, as the detail screen may have deleted a user. The contacts
     * are looked up off the UI thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new AsyncTask<Void, Void, ArrayList<User>>() {
            @Override
            protected ArrayList<User> doInBackground(Void... params) {
                // Runs on a background thread, so the database is not read on the UI thread.
                return SayWhatApp.getInstance().getCallLogsDb().getUserLastAction();
            }

            @Override
            protected void onPostExecute(ArrayList<User> users) {
                // Runs on the UI thread. The adapter is cleared first so that users reloaded on
                // each resume are not added twice; by default each add also tells the list that
                // its data changed.
                mAdapter.clear();
                for (User user : users) {
                    mAdapter.add(user);
                }
            }
        }.execute();
    }
}
