package com.cytalor.analyp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.cytalor.analyp.adapters.AdapterSlideStory;
import com.cytalor.analyp.fragments.FragBlkrs;
import com.cytalor.analyp.fragments.FragStoryPic;
import com.cytalor.analyp.fragments.FragStoryVids;
import com.cytalor.analyp.fragments.FragVistrs;
import com.cytalor.analyp.utilis.App;
import com.cytalor.analyp.utilis.PrefabKey;
import com.google.android.material.tabs.TabLayout;
import com.limerse.iap.DataWrappers;
import com.limerse.iap.IapConnector;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

public class PremiumTest extends StandInTest {

    /**
     * Robolectric's getNextStartedActivity takes the intent off its queue, so successive calls see
     * successive starts; when nothing was started it gives null and this line throws
     * NullPointerException.
     */
    static String started(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void blockersListLeaversWhoBlock() throws Exception {
        ActivityMain main = signIn();
        // Without the premium flag the blockers entry opens the premium screen instead of the
        // list; loading the fragment directly below skips that gate.
        main.findViewById(R.id.mainMenuBlockers).performClick();
        assertEquals(ActivityPre.class.getName(), started(main));

        main.loadFragment(new FragBlkrs());
        idleUntil(() -> true);
        assertEquals(List.of(app.getString(R.string.blockers_nothing)), MainTest.shown(main));

        analyseAgain(main, changedData());
        // A leaver stored without an id fails its lookup at once, before elin's answer comes.
        App.database.execSQL("INSERT INTO first_followers (username, owner_id) VALUES ('ghost', '1001')");
        main.loadFragment(new FragBlkrs());
        idleUntil(() -> MainTest.shown(main).contains("elin"));
        assertEquals(List.of("elin"), MainTest.shown(main));
        // Counting the adapter rows proves the id-less ghost row added nothing, not just that elin
        // is among the texts.
        assertEquals(1, ((ListView) main.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void visitorsAreListedByViews() throws Exception {
        ActivityMain main = signIn();
        main.findViewById(R.id.lineProfileStalk).performClick();
        assertEquals(ActivityPre.class.getName(), started(main));

        main = signIn();
        main.loadFragment(new FragVistrs());
        // main is reassigned, so a lambda can't capture it; shown here and empty below are final
        // copies for idleUntil.
        ActivityMain shown = main;
        idleUntil(() -> MainTest.shown(shown).size() == 2);
        assertEquals(List.of("cyra", "brook"), MainTest.shown(main));

        JSONObject data = ServiceStandIn.sampleData();
        // With ada's (1001) stories removed, the story_viewers answer has no items, so the
        // fragment's only row is its nothing message.
        data.getJSONObject("stories").remove("1001");
        restart(data);
        main = signIn();
        main.loadFragment(new FragVistrs());
        ActivityMain empty = main;
        idleUntil(() -> !MainTest.shown(empty).isEmpty());
        assertEquals(List.of(app.getString(R.string.visitors_nothing)), MainTest.shown(main));
    }

    @Test
    public void storyViewerPagesEveryItem() throws Exception {
        signIn();
        Intent intent = new Intent(app, ActivityViewStory.class).putExtra("contentUserId", "1002")
                .putExtra("contentFullname", "brook").putExtra("contentProfile", server.url() + "media/1002.jpg")
                .putExtra("contentId", "1002");
        ActivityViewStory story = Robolectric.buildActivity(ActivityViewStory.class, intent).setup().get();
        ViewPager pager = story.findViewById(R.id.trayViewPager);
        // The pager is filled asynchronously, so the test polls until brook's three story items
        // have arrived.
        idleUntil(() -> pager.getAdapter().getCount() == 3);
        AdapterSlideStory adapter = (AdapterSlideStory) pager.getAdapter();
        assertEquals(3, ((TabLayout) story.findViewById(R.id.trayTabLayout)).getTabCount());
        assertTrue(adapter.getItem(0) instanceof FragStoryPic);
        assertTrue(adapter.getItem(1) instanceof FragStoryVids);
        assertTrue(adapter.getItem(2) instanceof FragStoryPic);
        View progress = adapter.getItem(0).requireView().findViewById(R.id.sListProgress);
        idleUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, progress.getVisibility());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.storie_nothing)));
        // Paging wraps: back from the first item goes to the last, and forward from the last
        // returns to the first.
        story.viewPagerPrev();
        assertEquals(2, pager.getCurrentItem());
        story.viewPagerNext();
        assertEquals(0, pager.getCurrentItem());
        story.findViewById(R.id.trayImgClose).performClick();
        assertTrue(story.isFinishing());

        // 9999 is no account in the sample data; the viewer is expected to finish on its own, so
        // the test waits for that.
        ActivityViewStory unknown = Robolectric.buildActivity(ActivityViewStory.class,
                new Intent(intent).putExtra("contentId", "9999")).setup().get();
        idleUntil(unknown::isFinishing);
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void premiumScreenRestylesPlansShowsPricesAndMovesPages() throws Exception {
        String id = app.getPackageName();
        // Keys are the package name plus a plan key; the stub hands this map unchanged to each
        // listener as it is added.
        IapConnector.testPrices = Map.of(id + PrefabKey.preWeekly, "1 EUR", id + PrefabKey.preMouthly, "3 EUR", id + PrefabKey.preYearly, "20 EUR");
        ActivityController<ActivityPre> controller = Robolectric.buildActivity(ActivityPre.class).setup();
        ActivityPre pre = controller.get();
        assertEquals("1 EUR", text(pre, R.id.premiumWeeklyPrice));
        assertEquals("20 EUR", text(pre, R.id.premiumYearlyPrice));

        // Picking a plan restyles the rows: the chosen one's text turns white, the others use the
        // primary color.
        pre.findViewById(R.id.preMouthlyLayout).performClick();
        int white = ContextCompat.getColor(app, R.color.colorWhite);
        assertEquals(white, ((TextView) pre.findViewById(R.id.preMouthlyText)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), ((TextView) pre.findViewById(R.id.preWeeklyTxt)).getCurrentTextColor());

        ViewPager pager = pre.findViewById(R.id.preViewPager);
        pre.findViewById(R.id.preViewPagerNext).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(app.getString(R.string.pre_feature_2), text(pre, R.id.preViewPagerTxt));
        // The sleep lets the screen's timer, which runs on real time rather than the paused
        // looper, fire its automatic page change; idleUntil then runs the looper until page 2
        // shows.
        Thread.sleep(1300);
        idleUntil(() -> pager.getCurrentItem() == 2);
        assertEquals(2, pager.getCurrentItem());

        pre.findViewById(R.id.preCloseActivity).performClick();
        assertEquals(ActivityMain.class.getName(), started(pre));
        controller.destroy();
        // java.util.Timer throws IllegalStateException on schedule once cancelled, so this proves
        // destroying the activity cancelled its timer.
        assertThrows(IllegalStateException.class, () -> pre.timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));

        prefs().setBoolean(PrefabKey.keyIfPre, true);
        ActivityPre active = Robolectric.buildActivity(ActivityPre.class).setup().get();
        assertTrue(active.isFinishing());
        assertEquals(app.getString(R.string.pre_active), toastText());
    }

