/*
 * Robolectric tests of app-wide helpers that share App.database and the default preferences. They
 * check that the database opened at start has every table and keeps its rows when createDatabase
 * runs again, that the custom toasts build from their layout, that JsonProfile hands out one
 * cached instance and user, that the TimeManager day lists have their fixed layout, that
 * GraphLikes survives a parcel round trip, and that SharedManager defaults and clearing behave as
 * expected.
 */
package com.cytalor.analyp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cytalor.analyp.listeners.CustomToast;
import com.cytalor.analyp.listeners.JsonProfile;
import com.cytalor.analyp.model.GraphLikes;
import com.cytalor.analyp.utilis.App;
import com.cytalor.analyp.utilis.DatabaseManager;
import com.cytalor.analyp.utilis.SharedManager;
import com.cytalor.analyp.utilis.TimeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartOpensTheCopiedDatabaseWithAllTables() {
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table. containsAll is used so that extra tables do not fail
        // the test.
        Cursor cursor = App.database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        assertTrue(tables.containsAll(Arrays.asList("accounts", "posts", "likers", "stories", "visitors", "blockers",
                "followers", "followings", "lost_earned", "story_viewers", "first_followers", "first_followings")));

        // A second start keeps the copied file and its rows.
        App.database.execSQL("INSERT INTO accounts (user_id) VALUES('1')");
        // A fresh manager calling createDatabase must not copy the file over again: the row
        // inserted just before is still there, so the count stays 1.
        DatabaseManager manager = new DatabaseManager(RuntimeEnvironment.getApplication());
        manager.createDatabase();
        assertEquals(1, manager.getReadableDatabase().rawQuery("SELECT * FROM accounts", null).getCount());
    }

    @Test
    public void customToastsBuildFromTheirLayout() {
        Application app = RuntimeEnvironment.getApplication();
        // The error toast shows its text, hides imgTail and lasts Toast.LENGTH_LONG.
        Toast error = CustomToast.error(app, "failed");
        View view = error.getView();
        assertEquals("failed", ((TextView) view.findViewById(R.id.tvToastMsg)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.imgTail).getVisibility());
        assertEquals(Toast.LENGTH_LONG, error.getDuration());

        // With null text and icon, the message and icon views are hidden, while the final true
        // leaves imgTail visible.
        Toast bare = CustomToast.makeText(app, null, null, null, null, null, true);
        assertEquals(View.GONE, bare.getView().findViewById(R.id.tvToastMsg).getVisibility());
        assertEquals(View.GONE, bare.getView().findViewById(R.id.imgIcon).getVisibility());
        assertEquals(View.VISIBLE, bare.getView().findViewById(R.id.imgTail).getVisibility());

        // show() is checked through the latest toast recorded by ShadowToast, because Builder
        // returns no Toast here.
        new CustomToast.Builder(app).setText("built").show();
        assertEquals("built", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvToastMsg)).getText().toString());
    }

    @Test
    public void jsonProfileHoldsOneStoredUser() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty JSON object stored under "otherdatas" is enough for getSelf_user to return a
        // non-null user. Repeated getInstance and getSelf_user calls return the very same objects.
        app.getSharedPreferences("JsonProfile", 0).edit().putString("otherdatas", "{}").commit();
        JsonProfile profile = JsonProfile.getInstance(app);
        assertNotNull(profile.getSelf_user());
        assertSame(profile, JsonProfile.getInstance(app));
        assertSame(profile.getSelf_user(), profile.getSelf_user());
    }

    @Test
    public void helpersWorkAsTheirCommentsSay() {
        // lastDayAmount(10) yields 9 entries: index 0 is 0, index 1 is today, index 2 is
        // yesterday's day of the month, and index 8 is 0 again. With an argument of 1 the list is
        // empty.
        List<Integer> days = TimeManager.lastDayAmount(10);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals(9, days.size());
        assertEquals(Integer.valueOf(0), days.get(0));
        assertEquals(Integer.valueOf(TimeManager.getTodayInt()), days.get(1));
        assertEquals(Integer.valueOf(yesterday.get(Calendar.DATE)), days.get(2));
        assertEquals(Integer.valueOf(0), days.get(8));
        assertTrue(TimeManager.lastDayAmount(1).isEmpty());
        // lastDateAmount uses the same layout: index 1 is today's string and index 8 is "".
        assertEquals(TimeManager.getToday(), TimeManager.lastDateAmount(10).get(1));
        assertEquals("", TimeManager.lastDateAmount(10).get(8));
        assertEquals(yesterday.get(Calendar.DATE), TimeManager.getYesterdayInt());

        Parcel in = Parcel.obtain();
        for (String field : new String[]{"ada", "pic", "Ada Byron", "1001"}) {
            in.writeString(field);
        }
        // The parcel is rewound after writing; without this, createFromParcel would read from the
        // end and get nothing.
        in.setDataPosition(0);
        GraphLikes likes = GraphLikes.CREATOR.createFromParcel(in);
        assertEquals("ada", likes.getUsername());
        Parcel out = Parcel.obtain();
        // Writing the object back must emit the four strings in the same order they were read.
        likes.writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals("ada", out.readString());
        assertEquals("pic", out.readString());
        assertEquals("Ada Byron", out.readString());
        assertEquals("1001", out.readString());

        SharedManager prefs = SharedManager.getInstance(RuntimeEnvironment.getApplication());
        prefs.setContext(RuntimeEnvironment.getApplication());
        // A missing key reads as "" or 0L, and cleanPreferences brings a stored int back to 0.
        assertEquals("", prefs.getString("missing"));
        assertEquals(0L, prefs.getLong("missing"));
        prefs.setInt("count", 3);
        assertEquals(3, prefs.getInt("count"));
        prefs.cleanPreferences();
        assertEquals(0, prefs.getInt("count"));
    }
}
