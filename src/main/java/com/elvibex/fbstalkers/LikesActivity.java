package com.elvibex.fbstalkers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvibex.fbstalkers.fragments.profile.LikesFragment;

import org.json.JSONObject;

/**
  * Hosts LikesFragment for the post set in the static fields below before this screen starts.
  */
public class LikesActivity extends FragmentActivity {

    /**
      * The post's likes as the Graph gives them (data, paging, summary), and the post's id.
      */
    public static JSONObject likes;
    public static String postId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, LikesFragment.newInstance(), LikesFragment.TAG).commit();
        }
    }
}
