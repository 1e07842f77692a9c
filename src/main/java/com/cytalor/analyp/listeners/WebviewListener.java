/*
 * WebView subclass whose three constructors all pass their context through getFixedContext. On API
 * 21 and 22 that context is wrapped by createConfigurationContext with a new default
 * Configuration. On every other API level the context is passed through as given.
 */
package com.cytalor.analyp.listeners;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebviewListener extends WebView {

    public WebviewListener(Context context) {
        super(getFixedContext(context));
    }

    public WebviewListener(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public WebviewListener(Context context, AttributeSet attrs, int defStyle) {
        super(getFixedContext(context), attrs, defStyle);
    }

    /**
     * Static because it must run in the argument of the super call, before the instance exists.
     */
    private static Context getFixedContext(Context context) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return context.createConfigurationContext(new Configuration());
        } else {
            return context;
        }
    }
}
