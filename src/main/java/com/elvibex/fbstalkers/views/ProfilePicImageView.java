/*
 * Rounded profile picture that keeps an activity, object id, name and URL, all supplied through
 * setParameters.
 */
package com.elvibex.fbstalkers.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the rounded profile picture of a person and listens for clicks on it.
 */
public class ProfilePicImageView extends RoundedImageView implements View.OnClickListener {

    private FragmentActivity mActivity;
    private String mObjectId;
    private String mName;
    private String mURL; 

    public ProfilePicImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each constructor registers the view as its own click listener, so taps reach onClick
        // whichever constructor the layout or code uses.
        setOnClickListener(this);
    }

    public ProfilePicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public ProfilePicImageView(Context context) {
        super(context);
        setOnClickListener(this);

    }

    /**
     * Until this is called, mActivity is null and onClick returns without acting.
     */
    public void setParameters (FragmentActivity activity, String objectId, String name, String url) {
        mActivity = activity;
        mObjectId = objectId;
        mName = name;
        mURL = url;
    }


    @Override
    public void onClick(View view) {
        if (mActivity!=null) {
        }
    }

}
