/*
 * Shows accounts the stored user follows that do not follow back. onCreateView prepares the
 * adapter over the shared list, title and back control, then getDataFromSqlite runs one
 * synchronous query on followings minus followers for the stored id. It fills the list and calls
 * finishAnalyze, which replaces the list with the empty-state views only when no row was read.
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

public class FragUnfs extends Fragment {

    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();
    /**
     * Built over modelUsersArrayList, so rows added to that list appear after
     * notifyDataSetChanged.
     */
    private AdapterUsers adapter;

    public FragUnfs() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.frame_layout, container, false);

        ListView listView = view.findViewById(R.id.listview);
        adapter = new AdapterUsers(modelUsersArrayList, requireContext());
        // Clearing removes rows kept by the final list from an earlier view on the same instance.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adapter.clear();
        }

        TextView fragTitle = view.findViewById(R.id.fragTitle);
        fragTitle.setText(getString(R.string.title_unfollowers));

        View fragBack = view.findViewById(R.id.fragBack);
        // The back control only works when the host is ActivityMain.
        fragBack.setOnClickListener(v -> ((ActivityMain) requireContext()).fragmentClose());

        listView.setAdapter(adapter);

        getDataFromSqlite(view, requireContext());

        return view;
    }


    private void getDataFromSqlite(View view, Context context) {
        try {
            // String.valueOf turns a null stored id into the text "null" before it is bound.
            String userId = String.valueOf(SharedManager.getInstance(context).getString(PrefabKey.keyUserId));
            // Both placeholders receive the same id, so only this account's followings and
            // followers are compared. Example: followings a, b, c and followers b give a and c. IS
            // NOT NULL stops one NULL username in followers from making NOT IN exclude every row.
            Cursor cursor = App.database.rawQuery("SELECT * FROM followings WHERE owner_id=? " +
                    "AND username NOT IN" +
                    "(SELECT username FROM followers WHERE owner_id=? " +
                    "AND username IS NOT NULL)", new String[]{userId, userId});

            while (cursor.moveToNext()) {
                ModelUsers m = new ModelUsers();
                m.id = cursor.getInt(cursor.getColumnIndex("id"));
                m.userid = cursor.getString(cursor.getColumnIndex("userid"));
                m.username = cursor.getString(cursor.getColumnIndex("username"));
                m.fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                m.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic_url"));
                modelUsersArrayList.add(m);
            }
            cursor.close();
            // The adapter is notified once, after all rows are in the list.
            adapter.notifyDataSetChanged();
        } catch (SQLiteException e) {
            // The error is only logged; the call below still runs, so a failed query with nothing
            // read shows the empty state.
            e.printStackTrace();
        }
        finishAnalyze(view, context);
    }

    private void finishAnalyze(View view, Context context) {
        // When at least one row was read the list view stays as it is.
        if (modelUsersArrayList.size() == 0) {
            RelativeLayout fragLayout = view.findViewById(R.id.fragLayout);
            TextView nodata = view.findViewById(R.id.nodata);
            Button goback = view.findViewById(R.id.goback);

            String nothing = context.getString(R.string.unfollowers_nothing);
            nodata.setText(nothing);

            fragLayout.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            goback.setVisibility(View.VISIBLE);
            goback.setOnClickListener(v -> ((ActivityMain) context).fragmentClose());
        }
    }
}
