/*
 * Lists users from the first_followers table who no longer appear in followers and for whom a
 * per-user status lookup reports "blocking" as true. onCreateView gets the request singleton,
 * builds the adapter over the shared list and calls getBlockersFromDb, which reads the candidate
 * rows and starts one asynchronous checkFriendship lookup per row. Each answer, failure or thrown
 * error adds a matching user to the list and lowers the pending counter. finishAnalyze runs when
 * that counter reaches zero, or directly when the query returns no rows or fails, and shows the
 * empty state if no user was added.
 */
package com.cytalor.analyp.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cytalor.analyp.ActivityMain;
import com.cytalor.analyp.R;
import com.cytalor.analyp.adapters.AdapterUsers;
import com.cytalor.analyp.listeners.JsonException;
import com.cytalor.analyp.model.ModelUsers;
import com.cytalor.analyp.reqapi.RequestInstance;
import com.cytalor.analyp.utilis.App;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FragBlkrs extends Fragment {

    /**
     * Backed by modelUsersArrayList itself, so a user added to that list shows up once
     * notifyDataSetChanged is called.
     */
    AdapterUsers adapter;
    private RequestInstance instance;
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();
    // Lookups that have not answered yet. The result is shown once the last one is in.
    private int pending;

    public FragBlkrs() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frame_layout, container, false);

        // The request singleton must be set before getBlockersFromDb runs, because checkFriendship
        // uses it for every row.
        instance = RequestInstance.getInstance(requireActivity());

        ListView listView = view.findViewById(R.id.listview);
        adapter = new AdapterUsers(modelUsersArrayList, requireContext());
        // The list is a final field, so if the view is rebuilt on the same fragment instance it
        // still holds the previous run's users; emptying it here keeps them from appearing twice.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adapter.clear();
        }

        TextView fragTitle = view.findViewById(R.id.fragTitle);
        fragTitle.setText(getString(R.string.title_blockers));

        listView.setAdapter(adapter);

        getBlockersFromDb(view, requireContext());

        return view;
    }

    private void getBlockersFromDb(View view, Context context) {
        try {
            // Candidates are first_followers rows whose username is absent from followers. The IS
            // NOT NULL in the subquery matters because SQL's NOT IN against a set that contains
            // NULL matches no rows at all.
            Cursor cursor = App.database.rawQuery("SELECT * FROM first_followers WHERE username NOT IN(SELECT username FROM followers WHERE username IS NOT NULL)", null);
            // With zero candidates no callback will ever fire, so finishAnalyze has to be called
            // here or the empty state would never appear.
            if (cursor.getCount() <= 0) {
                finishAnalyze(view, context);
            } else {
                // The counter is set to the full row count before the first lookup is sent.
                // Example: 3 rows give pending 3, and whichever of the three answers arrives last
                // takes it to 0 and triggers finishAnalyze.
                pending = cursor.getCount();
                while (cursor.moveToNext()) {
                    // Each column is copied into a local that the callback captures, so the
                    // callback does not need the cursor, which is closed right after this loop.
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String userid = cursor.getString(cursor.getColumnIndex("userid"));
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                    String profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));

                    checkFriendship(id, userid, username, fullname, profile_pic_url, view, context);
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            finishAnalyze(view, context);
        }
    }

    private void checkFriendship(int id, String userid, String username, String fullname, String profile_pic_url, View view, Context context) {

        try {
            instance.friendStatusViaApi(userid, new RequestInstance.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject jsonObject) {
                    try {
                        // getBoolean throws JSONException when the key is missing or not a
                        // boolean; that row is then skipped but still counted below.
                        boolean blocked_by = jsonObject.getBoolean("blocking");
                        if (blocked_by) {
                            ModelUsers m = new ModelUsers();
                            m.id = id;
                            m.userid = userid;
                            m.username = username;
                            m.fullname = fullname;
                            m.profile_pic_url = profile_pic_url;

                            modelUsersArrayList.add(m);
                            // Notifying per match lets the list grow on screen as answers arrive
                            // rather than all at once.
                            adapter.notifyDataSetChanged();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Every response counts, whether or not it matched, and the last one decides
                    // whether the empty state shows.
                    if (--pending == 0) finishAnalyze(view, context);
                }

                @Override
                public void OnFailure(int i, Throwable throwable, JSONObject jsonObject) {
                    // A failed lookup must count as well, otherwise one failure would keep pending
                    // above zero and finishAnalyze would never run.
                    if (--pending == 0) finishAnalyze(view, context);
                }
            });
        } catch (JsonException e) {
            e.printStackTrace();
            if (--pending == 0) finishAnalyze(view, context);
        }
    }

    /**
     * Shows the empty-state views only when the list is empty. With entries it does nothing.
     */
    private void finishAnalyze(View view, Context context) {
        if (modelUsersArrayList.size() == 0) {
            RelativeLayout fragLayout = view.findViewById(R.id.fragLayout);
            TextView nodata = view.findViewById(R.id.nodata);
            Button goback = view.findViewById(R.id.goback);

            String nothing = context.getString(R.string.blockers_nothing);
            nodata.setText(nothing);

            fragLayout.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            goback.setVisibility(View.VISIBLE);
            // The context must be an ActivityMain; any other host makes this click throw
            // ClassCastException.
            goback.setOnClickListener(v -> ((ActivityMain) context).fragmentClose());
        }
    }
}
