/*
 * Tests the search tab. setUp signs in, starts MainActivity and keeps the search field and the
 * result list. search types text and fires the keyboard's search action, and pages collects the
 * real results, skipping null rows and ad placeholders with an empty m_id. waitForPages polls
 * until that count is reached, because results arrive after the search call returns. The tests
 * cover matching results with ad rows, loading more on scroll, opening a page, blank input and a
 * search with no match.
 */
package com.elvibex.fbstalkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.elvibex.fbstalkers.models.Page;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    private MainActivity mActivity;
    private EditText mText;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        AppHelper.signIn();
        mActivity = AppHelper.startMain();
        mText = (EditText) mActivity.findViewById(R.id.editText1);
        mList = (ListView) mActivity.findViewById(R.id.listViewCategories);
    }

    @After
    public void tearDown() {
        ParseReset.reset();
    }

    private void search(String text) {
        mText.setText(text);
        // onEditorAction with IME_ACTION_SEARCH runs the field's editor action handling as if the
        // keyboard's search key had been pressed.
        mText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private List<Page> pages() {
        List<Page> pages = new ArrayList<Page>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            Page page = (Page) mList.getAdapter().getItem(i);
            if (page != null && !page.m_id.equals("")) {
                pages.add(page);
            }
        }
        return pages;
    }

    private void waitForPages(final int count) throws Exception {
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pages().size() == count;
            }
        });
    }

    @Test
    public void searchListsMatchingPagesLoadsMoreOnScrollAndOpensAPage() throws Exception {
        search("kitchen");
        // The first batch holds 25 matching pages, and row 15 is an ad placeholder.
        waitForPages(25);
        assertEquals("", ((Page) mList.getAdapter().getItem(15)).m_id);

        // Scrolling to the last row loads the next batch, which brings the total to 30 pages.
        mList.setSelection(mList.getAdapter().getCount() - 1);
        waitForPages(30);
        // Rows 0 to 31 hold the 30 pages plus ad rows 15 and 30, so row 31 is the 30th page. Every
        // other row must contain "kitchen" in its name, in any case.
        for (int row = 0; row < 32; row++) {
            Page page = (Page) mList.getAdapter().getItem(row);
            assertEquals(row == 15 || row == 30, page.m_id.equals(""));
            assertTrue(row == 15 || row == 30 || page.m_name.toLowerCase().contains("kitchen"));
        }

        // The first real page sits at row 0, so clicking position 0 opens it. Its name must arrive
        // as "title", and the default of -1 for "likes" makes a missing extra fail the check.
        Page page = pages().get(0);
        mList.performItemClick(null, 0, 0);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(page.m_id, started.getStringExtra("id"));
        assertEquals(page.m_name, started.getStringExtra("title"));
        assertEquals(page.m_category, started.getStringExtra("category"));
        assertEquals(page.m_likes, started.getIntExtra("likes", -1));
    }

    @Test
    public void searchWithEmptyTextToastsAndWithoutMatchShowsNoResults() throws Exception {
        // Text of spaces only counts as empty and must be refused with a toast.
        search("   ");
        assertEquals("Please enter valid name", ShadowToast.getTextOfLatestToast());

        // A search with no match must show the no-results layout and leave no pages in the list.
        search("no such page");
        final View noResults = mActivity.findViewById(R.id.noResultsLayout);
        AppHelper.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return noResults.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(pages().isEmpty());
    }
}
