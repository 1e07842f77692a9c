/*
 * Fetches the viewers of the signed-in user's own story items, counts how many items each viewer
 * saw, rewrites that user's rows in the visitors table, and then reads the rows back, most views
 * first, into the list adapter. onCreateView builds the adapter over modelUsersArrayList and
 * starts the request. Success, a failed request and a JsonException each end in getVisitorsFromDb,
 * so the list shows whatever the table holds even when no fresh answer arrives. finishAnalyze runs
 * after that single read and swaps in the empty-state views when no row came back. The user id
 * stored under keyUserId scopes both the delete and the select.
 */
package com.cytalor.analyp.fragments;

import android.content.Context;
import android.database.Cursor;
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
import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the accounts that viewed the stored user's own current story items, most views first.
 * Each answer replaces the owner's rows in visitors, and the list is read back from there.
 */
public class FragVistrs extends Fragment {

    AdapterUsers adapter;
    private RequestInstance instance;
    /**
     * Lives with the fragment instance rather than its view, so it can still hold the last load
     * when onCreateView runs again; getVisitorsFromDb only appends to it.
     */
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();

    public FragVistrs() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_layout, container, false);

        // The same shared RequestInstance, built on the application context, serves every caller.
        instance = RequestInstance.getInstance(requireActivity());

        ListView listView = view.findViewById(R.id.listview);
        adapter = new AdapterUsers(modelUsersArrayList, requireContext());
        // The adapter wraps this same list, so both are cleared together when the view is rebuilt
        // on a fragment instance that still holds old rows.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adapter.clear();
        }

        TextView fragTitle = view.findViewById(R.id.fragTitle);
        fragTitle.setText(getString(R.string.title_visitors));

        View fragBack = view.findViewById(R.id.fragBack);
        // The host must be ActivityMain; with any other activity this cast fails when the button
        // is clicked.
        fragBack.setOnClickListener(v -> ((ActivityMain) requireContext()).fragmentClose());
        listView.setAdapter(adapter);

        // Started after setAdapter, so the rows appended later appear once getVisitorsFromDb
        // notifies the adapter.
        getVisitorsViaApi(view, requireContext());

        return view;
    }

    private void getVisitorsViaApi(View view, Context context) {
        try {
            // RequestInstance calls these callbacks on the thread that sent the request, which is
            // the UI thread here, so they may touch views directly.
            instance.getStoryViewersViaApi(new RequestInstance.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject jsonObject) {
                    try {
                        // If "items" is missing, or an item lacks "viewers" or "pk", the exception
                        // comes from the tally loop before the DELETE, so the table keeps its old
                        // rows and those are shown.
                        saveVisitors(jsonObject.getJSONArray("items"), context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getVisitorsFromDb(view, context);
                }

                @Override
                public void OnFailure(int i, Throwable throwable, JSONObject jsonObject) {
                    // The rows kept from the last answer are shown instead.
                    getVisitorsFromDb(view, context);
                }
            });
        } catch (JsonException e) {
            // need() throws this when no user id is stored. No request goes out, and the stored
            // rows are still read so the screen does not stay blank.
            e.printStackTrace();
            getVisitorsFromDb(view, context);
        }
    }

    /**
     * Counts for each viewer how many of the items it viewed, then replaces the owner's rows.
     */
    private void saveVisitors(JSONArray items, Context context) throws JSONException {
        // Insertion-ordered maps keyed by pk. A viewer seen on several items keeps the JSON object
        // from its last appearance, and its count grows by one per item. Example: item A has
        // viewers x and y, item B has x, giving x=2 and y=1.
        Map<String, JSONObject> viewers = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONArray itemViewers = items.getJSONObject(i).getJSONArray("viewers");
            for (int j = 0; j < itemViewers.length(); j++) {
                JSONObject viewer = itemViewers.getJSONObject(j);
                String pk = viewer.getString("pk");
                viewers.put(pk, viewer);
                counts.put(pk, counts.containsKey(pk) ? counts.get(pk) + 1 : 1);
            }
        }

        // Deleting this owner's rows before inserting drops viewers who are absent from the new
        // answer, while rows of other accounts in the same table stay untouched.
        String userId = SharedManager.getInstance(context).getString(PrefabKey.keyUserId);
        App.database.execSQL("DELETE FROM visitors WHERE owner_id=?", new Object[]{userId});
        for (Map.Entry<String, JSONObject> viewer : viewers.entrySet()) {
            JSONObject user = viewer.getValue();
            // The tally from counts becomes viewercount, which the read-back sorts on.
            App.database.execSQL("INSERT INTO visitors (userid, username, fullname, profile_pic_url, viewercount, owner_id) VALUES(?,?,?,?,?,?)",
                    new Object[]{viewer.getKey(), user.getString("username"), user.getString("full_name"),
                            user.getString("profile_pic_url"), counts.get(viewer.getKey()), userId});
        }
    }

    private void getVisitorsFromDb(View view, Context context) {
        String userId = SharedManager.getInstance(context).getString(PrefabKey.keyUserId);
        // Sorted by viewercount descending; rows with equal counts come back in whatever order
        // SQLite returns them.
        Cursor cursor = App.database.rawQuery("SELECT * FROM visitors WHERE owner_id=? ORDER BY viewercount DESC", new String[]{userId});
        while (cursor.moveToNext()) {
            ModelUsers m = new ModelUsers();
            m.id = cursor.getInt(cursor.getColumnIndex("id"));
            m.userid = cursor.getString(cursor.getColumnIndex("userid"));
            m.username = cursor.getString(cursor.getColumnIndex("username"));
            m.fullname = cursor.getString(cursor.getColumnIndex("fullname"));
            m.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
            // Read as a string even though the insert stored an integer count.
            m.viewercount = cursor.getString(cursor.getColumnIndex("viewercount"));
            modelUsersArrayList.add(m);
        }
        cursor.close();
        // A single notify after the whole cursor has been read, so the adapter redraws once.
        adapter.notifyDataSetChanged();
        finishAnalyze(view, context);
    }

    /**
     * Shows the empty-state views only when the list is empty.
     */
    private void finishAnalyze(View view, Context context) {
        // Only the empty case changes anything: the list layout is hidden and the nothing-found
        // text and back button appear.
        if (modelUsersArrayList.size() == 0) {
            RelativeLayout fragLayout = view.findViewById(R.id.fragLayout);
            TextView nodata = view.findViewById(R.id.nodata);
            Button goback = view.findViewById(R.id.goback);

            nodata.setText(context.getString(R.string.visitors_nothing));

            fragLayout.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            goback.setVisibility(View.VISIBLE);
            goback.setOnClickListener(v -> ((ActivityMain) context).fragmentClose());
        }
    }
}
