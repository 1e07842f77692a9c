/*
 * Drives sign-in through ActivityLogin and ActivityWebview against the server provided by
 * StandInTest. The tests check three things: the gate, which needs the checkbox unless an account
 * row exists; the privacy page, which loads but never stores a session; and the login page, where
 * a rejected password leaves no cookie while an accepted one stores the id, the cookie string and
 * an account row and then opens ActivityMain.
 */
package com.cytalor.analyp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.cytalor.analyp.utilis.App;
import com.cytalor.analyp.utilis.PrefabKey;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StandInTest {

    @Test
    public void loginGateNeedsTheBoxOrAnAccount() {
        // Without an account row and with the box unchecked, a click only shows check_required and
        // starts nothing.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.lgnButton).performClick();
        assertEquals(app.getString(R.string.check_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        ((CheckBox) login.findViewById(R.id.lgnCheckBox)).setChecked(true);
        login.findViewById(R.id.lgnButton).performClick();
        assertEquals(ActivityWebview.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        ActivityLogin other = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // Calling loginClick directly with a null view also leads to ActivityWebview.
        other.loginClick(null);
        assertEquals(ActivityWebview.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());

        // Once accounts holds a row, setup alone forwards to ActivityMain and finishes, with no
        // click needed.
        App.database.execSQL("INSERT INTO accounts (user_id) VALUES('1001')");
        ActivityLogin known = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals(ActivityMain.class.getName(), shadowOf(known).getNextStartedActivity().getComponent().getClassName());
        assertTrue(known.isFinishing());
    }

    @Test
    public void privacyPageLoadsAndStoresNothing() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // The privacy link starts its activity but leaves the login screen open.
        login.findViewById(R.id.lgnPrivacy).performClick();
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertFalse(login.isFinishing());

        // Built with that intent, so isPrivacy is true and privacy_url is what loads.
        ActivityWebview web = Robolectric.buildActivity(ActivityWebview.class, privacy).setup().get();
        WebView view = web.findViewById(R.id.webview);
        assertEquals(app.getString(R.string.privacy_url), shadowOf(view).getLastLoadedUrl());
        // Even after a valid login is posted, a finished privacy page does not run saveSession:
        // the user id stays "" and nothing is started.
        postLogin("ada", "lovelace");
        finishPage(web);
        assertEquals("", prefs().getString(PrefabKey.keyUserId));
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void signInStoresTheSessionAndOpensMain() throws Exception {
        ActivityWebview web = Robolectric.buildActivity(ActivityWebview.class).setup().get();
        WebView view = web.findViewById(R.id.webview);
        // The login address is server.url() followed by accounts/login/, so keyHttpWebUrl points
        // at the test server.
        assertEquals(server.url() + "accounts/login/", shadowOf(view).getLastLoadedUrl());

        postLogin("ada", "wrong");
        finishPage(web);
        // A rejected password sets no cookie, so saveSession returns early and the activity stays
        // open.
        assertNull(CookieManager.getInstance().getCookie(server.url()));
        assertFalse(web.isFinishing());

        postLogin("ada", "lovelace");
        finishPage(web);
        // The id 1001 comes from the ds_user_id cookie, and keyAllToken keeps the whole cookie
        // string, including sessionid.
        assertEquals("1001", prefs().getString(PrefabKey.keyUserId));
        assertTrue(prefs().getString(PrefabKey.keyAllToken).contains("sessionid="));
        Cursor accounts = App.database.rawQuery("SELECT * FROM accounts WHERE user_id='1001'", null);
        assertEquals(1, accounts.getCount());
        assertEquals(ActivityMain.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.isFinishing());
    }
}
