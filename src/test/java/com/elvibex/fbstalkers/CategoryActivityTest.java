/*
 * Checks the page screen end to end against the Graph data file. A user following page 2032 opens
 * page 2031 and sees its name and like count. The posts load in two rounds, with an ad row in
 * every seventh slot. The user follows and unfollows the page, and the saved pages are checked on
 * the Parse server. The user opens a post, goes back, and finally opens the post-less page 2035.
 * The helpers count real posts by skipping empty ids and poll with AppHelper.waitFor until the
 * list or the server reaches the expected state.
 */
package com.elvibex.fbstalkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvibex.fbstalkers.models.Post;
import com.elvibex.fbstalkers.views.PullToRefreshView;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    /**
     * Counts items that are non-null and have a non-empty id, so null items and ad placeholders,
     * whose id is empty, are left out.
     */
    private static int posts(ListView lv) {
        int count = 0;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Post post = (Post) lv.getAdapter().getItem(i);
            count += post != null && !post.m_id.equals("") ? 1 : 0;
        }
        return count;
    }

    /**
     * Polls for an exact count, so a list that overshoots the count never matches and the wait
     * times out.
     */
    private static void waitForPosts(final ListView lv, final int count) throws Exception {
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posts(lv) == count;
            }
        });
    }

    /** Waits until the user's pages on the server hold these ids. */
    private static void waitForSavedPages(final String user, final String... ids) throws Exception {
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Fetches the user from the server on each poll, so the check sees what was saved
                // rather than the local copy.
                JSONArray pages = ParseUser.getQuery().get(user).getJSONArray("pages");
                StringBuilder saved = new StringBuilder();
                for (int i = 0; pages != null && i < pages.length(); i++) {
                    saved.append(pages.getJSONObject(i).getString("id")).append(" ");
                }
                // The ids must match in order: waiting for "2032", "2031" needs the followed page
                // appended after the one already there.
                return saved.toString().trim().equals(android.text.TextUtils.join(" ", ids));
            }
        });
    }

    private static CategoryActivity open(String id) throws Exception {
        JSONObject page = AppHelper.find("pages", id);
        // The extras are the ones CategoryActivity reads, filled from the data file's entry for
        // the page, with an empty source.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
                .putExtra("title", page.getString("name")).putExtra("id", id)
                .putExtra("category", page.getString("category")).putExtra("source", "")
                .putExtra("likes", page.getInt("likes"));
        return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
    }

    /**
     * The 5000dp-tall screen lays out enough rows at once for two ad rows to be on screen
     * together.
     */
    @Test
    @Config(qualifiers = "h5000dp")
    public void pageScreenShowsTheFeedFollowsUnfollowsAndOpensAPost() throws Exception {
        String user = AppHelper.signIn("2032").getObjectId();
        JSONObject page = AppHelper.find("pages", "2031");
        CategoryActivity activity = open("2031");

        assertEquals(page.getString("name"), ((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(page.getInt("likes") + " Likes", ((TextView) activity.findViewById(R.id.textViewSubtitle)).getText().toString());
        ListView lv = (ListView) activity.findViewById(R.id.listView1);
        // The first load gives 25 posts, and moving to the last row starts the second load, which
        // brings the total to 30.
        waitForPosts(lv, 25);
        // The tall screen shows ad rows 7 and 14 at once.
        AppHelper.assertEachRowHasItsOwnView(lv);
        lv.setSelection(lv.getAdapter().getCount() - 1);
        waitForPosts(lv, 30);
        // That was the last page: at the end of the list again, no further load starts.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarFooter).getVisibility());
        // Ad rows 7, 14, 21 and 28 hold placeholders, and no post is lost behind them.
        for (int row = 0; row < 34; row++) {
            // 34 rows hold 30 posts and 4 ads. For example, row 15 holds the 14th post, pushed
            // down by the ads at rows 7 and 14.
            assertEquals(row != 0 && row % 7 == 0, ((Post) lv.getAdapter().getItem(row)).m_id.equals(""));
        }

        View follow = activity.findViewById(R.id.buttonFollow);
        View unfollow = activity.findViewById(R.id.buttonUnfollow);
        // Follow swaps the two buttons at once, before the server save completes, and the wait
        // after this then checks the saved order.
        follow.performClick();
        assertEquals(View.GONE, follow.getVisibility());
        assertEquals(View.VISIBLE, unfollow.getVisibility());
        waitForSavedPages(user, "2032", "2031");
        // The followed page sits at index 1, after 2032, and carries the category that came from
        // the intent.
        JSONObject saved = ParseUser.getQuery().get(user).getJSONArray("pages").getJSONObject(1);
        assertEquals(page.getString("category"), saved.getString("category"));

        unfollow.performClick();
        assertEquals(View.VISIBLE, follow.getVisibility());
        waitForSavedPages(user, "2032");

        Post post = (Post) lv.getAdapter().getItem(0);
        // A tap on row 0 stores that row's Post in DetailActivity.post, and assertSame checks it
        // is the very object the adapter holds.
        lv.performItemClick(null, 0, 0);
        assertEquals(DetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertSame(post, DetailActivity.post);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A page without posts stops the refresh spinner.
        final PullToRefreshView empty = (PullToRefreshView) open("2035").findViewById(R.id.pull_to_refresh);
        // Polls until refreshing stops, and the wait times out if the spinner stays on.
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !empty.isRefreshing();
            }
        });
    }
}
