/*
 * Launches MainActivity under Robolectric and waits until the feed has loaded or the no-pages
 * message shows. It then prints a text picture of the first screen: the activity title, the
 * signed-in user's name, the tab titles with the current one bracketed, and one line per feed row.
 * Parse's state is reset after the run.
 */
package com.elvibex.fbstalkers;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.elvibex.fbstalkers.models.Post;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
  * Not one of the tests (surefire leaves it out): starts the app from its launcher activity, as a
  * user does, and prints what its first screen shows. Run: mvn test -Dtest=AppRunner, with the
  * stand-ins up (stubs/start).
  */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    @Test
    public void run() throws Exception {
        // setup drives the activity through create, start and resume, so sign-in begins here.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The pager's adapter appears only after start has run, and listView1 appears once
                // the feed fragment's view exists.
                return pager.getAdapter() != null && activity.findViewById(R.id.listView1) != null;
            }
        });
        final ListView feed = (ListView) activity.findViewById(R.id.listView1);
        final View noPages = activity.findViewById(R.id.noPagesLayout);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Done when the adapter holds more than one item or the no-pages layout is
                // visible, whichever comes first.
                return feed.getAdapter().getCount() > 1 || noPages.getVisibility() == View.VISIBLE;
            }
        });

        StringBuilder screen = new StringBuilder("\n=== " + activity.getTitle() + ", signed in as "
                + ParseUser.getCurrentUser().getString("name") + "\n");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The current tab is bracketed, which gives for example "[Feed] Search Profile ".
            screen.append(i == pager.getCurrentItem() ? "[" + pager.getAdapter().getPageTitle(i) + "] " : pager.getAdapter().getPageTitle(i) + " ");
        }
        screen.append("\n");
        if (noPages.getVisibility() == View.VISIBLE) {
            screen.append(activity.getString(R.string.no_pages)).append("\n");
        }
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            Object row = feed.getAdapter().getItem(i);
            // Items that are not Posts are skipped, and a Post with an empty id is printed as an
            // ad row.
            if (row instanceof Post) {
                Post post = (Post) row;
                screen.append(post.m_id.equals("") ? "  [Ad]" : "  " + post.m_from_user_name + ": " + post.m_message).append("\n");
            }
        }
        System.out.println(screen);
    }
}
