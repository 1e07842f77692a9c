/*
 * Shows the stored user's followers who are not among that user's followings. onCreateView builds
 * the adapter over the shared list, sets the title and back control, then calls getFansFromDB,
 * which runs one synchronous query, fills the list and calls finishAnalyze. The empty-state views
 * replace the list only when no row was read.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cytalor.analyp.ActivityMain;
import com.cytalor.analyp.R;
import com.cytalor.analyp.adapters.AdapterUsers;
import com.cytalor.analyp.model.ModelUsers;
import com.cytalor.analyp.utilis.App;
import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;

import java.util.ArrayList;

public class FragFans extends Fragment {

    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();

    /**
     * Backed by modelUsersArrayList, so rows added to that list appear after notifyDataSetChanged.
     */
    private AdapterUsers adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_layout, container, false);

        ListView listView = view.findViewById(R.id.listview);
        adapter = new AdapterUsers(modelUsersArrayList, requireContext());
        // The final list field survives a rebuilt view on the same instance; clearing it drops the
        // earlier run's rows before the new query adds them again.
        if (modelUsersArrayList.size() != 0) {
            modelUsersArrayList.clear();
            adapter.clear();
        }

        TextView fragTitle = view.findViewById(R.id.fragTitle);
        fragTitle.setText(getString(R.string.title_fans));

        View fragBack = view.findViewById(R.id.fragBack);
        // The back control casts the context to ActivityMain, so the fragment must be hosted by
        // that activity.
        fragBack.setOnClickListener(v -> ((ActivityMain) requireContext()).fragmentClose());
        listView.setAdapter(adapter);

        getFansFromDB(view, requireContext());

        return view;
    }


    private void getFansFromDB(View view, Context context) {
        try {
            // String.valueOf turns a null stored id into the text "null", so the query receives a
            // string bind argument either way.
            String userId = String.valueOf(SharedManager.getInstance(context).getString(PrefabKey.keyUserId));
            // The id is bound twice, once per owner_id placeholder, so both sides belong to the
            // same account. Example: followers a, b, c and followings b give a and c. IS NOT NULL
            // keeps a NULL username in followings from making NOT IN match nothing.
            Cursor cursor = App.database.rawQuery("SELECT * FROM followers WHERE owner_id=? AND username NOT IN(SELECT username FROM followings WHERE owner_id=? AND username IS NOT NULL) ", new String[]{userId, userId});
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
            // One notification after the whole loop redraws the list once.
            adapter.notifyDataSetChanged();
        } catch (SQLiteException e) {
            // The error is only logged; finishAnalyze still runs below, so a failed query with no
            // rows read ends in the empty state.
            e.printStackTrace();
        }
        finishAnalyze(view, context);
    }

    private void finishAnalyze(View view, Context context) {
        // With at least one row the list stays visible and nothing here changes.
        if (modelUsersArrayList.size() == 0) {
            RelativeLayout fragLayout = view.findViewById(R.id.fragLayout);
            TextView nodata = view.findViewById(R.id.nodata);
            Button goback = view.findViewById(R.id.goback);

            String nothing = context.getString(R.string.fans_nothing);
            nodata.setText(nothing);

            fragLayout.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            goback.setVisibility(View.VISIBLE);
            goback.setOnClickListener(v -> ((ActivityMain) context).fragmentClose());
        }
    }

}