    @Test
    public void purchaseIsRefusedByTheServer() throws Exception {
        // The sku here is null; the stub builds the delivered purchase with the sku that subscribe
        // was asked for.
        IapConnector.testPurchase = new DataWrappers.PurchaseInfo(null, "token-1", "order-1");
        ActivityPre pre = Robolectric.buildActivity(ActivityPre.class).setup().get();
        pre.findViewById(R.id.preWeeklyLayout).performClick();
        pre.findViewById(R.id.preSubBtn).performClick();
        assertEquals(View.VISIBLE, pre.findViewById(R.id.preVerifyingLayout).getVisibility());
        idleUntil(() -> pre.findViewById(R.id.preVerifyingLayout).getVisibility() == View.GONE);

        JSONObject check = server.refusedChecks.get(0);
        assertEquals(app.getPackageName() + PrefabKey.preWeekly, check.getString("is_sku"));
        assertEquals("token-1", check.getString("token"));
        // Passing true as the default means a missing key would fail; the flag must have been
        // written false.
        assertFalse(prefs().getBoolean(PrefabKey.keyIfPre, true));
        assertEquals(app.getString(R.string.pre_dismiss), toastText());
    }

    @Test
    public void statusSyncFollowsTheServersRefusal() throws Exception {
        prefs().setBoolean(PrefabKey.keyIfPre, true);
        signIn();
        idleUntil(() -> !prefs().getBoolean(PrefabKey.keyIfPre, true));
        assertFalse(prefs().getBoolean(PrefabKey.keyIfPre, true));
    }
}
