/*
 * Runs the screen once for inspection rather than for assertions. It starts the server on a free
 * port, points tools.server at it and initialises the SDK with an app id. It then selects each
 * tab, settles its requests and prints what it shows under a "==" heading with the tab's title.
 * The server is stopped only after the last tab.
 */
package com.qq.e.union.tools;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.union.tools.devtools.SelfCheckFragment;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import toolsserver.ToolsServer;

/**
 * The start, not a test: opens ToolsActivity under Robolectric in an app that has initialised the
 * SDK stand-in, against the server replacement on a free loopback port, and prints what each tab
 * shows. The app id is 1000000001, which the server's data file registers, or the system property
 * tools.appId. The server keeps what it is sent in target/received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ToolsStart {

    /**
     * Same paused executor as in the tests: requests wait until settle runs them.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Test
    public void start() throws Exception {
        // The relative path puts received files under the working directory. They stay between
        // runs, and feedback.json is appended to.
        HttpServer server = ToolsServer.start(0, new File("target/received"), null);
        System.setProperty("tools.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // Must come before the activity is built, so that its first requests use this executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Uses 1000000001 when tools.appId is not set.
        GDTAdSdk.init(RuntimeEnvironment.getApplication(), System.getProperty("tools.appId", "1000000001"));

        ToolsActivity activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            settle();
            // Takes the fragment at the tab's index in the adapter's fragments list, which assumes
            // that tab i shows fragments.get(i).
            Fragment fragment = (Fragment) ((TabPagerAdapter) pager.getAdapter()).fragments.get(i);
            View page = fragment.getView();
            if (fragment instanceof SelfCheckFragment) {
                // The member and media sections start folded; unfold them as the user does.
                page.findViewById(R.id.header_icon).performClick();
                page.findViewById(R.id.media_icon).performClick();
            }
            System.out.println("== " + tabs.getTabAt(i).getText());
            print(page);
        }
        server.stop(0);
    }

    /**
     * Background work runs first, then the main looper, so replies reach their callbacks before
     * the page is printed.
     */
    private void settle() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Prints the texts of the visible views in layout order, or the hint of an empty field.
     */
    private void print(View view) {
        // A view that is INVISIBLE or GONE ends the walk, so nothing inside it prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews and print here. A field with neither text nor hint
        // prints nothing.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println(shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
