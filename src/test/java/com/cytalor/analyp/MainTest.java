/*
 * Tests ActivityMain after signIn against the StandInTest server. They cover the profile header,
 * the story tray, analysis runs and the counts they store, the error dialogs, the four list
 * fragments, unfollowing, profile links, logout and back navigation. Two helpers read results:
 * count returns one table's row count for the owner 1001, and shown returns what the open list
 * displays. Server data is swapped with ServiceStandIn.sampleData variants before a new sign-in or
 * a new analysis.
 */
package com.cytalor.analyp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cytalor.analyp.fragments.FragFans;
import com.cytalor.analyp.fragments.FragMuts;
import com.cytalor.analyp.fragments.FragNewFolls;
import com.cytalor.analyp.fragments.FragUnfs;
import com.cytalor.analyp.utilis.App;
import com.cytalor.analyp.utilis.PrefabKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

public class MainTest extends StandInTest {

    /**
     * 1001 is the user id that sign-in stores, so only the signed-in account's rows are counted.
     * The table name is concatenated into the SQL and is only ever one of the constants used
     * below.
     */
    static int count(String table) {
        Cursor cursor = App.database.rawQuery("SELECT * FROM " + table + " WHERE owner_id='1001'", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The usernames that the open list shows, or its empty-state text. */
    static List<String> shown(Activity main) {
        List<String> names = new ArrayList<>();
        ListView list = main.findViewById(R.id.listview);
        // With no list fragment open there is no listview, and the result is empty.
        if (list == null) {
            return names;
        }
        // The empty-state text comes first, followed by one username per adapter row. getView with
        // a null convertView binds a fresh row each time.
        if (main.findViewById(R.id.nodata).getVisibility() == View.VISIBLE) {
            names.add(text(main, R.id.nodata));
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.txtUserName)).getText().toString());
        }
        return names;
    }

    @Test
    public void profileHeaderShowsTheAccountAndLogsOutOnFailure() throws Exception {
        // The header is filled from the profile answer: full name, username, a count of 12 and
        // follower and following counts of 4. The username is also stored under keyUserName.
        ActivityMain main = signIn();
        assertEquals("Ada Byron", text(main, R.id.fgFullname));
        assertEquals("ada", text(main, R.id.fgUsername));
        assertEquals("12", text(main, R.id.medCVunt));
        assertEquals("4", text(main, R.id.fgFollowersCount));
        assertEquals("4", text(main, R.id.fgFollowingsCount));
        assertEquals("ada", prefs().getString(PrefabKey.keyUserName));

        // Once the server has been restarted, reloading the profile is expected to end main with
        // signin_again, clear the stored followers and open ActivityLogin.
        restart(ServiceStandIn.sampleData());
        main.userInformations();
        idleUntil(main::isFinishing);
        assertEquals(app.getString(R.string.signin_again), toastText());
        assertEquals(0, count("followers"));
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storyTrayShowsOneAvatarPerEntry() throws Exception {
        ActivityMain main = signIn();
        RecyclerView tray = main.findViewById(R.id.mainRecycler);
        // The tray fills asynchronously. The sample data holds two tray entries, giving two
        // avatars and a visible watch button.
        idleUntil(() -> tray.getAdapter().getItemCount() == 2);
        assertEquals(2, tray.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainWatchScrtly).getVisibility());
        // Measure and layout are needed before getChildAt, because RecyclerView creates no child
        // views until it has been laid out.
        tray.measure(0, 0);
        tray.layout(0, 0, 1000, 200);
        tray.getChildAt(0).findViewById(R.id.story_image).performClick();
        assertEquals(ActivityPre.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // While keyIsReloading is true, tapping an avatar shows its_updating instead of opening a
        // story.
        prefs().setBoolean(PrefabKey.keyIsReloading, true);
        tray.getChildAt(0).findViewById(R.id.story_image).performClick();
        assertEquals(app.getString(R.string.its_updating), ShadowToast.getTextOfLatestToast());

        JSONObject data = ServiceStandIn.sampleData();
        // An empty stories object hides both the tray and the watch button.
        data.put("stories", new JSONObject());
        restart(data);
        ActivityMain empty = signIn();
        assertEquals(View.GONE, empty.findViewById(R.id.mainRecycler).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.mainWatchScrtly).getVisibility());
    }

    @Test
    public void analysisStoresAllPagesThenRecordsNewFollowers() throws Exception {
        ActivityMain main = signIn();
        // The first run stores 4 followers and 4 followings and copies the followers into
        // first_followers. It reports 0 new followers and 2 each for unfollowers, fans and
        // mutuals.
        assertEquals(4, count("followers"));
        assertEquals(4, count("followings"));
        assertEquals(4, count("first_followers"));
        assertEquals("0", text(main, R.id.cuntNewFolls));
        assertEquals("2", text(main, R.id.countUnflwrf));
        assertEquals("2", text(main, R.id.cuntFans));
        assertEquals("2", text(main, R.id.cuntMutual));

        // With changedData the follower count stays at 4 and first_followers is unchanged, yet one
        // newFollowers row (gale) appears in lost_earned, mutuals rise from 2 to 3, and
        // last_reload is set on the account.
        analyseAgain(main, changedData());
        assertEquals(4, count("followers"));
        assertEquals(4, count("first_followers"));
        Cursor earned = App.database.rawQuery("SELECT username FROM lost_earned WHERE owner_id='1001' AND type='newFollowers'", null);
        earned.moveToFirst();
        assertEquals(1, earned.getCount());
        assertEquals("gale", earned.getString(0));
        assertEquals("1", text(main, R.id.cuntNewFolls));
        assertEquals("3", text(main, R.id.cuntMutual));
        Cursor account = App.database.rawQuery("SELECT last_reload FROM accounts WHERE user_id='1001'", null);
        account.moveToFirst();
        assertNotNull(account.getString(0));
    }

    @Test
    public void analysisErrorsOpenTheirDialogs() throws Exception {
        ActivityMain main = signIn();
        // requests_per_minute set to 0 leads to the rate_limited dialog.
        JSONObject limited = ServiceStandIn.sampleData().put("requests_per_minute", 0);
        analyseAgain(main, limited);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rate_limited), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // With the server stopped, the run ends in the exception_update dialog.
        server.stop();
        main.prepareAnalyze();
        idleUntil(() -> analysed(main));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.exception_update), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        restart(ServiceStandIn.sampleData());
        // An expired cookie makes the dialog show the server's "login_required" message, and its
        // positive button opens ActivityWebview so the user can sign in again.
        prefs().setString(PrefabKey.keyAllToken, "sessionid=expired");
        main.prepareAnalyze();
        idleUntil(() -> analysed(main));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("login_required", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals(ActivityWebview.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsShowTheirAccounts() throws Exception {
        ActivityMain main = signIn();
        analyseAgain(main, changedData());
        main.findViewById(R.id.mainMenuNewFolls).performClick();
        // Each menu entry opens its list fragment. After changedData, the lists hold gale for new
        // followers, faro for unfollowers, dorian for fans, and brook, cyra and gale for mutuals.
        idleUntil(() -> main.findViewById(R.id.listview) != null);
        assertEquals(List.of("gale"), shown(main));
        Fragment newFolls = main.getSupportFragmentManager().findFragmentById(R.id.fg_layout_mn);
        // Detaching and attaching rebuilds the view of the same fragment instance; the list must
        // still show gale once, not twice.
        main.getSupportFragmentManager().beginTransaction().detach(newFolls).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(newFolls).commitNow();
        assertEquals(List.of("gale"), shown(main));
        main.findViewById(R.id.mainMenuUnfollowers).performClick();
        idleUntil(() -> true);
        assertEquals(List.of("faro"), shown(main));
        main.findViewById(R.id.mainMenuFan).performClick();
        idleUntil(() -> true);
        assertEquals(List.of("dorian"), shown(main));
        main.findViewById(R.id.mainMenuMutual).performClick();
        idleUntil(() -> true);
        assertEquals(List.of("brook", "cyra", "gale"), shown(main));
    }

    @Test
    public void emptyListsShowTheirTexts() throws Exception {
        JSONObject data = ServiceStandIn.sampleData();
        // With no follows, each of the four lists shows its own empty-state text instead of rows.
        data.put("follows", new JSONArray());
        restart(data);
        ActivityMain main = signIn();
        main.loadFragment(new FragNewFolls());
        idleUntil(() -> true);
        assertEquals(List.of(app.getString(R.string.nothing_default)), shown(main));
        main.loadFragment(new FragUnfs());
        idleUntil(() -> true);
        assertEquals(List.of(app.getString(R.string.unfollowers_nothing)), shown(main));
        main.loadFragment(new FragFans());
        idleUntil(() -> true);
        assertEquals(List.of(app.getString(R.string.fans_nothing)), shown(main));
        main.loadFragment(new FragMuts());
        idleUntil(() -> true);
        assertEquals(List.of(app.getString(R.string.mutuals_nothing)), shown(main));
    }

    @Test
    public void unfollowDropsTheFollowingOrRestoresTheButton() throws Exception {
        ActivityMain main = signIn();
        main.findViewById(R.id.mainMenuUnfollowers).performClick();
        idleUntil(() -> true);
        ListView list = main.findViewById(R.id.listview);
        // Both rows are bound before any click. Unfollowing the first drops it from the list and
        // takes followings from 4 to 3.
        View row = list.getAdapter().getView(0, null, list);
        View next = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.rowUnfollow).getVisibility());
        row.findViewById(R.id.rowUnfollow).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("gale"), shown(main));
        assertEquals(3, count("followings"));
        // The second row was bound while the first was still listed.
        next.findViewById(R.id.rowUnfollow).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(2, count("followings"));

        main.findViewById(R.id.mainMenuMutual).performClick();
        idleUntil(() -> true);
        ListView mutuals = main.findViewById(R.id.listview);
        // With the server stopped the unfollow fails: unfollow_error is shown, the button becomes
        // visible again, and followings stays at 2.
        server.stop();
        View last = mutuals.getAdapter().getView(0, null, mutuals);
        last.findViewById(R.id.rowUnfollow).performClick();
        idleUntil(() -> last.findViewById(R.id.rowUnfollow).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.unfollow_error), toastText());
        assertEquals(2, count("followings"));
    }

    @Test
    public void profileOpensInTheAppOrTheBrowser() throws Exception {
        ActivityMain main = signIn();
        main.findViewById(R.id.mainMenuMutual).performClick();
        idleUntil(() -> true);
        ListView list = main.findViewById(R.id.listview);
        // checkActivities makes startActivity need a resolving target. With only the web address
        // registered, that address opens. Once the in-app address with its package also resolves,
        // it is started instead.
        shadowOf(app).checkActivities(true);
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/brook"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, new ResolveInfo());
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgUserProfile).performClick();
        assertEquals(browser.getData(), shadowOf(main).getNextStartedActivity().getData());

        Intent inApp = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/brook")).setPackage("com.instagram.android");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(inApp, new ResolveInfo());
        list.getAdapter().getView(0, null, list).findViewById(R.id.imgUserProfile).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(inApp.getData(), started.getData());
        assertEquals("com.instagram.android", started.getPackage());
    }

    @Test
    public void logoutEmptiesTheAccountAfterConfirming() throws Exception {
        ActivityMain main = signIn();
        // Logout is refused with its_updating while a reload is running.
        prefs().setBoolean(PrefabKey.keyIsReloading, true);
        main.findViewById(R.id.fgBtnLogout).performClick();
        assertEquals(app.getString(R.string.its_updating), toastText());

        prefs().setBoolean(PrefabKey.keyIsReloading, false);
        main.findViewById(R.id.fgBtnLogout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog empties the account's tables, its preferences and the accounts
        // table, then opens ActivityLogin.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        assertEquals(0, count("followers"));
        assertEquals(0, count("first_followings"));
        assertEquals("", prefs().getString(PrefabKey.keyUserId));
        Cursor accounts = App.database.rawQuery("SELECT * FROM accounts", null);
        assertEquals(0, accounts.getCount());
        assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesAnOpenListFirst() throws Exception {
        ActivityMain main = signIn();
        main.findViewById(R.id.mainMenuFan).performClick();
        idleUntil(() -> true);
        // The first back press hides the list container and shows swipeRefresh again; only the
        // second finishes the activity.
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.fg_layout_mn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.swipeRefresh).getVisibility());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
