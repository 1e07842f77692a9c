/*
 * Sets up process-wide state when the application starts. Multidex is installed before anything
 * else runs, then the bundled SQLite database is copied into place if its file is absent, and one
 * writable handle is kept in the static database field. deleteForLogout uses that shared handle to
 * remove one user's rows from twelve tables, so it can only run after onCreate has set database;
 * before that the field is null.
 */
package com.cytalor.analyp.utilis;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.multidex.MultiDex;

import com.onesignal.OneSignal;

public class App extends Application {

  public  static ProgressDialog progressDialog;
  public static SQLiteDatabase database;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DatabaseManager manager = new DatabaseManager(App.this);
        manager.createDatabase();
        manager.openDatabase();
        database = manager.getWritableDatabase();

        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

    }

    public static void deleteForLogout(String userid) {
        Object[] args = new Object[]{userid};
        database.execSQL("DELETE FROM posts WHERE owner_id=?", args);
        database.execSQL("DELETE FROM likers WHERE owner_id=?", args);
        database.execSQL("DELETE FROM stories WHERE owner_id=?", args);
        // The accounts table keys its rows by user_id, while every other table here uses owner_id.
        database.execSQL("DELETE FROM accounts WHERE user_id=?", args);
        database.execSQL("DELETE FROM visitors WHERE owner_id=?", args);
        database.execSQL("DELETE FROM blockers WHERE owner_id=?", args);
        database.execSQL("DELETE FROM followers WHERE owner_id=?", args);
        database.execSQL("DELETE FROM followings WHERE owner_id=?", args);
        database.execSQL("DELETE FROM lost_earned WHERE owner_id=?", args);
        database.execSQL("DELETE FROM story_viewers WHERE owner_id=?", args);
        database.execSQL("DELETE FROM first_followers WHERE owner_id=?", args);
        database.execSQL("DELETE FROM first_followings WHERE owner_id=?", args);
    }
}
