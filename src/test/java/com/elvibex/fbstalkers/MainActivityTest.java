/*
 * Checks that starting MainActivity signs the user in from the test graph data and builds a pager
 * with three titled tabs. The test polls until the pager has an adapter, then compares the current
 * Parse user, the installation's "user" link and the user's saved copy against the graph's "me"
 * entry. ParseReset after each test clears the signed-in user and other Parse state, so no test
 * sees another's user.
 */
package com.elvibex.fbstalkers;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.parse.ParseInstallation;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    @Test
    public void startSignsInFromTheGraphAndShowsThreeTabs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The adapter is read only after this poll, because the test treats it as possibly still
        // null right after setup() returns.
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Feed", pager.getAdapter().getPageTitle(0));
        assertEquals("Search", pager.getAdapter().getPageTitle(1));
        assertEquals("Profile", pager.getAdapter().getPageTitle(2));

        String me = AppHelper.graphData().getString("me");
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(me, user.getString("fbid"));
        assertEquals(AppHelper.find("people", me).getString("name"), user.getString("name"));
        assertEquals(user, ParseInstallation.getCurrentInstallation().getParseUser("user"));
        // This fetches the user from Parse by object id, so the name must have been saved there
        // and not only held on the local user object.
        assertEquals(user.getString("name"), ParseUser.getQuery().get(user.getObjectId()).getString("name"));
    }
}
