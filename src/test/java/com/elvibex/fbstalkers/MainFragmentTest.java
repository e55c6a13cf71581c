/*
 * Drives the feed tab of MainActivity against the graph test data. Each test signs in with a list
 * of followed page ids, starts the activity and polls the feed list until the expected number of
 * posts shows. The helpers read the list's adapter: posts keeps only real posts, postsOf counts
 * one page's posts in the graph data, and assertAdRowsHoldPlaceholders checks where the ad rows
 * fall. The first test covers order, ad rows, loading more on scroll and opening a post; the
 * second covers a user who follows no pages.
 */
package com.elvibex.fbstalkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elvibex.fbstalkers.models.Post;
import com.parse.ParseReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    /**
     * Skips null rows and placeholder rows whose m_id is "", so the size counts real posts only
     * and can be compared with counts from the graph data.
     */
    private static List<Post> posts(ListView lv) {
        List<Post> posts = new ArrayList<Post>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object row = lv.getAdapter().getItem(i);
            if (row != null && !((Post) row).m_id.equals("")) {
                posts.add((Post) row);
            }
        }
        return posts;
    }

    /**
     * Counts the entries in the graph's "posts" array whose "page" field equals pageId, which lets
     * the test predict how many posts a request brings.
     */
    private static int postsOf(String pageId) throws Exception {
        JSONArray all = AppHelper.graphData().getJSONArray("posts");
        int count = 0;
        for (int i = 0; i < all.length(); i++) {
            count += all.getJSONObject(i).getString("page").equals(pageId) ? 1 : 0;
        }
        return count;
    }

    /** Rows 7, 14, 21, ... hold placeholders, so no post is lost behind an ad. */
    private static void assertAdRowsHoldPlaceholders(ListView lv) {
        // The bound leaves out footer rows, whose items are not Posts. Row 0 is never an ad even
        // though 0 % 7 == 0, so row 7 must hold an empty id while rows 0 and 8 must not.
        for (int row = 0; row < lv.getAdapter().getCount() - lv.getFooterViewsCount(); row++) {
            assertEquals("row " + row, row != 0 && row % 7 == 0, ((Post) lv.getAdapter().getItem(row)).m_id.equals(""));
        }
    }

    /**
     * The h5000dp qualifier makes the screen 5000dp tall, so the list lays out many more rows at
     * once than a phone would.
     */
    @Test
    @Config(qualifiers = "h5000dp")
    public void feedShowsNewestFirstWithAdRowsLoadsMoreAndOpensAPost() throws Exception {
        // 100 pages, so two batches of 50: 2034 and 2036 to 2084, then 2085 to 2100, 2001 to
        // 2033 and 2035.
        List<String> ids = new ArrayList<String>();
        ids.add("2034");
        for (int id = 2036; id <= 2100; id++) {
            ids.add(String.valueOf(id));
        }
        for (int id = 2001; id <= 2033; id++) {
            ids.add(String.valueOf(id));
        }
        ids.add("2035");
        AppHelper.signIn(ids.toArray(new String[0]));
        MainActivity activity = AppHelper.startMain();
        final ListView lv = (ListView) activity.findViewById(R.id.listView1);
        // The first requests bring 25 posts of each page at most.
        final int firstCount = 25 + postsOf("2032") + postsOf("2033") + postsOf("2034") + postsOf("2001");
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posts(lv).size() == firstCount;
            }
        });

        // The tall screen shows ad rows 7 and 14 at once.
        AppHelper.assertEachRowHasItsOwnView(lv);
        // Newest first means no post may be created after the one above it; equal times pass.
        List<Post> first = posts(lv);
        for (int i = 1; i < first.size(); i++) {
            assertFalse(first.get(i).m_createdAt.after(first.get(i - 1).m_createdAt));
        }
        assertAdRowsHoldPlaceholders(lv);

        final int all = AppHelper.graphData().getJSONArray("posts").length();
        // Selecting the last row scrolls the list to its end, which makes the feed load the next
        // batch. The poll then waits until every post in the graph data shows.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return posts(lv).size() == all;
            }
        });
        // Rows appended by the second batch must keep the same ad positions, so a post never lands
        // on an ad row.
        assertAdRowsHoldPlaceholders(lv);

        // Row 1 is the second post, since row 0 is never an ad. Clicking it must start
        // DetailActivity and pass this same Post object through the static DetailActivity.post,
        // which assertSame checks by identity.
        Post post = (Post) lv.getAdapter().getItem(1);
        lv.performItemClick(null, 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertSame(post, DetailActivity.post);
    }

    @Test
    public void feedWithoutFollowedPagesShowsTheNoPagesLayout() throws Exception {
        // Signing in with no page ids leaves nothing to follow. The no-pages layout is checked at
        // once, without a poll.
        AppHelper.signIn();
        MainActivity activity = AppHelper.startMain();
        final View noPages = activity.findViewById(R.id.noPagesLayout);
        assertEquals(View.VISIBLE, noPages.getVisibility());
        assertTrue(posts((ListView) activity.findViewById(R.id.listView1)).isEmpty());
    }
}
