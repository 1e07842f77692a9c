/*
 * Runs the main screen of a follower analysis. On start it checks premium status with a remote
 * server, loads the signed-in user's profile and story tray, and uses saved timestamps to decide
 * whether to run a fresh analysis. An analysis pages through followers and then followings through
 * RequestInstance callbacks, writing each page into SQLite tables keyed by owner_id. It then
 * derives new followers by comparing against a first-load snapshot and ends in stopAnalyze, which
 * records timestamps and fills the count labels through setCounts. The SharedManager flag
 * keyIsReloading is set by prepareAnalyze and cleared by stopAnalyze or analyzeError, and the menu
 * entries, pull-to-refresh and the confirmed logout all check it first. Menu entries place
 * fragments in a frame that hides the swipe area until back or fragmentClose restores it.
 */
package com.cytalor.analyp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.cytalor.analyp.adapters.AdapterStories;
import com.cytalor.analyp.fragments.FragBlkrs;
import com.cytalor.analyp.fragments.FragFans;
import com.cytalor.analyp.fragments.FragMuts;
import com.cytalor.analyp.fragments.FragNewFolls;
import com.cytalor.analyp.fragments.FragUnfs;
import com.cytalor.analyp.fragments.FragVistrs;
import com.cytalor.analyp.listeners.CustomToast;
import com.cytalor.analyp.listeners.JsonException;
import com.cytalor.analyp.model.ModelStories;
import com.cytalor.analyp.reqapi.RequestInstance;
import com.cytalor.analyp.utilis.App;
import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends AppCompatActivity {
    /**
     * Backing list for the story adapter; the adapter receives this same instance in onCreate, so
     * getStories only appends to it and calls notifyDataSetChanged to show the new entries.
     */
    private ArrayList<ModelStories> modelStoriesArrayList;
    /**
     * Built once in onCreate over modelStoriesArrayList; package-private, unlike the other fields.
     */
    AdapterStories adapterStories;
    // API Property
    private RequestInstance instance;

    // @ Parts
    private LinearLayout linearLayout;
    /**
     * Holds the fragment opened from a menu entry; its visibility decides whether back closes a
     * fragment or leaves the activity. The linearLayout above is the analyzing progress panel,
     * shown by prepareAnalyze and hidden by stopAnalyze or analyzeError.
     */
    private FrameLayout frameLayout;
    /**
     * Label tied to the story list: getStories shows it only when at least one story entry was
     * parsed.
     */
    private TextView watchSecretly;
    /**
     * Pull-to-refresh area; it is hidden while a fragment is open and shown again by
     * fragmentClose.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // API Property
        instance = RequestInstance.getInstance(this);

        // Parts
        linearLayout = findViewById(R.id.analyzing_layout);
        frameLayout = findViewById(R.id.fg_layout_mn);
        watchSecretly = findViewById(R.id.mainWatchScrtly);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);

        modelStoriesArrayList = new ArrayList<>();
        adapterStories = new AdapterStories(this, modelStoriesArrayList);

        recyclerView = findViewById(R.id.mainRecycler);
        // Stories scroll sideways in normal order (the last flag is reverseLayout = false).
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Adds a fixed gap after each story item; see StorySpacing.
        recyclerView.addItemDecoration(new StorySpacing());
        // Tells RecyclerView that adapter changes do not resize the list view itself, so it can
        // skip re-measuring on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapterStories);

        // purchasedControl answers asynchronously, so keyIfPre may still hold its earlier stored
        // value when a menu click is handled shortly after start. userInformations also starts
        // getStories.
        purchasedControl();
        userInformations();

        // Update Control
        long diffInMillis = System.currentTimeMillis() - SharedManager.getInstance(this).getLong(PrefabKey.keyLastReloadTime);
        // toHours truncates, so a gap of 6 h 59 min gives 6 and fails the "> 6" test, while 7 h 5
        // min gives 7 and passes.
        long diffHours = TimeUnit.MILLISECONDS.toHours(diffInMillis);

        // A stored reload time of zero always starts an analysis. Otherwise it runs if more than
        // six whole hours have passed, or if keyShouldReload is still true (read with default
        // true). prepareAnalyze sets keyShouldReload to false only after its network check passes.
        if (0 != SharedManager.getInstance(this).getLong(PrefabKey.keyLastReloadTime)) {
            if (diffHours > 6) {
                prepareAnalyze();
            } else {
                if (SharedManager.getInstance(this).getBoolean(PrefabKey.keyShouldReload, true)) {
                    prepareAnalyze();
                }
            }
        } else {
            prepareAnalyze();
        }

        // A pull starts a new analysis only when none is running; otherwise the spinner is
        // switched off at once and a wait message is shown.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (!SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyIsReloading, false)) {
                prepareAnalyze();
            } else {
                CustomToast.info(ActivityMain.this, getString(R.string.progress_pleasewait)).show();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The visitors screen needs keyIfPre. Without it, ActivityPre opens and this activity
        // finishes, so it is no longer on the back stack.
        findViewById(R.id.lineProfileStalk).setOnClickListener(view -> {
            if (!SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyIsReloading, false)) {
                if (SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyIfPre, false)) {
                    loadFragment(new FragVistrs());
                } else {
                    startActivity(new Intent(ActivityMain.this, ActivityPre.class));
                    finish();
                }
            } else {
                CustomToast.info(ActivityMain.this, getString(R.string.its_updating)).show();
            }
        });

        // Each menu entry refuses to open while keyIsReloading is true, because prepareAnalyze has
        // deleted the owner's followers and followings rows and they are still being refilled.
        findViewById(R.id.mainMenuNewFolls).setOnClickListener(view -> {
            if (!SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyIsReloading, false)) {
                loadFragment(new FragNewFolls());
            } else {
                CustomToast.info(ActivityMain.this, getString(R.string.its_updating)).show();
            }
        });

        findViewById(R.id.mainMenuUnfollowers).setOnClickListener(view -> {
            if (!SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyIsReloading, false)) {
                loadFragment(new FragUnfs());
            } else {
                CustomToast.info(ActivityMain.this, getString(R.string.its_updating)).show();
            }
        });

        findViewById(R.id.mainMenuFan).setOnClickListener(view -> {
            if (!SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyIsReloading, false)) {
                loadFragment(new FragFans());
            } else {
                CustomToast.info(ActivityMain.this, getString(R.string.its_updating)).show();
            }
        });

        findViewById(R.id.mainMenuMutual).setOnClickListener(view -> {
            if (!SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyIsReloading, false)) {
                loadFragment(new FragMuts());
            } else {
                CustomToast.info(ActivityMain.this, getString(R.string.its_updating)).show();
            }
        });

        // Blockers uses the same premium gate as the visitors entry, including finishing this
        // activity on the non-premium path.
        findViewById(R.id.mainMenuBlockers).setOnClickListener(view -> {
            if (!SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyIsReloading, false)) {
                if (SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyIfPre, false)) {
                    loadFragment(new FragBlkrs());
                } else {
                    startActivity(new Intent(ActivityMain.this, ActivityPre.class));
                    finish();
                }
            } else {
                CustomToast.info(ActivityMain.this, getString(R.string.its_updating)).show();
            }
        });

        // Passing "normal" takes the confirmation-dialog path of logoutAndDelete, which is refused
        // while an analysis runs.
        findViewById(R.id.fgBtnLogout).setOnClickListener(view -> {
            logoutAndDelete("normal");
        });
    }

    /**
     * fragmentClose runs first to reset visibilities, then replace swaps out any fragment already
     * in fg_layout_mn. A null argument therefore only closes the frame. commit schedules the
     * transaction rather than running it synchronously.
     */
    public void loadFragment(Fragment frg) {
        fragmentClose();

        if (frg != null) {
            // fragment open
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fg_layout_mn, frg)
                    .commit();

            frameLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the profile for the stored keyUserId, saves its fields to SharedManager and fills
     * the header views. getStories is called as soon as the request is issued, not when it
     * answers, so both requests run side by side.
     */
    public void userInformations() {
        try {
            instance.getSelfUsernameViaApi(SharedManager.getInstance(this).getString(PrefabKey.keyUserId), new RequestInstance.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject response) {
                    try {
                        // user Informations
                        JSONObject getUser = response.getJSONObject("user");

                        // The loop body runs exactly once and handles the single "user" object.
                        for (int count = 0; count < 1; count++) {
                            // user id
                            String pk = getUser.getString("pk");
                            // username
                            String userName = getUser.getString("username");
                            // fullname
                            String fullName = getUser.getString("full_name");
                            // profile picture url
                            String profilePicUrl = getUser.getString("profile_pic_url");
                            // media count
                            String media_count = getUser.getString("media_count");
                            // followers count
                            String follower_count = getUser.getString("follower_count");
                            // following count
                            String following_count = getUser.getString("following_count");

                            // save the data preferences
                            SharedManager.getInstance(getBaseContext()).setString(PrefabKey.keyUserId, pk);
                            // The response pk overwrites keyUserId just above. Username, full name
                            // and picture are stored so stopAnalyze can copy them into the
                            // accounts row. Counts are kept as the strings read from the JSON.
                            SharedManager.getInstance(getBaseContext()).setString(PrefabKey.keyUserName, userName);
                            SharedManager.getInstance(getBaseContext()).setString(PrefabKey.keyFullName, fullName);
                            SharedManager.getInstance(getBaseContext()).setString(PrefabKey.keyProfilePic, profilePicUrl);

                            SharedManager.getInstance(getBaseContext()).setString(PrefabKey.keyMediaCount, media_count);
                            SharedManager.getInstance(getBaseContext()).setString(PrefabKey.keyFollowerCount, follower_count);
                            SharedManager.getInstance(getBaseContext()).setString(PrefabKey.keyFollowingCount, following_count);

                            // widgets
                            TextView fg_fullname = findViewById(R.id.fgFullname);
                            TextView fg_username = findViewById(R.id.fgUsername);

                            TextView fg_media_count = findViewById(R.id.medCVunt);
                            TextView fg_followers_count = findViewById(R.id.fgFollowersCount);
                            TextView fg_followings_count = findViewById(R.id.fgFollowingsCount);
                            CircleImageView fg_profile_pic = findViewById(R.id.fgProfilePic);

                            // set texts
                            fg_media_count.setText(media_count);
                            fg_fullname.setText(fullName);
                            fg_username.setText(userName);
                            fg_followers_count.setText(follower_count);
                            fg_followings_count.setText(following_count);

                            if (profilePicUrl.startsWith("https://") || profilePicUrl.startsWith("http://")) {
                                Glide.with(ActivityMain.this).load(profilePicUrl).error(R.drawable.img_pp).into(fg_profile_pic);
                            }
                        }
                    } catch (Exception ex) {
                        // Any parsing error, for example a missing key, is printed. Values already
                        // written to SharedManager before the failing key stay written.
                        ex.printStackTrace();
                    }
                }

                @Override
                public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                    // Any failure of the profile request is treated as a lost session: a toast is
                    // shown, then logoutAndDelete("exception") clears the account's data and opens
                    // the login screen without asking.
                    Toast.makeText(ActivityMain.this, getString(R.string.signin_again), Toast.LENGTH_LONG).show();
                    logoutAndDelete("exception");
                }
            });
        } catch (JsonException ex) {
            // A JsonException raised while issuing the request is only printed; getStories below
            // still runs.
            ex.printStackTrace();
        }

        getStories();
    }

    private void getStories() {
        // Both views stay hidden until a reply decides whether there is anything to show.
        recyclerView.setVisibility(View.GONE);
        watchSecretly.setVisibility(View.GONE);

        try {
            instance.getUserStories(new RequestInstance.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject getResult) {
                    try {
                        // Each "tray" entry becomes one ModelStories holding the owner's pk,
                        // username and picture plus the entry's id.
                        JSONArray arrayGetter = getResult.getJSONArray("tray");
                        for (int countor = 0; countor < arrayGetter.length(); countor++) {
                            ModelStories datas = new ModelStories();

                            String storieMedia = arrayGetter.getJSONObject(countor).getString("id");

                            JSONObject getUser = arrayGetter.getJSONObject(countor).getJSONObject("user");
                            String pk = getUser.getString("pk");
                            String username = getUser.getString("username");
                            String pp = getUser.getString("profile_pic_url");

                            // set datas
                            datas.setUuid(pk);
                            datas.setName(username);
                            datas.setProfile_pic(pp);
                            datas.setStorie_pk(storieMedia);

                            // add
                            modelStoriesArrayList.add(datas);
                        }
                    } catch (JSONException ex) {
                        // A parse error partway through the array keeps the entries already
                        // appended, and the size check below still decides visibility from them.
                        System.out.println("JSONException " + ex.getMessage());
                        recyclerView.setVisibility(View.GONE);
                    }

                    // An empty list keeps both views hidden. A non-empty list refreshes the
                    // adapter and shows the label and the list.
                    if (modelStoriesArrayList.size() == 0) {
                        watchSecretly.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        // refresh
                        adapterStories.notifyDataSetChanged();

                        watchSecretly.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                    // A failed story request only hides both views; the rest of the screen is
                    // unaffected.
                    System.out.println("Error Response " + errorResponse);
                    recyclerView.setVisibility(View.GONE);
                    watchSecretly.setVisibility(View.GONE);
                }
            });
        } catch (JsonException ex) {
            System.out.println("GraphException " + ex.getMessage());
            recyclerView.setVisibility(View.GONE);
            watchSecretly.setVisibility(View.GONE);
        }
    }

    // user followers -> Alet, bir kontrol var burada.
    public void getUserFollowers(String cursor) {
        // This is the first stage of an analysis. Each page's edges are saved to followers, and
        // also to first_followers while keyFirstLoadTime is true. The method calls itself with
        // end_cursor until that cursor is empty or the text "null", then starts userFollowing with
        // an empty cursor.
        try {
            instance.getSelfFollowersViaApi(cursor, new RequestInstance.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject getResult) {
                    try {
                        // The path data.user.edge_followed_by.edges must exist; if any level is
                        // missing, getJSONObject throws and analyzeError receives the exception
                        // message.
                        JSONArray arrayGetter = getResult.getJSONObject("data")
                                .getJSONObject("user")
                                .getJSONObject("edge_followed_by")
                                .getJSONArray("edges");

                        String endCursor = getResult.getJSONObject("data")
                                .getJSONObject("user")
                                .getJSONObject("edge_followed_by")
                                .getJSONObject("page_info")
                                .getString("end_cursor");

                        // Every node gives id, username, full_name and profile_pic_url; a missing
                        // field throws and stops the whole page.
                        for (int count = 0; count < arrayGetter.length(); count++) {
                            /* =============================
                             * All of id, username, full name, profile photo url data's
                             * ============================= */
                            JSONObject getUserInfo = arrayGetter.getJSONObject(count).getJSONObject("node");
                            // id
                            String id = getUserInfo.getString("id");
                            // username
                            String username = getUserInfo.getString("username");
                            // fullname
                            String fullname = getUserInfo.getString("full_name");
                            // profilo picture url
                            String profile_url = getUserInfo.getString("profile_pic_url");

                            // if data is user first load.
                            boolean fLoad = SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyFirstLoadTime, true);

                            // save in followers table ;
                            if (fLoad) {
                                // INSERT OR REPLACE lets a row that conflicts with a unique key
                                // replace the older one instead of aborting. has_anonymous is
                                // always 'false', and apostrophes are removed from the full name,
                                // so "O'Neil" is stored as "ONeil".
                                App.database.execSQL("INSERT or replace INTO first_followers (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)",
                                        new Object[]{id, username, profile_url, fullname.replace("'", ""), SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId)});

                            }

                            // save all array
                            App.database.execSQL("INSERT or replace INTO followers (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)",
                                    new Object[]{id, username, profile_url, fullname.replace("'", ""), SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId)});
                        }

                        // Next Page Loading..
                        if (endCursor.equals("null") || endCursor.isEmpty()) {
                            // org.json renders a JSON null end_cursor as the text "null", so both
                            // that and an empty string mark the last page. The next request is
                            // posted to the UI thread.
                            runOnUiThread(() -> {
                                userFollowing("");
                            });
                        } else {
                            runOnUiThread(() -> {
                                getUserFollowers(endCursor);
                            });
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();

                        // A parse error reaches analyzeError with its message. A non-empty message
                        // leads to the dialog that deletes the account row and opens the web
                        // login.
                        analyzeError("" + je.getMessage());
                    }
                }

                @Override
                public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                    // When an error body exists, its "message" field chooses the dialog; a body
                    // without that field gives "" and the retry dialog. With no body,
                    // analyzeError("") is called directly.
                    if (errorResponse != null) {
                        runOnUiThread(() -> {
                            try {
                                analyzeError("" + errorResponse.getString("message"));
                            } catch (JSONException je) {
                                analyzeError("");
                            }
                        });
                    } else {
                        analyzeError("");
                    }
                }
            });
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }

    // user following
    public void userFollowing(String cursor) {
        // This is the second stage and mirrors getUserFollowers over edge_follow. It writes into
        // followings, and into first_followings on a first load, and pages until the cursor ends.
        try {
            instance.getSelfFollowingViaApi(cursor, new RequestInstance.ResponseHandler() {
                @Override
                public void OnSuccess(JSONObject getResult) {
                    try {
                        JSONArray arrayGetter = getResult.getJSONObject("data")
                                .getJSONObject("user")
                                .getJSONObject("edge_follow")
                                .getJSONArray("edges");

                        String endCursor = getResult.getJSONObject("data")
                                .getJSONObject("user")
                                .getJSONObject("edge_follow")
                                .getJSONObject("page_info")
                                .getString("end_cursor");

                        for (int count = 0; count < arrayGetter.length(); count++) {
                            /* =============================
                             * All of id, username, full name, profile photo url data's
                             * ============================= */
                            JSONObject getUserInfo = arrayGetter.getJSONObject(count).getJSONObject("node");
                            // id
                            String id = getUserInfo.getString("id");
                            // username
                            String username = getUserInfo.getString("username");
                            // fullname
                            String fullname = getUserInfo.getString("full_name");
                            // profilo picture url
                            String profile_url = getUserInfo.getString("profile_pic_url");

                            // if data is user first load.
                            boolean fLoad = SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyFirstLoadTime, true);

                            // save in followings table ;
                            if (fLoad) {
                                // Same insert rules as the followers stage: a conflicting row is
                                // replaced, has_anonymous is 'false' and apostrophes are stripped
                                // from full names.
                                App.database.execSQL("INSERT or replace INTO first_followings (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)",
                                        new Object[]{id, username, profile_url, fullname.replace("'", ""), SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId)});

                            }
                            // save all array
                            App.database.execSQL("INSERT or replace INTO followings (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)",
                                    new Object[]{id, username, profile_url, fullname.replace("'", ""), SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId)});
                        }

                        // Next Page Loading..
                        if (endCursor.equals("null") || endCursor.isEmpty()) {
                            // On the last following page of a first load, keyFirstLoadTime becomes
                            // false and keyFirstReloadTime is stamped. prepareAnalyze clears the
                            // first_* tables only while that flag is true, so from now on the
                            // snapshot survives later analyses.
                            if (SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyFirstLoadTime, true)) {
                                SharedManager.getInstance(ActivityMain.this).setBoolean(PrefabKey.keyFirstLoadTime, false);
                                SharedManager.getInstance(ActivityMain.this).setLong(PrefabKey.keyFirstReloadTime, System.currentTimeMillis());
                            }

                            // Once both lists are stored, new-follower detection runs on the UI
                            // thread.
                            runOnUiThread(() -> getAnalyzeNewFollowers());
                        } else {
                            runOnUiThread(() -> {
                                userFollowing(endCursor);
                            });
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();

                        analyzeError("" + je.getMessage());
                    }
                }

                @Override
                public void OnFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                    if (errorResponse != null) {
                        runOnUiThread(() -> {
                            try {
                                analyzeError("" + errorResponse.getString("message"));
                            } catch (JSONException je) {
                                analyzeError("");
                            }
                        });
                    } else {
                        analyzeError("");
                    }
                }
            });
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }

    // get the new followers list.
    private void getAnalyzeNewFollowers() {
        // Selects this owner's followers whose username is absent from the first_followers
        // snapshot, and records each one in lost_earned as type newFollowers unless a row with
        // that userid already exists. For example, snapshot {a, b} and current {a, b, c} adds c.
        // On a first load both tables hold the same set, so nothing is found.
        try {
            String query = "SELECT * FROM followers "
                    + "WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "' "
                    + "AND username NOT IN(SELECT username FROM first_followers "
                    + "WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "' "
                    + "AND username IS NOT NULL)";

            Cursor dbCursor = App.database.rawQuery(query, null);
            // With no new followers, the method goes straight to stopAnalyze without pruning older
            // lost_earned rows.
            if (dbCursor.getCount() == 0) {
                dbCursor.close();
                stopAnalyze();
            } else {
                while (dbCursor.moveToNext()) {
                    // user id
                    String userid = dbCursor.getString(dbCursor.getColumnIndex("userid"));
                    // username
                    String username = dbCursor.getString(dbCursor.getColumnIndex("username"));
                    // profile picture url
                    String profile_pic_url = dbCursor.getString(dbCursor.getColumnIndex("profile_pic_url"));

                    /* check the data .. if is same record in the table.. */
                    String queryForCheckFans = "SELECT * FROM lost_earned "
                            + "WHERE owner_id=? "
                            + "AND userid=? "
                            + "AND type='newFollowers'";

                    // The per-row check keeps a user who stays new across several analyses down to
                    // one lost_earned entry.
                    Cursor dbcurCheckFans = App.database.rawQuery(queryForCheckFans, new String[]{
                            SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId), userid});
                    if (dbcurCheckFans.getCount() == 0) {
                        // insert data
                        App.database.execSQL("INSERT or replace INTO lost_earned (userid, username, profile_pic, type, date, owner_id) VALUES(?,?,?,'newFollowers','',?)",
                                new Object[]{userid, username, profile_pic_url,
                                        SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId)});
                    }
                    dbcurCheckFans.close();
                }

                dbCursor.close();

                // call most analyze
                getNextAnalyzeNewFollowers();
            }
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes newFollowers entries whose userid no longer appears in this owner's current
     * followers. Someone who followed after the snapshot and later left therefore drops off the
     * list. It always ends in stopAnalyze.
     */
    private void getNextAnalyzeNewFollowers() {
        /* @ check if you watch right now again. */
        String queryFans = "SELECT * FROM lost_earned WHERE owner_id='"
                + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId) + "' "
                + "AND type='newFollowers'";

        Cursor cursorFans = App.database.rawQuery(queryFans, null);
        if (cursorFans.getCount() != 0) {
            while (cursorFans.moveToNext()) {
                // id
                String userid = cursorFans.getString(cursorFans.getColumnIndex("userid"));

                String queryDelete = "SELECT * FROM followers WHERE owner_id=? "
                        + "AND userid=?";
                Cursor cursorDelete = App.database.rawQuery(queryDelete, new String[]{
                        SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId), userid});
                // No matching followers row means the user is gone, so their lost_earned entry is
                // deleted.
                if (cursorDelete.getCount() == 0) {
                    App.database.execSQL("DELETE FROM lost_earned WHERE owner_id=? "
                            + "AND type='newFollowers' "
                            + "AND userid=?",
                            new Object[]{SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId), userid});
                }
                cursorDelete.close();
            }
        }
        cursorFans.close();

        stopAnalyze();
    }

    // if the analyze stop. You have presentation this methods.
    private void stopAnalyze() {
        // Runs on the UI thread because it can be reached from request callbacks. It marks
        // keyIfGettedPosts, hides the progress panel and writes the accounts row. It then clears
        // keyIsReloading, saves keyLastReloadTime for onCreate's six-hour check, and refreshes the
        // counts.
        runOnUiThread(() -> {
            if (!SharedManager.getInstance(this).getBoolean(PrefabKey.keyIfGettedPosts, false)) {
                SharedManager.getInstance(this).setBoolean(PrefabKey.keyIfGettedPosts, true);
            }

            linearLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);

            // last reload time update
            String lastReloadTime = String.valueOf(System.currentTimeMillis());
            // first_load is stored as the text "true" or "false" taken from the flag. After a
            // completed first load, userFollowing has already set that flag to "false".
            String firstLoadTime = String.valueOf(SharedManager.getInstance(this).getBoolean(PrefabKey.keyFirstLoadTime, true));
            App.database.execSQL("UPDATE accounts SET first_load='" + firstLoadTime + "' WHERE user_id = " + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId));
            // last_reload and keyLastReloadTime come from separate currentTimeMillis calls, so
            // they can differ by a few milliseconds.
            App.database.execSQL("UPDATE accounts SET last_reload='" + lastReloadTime + "' WHERE user_id = " + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId));
            App.database.execSQL("UPDATE accounts SET username=? WHERE user_id = ?",
                    new Object[]{SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserName), SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId)});
            App.database.execSQL("UPDATE accounts SET fullname=? WHERE user_id = ?",
                    new Object[]{SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyFullName), SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId)});
            App.database.execSQL("UPDATE accounts SET profile_pic=? WHERE user_id = ?",
                    new Object[]{SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyProfilePic), SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId)});

            // Clearing the flag re-enables menu entries, pull-to-refresh and the confirmed logout.
            SharedManager.getInstance(this).setBoolean(PrefabKey.keyIsReloading, false);
            SharedManager.getInstance(this).setLong(PrefabKey.keyLastReloadTime, System.currentTimeMillis());

            setCounts();
        });
    }

    // set the Analyze Counts.
    private void setCounts() {
        // Each label shows the row count of one query over the stored lists. For example,
        // followers {a, b, c} and followings {b, c, d} give mutual 2, fans 1 (a) and unfollowers 1
        // (d).
        TextView unfollowersCount = findViewById(R.id.countUnflwrf);
        TextView fansCount = findViewById(R.id.cuntFans);
        TextView mutualCount = findViewById(R.id.cuntMutual);
        TextView newFollowersCount = findViewById(R.id.cuntNewFolls);
        TextView blockersCount = findViewById(R.id.cuntBlkrs);

        // Premium accounts get an empty blockers label.
        if (SharedManager.getInstance(this).getBoolean(PrefabKey.keyIfPre, false)) {
            blockersCount.setText("");
        } else {
            // Other accounts get a random value: nextInt(21) yields 0 to 20, and adding 10 gives
            // 10 to 30.
            blockersCount.setText(String.valueOf(new Random().nextInt(31 - 10) + 10));
        }

        String queryForNewF = "SELECT * FROM lost_earned WHERE owner_id='"
                + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "' "
                + "AND type='newFollowers' ORDER BY id DESC";

        Cursor cursorNewF = App.database.rawQuery(queryForNewF, null);
        // New followers is the number of newFollowers rows kept in lost_earned for this owner.
        newFollowersCount.setText(String.valueOf(cursorNewF.getCount()));
        cursorNewF.close();

        String queryMutual = "SELECT * FROM followings "
                + "INNER JOIN followers ON followings.username = followers.username "
                + "WHERE followings.owner_id="
                + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + " "
                + "AND followers.owner_id="
                + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + " ";

        // Mutuals come from joining on username, so each username present once in both lists adds
        // one row; a username stored twice on either side would add more.
        Cursor cursorMutual = App.database.rawQuery(queryMutual, null);
        mutualCount.setText(String.valueOf(cursorMutual.getCount()));
        cursorMutual.close();

        // fans fug
        String queryFans = "SELECT * FROM followers "
                + "WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "' "
                + "AND username NOT IN(SELECT username FROM followings"
                + " WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "' "
                + "AND username IS NOT NULL) ";

        Cursor cursorFans = App.database.rawQuery(queryFans, null);
        // Fans are followers whose username does not appear among this owner's followings.
        fansCount.setText(String.valueOf(cursorFans.getCount()));
        cursorFans.close();

        // unfans fug
        String queryUnFans = "SELECT * FROM followings "
                + "WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "' "
                + "AND username NOT IN(SELECT username FROM followers"
                + " WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "' "
                + "AND username IS NOT NULL)";

        Cursor cursorUnfans = App.database.rawQuery(queryUnFans, null);
        // Unfollowers are followings whose username does not appear among this owner's followers.
        unfollowersCount.setText(String.valueOf(cursorUnfans.getCount()));
        cursorUnfans.close();
    }

    // prepare fug
    public void prepareAnalyze() {
        // Without active network info, a toast is shown and nothing is cleared or started.
        // requireNonNull throws if the connectivity service is missing.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInternet = Objects.requireNonNull(connectivityManager).getActiveNetworkInfo();
        if (activeInternet == null) {
            CustomToast.info(ActivityMain.this, getString(R.string.netweb_error)).show();
            return;
        }
        // Current Account Data's
        App.database.execSQL("DELETE FROM posts WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "'");
        // The owner's posts, likers, followers and followings are deleted, so every analysis
        // rebuilds the current lists from scratch.
        App.database.execSQL("DELETE FROM likers WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "'");
        App.database.execSQL("DELETE FROM followers WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "'");
        App.database.execSQL("DELETE FROM followings WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "'");

        // The first_* snapshot tables are cleared only before the first load completes, so a first
        // load that failed partway starts its snapshot over.
        if (SharedManager.getInstance(this).getBoolean(PrefabKey.keyFirstLoadTime, true)) {
            App.database.execSQL("DELETE FROM first_followers WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "'");
            App.database.execSQL("DELETE FROM first_followings WHERE owner_id='" + SharedManager.getInstance(this).getString(PrefabKey.keyUserId) + "'");
        }

        SharedManager.getInstance(this).setInt(PrefabKey.keyLikesCount, 0);
        SharedManager.getInstance(this).setInt(PrefabKey.keyCommentsCount, 0);
        // keyIsReloading is set before paging starts; stopAnalyze or analyzeError clears it.
        SharedManager.getInstance(this).setBoolean(PrefabKey.keyIsReloading, true);
        // The request is asynchronous, so the steps below run before any page arrives.
        getUserFollowers("");

        // if is the on refresh analyze. Hide.
        swipeRefreshLayout.setRefreshing(false);

        // show progress
        linearLayout.setVisibility(View.VISIBLE);

        // set false
        SharedManager.getInstance(this).setBoolean(PrefabKey.keyShouldReload, false);
    }

    // error dialog
    public void analyzeError(String exception) {
        // Every error path first ends the analysis state, so menus and refresh work again
        // whichever dialog follows.
        SharedManager.getInstance(ActivityMain.this).setBoolean(PrefabKey.keyIsReloading, false);
        swipeRefreshLayout.setRefreshing(false);
        linearLayout.setVisibility(View.GONE);

        if (exception != null && !exception.isEmpty()) {
            // A substring match on "challenge_required" offers a sign-in. Confirming deletes this
            // account's row, resets the login in RequestInstance and opens ActivityWebview.
            if (exception.contains("challenge_required")) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.challenge_required))
                        .setPositiveButton(getString(R.string.login_in), (d, i) -> {
                            // reset from luid
                            App.database.execSQL("DELETE FROM accounts WHERE user_id='" + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId) + "'");

                            // return to with webview logiñ page
                            instance.resetAndCleanLogin();
                            startActivity(new Intent(this, ActivityWebview.class));
                            finish();
                        }).show();
            } else if (exception.contains("rate limited")) {
                // "rate limited" only shows an informational dialog; stored data and the session
                // are kept.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string.rate_limited))
                        .setPositiveButton(getString(R.string.btn_do_ok), null).show();
            } else {
                // Any other non-empty message is shown as is. OK deletes the account row, resets
                // the login and opens ActivityWebview.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(exception)
                        .setPositiveButton(getString(R.string.btn_do_ok), (d, i) -> {
                            App.database.execSQL("DELETE FROM accounts WHERE user_id='" + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId) + "'");

                            instance.resetAndCleanLogin();
                            startActivity(new Intent(this, ActivityWebview.class));
                            finish();
                        }).show();
            }
        } else {
            // A null or empty message gives a dialog that cannot be cancelled. Its button clears
            // this owner's stored data and opens ActivityLogin.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.exception_update))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_tryagain), (d, i) -> {
                        // Current Account Datas' Clear !
                        App.database.execSQL("DELETE FROM posts WHERE owner_id='" + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId) + "'");
                        App.database.execSQL("DELETE FROM likers WHERE owner_id='" + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId) + "'");
                        App.database.execSQL("DELETE FROM accounts WHERE user_id='" + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId) + "'");
                        App.database.execSQL("DELETE FROM followers WHERE owner_id='" + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId) + "'");
                        App.database.execSQL("DELETE FROM followings WHERE owner_id='" + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId) + "'");

                        // first_* tables are cleared under the same first-load rule as
                        // prepareAnalyze.
                        if (SharedManager.getInstance(ActivityMain.this).getBoolean(PrefabKey.keyFirstLoadTime, true)) {
                            App.database.execSQL("DELETE FROM first_followers WHERE owner_id='" + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId) + "'");
                            App.database.execSQL("DELETE FROM first_followings WHERE owner_id='" + SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId) + "'");
                        }

                        startActivity(new Intent(ActivityMain.this, ActivityLogin.class));
                        finish();
                    }).show();
        }
    }

    // @ Logout And Delete
    public void logoutAndDelete(String what) {
        // what must be non-null. "exception" logs out at once with no dialog and ignores
        // keyIsReloading; any other value asks first, unless an analysis is running.
        if (what.equals("exception")) {
            CustomToast.error(this, getString(R.string.signin_again)).show();
            // App.deleteForLogout receives the owner id before resetAndCleanLogin runs and the
            // activity moves to ActivityLogin.
            App.deleteForLogout(SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId));
            instance.resetAndCleanLogin();
            startActivity(new Intent(this, ActivityLogin.class));
            finish();
        } else {
            if (!SharedManager.getInstance(this).getBoolean(PrefabKey.keyIsReloading, false)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.title_logout))
                        .setMessage(getString(R.string.logout_info))
                        .setPositiveButton(getString(R.string.title_logout), (logDialog, log) -> {
                            // Current Account Datas' Clear !
                            App.deleteForLogout(SharedManager.getInstance(ActivityMain.this).getString(PrefabKey.keyUserId));
                            instance.resetAndCleanLogin();
                            startActivity(new Intent(this, ActivityLogin.class));
                            finish();
                        }).setNegativeButton(getString(R.string.btn_do_cancel), null).show();

            } else {
                CustomToast.info(this, getString(R.string.its_updating)).show();
            }
        }
    }

    public void fragmentClose() {
        // Clears the frame's views, hides it and shows the swipe area again; loadFragment relies
        // on this reset before each replace.
        frameLayout.removeAllViews();
        frameLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Counts are reread on every resume, including the first one before any analysis, so the
        // labels show whatever is stored in the database.
        setCounts();

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open fragment first and leaves the activity only when the frame is
        // hidden.
        if (frameLayout.getVisibility() == View.VISIBLE) {
            fragmentClose();
        } else {
            super.onBackPressed();
        }
    }

    // server control
    private void purchasedControl() {
        // Posts the stored user id, the device ANDROID_ID and the package name (under the key
        // "Authorization") as JSON to keyHttpApiUrl + "SubControl". The reply's status field sets
        // keyIfPre.
        AsyncHttpClient client = new AsyncHttpClient();
        // The user agent is copied from the http.agent system property.
        client.setUserAgent(System.getProperty("http.agent"));

        Object headerMap = new JSONObject();
        StringEntity postParams = null;
        try {
            ((JSONObject) headerMap).put("user_id", SharedManager.getInstance(this).getString(PrefabKey.keyUserId));
            ((JSONObject) headerMap).put("device_id", Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            ((JSONObject) headerMap).put("Authorization",
                    getPackageName());

            // If building the JSON or entity fails, postParams stays null and the post below is
            // still sent.
            postParams = new StringEntity(((JSONObject) headerMap).toString());
        } catch (JSONException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        client.post(this, PrefabKey.keyHttpApiUrl + "SubControl", postParams, "application/json",
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            String status = response.getString("status");

                            // Only the status text "true" grants premium; any other value sets
                            // keyIfPre false. A missing status throws and leaves the flag
                            // unchanged.
                            if (status.equals("true")) {
                                SharedManager.getInstance(ActivityMain.this).setBoolean(PrefabKey.keyIfPre, true);
                            } else {
                                SharedManager.getInstance(ActivityMain.this).setBoolean(PrefabKey.keyIfPre, false);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // A failed request is only printed, leaving keyIfPre at its stored value.
                        System.out.println(errorResponse);
                    }
                });
    }

    //SPACE BETWEEN STORIES
    public static class StorySpacing extends RecyclerView.ItemDecoration {
        /**
         * A gap of 40 pixels (not dp) added to the right of every story item, with no offset on
         * the other sides.
         */
        private static final int spacing = 40;

        @Override
        public void getItemOffsets(Rect outRect, View itemView, RecyclerView parent, RecyclerView.State state) {
            outRect.set(0, 0, spacing, 0);
        }
    }
}
