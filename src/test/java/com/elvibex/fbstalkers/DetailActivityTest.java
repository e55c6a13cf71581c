/*
 * Drives DetailActivity in both of its modes, and the likes and comments screens it opens, under
 * Robolectric with a signed-in Parse user. openPost starts the screen with an id extra and waits
 * until the post's message from the data file appears. tapAndStart clicks a view, checks which
 * activity the click asked for, and builds that activity from the captured intent, so it reads the
 * statics the detail screen set. rows counts list items with a non-empty id, leaving out ads and
 * the footer, and waitForRows polls until that count is exact.
 */
package com.elvibex.fbstalkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvibex.fbstalkers.models.Comment;
import com.elvibex.fbstalkers.models.Liker;
import com.elvibex.fbstalkers.models.Post;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
  * Post detail, and the likes and comments that it opens.
  */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The detail screen of a post loaded from the Graph by id, as a push opens it. */
    private static DetailActivity openPost(String id) throws Exception {
        // A signed-in user is set up before the screen starts, following no pages.
        AppHelper.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", id);
        final DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        final String message = AppHelper.find("posts", id).getString("message");
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The message showing is the sign that the Graph callback has built the post and
                // showPost has run.
                return text(activity, R.id.textViewQuote).equals(message);
            }
        });
        return activity;
    }

    /** Taps the view and starts the activity that the tap asked for. */
    private static Activity tapAndStart(Activity activity, int id, Class<? extends Activity> type) {
        activity.findViewById(id).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Robolectric records the start request without launching anything, so the next screen is
        // built here from the captured intent.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Rows of the list that are not ads: the footer and ad placeholders left out. */
    private static int rows(ListView lv) {
        int count = 0;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object row = lv.getAdapter().getItem(i);
            // Anything that is neither a Liker nor a Comment counts as having an empty id and is
            // skipped.
            String id = row instanceof Liker ? ((Liker) row).m_id : row instanceof Comment ? ((Comment) row).m_id : "";
            count += id.equals("") ? 0 : 1;
        }
        return count;
    }

    private static ListView waitForRows(Activity activity, final int count) throws Exception {
        final ListView lv = (ListView) activity.findViewById(R.id.listView1);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(lv) == count;
            }
        });
        return lv;
    }

    @Test
    public void detailLoadsThePostOfAPushAndOpensItsVideoLikesAndComments() throws Exception {
        // In the data file this post is a video with 3 likes and 1 comment, which gives the
        // singular "1 Comment" and the plural "3 Likes".
        DetailActivity activity = openPost("2032_4002");
        assertEquals(AppHelper.find("pages", "2032").getString("name"), text(activity, R.id.textViewName));
        assertEquals("3 Likes", text(activity, R.id.textViewLikes));
        assertEquals("1 Comment", text(activity, R.id.textViewComments));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewPlayIcon).getVisibility());

        activity.findViewById(R.id.imageView).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The address opened is the post's source from the data file.
        assertTrue(video.getDataString().endsWith(AppHelper.find("posts", "2032_4002").getString("source")));

        tapAndStart(activity, R.id.textViewLikes, LikesActivity.class);
        // The tap stored the post's id in the static before starting the likes screen.
        assertEquals("2032_4002", LikesActivity.postId);
        tapAndStart(activity, R.id.textViewComments, CommentsActivity.class);
        assertEquals("2032_4002", CommentsActivity.postId);
    }

    @Test
    public void detailShowsTheHandedInPostWhosePhotoOpensNothing() throws Exception {
        AppHelper.signIn();
        // A photo post is handed in through the static field with no id extra, so showPost runs
        // straight from onCreate. It has a picture url but no likes or comments objects.
        DetailActivity.post = new Post("Hello", "1_2", null, null, "photo", "", "Someone", false, "", 2, 0,
                "https://graph.localhost:8443/pictures/1.png", null, "", null, "");
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class).setup().get();
        assertEquals("Hello", text(activity, R.id.textViewQuote));
        assertEquals("2 Likes", text(activity, R.id.textViewLikes));
        assertEquals(View.GONE, activity.findViewById(R.id.imageViewPlayIcon).getVisibility());
        activity.findViewById(R.id.imageView).performClick();
        // For a photo, the picture's tap listener starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void likesListTheLikersLoadMoreOnScrollAndOpenAProfile() throws Exception {
        Activity likes = tapAndStart(openPost("2032_4001"), R.id.textViewLikes, LikesActivity.class);
        ListView lv = waitForRows(likes, 25);
        // Among the likers, row 15 is an ad placeholder, and its id is empty.
        assertEquals("", ((Liker) lv.getAdapter().getItem(15)).m_id);
        lv.setSelection(lv.getAdapter().getCount() - 1);
        waitForRows(likes, 30);

        Liker liker = (Liker) lv.getAdapter().getItem(0);
        assertEquals(AppHelper.find("people", liker.m_id).getString("name"), liker.m_name);
        // Tapping a liker fires a view intent for a profile address built from that liker's id.
        lv.performItemClick(null, 0, 0);
        Intent profile = shadowOf(likes).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals("https://www.facebook.com/" + liker.m_id, profile.getDataString());
    }

    @Test
    public void commentsListTheCommentsWithAdRowsAndLoadMoreOnScroll() throws Exception {
        Activity comments = tapAndStart(openPost("2032_4001"), R.id.textViewComments, CommentsActivity.class);
        ListView lv = waitForRows(comments, 25);
        lv.setSelection(lv.getAdapter().getCount() - 1);
        waitForRows(comments, 30);
        // Comment ads fall on every tenth row, so 33 rows hold 30 comments and 3 ads, at rows 10,
        // 20 and 30.
        for (int row = 0; row < 33; row++) {
            assertEquals(row != 0 && row % 10 == 0, ((Comment) lv.getAdapter().getItem(row)).m_id.equals(""));
        }

        // The list goes back to the top and the looper is idled so that row 0's view is laid out
        // before its texts are read.
        lv.setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View first = lv.getChildAt(0);
        assertEquals(AppHelper.find("people", "1002").getString("name"), ((TextView) first.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Great run!", ((TextView) first.findViewById(R.id.textViewComment)).getText().toString());
        // The comment's time is more than a year back, so TimeAgo gives a plural "years ago" text.
        assertTrue(((TextView) first.findViewById(R.id.textViewTime)).getText().toString().endsWith("years ago"));
    }

    @Test
    public void commentsOfAPostWithoutCommentsShowTheNoResultsLayout() throws Exception {
        Activity comments = tapAndStart(openPost("2034_4202"), R.id.textViewComments, CommentsActivity.class);
        // Post 2034_4202 has no comments, so the no-results layout shows and the list holds no
        // real rows.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.noResultsLayout).getVisibility());
        assertEquals(0, rows((ListView) comments.findViewById(R.id.listView1)));
    }
}
