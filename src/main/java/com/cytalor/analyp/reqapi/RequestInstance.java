package com.cytalor.analyp.reqapi;

import android.content.Context;
import android.webkit.CookieManager;

import com.cytalor.analyp.listeners.HttpSecure;
import com.cytalor.analyp.listeners.JsonException;
import com.cytalor.analyp.utilis.PrefabKey;
import com.cytalor.analyp.utilis.SharedManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Requests to the account service. Every request carries the session stored at sign-in
 * (keyAllToken) as its Cookie header, and the handler is called on the thread that sent it.
 */
public class RequestInstance {
    private static RequestInstance requestInstance;
    private final Context context;
    private final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * The same callbacks as HttpSecure's handler, under the name the callers use.
     */
    public interface ResponseHandler extends HttpSecure.ResponseHandler {
    }

    public static synchronized RequestInstance getInstance(Context context) {
        if (requestInstance == null) {
            requestInstance = new RequestInstance(context.getApplicationContext());
        }
        return requestInstance;
    }

    private RequestInstance(Context context) {
        this.context = context;
    }

    public void getSelfUsernameViaApi(String userId, ResponseHandler handler) throws JsonException {
        get("users/" + need(userId) + "/info/", null, handler);
    }

    public void getUserStories(ResponseHandler handler) throws JsonException {
        get("feed/reels_tray/", null, handler);
    }

    /**
     * One page of the signed-in user's followers; an empty cursor asks for the first page.
     */
    public void getSelfFollowersViaApi(String cursor, ResponseHandler handler) throws JsonException {
        get("friendships/" + need(selfId()) + "/followers/", page(cursor), handler);
    }

    public void getSelfFollowingViaApi(String cursor, ResponseHandler handler) throws JsonException {
        get("friendships/" + need(selfId()) + "/following/", page(cursor), handler);
    }

    public void getStoryViaId(String id, ResponseHandler handler) throws JsonException {
        RequestParams params = new RequestParams();
        params.put("reel_ids", need(id));
        get("feed/reels_media/", params, handler);
    }

    /**
     * The viewers of each of the signed-in user's own current story items.
     */
    public void getStoryViewersViaApi(ResponseHandler handler) throws JsonException {
        get("users/" + need(selfId()) + "/story_viewers/", null, handler);
    }

    public void friendStatusViaApi(String userId, ResponseHandler handler) throws JsonException {
        get("friendships/show/" + need(userId) + "/", null, handler);
    }

    /**
     * status is the friendship action, such as "destroy" to stop following userId.
     */
    public void setStatusViaApi(String status, String userId, ResponseHandler handler) throws JsonException {
        client.addHeader("Cookie", SharedManager.getInstance(context).getString(PrefabKey.keyAllToken));
        client.post(PrefabKey.keyHttpServiceUrl + "friendships/" + need(status) + "/" + need(userId) + "/",
                null, responder(handler));
    }

    /**
     * Forgets the signed-in session: the stored preferences and the cookies of the login page.
     */
    public void resetAndCleanLogin() {
        SharedManager.getInstance(context).cleanPreferences();
        CookieManager.getInstance().removeAllCookies(null);
        client.removeHeader("Cookie");
    }

    private void get(String path, RequestParams params, ResponseHandler handler) {
        client.addHeader("Cookie", SharedManager.getInstance(context).getString(PrefabKey.keyAllToken));
        client.get(PrefabKey.keyHttpServiceUrl + path, params, responder(handler));
    }

    private String selfId() {
        return SharedManager.getInstance(context).getString(PrefabKey.keyUserId);
    }

    private static RequestParams page(String cursor) {
        RequestParams params = new RequestParams();
        if (cursor != null && !cursor.isEmpty()) {
            params.put("max_id", cursor);
        }
        return params;
    }

    /**
     * A request needs each id in its address; without one it cannot be built.
     */
    private static String need(String value) throws JsonException {
        if (value == null || value.isEmpty()) {
            throw new JsonException("Missing id for the request");
        }
        return value;
    }

    private static JsonHttpResponseHandler responder(ResponseHandler handler) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                handler.OnSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handler.OnFailure(statusCode, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handler.OnFailure(statusCode, throwable, null);
            }
        };
    }
}
