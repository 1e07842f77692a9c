/*
 * Holds one shared instance with the current user's GraphUsers and twelve fragment stacks. The
 * first getInstance call builds defaults and then loadFromFile reads the "otherdatas" key from the
 * private "JsonProfile" preferences. If that key holds JSON, Gson parses it into a new instance
 * that replaces the default one. Only @Expose fields are read back, and here that is self_user.
 */
package com.cytalor.analyp.listeners;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.cytalor.analyp.model.GraphUsers;

import java.util.HashMap;
import java.util.Stack;

public class JsonProfile {
    /**
     * Stays null until the first getInstance call, and later calls return the same object.
     */
    private static JsonProfile jsonProfileInstance = null;
    private HashMap<Integer, Stack<Fragment>> mStacks;
    // Only exposed fields are read back from the stored copy.
    @Expose
    private GraphUsers self_user;

    /**
     * loadFromFile may swap the instance it was called on, so this returns the field and not the
     * local object that was built.
     */
    public static JsonProfile getInstance(Context context) {
        if (jsonProfileInstance == null) {
            jsonProfileInstance = new JsonProfile();
            jsonProfileInstance.loadFromFile(context);
        }
        return jsonProfileInstance;
    }

    public void setSelf_user(GraphUsers self_user) {
        this.self_user = self_user;
    }

    /**
     * Never returns null. If the parsed JSON had no self_user, an empty GraphUsers is created here
     * on first access.
     */
    public GraphUsers getSelf_user() {
        if (this.self_user == null) {
            this.self_user = new GraphUsers();
        }
        return self_user;
    }

    private JsonProfile() {
        initMainStack();
        self_user = new GraphUsers();
    }

    private void initMainStack() {
        // Any old map is cleared and then replaced, so all twelve stacks start out empty.
        if (mStacks != null) mStacks.clear();
        mStacks = new HashMap<Integer, Stack<Fragment>>();

        mStacks.put(0, new Stack<Fragment>());
        mStacks.put(1, new Stack<Fragment>());
        mStacks.put(2, new Stack<Fragment>());
        mStacks.put(3, new Stack<Fragment>());
        mStacks.put(4, new Stack<Fragment>());
        mStacks.put(5, new Stack<Fragment>());
        mStacks.put(6, new Stack<Fragment>());
        mStacks.put(7, new Stack<Fragment>());
        mStacks.put(8, new Stack<Fragment>());
        mStacks.put(9, new Stack<Fragment>());
        mStacks.put(10, new Stack<Fragment>());
        mStacks.put(11, new Stack<Fragment>());
    }

    /**
     * When the key is missing, the default instance built by getInstance is kept unchanged.
     */
    private void loadFromFile(Context context) {
        SharedPreferences settings = context.getSharedPreferences("JsonProfile", Context.MODE_PRIVATE);
        String json = settings.getString("otherdatas",null);
        if (json != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonBuilder.create();
            jsonProfileInstance = gson.fromJson(json,JsonProfile.class);
        }
    }
}
