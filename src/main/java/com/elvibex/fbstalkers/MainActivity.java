/*
 * Entry screen that holds back the tabs until a Parse user exists. With no current user, signIn
 * logs in anonymously, copies the Graph "me" id and name onto that user, saves it, and then calls
 * start. With a cached user, start runs at once. start registers the installation for the user and
 * only then gives the pager its three-tab adapter, so a pager with an adapter is the sign that
 * sign-in has finished, and the tests wait on exactly that.
 */
package com.elvibex.fbstalkers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.elvibex.fbstalkers.fragments.MainFragment;
import com.elvibex.fbstalkers.fragments.SearchFragment;
import com.elvibex.fbstalkers.fragments.profile.ProfileFragment;
import com.elvibex.fbstalkers.models.ParseCalls;
import com.elvibex.fbstalkers.models.ParseDomain;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import org.json.JSONObject;

/**
  * Launcher: signs the user in, then shows the feed, search and profile tabs.
  */
public class MainActivity extends FragmentActivity {

    private static final String TAG = "MainActivity";

    /**
     * The array's order fixes the positions in getItem (0 feed, 1 search, 2 profile), and its
     * length is the tab count.
     */
    private static final String[] TAB_TITLES = {"Feed", "Search", "Profile"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A user cached by Parse skips sign-in entirely.
        if (ParseUser.getCurrentUser() == null) {
            signIn();
        } else {
            start(ParseUser.getCurrentUser());
        }
    }

    /**
      * Stand-in for Facebook Login: an anonymous Parse user that takes the id and name of the
      * Graph's "me".
      */
    private void signIn() {
        ParseAnonymousUtils.logIn(new LogInCallback() {
            @Override
            public void done(final ParseUser user, ParseException e) {
                // A failed anonymous login stops here, and the pager never gets an adapter.
                if (e != null) {
                    Log.e(TAG, "signIn: " + e.getMessage());
                    return;
                }
                GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        // If the me request fails, me is null and the user is saved without a
                        // Facebook id or name.
                        if (me != null) {
                            user.put(ParseDomain.User.COL_FACEBOOK_ID, me.optString("id"));
                            user.put(ParseDomain.User.COL_NAME, me.optString("name"));
                        }
                        // start runs from the save callback whatever the save's outcome, because
                        // the exception is not checked.
                        user.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                start(user);
                            }
                        });
                    }
                }).executeAsync();
            }
        });
    }

    private void start(ParseUser user) {
        ParseCalls.registerInstall(user);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // All three tabs stay created, so the profile is ready whenever its tab is chosen.
        pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each call builds a new fragment, and FragmentPagerAdapter asks only for
                // positions it has not created yet.
                if (position == 0) {
                    return new MainFragment();
                }
                return position == 1 ? new SearchFragment() : new ProfileFragment();
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TAB_TITLES[position];
            }
        });
    }
}
