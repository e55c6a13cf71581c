/*
 * Exercises the profile tab and the dialogs it opens: the page list with ad placeholders,
 * refreshing the saved pages from the graph, opening a page, the settings menu and sending
 * feedback. Each test signs in through AppHelper, starts MainActivity and then polls with
 * AppHelper.waitFor, because list loading, Parse saves and dialog display finish after the
 * triggering call returns. showSettings and showFeedback show a dialog and wait until it is up
 * before handing it back. ParseReset after each test clears the signed-in user and other Parse
 * state.
 */
package com.elvibex.fbstalkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvibex.fbstalkers.dialogs.FeedbackDialog;
import com.elvibex.fbstalkers.dialogs.SettingsOptionsDialog;
import com.elvibex.fbstalkers.models.Page;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    @Test
    @Config(qualifiers = "h5000dp")
    public void profileShowsThePagesRefreshesThemFromTheGraphAndOpensOne() throws Exception {
        // 100 pages, so two batches of 50: 2031, 2032, then 2001 to 2030 and 2033 to 2100.
        final String[] ids = new String[100];
        ids[0] = "2031";
        for (int i = 1; i < ids.length; i++) {
            // Index 1 maps to 2032, indexes 2 to 31 map to 1999 + i (2001 to 2030) and indexes 32
            // to 99 map to 2001 + i (2033 to 2100), so the order matches the comment above.
            ids[i] = String.valueOf(i == 1 ? 2032 : i < 32 ? 1999 + i : 2001 + i);
        }
        ParseUser user = AppHelper.signIn(ids);
        // The first saved page is made stale with the name "Old name" and 1 like, and saved to
        // Parse, so a later refresh from the graph can be seen overwriting it.
        user.getJSONArray("pages").getJSONObject(0).put("name", "Old name").put("likes", 1);
        user.save();
        final String id = user.getObjectId();
        final JSONObject page = AppHelper.find("pages", "2031");

        MainActivity activity = AppHelper.startMain();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        final ListView lv = (ListView) activity.findViewById(R.id.listViewPages);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // 107 rows means 100 pages plus 7 ad rows at 15, 30, 45, 60, 75, 90 and 105.
                return lv.getAdapter().getCount() == 107;
            }
        });
        // The tab is shown again while the first batch is on its way.
        pager.setCurrentItem(0);
        pager.setCurrentItem(2);
        // The poll waits for both the list and the saved copy in Parse: 107 rows means showing the
        // tab again added no duplicate rows, and the first saved page carrying the graph's name
        // means the refresh reached the server.
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONArray saved = ParseUser.getQuery().get(id).getJSONArray("pages");
                return lv.getAdapter().getCount() == 107 && saved.length() == ids.length
                        && saved.getJSONObject(0).getString("name").equals(page.getString("name"));
            }
        });
        // Rows 15, 30, ... are ads and hold placeholders; all 100 pages show and are saved in
        // order on the others.
        int shown = 0;
        for (int row = 0; row < lv.getAdapter().getCount(); row++) {
            String rowId = ((Page) lv.getAdapter().getItem(row)).m_id;
            // Non-ad rows walk through ids in order, so row 16 must hold ids[15]. Ad rows must
            // hold "" and do not advance shown. Row 0 is not an ad.
            assertEquals("row " + row, row != 0 && row % 15 == 0 ? "" : ids[shown++], rowId);
        }
        JSONArray saved = ParseUser.getQuery().get(id).getJSONArray("pages");
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], saved.getJSONObject(i).getString("id"));
        }
        AppHelper.assertEachRowHasItsOwnView(lv);
        // The list's parent is the profile layout, which also holds the name view. "Tester" is the
        // name the signed-in test user gets.
        View profile = (View) lv.getParent();
        assertEquals("Tester", ((TextView) profile.findViewById(R.id.textViewName)).getText().toString());
        // The likes must now equal the graph's value, replacing the 1 written before the activity
        // started.
        assertEquals(page.getInt("likes"), ParseUser.getQuery().get(id).getJSONArray("pages").getJSONObject(0).getInt("likes"));

        // Row 0 holds page 2031, so the click must start CategoryActivity with that id and the
        // category from the graph data.
        lv.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2031", started.getStringExtra("id"));
        assertEquals(page.getString("category"), started.getStringExtra("category"));

        // The More button must open the settings options dialog, which is then found by its
        // fragment tag.
        activity.findViewById(R.id.buttonMore).performClick();
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SettingsOptionsDialog"));
    }

    /**
     * Shows SettingsOptionsDialog and polls until the latest dialog is an AlertDialog, so its list
     * view exists before a caller clicks an item.
     */
    private static AlertDialog showSettings(MainActivity activity) throws Exception {
        new SettingsOptionsDialog().show(activity.getSupportFragmentManager(), SettingsOptionsDialog.TAG);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsOpenFeedbackAndLogOut() throws Exception {
        AppHelper.signIn();
        final MainActivity activity = AppHelper.startMain();
        // Item 0 of the settings list must open the feedback dialog, found by its tag once the
        // fragment transaction has run.
        showSettings(activity).getListView().performItemClick(null, 0, 0);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(FeedbackDialog.TAG) != null;
            }
        });

        // Item 1 logs out: the current user must be null, the installation's "user" link must be
        // cleared and the activity must be finishing.
        showSettings(activity).getListView().performItemClick(null, 1, 1);
        assertNull(ParseUser.getCurrentUser());
        assertNull(ParseInstallation.getCurrentInstallation().get("user"));
        assertTrue(activity.isFinishing());
    }

    /**
     * The dialog's view is created only when the show transaction runs, so this polls until
     * getView() is non-null before returning.
     */
    private static FeedbackDialog showFeedback(MainActivity activity) throws Exception {
        final FeedbackDialog dialog = FeedbackDialog.newInstance("Feedback");
        dialog.show(activity.getSupportFragmentManager(), FeedbackDialog.TAG);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog.getView() != null;
            }
        });
        return dialog;
    }

    @Test
    public void feedbackIsSavedWithTheTypedTextsAndEmptyFeedbackIsRefused() throws Exception {
        AppHelper.signIn();
        final MainActivity activity = AppHelper.startMain();
        final FeedbackDialog dialog = showFeedback(activity);
        // The name field is prefilled with the signed-in user's name.
        assertEquals("Tester", ((EditText) dialog.getView().findViewById(R.id.editTextName)).getText().toString());

        // At this point only the prefilled name is set, so the submit must be refused with a toast
        // and nothing saved.
        dialog.getView().findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Please provide feedback", ShadowToast.getTextOfLatestToast());

        // System.nanoTime() makes the text unique, so the query below matches only the row saved
        // here.
        final String text = "Feeds load fast " + System.nanoTime();
        ((EditText) dialog.getView().findViewById(R.id.editTextTitle)).setText("Speed");
        ((EditText) dialog.getView().findViewById(R.id.editTextFeedback)).setText(text);
        dialog.getView().findViewById(R.id.buttonSubmit).performClick();
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The poll waits until the dialog has removed itself, which happens once the save
                // is done, before the toast and the saved row are checked.
                return !dialog.isAdded();
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your feedback has been submitted."));
        List<ParseObject> rows = ParseQuery.getQuery("Feedback").whereEqualTo("feedback", text).find();
        assertEquals(1, rows.size());
        assertEquals("Tester", rows.get(0).getString("poster"));
        assertEquals("Speed", rows.get(0).getString("title"));

        // Closed before the save answers, the dialog is gone when the answer comes.
        FeedbackDialog closed = showFeedback(activity);
        final String late = "Sent, then closed " + System.nanoTime();
        ((EditText) closed.getView().findViewById(R.id.editTextFeedback)).setText(late);
        closed.getView().findViewById(R.id.buttonSubmit).performClick();
        // Dismissing right after submit, and running the pending transaction at once, makes the
        // save's answer arrive after the dialog is gone.
        closed.dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        // The row must still be saved once, even though the dialog closed first.
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ParseQuery.getQuery("Feedback").whereEqualTo("feedback", late).count() == 1;
            }
        });
        // The pause gives the save's callback time to be posted, and idling the main looper then
        // runs it, so any exception that late answer raises surfaces in this test.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
