/*
 * Runs once per process, before any activity. It builds the configuration first, because every
 * Parse and Facebook SDK setting below is read from it.
 */
package com.elvibex.fbstalkers;

import android.app.Application;
import android.util.Log;

import com.elvibex.fbstalkers.utilities.Configuration;
import com.facebook.FacebookSdk;
import com.parse.Parse;

/**
  * Reads the configuration and sets up Parse and the Facebook SDK from it.
  */
public class FbStalkersApplication extends Application {

    private static final String TAG = "FbStalkersApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Configuration.build(this);
        } catch (Exception e) {
            Log.e(TAG, "onCreate: " + e.getMessage());
        }
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(Configuration.getParseApplicationID())
                .clientKey(Configuration.getParseClientKey())
                .server(Configuration.getParseServerURL())
                .build());
        // The application id and domain are set before sdkInitialize so the SDK starts with them.
        FacebookSdk.setApplicationId(Configuration.getFacebookApplicationID());
        FacebookSdk.setFacebookDomain(Configuration.getFacebookDomain());
        FacebookSdk.sdkInitialize(this);
    }
}
