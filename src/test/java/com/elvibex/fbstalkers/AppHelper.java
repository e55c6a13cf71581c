package com.elvibex.fbstalkers;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import bolts.Task;

/**
  * What the tests share: the Graph stand-in's data, a signed-in user, and waiting on the app's
  * callbacks, which arrive on the main looper.
  */
public class AppHelper {

    public static JSONObject graphData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/graph/data.json")), StandardCharsets.UTF_8));
    }

    /** The object of the data's list (people, pages or posts) with that id. */
    public static JSONObject find(String list, String id) throws Exception {
        JSONArray items = graphData().getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        throw new AssertionError(id + " is not in " + list);
    }

    /** A Parse user signed in as the app's start does, following the given pages' ids. */
    public static ParseUser signIn(String... pageIds) throws Exception {
        Task<ParseUser> login = ParseAnonymousUtils.logInInBackground();
        login.waitForCompletion();
        if (login.isFaulted()) {
            throw login.getError();
        }
        ParseUser user = login.getResult();
        JSONArray pages = new JSONArray();
        for (String id : pageIds) {
            JSONObject page = find("pages", id);
            pages.put(new JSONObject().put("id", id).put("name", page.getString("name"))
                    .put("category", page.getString("category")).put("likes", page.getInt("likes")).put("source", ""));
        }
        user.put("pages", pages);
        user.put("name", "Tester");
        user.save();
        return user;
    }

    /** The launcher activity, once its tabs show. */
    public static MainActivity startMain() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null;
            }
        });
        return activity;
    }

    /** The rows on screen, two or more of them ads, each have a view of their own. */
    public static void assertEachRowHasItsOwnView(ListView lv) {
        Set<View> views = new HashSet<View>();
        int ads = 0;
        for (int c = 0; c < lv.getChildCount(); c++) {
            assertTrue("row " + (lv.getFirstVisiblePosition() + c), views.add(lv.getChildAt(c)));
            ads += lv.getChildAt(c) instanceof AdView ? 1 : 0;
        }
        assertTrue(ads >= 2);
    }

    /** Idles the main looper until done says so; fails after 20 seconds. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            Thread.sleep(50);
        }
    }
}
