package com.cytalor.analyp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;
import com.limerse.iap.IapConnector;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

/**
 * Runs the app against the stand-in service on 127.0.0.1, with the sample data unless a test
 * restarts it on other data. The app's singletons outlive a test in Robolectric's sandbox, so the
 * preferences singleton is pointed at each test's application first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected Application app;
    protected ServiceStandIn server;

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SharedManager.getInstance(app).setContext(app);
        IapConnector.testPrices = null;
        IapConnector.testPurchase = null;
        restart(ServiceStandIn.sampleData());
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    protected void restart(JSONObject data) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new ServiceStandIn(data);
        PrefabKey.keyHttpWebUrl = server.url();
        PrefabKey.keyHttpServiceUrl = server.url() + "api/v1/";
        PrefabKey.keyHttpApiUrl = server.url() + "purchase/";
    }

    /** The sample data changed: gale starts following ada, elin stops and blocks her. */
    protected static JSONObject changedData() throws Exception {
        JSONObject data = ServiceStandIn.sampleData();
        JSONArray follows = data.getJSONArray("follows");
        follows.remove(3);
        follows.put(new JSONArray().put("1007").put("1001"));
        data.getJSONArray("blocks").put(new JSONArray().put("1005").put("1001"));
        return data;
    }

    /** Restarts the stand-in on other data, signs in there again and runs an analysis. */
    protected void analyseAgain(ActivityMain main, JSONObject data) throws Exception {
        restart(data);
        postLogin("ada", "lovelace");
        prefs().setString(PrefabKey.keyAllToken, CookieManager.getInstance().getCookie(server.url()));
        main.prepareAnalyze();
        idleUntil(() -> analysed(main));
    }

    protected SharedManager prefs() {
        return SharedManager.getInstance(app);
    }

    /** Plays the browser: posts the login form and keeps the cookies that the answer sets. */
    protected void postLogin(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "accounts/login/").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + username + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
            if (connection.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
                CookieManager.getInstance().setCookie(server.url(), connection.getHeaderField(i).split(";")[0]);
            }
        }
    }

    protected static void finishPage(ActivityWebview activity) {
        WebView view = activity.findViewById(R.id.webview);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /** Signs in as ada through the login page and opens the main screen that it starts. */
    protected ActivityMain signIn() throws Exception {
        ActivityWebview web = Robolectric.buildActivity(ActivityWebview.class).setup().get();
        postLogin("ada", "lovelace");
        finishPage(web);
        Intent next = shadowOf(web).getNextStartedActivity();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        idleUntil(() -> analysed(main) && !text(main, R.id.fgUsername).isEmpty());
        return main;
    }

    protected boolean analysed(ActivityMain main) {
        return !prefs().getBoolean(PrefabKey.keyIsReloading, false)
                && prefs().getLong(PrefabKey.keyLastReloadTime) != 0;
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, whether plain or built from toast_layout. */
    protected static String toastText() {
        android.view.View view = ShadowToast.getLatestToast().getView();
        return view == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) view.findViewById(R.id.tvToastMsg)).getText().toString();
    }

    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(getMainLooper()).idle();
    }
}
