package com.cytalor.analyp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the stand-in service runs on 127.0.0.1 with the sample data and the settings point
 * at it (see StandInTest); Robolectric creates App and the launcher activity from the manifest.
 * The example then signs in as the sample account ada, playing the user and the browser, and
 * prints what each screen shows. Run it with: mvn -q test -Dtest=StartExample
 */
public class StartExample extends StandInTest {

    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        print(login);

        ((CheckBox) login.findViewById(R.id.lgnCheckBox)).setChecked(true);
        login.findViewById(R.id.lgnButton).performClick();
        ActivityWebview web = Robolectric.buildActivity(ActivityWebview.class, shadowOf(login).getNextStartedActivity()).setup().get();
        postLogin("ada", "lovelace");
        finishPage(web);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, shadowOf(web).getNextStartedActivity()).setup().get();
        idleUntil(() -> analysed(main) && !text(main, R.id.fgUsername).isEmpty());
        print(main);
        for (int menu : new int[]{R.id.mainMenuNewFolls, R.id.mainMenuUnfollowers, R.id.mainMenuFan, R.id.mainMenuMutual}) {
            main.findViewById(menu).performClick();
            idleUntil(() -> true);
            System.out.println("  " + text(main, R.id.fragTitle) + ": " + MainTest.shown(main));
        }
    }

    private static void print(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println(activity.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
