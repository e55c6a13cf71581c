package com.elvibex.fbstalkers;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elvibex.fbstalkers.fragments.profile.CommentsFragment;

import org.json.JSONObject;

/**
  * Hosts CommentsFragment for the post set in the static fields below before this screen starts.
  */
public class CommentsActivity extends FragmentActivity {

    /**
      * The post's comments as the Graph gives them (data, paging, summary), and the post's id.
      */
    public static JSONObject comments;
    public static String postId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, CommentsFragment.newInstance(), CommentsFragment.TAG).commit();
        }
    }
}
