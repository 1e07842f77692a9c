/*
 * Shows the stored user's lost_earned rows whose type is 'newFollowers'. onCreateView empties the
 * shared list, builds the adapter, title and back control, then getDataFromDB reads the rows
 * synchronously into the list and calls finishAnalyze. finishAnalyze always hides the loading bar
 * and shows the empty-state views only when no row was read.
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

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import com.cytalor.analyp.ActivityMain;
import com.cytalor.analyp.R;
import com.cytalor.analyp.adapters.AdapterUsers;
import com.cytalor.analyp.model.ModelUsers;
import com.cytalor.analyp.utilis.App;
import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;

import java.util.ArrayList;

public class FragNewFolls extends Fragment {

    /**
     * Hidden in finishAnalyze on every outcome once the query has been read.
     */
    private ContentLoadingProgressBar contentLoadingProgressBar;
    private final ArrayList<ModelUsers> modelUsersArrayList = new ArrayList<>();
    private AdapterUsers adapterUsers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frame_layout, container, false);

        ListView listView = view.findViewById(R.id.listview);
        contentLoadingProgressBar = view.findViewById(R.id.contentLoadingProgressBar);
        // A view rebuilt on this same instance starts again from an empty list.
        modelUsersArrayList.clear();
        adapterUsers = new AdapterUsers(modelUsersArrayList, requireContext());

        TextView fragTitle = view.findViewById(R.id.fragTitle);
        fragTitle.setText(getString(R.string.title_newfolls));

        View fragBack = view.findViewById(R.id.fragBack);
        fragBack.setOnClickListener(v -> ((ActivityMain) requireContext()).fragmentClose());

        listView.setAdapter(adapterUsers);

        getDataFromDB(view, requireContext());

        return view;
    }

    private void getDataFromDB(View view, Context context) {
        // String.valueOf turns a null stored id into the text "null" instead of passing null as a
        // bind argument.
        String userId = String.valueOf(SharedManager.getInstance(context).getString(PrefabKey.keyUserId));
        // The type filter is a literal in the query. This table names its picture column
        // profile_pic, and no fullname is read, so that field keeps its default.
        Cursor cursor = App.database.rawQuery("SELECT * FROM lost_earned WHERE owner_id=? AND type='newFollowers'", new String[]{userId});
        // With no rows the loop is skipped and finishAnalyze shows the empty state.
        if (cursor.getCount() != 0) {
            while (cursor.moveToNext()) {
                ModelUsers m = new ModelUsers();
                m.id = cursor.getInt(cursor.getColumnIndex("id"));
                m.userid = cursor.getString(cursor.getColumnIndex("userid"));
                m.username = cursor.getString(cursor.getColumnIndex("username"));
                m.profile_pic_url = cursor.getString(cursor.getColumnIndex("profile_pic"));
                modelUsersArrayList.add(m);
                // Notified inside the loop, so the adapter is told of each row as it is added.
                adapterUsers.notifyDataSetChanged();
            }
        }
        cursor.close();
        finishAnalyze(view, context);
    }

    private void finishAnalyze(View view, Context context) {
        // The bar is hidden before the size check so it disappears whether rows were found or not.
        contentLoadingProgressBar.setVisibility(View.GONE);
        if (modelUsersArrayList.size() == 0) {
            RelativeLayout fragLayout = view.findViewById(R.id.fragLayout);
            TextView nodata = view.findViewById(R.id.nodata);
            Button goback = view.findViewById(R.id.goback);

            // Uses the generic empty message rather than one specific to this list.
            nodata.setText(context.getString(R.string.nothing_default));

            fragLayout.setVisibility(View.GONE);
            nodata.setVisibility(View.VISIBLE);
            goback.setVisibility(View.VISIBLE);
            goback.setOnClickListener(v -> ((ActivityMain) context).fragmentClose());
        }
    }


}
