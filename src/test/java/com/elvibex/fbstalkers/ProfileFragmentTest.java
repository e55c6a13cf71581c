package com.elvibex.fbstalkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    public void profileShowsThePagesRefreshesThemFromTheGraphAndOpensOne() throws Exception {
        // 32 pages: 2031, 2032, then 2001 to 2030.
        String[] ids = new String[32];
        ids[0] = "2031";
        for (int i = 1; i < ids.length; i++) {
            ids[i] = String.valueOf(i == 1 ? 2032 : 1999 + i);
        }
        ParseUser user = AppHelper.signIn(ids);
        user.getJSONArray("pages").getJSONObject(0).put("name", "Old name").put("likes", 1);
        user.save();
        final String id = user.getObjectId();
        final JSONObject page = AppHelper.find("pages", "2031");

        MainActivity activity = AppHelper.startMain();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        final ListView lv = (ListView) activity.findViewById(R.id.listViewPages);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JSONObject saved = ParseUser.getQuery().get(id).getJSONArray("pages").getJSONObject(0);
                return lv.getAdapter().getCount() == 34 && saved.getString("name").equals(page.getString("name"));
            }
        });
        // Rows 15 and 30 are ads and hold placeholders; all 32 pages show in order on the others.
        int shown = 0;
        for (int row = 0; row < lv.getAdapter().getCount(); row++) {
            String rowId = ((Page) lv.getAdapter().getItem(row)).m_id;
            assertEquals("row " + row, row == 15 || row == 30 ? "" : ids[shown++], rowId);
        }
        View profile = (View) lv.getParent();
        assertEquals("Tester", ((TextView) profile.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(page.getInt("likes"), ParseUser.getQuery().get(id).getJSONArray("pages").getJSONObject(0).getInt("likes"));

        lv.performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2031", started.getStringExtra("id"));
        assertEquals(page.getString("category"), started.getStringExtra("category"));

        activity.findViewById(R.id.buttonMore).performClick();
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SettingsOptionsDialog"));
    }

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
        showSettings(activity).getListView().performItemClick(null, 0, 0);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(FeedbackDialog.TAG) != null;
            }
        });

        showSettings(activity).getListView().performItemClick(null, 1, 1);
        assertNull(ParseUser.getCurrentUser());
        assertNull(ParseInstallation.getCurrentInstallation().get("user"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackIsSavedWithTheTypedTextsAndEmptyFeedbackIsRefused() throws Exception {
        AppHelper.signIn();
        final MainActivity activity = AppHelper.startMain();
        final FeedbackDialog dialog = FeedbackDialog.newInstance("Feedback");
        dialog.show(activity.getSupportFragmentManager(), FeedbackDialog.TAG);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog.getView() != null;
            }
        });
        assertEquals("Tester", ((EditText) dialog.getView().findViewById(R.id.editTextName)).getText().toString());

        dialog.getView().findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Please provide feedback", ShadowToast.getTextOfLatestToast());

        final String text = "Feeds load fast " + System.nanoTime();
        ((EditText) dialog.getView().findViewById(R.id.editTextTitle)).setText("Speed");
        ((EditText) dialog.getView().findViewById(R.id.editTextFeedback)).setText(text);
        dialog.getView().findViewById(R.id.buttonSubmit).performClick();
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isAdded();
            }
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your feedback has been submitted."));
        List<ParseObject> rows = ParseQuery.getQuery("Feedback").whereEqualTo("feedback", text).find();
        assertEquals(1, rows.size());
        assertEquals("Tester", rows.get(0).getString("poster"));
        assertEquals("Speed", rows.get(0).getString("title"));
    }
}
