package com.cytalor.analyp;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.cytalor.analyp.listeners.WebviewListener;
import com.cytalor.analyp.utilis.App;
import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;

/**
 * Shows the service's login page, or with the extra isPrivacy the privacy page. Sign-in is done
 * once a finished page leaves a session cookie for the service's web address.
 */
public class ActivityWebview extends AppCompatActivity {

    private boolean isPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        WebviewListener webView = findViewById(R.id.webview);
        isPrivacy = getIntent().getBooleanExtra("isPrivacy", false);

        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // The client keeps every link inside this view, and only the login page acts on finish.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!isPrivacy) {
                    saveSession();
                }
            }
        });

        if (isPrivacy) {
            webView.loadUrl(getString(R.string.privacy_url));
        } else {
            webView.loadUrl(PrefabKey.keyHttpWebUrl + "accounts/login/");
        }
    }

    /**
     * Stores the user id and the whole cookie string, which requests send back as the session,
     * then opens the main screen. Without a session cookie the user stays on the page.
     */
    private void saveSession() {
        String cookies = CookieManager.getInstance().getCookie(PrefabKey.keyHttpWebUrl);
        String userId = cookieValue(cookies, "ds_user_id");
        if (cookieValue(cookies, "sessionid") == null || userId == null) {
            return;
        }
        SharedManager.getInstance(this).setString(PrefabKey.keyUserId, userId);
        SharedManager.getInstance(this).setString(PrefabKey.keyAllToken, cookies);
        App.database.execSQL("INSERT or replace INTO accounts (user_id) VALUES(?)", new Object[]{userId});

        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }

    private static String cookieValue(String cookies, String name) {
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name) && !pair[1].isEmpty()) {
                return pair[1];
            }
        }
        return null;
    }
}
