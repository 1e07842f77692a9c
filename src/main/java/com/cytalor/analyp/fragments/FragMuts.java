/*
 * Shows accounts that the stored user both follows and is followed by, found by joining followings
 * and followers on username. onCreateView prepares the adapter over the shared list, title and
 * back control, then getMutualsFromDB runs the join synchronously, fills the list and calls
 * finishAnalyze. finishAnalyze swaps in the empty-state views only when no row came back.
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
import com.cytalor.analyp.model.ModelUsers;
import com.cytalor.analyp.utilis.App;
import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;

import java.util.ArrayList;

public class FragMuts extends Fragment {

    /**
     * Final field shared with the adapter; rows added to it are what the list shows.
     */
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();

    private AdapterUsers adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frame_layout, container, false);

        ListView listView = view.findViewById(R.id.listview);
        adapter = new AdapterUsers(modelUsersArrayList, requireContext());
        // Clearing drops rows left from an earlier view on the same instance so they are not
        // listed twice.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adapter.clear();
        }

        TextView fragTitle = view.findViewById(R.id.fragTitle);
        fragTitle.setText(getString(R.string.title_mutual));

        View fragBack = view.findViewById(R.id.fragBack);
        // The host must be ActivityMain, or the cast in this click fails.
        fragBack.setOnClickListener(v -> ((ActivityMain) requireContext()).fragmentClose());
        listView.setAdapter(adapter);

        getMutualsFromDB(view, requireContext());

        return view;
    }

    private void getMutualsFromDB(View view, Context context) {
        try {
            String userId = String.valueOf(SharedManager.getInstance(context).getString(PrefabKey.keyUserId));
            // Each following row is paired with every follower row of the same username, both
            // filtered to the same owner id. A username present once in each table gives one row;
            // duplicates in either table multiply the rows.
            Cursor cursor = App.database.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username WHERE followings.owner_id=?" +
                    " AND followers.owner_id=? ", new String[]{userId, userId});

            while (cursor.moveToNext()) {
                ModelUsers m = new ModelUsers();
                // Both tables supply columns with these same names, so each value is read from one
                // of the two same-named columns that the cursor resolves.
                m.id = cursor.getInt(cursor.getColumnIndex("id"));
                m.userid = cursor.getString(cursor.getColumnIndex("userid"));
                m.username = cursor.getString(cursor.getColumnIndex("username"));
                m.fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                m.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                modelUsersArrayList.add(m);
            }
            cursor.close();
            adapter.notifyDataSetChanged();
            // finishAnalyze is called on both the success and the error path, so the empty state
            // appears whenever the list ends up empty.
            finishAnalyze(view, context);

        } catch (SQLiteException e) {
            e.printStackTrace();
            finishAnalyze(view, context);
        }
    }

    private void finishAnalyze(View view, Context context) {
        if (modelUsersArrayList.size() == 0) {
            RelativeLayout fragLayout = view.findViewById(R.id.fragLayout);
            TextView nodata = view.findViewById(R.id.nodata);
            Button goback = view.findViewById(R.id.goback);

            // Only the message text differs between these list fragments' empty states.
            String nothing = context.getString(R.string.mutuals_nothing);
            nodata.setText(nothing);

            fragLayout.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            goback.setVisibility(View.VISIBLE);
            goback.setOnClickListener(v -> ((ActivityMain) context).fragmentClose());
        }
    }
}
